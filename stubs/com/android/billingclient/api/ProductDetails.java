// Stand-in for Google Play Billing (com.android.billingclient.api), which needs the Play Store app.
// A test or a run builds these for the catalogue of PlayStoreStandIn.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetailsList;

    /**
     * Public here so a test or a run can list products; the real class has no public constructor
     * and its instances come from a product details query.
     */
    public ProductDetails(String productId, String productType, OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails,
            List<OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetailsList) {
        this.productId = productId;
        this.productType = productType;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
        this.oneTimePurchaseOfferDetailsList = oneTimePurchaseOfferDetailsList;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return oneTimePurchaseOfferDetailsList;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String purchaseOptionId;
        private final String offerId;
        private final String offerToken;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String formattedPrice;
        private final ValidTimeWindow validTimeWindow;
        private final LimitedQuantityInfo limitedQuantityInfo;
        private final RentalDetails rentalDetails;
        private final PreorderDetails preorderDetails;

        /**
         * Public here as well, while the real offer details come only from the library's product
         * data.
         */
        public OneTimePurchaseOfferDetails(String purchaseOptionId, String offerId, String offerToken,
                long priceAmountMicros, String priceCurrencyCode, String formattedPrice,
                ValidTimeWindow validTimeWindow, LimitedQuantityInfo limitedQuantityInfo,
                RentalDetails rentalDetails, PreorderDetails preorderDetails) {
            this.purchaseOptionId = purchaseOptionId;
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.formattedPrice = formattedPrice;
            this.validTimeWindow = validTimeWindow;
            this.limitedQuantityInfo = limitedQuantityInfo;
            this.rentalDetails = rentalDetails;
            this.preorderDetails = preorderDetails;
        }

        public String getPurchaseOptionId() {
            return purchaseOptionId;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public ValidTimeWindow getValidTimeWindow() {
            return validTimeWindow;
        }

        public LimitedQuantityInfo getLimitedQuantityInfo() {
            return limitedQuantityInfo;
        }

        public RentalDetails getRentalDetails() {
            return rentalDetails;
        }

        public PreorderDetails getPreorderDetails() {
            return preorderDetails;
        }

        public static final class ValidTimeWindow {
            private final Long startTimeMillis;
            private final Long endTimeMillis;

            public ValidTimeWindow(Long startTimeMillis, Long endTimeMillis) {
                this.startTimeMillis = startTimeMillis;
                this.endTimeMillis = endTimeMillis;
            }

            public Long getStartTimeMillis() {
                return startTimeMillis;
            }

            public Long getEndTimeMillis() {
                return endTimeMillis;
            }
        }

        public static final class LimitedQuantityInfo {
            private final int remainingQuantity;

            public LimitedQuantityInfo(int remainingQuantity) {
                this.remainingQuantity = remainingQuantity;
            }

            public int getRemainingQuantity() {
                return remainingQuantity;
            }
        }

        /** Marks a rental offer. */
        public static final class RentalDetails {
        }

        /** Marks a pre-order offer. */
        public static final class PreorderDetails {
        }
    }
}
