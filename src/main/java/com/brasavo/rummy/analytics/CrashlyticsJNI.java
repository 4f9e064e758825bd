/*
 * Forwards a user id, custom keys, log lines, error reports and a crash request to Crashlytics.
 * Each method posts a Runnable to a Handler on the main looper, so every method returns at once
 * and the Crashlytics call runs later on the main thread, whatever thread called in. Calls posted
 * from one thread run in the order they were made.
 */
package com.brasavo.rummy.analytics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * All methods are static and keep no state. A fresh Handler is created for each call, but every
 * Handler targets the same main-thread queue.
 */
public class CrashlyticsJNI {

    public static void setUserId(final String userId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Crashlytics.setUserId(userId);
            }
        });
    }

    public static void setCustomKey(final String key, final String value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Crashlytics.setCustomKey(key, value);
            }
        });
    }

    /**
     * The String, float and int overloads are chosen at compile time by the argument type. Each
     * one captures its value in a final parameter so the Runnable can read it later.
     */
    public static void setCustomKey(final String key, final float value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Crashlytics.setCustomKey(key, value);
            }
        });
    }

    public static void setCustomKey(final String key, final int value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Crashlytics.setCustomKey(key, value);
            }
        });
    }

    public static void log(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Crashlytics.log(msg);
            }
        });
    }

    public static void reportError(final String error, final Bundle parameters) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Crashlytics.reportError(error, parameters);
            }
        });
    }

    public static void crash() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Crashlytics.crash();
            }
        });
    }
}
