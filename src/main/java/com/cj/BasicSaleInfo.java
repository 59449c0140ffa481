/*
 * Holds one sale's total amount as a final BigDecimal on an AbstractSaleInfo subtype.
 */
package com.cj;

import java.math.BigDecimal;

public class BasicSaleInfo extends AbstractSaleInfo{
 final BigDecimal totalAmount;

 public BasicSaleInfo(BigDecimal totalAmount) {
  this.totalAmount = totalAmount;
 }

}
