/*
 * Static entry points, kept from code shrinking, through which native code drives the ads. Calls
 * that change state are posted to one main-looper handler and run against RummyApplication's Ads.
 * Results go back through three native callbacks. The readiness, position and size queries run on
 * the caller's thread and read Ads directly.
 */
package com.brasavo.rummy.ads;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.brasavo.rummy.RummyApplication;

@Keep
public class AdsBridge
{
    private final static String TAG = "Ads";
    /**
     * One shared main-thread handler, so posted calls run in the order they were made.
     */
    private final static Handler handler = new Handler(Looper.getMainLooper());

    public static void initialize()
    {
        // getInstance is read now, on the caller's thread; initAds itself runs later on the main
        // thread.
        handler.post(RummyApplication.getInstance()::initAds);
    }

    public static void setAdsEnabled(boolean enabled)
    {
        Log.d(TAG, "setAdsEnabled: " + enabled);
        handler.post(() -> {
            // Relies on initAds having run, since getAds returns null before; the native side
            // hears about the change only after Ads has applied it.
            RummyApplication.getInstance().getAds().setAdsEnabled(enabled);
            onAdsEnabled(enabled);
        });
    }

    public static boolean isStartFullscreenAdReady()
    {
        final Ads ads = RummyApplication.getInstance().getAds();
        // Before initAds there is no Ads, so the start ad counts as not ready.
        if (ads == null) { return false; }
        return ads.isStartFullscreenAdReady();
    }

    public static void showStartFullscreenAd()
    {
        handler.post(() -> {
            RummyApplication.getInstance().getAds()
                    .showStartFullscreenAd(AdsBridge::onStartFullscreenAdFinished);
        });
    }

    public static void showGameFullscreenAd()
    {
        handler.post(() -> {
            RummyApplication.getInstance().getAds()
                    .showGameFullscreenAd(AdsBridge::onGameFullscreenAdFinished);
        });
    }

    public static @NonNull Point getBannerAdPosition()
    {
        // Not posted; needs ads to be initialized, as the banner exists only after that.
        return RummyApplication.getInstance().getAds().getBannerAdPosition();
    }

    public static @NonNull Size getBannerAdSize()
    {
        return RummyApplication.getInstance().getAds().getBannerAdSize();
    }

    public static void setBannerAdScreenAlignment(int vertical, int horizontal) {
        handler.post(() -> {
            Ads ads = RummyApplication.getInstance().getAds();
            // Calls made before initAds are dropped silently.
            if (ads != null) ads.setBannerAdScreenAlignment(vertical, horizontal);
        });
    }

    public static void setBannerAdHidden(boolean hidden) {
        handler.post(() -> {
            Ads ads = RummyApplication.getInstance().getAds();
            if (ads != null) ads.setBannerAdHidden(hidden);
        });
    }


    public static native void onAdsEnabled(boolean enabled);
    public static native void onStartFullscreenAdFinished(boolean adWasShown);
    public static native void onGameFullscreenAdFinished(boolean adWasShown);
}
