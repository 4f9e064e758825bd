package com.brasavo.rummy.ads;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brasavo.rummy.RummyApplication;

/**
 * Static entry points that forward ad requests to the application's AATKitController. Most methods
 * post their work to the main looper and return at once, so they can be called from any thread.
 * isStartFullscreenAdReady, getBannerPos and getBannerSize run on the caller's thread and return a
 * value directly. setBannerPositionAlign, setBannerHidden and isStartFullscreenAdReady handle a
 * missing controller; the other methods call it without a null check.
 */
public class AATKitWrapper {
    private static final String TAG = AATKitWrapper.class.getCanonicalName();

    public static void initAATKit() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Ad initialization itself runs on the main thread through
                // RummyApplication.initAds.
                RummyApplication.getInstance().initAds();
            }
        });
    }

    public static void setBannerPositionAlign(final int screenHorizontal, final int screenVertical) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // If the controller does not exist yet, the alignment request is dropped.
                if (RummyApplication.getInstance().getAATKitController() != null) {
                    RummyApplication.getInstance().getAATKitController().setBannerPositionAlign(screenHorizontal, screenVertical);
                }
            }
        });
    }

    public static void showAds(final boolean showAds) {
        Log.d(TAG, "Debug subscriptions showAds, showAds: " + showAds + " ");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // toggleAdsEnabled stores the flag even before initialization, and it notifies
                // native code in both cases.
                RummyApplication.getInstance().getAATKitController().toggleAdsEnabled(showAds);
            }
        });
    }

    public static void setBannerHidden(final boolean hidden) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AATKitController aatKitController = RummyApplication.getInstance().getAATKitController();

                if (aatKitController == null) {
                    return;
                }

                aatKitController.setBannerHidden(hidden);
            }
        });
    }

    public static void showGameFullscreenAd() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RummyApplication.getInstance().getAATKitController().showGameFullscreenAd();
            }
        });
    }

    public static boolean isStartFullscreenAdReady() {
        AATKitController aatKitController = RummyApplication.getInstance().getAATKitController();

        // With no controller yet, this reports not ready instead of throwing.
        if (aatKitController == null) {
            return false;
        }

        return aatKitController.isStartFullscreenAdReady();
    }

    public static void showStartFullscreenAd() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RummyApplication.getInstance().getAATKitController().showStartFullscreenAd();
            }
        });
    }

    public static Point getBannerPos() {
        // Runs on the caller's thread and returns the banner controller's point without posting to
        // the main looper.
        return RummyApplication.getInstance().getAATKitController().getBannerPos();
    }

    public static Point getBannerSize() {
        return RummyApplication.getInstance().getAATKitController().getBannerSize();
    }
}
