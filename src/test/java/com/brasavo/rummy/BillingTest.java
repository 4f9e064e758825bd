/*
 * Drives IAPNativeBridge against a scriptable BillingClient. Each test empties the store, offers
 * subscriptions that each have one base plan, adds owned purchases as JSON, then calls the bridge
 * and runs the looper. Answers reach native with the two leading ints echoed unchanged, so the
 * tests vary the second int to tell replies apart. Purchase flows are also checked through the
 * BillingClient and IAP logs. The final tests check the response-code helpers and PurchaseVerify's
 * early refusals.
 */
package com.brasavo.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.brasavo.rummy.iap.IAPKt;
import com.brasavo.rummy.iap.IAPNativeBridge;
import com.brasavo.rummy.iap.IAPProduct;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nativegame.NativeGame;

/** The native game's billing calls through IAPNativeBridge, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest extends GameRun {
    /**
     * getPlayStoreProductId maps index 0 to WEEK.
     */
    private static final String WEEK = "com.brasavo.rummy.1week";
    private static final String MONTH = "com.brasavo.rummy_free__aat_google.1month";
    private static final String QUARTER = "com.brasavo.rummy_free__aat_google.3months";

    /**
     * Set by bridge(); tests that call bridge() then use the field for later calls.
     */
    private IAPNativeBridge bridge;

    @Before
    public void emptyStore() {
        // JUnit runs GameRun's @Before first, then this reset, so products and purchases from an
        // earlier test do not leak in.
        BillingClient.reset();
    }

    private IAPNativeBridge bridge() {
        // The bridge needs a launched activity, and idle() lets whatever its constructor posts run
        // before the first call.
        launch();
        bridge = new IAPNativeBridge(activity);
        idle();
        return bridge;
    }

    private static void sell(String productId, String basePlanId) {
        // Each product gets one offer whose token is "offer-" plus the base plan id, priced "1,99
        // €"; launchBillingFlow logs then show, for example, offerToken=offer-p1w.
        BillingClient.addProduct(new ProductDetails(productId, Collections.singletonList(
                new ProductDetails.SubscriptionOfferDetails(basePlanId, null, "offer-" + basePlanId, "1,99 €"))));
    }

    /**
     * Builds the purchase JSON from a raw product list, a purchase state (0 for purchased, 4 for
     * pending in the tests below), an acknowledged flag and a token. The same signature string is
     * used for every purchase.
     */
    private static Purchase purchase(String products, int state, boolean acknowledged, String token) throws JSONException {
        return new Purchase("{\"productIds\":[" + products + "],\"purchaseState\":" + state + ",\"acknowledged\":"
                + acknowledged + ",\"purchaseToken\":\"" + token + "\"}", "c2lnbmF0dXJl");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    @SuppressWarnings("unchecked")
    private IAPProduct fetched(String productId) {
        // Fetches again each time and searches the list that native received for the id; an
        // AssertionError means that product was not offered.
        bridge.fetchProducts(1, 1);
        idle();
        for (IAPProduct product : (List<IAPProduct>) NativeGame.products) {
            if (product.getProductId().equals(productId)) return product;
        }
        throw new AssertionError(productId + " not fetched");
    }

    @Test
    public void connectionStateReachesNative() {
        // Across two registrations and two disconnects, native receives exactly two
        // connection-state calls for listener 7: first true, then false.
        bridge().setConnectionStateListener(7, true);
        idle();
        BillingClient.disconnectService();
        bridge.setConnectionStateListener(7, false);
        idle();
        BillingClient.disconnectService();
        assertEquals(Arrays.asList("IAPNativeBridge.onConnectionStateChanged(7, true)", "IAPNativeBridge.onConnectionStateChanged(7, false)"),
                nativeCalls("IAPNativeBridge"));
    }

    @Test
    public void fetchProductsGivesTheActiveNoAdsSubscriptions() {
        // An empty store answers with an error text and null products. With three products on
        // sale, only WEEK and MONTH come back, and QUARTER is left out.
        bridge().fetchProducts(1, 2);
        idle();
        sell(WEEK, "p1w");
        sell(MONTH, "p1m");
        sell(QUARTER, "p3m");
        bridge.fetchProducts(1, 3);
        idle();
        assertEquals(Arrays.asList("IAPNativeBridge.onProductsFetchingResponse(1, 2, null, Fetching iap products failed. "
                        + "Unexpected onProductDetailsResponse result: OK (code: 0). productsDetails is null or empty.)",
                "IAPNativeBridge.onProductsFetchingResponse(1, 3, [" + WEEK + ", " + MONTH + "], null)"), nativeCalls("IAPNativeBridge"));
    }

    @Test
    public void subscriptionStatusCountsOnlyAcknowledgedPurchasedNoAds() throws JSONException {
        // A pending purchase, an unacknowledged one, one covering two products, and one for
        // another product all leave the status false. Only the single acknowledged MONTH purchase
        // makes it true.
        bridge().fetchNoAdsSubscriptionStatus(1, 1);
        idle();
        BillingClient.addPurchase(purchase("\"" + WEEK + "\"", 4, true, "pending"));
        BillingClient.addPurchase(purchase("\"" + WEEK + "\"", 0, false, "unacknowledged"));
        BillingClient.addPurchase(purchase("\"" + WEEK + "\",\"" + MONTH + "\"", 0, true, "two-products"));
        BillingClient.addPurchase(purchase("\"com.brasavo.rummy.coins\"", 0, true, "other-product"));
        bridge.fetchNoAdsSubscriptionStatus(1, 2);
        idle();
        BillingClient.addPurchase(purchase("\"" + MONTH + "\"", 0, true, "owned"));
        bridge.fetchNoAdsSubscriptionStatus(1, 3);
        idle();
        assertEquals(Arrays.asList("IAPNativeBridge.onSubscriptionStatusResponse(1, 1, false, null)",
                "IAPNativeBridge.onSubscriptionStatusResponse(1, 2, false, null)",
                "IAPNativeBridge.onSubscriptionStatusResponse(1, 3, true, null)"), nativeCalls("IAPNativeBridge"));
    }

    @Test
    public void purchaseAnsweredUnpaidIsCancelled() {
        sell(WEEK, "p1w");
        bridge();
        IAPProduct week = fetched(WEEK);
        assertEquals("1,99 €", week.getFormattedPrice());
        // Without a scripted outcome, the purchase is answered -2 with no message, and the flow
        // carries no old token because nothing is owned.
        bridge.purchaseProduct(1, 5, activity, week);
        idle();
        assertEquals(Collections.singletonList("IAPNativeBridge.onPurchase(1, 5, -2, null)"), nativeCalls("IAPNativeBridge.onPurchase"));
        assertTrue(logs("BillingClient").contains("launchBillingFlow " + WEEK + " offerToken=offer-p1w oldPurchaseToken=null"));
    }

    @Test
    public void purchaseWithoutAValidSignatureFails() throws JSONException {
        sell(WEEK, "p1w");
        bridge();
        IAPProduct week = fetched(WEEK);
        // An OK result whose purchase fails verification is answered -1 with the failure text, and
        // the status afterwards stays false.
        BillingClient.setPurchaseOutcome(result(BillingClient.BillingResponseCode.OK, ""),
                Collections.singletonList(purchase("\"" + WEEK + "\"", 0, false, "new")));
        bridge.purchaseProduct(1, 6, activity, week);
        idle();
        assertEquals(Collections.singletonList("IAPNativeBridge.onPurchase(1, 6, -1, Purchase failed. Unexpected onPurchasesUpdated "
                + "result: OK (code: 0). Unverified purchase.)"), nativeCalls("IAPNativeBridge.onPurchase"));
        bridge.fetchNoAdsSubscriptionStatus(1, 7);
        idle();
        assertEquals("IAPNativeBridge.onSubscriptionStatusResponse(1, 7, false, null)", nativeCalls("IAPNativeBridge.onSub").get(0));
    }

    @Test
    public void purchaseChangesThePlanByIndex() throws JSONException {
        sell(WEEK, "p1w");
        sell(MONTH, "p1m");
        // While WEEK is owned, buying MONTH passes week-token as the old purchase and logs
        // UPGRADE. Buying WEEK again sends no old token and logs NONE.
        BillingClient.addPurchase(purchase("\"" + WEEK + "\"", 0, true, "week-token"));
        bridge();
        bridge.purchaseProduct(1, 1, activity, fetched(MONTH));
        idle();
        bridge.purchaseProduct(1, 2, activity, fetched(WEEK));
        idle();
        // After the store is rebuilt with MONTH owned, buying WEEK passes month-token and logs
        // DOWNGRADE.
        BillingClient.reset();
        sell(WEEK, "p1w");
        sell(MONTH, "p1m");
        BillingClient.addPurchase(purchase("\"" + MONTH + "\"", 0, true, "month-token"));
        bridge.purchaseProduct(1, 3, activity, fetched(WEEK));
        idle();
        assertEquals(Arrays.asList("launchBillingFlow " + MONTH + " offerToken=offer-p1m oldPurchaseToken=week-token",
                "launchBillingFlow " + WEEK + " offerToken=offer-p1w oldPurchaseToken=null",
                "launchBillingFlow " + WEEK + " offerToken=offer-p1w oldPurchaseToken=month-token"), logs("BillingClient"));
        List<String> iap = logs("IAP");
        assertTrue(iap.contains("Purchasing subscription... changeInfo: UPGRADE (from: " + WEEK + ", to: " + MONTH + ")"));
        assertTrue(iap.contains("Purchasing subscription... changeInfo: NONE (productId: " + WEEK + ")"));
        assertTrue(iap.contains("Purchasing subscription... changeInfo: DOWNGRADE (from: " + MONTH + ", to: " + WEEK + ")"));
    }

    @Test
    public void externalPurchasesHandledUnverifiedOnesLoggedNotAcknowledged() throws JSONException {
        // An unverified external purchase still lets native hear that handling finished for id 9.
        // It is logged as unexpected and never acknowledged.
        BillingClient.addPurchase(purchase("\"" + WEEK + "\"", 0, false, "external"));
        bridge().handleExternalPurchases(9);
        idle();
        assertEquals(Collections.singletonList("IAPNativeBridge.onHandleExternalPurchasesFinished(9)"), nativeCalls("IAPNativeBridge"));
        assertTrue(logs("IAP").stream().anyMatch(m -> m.startsWith("Unexpected external unverified purchase.")));
        assertFalse(logs("IAP").stream().anyMatch(m -> m.startsWith("Acknowledging")));
    }

    @Test
    public void playStoreProductIdByIndex() {
        bridge();
        // Indexes 0 to 4 map to store ids; 5 and -1 fall outside that range and give null.
        assertEquals(WEEK, bridge.getPlayStoreProductId(0));
        assertEquals("com.brasavo.rummy_free__aat_google.12months", bridge.getPlayStoreProductId(4));
        assertNull(bridge.getPlayStoreProductId(5));
        assertNull(bridge.getPlayStoreProductId(-1));
    }

    @Test
    public void responseCodeNamesAndDescriptions() {
        assertEquals("OK", IAPKt.getResponseCodeName(result(BillingClient.BillingResponseCode.OK, "")));
        assertEquals("SERVICE_TIMEOUT", IAPKt.getResponseCodeName(result(BillingClient.BillingResponseCode.SERVICE_TIMEOUT, "")));
        assertEquals("NETWORK_ERROR", IAPKt.getResponseCodeName(result(BillingClient.BillingResponseCode.NETWORK_ERROR, "")));
        // A code outside the known set is named UNKNOWN.
        assertEquals("UNKNOWN", IAPKt.getResponseCodeName(result(99, "")));
        // The description adds "msg" only when the debug message is not empty.
        assertEquals("USER_CANCELED (code: 1)", IAPKt.getDescription(result(BillingClient.BillingResponseCode.USER_CANCELED, "")));
        assertEquals("ERROR (code: 6, msg: boom)", IAPKt.getDescription(result(BillingClient.BillingResponseCode.ERROR, "boom")));
    }

    @Test
    public void purchaseVerifyRefusesEmptyDataOrSignatureEarly() {
        // An empty or null argument is refused at once in both PurchaseVerify classes, and each of
        // the five calls logs the same missing-data line.
        assertFalse(PurchaseVerify.verifyPurchase("", "c2lnbmF0dXJl"));
        assertFalse(PurchaseVerify.verifyPurchase("{}", ""));
        assertFalse(PurchaseVerify.verifyPurchase(null, null));
        assertFalse(com.brasavo.rummy.iap.PurchaseVerify.verifyPurchase("", "c2lnbmF0dXJl"));
        assertFalse(com.brasavo.rummy.iap.PurchaseVerify.verifyPurchase("{}", ""));
        assertTrue(logs("PurchaseVerify").stream().allMatch(m -> m.equals("Purchase verification failed: missing data.")));
        assertEquals(5, logs("PurchaseVerify").size());
    }
}
