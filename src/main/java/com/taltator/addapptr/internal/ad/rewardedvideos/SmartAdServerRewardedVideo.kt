/*
 * Adapts a rewarded video from the Smart Ad Server SDK to the rewarded video base class. Loading
 * builds an ad placement from the helper's prepared arguments and then takes one of two paths. For
 * RTA rules, a bidding manager fetches a bid first, records its price and builds the video manager
 * from the bid response. Otherwise, the video manager loads directly. Both paths share one
 * listener factory that turns SDK callbacks into base class notifications, and showing and
 * unloading act on whichever manager was created.
 */
package com.taltator.addapptr.internal.ad.rewardedvideos

import android.app.Activity
import android.view.ViewGroup

import com.taltator.addapptr.AATKitReward
import com.taltator.addapptr.PriceInfo
import com.taltator.addapptr.internal.ad.Ad
import com.taltator.addapptr.internal.ad.RewardedVideoAd
import com.taltator.addapptr.internal.ad.networkhelpers.SmartAdServerHelper
import com.taltator.addapptr.internal.module.ActionResult
import com.smartadserver.android.library.headerbidding.SASBiddingAdResponse
import com.smartadserver.android.library.headerbidding.SASBiddingFormatType
import com.smartadserver.android.library.headerbidding.SASBiddingManager
import com.smartadserver.android.library.model.SASAdElement
import com.smartadserver.android.library.model.SASAdPlacement
import com.smartadserver.android.library.model.SASAdStatus
import com.smartadserver.android.library.model.SASReward
import com.smartadserver.android.library.rewarded.SASRewardedVideoManager

internal class SmartAdServerRewardedVideo : RewardedVideoAd() {
    /**
     * Stays null unless the bidding path receives a response; only the bidding listener writes it.
     */
    override var price: Ad.Price? = null
        private set
    /**
     * Created in loadInternal or, on the bidding path, later in the bid callback, so it can still
     * be null right after a load that returned true.
     */
    private var rewardedVideoManager: SASRewardedVideoManager? = null

    override fun loadInternal(activity: Activity, adId: String, waterfallId: String): Boolean {
        // Targeting and supply chain data from the base class feed the helper. On error, the
        // failure is reported and no SDK object is created.
        val smartAdServerArguments = when (val result =
                SmartAdServerHelper.initAndPrepareSmartAdServerArguments(activity, adId, targetingInformation, supplyChainData)) {
            is ActionResult.Error -> {
                notifyListenerThatAdFailedToLoad(result.message)
                return false
            }
            is ActionResult.Success -> result.value
        }

        val sasAdPlacement = SASAdPlacement(smartAdServerArguments.siteId, smartAdServerArguments.pageId, smartAdServerArguments.formatId, smartAdServerArguments.target, smartAdServerArguments.supplyChainObject)
        if (config.isRtaRule) {
            // The bid is requested in USD. The bidding manager is held only locally, so its result
            // arrives solely through the listener.
            val manager = SASBiddingManager(activity, sasAdPlacement, SASBiddingFormatType.REWARDED_VIDEO, "USD", createSasBiddingManagerListener())
            manager.load()
        } else {
            rewardedVideoManager = SASRewardedVideoManager(activity, sasAdPlacement)
            // Create the Rewarded Video Listener
            val rewardedVideoListener = createVideoListener()
            // Set the listener
            rewardedVideoManager!!.setRewardedVideoListener(rewardedVideoListener)
            rewardedVideoManager!!.loadRewardedVideo() // Load Rewarded Video ad
        }

        return true
    }

    private fun createVideoListener(): SASRewardedVideoManager.RewardedVideoListener {
        return object : SASRewardedVideoManager.RewardedVideoListener {
            override fun onRewardedVideoAdLoaded(sasRewardedVideoManager: SASRewardedVideoManager, sasAdElement: SASAdElement) {
                notifyListenerThatAdWasLoaded()
            }

            override fun onRewardedVideoAdFailedToLoad(sasRewardedVideoManager: SASRewardedVideoManager, e: Exception) {
                notifyListenerThatAdFailedToLoad(e.message)
            }

            override fun onRewardedVideoAdShown(sasRewardedVideoManager: SASRewardedVideoManager) {
                notifyListenerPauseForAd()
                notifyListenerThatAdIsShown()
            }

            override fun onRewardedVideoAdFailedToShow(sasRewardedVideoManager: SASRewardedVideoManager, e: Exception) {}
            override fun onRewardedVideoAdClosed(sasRewardedVideoManager: SASRewardedVideoManager) {}
            override fun onRewardedVideoAdClicked(sasRewardedVideoManager: SASRewardedVideoManager) {
                notifyListenerThatAdWasClicked()
            }

            override fun onRewardedVideoEndCardDisplayed(sasRewardedVideoManager: SASRewardedVideoManager, viewGroup: ViewGroup) {}
            override fun onRewardedVideoEvent(sasRewardedVideoManager: SASRewardedVideoManager, videoEventId: Int) {}
            override fun onRewardReceived(sasRewardedVideoManager: SASRewardedVideoManager, sasReward: SASReward) {
                // The SDK's reward amount is converted to a string and paired with its currency
                // for the reward object.
                notifyListenerThatUserEarnedIncentive(AATKitReward(sasReward.currency, sasReward.amount.toString()))
            }
        }
    }

    private fun createSasBiddingManagerListener(): SASBiddingManager.SASBiddingManagerListener {
        return object : SASBiddingManager.SASBiddingManagerListener {
            override fun onBiddingManagerAdLoaded(sasBiddingAdResponse: SASBiddingAdResponse) {
                // Only the codes USD and EUR are mapped, and any other code gives UNKNOWN while
                // the price is still stored. For example, a CPM of 1.5 in GBP becomes a price of
                // 1.5 with UNKNOWN currency.
                val priceInfo = when (sasBiddingAdResponse.biddingAdPrice.currency) {
                    "USD" -> PriceInfo.Currency.USD
                    "EUR" -> PriceInfo.Currency.EUR
                    else -> PriceInfo.Currency.UNKNOWN
                }
                price = Ad.Price(sasBiddingAdResponse.biddingAdPrice.cpm, priceInfo)

                // On the bidding path the video manager is built from the bid response rather than
                // the placement, then loaded with the same listener as the direct path.
                rewardedVideoManager = SASRewardedVideoManager(activity, sasBiddingAdResponse)
                val rewardedVideoListener = createVideoListener()
                rewardedVideoManager!!.setRewardedVideoListener(rewardedVideoListener)
                rewardedVideoManager!!.loadRewardedVideo()
            }

            override fun onBiddingManagerAdFailedToLoad(e: Exception) {
                notifyListenerThatAdFailedToLoad(e.message)
            }
        }
    }

    public override fun showInternal(): Boolean {
        // Showing is refused, returning false, unless a manager exists and its status is READY.
        // This is the case, for example, while a bid or load is still pending.
        val canRewardedVideoBeDisplayed = rewardedVideoManager != null && rewardedVideoManager!!.adStatus == SASAdStatus.READY
        if (canRewardedVideoBeDisplayed) {
            rewardedVideoManager!!.showRewardedVideo()
            return true
        } else {
            return false
        }
    }

    public override fun unloadInternal() {
        if (rewardedVideoManager != null) {
            // The manager is destroyed before the reference is dropped; the stored price is not
            // reset here.
            rewardedVideoManager!!.onDestroy()
        }
        rewardedVideoManager = null
    }

}
