/*
 * Holds mutable, optional per-network option objects; each stays null unless passed to the
 * constructor.
 */
package com.taltator.addapptr

class AATKitAdNetworkOptions(
    var appNexusOptions: AppNexusOptions? = null,
    var feedAdOptions: FeedAdOptions? = null,
    var adMobOptions: AdMobOptions? = null,
    var dfpOptions: DFPOptions? = null,
    var superAwesomeOptions: SuperAwesomeOptions? = null,
    var graviteRTBOptions: GraviteRTBOptions? = null
)
