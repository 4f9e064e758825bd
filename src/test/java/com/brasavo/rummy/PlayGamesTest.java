package com.brasavo.rummy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

/** The native game's Play Games calls through RummyApplication.getGameService(). */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest extends GameRun {
    /**
     * Request code the sign-in intent is started with; results are fed back under it below.
     */
    private static final int RC_SIGN_IN = 514454497;

    private static GooglePlayGamesServices games() { return RummyApplication.getInstance().getGameService(); }

    @Test
    public void loginSignedInSetsThePlayer() {
        // Set before launch so the silent sign-in at start-up already finds the player.
        GoogleSignIn.setSignedInPlayer("player-1");
        launch();
        // The id passed in comes back as the callback's second argument.
        games().login(5);
        idle();
        assertEquals(Collections.singletonList("JNICallbacks.callbackBoolean(true, 5)"), nativeCalls("JNICallbacks"));
        assertEquals("player-1", games().currentPlayerId());
    }

    @Test
    public void loginSignedOutFailsThenOpensSignInWhoseResultSetsThePlayer() {
        launch();
        // Signed out, the callback reports false first and then the sign-in screen is started for
        // a result.
        games().login(6);
        idle();
        assertEquals(Collections.singletonList("JNICallbacks.callbackBoolean(false, 6)"), nativeCalls("JNICallbacks"));
        // No player is the empty string, not null.
        assertEquals("", games().currentPlayerId());
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RC_SIGN_IN, signIn.requestCode);

        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "player-2"));
        assertEquals("player-2", games().currentPlayerId());
    }

    @Test
    public void cancelledSignInKeepsThePlayerId() {
        GoogleSignIn.setSignedInPlayer("player-1");
        launch();
        // A cancelled result with no data leaves the current player as it was.
        games().onActivityResult(RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertEquals("player-1", games().currentPlayerId());
    }

    @Test
    public void achievementsListsTheUnlockedOnes() {
        Games.defineAchievement("ach_first_win", "First win");
        Games.defineAchievement("ach_ten_wins", "Ten wins");
        launch();
        // Before sign-in the list comes back empty rather than as a failure.
        games().getAchievements(1);
        idle();
        GoogleSignIn.setSignedInPlayer("player-1");
        games().unlockAchievements(new String[]{"ach_first_win"}, 2);
        idle();
        games().getAchievements(3);
        idle();
        assertEquals(Arrays.asList("JNICallbacks.callbackArrayOfStrings([], 1)", "JNICallbacks.callbackBoolean(true, 2)",
                "JNICallbacks.callbackArrayOfStrings([ach_first_win], 3)"), nativeCalls("JNICallbacks"));
    }

    @Test
    public void unlockingStopsAtTheFirstFailureAndNeedsAPlayer() {
        Games.defineAchievement("ach_first_win", "First win");
        Games.defineAchievement("ach_ten_wins", "Ten wins");
        launch();
        games().unlockAchievements(new String[]{"ach_first_win"}, 1);
        idle();
        GoogleSignIn.setSignedInPlayer("player-1");
        // ach_unknown fails, so ach_ten_wins after it is never unlocked, while ach_first_win
        // before it stays unlocked.
        games().unlockAchievements(new String[]{"ach_first_win", "ach_unknown", "ach_ten_wins"}, 2);
        idle();
        games().getAchievements(3);
        idle();
        assertEquals(Arrays.asList("JNICallbacks.callbackBoolean(false, 1)", "JNICallbacks.callbackBoolean(false, 2)",
                "JNICallbacks.callbackArrayOfStrings([ach_first_win], 3)"), nativeCalls("JNICallbacks"));
    }

    @Test
    public void showAchievementsOpensTheScreenOrSignIn() {
        launch();
        games().showAchievements();
        idle();
        assertEquals(RC_SIGN_IN, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        GoogleSignIn.setSignedInPlayer("player-1");
        games().showAchievements();
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // 9003 is the request code of the achievements screen; signed out, sign-in is started
        // instead.
        assertEquals(9003, screen.requestCode);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", screen.intent.getAction());
    }

    @Test
    public void resumeRefreshesThePlayer() {
        launch();
        GoogleSignIn.setSignedInPlayer("player-1");
        // Each resume reads the signed-in player again, so a sign-out shows as an empty id.
        controller.pause().resume();
        idle();
        assertEquals("player-1", games().currentPlayerId());
        GoogleSignIn.setSignedInPlayer(null);
        controller.pause().resume();
        idle();
        assertEquals("", games().currentPlayerId());
    }
}
