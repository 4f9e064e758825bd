/*
 * Sends each billing log message to Android logcat under the "<Billing>" tag. Info, warning and
 * error messages are also recorded in Crashlytics, while debug messages go to logcat only.
 */
package com.brasavo.rummy;

import android.util.Log;

import com.brasavo.rummy.analytics.Crashlytics;
import com.brasavo.rummy.billing.BillingLogger;

public class BillingAnalyticsNotifier implements BillingLogger {
    @Override
    public void info(String log) {
        Log.i("<Billing>", log);
        Crashlytics.log(log);
    }

    @Override
    public void warning(String log) {
        Log.w("<Billing>", log);
        Crashlytics.log(log);
    }

    @Override
    public void debug(String log) {
        Log.d("<Billing>", log);
    }

    @Override
    public void error(String log) {
        Log.e("<Billing>", log);
        Crashlytics.log(log);
    }
}
