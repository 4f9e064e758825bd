// Stand-in for Firebase Remote Config (not on the registries here). Every key answers its static
// default (0, "", source STATIC) until a fetch activates the values that the server would send;
// no server is reachable here, so a fetch fails until a test's own call sets those values.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, String> activeValues = new HashMap<>();
    private Map<String, String> serverValues = null;
    private FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() { return instance; }

    /** For tests: the values the Remote Config server would send (null: no server reachable). */
    public static void setServerValues(Map<String, String> values) {
        instance.serverValues = values == null ? null : new HashMap<>(values);
    }

    /** For tests: a new app process, with nothing fetched and no server. */
    public static void reset() { instance = new FirebaseRemoteConfig(); }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        Log.i("RemoteConfig", "minimumFetchInterval " + settings.getMinimumFetchIntervalInSeconds());
        return Task.forResult(null);
    }

    /**
     * Fetches on every call; Firebase holds fetches to the minimum fetch interval and serves
     * cached values between.
     */
    public Task<Boolean> fetchAndActivate() {
        if (serverValues == null) {
            return Task.forException(new FirebaseRemoteConfigException("Fetch failed: the Remote Config server is not reachable."));
        }
        boolean changed = !activeValues.equals(serverValues);
        activeValues.clear();
        activeValues.putAll(serverValues);
        return Task.forResult(changed);
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        String value = activeValues.get(key);
        return value == null ? new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)
                : new FirebaseRemoteConfigValue(value, VALUE_SOURCE_REMOTE);
    }

    public String getString(String key) { return getValue(key).asString(); }

    public long getLong(String key) { return getValue(key).asLong(); }
}
