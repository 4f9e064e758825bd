// Native game stand-in: answers com.brasavo.rummy.JNICallbacks's native methods.
package nativegame;

import com.brasavo.rummy.JNICallbacks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(JNICallbacks.class)
public class ShadowJNICallbacks {
    @Implementation
    protected static void callback(int callbackId) { NativeGame.record("JNICallbacks.callback(" + callbackId + ")"); }

    @Implementation
    protected static void callbackBoolean(boolean value, int callbackId) {
        NativeGame.record("JNICallbacks.callbackBoolean(" + value + ", " + callbackId + ")");
    }

    @Implementation
    protected static void callbackString(String value, int callbackId) {
        NativeGame.record("JNICallbacks.callbackString(" + value + ", " + callbackId + ")");
    }

    @Implementation
    protected static void callbackIntString(int result, String error, int callbackId) {
        NativeGame.record("JNICallbacks.callbackIntString(" + result + ", " + error + ", " + callbackId + ")");
    }

    @Implementation
    protected static void callbackArrayOfStrings(Object[] array, int callbackId) {
        NativeGame.record("JNICallbacks.callbackArrayOfStrings(" + Arrays.toString(array) + ", " + callbackId + ")");
    }

    @Implementation
    protected static boolean aatkitIsDisabled() {
        NativeGame.record("JNICallbacks.aatkitIsDisabled()");
        return NativeGame.aatkitIsDisabled;
    }

    @Implementation
    protected static int aatkitTestMode() {
        NativeGame.record("JNICallbacks.aatkitTestMode()");
        return NativeGame.aatkitTestMode;
    }
}
