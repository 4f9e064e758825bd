// Native game stand-in: answers com.brasavo.rummy.ads.JNIAdsCallbacks's native methods.
package nativegame;

import com.brasavo.rummy.ads.JNIAdsCallbacks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNIAdsCallbacks.class)
public class ShadowJNIAdsCallbacks {
    @Implementation
    protected static void startFullscreenResume(boolean adWasShown) { NativeGame.record("JNIAdsCallbacks.startFullscreenResume(" + adWasShown + ")"); }

    @Implementation
    protected static void fullscreenResume(boolean adWasShown) { NativeGame.record("JNIAdsCallbacks.fullscreenResume(" + adWasShown + ")"); }

    @Implementation
    protected static void adsEnabled(boolean enabled) { NativeGame.record("JNIAdsCallbacks.adsEnabled(" + enabled + ")"); }

    @Implementation
    protected static void consentDidFinishedCallback(boolean onlyAccepted) {
        NativeGame.record("JNIAdsCallbacks.consentDidFinishedCallback(" + onlyAccepted + ")");
    }
}
