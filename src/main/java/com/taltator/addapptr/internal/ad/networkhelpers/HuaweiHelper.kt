/*
 * Rebuilds Huawei's global request options from their current values, so fields not set here are
 * kept. The branch is chosen from the consent state. With required consent using string version 2,
 * the consent string is passed and personalized ads stay allowed. With required consent withheld
 * for this network, ads are non-personalized. Otherwise personalized ads are allowed.
 */
package com.taltator.addapptr.internal.ad.networkhelpers

import com.huawei.hms.ads.HwAds
import com.huawei.hms.ads.RequestOptions
import com.taltator.addapptr.AdNetwork
import com.taltator.addapptr.NonIABConsent
import com.taltator.addapptr.internal.ConsentHelper
import com.taltator.addapptr.internal.ConsentImplementation
import com.taltator.addapptr.internal.module.ChildNetworkStopList

internal object HuaweiHelper {

    @Synchronized
    fun setRequestOptions(network: AdNetwork) {
        val requestOptionsBuilder: RequestOptions.Builder
        // Version 2 consent takes precedence, so the per-network withheld check is reached only
        // for other versions or when consent is not required.
        if (ConsentHelper.isConsentRequired &&
                ConsentHelper.consentStringVersion == ConsentImplementation.ConsentStringVersion.CONSENT_VERSION_2) {
            requestOptionsBuilder = HwAds.getRequestOptions().toBuilder()
                    .setConsent(ConsentHelper.consentString)
                    .setNonPersonalizedAd(0)
        } else {
            if (ConsentHelper.isConsentRequired && ConsentHelper.getConsentForNetwork(network) === NonIABConsent.WITHHELD) {
                requestOptionsBuilder = HwAds.getRequestOptions().toBuilder()
                        .setNonPersonalizedAd(1)
            } else {
                requestOptionsBuilder = HwAds.getRequestOptions().toBuilder()
                        .setNonPersonalizedAd(0)
            }
        }
        // The child protection tag is set in every branch, 1 when child-directed and 0 otherwise.
        requestOptionsBuilder.setTagForChildProtection(if (ChildNetworkStopList.isChildDirected) 1 else 0)
        HwAds.setRequestOptions(requestOptionsBuilder.build())
    }
}
