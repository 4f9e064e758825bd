package com.brasavo.rummy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.brasavo.rummy.ads.AdsBridge;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.taltator.addapptr.consent.CMPGoogle;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import nativegame.NativeGame;

/**
 * Starts the program as the device and the native game do: the launcher activity under the
 * manifest's application, taken to resumed, then the native game's start-up call.
 */
public abstract class GameRun {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void newProcess() {
        // Runs before every test so each one starts as a new process would; these classes keep
        // their state in statics, which would otherwise carry over between tests in one JVM.
        NativeGame.reset();
        FirebaseRemoteConfig.reset();
        GoogleSignIn.setSignedInPlayer(null);
        Games.reset();
        CMPGoogle.setLoadError(null);
    }

    /** Launches AppActivity to resumed and runs the main looper. */
    protected AppActivity launch() {
        // setup() takes the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Work posted to the main looper waits until the looper is idled; without this, posted
        // start-up work has not run yet when the test checks.
        idle();
        return activity;
    }

    /** Launches, then makes the native game's start-up call AdsBridge.initialize(). */
    protected AppActivity start() {
        launch();
        AdsBridge.initialize();
        idle();
        return activity;
    }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The first view in the tree below root, root included, that matches; null when none does. */
    protected static View find(View root, Predicate<View> match) {
        // Depth-first in child order, with root tested before its children, so the first match in
        // that walk wins.
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The logcat messages under the tag, in order. */
    protected static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** The calls into native code whose text starts with the prefix, in order. */
    protected static List<String> nativeCalls(String prefix) {
        return NativeGame.calls().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }
}
