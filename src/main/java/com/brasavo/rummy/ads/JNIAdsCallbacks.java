/*
 * Declares static native entry points implemented outside Java. The library that implements them
 * must be loaded before any call, or UnsatisfiedLinkError is thrown.
 */
package com.brasavo.rummy.ads;

public class JNIAdsCallbacks {
    public static native void startFullscreenResume(boolean adWasShown);
    public static native void fullscreenResume(boolean adWasShown);
    public static native void adsEnabled(boolean enabled);

    public static native void consentDidFinishedCallback(boolean onlyAccepted);
}
