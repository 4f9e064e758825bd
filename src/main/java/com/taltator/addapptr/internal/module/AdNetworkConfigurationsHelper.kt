/*
 * Keeps one process-wide, mutable ad network options object, null until assigned.
 */
package com.taltator.addapptr.internal.module

import com.taltator.addapptr.AATKitAdNetworkOptions

internal object AdNetworkConfigurationsHelper {
    var adNetworkOptions: AATKitAdNetworkOptions? = null
}
