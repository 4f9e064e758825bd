/*
 * Declares JNI methods through which Java hands results back to native code, each tagged with the
 * caller's integer callback id, plus two native queries.
 */
package com.brasavo.rummy;

import androidx.annotation.Keep;

@Keep
public class JNICallbacks {

    public static native void callback(int callbackId);
    public static native void callbackBoolean(boolean value, int callbackId);
    public static native void callbackString(String value, int callbackId);
    public static native void callbackIntString(int result, String error, int callbackId);
    public static native void callbackArrayOfStrings(Object[] array, int callbackId);
    public static native boolean aatkitIsDisabled();
    public static native int aatkitTestMode();
}
