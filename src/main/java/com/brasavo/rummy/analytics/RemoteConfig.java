/*
 * Wraps Firebase Remote Config. setup sets the fetch interval, then fetches and activates values
 * and reports the result to a listener. The getters read whatever values are active at the time of
 * the call.
 */
package com.brasavo.rummy.analytics;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

public class RemoteConfig {
    public interface OnCompleteListener {
        void didLoad();
        void error(String error);
    }

    /**
     * fetchInterval is the minimum number of seconds between server fetches; the settings task is
     * not awaited before fetchAndActivate starts.
     */
    public static void setup(int fetchInterval, OnCompleteListener listener) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(fetchInterval)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        Task<Boolean> fetchTask = firebaseRemoteConfig.fetchAndActivate();
        // Each call to setup reports once, either as didLoad or as error; a failure without an
        // exception reports the text "Unknown".
        fetchTask.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                listener.didLoad();
            } else {
                Throwable exception = task.getException();
                listener.error((exception != null) ? exception.getLocalizedMessage() : "Unknown");
            }
        });
    }

    public static String getStringValue(String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    /**
     * A key with neither a remote nor a default value comes from the static source and yields
     * defaultValue; any other value is read as a double and truncated, so 3.9 gives 3.
     */
    public static int getIntValue(String key, int defaultValue) {
        FirebaseRemoteConfigValue value =  FirebaseRemoteConfig.getInstance().getValue(key);
        return (value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) ?  defaultValue : (int) value.asDouble();
    }
}
