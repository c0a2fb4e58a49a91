// Stand-in for Google Play Billing (com.android.billingclient.api), which needs the Play Store app.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final List<String> products;
    private final String purchaseToken;
    volatile boolean acknowledged;

    Purchase(List<String> products, String purchaseToken) {
        this.products = products;
        this.purchaseToken = purchaseToken;
    }

    /** Only completed purchases exist in the stand-in. */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }
}
