package tv.melsadex.sdk

/**
 * Keys for extra placement settings; each constant is the exact string stored as the key, so
 * renaming a value breaks any reader that looks up the old string.
 */
object AdPlacementExtraKey {
    /**
     * Mediation
     */
    const val MEDIATION = "mediation"

    /**
     * Mediation version
     */
    const val MEDIATION_VERSION = "mediationVersion"

    /**
     * Plugin
     */
    const val PLUGIN = "plugin"

    /**
     * Has subscribed to ad resizing
     */
    const val HAS_SUBSCRIBED_TO_AD_RESIZING = "hasSubscribedToAdResizing"

    /**
     * Is standalone Prebid integration
     */
    const val STANDALONE_PREBID_INTEGRATION = "isStandalonePrebidIntegration"
}
