// Stand-in for Google Play Billing (com.android.billingclient.api), which needs the Play Store app.
// This class is the store behind it: a catalogue that a test or a run fills, the flows launched, and the purchases
// that a test's own completePurchase call made. Nothing is owned otherwise.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayStoreStandIn {
    private static final Map<String, ProductDetails> catalogue = new ConcurrentHashMap<>();
    private static final List<Purchase> purchases = Collections.synchronizedList(new ArrayList<>());
    private static final List<BillingClient> flowClients = Collections.synchronizedList(new ArrayList<>());
    private static final List<BillingFlowParams.ProductDetailsParams> flows = Collections.synchronizedList(new ArrayList<>());

    private PlayStoreStandIn() {
    }

    /** Empties the catalogue, the flows and the purchases. */
    public static void reset() {
        catalogue.clear();
        purchases.clear();
        flowClients.clear();
        flows.clear();
    }

    /** Lists a product, or replaces the listing with the same id. */
    public static void putProduct(ProductDetails details) {
        catalogue.put(details.getProductId(), details);
    }

    /** Every product launched in a billing flow so far, oldest first. */
    public static List<BillingFlowParams.ProductDetailsParams> launchedFlows() {
        synchronized (flows) {
            return new ArrayList<>(flows);
        }
    }

    /**
     * Completes the newest billing flow launched for the product, as if the player paid, and delivers the purchase to
     * the PurchasesUpdatedListener of the client that launched it.
     */
    public static Purchase completePurchase(String productId) {
        synchronized (flows) {
            for (int i = flows.size() - 1; i >= 0; i--) {
                if (flows.get(i).productDetails.getProductId().equals(productId)) {
                    Purchase purchase = new Purchase(Collections.singletonList(productId), UUID.randomUUID().toString());
                    purchases.add(purchase);
                    flowClients.get(i).deliverPurchase(purchase);
                    return purchase;
                }
            }
        }
        throw new IllegalStateException("no billing flow was launched for " + productId);
    }

    static ProductDetails product(String productId, String productType) {
        ProductDetails details = catalogue.get(productId);
        return details != null && details.getProductType().equals(productType) ? details : null;
    }

    static void recordFlow(BillingClient client, BillingFlowParams params) {
        synchronized (flows) {
            for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParamsList) {
                flowClients.add(client);
                flows.add(product);
            }
        }
    }

    static boolean acknowledge(String purchaseToken) {
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    purchase.acknowledged = true;
                    return true;
                }
            }
        }
        return false;
    }

    static List<Purchase> purchases(String productType) {
        List<Purchase> result = new ArrayList<>();
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                ProductDetails details = catalogue.get(purchase.getProducts().get(0));
                if (details == null || details.getProductType().equals(productType)) {
                    result.add(purchase);
                }
            }
        }
        return result;
    }
}
