package com.cj;

/**
 * Base of the sale details an InAppEvent can carry: BasicSaleInfo or ItemizedSaleInfo.
 */
public abstract class AbstractSaleInfo {
}
