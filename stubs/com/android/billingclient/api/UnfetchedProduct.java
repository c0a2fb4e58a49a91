// Stand-in for Google Play Billing (com.android.billingclient.api), which needs the Play Store app.
package com.android.billingclient.api;

public final class UnfetchedProduct {
    /** The store does not list the product. */
    public static final int STATUS_PRODUCT_NOT_FOUND = 3;

    private final String productId;

    UnfetchedProduct(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public int getStatusCode() {
        return STATUS_PRODUCT_NOT_FOUND;
    }
}
