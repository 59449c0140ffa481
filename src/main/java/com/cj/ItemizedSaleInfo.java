/*
 * Sale info that carries a list of line items instead of one total.
 */
package com.cj;

import java.util.List;

public class ItemizedSaleInfo extends AbstractSaleInfo {
    final List<LineItem> lineItems;

    public ItemizedSaleInfo(List<LineItem> details) {
        lineItems = details;
    }
}
