/*
 * Runs the unlock purchase through MainActivity, with PlayStoreStandIn answering as the billing
 * service. The page reads the price from an endpoint, buys with a gscmd command and reads VIP
 * status from another endpoint. Before each test the store is reset and lists "unlock" with two
 * USD offers: "main", and a "dearer" one that costs a dollar more. A shown price of the main offer
 * therefore proves that the cheapest offer was chosen.
 */
package com.peltetor.hypnospaceoutlaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Before
    public void listUnlock() {
        PlayStoreStandIn.reset();
        listUnlock(1_990_000L, "$1.99");
    }

    private static void listUnlock(long micros, String formatted) {
        // The dearer offer's text comes from integer division and then a double. For example,
        // 2,990,000 micros / 10,000 gives 299, and 299 / 100.0 gives 2.99, so the text is "$2.99".
        PlayStoreStandIn.putProduct(new ProductDetails("unlock", BillingClient.ProductType.INAPP, null, Arrays.asList(
                offer("dearer", micros + 1_000_000L, "$" + (micros + 1_000_000L) / 10_000 / 100.0),
                offer("main", micros, formatted))));
    }

    private static OneTimePurchaseOfferDetails offer(String token, long micros, String formatted) {
        return new OneTimePurchaseOfferDetails("option", token, token, micros, "USD", formatted, null, null, null, null);
    }

    /** The page shows the price, then buys: the flow for the main offer is launched. */
    private static void launchUnlockFlow(MainActivity activity) {
        // The process is taken through stop and start before the price is read, so the app has
        // seen a return to the foreground.
        AppHost.foreground();
        assertEquals("USD 1.99", AppHost.endpoint(activity, "/getProductPrice?productId=unlock"));
        AppHost.command(activity, "gscmd://purchase?productId=unlock");
    }

    @Test
    public void priceIsNotAvailableUntilBillingIsReadyThenTheCheapestOffer() throws Exception {
        // The activity is only created, not started. The first price fetch finds billing not ready
        // and answers "N/A". The looper runs during that fetch, so the second fetch sees the
        // cheapest offer.
        MainActivity activity = (MainActivity) AppHost.launch().create().get();
        assertEquals("N/A", AppHost.endpoint(activity, "/getProductPrice?productId=unlock"));
        assertEquals("USD 1.99", AppHost.endpoint(activity, "/getProductPrice?productId=unlock"));
        // A product id that is not listed also answers "N/A".
        assertEquals("N/A", AppHost.endpoint(activity, "/getProductPrice?productId=other"));
    }

    @Test
    public void purchaseLaunchesTheFlowUnlessThePriceRose() throws Exception {
        MainActivity activity = AppHost.start();
        launchUnlockFlow(activity);
        assertEquals(1, PlayStoreStandIn.launchedFlows().size());
        assertEquals("main", PlayStoreStandIn.launchedFlows().get(0).getOfferToken());

        // The listing is replaced with a higher main price. The next purchase launches no second
        // flow and shows a toast with the new formatted price.
        listUnlock(2_490_000L, "$2.49");
        AppHost.command(activity, "gscmd://purchase?productId=unlock");
        assertEquals(1, PlayStoreStandIn.launchedFlows().size());
        assertEquals("The price has changed to $2.49. Tap Buy again to continue.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completedPurchaseIsAcknowledgedAndUnlocks() throws Exception {
        MainActivity activity = AppHost.start();
        launchUnlockFlow(activity);
        // VIP stays "0" until the store completes the purchase. Idling then runs the purchase
        // callbacks, which acknowledge it and unlock.
        assertEquals("0", AppHost.endpoint(activity, "/getVipStatus"));

        com.android.billingclient.api.Purchase purchase = PlayStoreStandIn.completePurchase("unlock");
        AppHost.idle();
        assertTrue(purchase.isAcknowledged());
        assertEquals("1", AppHost.endpoint(activity, "/getVipStatus"));
    }

    @Test
    public void foregroundQueriesPurchasesAndTheOwnedSetOutlivesTheActivity() throws Exception {
        MainActivity activity = AppHost.start();
        launchUnlockFlow(activity);
        PlayStoreStandIn.completePurchase("unlock");
        AppHost.foreground();
        // Foregrounding after the purchase stores the owned ids under "owned_product_ids" in
        // "iap_prefs". A freshly created activity then reports VIP "1" from that set.
        assertTrue(activity.getSharedPreferences("iap_prefs", Context.MODE_PRIVATE)
                .getStringSet("owned_product_ids", null).contains("unlock"));

        MainActivity restarted = (MainActivity) AppHost.launch().create().get();
        assertEquals("1", AppHost.endpoint(restarted, "/getVipStatus"));
    }
}
