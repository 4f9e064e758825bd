package com.brasavo.rummy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import nativegame.NativeGame;

/**
 * The program's start (README): launches it and prints its logcat lines and its calls into
 * native code.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends GameRun {
    @Test
    public void programStarts() {
        start();
        System.out.println("== Logcat ==");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Log priorities run from VERBOSE (2) to ASSERT (7), so type - 2 picks one letter
            // each: 2 gives V, 7 gives A.
            System.out.println("VDIWEA".charAt(item.type - 2) + " " + item.tag + ": " + item.msg);
        }
        System.out.println("== Calls into native code ==");
        NativeGame.calls().forEach(System.out::println);
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isResumed() ? " resumed" : " not resumed")
                + " under " + RummyApplication.getInstance().getClass().getSimpleName() + " ==");
    }
}
