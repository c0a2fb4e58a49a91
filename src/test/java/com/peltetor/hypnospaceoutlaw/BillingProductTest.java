/*
 * Checks BillingProduct.select, which picks one one-time offer out of a ProductDetails for a given
 * time, and then the price comparison, display price and purchase parameters of the product it
 * returns. Offers are built with the billing library's constructors, so each test sets the token,
 * price, currency, time window, quantity, rental and preorder fields itself. When no offer
 * qualifies, select returns null. Otherwise it returns a product whose offer field is the chosen
 * offer object itself, which is why the tests use assertSame.
 */
package com.peltetor.hypnospaceoutlaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails.LimitedQuantityInfo;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails.PreorderDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails.RentalDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails.ValidTimeWindow;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class BillingProductTest {
    private static OneTimePurchaseOfferDetails offer(String token, long micros, String currency, ValidTimeWindow window,
            LimitedQuantityInfo quantity, RentalDetails rental, PreorderDetails preorder) {
        return new OneTimePurchaseOfferDetails("option", "offer", token, micros, currency, "$" + micros / 1e6,
                window, quantity, rental, preorder);
    }

    /**
     * A plain USD offer with no window, quantity limit, rental or preorder, so price and list
     * order alone decide whether it wins.
     */
    private static OneTimePurchaseOfferDetails offer(String token, long micros) {
        return offer(token, micros, "USD", null, null, null, null);
    }

    /**
     * The single-offer argument is null, so select can only choose from the list of offers.
     */
    private static BillingProduct select(long now, OneTimePurchaseOfferDetails... offers) {
        return BillingProduct.select(new ProductDetails("unlock", "inapp", null, Arrays.asList(offers)), now);
    }

    @Test
    public void validWindowStartIsInclusiveAndEndExclusive() {
        // The window runs from 100 to 200. At 99 and at 200 nothing is chosen, and at 100 and 199
        // the offer is chosen, so the start is inclusive and the end exclusive.
        OneTimePurchaseOfferDetails windowed = offer("w", 1, "USD", new ValidTimeWindow(100L, 200L), null, null, null);
        assertNull(select(99, windowed));
        assertSame(windowed, select(100, windowed).offer);
        assertSame(windowed, select(199, windowed).offer);
        assertNull(select(200, windowed));
    }

    @Test
    public void rentalPreorderAndSoldOutOffersAreLeftOut() {
        OneTimePurchaseOfferDetails plain = offer("plain", 5);
        // Each left-out offer costs 1 micro, less than plain's 5. So when plain wins, the other
        // offer was excluded by its kind, not beaten on price.
        assertSame(plain, select(0, offer("rental", 1, "USD", null, null, new RentalDetails(), null), plain).offer);
        assertSame(plain, select(0, offer("preorder", 1, "USD", null, null, null, new PreorderDetails()), plain).offer);
        assertSame(plain, select(0, offer("soldout", 1, "USD", null, new LimitedQuantityInfo(0), null, null), plain).offer);
        // A quantity of 0 excludes an offer, but a quantity of 1 keeps it, and it then wins on
        // price.
        OneTimePurchaseOfferDetails lastOne = offer("last", 1, "USD", null, new LimitedQuantityInfo(1), null, null);
        assertSame(lastOne, select(0, lastOne, plain).offer);
    }

    @Test
    public void cheapestOfferWinsAndTheEarlierStaysOnATie() {
        OneTimePurchaseOfferDetails first = offer("first", 3);
        OneTimePurchaseOfferDetails second = offer("second", 3);
        // "dear" at 9 comes first in the list and still loses. "first" and "second" tie at 3, and
        // the one earlier in the list is kept.
        assertSame(first, select(0, offer("dear", 9), first, second).offer);
    }

    @Test
    public void singleOfferGetterIsUsedWhenTheListIsEmpty() {
        OneTimePurchaseOfferDetails single = offer("single", 2);
        // An empty or null offer list falls back to the single offer. With no single offer and an
        // empty list, there is nothing to select.
        assertSame(single, BillingProduct.select(new ProductDetails("unlock", "inapp", single, Collections.emptyList()), 0).offer);
        assertSame(single, BillingProduct.select(new ProductDetails("unlock", "inapp", single, null), 0).offer);
        assertNull(BillingProduct.select(new ProductDetails("unlock", "inapp", null, Collections.emptyList()), 0));
    }

    @Test
    public void pricesCompareOnlyInTheSameCurrency() {
        BillingProduct usd = select(0, offer("a", 1_000_000));
        BillingProduct eur = select(0, offer("b", 2_000_000, "EUR", null, null, null, null));
        assertTrue(usd.isSameOrLowerPriceThan(usd));
        // EUR at 2,000,000 micros is numerically dearer than USD at 1,000,000, yet the answer is
        // false, because prices in different currencies never count as the same or lower.
        assertFalse(usd.isSameOrLowerPriceThan(eur));
        assertFalse(select(0, offer("c", 3_000_000)).isSameOrLowerPriceThan(usd));
    }

    @Test
    public void displayPriceAndPurchaseParams() {
        OneTimePurchaseOfferDetails formatted = new OneTimePurchaseOfferDetails(
                "option", "offer", "", 1_990_000, "USD", "US$ 1.99", null, null, null, null);
        BillingProduct product = select(0, formatted);
        // The store's formatted text "US$ 1.99" is not returned as is; the expected display price
        // is "USD 1.99".
        assertEquals("USD 1.99", product.displayPrice());
        // An empty offer token leaves the purchase parameters with no offer token at all.
        assertNull(product.purchaseParams().getOfferToken());
        assertEquals("tok", select(0, offer("tok", 1)).purchaseParams().getOfferToken());
    }
}
