/*
 * Holds one in-app event with its order id, total, discount, coupon, currency and line items,
 * built through the nested Builder. The Builder takes optional values in any order, and build
 * turns the chosen sale info into either a total or a list of line items.
 */
package com.cj;

import java.math.BigDecimal;
import java.util.List;

public class InAppEvent {
    final String eventDiscriminator;
    final BigDecimal total;
    final BigDecimal discount;
    final String coupon;
    final String currency;
    final List<LineItem> details;
    final String orderId;

    InAppEvent(String eventDiscriminator, BigDecimal total, BigDecimal discount, String coupon, String currency, List<LineItem> details, String orderId) {
        this.eventDiscriminator = eventDiscriminator;
        this.total = total;
        this.discount = discount;
        this.coupon = coupon;
        this.currency = currency;
        this.details = details;
        this.orderId = orderId;
    }


    public static class Builder {
        private final String eventDiscriminator;
        /**
         * Only one sale info is kept, so a second call to withSaleInfo replaces the first.
         */
        private AbstractSaleInfo saleInfo;
        private BigDecimal discount;
        private String coupon;
        private String currency;
        private String orderId;

        public Builder(String eventDiscriminator, String orderId) {
            this.eventDiscriminator = eventDiscriminator;
            this.orderId = orderId;
        }

        public Builder withSaleInfo(AbstractSaleInfo saleInfo) {
            this.saleInfo = saleInfo;
            return this;
        }

        public Builder withDiscount(BigDecimal discount) {
            this.discount = discount;
            return this;
        }

        public Builder withCoupon(String coupon) {
            this.coupon = coupon;
            return this;
        }

        public Builder withCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public InAppEvent build() {
            // A BasicSaleInfo fills total and leaves details null, and an ItemizedSaleInfo does
            // the reverse. No sale info, or any other subclass, leaves both null. Unset builder
            // fields reach the event as null.
            return new InAppEvent(eventDiscriminator,
                    saleInfo != null ? ((saleInfo instanceof BasicSaleInfo) ? ((BasicSaleInfo) saleInfo).totalAmount : null) : null,
                    discount,
                    coupon,
                    currency,
                    saleInfo != null ? ((saleInfo instanceof ItemizedSaleInfo) ? ((ItemizedSaleInfo) saleInfo).lineItems : null) : null,
                    orderId);
        }
    }
}
