/*
 * Tracks the subscription SKUs through a BillingController and exposes whether any of them is
 * purchased and acknowledged, both as LiveData and as a direct check. connect must run first,
 * because it starts the billing connection and registers observers on SKU states, new purchases
 * and purchase errors. purchaseProduct sets buyingProcess and launches the billing flow. The next
 * new-purchase or error event clears the flag and reports SUCCESS or CANCELLED to IAP. Integer
 * subscription ids are indices into SUBSCRIPTION_SKUS.
 */
package com.brasavo.rummy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.brasavo.rummy.billing.BillingController;
import com.brasavo.rummy.billing.SkuState;

import java.util.List;

public class Subscriptions {
    static final String SkuSubscription12months = "com.brasavo.rummy_free__aat_google.12months";
    static final String SkuSubscription1month = "com.brasavo.rummy_free__aat_google.1month";
    static final String SkuSubscription1week = "com.brasavo.rummy.1week";
    static final String SkuSubscription3months = "com.brasavo.rummy_free__aat_google.3months";
    static final String SkuSubscription6months = "com.brasavo.rummy.6months";

    // Subscriptions that are available for purchase.
    static final String[] SUBSCRIPTION_SKUS = new String[]{
            SkuSubscription1week,
            SkuSubscription1month,
            SkuSubscription3months,
            SkuSubscription6months,
            SkuSubscription12months
    };

    private static final String TAG = "Subscriptions";
    /**
     * Has no value until a SKU state change triggers checkIsSubscriptionIsActive.
     */
    final MutableLiveData<Boolean> subscriptionIsActive = new MutableLiveData<>();
    Activity appActivity;
    /**
     * Set by purchaseProduct and cleared by whichever purchase observer fires first, so a purchase
     * attempt sends only one result to IAP.
     */
    boolean buyingProcess = false;
    BillingController billingController;

    public Subscriptions(AppActivity appActivity) {
        billingController = new BillingController();
        this.appActivity = appActivity;
    }

    public MutableLiveData<Boolean> hasActiveSubscription() {
        return subscriptionIsActive;
    }

    public boolean isSubscriptionActive() {
        boolean isActive = false;

        // Stops at the first SKU in SKU_STATE_PURCHASED_AND_ACKNOWLEDGED. A null LiveData or a
        // null value counts as inactive, so the result is false until billing data arrives.
        for (String skuSubscription : SUBSCRIPTION_SKUS) {
            LiveData<SkuState> subscriptionSKUStateLiveData = billingController.getSkuStateLiveData(skuSubscription);
            if (subscriptionSKUStateLiveData != null && subscriptionSKUStateLiveData.getValue() != null) {
                if (subscriptionSKUStateLiveData.getValue() == SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED) {
                    isActive = true;
                    break;
                }
            }
        }

        Log.d(TAG, "Debug subscriptions isSubscriptionActive, isActive: " + isActive);

        return isActive;
    }

    public void connect(final LifecycleOwner lifecycleOwner, Context context) {
        Log.d(TAG, "Connecting...");

        billingController.startBillingServiceConnection(context, SUBSCRIPTION_SKUS);

        for (String skuSubscription : SUBSCRIPTION_SKUS) {
            // A change to any one SKU re-evaluates all five SKUs and republishes the combined
            // result.
            billingController.getSkuStateLiveData(skuSubscription).observe(lifecycleOwner, new Observer<SkuState>() {
                @Override
                public void onChanged(SkuState skuState) {
                    checkIsSubscriptionIsActive();
                }
            });
        }

        billingController.getNewPurchase().observe(lifecycleOwner, new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> skus) {
                // New-purchase events that arrive while no purchase started here is running are
                // ignored.
                if (buyingProcess) {
                    buyingProcess = false;
                    IAP.onResult(IAPResult.SUCCESS, "");
                }
            }
        });

        billingController.getPurchaseError().observe(lifecycleOwner, new Observer<String>() {
            @Override
            public void onChanged(String errorMessage) {
                if (buyingProcess) {
                    buyingProcess = false;
                    // Every purchase error is reported as CANCELLED with an empty message.
                    IAP.onResult(IAPResult.CANCELLED, "");
                }
            }
        });
    }

    public boolean IsBuying() {
        return buyingProcess;
    }

    public void onResume() {
        billingController.onResume();
    }

    public String getProductPrice(int SubscriptionId) {
        String nativeSKU = getPlayStoreProductIdentifier(SubscriptionId);
        // An out-of-range id gives a null SKU, which is passed on to getSkuPrice.
        return billingController.getSkuPrice(nativeSKU);
    }

    public void purchaseProduct(int SubscriptionId) {
        buyingProcess = true;
        String nativeSKU = getPlayStoreProductIdentifier(SubscriptionId);
        List<String> purchasedList = billingController.getPurchasedItems();
        // The SKUs already purchased are passed to launchBillingFlow together with the requested
        // SKU.
        billingController.launchBillingFlow(appActivity, nativeSKU, purchasedList.toArray(new String[0]));
    }

    /**
     * Publishes whether any of the subscriptions is currently purchased and acknowledged.
     */
    void checkIsSubscriptionIsActive() {
        boolean isActive = isSubscriptionActive();
        // setValue must run on the main thread; this method is reached from LiveData observers,
        // which are called there.
        subscriptionIsActive.setValue(isActive);
    }

    String getPlayStoreProductIdentifier(int subscriptionId) {
        // For example, id 2 returns the three-month SKU, while -1 or 5 returns null.
        if (subscriptionId >= 0 && subscriptionId < SUBSCRIPTION_SKUS.length) {
            return SUBSCRIPTION_SKUS[subscriptionId];
        } else {
            return null;
        }
    }

    /**
     * Result codes passed to IAP.onResult; this class uses only SUCCESS and CANCELLED.
     */
    static final class IAPResult {
        public static final int ICLOUD_NOT_AVAILABLE = -2;
        public static final int FAILED = -1;
        public static final int SUCCESS = 0;
        public static final int CANCELLED = -3;
        public static final int DEFERRED = -4;
    }
}
