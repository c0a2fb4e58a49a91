// Stand-in for Google Play Billing (com.android.billingclient.api), which needs the Play Store app.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
