// Native game stand-in: answers com.brasavo.rummy.ads.AdsBridge's native methods.
package nativegame;

import com.brasavo.rummy.ads.AdsBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdsBridge.class)
public class ShadowAdsBridge {
    @Implementation
    protected static void onAdsEnabled(boolean enabled) { NativeGame.record("AdsBridge.onAdsEnabled(" + enabled + ")"); }

    @Implementation
    protected static void onStartFullscreenAdFinished(boolean adWasShown) {
        NativeGame.record("AdsBridge.onStartFullscreenAdFinished(" + adWasShown + ")");
    }

    @Implementation
    protected static void onGameFullscreenAdFinished(boolean adWasShown) {
        NativeGame.record("AdsBridge.onGameFullscreenAdFinished(" + adWasShown + ")");
    }
}
