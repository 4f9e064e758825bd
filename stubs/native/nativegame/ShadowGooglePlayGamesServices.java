// Native game stand-in: answers com.brasavo.rummy.GooglePlayGamesServices's native methods.
package nativegame;

import com.brasavo.rummy.GooglePlayGamesServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(GooglePlayGamesServices.class)
public class ShadowGooglePlayGamesServices {
    @Implementation
    protected static void gpgAchievementUpdate(Object[] achievements) {
        NativeGame.record("GooglePlayGamesServices.gpgAchievementUpdate(" + Arrays.toString(achievements) + ")");
    }

    @Implementation
    protected static void gpgUnlockAchievements(boolean success) {
        NativeGame.record("GooglePlayGamesServices.gpgUnlockAchievements(" + success + ")");
    }

    @Implementation
    protected static void gpgUnlockAchievement(boolean success) {
        NativeGame.record("GooglePlayGamesServices.gpgUnlockAchievement(" + success + ")");
    }

    @Implementation
    protected static void gpgLogin(boolean success) { NativeGame.record("GooglePlayGamesServices.gpgLogin(" + success + ")"); }
}
