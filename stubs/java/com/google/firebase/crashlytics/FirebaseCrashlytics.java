// Stand-in for Firebase Crashlytics (not on the registries here): records what it is given to
// logcat under the tag "Crashlytics" instead of sending reports.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() { return instance; }

    public void setUserId(String userId) { Log.i(TAG, "setUserId " + userId); }

    public void setCustomKey(String key, String value) { Log.i(TAG, "setCustomKey " + key + "=\"" + value + "\""); }

    public void setCustomKey(String key, float value) { Log.i(TAG, "setCustomKey " + key + "=" + value + "f"); }

    public void setCustomKey(String key, int value) { Log.i(TAG, "setCustomKey " + key + "=" + value); }

    public void log(String message) { Log.i(TAG, "log " + message); }

    public void recordException(Throwable throwable) { Log.i(TAG, "recordException " + throwable); }
}
