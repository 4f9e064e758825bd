/*
 * Reports the version string of the SDK behind a given AdNetwork, or null. The single method first
 * asks SupportedNetworks whether an SDK exists for the network. It then maps the network to a
 * version: some branches query the bundled SDK at runtime, others return a fixed string, and
 * several networks share one source. Any Throwable raised during the lookup is logged and turned
 * into null, so a null result covers every failure.
 */
package com.taltator.addapptr

import android.util.Log
import com.amazon.device.ads.AdRegistration
import com.applovin.sdk.AppLovinSdk
import com.appnexus.opensdk.SDKSettings
import com.criteo.publisher.Criteo
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VersionInfo
import com.huawei.hms.ads.HwAds
import com.inmobi.sdk.InMobiSdk
import com.taltator.addapptr.internal.SupportedNetworks
import com.taltator.addapptr.internal.module.Logger
import com.ironsource.mediationsdk.utils.IronSourceUtils
import com.ogury.sdk.Ogury
import com.melnoto.sdk.RTBSDKManager
import com.smaato.sdk.core.SmaatoSdk
import java.util.Locale
import tv.melsadex.sdk.MelsadexSDK

object AdNetworkUtils {

    fun getSDKVersionName(adNetwork: AdNetwork): String? {
        // Networks without an SDK return null before any SDK class is touched.
        if (!SupportedNetworks.hasSDKForNetwork(adNetwork)) {
            return null
        }
        return try {
            // The when has no else branch, so it must stay exhaustive: a new AdNetwork value needs
            // its own branch here.
            when (adNetwork) {
                AdNetwork.ADMOB, AdNetwork.RTB2, AdNetwork.DFP, AdNetwork.DFPDIRECT -> {
                    val version: VersionInfo = MobileAds.getVersion()
                    // Locale.US keeps the digits ASCII whatever the device locale; for example,
                    // 23, 1 and 0 become 23.1.0.
                    String.format(
                        Locale.US,
                        "%d.%d.%d",
                        version.getMajorVersion(),
                        version.getMinorVersion(),
                        version.getMicroVersion()
                    )
                }
                AdNetwork.AMAZONHB -> {
                    val amazonSdkVersion = AdRegistration.getVersion()
                    val split = amazonSdkVersion.split('-')
                    // Returns the third dash-separated piece, so x-y-1.2 gives 1.2; fewer than
                    // three pieces gives null.
                    if (split.size < 3) null else split[2]
                }
                AdNetwork.APPLOVIN, AdNetwork.APPLOVINMAX -> AppLovinSdk.VERSION
                AdNetwork.APPNEXUS -> SDKSettings.getSDKVersion()
                AdNetwork.CRITEOSDK -> Criteo.getVersion()
                AdNetwork.EMPTY -> null
                AdNetwork.FACEBOOK -> "6.17.0"
                AdNetwork.FEEDAD -> "1.6.0"
                AdNetwork.HUAWEI -> HwAds.getSDKVersion()
                AdNetwork.INMOBI -> InMobiSdk.getVersion()
                AdNetwork.IRONSOURCENEW -> IronSourceUtils.getSDKVersion()
                AdNetwork.MINTEGRAL -> "16.8.41"
                AdNetwork.KIDOZ -> "9.1.2"
                AdNetwork.OGURY -> Ogury.getSdkVersion()
                AdNetwork.PUBNATIVE -> "3.1.0"
                AdNetwork.SMAATO -> SmaatoSdk.getVersion()
                AdNetwork.SMARTAD, AdNetwork.SMARTADSERVERDIRECT -> "7.24.0"
                AdNetwork.TAPPX -> "4.1.5"
                AdNetwork.MELSADEX -> MelsadexSDK.getSdkVersion()
                AdNetwork.UNITY -> "4.12.0"
                AdNetwork.YOC -> "4.1.3"
                AdNetwork.VUNGLE2 -> "7.3.2"
                AdNetwork.GRAVITERTB -> RTBSDKManager.getSdkVersion()
                AdNetwork.ADMOBBIDDING -> RTBSDKManager.getSdkVersion()
                AdNetwork.SUPERAWESOME -> "9.4.0"
            }
        } catch (t: Throwable) {
            // Logging only happens when ERROR is loggable, but null is returned either way.
            if (Logger.isLoggable(Log.ERROR))
                Logger.log(
                    Log.ERROR,
                    Logger.formatMessage(this, "Error checking network SDK version for $adNetwork"),
                    t
                )
            null
        }

    }
}
