/*
 * Wraps a Play Billing product together with one chosen one-time purchase offer, and all later
 * methods work on that offer. select keeps only offers purchasable at the given time and picks the
 * cheapest by micros, using the single legacy offer when the offer list is null or empty, and
 * returns null if nothing qualifies. The resulting instance compares prices, formats a price label
 * and builds the parameters for a purchase flow.
 */
package com.peltetor.hypnospaceoutlaw;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

final class BillingProduct {
    final ProductDetails details;
    final ProductDetails.OneTimePurchaseOfferDetails offer;

    private BillingProduct(ProductDetails details, ProductDetails.OneTimePurchaseOfferDetails offer) {
        this.details = details;
        this.offer = offer;
    }

    static BillingProduct select(ProductDetails details, long nowMillis) {
        List<ProductDetails.OneTimePurchaseOfferDetails> offers = details.getOneTimePurchaseOfferDetailsList();
        ProductDetails.OneTimePurchaseOfferDetails selectedOffer = null;
        if (offers == null || offers.isEmpty()) {
            selectedOffer = details.getOneTimePurchaseOfferDetails();
            if (!isAvailable(selectedOffer, nowMillis)) selectedOffer = null;
        } else {
            for (ProductDetails.OneTimePurchaseOfferDetails offer : offers) {
                if (!isAvailable(offer, nowMillis)) continue;
                // Strict less-than keeps the earlier offer on ties, e.g. two offers at 990000
                // micros leave the first one selected.
                if (selectedOffer == null || offer.getPriceAmountMicros() < selectedOffer.getPriceAmountMicros()) {
                    selectedOffer = offer;
                }
            }
        }
        return selectedOffer == null ? null : new BillingProduct(details, selectedOffer);
    }

    boolean isAvailable(long nowMillis) {
        return isAvailable(offer, nowMillis);
    }

    boolean isSameOrLowerPriceThan(BillingProduct other) {
        // Prices in different currencies are never treated as comparable, so a currency mismatch
        // returns false whatever the amounts.
        return offer.getPriceCurrencyCode().equals(other.offer.getPriceCurrencyCode())
                && offer.getPriceAmountMicros() <= other.offer.getPriceAmountMicros();
    }

    String displayPrice() {
        // Keeps only digits, dots and commas from the formatted price, e.g. code USD with "$0.99"
        // gives "USD 0.99".
        return offer.getPriceCurrencyCode() + " " + offer.getFormattedPrice().replaceAll("[^0-9.,]", "");
    }

    private static boolean isAvailable(ProductDetails.OneTimePurchaseOfferDetails offer, long nowMillis) {
        if (offer == null) return false;
        // Rental and preorder offers are excluded outright.
        if (offer.getRentalDetails() != null || offer.getPreorderDetails() != null) return false;
        ProductDetails.OneTimePurchaseOfferDetails.ValidTimeWindow window = offer.getValidTimeWindow();
        if (window != null) {
            Long start = window.getStartTimeMillis();
            Long end = window.getEndTimeMillis();
            // The window start is inclusive and the end exclusive; a missing bound leaves that
            // side open.
            if (start != null && nowMillis < start) return false;
            if (end != null && nowMillis >= end) return false;
        }
        ProductDetails.OneTimePurchaseOfferDetails.LimitedQuantityInfo limitedQuantityInfo = offer.getLimitedQuantityInfo();
        // No quantity info means unlimited; otherwise at least one unit must remain.
        return limitedQuantityInfo == null || limitedQuantityInfo.getRemainingQuantity() > 0;
    }

    BillingFlowParams.ProductDetailsParams purchaseParams() {
        BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details);
        String offerToken = offer.getOfferToken();
        // An offer token is attached only when present and non-empty.
        if (offerToken != null && !offerToken.isEmpty()) {
            params.setOfferToken(offerToken);
        }
        return params.build();
    }
}
