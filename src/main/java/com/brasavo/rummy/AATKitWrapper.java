/*
 * Gives native code static entry points into the ad controller. Each method posts a Runnable to
 * the main looper; the Runnable looks up the application's AATKitController and calls the method
 * of the same name with the captured arguments. Posting returns at once, so callers on any thread
 * return before the work is done. The calls then run on the main thread in the order they were
 * posted, which the controller's view changes and Handler-based retries depend on.
 */
package com.brasavo.rummy;

import android.os.Handler;
import android.os.Looper;

public class AATKitWrapper {
    private static final String TAG = AATKitWrapper.class.getName();

    /**
     * The parameters are final so that the anonymous Runnable can capture them.
     */
    public static void setBannerPositionAlign(final int h, final int v) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The controller is looked up when the Runnable runs, not when it is posted.
                RummyApplication.getInstance().getAATKitController().setBannerPositionAlign(h, v);
            }
        });
    }

    public static void showAds(final boolean show) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RummyApplication.getInstance().getAATKitController().showAds(show);
            }
        });
    }

    public static void setBannerHidden(final boolean hidden) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RummyApplication.getInstance().getAATKitController().setBannerHidden(hidden);
            }
        });
    }

    public static void gameFullscreenIfReady() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RummyApplication.getInstance().getAATKitController().gameFullscreenIfReady();
            }
        });
    }

    /**
     * Only the start of the retry chain is posted here. Because that start runs on the main
     * thread, the controller's own Handler keeps the later retries there.
     */
    public static void showFullscreenIfReady() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RummyApplication.getInstance().getAATKitController().showFullscreenIfReady();
            }
        });
    }

    public static void startFullscreenIfReady() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RummyApplication.getInstance().getAATKitController().startFullscreenIfReady();
            }
        });
    }

    public static void showGDPR() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RummyApplication.getInstance().getAATKitController().showGDPR();
            }
        });
    }

    public static void updateGDPRStatus() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RummyApplication.getInstance().getAATKitController().updateGDPRStatus();
            }
        });
    }
}
