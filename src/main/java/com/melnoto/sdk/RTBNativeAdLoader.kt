/*
 * Loads native ads. The constructor gives its requestor a callback, and each load call builds a
 * configuration task that uses that same requestor. On a successful bid, the callback puts the
 * price into the markup and tracker URLs, parses the native JSON into an RTBNativeAd and passes
 * it, with bid info, to the delegate. Request failures and parse failures both reach the delegate
 * as error strings. Load tasks wait on SdkInitGate until the SDK is initialized.
 */
package com.melnoto.sdk

import android.content.Context
import android.util.Log
import android.content.pm.PackageManager
import com.melnoto.sdk.request.BidRequestCallback
import com.melnoto.sdk.request.ConfigLoadTask
import com.melnoto.sdk.request.NativeAdRequestor
import com.melnoto.sdk.setup.SdkInitGate
import com.melnoto.sdk.model.BidResponse
import com.melnoto.sdk.util.AppContextHolder
import com.melnoto.sdk.util.Log2
import com.melnoto.sdk.util.Loggable
import java.io.IOException
import org.json.JSONObject
import org.json.JSONTokener

class RTBNativeAdLoader @Throws(PackageManager.NameNotFoundException::class, IOException::class) constructor(
    context: Context, val loadListener: RTBNativeAdLoadDelegate) {
    /**
     * Passed as the last argument of every delegate call from this loader.
     */
    private val sdkName = "ExampleExchange"
    private val logger = Loggable { "RTBNativeAdLoader" }
    private val requestor = NativeAdRequestor()

    /**
     * Reads link.url, link.clicktrackers, imptrackers and assets by fixed keys, so a missing
     * required key throws and the method returns null. Assets are matched by numeric id, and ids
     * outside the handled set are skipped.
     */
    private fun parseNativeAdAssets(markup: String, clickTrackerUrl: String?, impressionTrackerUrl: String?): RTBNativeAd? {
        return try {
            val clickTrackers = mutableListOf<String>()
            val impressionTrackers = mutableListOf<String>()

            // Tracker URLs from the bid response come first in each list, ahead of those found in
            // the markup.
            clickTrackerUrl?.also { clickTrackers.add(it) }
            impressionTrackerUrl?.also { impressionTrackers.add(it) }

            val jsonTokener = JSONTokener(markup)
            val markupObj = JSONObject(jsonTokener)

            val linkObj = markupObj.getJSONObject("link")
            val clickUrl = linkObj.getString("url")

            val clickTrackersJsonArray = linkObj.getJSONArray("clicktrackers")
            for (i in 0 until  clickTrackersJsonArray.length()) {
                val clickTrackerUrl = clickTrackersJsonArray.getString(i)
                clickTrackers.add(clickTrackerUrl)
            }

            val impTrackersJsonArray = markupObj.getJSONArray("imptrackers")
            for (i in 0 until  impTrackersJsonArray.length()) {
                val impTrackerUrl = impTrackersJsonArray.getString(i)
                impressionTrackers.add(impTrackerUrl)
            }

            val assetsJsonArray = markupObj.getJSONArray("assets")

            var headline: String? = null
            var ctaText: String? = null
            var body: String? = null
            var iconImage: String? = null
            var mainImage: String? = null
            var rating: Int? = null
            var advertiser: String? = null
            for (i in 0 until assetsJsonArray.length()) {
                val asset = assetsJsonArray.getJSONObject(i)

                // asset ids as sent in the native markup
                when (asset.getInt("id")) {
                    // A missing sub-object leaves the field null, but a present sub-object without
                    // its inner key throws and fails the whole parse.
                    1 -> headline = asset.optJSONObject("title")?.getString("text")
                    2 -> iconImage = asset.optJSONObject("img")?.getString("url")
                    3 -> mainImage = asset.optJSONObject("img")?.getString("url")
                    4 -> body = asset.optJSONObject("data")?.getString("value")
                    // A value of "4" gives rating 4, while "4.5" or "four" gives null without
                    // failing the parse.
                    5 -> rating = asset.optJSONObject("data")?.getString("value")?.toIntOrNull()
                    7 -> ctaText = asset.optJSONObject("data")?.getString("value")
                    8 -> advertiser = asset.optJSONObject("data")?.getString("value")
                }
            }

            RTBNativeAd(headline, ctaText, body, iconImage, mainImage, rating, advertiser,
                    clickUrl, clickTrackers, impressionTrackers)

        } catch (e: Exception) {
            if (Log2.isLoggable(Log.DEBUG)) {
                Log2.logThrowable(Log.DEBUG, Log2.format(logger, "Native ad failed to parse assets"), e)
            }
            // Any parse error becomes null, and the success callback reports null as a load
            // failure.
            null
        }
    }

    init {
        val callback = object : BidRequestCallback {
            override fun requestDidFail(errorMessage: String) {
                if (Log2.isLoggable(Log.DEBUG)) {
                    Log2.log(Log.DEBUG, Log2.format(logger, "Native ad failed to load with error: $errorMessage"))
                }
                loadListener.nativeAdDidFailToReceiveAd(errorMessage, sdkName)
            }

            override fun requestDidSuccess(response: BidResponse) {
                // fill in the auction price macro
                response.markup = response.markup.replace("\${AUCTION_PRICE}", response.price.toString())
                response.impressionTrackerUrl = response.impressionTrackerUrl?.replace("\${AUCTION_PRICE}", response.price.toString())
                response.clickTrackerUrl = response.clickTrackerUrl?.replace("\${AUCTION_PRICE}", response.price.toString())

                // A missing currency is reported as an empty string rather than null.
                val bidInfo = RTBBidInfo(response.price, response.currency ?: "",
                        response.networkName, response.creativeId)
                if (Log2.isLoggable(Log.DEBUG)) {
                    Log2.log(Log.DEBUG, Log2.format(logger, "Native ad did load with bid: $bidInfo"))
                }

                // Uses the substituted markup and trackers, so this must follow the replacements
                // above.
                val nativeAd = parseNativeAdAssets(response.markup, response.clickTrackerUrl, response.impressionTrackerUrl)
                if (nativeAd != null) {
                    loadListener.nativeAdDidReceiveAd(nativeAd, bidInfo, sdkName)
                } else {
                    loadListener.nativeAdDidFailToReceiveAd("Failed to parse native ad response", sdkName)
                }
            }
        }
        // Stores the application context rather than the caller's context, since the application
        // context lives as long as the process.
        AppContextHolder.appContext = context.applicationContext
        // The callback is registered once, here; results of later load calls arrive through it
        // because load reuses this requestor.
        requestor.request(callback)
    }

    fun load(configuration: RTBNativeAdRequestConfiguration) {
        ConfigLoadTask(configuration, requestor).also {
            // run the task now if the SDK is initialized, otherwise queue it until it is
            synchronized(SdkInitGate) {
                if (SdkInitGate.INITIALIZED) {
                    // Runs the task on the caller's thread while still holding the gate's lock.
                    it()
                } else {
                    SdkInitGate.pendingCallbacks.add(it)
                }
            }
        }
    }
}
