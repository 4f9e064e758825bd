// Native game stand-in: answers com.brasavo.rummy.ads.JNIAdsCallbacks's native methods.
package nativegame;

import com.brasavo.rummy.ads.JNIAdsCallbacks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNIAdsCallbacks.class)
public class ShadowJNIAdsCallbacks {
    @Implementation
    protected static void startFullscreenResume(boolean b) { NativeGame.record("JNIAdsCallbacks.startFullscreenResume(" + b + ")"); }

    @Implementation
    protected static void fullscreenResume(boolean b) { NativeGame.record("JNIAdsCallbacks.fullscreenResume(" + b + ")"); }

    @Implementation
    protected static void adsEnabled(boolean b) { NativeGame.record("JNIAdsCallbacks.adsEnabled(" + b + ")"); }

    @Implementation
    protected static void consentDidFinishedCallback(boolean onlyAccepted) {
        NativeGame.record("JNIAdsCallbacks.consentDidFinishedCallback(" + onlyAccepted + ")");
    }
}
