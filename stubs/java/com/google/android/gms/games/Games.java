// Stand-in for Play Games services (a sign-in and game service, not rebuilt here). The game's
// achievements are kept in memory, each with its state; only a test's own call defines them.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;

import java.util.LinkedHashMap;
import java.util.Map;

public class Games {
    static final Map<String, Achievement> achievements = new LinkedHashMap<>();

    /** For tests: defines one of the game's achievements, hidden until unlocked. */
    public static void defineAchievement(String id, String name) {
        achievements.put(id, new Achievement(id, name, Achievement.STATE_HIDDEN));
    }

    /** For tests: a game with no achievements defined. */
    public static void reset() { achievements.clear(); }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient();
    }
}
