/*
 * Describes one order line by SKU, quantity, per-item amount and discount, created through the
 * nested Builder.
 */
package com.cj;

import java.math.BigDecimal;

public class LineItem {
    final String sku;
    final Integer quantity;
    final BigDecimal amount;
    final BigDecimal discount;

    LineItem(String sku, Integer quantity, BigDecimal perItemAmount, BigDecimal discount) {
        this.sku = sku;
        this.quantity = quantity;
        // The amount field stores the per-item amount as given, not quantity times amount.
        this.amount = perItemAmount;
        this.discount = discount;
    }

    public static class Builder {
        private final String sku;
        /**
         * Only the SKU is required. Any field left unset stays null and reaches the built item as
         * null.
         */
        private Integer quantity = null;
        private BigDecimal perItemAmount = null;
        private BigDecimal discount = null;

        public Builder(String sku) {
            this.sku = sku;
        }

        public Builder withQuantity(Integer quantity) {
            this.quantity = quantity;
            return this;
        }

        public Builder withPerItemAmount(BigDecimal perItemAmount) {
            this.perItemAmount = perItemAmount;
            return this;
        }

        public Builder withDiscount(BigDecimal discount) {
            this.discount = discount;
            return this;
        }

        public LineItem build() {
            return new LineItem(sku, quantity, perItemAmount, discount);
        }
    }
}
