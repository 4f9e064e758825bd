/*
 * Gives static entry points that each post a Runnable to the main looper, so callers on any thread
 * return at once and the matching static Trackers method runs later on the main thread. Each
 * Runnable first calls RummyApplication.getInstance().getTrackers() and discards the result, then
 * calls Trackers directly. Posted tasks run in the order they were posted on the main thread.
 */
package com.brasavo.rummy.analytics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brasavo.rummy.RummyApplication;

public class JNITrackers {

    /**
     * Has an empty body, so calling it sets nothing up.
     */
    public static void init()                                           {  }
    /**
     * Because the throw is posted, the RuntimeException from Trackers.crash is raised on the main
     * thread after this method has returned, not on the caller's thread.
     */
    public static void crash()                                          {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            // The getTrackers result is unused; only the static Trackers call after it uses the
            // shared state.
            public void run() { RummyApplication.getInstance().getTrackers(); Trackers.crash();  }
        });
    }
    /**
     * Parameters are final so the anonymous Runnable can capture them.
     */
    public static void clog(final String log)                           {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { RummyApplication.getInstance().getTrackers(); Trackers.log(log);  }
        });
    }
    public static void ckeyInt(final String key, final int value)       {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { RummyApplication.getInstance().getTrackers(); Trackers.setKeyValue(key, value); }
        });
    }
    public static void ckeyFloat(final String key, final float value)   {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { RummyApplication.getInstance().getTrackers(); Trackers.setKeyValue(key, value); }
        });
    }
    public static void ckeyString(final String key, final String value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { RummyApplication.getInstance().getTrackers(); Trackers.setKeyValue(key, value); }
        });
    }
    public static void logError(final String log)                       {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { RummyApplication.getInstance().getTrackers(); Trackers.logError(log); }
        });
    }
    /**
     * The Runnable captures the Bundle reference, so changes the caller makes before the task runs
     * are seen by Trackers.logError.
     */
    public static void logError(final String log, final Bundle bundle)  {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { RummyApplication.getInstance().getTrackers(); Trackers.logError(log, bundle); }
        });
    }
    public static void eventCustom(final String event, final Bundle bundle)  {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { RummyApplication.getInstance().getTrackers(); Trackers.eventCustom(event, bundle); }
        });
    }
}
