/*
 * Gives fullscreen ads a rewarded SSV info value that subclasses can read but only
 * setRewardedAdSSVInfo can change.
 */
package com.taltator.addapptr.internal.ad

import com.taltator.addapptr.RewardedAdSSVInfo

abstract class RewardedVideoAd : FullscreenAd() {

  protected var info: RewardedAdSSVInfo? = null
    private set

  internal open fun setRewardedAdSSVInfo(ssvInfo: RewardedAdSSVInfo?) {
    info = ssvInfo
  }

  companion object {
    const val REWARDED_VIDEO_TAG = "RewardedVideo"
  }
}
