// Native game stand-in: answers com.brasavo.rummy.NativeInterface's native methods.
package nativegame;

import com.brasavo.rummy.NativeInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeInterface.class)
public class ShadowNativeInterface {
    @Implementation
    protected static void sendMailCallback(int result, String error) {
        NativeGame.record("NativeInterface.sendMailCallback(" + result + ", " + error + ")");
    }

    @Implementation
    protected static void onClickBackButton() { NativeGame.record("NativeInterface.onClickBackButton()"); }

    @Implementation
    protected static void layoutDidUpdateListenerCallback() {
        NativeGame.record("NativeInterface.layoutDidUpdateListenerCallback()");
    }

    @Implementation
    protected static void openEditBoxCallback(String text) {
        NativeGame.record("NativeInterface.openEditBoxCallback(" + text + ")");
    }

    @Implementation
    protected static boolean aatkitIsDisabled() {
        NativeGame.record("NativeInterface.aatkitIsDisabled()");
        return NativeGame.aatkitIsDisabled;
    }

    @Implementation
    protected static int aatkitTestMode() {
        NativeGame.record("NativeInterface.aatkitTestMode()");
        return NativeGame.aatkitTestMode;
    }
}
