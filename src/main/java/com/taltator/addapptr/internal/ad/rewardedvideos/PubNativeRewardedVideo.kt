/*
 * Connects a HyBid rewarded ad to the RewardedVideoAd lifecycle and registers one zone ID for each
 * loaded instance. loadInternal gets the zone ID from PubNativeHelper and registers it as in use;
 * only then does it create and load the ad. unloadInternal destroys the ad and releases the zone
 * ID it registered. The ad's opening raises shouldNotifyResume, and pause() or resume() lowers it,
 * so the close callback sends the fallback dismissal only if neither ran while the ad was open.
 */
package com.taltator.addapptr.internal.ad.rewardedvideos

import android.app.Activity
import android.util.Log
import com.taltator.addapptr.internal.ad.RewardedVideoAd
import com.taltator.addapptr.internal.ad.networkhelpers.PubNativeHelper
import com.taltator.addapptr.internal.module.ActionResult
import com.taltator.addapptr.internal.module.Logger
import net.pubnative.lite.sdk.rewarded.HyBidRewardedAd

internal class PubNativeRewardedVideo : RewardedVideoAd() {

    private var rewardedAd: HyBidRewardedAd? = null
    /**
     * Holds the zone ID registered with PubNativeHelper so unloadInternal can release exactly that
     * ID; null when none is recorded.
     */
    private var zoneIdForRV: String? = null
    private var shouldNotifyResume = false

    override fun loadInternal(activity: Activity, adId: String, waterfallId: String): Boolean {
        when (
            val result =
                PubNativeHelper.initAndExtractZoneId(activity.application, adId)
        ) {
            is ActionResult.Error -> {
                // Initialization failures are only logged, and only when ERROR logging is enabled,
                // before the load returns false.
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.log(
                        Log.ERROR,
                        Logger.formatMessage(
                            PubNativeRewardedVideo::class.java,
                            "Failed to initialize PubNative library: ${result.message}"
                        )
                    )
                }
                return false
            }
            is ActionResult.Success<*> -> {
                val zoneId = result.value as String
                // An Error from addZoneIdInUse makes the load return false with no ad created, and
                // zoneIdForRV is not updated.
                when (PubNativeHelper.addZoneIdInUse(zoneId)) {
                    is ActionResult.Error -> return false
                    is ActionResult.Success<*> -> {
                        zoneIdForRV = zoneId
                        rewardedAd =
                                HyBidRewardedAd(activity, zoneId, createHyBidRewardedAdListener())
                        rewardedAd?.load()
                    }
                }
            }
        }
        // True means a load was started; the result arrives through onRewardedLoaded or
        // onRewardedLoadFailed.
        return true
    }

    override fun showInternal(): Boolean {
        val ad = rewardedAd
        return if (ad != null && ad.isReady) {
            ad.show()
            true
        } else {
            false
        }
    }

    override fun unloadInternal() {
        rewardedAd?.destroy()
        rewardedAd = null
        // Releases the zone recorded by loadInternal; nothing is released when no zone was
        // recorded.
        zoneIdForRV?.let { PubNativeHelper.removeZoneIdInUse(it) }
        zoneIdForRV = null
    }

    override fun pause() {
        shouldNotifyResume = false
        super.pause()
    }

    override fun resume(activity: Activity) {
        shouldNotifyResume = false
        super.resume(activity)
    }

    private fun createHyBidRewardedAdListener(): HyBidRewardedAd.Listener {
        return object : HyBidRewardedAd.Listener {
            override fun onRewardedLoaded() {
                notifyListenerThatAdWasLoaded()
            }

            override fun onRewardedLoadFailed(throwable: Throwable) {
                // The throwable's message gets a prefix, so a message of timeout is reported as
                // error code: timeout.
                notifyListenerThatAdFailedToLoad("error code: " + throwable.localizedMessage)
            }

            override fun onRewardedOpened() {
                // Raised on open rather than in showInternal, so the flag tracks only an ad the
                // SDK reported as opened.
                shouldNotifyResume = true
                notifyListenerPauseForAd()
                notifyListenerThatAdIsShown()
            }

            override fun onRewardedClosed() {
                if (shouldNotifyResume) {
                    shouldNotifyResume = false
                    fallbackNotifyListenerThatAdWasDismissed()
                }
            }

            override fun onRewardedClick() {
                notifyListenerThatAdWasClicked()
            }

            override fun onReward() {
                // This callback carries no reward details, so a null reward is passed.
                notifyListenerThatUserEarnedIncentive(null)
            }
        }
    }
}
