package com.melnoto.sdk

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.URLUtil

import com.melnoto.sdk.response.GetRequest
import com.melnoto.sdk.util.Loggable
import com.melnoto.sdk.util.log2

import java.io.Serializable

/**
 * Native format
 *
 * Data source of the native ad information
 */
@Suppress("CanBeParameter", "MemberVisibilityCanBePrivate")
class RTBNativeAd internal constructor(
    val title: String?,
    val callToAction: String?,
    val body: String?,
    val iconUrl: String?,
    val imageUrl: String?,
    private val rating: Int?,
    val sponsered: String?,
    private val clickUrl: String?,
    private val clickTrackers: List<String>,
    private val impressionTrackers: List<String>
) : Serializable, Loggable {

    /**
     * Get ad network name
     *
     * @return name
     */
    private val adNetworkName = "Zentrova"

    /**
     * Set interaction listener
     */
    var listener: RTBNativeAdInteractionDelegate? = null

    /**
     * Get click urls list
     *
     * @return urls
     */
    private fun getClickTrackers() = clickTrackers

    /**
     * Get impression urls list
     *
     * @return urls
     */
    private fun getImpressionTrackers() = impressionTrackers

    /**
     * Get click url
     *
     * @return url
     */
    private fun getClickUrl() = clickUrl

    /**
     * Track a viewed native ad object for impression and click events
     *
     * @param view: View
     */
    fun trackImpression(view: View) {
        // Setting the click listener replaces any listener already on the view. Each call fires
        // every impression URL again, so calling this repeatedly for the same view counts repeated
        // impressions.
        view.setOnClickListener { clicked ->
            handleClick(this@RTBNativeAd, view, clicked)
        }
        getImpressionTrackers().forEach { fireImpressionPixel(it) }
    }

    /**
     * Fire single impression url
     *
     * @param url : String
     */
    private fun fireImpressionPixel(url: String) {
        GetRequest(url, null, null)
    }

    /**
     * Fire single click url
     *
     * @param url : String
     */
    private fun fireClickPixel(url: String) {
        GetRequest(url, null, null)
    }

    override fun getTag(): String = "RTBNativeAd"

    internal companion object {
        /**
         * Native ad on click handler
         *
         * Fires all click trackers on successful click event and
         * opens the click URL with an external view intent
         *
         * RTBNativeAdInteractionDelegate
         * provided for ad interaction statuses
         *
         * @param rtbNativeAd: RTBNativeAd
         * @param trackedView: View
         * @param clicked: View
         */
        private fun handleClick(rtbNativeAd: RTBNativeAd, trackedView: View, clicked: View) {
            val ctx = trackedView.context
            // If the click URL is null or malformed, nothing is opened, no trackers fire and no
            // listener callback is made; only an error is logged.
            if (URLUtil.isValidUrl(rtbNativeAd.getClickUrl())) {
                val openLandingPage = Intent(
                    Intent.ACTION_VIEW, Uri.parse(rtbNativeAd.getClickUrl())
                )
                // The view's context is used to start the activity. If it is not an Activity
                // context, the platform may require a new-task flag for this to succeed.
                try {
                    ctx.startActivity(openLandingPage)
                } catch (e: ActivityNotFoundException) {
                    // No app opens this URL: nothing is opened and no click is reported.
                    rtbNativeAd.log2(Log.ERROR, "Failed to open url: ${rtbNativeAd.getClickUrl()}")
                    return
                }
                (ctx.applicationContext as? Application)?.let {
                    // This registers one-shot lifecycle callbacks. The first activity resumed
                    // after the landing page opens is treated as the user's return, and the
                    // callbacks unregister themselves on that event.
                    it.registerActivityLifecycleCallbacks(object :
                        Application.ActivityLifecycleCallbacks {
                        override fun onActivityCreated(
                            activity: Activity, savedInstanceState: Bundle?
                        ) {
                        }

                        override fun onActivityStarted(activity: Activity) {
                        }

                        override fun onActivityResumed(activity: Activity) {
                            (activity.applicationContext as? Application)?.let {
                                it.unregisterActivityLifecycleCallbacks(this)
                            }
                            rtbNativeAd.listener?.nativeAdDidResumeAfterAd(
                                rtbNativeAd, rtbNativeAd.adNetworkName
                            )
                        }

                        override fun onActivityPaused(activity: Activity) {
                        }

                        override fun onActivityStopped(activity: Activity) {
                        }

                        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                        }

                        override fun onActivityDestroyed(activity: Activity) {
                        }
                    })
                }
                // Click and pause are reported right after startActivity, before the landing page
                // is actually visible. The resume callback comes later, from the lifecycle
                // callbacks.
                rtbNativeAd.listener?.nativeAdDidRecordClick(
                    rtbNativeAd, rtbNativeAd.adNetworkName
                )
                rtbNativeAd.listener?.nativeAdDidPauseForAd(
                    rtbNativeAd, rtbNativeAd.adNetworkName
                )
                rtbNativeAd.getClickTrackers().forEach { rtbNativeAd.fireClickPixel(it) }
            } else {
                rtbNativeAd.log2(
                    Log.ERROR, "Failed to open url: ${rtbNativeAd.getClickUrl()}"
                )
            }
        }
    }
}
