/*
 * Lets native code start consent flows: each of the four static calls is posted to the main looper
 * and passed on to Ads. Results come back through the four native methods, which AdsConsent calls.
 */
package com.brasavo.rummy.ads;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

import com.brasavo.rummy.RummyApplication;

@Keep
public class AdsConsentNativeBridge
{

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void showIfNeeded()
    {
        handler.post(() -> {
            Ads ads = RummyApplication.getInstance().getAds();
            // Before initAds there is no Ads, so the request is dropped.
            if (ads != null) ads.showConsentIfNeeded();
        });
    }

    public static void showRemindIfNeeded(int daysToRemind)
    {
        handler.post(() -> {
            Ads ads = RummyApplication.getInstance().getAds();
            if (ads != null) ads.showConsentRemindIfNeeded(daysToRemind);
        });
    }

    public static void edit()
    {
        handler.post(() -> {
            // No null check: this needs initAds to have run, unlike the show calls above.
            RummyApplication.getInstance().getAds().editConsent();
        });
    }

    public static void reload()
    {
        handler.post(() -> {
            RummyApplication.getInstance().getAds().reloadConsent();
        });
    }


    /**
     * Implemented in native code and called by AdsConsent's delegate methods.
     */
    public static native void managedConsentNeedsUserInterface();
    public static native void managedConsentCMPFinished(int newState);
    public static native void managedConsentCMPFailedToLoad(String errorMessage);
    public static native void managedConsentCMPFailedToShow(String errorMessage);
}
