/*
 * Adapts a Mintegral rewarded video handler to the RewardedVideoAd lifecycle. loadInternal gets
 * the placement and unit IDs from MintegralHelper, builds the handler, sets its sound mode and
 * listener, then starts an asynchronous load. The listener turns SDK callbacks into listener
 * notifications. showInternal shows only once the handler reports ready, and unloadInternal just
 * drops the handler, so later shows return false until the next load.
 */
package com.taltator.addapptr.internal.ad.rewardedvideos

import android.app.Activity
import com.taltator.addapptr.AATKitReward
import com.taltator.addapptr.internal.ad.RewardedVideoAd
import com.taltator.addapptr.internal.ad.networkhelpers.MintegralHelper
import com.taltator.addapptr.internal.module.ActionResult
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

internal class MintegralRewardedVideo : RewardedVideoAd() {

    /**
     * Set by loadInternal and cleared by unloadInternal; null means nothing is loaded or showable.
     */
    private var mbRewardedVideoHandler: MBRewardVideoHandler? = null

    override fun loadInternal(activity: Activity, adId: String, waterfallId: String): Boolean {
        // An Error result ends the load with a failure notification and false; a Success must
        // carry MintegralValues, or the cast throws.
        val mintegralValues = when (
            val result = MintegralHelper.initAndExtractMintegralValues(this.activity.application, adId)
        ) {
            is ActionResult.Error -> {
                notifyListenerThatAdFailedToLoad(result.message)
                return false
            }
            is ActionResult.Success<*> -> result.value as MintegralHelper.MintegralValues
        }
        mbRewardedVideoHandler =
                MBRewardVideoHandler(this.activity, mintegralValues.placementId, mintegralValues.unitId)
        // Mintegral play mode: 1 = muted, 2 = with sound
        mbRewardedVideoHandler?.playVideoMute(if (isMuteVideoAds()) 1 else 2)
        mbRewardedVideoHandler?.setRewardVideoListener(createRewardVideoListener())
        // Returning true only means the request started; the outcome arrives through
        // onVideoLoadSuccess or onVideoLoadFail.
        mbRewardedVideoHandler?.load()
        return true
    }

    override fun showInternal(): Boolean {
        val handler = mbRewardedVideoHandler
        return if (handler != null && handler.isReady) {
            // The user ID from info goes to the SDK, or null when info or its userId is absent.
            mbRewardedVideoHandler?.show(info?.userId)
            true
        } else {
            false
        }
    }

    override fun unloadInternal() {
        mbRewardedVideoHandler = null
    }

    private fun createRewardVideoListener(): RewardVideoListener {
        return object : RewardVideoListener {
            override fun onVideoLoadSuccess(ids: MBridgeIds?) {
                notifyListenerThatAdWasLoaded()
            }

            /**
             * Left empty: the loaded notification comes from onVideoLoadSuccess alone.
             */
            override fun onLoadSuccess(ids: MBridgeIds?) {
            }

            override fun onVideoLoadFail(ids: MBridgeIds?, message: String?) {
                notifyListenerThatAdFailedToLoad(message)
            }

            override fun onAdShow(ids: MBridgeIds?) {
                notifyListenerPauseForAd()
                notifyListenerThatAdIsShown()
            }

            override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                // A reward is granted only for a completed view, so a close with isCompleteView
                // false, or a null rewardInfo, ends without any incentive.
                if (rewardInfo != null && rewardInfo.isCompleteView) {
                    notifyListenerThatUserEarnedIncentive(
                        AATKitReward(
                            rewardInfo.rewardName,
                            rewardInfo.rewardAmount
                        )
                    )
                }
            }

            override fun onShowFail(ids: MBridgeIds?, message: String?) {
                notifyListenerThatAdFailedToLoad(message)
            }

            override fun onVideoAdClicked(ids: MBridgeIds?) {
                notifyListenerThatAdWasClicked()
            }

            override fun onVideoComplete(ids: MBridgeIds?) {
            }

            override fun onEndcardShow(ids: MBridgeIds?) {
            }
        }
    }
}
