/*
 * Checks the analytics paths the native game calls: plain events, Crashlytics keys, logs and
 * errors, the JNITrackers shortcuts, remote config values, and the Log wrapper. Each test launches
 * the activity, calls the static entry points, runs the main looper, and compares the logcat
 * messages under each destination's tag. Event delivery is posted, so nothing appears until idle()
 * runs. The assertions pin both the text format and the order of what reaches each destination.
 */
package com.brasavo.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.brasavo.rummy.analytics.AnalyticsJNI;
import com.brasavo.rummy.analytics.CrashlyticsJNI;
import com.brasavo.rummy.analytics.JNITrackers;
import com.brasavo.rummy.analytics.RemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The native game's analytics calls: AnalyticsJNI, CrashlyticsJNI, JNITrackers, RemoteConfig, Log. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends GameRun {

    /**
     * Builds a one-entry Bundle holding a single string value.
     */
    private static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    @Test
    public void logEventGoesToAppsFlyerAndFirebase() {
        launch();
        AnalyticsJNI.logEvent("game_won", bundle("points", "120"));
        // The AppsFlyer event is posted, so before idle() no logEvent line exists yet.
        assertTrue(logs("AppsFlyer").stream().noneMatch(m -> m.startsWith("logEvent")));
        idle();
        assertTrue(logs("AppsFlyer").contains("logEvent game_won {points=120}"));
        assertTrue(logs("FirebaseAnalytics").contains("logEvent game_won {points=120}"));
    }

    @Test
    public void crashlyticsCallsReachCrashlytics() {
        launch();
        CrashlyticsJNI.setUserId("player-7");
        CrashlyticsJNI.setCustomKey("deck", "classic");
        CrashlyticsJNI.setCustomKey("speed", 1.5f);
        CrashlyticsJNI.setCustomKey("round", 4);
        CrashlyticsJNI.log("round started");
        CrashlyticsJNI.reportError("deal failed", bundle("cards", "52"));
        idle();
        // Order is kept across calls. String keys are quoted, floats carry an f suffix and ints
        // are bare, and reportError first stores each bundle entry as a custom key, then records a
        // plain Exception.
        assertEquals(Arrays.asList("setUserId player-7", "setCustomKey deck=\"classic\"", "setCustomKey speed=1.5f",
                        "setCustomKey round=4", "log round started", "setCustomKey cards=\"52\"",
                        "recordException java.lang.Exception: deal failed"), logs("Crashlytics"));

        // The crash surfaces when the posted work runs, so assertThrows wraps idle() and not the
        // crash() call itself.
        CrashlyticsJNI.crash();
        assertThrows(RuntimeException.class, GameRun::idle);
    }

    @Test
    public void trackersCallsReachCrashlyticsAndAnalytics() {
        launch();
        JNITrackers.clog("hand dealt");
        JNITrackers.ckeyInt("round", 2);
        JNITrackers.ckeyFloat("speed", 0.5f);
        JNITrackers.ckeyString("deck", "classic");
        JNITrackers.logError("no cards");
        JNITrackers.logError("bad meld", bundle("meld", "3+4"));
        JNITrackers.eventCustom("meld_laid", bundle("cards", "3"));
        idle();
        // logError wraps its message in Trackers$NonFatalException; the bundle variant first
        // stores each entry as a quoted custom key.
        List<String> crashlytics = logs("Crashlytics");
        assertEquals(Arrays.asList("log hand dealt", "setCustomKey round=2", "setCustomKey speed=0.5f",
                "setCustomKey deck=\"classic\"", "recordException com.brasavo.rummy.analytics.Trackers$NonFatalException: no cards",
                "setCustomKey meld=\"3+4\"", "recordException com.brasavo.rummy.analytics.Trackers$NonFatalException: bad meld"),
                crashlytics);
        assertTrue(logs("AppsFlyer").contains("logEvent meld_laid {cards=3}"));
        assertTrue(logs("FirebaseAnalytics").contains("logEvent meld_laid {cards=3}"));
        // Trackers is set up once with the application: one more AppsFlyer init than Analytics' own.
        assertEquals(2, Collections.frequency(logs("AppsFlyer"), "init devKey: YOUR_APPSFLYER_DEV_KEY"));

        JNITrackers.crash();
        assertThrows(RuntimeException.class, GameRun::idle);
    }

    /**
     * Records each callback in the order it arrives, so a test can check both which callback came
     * and how often.
     */
    private static class Listener implements RemoteConfig.OnCompleteListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void didLoad() { calls.add("didLoad"); }

        @Override
        public void error(String error) { calls.add("error " + error); }
    }

    @Test
    public void remoteConfigFetchesAndAnswers() {
        launch();
        Map<String, String> server = new HashMap<>();
        server.put("show_ad_on_start", "2.9");
        server.put("greeting", "hello");
        FirebaseRemoteConfig.setServerValues(server);
        Listener listener = new Listener();
        // Before setup() has fetched anything, getIntValue returns the caller's default.
        assertEquals(7, RemoteConfig.getIntValue("show_ad_on_start", 7));

        RemoteConfig.setup(3600, listener);
        idle();
        assertEquals(Collections.singletonList("didLoad"), listener.calls);
        assertEquals("hello", RemoteConfig.getStringValue("greeting"));
        // The server value "2.9" reads back as the integer 2.
        assertEquals(2, RemoteConfig.getIntValue("show_ad_on_start", 7));
        // An absent key gives the caller's default for ints and an empty string for strings.
        assertEquals(7, RemoteConfig.getIntValue("missing", 7));
        assertEquals("", RemoteConfig.getStringValue("missing"));
    }

    @Test
    public void remoteConfigReportsFetchFailure() {
        // No server values are set here, so the fetch fails, and the listener gets exactly one
        // error call with the failure text.
        launch();
        Listener listener = new Listener();
        RemoteConfig.setup(3600, listener);
        idle();
        assertEquals(Collections.singletonList("error Fetch failed: the Remote Config server is not reachable."), listener.calls);
    }

    @Test
    public void logLevelsReachTheirDestinations() {
        launch();
        // Verbose is dropped everywhere. Debug reaches logcat and the game console but not
        // Crashlytics. Info and warn reach all three, with Crashlytics and the console getting
        // "tag: [LEVEL] message".
        Log.v("Game", "verbose");
        Log.d("Game", "debug");
        Log.i("Game", "info");
        Log.w("Game", "warn");
        assertEquals(Arrays.asList("debug", "info", "warn"), logs("Game"));
        assertEquals(Arrays.asList("log Game: [INFO] info", "log Game: [WARN] warn"), logs("Crashlytics"));
        assertEquals(Arrays.asList("Log.logToCocosConsole(Game: [DEBUG] debug)", "Log.logToCocosConsole(Game: [INFO] info)",
                "Log.logToCocosConsole(Game: [WARN] warn)"), nativeCalls("Log."));
    }

    @Test
    public void errorReportsWithParametersAndTheExceptionsOwnWin() {
        launch();
        Map<String, Object> own = new HashMap<>();
        own.put("hand", "exception");
        Map<String, Object> callers = new HashMap<>();
        callers.put("hand", "caller");
        // Both maps carry "hand", and the exception's own value wins. Its parameters are appended
        // to the message, and Crashlytics gets the custom key, then the exception, then the error
        // log line.
        Log.e("Game", new RummyException("bad hand", own, null), callers, true);
        assertEquals(Collections.singletonList("bad hand params: {hand=exception}"), logs("Game"));
        assertEquals(Arrays.asList("setCustomKey hand=\"exception\"",
                "recordException com.brasavo.rummy.RummyException: bad hand params: {hand=exception}",
                "log Game: [ERROR] bad hand params: {hand=exception}"), logs("Crashlytics"));
    }

    @Test
    public void longMessagesAreSplitIntoChunks() {
        launch();
        StringBuilder message = new StringBuilder();
        // The letters cycle a to z, so a dropped or repeated character at a chunk boundary would
        // break the join check.
        for (int i = 0; i < 2500; i++) message.append((char) ('a' + i % 26));
        Log.d("Game", message.toString());
        List<String> chunks = logs("Game");
        // 2500 characters come out as chunks of 1000, 1000 and 500.
        assertEquals(Arrays.asList(1000, 1000, 500), Arrays.asList(chunks.get(0).length(), chunks.get(1).length(), chunks.get(2).length()));
        assertEquals(message.toString(), String.join("", chunks));
    }
}
