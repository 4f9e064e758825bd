// Stand-in for Play Billing (a billing service, not rebuilt here): a store that answers unpaid. It
// holds no products and no purchases, and a purchase flow ends cancelled by the user; only a test's
// own call may add products or purchases, set a purchase outcome or drop the service connection.
// Connecting succeeds and ProductDetails is supported. The Kotlin extensions are in BillingClientKotlin.kt.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    static final String TAG = "BillingClient";
    private static final Handler handler = new Handler(Looper.getMainLooper());

    static final List<ProductDetails> products = new ArrayList<>();
    static final List<Purchase> purchases = new ArrayList<>();
    private static final List<BillingClient> connected = new ArrayList<>();
    private static BillingResult purchaseOutcome;
    private static List<Purchase> purchaseOutcomePurchases;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;
    private boolean ready;

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }

    /** For tests: an empty store whose purchase flows end cancelled by the user. */
    public static void reset() {
        products.clear();
        purchases.clear();
        connected.clear();
        setPurchaseOutcome(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null);
    }

    static {
        reset();
    }

    /** For tests: a product the store sells. */
    public static void addProduct(ProductDetails product) { products.add(product); }

    /** For tests: a purchase the store holds for this user. */
    public static void addPurchase(Purchase purchase) { purchases.add(purchase); }

    /** For tests: what the next purchase flows report through onPurchasesUpdated. */
    public static void setPurchaseOutcome(BillingResult result, List<Purchase> purchases) {
        purchaseOutcome = result;
        purchaseOutcomePurchases = purchases;
    }

    /** For tests: the billing service drops every connection. */
    public static void disconnectService() {
        for (BillingClient client : new ArrayList<>(connected)) {
            client.ready = false;
            connected.remove(client);
            client.stateListener.onBillingServiceDisconnected();
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) { purchasesUpdatedListener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        handler.post(() -> {
            ready = true;
            connected.add(this);
            listener.onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build());
        });
    }

    public void endConnection() {
        ready = false;
        connected.remove(this);
    }

    /**
     * Answers without checking the connection, unlike Play Billing, which gives
     * SERVICE_DISCONNECTED when not ready.
     */
    public BillingResult isFeatureSupported(String feature) {
        int code = FeatureType.PRODUCT_DETAILS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED;
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Returns OK even when not connected, where Play Billing reports SERVICE_DISCONNECTED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i(TAG, "launchBillingFlow " + params);
        BillingResult outcome = purchaseOutcome;
        List<Purchase> outcomePurchases = purchaseOutcomePurchases;
        handler.post(() -> {
            if (outcome.getResponseCode() == BillingResponseCode.OK && outcomePurchases != null) {
                purchases.addAll(outcomePurchases);
            }
            purchasesUpdatedListener.onPurchasesUpdated(outcome,
                    outcomePurchases == null ? null : Collections.unmodifiableList(outcomePurchases));
        });
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * The params are ignored; Play Billing's build throws unless pending purchases are
         * enabled, while this stub builds either way.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() { return new BillingClient(listener); }
    }
}
