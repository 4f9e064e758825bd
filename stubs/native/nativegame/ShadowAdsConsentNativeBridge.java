// Native game stand-in: answers com.brasavo.rummy.ads.AdsConsentNativeBridge's native methods.
package nativegame;

import com.brasavo.rummy.ads.AdsConsentNativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdsConsentNativeBridge.class)
public class ShadowAdsConsentNativeBridge {
    @Implementation
    protected static void managedConsentNeedsUserInterface() {
        NativeGame.record("AdsConsentNativeBridge.managedConsentNeedsUserInterface()");
    }

    @Implementation
    protected static void managedConsentCMPFinished(int newState) {
        NativeGame.record("AdsConsentNativeBridge.managedConsentCMPFinished(" + newState + ")");
    }

    @Implementation
    protected static void managedConsentCMPFailedToLoad(String errorMessage) {
        NativeGame.record("AdsConsentNativeBridge.managedConsentCMPFailedToLoad(" + errorMessage + ")");
    }

    @Implementation
    protected static void managedConsentCMPFailedToShow(String errorMessage) {
        NativeGame.record("AdsConsentNativeBridge.managedConsentCMPFailedToShow(" + errorMessage + ")");
    }
}
