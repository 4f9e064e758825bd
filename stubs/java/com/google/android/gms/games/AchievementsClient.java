// Stand-in for Play Games services' achievements client (not rebuilt here): reads and unlocks the
// in-memory achievements; the achievements screen is a plain intent.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class AchievementsClient {
    /** Status of a request for an achievement that the game does not define. */
    public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    AchievementsClient() { }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Task.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(Games.achievements.values()))));
    }

    public Task<Void> unlockImmediate(String id) {
        Achievement achievement = Games.achievements.get(id);
        if (achievement == null) {
            return Task.forException(new ApiException(STATUS_ACHIEVEMENT_UNKNOWN, "Unknown achievement " + id));
        }
        Games.achievements.put(id, new Achievement(id, achievement.getName(), Achievement.STATE_UNLOCKED));
        return Task.forResult(null);
    }

    public Task<Intent> getAchievementsIntent() { return Task.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS)); }
}
