package com.brasavo.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends GameRun {
    @Test
    public void programStarts() {
        launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof RummyApplication);
        assertEquals(activity, RummyApplication.getInstance().getAppActivity());
        assertTrue(activity.isResumed());
        assertEquals(Lifecycle.State.STARTED, activity.getLifecycle().getCurrentState());
        // Launch alone, before start(), already reports a layout update to native.
        assertTrue(nativeCalls("").contains("NativeInterface.layoutDidUpdateListenerCallback()"));
        assertNotNull(RummyApplication.getInstance().getGameService());
        // A silent sign-in is tried during start-up.
        assertTrue(logs("GooglePlayGamesServices").contains("signInSilently"));

        controller.pause().stop();
        assertEquals(Lifecycle.State.CREATED, activity.getLifecycle().getCurrentState());
        controller.destroy();
        assertEquals(Lifecycle.State.DESTROYED, activity.getLifecycle().getCurrentState());
        // Each lifecycle callback logs its name once under this tag, in this order.
        assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"), logs("AppActivity"));
        // Destroying the activity drops the game service.
        assertNull(RummyApplication.getInstance().getGameService());
    }
}
