/*
 * Sends each analytics event to both AppsFlyer and Firebase Analytics through static state filled
 * in once by setup.
 */
package com.brasavo.rummy.analytics;

import android.app.Application;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class Analytics
{
    private static Application context;
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Must run before logEvent, which reads the context and Firebase instance stored here; it also
     * starts AppsFlyer.
     */
    public static void setup(Application context)
    {
        Analytics.context = context;
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, Analytics.context);
        AppsFlyerLib.getInstance().start(Analytics.context);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * AppsFlyer takes a Map, so the Bundle's entries are copied key by key; params must not be
     * null, because keySet() is called on it.
     */
    public static void logEvent(String name, Bundle params)
    {
        Map<String, Object> afParams = new HashMap<>();
        for (String key : params.keySet()) {
            afParams.put(key, params.get(key));
        }
        AppsFlyerLib.getInstance().logEvent(context, name, afParams);
        firebaseAnalytics.logEvent(name, params);
    }
}
