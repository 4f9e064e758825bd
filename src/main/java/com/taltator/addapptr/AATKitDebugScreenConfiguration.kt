package com.taltator.addapptr

import android.graphics.drawable.Drawable

/**
 * The appearance configuration of the built-in debug screen.
 *
 * To use your application logo use the factory constructor which takes android.graphics.drawable.Drawable as a param and pass app logo drawable instance.
 *
 * In case you'd like to use resources, use the factory constructor which takes resource id as a param. The drawable will be then loaded from resources according to the actual device resolution.
 *
 * You can control what is displayed in the debug screen:
 *
 * @property showBundleId should the bundle id be shown
 * @property showTestMode should the test mode status be shown
 * @property showLoadedAndLoadingAds should the currently loaded or loading ads be shown
 * @property showAvailableNetworks should currently available networks be listed
 * @property showDisabledNetworks should currently disabled networks be listed
 * @property showRemovedNetworkSDKs should the removed networks be listed
 * @property showUnsupportedNetworks should the unsupported networks be listed
 * @property showExtraSDKs should the extra SDKs compiled in be listed
 * @property showConsent should the stored consent information be listed
 * @property showAdvertisingId should the advertising ID be displayed
 * @property showDeviceType should the detected device type be shown
 */
class AATKitDebugScreenConfiguration {
    /**
     * Set only by the resource-ID constructor and null otherwise, so at most one of this and
     * appLogoDrawable is non-null.
     */
    val appLogoFromResources: Int?
    val title: String?
    var showBundleId: Boolean = true
    var showTestMode: Boolean = true
    var showLoadedAndLoadingAds: Boolean = true
    var showAvailableNetworks: Boolean = true
    var showDisabledNetworks: Boolean = true
    var showRemovedNetworkSDKs: Boolean = true
    var showUnsupportedNetworks: Boolean = true
    var showExtraSDKs: Boolean = true
    var showConsent: Boolean = true
    var showAdvertisingId: Boolean = true
    /**
     * Not settable from outside the module; defaults to Left.
     */
    internal var logoAlignment = AATKitShakeScreenLogoAlignment.Left
    var showDeviceType: Boolean = true
    /**
     * Set only by the Drawable constructor and may itself be null if a null drawable is passed.
     */
    val appLogoDrawable: Drawable?

    enum class AATKitShakeScreenLogoAlignment {
        Center, Left, Right
    }

    /**
     * @param appLogoResId    The application logo resource ID.
     * @param title              The title text on the screen.
     */
    constructor(appLogoResId: Int, title: String?) {
        // The resource ID is stored as given and the drawable is left null, so the logo is loaded
        // later from resources.
        appLogoFromResources = appLogoResId
        appLogoDrawable = null
        this.title = title
    }

    /**
     * @param appLogoDrawable    The application logo.
     * @param title              Title text in the debug screen
     */
    constructor(appLogoDrawable: Drawable?, title: String?) {
        // Storing null here keeps the two logo sources exclusive.
        appLogoFromResources = null
        this.appLogoDrawable = appLogoDrawable
        this.title = title
    }
}
