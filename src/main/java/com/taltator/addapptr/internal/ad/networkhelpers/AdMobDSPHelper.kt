/*
 * Names the request extra keys. version keeps the text before the first hyphen, so "3.2.0-beta"
 * yields "3.2.0".
 */
package com.taltator.addapptr.internal.ad.networkhelpers

import com.taltator.addapptr.AATKit

internal object AdMobDSPHelper {

    enum class Constants(val value: String) {
        SIGNAL("extadmobsignals"),
        AD_ID("extadmobtagid"),
        ID_HYBRID("extadmobhybrid"),
        VERSION("extadmobadptvers"),
        REQUEST_ID("extadmobplcmntreqid"),
    }

    val version: String
        get() = AATKit.getVersion().substringBefore('-')

}
