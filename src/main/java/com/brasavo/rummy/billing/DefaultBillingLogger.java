/*
 * Default BillingLogger that writes each level to Android's Log under the tag "<Billing>".
 */
package com.brasavo.rummy.billing;

import android.util.Log;

public class DefaultBillingLogger implements BillingLogger {
    static final String TAG = "<Billing>";
    private static DefaultBillingLogger instance;

    /**
     * Creates one shared instance lazily; every billing class's static logger starts as this
     * object.
     */
    public static DefaultBillingLogger getInstance() {
        if(instance == null) {
            instance = new DefaultBillingLogger();
        }
        return instance;
    }

    public void info(String message) {
        Log.i(TAG, message);
    }

    public void warning(String message) {
        Log.w(TAG, message);
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }

    public void error(String message) {
        Log.e(TAG, message);
    }
}
