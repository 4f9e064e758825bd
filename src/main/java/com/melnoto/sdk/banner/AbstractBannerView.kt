/*
 * Hosts one winning bid's ad in a FrameLayout. showProtocolView either takes a DSP adapter's ready
 * view or builds a BannerRenderer from the bid's markup, and both paths end in showView. The
 * renderer field keeps only the directly rendered creative, so a later showView can release it.
 */
package com.melnoto.sdk.banner

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.melnoto.sdk.RTBBannerSize
import com.melnoto.sdk.logging.Loggable
import com.melnoto.sdk.logging.d
import com.melnoto.sdk.logging.e
import com.melnoto.sdk.model.BidResponse
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol
import com.melnoto.sdk.rendering.BannerRenderer

internal class AbstractBannerView(
    context: Context,
    bannerSize: RTBBannerSize,
    val response: BidResponse,
    val delegate: AbstractBannerDelegate
) : FrameLayout(context) {
    /**
     * Banner view name.
     */
    val name = "Gravite"

    /**
     * Logger module.
     */
    val logger = Loggable { getLogTag() }

    /**
     * Main thread handler.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Callback passed to the banner renderer.
     */
    val signalsCallback = BannerSignalsCallback(this)

    /**
     * Banner renderer callback.
     */
    private val bannerRenderer = BannerRendererHolder(context, this)

    /**
     * Activity callbacks tracker to inform SDK client about ad resume.
     */
    val lifecycleTracker: Application.ActivityLifecycleCallbacks = ActivityLifecycleTracker(context, this)

    /**
     * Renderer controller.
     */
    var renderer: BannerRenderer? = null

    /**
     * Releases the stored renderer right away, but the child swap is posted, so it runs later on
     * the UI thread and the old view stays attached until then.
     */
    fun showView(view: View) {
        renderer?.release()
        post { replaceContent(view) }
    }

    fun showProtocolView(dspAd: RTBDSPBannerProtocol?) {
        if (dspAd != null) {
            logger.d("Will present ad from ${response.bidderName}")
            val ad = dspAd.bannerView
            if (ad != null) {
                showView(view = ad)
            } else {
                // An adapter with no view leaves the current content unchanged and only logs.
                logger.e("Failed to get the banner ad view from the DSP adapter")
            }
        } else {
            // No DSP adapter: render the creative markup directly.
            val context = context
            // Fills the price macro. With a price whose toString is 2.5, every occurrence of
            // ${AUCTION_PRICE} in the markup becomes 2.5.
            val creative = response.creative.replace("\${AUCTION_PRICE}", response.price.toString())
            val dspRenderer = BannerRenderer(
                context = context,
                creative = creative,
                features = arrayListOf("inlineVideo"),
                signalsCallback = signalsCallback,
                creativeCallback = bannerRenderer
            )
            showView(view = dspRenderer)
            // Assigned after showView because showView releases whatever renderer is stored.
            // Setting it first would release this new renderer at once.
            renderer = dspRenderer
        }
    }

    private fun replaceContent(content: View) {
        removeAllViews()
        addView(content)
    }

    internal companion object {
        private fun getLogTag() = "RTBAbstractBannerView"
    }
}
