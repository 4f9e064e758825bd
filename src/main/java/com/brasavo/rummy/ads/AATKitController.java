package com.brasavo.rummy.ads;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.AATKitConfiguration;
import com.taltator.addapptr.BannerPlacementSize;
import com.brasavo.rummy.RummyApplication;
import com.brasavo.rummy.analytics.Analytics;

/**
 * Sets up AATKit ads: a start fullscreen placement, an in-game fullscreen placement, a banner
 * sized for the device, and a consent controller created in the constructor. initialize configures
 * and starts AATKit, creates the placements and then marks the controller as initialized. Several
 * methods guard on that flag, while others use the placements directly and need initialize to have
 * run. adsEnabled decides whether ads are shown and whether placements are enabled on resume.
 * Results go back to native code through JNIAdsCallbacks.
 */
public class AATKitController {
    static final String TAG = AATKitController.class.getCanonicalName();
    /**
     * Because of setShouldReportUsingAlternativeBundleId(true), AATKit reports this id in place of
     * the app's own package.
     */
    public static final String ALTERNATIVE_BUNDLE_ID = "com.brasavo.rummy_free";
    private final Application application;
    private final ManagedConsentController managedConsentController;
    AdFullscreenController adFullscreenStart;
    AdFullscreenController adFullscreenGame;
    AdBannerController adBanner;
    /**
     * True from construction and changed only by toggleAdsEnabled.
     */
    boolean adsEnabled;
    private boolean isInitialized;

    public AATKitController(Application application) {
        this.adsEnabled = true;
        this.isInitialized = false;
        this.application = application;
        this.managedConsentController = new ManagedConsentController(application);
    }

    public boolean isNotInitialized() {
        return !isInitialized;
    }

    private void setIsInitialized() {
        isInitialized = true;
    }

    public void initialize() {
        Log.d(TAG, "Init start: " + isNotInitialized());

        AATKitConfiguration config = new AATKitConfiguration(application);
        config.setUseGeoLocation(false);
        config.setConsentRequired(true);
        config.setUseDebugShake(true);

        // A negative value from the native interface leaves test mode off; zero or more is used as
        // the test account id.
        int testMode = RummyApplication.getInstance().getNativeInterface().debugAATKitTestMode();
        if (testMode >= 0) {
            config.setTestModeAccountId(testMode);
        }

        config.setAlternativeBundleId(ALTERNATIVE_BUNDLE_ID);
        config.setShouldReportUsingAlternativeBundleId(true);

        AATKit.init(config);
        AATKit.setContentTargetingUrl("site:publisher.example/romme/ Romme Rummy Karten spielen Kartenspiel lernen learn card game play free cards offline rummikub Mobile Android App");

        // Placements are created before the flag is set, so code that checks isNotInitialized
        // never reaches null placements.
        createAds();

        setIsInitialized();

        // A resume that was recorded before initialization is replayed once on the main looper,
        // and the flag is then cleared.
        if (RummyApplication.getInstance().resumedWithNoAATKitInitialized) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onResume(RummyApplication.getInstance().getAppActivity());
                    RummyApplication.getInstance().resumedWithNoAATKitInitialized = false;
                }
            });
        }

        Log.d(TAG, "testMode " + testMode);
        Log.d(TAG, "initialize finished");
    }

    //region Ads

    private void createAds() {
        Log.d(TAG, "will create ads");

        adFullscreenStart = new AdFullscreenController(application, AdsPlacementsNames.AD_FULLSCREEN_START, new AdFullscreenController.Listener() {
            @Override
            public void resumeAfterAd(boolean showed) {
                AATKitController.this.notifyAdFullscreenStartResume(showed);
            }
        });
        adFullscreenGame = new AdFullscreenController(application, AdsPlacementsNames.AD_FULLSCREEN_GAME, new AdFullscreenController.Listener() {
            @Override
            public void resumeAfterAd(boolean showed) {
                AATKitController.this.notifyAdFullscreenGameResume(showed);
            }
        });
        adBanner = createAdBanner();

        adFullscreenStart.setEnable(true);
        adFullscreenGame.setEnable(true);
        adBanner.setEnable(true);

        Log.d(TAG, "did created ads");
    }

    private AdBannerController createAdBanner() {
        // A large banner uses AD_BANNER_LARGE at 768x90; otherwise AD_BANNER_SMALL at 320x53 is
        // used.
        boolean largeBanner = Utility.isLargeBanner(application.getApplicationContext());
        String placementName = getBannerPlacementName(largeBanner);
        BannerPlacementSize size = getBannerSize(largeBanner);
        return new AdBannerController(application, placementName, size);
    }

    private String getBannerPlacementName(boolean largeBanner) {
        return largeBanner ? AdsPlacementsNames.AD_BANNER_LARGE : AdsPlacementsNames.AD_BANNER_SMALL;
    }

    private BannerPlacementSize getBannerSize(boolean largeBanner) {
        return largeBanner ? BannerPlacementSize.Banner768x90 : BannerPlacementSize.Banner320x53;
    }

    public void toggleAdsEnabled(boolean isEnable) {
        adsEnabled = isEnable;
        Log.d(TAG, "Debug subscriptions toggleAdsEnabled, ads enabled: " + isEnable + " ");
        // Before initialization there are no placements to switch, so only the flag is stored,
        // though native code still receives the callback.
        if (isNotInitialized()) {
            notifyAdsEnabled(adsEnabled);
            return;
        }

        adFullscreenStart.setEnable(isEnable);
        adFullscreenGame.setEnable(isEnable);
        adBanner.setEnable(isEnable);

        notifyAdsEnabled(adsEnabled);
    }

    public void editConsent() {
        Log.d(TAG, "edit consent dialog...");
        managedConsentController.edit();
    }

    public void reloadConsent() {
        Log.d(TAG, "reload consent");

        if (managedConsentController == null) {
            Log.e(TAG, "You have to initialize AATKitController first!");
            return;
        }

        managedConsentController.reload();
    }

    public boolean isStartFullscreenAdReady() {
        // Short-circuits so that adFullscreenStart is not read before initialization.
        return isInitialized && adFullscreenStart.hasAd();
    }

    public boolean consentNeedsUserInterface() {
        return managedConsentController != null && managedConsentController.isConsentNeedsUserInterface();
    }

    public void showConsentIfNeeded() {
        Log.d(TAG, "<Ads>: show consent if needed...");
        if (managedConsentController == null) {
            Log.e(TAG, "<Ads>: you have to initialize AATKitController first!");
            return;
        }
        managedConsentController.showConsentIfNeeded();
    }

    public Point getBannerPos() {
        return adBanner.getBannerPos();
    }

    public Point getBannerSize() {
        return adBanner.getBannerSize();
    }

    public void setBannerPositionAlign(int screenHorizontal, int screenVertical) {
        adBanner.setBannerPositionAlign(screenHorizontal, screenVertical);
    }

    public void setBannerHidden(final boolean hidden) {
        Log.d(TAG, "<Ads>: banner hidden " + hidden);
        if (isNotInitialized()) {
            return;
        }
        adBanner.setBannerHidden(hidden);
    }

    public void showGameFullscreenAd() {
        Log.d(TAG, "<Ads>: show game fullscreen");

        // With ads disabled, native code is answered at once with showed=false, so the game
        // continues without an ad.
        if (adsEnabled) {
            adFullscreenGame.show();
        } else {
            notifyAdFullscreenGameResume(false);
        }
    }

    public void showStartFullscreenAd() {
        // The remote config long is cast to int, and any positive value logs rc_data_fetched.
        int showAdOnStart = (int) FirebaseRemoteConfig.getInstance().getLong("show_ad_on_start");

        if (showAdOnStart > 0) {
            Analytics.logEvent("rc_data_fetched", new Bundle());
        }

        Log.d(TAG, "<Ads>: ShowStartFullscreenAd, remote config, showAdOnStart: " + showAdOnStart);
        Log.d(TAG, "<Ads>: Show start fullscreen ad");

        // Values 0 and 2 show the start ad when ads are enabled. Any other value, such as 1,
        // reports showed=false immediately.
        if ((showAdOnStart == 0 || showAdOnStart == 2) && adsEnabled) {
            Log.d("<Ads>: RemoteConfig", "showing Ad");
            adFullscreenStart.show();
        } else {
            notifyAdFullscreenStartResume(false);
        }

    }

    private void notifyAdFullscreenStartResume(boolean showed) {
        JNIAdsCallbacks.startFullscreenResume(showed);
    }

    private void notifyAdFullscreenGameResume(boolean showed) {
        JNIAdsCallbacks.fullscreenResume(showed);
    }

    private void notifyAdsEnabled(boolean adsEnabled) {
        JNIAdsCallbacks.adsEnabled(adsEnabled);
    }

    public void onActivityReady(Activity activity) {
        Log.d(TAG, "<Ads>: on activity ready");

        if (managedConsentController == null) {
            return;
        }
        managedConsentController.onActivityReady(activity);
    }

    public void onResume(Activity activity) {
        // Lifecycle calls made before initialization do nothing, because the placements do not
        // exist yet.
        if (isNotInitialized()) {
            return;
        }
        Log.d(TAG, "<Ads>: on resume");
        AATKit.onActivityResume(activity);

        // With ads disabled, placements are left unchanged and the banner is not attached to the
        // activity.
        if (adsEnabled) {
            adFullscreenGame.setEnable(true);
            adFullscreenStart.setEnable(true);
            adBanner.attachToView(activity);
            adBanner.setEnable(true);
        }
    }

    public void onPause(Activity activity) {
        if (isNotInitialized()) {
            return;
        }
        Log.d(TAG, "<Ads>: on pause");
        AATKit.onActivityPause(activity);

        // Mirrors onResume: the placements are disabled and the banner is detached only while ads
        // are enabled.
        if (adsEnabled) {
            adFullscreenGame.setEnable(false);
            adFullscreenStart.setEnable(false);
            adBanner.setEnable(false);
            adBanner.detach();
        }
    }

    //endregion

    // region Internal

    public String version() {
        return AATKit.getFullVersion();
    }

    // endregion
}
