// Stand-in for Play Billing (a billing service, not rebuilt here): what a purchase flow buys and,
// for a change of plan, which purchase it replaces.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    private final List<ProductDetailsParams> products;
    private final SubscriptionUpdateParams update;

    private BillingFlowParams(List<ProductDetailsParams> products, SubscriptionUpdateParams update) {
        this.products = products;
        this.update = update;
    }

    public static Builder newBuilder() { return new Builder(); }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (ProductDetailsParams product : products) {
            text.append(product.productDetails.getProductId()).append(" offerToken=").append(product.offerToken).append(' ');
        }
        return text.append("oldPurchaseToken=").append(update == null ? null : update.oldPurchaseToken).toString();
    }

    public static final class Builder {
        private List<ProductDetailsParams> products;
        private SubscriptionUpdateParams update;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) {
            this.products = products;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams update) {
            this.update = update;
            return this;
        }

        /**
         * Accepts a null or empty product list here, where Play Billing's builder throws.
         */
        public BillingFlowParams build() { return new BillingFlowParams(products, update); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            /**
             * Accepts null product details here; Play Billing's builder throws.
             */
            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails, offerToken); }
        }
    }

    public static final class SubscriptionUpdateParams {
        final String oldPurchaseToken;

        private SubscriptionUpdateParams(String oldPurchaseToken) { this.oldPurchaseToken = oldPurchaseToken; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String oldPurchaseToken;

            public Builder setOldPurchaseToken(String oldPurchaseToken) {
                this.oldPurchaseToken = oldPurchaseToken;
                return this;
            }

            public SubscriptionUpdateParams build() { return new SubscriptionUpdateParams(oldPurchaseToken); }
        }
    }
}
