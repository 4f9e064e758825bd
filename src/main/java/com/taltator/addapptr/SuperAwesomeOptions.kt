/*
 * Collects optional settings for three ad formats into one container, and each of its slots may be
 * null. Each format class implements NetworkOptions, and the two full-screen ones do so through
 * InterstitialNetworkOption, which adds orientation and close-button state. Every class has a
 * no-argument constructor that keeps the property initializers, and a second one whose defaults
 * match them. All properties stay mutable and nullable after construction.
 */
package com.taltator.addapptr

import android.graphics.drawable.Drawable

class SuperAwesomeOptions(
    var bannerOptions: BannerOptions?,
    var interstitialAdOptions: InterstitialAdOptions?,
    var rewardedVideoOptionsOptions: RewardedVideoOptions?,
) {

    /**
     * Settings shared by all three formats. They are nullable so a value can be left unset, while
     * the implementing classes start them at false or null.
     */
    interface NetworkOptions {
        var parentalGateEnabled: Boolean?
        var bumperPageEnabled: Boolean?
        var bumperPageCustomAppName: String?
        var bumperPageLogo: Drawable?
    }

    /**
     * Adds the settings that only the full-screen formats share: screen orientation and
     * close-button state.
     */
    interface InterstitialNetworkOption : NetworkOptions {
        var orientation: Orientation?
        var closeButtonState: CloseButtonState?
    }

    enum class CloseButtonState {
        ENABLED,
        ENABLED_NO_DELAY,
        DISABLED
    }

    enum class Orientation {
        ANY,
        PORTRAIT,
        LANDSCAPE
    }

    /**
     * Adds background transparency, which starts as true, while the shared flags start false and
     * the name and logo start null.
     */
    class BannerOptions : NetworkOptions {
        override var parentalGateEnabled: Boolean? = false
        override var bumperPageEnabled: Boolean? = false
        override var bumperPageCustomAppName: String? = null
        override var bumperPageLogo: Drawable? = null
        var isBackgroundTransparent: Boolean? = true

        constructor() : super()
        /**
         * Property initializers run before this body, so each assignment replaces them, and only
         * isBackgroundTransparent accepts null here.
         */
        constructor(
            parentalGateEnabled: Boolean = false,
            bumperPageEnabled: Boolean = false,
            bumperPageCustomAppName: String? = null,
            bumperPageLogo: Drawable? = null,
            isBackgroundTransparent: Boolean? = true,
        ) {
            this.parentalGateEnabled = parentalGateEnabled
            this.bumperPageEnabled = bumperPageEnabled
            this.bumperPageCustomAppName = bumperPageCustomAppName
            this.bumperPageLogo = bumperPageLogo
            this.isBackgroundTransparent = isBackgroundTransparent
        }
    }

    /**
     * Orientation starts as ANY and the close button as ENABLED, and the shared flags start false.
     */
    class InterstitialAdOptions : InterstitialNetworkOption {
        override var parentalGateEnabled: Boolean? = false
        override var bumperPageEnabled: Boolean? = false
        override var bumperPageCustomAppName: String? = null
        override var bumperPageLogo: Drawable? = null
        override var orientation: Orientation? = Orientation.ANY
        override var closeButtonState: CloseButtonState? = CloseButtonState.ENABLED

        constructor() : super()
        /**
         * The defaults equal the initializers, so omitted arguments give the same object as the
         * no-argument constructor, and the two flag parameters cannot be passed as null.
         */
        constructor(
            parentalGateEnabled: Boolean = false,
            bumperPageEnabled: Boolean = false,
            bumperPageCustomAppName: String? = null,
            bumperPageLogo: Drawable? = null,
            orientation: Orientation? = Orientation.ANY,
            closeButtonState: CloseButtonState? = CloseButtonState.ENABLED,
        ) {
            this.parentalGateEnabled = parentalGateEnabled
            this.bumperPageEnabled = bumperPageEnabled
            this.bumperPageCustomAppName = bumperPageCustomAppName
            this.bumperPageLogo = bumperPageLogo
            this.orientation = orientation
            this.closeButtonState = closeButtonState
        }
    }

    /**
     * Adds three more flags, each starting false, on top of the full-screen settings.
     */
    class RewardedVideoOptions : InterstitialNetworkOption {
        override var parentalGateEnabled: Boolean? = false
        override var bumperPageEnabled: Boolean? = false
        override var bumperPageCustomAppName: String? = null
        override var bumperPageLogo: Drawable? = null
        override var orientation: Orientation? = Orientation.ANY
        override var closeButtonState: CloseButtonState? = CloseButtonState.ENABLED
        var closeButtonAtEnd: Boolean? = false
        var smallClickEnabled: Boolean? = false
        var closeButtonWarningEnabled: Boolean? = false

        constructor() : super()
        /**
         * Unlike the other two classes, parentalGateEnabled and bumperPageEnabled accept null
         * here, while the three extra flags are non-null, and the body assigns every property.
         */
        constructor(
            parentalGateEnabled: Boolean? = false,
            bumperPageEnabled: Boolean? = false,
            bumperPageCustomAppName: String? = null,
            bumperPageLogo: Drawable? = null,
            orientation: Orientation? = Orientation.ANY,
            closeButtonState: CloseButtonState? = CloseButtonState.ENABLED,
            closeButtonAtEnd: Boolean = false,
            smallClickEnabled: Boolean = false,
            closeButtonWarningEnabled: Boolean = false,
        ) {
            this.parentalGateEnabled = parentalGateEnabled
            this.bumperPageEnabled = bumperPageEnabled
            this.bumperPageCustomAppName = bumperPageCustomAppName
            this.bumperPageLogo = bumperPageLogo
            this.orientation = orientation
            this.closeButtonState = closeButtonState
            this.closeButtonAtEnd = closeButtonAtEnd
            this.smallClickEnabled = smallClickEnabled
            this.closeButtonWarningEnabled = closeButtonWarningEnabled
        }
    }
}
