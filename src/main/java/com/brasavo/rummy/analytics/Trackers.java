/*
 * Sends app telemetry to AppsFlyer, Firebase Analytics and Firebase Crashlytics through static
 * methods. setup builds the single instance, which starts AppsFlyer and holds the Firebase
 * Analytics handle. Log lines, custom keys and non-fatal errors go straight to Crashlytics and
 * need no instance. eventCustom reads the instance, so setup must run first.
 */
package com.brasavo.rummy.analytics;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

public class Trackers {

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private static final String TAG = "Trackers";
    private Context context;
    private FirebaseAnalytics firebaseAnalytics;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Set only by setup; it is null until then, and a later setup call replaces it.
     */
    private static Trackers instance;


    public static void setup(Context context) {
        instance = new Trackers(context);
    }


    /**
     * The public constructor does not assign instance, so the static methods see only an object
     * built through setup.
     */
    public Trackers(Context context) {
        this.context = context;
        setupAppsFlyer(context);
        setupFirebaseAnalytics(context);
    }

    private void setupAppsFlyer(Context context) {
        // The null argument passes no conversion listener; start must follow init.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, null, context);
        AppsFlyerLib.getInstance().start(context);
    }

    private void setupFirebaseAnalytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);

    }

    public static Trackers getInstance() {
         return instance;
    }
    /**
     * Throws NullPointerException if setup has not run.
     */
    private static Context getContext() {
         return getInstance().context;
    }
    private static FirebaseAnalytics getFirebaseAnalytics() {
         return getInstance().firebaseAnalytics;
    }

    /**
     * Always throws; the exception is unchecked, so callers declare nothing.
     */
    public static void crash() {
        throw new RuntimeException("Test Crash");
    }

    public static void log(String log) {
        FirebaseCrashlytics.getInstance().log(log);
    }

    public static void setKeyValue(String key, int value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setKeyValue(String key, float value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setKeyValue(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void logError(String log) {
        logError(log, null);
    }

    /**
     * Each bundle value is stored as a string custom key before recordException, so the report
     * carries those keys.
     */
    public static void logError(String log, Bundle bundle) {
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                setKeyValue(key, bundle.get(key).toString());
            }
        }
        // Wrapping the message in its own exception type lets Crashlytics record it as a non-fatal
        // report under this class name.
        NonFatalException exception = new NonFatalException(log);
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    /**
     * The same bundle goes to both services; AppsFlyer takes a Map, so it is converted first. The
     * bundle must be non-null.
     */
    public static void eventCustom(String event, Bundle bundle) {
        //AppsFlyer
        Map<String, Object> eventValues = convertBundleToMap(bundle);
        AppsFlyerLib.getInstance().logEvent(Trackers.getContext(), event, eventValues);

        //Firebase
        Trackers.getFirebaseAnalytics().logEvent(event, bundle);
    }


    //Util
    private static Map<String, Object> convertBundleToMap(Bundle bundle) {
        // Shallow copy: each key maps to the same value object the Bundle holds, with no
        // conversion.
        Map<String, Object> map = new HashMap<>();
        for(String key : bundle.keySet()){
            map.put(key, bundle.get(key));
        }
        return map;
    }

    /**
     * A checked exception used only to carry the message into recordException.
     */
    private static class NonFatalException extends Exception{

        public NonFatalException(String msg) {

            super(msg);

        }

    }
}
