/*
 * Decides which ad networks to skip: while the child-directed flag is set, any network outside the
 * fixed family-safe set is skipped, and otherwise none are.
 */
package com.taltator.addapptr.internal.module

import com.taltator.addapptr.AdNetwork

object ChildNetworkStopList {
    /**
     * Java callers see the setter as setIsChildDirected.
     */
    @set:JvmName("setIsChildDirected")
    var isChildDirected = false

    private val familySafeNetworks: Set<AdNetwork> = setOf(
            AdNetwork.ADMOB,
            AdNetwork.DFP,
            AdNetwork.DFPDIRECT,
            AdNetwork.INMOBI,
            AdNetwork.IRONSOURCENEW,
            AdNetwork.KIDOZ,
            AdNetwork.SUPERAWESOME,
            AdNetwork.UNITY,
            AdNetwork.VUNGLE2
    )

    fun shouldSkipNetwork(network: AdNetwork) = isChildDirected && !familySafeNetworks.contains(network)
}
