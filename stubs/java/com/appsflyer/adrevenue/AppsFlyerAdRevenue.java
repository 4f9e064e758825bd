// Stand-in for the AppsFlyer ad-revenue SDK (not on the registries here): records what it is given
// to logcat under the tag "AppsFlyerAdRevenue" instead of sending it.
package com.appsflyer.adrevenue;

import android.app.Application;
import android.util.Log;

import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;

import java.util.Currency;
import java.util.Map;

public class AppsFlyerAdRevenue {
    private static final String TAG = "AppsFlyerAdRevenue";
    private static AppsFlyerAdRevenue instance;

    private AppsFlyerAdRevenue() { }

    public static void initialize(AppsFlyerAdRevenue adRevenue) {
        instance = adRevenue;
        Log.i(TAG, "initialize");
    }

    public static void logAdRevenue(String monetizationNetwork, MediationNetwork mediationNetwork,
                                    Currency currency, double revenue, Map<String, String> customParameters) {
        if (instance == null) {
            Log.w(TAG, "logAdRevenue before initialize");
            return;
        }
        Log.i(TAG, "logAdRevenue " + monetizationNetwork + " " + mediationNetwork + " "
                + currency.getCurrencyCode() + " " + revenue + " " + customParameters);
    }

    public static class Builder {
        public Builder(Application application) { }

        public AppsFlyerAdRevenue build() { return new AppsFlyerAdRevenue(); }
    }
}
