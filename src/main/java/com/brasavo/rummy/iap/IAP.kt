/*
 * Wraps the Play Billing client for the subscription products in subscriptionGroups. It loads
 * product details, reports whether a group has an owned subscription, launches purchases (as an
 * upgrade or downgrade when a subscription in the same group is already owned), and verifies and
 * acknowledges purchases. A purchase call opens the billing flow and then suspends on a
 * continuation kept in ongoingPurchaseContinuation; onPurchasesUpdated later resumes it with
 * SUCCESSFUL, DEFERRED, an error or a cancellation. Updates that arrive while no matching call is
 * waiting are treated as external and are only verified, acknowledged or logged. Failures are
 * raised as the nested IAP.Exception, whose params carry the billing response code.
 */
package com.brasavo.rummy.iap

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.brasavo.rummy.Log
import com.brasavo.rummy.PurchaseVerify
import com.brasavo.rummy.RummyException
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Turns a billing response code into its constant name for log text and exception params; any code
 * not listed gives "UNKNOWN".
 */
val BillingResult.responseCodeName
    get() = when (responseCode) {
        BillingClient.BillingResponseCode.OK -> "OK"
        BillingClient.BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
        BillingClient.BillingResponseCode.ERROR -> "ERROR"
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
        BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "SERVICE_TIMEOUT"
        BillingClient.BillingResponseCode.NETWORK_ERROR -> "NETWORK_ERROR"
        else -> "UNKNOWN"
    }

/**
 * Example: an OK result with no debug message gives "OK (code: 0)"; with debug message "x" it
 * gives "OK (code: 0, msg: x)".
 */
fun BillingResult.getDescription() =
    if (debugMessage.isEmpty()) "$responseCodeName (code: $responseCode)"
    else "$responseCodeName (code: $responseCode, msg: $debugMessage)"

/**
 * Takes a map from subscription group id to that group's subscriptions. Each entry's productId
 * ties a Play product back to its group, and its index ranks subscriptions inside a group for
 * upgrade and downgrade decisions. The instance registers itself as both the connection listener
 * and the purchases listener of its billing client.
 */
internal class IAP(
    application: Application,
    private val subscriptionGroups: Map<String, List<IAPSubscriptionInfo>>,
) : BillingClientStateListener, PurchasesUpdatedListener {
    companion object {
        private const val TAG = "IAP"
    }

    /**
     * SUCCESSFUL means the purchase was verified and acknowledged, or was already acknowledged.
     * DEFERRED means it is still PENDING.
     */
    enum class PurchaseStatus {
        SUCCESSFUL,
        DEFERRED,
    }

    /**
     * Called with true from onBillingSetupFinished after a successful setup and with false from
     * onBillingServiceDisconnected; it is not called when setup fails.
     */
    var connectionStateListener: ((isConnected: Boolean) -> Unit)? = null

    val isConnected: Boolean
        get() = billingClient.isReady

    /**
     * Main-thread scope shared by both serial executors. destroy cancels it and nothing recreates
     * it, so an instance cannot be used again after destroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val billingClient: BillingClient
    /**
     * Purchase calls and purchase events use separate executors. A purchase call stays inside
     * purchaseSerialExecutor until onPurchasesUpdated, handled on purchaseEventsSerialExecutor,
     * resumes its continuation.
     */
    private val purchaseSerialExecutor = SerialExecutor(scope)
    private val purchaseEventsSerialExecutor = SerialExecutor(scope)

    /**
     * Construction alone opens the connection. The client sends purchase updates back to this
     * instance, and pending purchases are enabled for one-time products.
     */
    init {
        billingClient = BillingClient.newBuilder(application)
            .enablePendingPurchases(
                PendingPurchasesParams
                    .newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .setListener(this)
            .build()

        Log.i(TAG, "Start billing client connection.")
        // startConnection returns before setup completes; the outcome arrives in
        // onBillingSetupFinished. Callers wait for connectionStateListener or check isConnected
        // before issuing billing calls.
        billingClient.startConnection(this)
    }

    /**
     * The scope is cancelled first, so executor work running in it is cancelled before the billing
     * connection is ended.
     */
    fun destroy() {
        scope.cancel()

        Log.i(TAG, "End billing client connection.")
        billingClient.endConnection()
    }

    /**
     * Scans the owned subscriptions on the events executor and passes each one to
     * handleExternalPurchase. A failed query, a failed purchase and a scheduling failure are
     * logged instead of thrown as IAP.Exception, so the caller only learns that the scan ended.
     */
    suspend fun handleExternalPurchases() {
        try {
            purchaseEventsSerialExecutor.execute {
                Log.d(TAG, "Handling external purchases...")

                val (result, purchases) = billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                )

                // On a failed query, the scan logs and stops without touching any purchase.
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e(
                        TAG,
                        Exception(
                            message = "Handling external purchases failed.",
                            event = "onPurchasesResponse",
                            result = result,
                        ),
                    )
                    return@execute
                }

                // Inside IAP the name Exception means the nested IAP.Exception, so this catch
                // handles only that type. It lets one bad purchase be logged while the rest of the
                // list is still handled.
                for (purchase in purchases) {
                    try {
                        handleExternalPurchase("onHandleExternalPurchase", result, purchase)
                    } catch (e: Exception) {
                        Log.e(TAG, e)
                    }
                }
            }
        } catch (e: SerialExecutor.SchedulingException) {
            Log.e(
                TAG,
                Exception(
                    message = "Failed to schedule handling external purchases",
                    cause = e,
                ),
            )
        }
    }

    /**
     * Serves the external scan, where any state other than PURCHASED, or a failed signature check,
     * is thrown to the scan's loop. Unlike handlePurchase, it treats PENDING as an error and does
     * not log purchases that are already acknowledged.
     */
    private suspend fun handleExternalPurchase(
        event: String,
        result: BillingResult,
        purchase: Purchase,
    ) {
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {}
            Purchase.PurchaseState.PENDING -> {
                throw Exception(
                    message = "Unexpected external pending purchase.",
                    event = event,
                    result = result,
                    params = mapOf(
                        "purchaseProductsIds" to purchase.products,
                        "purchaseInProgress" to isPurchaseBillingInProgress,
                        "ongoingPurchaseProductId" to ongoingPurchaseProductId,
                    ),
                )
            }

            else -> throw Exception(
                message = "Unexpected external purchase state.",
                event = event,
                result = result,
                params = mapOf(
                    "purchaseProductsIds" to purchase.products,
                    "purchaseInProgress" to isPurchaseBillingInProgress,
                    "ongoingPurchaseProductId" to ongoingPurchaseProductId,
                ),
            )
        }

        if (!PurchaseVerify.isSignatureValid(purchase)) {
            throw Exception(
                message = "Unexpected external unverified purchase.",
                event = event,
                result = result,
                params = mapOf(
                    "purchaseProductsIds" to purchase.products,
                    "purchaseInProgress" to isPurchaseBillingInProgress,
                    "ongoingPurchaseProductId" to ongoingPurchaseProductId,
                ),
            )
        }

        // Purchases that are already acknowledged are left alone; an acknowledgement failure
        // throws from acknowledgePurchase.
        if (!purchase.isAcknowledged) {
            acknowledgePurchase(purchase, isInternal = false)
        }
    }

    /**
     * Returns true when the group has a purchase that getSubscriptionPurchase accepts: PURCHASED,
     * acknowledged, and holding one product from that group. A purchased but not yet acknowledged
     * subscription therefore gives false. A non-OK query throws IAP.Exception, and an unknown
     * group id throws IllegalArgumentException.
     */
    suspend fun fetchSubscriptionStatus(subscriptionGroupId: String): Boolean {
        val (result, purchases) = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
        )

        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            throw Exception(
                message = "Fetching subscription status failed.",
                event = "onPurchasesResponse",
                result = result,
            )
        }

        val subscriptionPurchase = getSubscriptionPurchase(purchases, subscriptionGroupId)
        return subscriptionPurchase != null
    }

    suspend fun fetchProducts(): List<IAPProduct> {
        // Example: groups {A=[a1 active, a2 inactive], B=[b1 active]} give ids [a1, b1]. If every
        // entry is inactive or the map is empty, the call fails before any query.
        val productIds = subscriptionGroups.values.flatten().filter { it.isActive }.map { it.productId }
        if (productIds.isEmpty()) {
            throw Exception(message = "Fetching iap products failed. No products to fetch.")
        }

        // All ids are requested as SUBS in one query. queryProductDetails is the suspending
        // billing-ktx form that returns the result and the details list together.
        val (result, productsDetails) = billingClient.queryProductDetails(
            QueryProductDetailsParams.newBuilder()
                .setProductList(productIds.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                })
                .build(),
        )

        Log.d(
            TAG,
            "Fetching iap products... Handling onProductDetailsResponse: ${result.getDescription()}",
        )

        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with no details still throws, so a successful return holds at least
                // one product and the !! below is reached only with a non-empty list.
                if (productsDetails.isNullOrEmpty()) {
                    throw Exception(
                        message = "Fetching iap products failed.",
                        event = "onProductDetailsResponse",
                        result = result,
                        remark = "productsDetails is null or empty.",
                    )
                }

                // Each returned detail is paired with its group by scanning subscriptionGroups.
                // The !! relies on the returned ids being among the requested ones, which all came
                // from that map. The output keeps the order in which the library returned the
                // details.
                return productsDetails!!.map { productDetails ->
                    val productSubscriptionInfo = getSubscriptionInfo(productDetails.productId)!!

                    IAPProduct(
                        productDetails,
                        productSubscriptionInfo.subscriptionGroupId,
                        productSubscriptionInfo.subscription,
                    )
                }
            }

            // Every non-OK code, whether listed here or caught by else, throws the same
            // IAP.Exception carrying the result's code, name and debug message.
            BillingClient.BillingResponseCode.ERROR,
            BillingClient.BillingResponseCode.USER_CANCELED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
            BillingClient.BillingResponseCode.DEVELOPER_ERROR,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
            BillingClient.BillingResponseCode.NETWORK_ERROR,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                -> {
                throw Exception(
                    message = "Fetching iap products failed.",
                    event = "onProductDetailsResponse",
                    result = result,
                )
            }

            else -> {
                throw Exception(
                    message = "Fetching iap products failed.",
                    event = "onProductDetailsResponse",
                    result = result,
                )
            }
        }
    }

    /**
     * Runs inside purchaseSerialExecutor. It reads the owned subscriptions, decides between a new
     * purchase, an upgrade, a downgrade or no change within the product's group, opens the Play
     * purchase screen, then suspends until onPurchasesUpdated resumes the stored continuation. It
     * returns the status handed to finishPurchaseBilling, throws IAP.Exception on failure, and
     * throws CancellationException when the user cancels.
     */
    suspend fun purchase(activity: Activity, product: IAPProduct): PurchaseStatus {
        try {
            return purchaseSerialExecutor.execute {
                val (result, purchases) = billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                )

                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    throw Exception(
                        message = "Purchasing failed.",
                        event = "onQueryPurchasesResponse",
                        result = result,
                    )
                }

                // Example: owning the group subscription with index 1 and buying index 2 yields
                // UPGRADE with the owned purchase token. Buying the owned product again yields
                // NONE and a plain flow.
                val subscription = getSubscriptionPurchase(purchases, product.subscriptionGroupId)
                val changeInfo = SubscriptionChangeInfo.get(product.subscriptionInfo, subscription)

                // The builder stays unbuilt until launch so that update params can still be added
                // for an upgrade or downgrade.
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(product.productDetails)
                                .setOfferToken(product.subscriptionOfferDetails.offerToken)
                                .build(),
                        )
                    )

                Log.d(TAG, "Purchasing subscription... changeInfo: $changeInfo")

                when (changeInfo.type) {
                    SubscriptionChangeType.NEW, SubscriptionChangeType.NONE -> {}

                    // The !! on oldPurchaseToken holds, because SubscriptionChangeInfo.get builds
                    // UPGRADE and DOWNGRADE only from an owned purchase and copies its token.
                    SubscriptionChangeType.UPGRADE, SubscriptionChangeType.DOWNGRADE -> {
                        // Replace the subscription currently owned in this group.
                        billingFlowParams.setSubscriptionUpdateParams(
                            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(changeInfo.oldPurchaseToken!!)
                                .build()
                        )
                    }
                }

                // launchBillingFlow only opens the purchase screen. An OK result means the screen
                // was shown; the purchase outcome comes later through onPurchasesUpdated.
                val purchaseResult = billingClient.launchBillingFlow(
                    activity,
                    billingFlowParams.build(),
                )

                if (purchaseResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    throw Exception(
                        message = "Purchasing subscription failed.",
                        event = "launchBillingFlow",
                        result = purchaseResult,
                        params = mapOf(
                            "productId" to product.productId,
                            "changeInfo" to changeInfo,
                        ),
                    )
                }

                // withContext adds a ProductContextElement to the coroutine context. The
                // continuation stored by awaitPurchaseBilling therefore carries the product id
                // that ongoingPurchaseProductId reads when matching incoming purchases. The
                // coroutine stays suspended until a finishPurchaseBilling method resumes, fails or
                // cancels it.
                withContext(ProductContextElement(product.productId)) {
                    suspendCancellableCoroutine<PurchaseStatus> { awaitPurchaseBilling(it) }
                }
            }
        } catch (e: SerialExecutor.SchedulingException) {
            // A scheduling failure becomes an IAP.Exception with the product id, which the native
            // bridge reports as FAILED.
            throw Exception(
                message = "Purchasing product failed. Failed schedule handling a purchase.",
                params = mapOf(
                    "productId" to product.productId,
                ),
            )
        }
    }

    // BillingClientStateListener

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // On OK, the ProductDetails support check only logs its outcome, and the connection is
        // reported as up either way. On any other code an error is logged, the listener is not
        // called, and no reconnection is started here.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "Billing client connected.")

            val featureSupportedResult =
                billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
            when (featureSupportedResult.responseCode) {
                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                    Log.e(
                        TAG,
                        Exception("Billing doesn't support ProductDetails feature.")
                    )
                }

                BillingClient.BillingResponseCode.OK -> {
                    Log.d(TAG, "Billing supports ProductDetails feature.")
                }

                else -> {
                    Log.e(
                        TAG,
                        Exception(
                            message = "Checking for ProductDetails feature failed.",
                            event = "isFeatureSupported",
                            result = featureSupportedResult,
                        ),
                    )
                }
            }

            connectionStateListener?.invoke(true)
        } else {
            Log.e(
                TAG,
                Exception(
                    message = "Connecting billing client failed.",
                    event = "onBillingSetupFinished",
                    result = billingResult,
                ),
            )
        }
    }

    /**
     * The loss is passed to the listener; startConnection is called only at construction, so this
     * class does not reconnect by itself.
     */
    override fun onBillingServiceDisconnected() {
        Log.i(TAG, "Billing client disconnected.")
        connectionStateListener?.invoke(false)
    }

    // PurchasesUpdatedListener

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // The billing client calls this for each purchase update. Because it is not a suspend
        // function, it only schedules the handling on purchaseEventsSerialExecutor. When a
        // purchase call is waiting, the outcome resumes that call; otherwise the update is
        // external and is only handled or logged.
        try {
            purchaseEventsSerialExecutor.scheduleToExecute {
                Log.d(
                    TAG,
                    "Handling onPurchasesUpdated event... result: ${result.getDescription()}, purchases: ${purchases?.map { it.products }}",
                )

                when (result.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        // OK with a null list: a waiting purchase call is failed; otherwise the
                        // event is only logged.
                        if (purchases == null) {
                            if (isPurchaseBillingInProgress) {
                                finishPurchaseBillingWithError(
                                    Exception(
                                        message = "Purchase failed.",
                                        event = "onPurchasesUpdated",
                                        result = result,
                                        remark = "purchases is null.",
                                        params = mapOf(
                                            "productId" to ongoingPurchaseProductId,
                                        ),
                                    )
                                )
                            } else {
                                Log.e(
                                    TAG,
                                    Exception(
                                        message = "External purchase failed.",
                                        event = "onPurchasesUpdated",
                                        result = result,
                                        remark = "purchases is null.",
                                    )
                                )
                            }
                            return@scheduleToExecute
                        }

                        // isInternal example: with a call waiting for "p", a purchase with
                        // products ["p"] is internal, while ["p","q"] or ["q"] is external. Once
                        // the first internal purchase finishes the call,
                        // isPurchaseBillingInProgress turns false, so any later purchase in the
                        // same list is handled as external.
                        for (purchase in purchases) {
                            // When purchases is non-empty, handle internal and external purchases.

                            val isInternal = isPurchaseBillingInProgress &&
                                    purchase.products.size == 1 &&
                                    purchase.products[0] == ongoingPurchaseProductId

                            try {
                                val purchaseStatus =
                                    handlePurchase("onPurchasesUpdated", result, purchase, isInternal)

                                // A null status (unexpected purchase state) does not finish the
                                // call, so the waiting purchase call stays suspended.
                                if (isInternal && purchaseStatus != null) {
                                    finishPurchaseBilling(purchaseStatus)
                                }
                            } catch (e: CancellationException) {
                                // A cancellation while handling an internal purchase cancels the
                                // waiting purchase call; for an external purchase it is dropped
                                // without a log.
                                if (isInternal) {
                                    finishPurchaseBillingWithCancellation()
                                }
                            } catch (e: Exception) {
                                // Because Exception here is IAP.Exception, other exception types
                                // are not caught and leave the scheduled block.
                                if (isInternal) {
                                    finishPurchaseBillingWithError(e)
                                } else {
                                    Log.e(TAG, e)
                                }
                            }
                        }
                    }

                    // These codes, and those reaching else, fail a waiting purchase call with the
                    // ongoing product id, or log the product ids of an external update.
                    BillingClient.BillingResponseCode.ERROR,
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
                    BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
                    BillingClient.BillingResponseCode.NETWORK_ERROR,
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                    BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                        -> {
                        if (isPurchaseBillingInProgress) {
                            finishPurchaseBillingWithError(
                                Exception(
                                    message = "Purchase failed.",
                                    event = "onPurchasesUpdated",
                                    result = result,
                                    params = mapOf(
                                        "productId" to ongoingPurchaseProductId,
                                    ),
                                ),
                            )
                        } else {
                            Log.e(
                                TAG,
                                Exception(
                                    message = "Unexpected external purchase failed.",
                                    event = "onPurchasesUpdated",
                                    result = result,
                                    params = mapOf(
                                        "productsIds" to purchases?.flatMap { it.products },
                                    ),
                                ),
                            )
                        }
                    }

                    // The user closing the purchase screen cancels the waiting continuation, so
                    // purchase throws CancellationException, which IAPNativeBridge reports as
                    // CANCELLED.
                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                        if (isPurchaseBillingInProgress) {
                            finishPurchaseBillingWithCancellation()
                        } else {
                            Log.e(
                                TAG,
                                Exception(
                                    message = "Unexpected external purchase cancelled.",
                                    event = "onPurchasesUpdated",
                                    result = result,
                                    params = mapOf(
                                        "productsIds" to purchases?.flatMap { it.products },
                                    ),
                                ),
                            )
                        }
                    }

                    else -> {
                        if (isPurchaseBillingInProgress) {
                            finishPurchaseBillingWithError(
                                Exception(
                                    message = "Purchase failed.",
                                    event = "onPurchasesUpdated",
                                    result = result,
                                    params = mapOf(
                                        "productId" to ongoingPurchaseProductId,
                                    ),
                                ),
                            )
                        } else {
                            Log.e(
                                TAG,
                                Exception(
                                    message = "Unexpected external purchase failed.",
                                    event = "onPurchasesUpdated",
                                    result = result,
                                    params = mapOf(
                                        "productsIds" to purchases?.flatMap { it.products },
                                    ),
                                ),
                            )
                        }
                    }
                }
            }
        } catch (e: SerialExecutor.SchedulingException) {
            Log.e(
                TAG,
                Exception(
                    message = "Failed to schedule handling onPurchaseUpdated event",
                    cause = e,
                ),
            )
        }
    }

    /**
     * Verifies and acknowledges one purchase and returns its status: DEFERRED for PENDING, null
     * for any state other than PENDING or PURCHASED, and SUCCESSFUL otherwise. A failed signature
     * check or acknowledgement throws IAP.Exception. isInternal changes only logging and exception
     * text; for example, an external pending or already acknowledged purchase is logged as
     * unexpected, while an internal one is not.
     */
    internal suspend fun handlePurchase(
        event: String,
        result: BillingResult,
        purchase: Purchase,
        isInternal: Boolean,
    ): PurchaseStatus? {
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PENDING -> {
                if (!isInternal) {
                    Log.e(
                        TAG,
                        Exception(
                            message = "Unexpected external pending purchase.",
                            event = event,
                            result = result,
                            params = mapOf(
                                "purchaseProductsIds" to purchase.products,
                                "purchaseInProgress" to isPurchaseBillingInProgress,
                                "ongoingPurchaseProductId" to ongoingPurchaseProductId,
                            ),
                        ),
                    )
                }
                return PurchaseStatus.DEFERRED
            }

            Purchase.PurchaseState.PURCHASED -> {}

            else -> {
                if (isInternal) {
                    Log.e(
                        TAG,
                        Exception(
                            message = "Unexpected purchase state.",
                            event = event,
                            result = result,
                            params = mapOf(
                                "purchaseProductsIds" to purchase.products,
                                "purchaseInProgress" to isPurchaseBillingInProgress,
                                "ongoingPurchaseProductId" to ongoingPurchaseProductId,
                            ),
                        ),
                    )
                } else {
                    Log.e(
                        TAG,
                        Exception(
                            message = "Unexpected external purchase state.",
                            event = event,
                            result = result,
                            params = mapOf(
                                "purchaseProductsIds" to purchase.products,
                                "purchaseInProgress" to isPurchaseBillingInProgress,
                                "ongoingPurchaseProductId" to ongoingPurchaseProductId,
                            ),
                        ),
                    )
                }
                return null
            }
        }

        // Verification runs before acknowledgement, so a purchase that fails
        // PurchaseVerify.isSignatureValid is never acknowledged here.
        if (!PurchaseVerify.isSignatureValid(purchase)) {
            if (isInternal) {
                throw Exception(
                    message = "Purchase failed.",
                    event = event,
                    result = result,
                    remark = "Unverified purchase.",
                    params = mapOf(
                        "productId" to ongoingPurchaseProductId,
                    ),
                )
            } else {
                throw Exception(
                    message = "Unexpected external unverified purchase.",
                    event = event,
                    result = result,
                    params = mapOf(
                        "purchaseProductsIds" to purchase.products,
                        "purchaseInProgress" to isPurchaseBillingInProgress,
                        "ongoingPurchaseProductId" to ongoingPurchaseProductId,
                    ),
                )
            }
        }

        // An internal purchase that is already acknowledged still counts as SUCCESSFUL, with no
        // second acknowledge call.
        if (purchase.isAcknowledged) {
            if (!isInternal) {
                Log.e(
                    TAG,
                    Exception(
                        message = "Unexpected external acknowledged purchase.",
                        event = event,
                        result = result,
                        params = mapOf(
                            "purchaseProductsIds" to purchase.products,
                            "purchaseInProgress" to isPurchaseBillingInProgress,
                            "ongoingPurchaseProductId" to ongoingPurchaseProductId,
                        ),
                    ),
                )
            }
        } else {
            acknowledgePurchase(purchase, isInternal)
        }

        return PurchaseStatus.SUCCESSFUL
    }

    /**
     * The exception type thrown by this class. It extends RummyException, so Log.e merges its
     * params into the log line and the Crashlytics custom keys.
     */
    class Exception : RummyException {
        /**
         * Null param values become the string "null" so that the map fits RummyException's
         * non-null Map<String, Any>; for example, {productId=null} becomes {productId="null"}.
         */
        constructor(
            message: String,
            params: Map<String, Any?> = HashMap(),
            cause: Throwable? = null,
        ) : super(message, params.mapValues { it.value ?: "null" }, cause)

        /**
         * Example: message "Purchasing failed.", event "launchBillingFlow", an ERROR result (code
         * 6) and no remark give "Purchasing failed. Unexpected launchBillingFlow result: ERROR
         * (code: 6)"; a remark "x" appends ". x". The result's code, name and debug message are
         * put in params first, so a caller key with the same name replaces them.
         */
        constructor(
            message: String,
            event: String,
            result: BillingResult,
            remark: String = "",
            params: Map<String, Any?> = HashMap(),
        ) : this(
            message = "$message Unexpected $event result: ${result.responseCodeName} (code: ${result.responseCode})${if (remark.isNotEmpty()) ". $remark" else ""}",
            params = mapOf(
                "responseCode" to result.responseCode,
                "responseCodeName" to result.responseCodeName,
                "responseDebugMessage" to result.debugMessage,
            ) + params,
        )
    }

    /**
     * Linear scan of every group, active entries or not. The first group in map order that lists
     * productId wins, and null means no group lists it.
     */
    private fun getSubscriptionInfo(productId: String): SubscriptionInfo? {
        for (it in subscriptionGroups) {
            for (subscription in it.value) {
                if (subscription.productId == productId) {
                    return SubscriptionInfo(it.key, subscription)
                }
            }
        }
        return null
    }

    private class SubscriptionInfo(
        val subscriptionGroupId: String,
        val subscription: IAPSubscriptionInfo,
    )

    /**
     * Finds the owned subscription of one group. A purchase qualifies only if it is PURCHASED,
     * acknowledged and holds exactly one product; the first qualifying purchase whose product
     * belongs to the group wins.
     */
    private fun getSubscriptionPurchase(
        purchases: List<Purchase>,
        subscriptionGroupId: String,
    ): SubscriptionPurchaseInfo? {
        /**
         * An unknown group id throws IllegalArgumentException rather than IAP.Exception.
         */
        val groupSubscriptions = subscriptionGroups[subscriptionGroupId]
            ?: throw IllegalArgumentException("Unknown subscriptionGroupId")

        for (purchase in purchases) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                purchase.isAcknowledged &&
                purchase.products.size == 1
            ) {
                val productId = purchase.products[0]
                for (subscription in groupSubscriptions) {
                    if (subscription.productId == productId) {
                        return SubscriptionPurchaseInfo(subscription, purchase)
                    }
                }
            }
        }

        return null
    }

    private class SubscriptionPurchaseInfo(
        val subscription: IAPSubscriptionInfo,
        val purchase: Purchase,
    )

    /**
     * Acknowledges by purchase token through the suspending billing-ktx call. A non-OK result
     * throws IAP.Exception; an OK result is only logged.
     */
    private suspend fun acknowledgePurchase(purchase: Purchase, isInternal: Boolean) {
        if (isInternal) {
            // products[0] exists for internal purchases, since onPurchasesUpdated marks a purchase
            // internal only when it holds exactly one product.
            Log.d(TAG, "Acknowledging purchase... productId: ${purchase.products[0]}")
        } else {
            Log.d(
                TAG,
                "Acknowledging external purchase... purchaseProductIds: ${purchase.products}"
            )
        }

        val result = billingClient.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build(),
        )

        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            if (isInternal) {
                Log.i(TAG, "Purchase acknowledged. productId: ${purchase.products[0]}")
            } else {
                Log.i(
                    TAG,
                    "External purchase acknowledged. purchaseProductIds: ${purchase.products}",
                )
            }
        } else {
            if (isInternal) {
                throw Exception(
                    message = "Acknowledging purchase failed.",
                    event = "onAcknowledgePurchaseResponse",
                    result = result,
                )
            } else {
                throw Exception(
                    message = "Acknowledging external purchase failed.",
                    event = "onAcknowledgePurchaseResponse",
                    result = result,
                )
            }
        }
    }

    /**
     * True from the moment awaitPurchaseBilling stores a continuation until a finish method clears
     * it.
     */
    internal val isPurchaseBillingInProgress: Boolean
        get() {
            return ongoingPurchaseContinuation != null
        }

    /**
     * Product id of the waiting call, read from the ProductContextElement that purchase placed in
     * the continuation's context; null when no call is waiting.
     */
    internal val ongoingPurchaseProductId: String?
        get() {
            val continuation = ongoingPurchaseContinuation ?: return null
            val productContextElement = continuation.context[ProductContextElement]
            return productContextElement?.productId
        }

    /**
     * A single slot for the suspended purchase call. It is set only by awaitPurchaseBilling and
     * cleared only by the private finishPurchaseBilling.
     */
    private var ongoingPurchaseContinuation: CancellableContinuation<PurchaseStatus>? = null

    internal fun awaitPurchaseBilling(continuation: CancellableContinuation<PurchaseStatus>) {
        ongoingPurchaseContinuation = continuation
    }

    internal fun finishPurchaseBilling(purchaseStatus: PurchaseStatus) {
        finishPurchaseBilling().resume(purchaseStatus)
    }

    internal fun finishPurchaseBillingWithError(exception: Exception) {
        finishPurchaseBilling().resumeWithException(exception)
    }

    internal fun finishPurchaseBillingWithCancellation() {
        finishPurchaseBilling().cancel()
    }

    /**
     * Precondition: a call is waiting, or the !! throws; callers check isPurchaseBillingInProgress
     * or isInternal first. The field is cleared before the continuation is resumed, so the next
     * event already sees no purchase in progress.
     */
    private fun finishPurchaseBilling(): CancellableContinuation<PurchaseStatus> {
        val continuation = ongoingPurchaseContinuation!!
        ongoingPurchaseContinuation = null
        return continuation
    }

    /**
     * Coroutine context element carrying a product id; its companion Key lets
     * context[ProductContextElement] find it.
     */
    private class ProductContextElement(
        val productId: String,
    ) : CoroutineContext.Element {
        companion object Key : CoroutineContext.Key<ProductContextElement>

        override val key: CoroutineContext.Key<*> = Key

        override fun toString(): String {
            return "ProductContextElement(productId=$productId)"
        }
    }

    /**
     * Describes how a purchase relates to the subscription already owned in the same group. Only
     * type and oldPurchaseToken are read outside; the product ids serve toString.
     */
    private class SubscriptionChangeInfo private constructor(
        val type: SubscriptionChangeType,
        private val fromProductId: String?,
        private val toProductId: String,
        val oldPurchaseToken: String?,
    ) {
        companion object {
            fun get(
                subscriptionInfo: IAPSubscriptionInfo,
                current: SubscriptionPurchaseInfo?,
            ): SubscriptionChangeInfo {
                if (current != null) {
                    return when {
                        // Example: owning index 1 and buying index 3 gives UPGRADE, and buying
                        // index 0 gives DOWNGRADE; both keep the owned purchase token for the
                        // replacement.
                        subscriptionInfo.index > current.subscription.index -> {
                            upgrade(
                                fromProductId = current.subscription.productId,
                                toProductId = subscriptionInfo.productId,
                                oldPurchaseToken = current.purchase.purchaseToken,
                            )
                        }

                        subscriptionInfo.index < current.subscription.index -> {
                            downgrade(
                                fromProductId = current.subscription.productId,
                                toProductId = subscriptionInfo.productId,
                                oldPurchaseToken = current.purchase.purchaseToken,
                            )
                        }

                        else -> {
                            // NONE keeps the owned token, but purchase does not use it, so buying
                            // the owned subscription again launches a plain flow.
                            noChange(
                                productId = subscriptionInfo.productId,
                                oldPurchaseToken = current.purchase.purchaseToken,
                            )
                        }
                    }
                } else {
                    return newSubscription(subscriptionInfo.productId)
                }
            }

            fun newSubscription(productId: String): SubscriptionChangeInfo = SubscriptionChangeInfo(
                type = SubscriptionChangeType.NEW,
                fromProductId = null,
                toProductId = productId,
                oldPurchaseToken = null,
            )

            fun noChange(productId: String, oldPurchaseToken: String?): SubscriptionChangeInfo =
                SubscriptionChangeInfo(
                    type = SubscriptionChangeType.NONE,
                    fromProductId = null,
                    toProductId = productId,
                    oldPurchaseToken = oldPurchaseToken,
                )

            fun upgrade(
                fromProductId: String?,
                toProductId: String,
                oldPurchaseToken: String?,
            ): SubscriptionChangeInfo = SubscriptionChangeInfo(
                type = SubscriptionChangeType.UPGRADE,
                fromProductId = fromProductId,
                toProductId = toProductId,
                oldPurchaseToken = oldPurchaseToken,
            )

            fun downgrade(
                fromProductId: String?,
                toProductId: String,
                oldPurchaseToken: String?,
            ): SubscriptionChangeInfo = SubscriptionChangeInfo(
                type = SubscriptionChangeType.DOWNGRADE,
                fromProductId = fromProductId,
                toProductId = toProductId,
                oldPurchaseToken = oldPurchaseToken,
            )
        }

        /**
         * Used in purchase's debug log and, through exception params, in error text and
         * Crashlytics keys; for example, "UPGRADE (from: a, to: b)".
         */
        override fun toString(): String {
            return when (type) {
                SubscriptionChangeType.NEW -> "NEW (productId: $toProductId)"
                SubscriptionChangeType.NONE -> "NONE (productId: $toProductId)"
                SubscriptionChangeType.UPGRADE -> "UPGRADE (from: $fromProductId, to: $toProductId)"
                SubscriptionChangeType.DOWNGRADE -> "DOWNGRADE (from: $fromProductId, to: $toProductId)"
            }
        }
    }

    private enum class SubscriptionChangeType {
        NEW,
        NONE,
        UPGRADE,
        DOWNGRADE,
    }
}
