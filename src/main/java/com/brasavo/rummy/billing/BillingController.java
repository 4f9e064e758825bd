/*
 * Drives Play Billing for a fixed list of subscription SKUs and publishes per-SKU purchase state,
 * product details and purchase results as LiveData. startBillingServiceConnection must be called
 * first, on the main thread: it builds the client, starts the connection and creates one state
 * LiveData and one details LiveData per SKU. Once connected, SKU details are queried and feed
 * ProductsDetailsManager through the details LiveData, and owned subscriptions are queried too.
 * Purchases, whether from that query or from a launched flow, pass through processPurchaseList,
 * which checks signatures, acknowledges purchases and posts SKU states.
 */
package com.brasavo.rummy.billing;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.brasavo.rummy.PurchaseVerify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Receives all three callback kinds for the single client it builds: purchase updates, SKU details
 * responses and the connection manager's connected signal.
 */
public class BillingController implements PurchasesUpdatedListener, SkuDetailsResponseListener, BillingConnectionManagerListener {

    // Tag for logging
    public static final String TAG = "<Billing>";

    // Initial reconnect delay
    static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;

    /**
     * Owns reconnection; created in startBillingServiceConnection with this as its listener.
     */
    private BillingConnectionManager billingConnectionManager;

    /**
     * Null until startBillingServiceConnection runs. After that it is the fixed-size list of SKUs
     * used for the maps, the queries and the unpurchased reset, so methods that iterate it must
     * not run before then.
     */
    List<String> knownSubscriptionSKUs = null;

    private static BillingLogger logger = DefaultBillingLogger.getInstance();

    /**
     * Also replaces the static loggers of ProductsDetailsManager and BillingConnectionManager, so
     * one call redirects logging for all three classes.
     */
    public static void SetLogger(BillingLogger newLogger) {
        logger = newLogger;
        ProductsDetailsManager.SetLogger(newLogger);
        BillingConnectionManager.SetLogger(newLogger);
    }

    /**
     * Receives the SKU list of a purchase only after its acknowledgement succeeds in
     * processPurchaseList.
     */
    public MutableLiveData<List<String>> getNewPurchase() {
        return newPurchase;
    }

    /**
     * Receives a message for cancelled or failed flows, unknown SKUs, invalid signatures and
     * failed upgrade lookups; the same text is also logged.
     */
    public MutableLiveData<String> getPurchaseError() {
        return purchaseError;
    }

    /**
     * Returns null for any SKU that was not in the list given to startBillingServiceConnection.
     */
    public LiveData<SkuState> getSkuStateLiveData(String SKU) {
        if(skuStateMap.containsKey(SKU)) {
            return skuStateMap.get(SKU);
        } else {
            return null;
        }
    }

    /**
     * Title, price and description come from ProductsDetailsManager and are null until a details
     * response for that SKU has been observed.
     */
    public final String getSkuTitle(String SKU) {
        return productsDetailsManager.getTitle(SKU);
    }

    public final String getSkuPrice(String SKU) {
        return productsDetailsManager.getPrice(SKU);
    }

    public final String getSkuDescription(String SKU) {
        return productsDetailsManager.getDescription(SKU);
    }

    /**
     * Both maps are keyed by exactly the known SKUs and filled once by addSkuLiveData. setSkuState
     * and the other lookups treat any other SKU as unknown and only log it.
     */
    final Map<String, MutableLiveData<SkuState> > skuStateMap = new HashMap<>();
    /**
     * Set false during setup and true when a billing flow launches with OK. It becomes false again
     * when onPurchasesUpdated ends on any path other than OK with a list.
     */
    final MutableLiveData<Boolean> billingFlowInProcess = new MutableLiveData<>();

    // Billing client, connection, SKUDetails
    BillingClient billingClient;

    // The prices
    private ProductsDetailsManager productsDetailsManager;

    /**
     * Both are posted from billing callbacks, so observers see the values on the main thread once
     * the post is processed.
     */
    final MutableLiveData<List<String>> newPurchase = new MutableLiveData<List<String>>();
    final MutableLiveData<String> purchaseError = new MutableLiveData<String>();

    /**
     * Update Entitlements when game is resumed
     */
    public void onResume() {
        // Resuming re-reads owned subscriptions, so a subscription that is no longer returned has
        // its SKU reset. Nothing is queried while the client is not ready.
        refreshPurchasesAsync();
    }

    /**
     * Receiver for the Google Play purchases
     *
     * @param billingResult, list of purchases from Google Play
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        switch (billingResult.getResponseCode()) {

            case BillingClient.BillingResponseCode.OK:
                if (list != null) {
                    // knownSkus is null here, so only SKUs in this update change state; SKUs
                    // missing from the list are not reset to unpurchased, as they are after a full
                    // refresh.
                    processPurchaseList(list, null);
                    // Returning here skips the billingFlowInProcess reset at the end, so the flag
                    // keeps its value on this path.
                    return;
                } else {
                    logger.error("Null Purchase List Returned from OK response!");
                    purchaseError.postValue("Null Purchase List Returned from OK response!");
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                logger.info("onPurchasesUpdated: User canceled the purchase");
                purchaseError.postValue("onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                logger.info("onPurchasesUpdated: The user already owns this item");
                purchaseError.postValue("onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                logger.error("onPurchasesUpdated: Developer error means that Google Play " +
                                "does not recognize the configuration. If you are just getting started, " +
                                "make sure you have configured the application correctly in the " +
                                "Google Play Console. The SKU product ID must match and the APK you " +
                                "are using must be signed with release keys."
                );
                purchaseError.postValue("onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
            default:
                String message = ("BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
                logger.warning(message);
                purchaseError.postValue(message);
        }
        billingFlowInProcess.postValue(false);
    }

    /**
     * Receiver for sku details updates after calling billingClient.querySkuDetailsAsync
     *
     * @param billingResult, list<SkuDetails>
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        // Details for each returned SKU are posted into that SKU's existing LiveData, which
        // ProductsDetailsManager observes. The response time drives the four-hour freshness check
        // in addSkuLiveData.
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        switch (responseCode) {

            case BillingClient.BillingResponseCode.OK:
                logger.info("onSkuDetailsResponse: " + responseCode + " " + debugMessage);

                if (list != null && !list.isEmpty()) {
                    for (SkuDetails skuDetails : list) {
                        String sku = skuDetails.getSku();
                        // Only SKUs created by addSkuLiveData have a LiveData; any other returned
                        // SKU is logged and dropped.
                        MutableLiveData<SkuDetails> oldSkuDetails = skuDetailsLiveDataMap.get(sku);

                        if (oldSkuDetails != null) {
                            oldSkuDetails.postValue(skuDetails);
                        } else {
                            logger.error("Unknown sku: " + sku);
                        }
                    }
                } else {
                    logger.error(
                            "onSkuDetailsResponse: "
                                    + "Found null or empty SkuDetails. "
                                    + "Check to see if the SKUs you requested are correctly published "
                                    + "in the Google Play Console."
                    );
                }
                break;
            // Network error
            case 12:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                logger.info("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                logger.info("onSkuDetailsResponse: USER_CANCELED(" + responseCode + ") " + debugMessage);
                break;
            // These response codes are not expected.
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            default:
                logger.error("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
        // OK stamps the current time; any other code sets the time to minus four hours, so the
        // next check always sees the data as stale. E.g. at elapsedRealtime 1,000 ms: 1,000 −
        // (−14,400,000) = 14,401,000 > 14,400,000, so a requery fires.
        if (responseCode == BillingClient.BillingResponseCode.OK){
            skuDetailsResponseTime = SystemClock.elapsedRealtime();
        } else {
            skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;
        }
    }

    /* This is where the billing setup starts.
     * Pass in a context and a list of known SKUs
     */
    public void startBillingServiceConnection(Context parentContext, String[] subscriptionSKUs) {
        //Save the subscriptionSKUs because they can be used for all other calls as a template
        knownSubscriptionSKUs = Arrays.asList(subscriptionSKUs);
        //Create the billing client and connect it
        billingClient = BillingClient.newBuilder(parentContext)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // The manager reports a successful setup back through
        // onBillingConnectionManagerDidConnect, while purchase updates go straight from the client
        // to onPurchasesUpdated via setListener above.
        billingConnectionManager = new BillingConnectionManager(billingClient, this);

        // Connect to the Billing Service
        billingConnectionManager.connect();

        // Create the price manager
        productsDetailsManager = new ProductsDetailsManager();

        // Set up the live data
        initializeLiveData();

    }

    /*
     * Callback method from BillingConnectionManager
     */
    @Override
    public void onBillingConnectionManagerDidConnect() {
        /**
         * Billing service connection is OK
         * Fetch the pricing for the known SKUs
         */

        querySkuDetailsAsync();

        /**
         * Query purchases for subscriptions.
         */
        refreshPurchasesAsync();

    }

    /*
    * Lists the known SKUs that are purchased and acknowledged
    */
    public ArrayList<String> getPurchasedItems() {
        // Counts only SKUs whose state is PURCHASED_AND_ACKNOWLEDGED; PURCHASED and PENDING are
        // left out. States are set with postValue, so a state posted moments ago may not show in
        // getValue yet.
        ArrayList<String> purchasedItems = new ArrayList<String>();
        for(String SKU : knownSubscriptionSKUs) {
            if(skuStateMap.containsKey(SKU)) {
                LiveData<SkuState> skuStateForSKU = skuStateMap.get(SKU);
                if(skuStateForSKU != null && skuStateForSKU.getValue() != null) {
                    if(skuStateForSKU.getValue() == SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED) {
                        purchasedItems.add(SKU);
                    }
                }
            }
        }
        return purchasedItems;
    }

    /*
     * Launch the billing flow
     * - Supports upgrading/downgrading subscriptions
     * - The BillingClient needs an Activity object to launch.
     */
    public void launchBillingFlow(Activity activity, final String SKUtoBuy, String[] SKUstoUpgradeFrom) {
        // SKUtoBuy must be a known SKU, since the map holds no entry for any other. The value
        // stays null until a details response has arrived, which leads to the error branch below.
        final SkuDetails skuDetails = skuDetailsLiveDataMap.get(SKUtoBuy).getValue();

        //are the SkuDetails known?
        if (skuDetails != null) {
            //is there an existing sub to update?
            if (SKUstoUpgradeFrom != null && SKUstoUpgradeFrom.length > 0) {
                //Kicks off the process asynchronously
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchasesList) -> {
                    // Collects the owned subscriptions that hold any of SKUstoUpgradeFrom. The
                    // contains check keeps a purchase holding several of those SKUs from being
                    // added twice.
                    List<Purchase> uniquePurchases = new LinkedList<Purchase>();

                    // On a failed query the error is posted, the list stays empty and no flow is
                    // launched.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        String errorMessage = ("Problem getting purchases: " + billingResult.getDebugMessage());
                        logger.error(errorMessage);
                        purchaseError.postValue(errorMessage);
                    } else if (purchasesList != null) {
                        for (Purchase purchase : purchasesList) {
                            for (String SKUtoUpgradeFrom : SKUstoUpgradeFrom) {
                                for (String purchaseSku : purchase.getSkus()) {
                                    if (purchaseSku.equals(SKUtoUpgradeFrom)) {
                                        if (! uniquePurchases.contains(purchase)){
                                            uniquePurchases.add(purchase);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                    builder.setSkuDetails(skuDetails);

                    // Exactly one match launches the flow as a replacement of that subscription,
                    // using its purchase token. Zero matches launch nothing, and two or more post
                    // an error without launching.
                    switch (uniquePurchases.size()) {
                        case 0:
                            break;
                        case 1:
                            Purchase oldPurchase = uniquePurchases.get(0);
                            final BillingFlowParams.SubscriptionUpdateParams billingOld = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldSkuPurchaseToken(oldPurchase.getPurchaseToken())
                                    .build();
                            builder.setSubscriptionUpdateParams(billingOld);
                            BillingResult result = billingClient.launchBillingFlow(activity, builder.build());
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Only a flow that launched with OK sets billingFlowInProcess; its
                                // outcome arrives later in onPurchasesUpdated.
                                billingFlowInProcess.postValue(true);
                            } else {
                                String errorMessage = ("Billing failed: + " + result.getDebugMessage());
                                logger.error(errorMessage);
                                purchaseError.postValue(errorMessage);
                            }
                            break;
                        default:
                            String errorMessage = ("Billing failed: + " + billingResult.getDebugMessage());
                            logger.error(errorMessage);
                            purchaseError.postValue(errorMessage);
                            break;
                    }
                });
            } else {
                // With no SKUs to upgrade from, the purchase is launched directly without querying
                // owned subscriptions.
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(skuDetails);
                BillingResult result = billingClient.launchBillingFlow(activity, builder.build());
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingFlowInProcess.postValue(true);
                } else {
                    String errorMessage = ("Billing failed: + " + result.getDebugMessage());
                    logger.error(errorMessage);
                    purchaseError.postValue(errorMessage);
                }
            }
        } else {
            String errorMessage = ("SkuDetails not found for: " + SKUtoBuy);
            logger.error(errorMessage);
            purchaseError.postValue(errorMessage);
        }
    }

    /**
     * Create the LiveData for each known SKU
     *
     * Important: skuStateMap and skuDetailsLiveDataMap should be instantiated before
     * calling this method
     */
    void initializeLiveData() {
        // Order matters: the LiveData must exist before ProductsDetailsManager subscribes, because
        // it observes only the values present in the map at that moment.
        addSkuLiveData(knownSubscriptionSKUs);

        //Let the products manager observe the pricing data
        productsDetailsManager.SetSkuDetails(skuDetailsLiveDataMap.values());

        // setValue, unlike postValue, must run on the main thread, so
        // startBillingServiceConnection must be called there.
        billingFlowInProcess.setValue(false);
    }

    /**
     * Time of the last SkuDetails response
     */
    long skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;

    /**
     * How long the SkuDetails query remains valid
     */
    static final long SKU_DETAILS_REQUERY_TIME = 4L * 60L * 60L * 1000L;  // 4 hours

    /**
     * Map of SKU SkuDetails. SkuDetails are observable on skuDetailsLiveDataMap[SKU]
     */
    final Map<String, MutableLiveData<SkuDetails>> skuDetailsLiveDataMap =
        new HashMap<String, MutableLiveData<SkuDetails>>();

    /**
     * Creates a state LiveData and a details LiveData for each SKU; a repeated SKU replaces the
     * earlier pair in both maps. onActive fires when a details LiveData gets its first active
     * observer, such as ProductsDetailsManager's observeForever. It starts a query if the last
     * response is more than four hours old or failed.
     */
    void addSkuLiveData(List<String> SKUList) {
        for (String SKU : SKUList) {
            MutableLiveData<SkuState> skuState = new MutableLiveData<>();
            MutableLiveData<SkuDetails> details = new MutableLiveData<SkuDetails>() {
                @Override
                protected void onActive() {
                    //Calls this method every time the observable goes alive.
                    //Suppose our SKUs are not fresh enough (4 hours?), the query is restarted
                    if (SystemClock.elapsedRealtime() - skuDetailsResponseTime > SKU_DETAILS_REQUERY_TIME) {
                        // The time is stamped before querying, so the other details LiveData that
                        // go active right after see a difference near zero. One pass over the SKUs
                        // therefore starts a single query rather than one per SKU.
                        skuDetailsResponseTime = SystemClock.elapsedRealtime();
                        logger.debug("Skus not fresh, requerying");
                        querySkuDetailsAsync();
                    }
                }
            };
            skuStateMap.put(SKU, skuState);
            skuDetailsLiveDataMap.put(SKU, details);
        }
    }


    /*
    *  Gets the SKU Details from Google Play via the Billing Library.
    */
    void querySkuDetailsAsync() {
        // Queries all known SKUs as subscriptions in one request, and the results arrive in
        // onSkuDetailsResponse. Does nothing when the list is null or empty.
        if (knownSubscriptionSKUs != null && !knownSubscriptionSKUs.isEmpty()) {
            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                            .setType(BillingClient.SkuType.SUBS)
                            .setSkusList(knownSubscriptionSKUs)
                            .build(),
                    this);
        }
    }

    /*
     * Query Google Play Billing for existing purchases.
     * New purchases will be provided to the PurchasesUpdatedListener.
     * You still need to check the Google Play Billing API to know when purchase tokens are removed.
     */
    void refreshPurchasesAsync() {
        // Skipped when not connected; onBillingConnectionManagerDidConnect calls this again after
        // each successful setup.
        if (billingClient.isReady()) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchasesList) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    logger.error("Problem getting subscriptions: " + billingResult.getDebugMessage());
                } else {
                    // Passing the known SKUs makes this a full refresh. E.g. with known SKUs a and
                    // b and one returned purchase of a, b is set to UNPURCHASED. A failed query
                    // leaves all states as they were.
                    processPurchaseList(purchasesList, knownSubscriptionSKUs);
                }
            });
        }
    }


    /*
    *
    * Handle a new purchase or purchase update state from Google Play
    *
    * @param purchase list.
    */
    void processPurchaseList(List<Purchase> purchases, List<String> knownSkus) {
        // Records every known SKU that appears in any purchase, whatever its state, so the final
        // loop resets only SKUs absent from the list. Each purchase then either gets its state set
        // directly or, when PURCHASED, has its signature checked, is granted and is acknowledged
        // if needed.
        HashSet<String> purchasedSkus = new HashSet<>();
        if (null != purchases) {
            for (Purchase purchase : purchases) {
                for (String sku : purchase.getSkus()) {
                    MutableLiveData<SkuState> skuStateLiveData = skuStateMap.get(sku);
                    if (null == skuStateLiveData) {
                        String errorMessage = "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console.";
                        logger.error(errorMessage);
                        purchaseError.postValue(errorMessage);
                        // Skips only this SKU; the purchase's other SKUs and its state handling
                        // still run.
                        continue;
                    }
                    purchasedSkus.add(sku);
                }

                // USER HAS PURCHASED THE SKU
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    // An invalid signature skips granting and acknowledging for this purchase. Its
                    // SKUs are already in purchasedSkus, so they are not reset to UNPURCHASED
                    // either.
                    if (!PurchaseVerify.isSignatureValid(purchase)) {
                        logger.error("Invalid signature on purchase. Check to make sure your public key is correct.");
                        purchaseError.postValue("Invalid signature on purchase. Check to make sure your public key is correct.");
                        continue;
                    } else {
                        // Grant entitlements to the user.
                        setSkuStateFromPurchase(purchase);

                        // Acknowledging a puchase means that, even if the app crashes before the user
                        // is granted the entitlement, they will get it next time they open your app.

                        if (!purchase.isAcknowledged()){
                            // The purchase is not acknowledged
                            // If not acknowledged we have to notify Google Play that we have granted them the entitlement.
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            // On Acknowledgement response code OK, the purchase has processed properly.
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                                // On OK each SKU moves to PURCHASED_AND_ACKNOWLEDGED and
                                // newPurchase is posted. On failure nothing changes and the state
                                // stays PURCHASED; a later refresh finds the purchase still
                                // unacknowledged and tries again.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // Purchase is Acknowledged
                                    for (String sku : purchase.getSkus()) {
                                        // Give the user their items.
                                        setSkuState(sku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                                    }
                                    //when all this is complete, notify anyone who's been waiting.
                                    newPurchase.postValue(purchase.getSkus());

                                }
                            });

                        }
                    }
                } else {
                    // PENDING and any other non-purchased state only update the SKU state; nothing
                    // is acknowledged.
                    setSkuStateFromPurchase(purchase);
                }
            }
        } else {
            logger.debug("Empty purchase list.");
        }
        // A null knownSkus, as passed from onPurchasesUpdated, skips the reset.
        if (null != knownSkus) {
            for (String sku : knownSkus) {
                if (!purchasedSkus.contains(sku)) {
                    setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
                }
            }
        }
    }

    /**
     * Maps the purchase state onto every SKU of the purchase: PENDING to PENDING,
     * UNSPECIFIED_STATE to UNPURCHASED, and PURCHASED to PURCHASED_AND_ACKNOWLEDGED or PURCHASED
     * by the acknowledged flag. Unknown SKUs are logged and skipped, and any other state only
     * logs.
     */
    void setSkuStateFromPurchase(Purchase purchase) {
        for (String purchaseSku : purchase.getSkus()) {
            MutableLiveData<SkuState> skuStateLiveData = skuStateMap.get(purchaseSku);
            if (null == skuStateLiveData) {
                logger.error("Unknown SKU " + purchaseSku + ". Check to make sure " +
                        "SKU matches SKUS in the Play developer console.");
            } else {
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PENDING:
                        skuStateLiveData.postValue(SkuState.SKU_STATE_PENDING);
                        break;
                    case Purchase.PurchaseState.UNSPECIFIED_STATE:
                        skuStateLiveData.postValue(SkuState.SKU_STATE_UNPURCHASED);
                        break;
                    case Purchase.PurchaseState.PURCHASED:
                        if (purchase.isAcknowledged()) {
                            skuStateLiveData.postValue(SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                        } else {
                            skuStateLiveData.postValue(SkuState.SKU_STATE_PURCHASED);
                        }
                        break;
                    default:
                        logger.error("Purchase in unknown state: " + purchase.getPurchaseState());
                }
            }
        }
    }

    /**
     * Posts asynchronously, so the new state shows through getValue only after the main thread
     * handles the post. Unknown SKUs are only logged.
     */
    void setSkuState(String sku, SkuState skuState) {
        MutableLiveData<SkuState> skuStateLiveData = skuStateMap.get(sku);
        if (null == skuStateLiveData) {
            logger.error("Unknown SKU " + sku + ". Check to make sure " +
                    "SKU matches SKUS in the Play developer console.");
        } else {
            skuStateLiveData.postValue(skuState);
        }
    }
}
