/*
 * Lets native code drive IAP. Request methods take a native pointer (iapPtr) and usually a
 * requestId, start the work in a main-thread scope, and answer through an external callback with
 * the same values. An IAP.Exception is passed to the callback instead of being thrown, and
 * purchase outcomes are mapped to IAPResult values. destroy cancels the bridge's scope and then
 * shuts the billing connection down.
 */
package com.brasavo.rummy.iap

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@Keep
class IAPNativeBridge(activity: Activity) {
    /**
     * Creating IAP here starts the billing connection as soon as the bridge is constructed.
     */
    private val iap = IAP(activity.application, IAPProducts.SUBSCRIPTION_GROUPS)
    private val handler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(Dispatchers.Main)

    companion object {
        private val PLAY_STORE_PRODUCTS = arrayOf(
            "com.brasavo.rummy.1week",
            "com.brasavo.rummy_free__aat_google.1month",
            "com.brasavo.rummy_free__aat_google.3months",
            "com.brasavo.rummy.6months",
            "com.brasavo.rummy_free__aat_google.12months"
        )
    }

    @Suppress("unused")
    fun destroy() {
        scope.cancel()
        iap.destroy()
    }

    /**
     * Both branches post to the main looper, so the listener field changes on the main thread.
     * After setting it, an already connected client is reported at once, because its setup
     * callback may have fired before the listener existed.
     */
    @Suppress("unused")
    fun setConnectionStateListener(iapPtr: Long, set: Boolean) {
        if (set) {
            handler.post {
                iap.connectionStateListener = { connected ->
                    onConnectionStateChanged(iapPtr, connected)
                }
                if (iap.isConnected) {
                    onConnectionStateChanged(iapPtr, true)
                }
            }
        } else {
            handler.post {
                iap.connectionStateListener = null
            }
        }
    }

    @Suppress("unused")
    fun handleExternalPurchases(iapPtr: Long) {
        // handleExternalPurchases logs its own IAP.Exception failures, so the finished callback
        // follows even when the scan fails.
        scope.launch {
            iap.handleExternalPurchases()
            onHandleExternalPurchasesFinished(iapPtr)
        }
    }

    @Suppress("unused")
    fun fetchNoAdsSubscriptionStatus(iapPtr: Long, requestId: Long) {
        scope.launch {
            try {
                // "NoAds" must be a key of the groups map passed to IAP; otherwise
                // getSubscriptionPurchase throws IllegalArgumentException, which this catch does
                // not handle.
                val status: Boolean = iap.fetchSubscriptionStatus("NoAds")
                onSubscriptionStatusResponse(iapPtr, requestId, status, null)
            } catch (e: IAP.Exception) {
                onSubscriptionStatusResponse(iapPtr, requestId, false, e)
            }
        }
    }

    @Suppress("unused")
    fun fetchProducts(iapPtr: Long, requestId: Long) {
        scope.launch {
            try {
                val products: List<IAPProduct> = iap.fetchProducts()
                onProductsFetchingResponse(iapPtr, requestId, products, null)
            } catch (e: IAP.Exception) {
                onProductsFetchingResponse(iapPtr, requestId, null, e)
            }
        }
    }

    /**
     * Valid indexes are 0 to 4, matching the five entries; any other index returns null.
     */
    @Suppress("unused")
    fun getPlayStoreProductId(index: Int) = PLAY_STORE_PRODUCTS.getOrNull(index)

    @Suppress("unused")
    fun purchaseProduct(iapPtr: Long, requestId: Long, activity: Activity, product: IAPProduct) {
        scope.launch {
            try {
                when (iap.purchase(activity, product)) {
                    // A purchase outcome becomes an IAPResult value, and only FAILED carries an
                    // exception.
                    IAP.PurchaseStatus.SUCCESSFUL -> onPurchase(iapPtr, requestId, IAPResult.SUCCESS.value, null)
                    IAP.PurchaseStatus.DEFERRED -> onPurchase(iapPtr, requestId, IAPResult.DEFERRED.value, null)
                }
            } catch (e: CancellationException) {
                // Reached when the user cancels, because IAP cancels the waiting continuation and
                // purchase throws CancellationException.
                onPurchase(iapPtr, requestId, IAPResult.CANCELLED.value, null)
            } catch (e: IAP.Exception) {
                onPurchase(iapPtr, requestId, IAPResult.FAILED.value, e)
            }
        }
    }

    private external fun onConnectionStateChanged(
        iapPtr: Long,
        connected: Boolean
    )

    private external fun onProductsFetchingResponse(
        iapPtr: Long,
        requestId: Long,
        products: List<IAPProduct>?,
        e: IAP.Exception?
    )

    private external fun onPurchase(
        iapPtr: Long,
        requestId: Long,
        result: Int,
        e: IAP.Exception?
    )

    private external fun onSubscriptionStatusResponse(
        iapPtr: Long,
        requestId: Long,
        status: Boolean,
        e: IAP.Exception?
    )

    private external fun onHandleExternalPurchasesFinished(iapPtr: Long)
}
