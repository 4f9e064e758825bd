/*
 * Exposes static methods that look up the RummyApplication singleton on each call and forward to
 * its NativeInterface, its ads object or its own screenRotate. MAIL_OK and MAIL_FAILED are the
 * result codes that sendMail passes to sendMailCallback.
 */
package com.brasavo.rummy;

import androidx.annotation.Keep;

import com.brasavo.rummy.ads.Ads;

@Keep
public class NativeInterfaceWrapper {
    private static final String TAG = "NativeInterfaceWrapper";
// Constants
    public static final int MAIL_OK = 0;
    public static final int MAIL_FAILED = 1;

    public static String appVersionAND() {
        return RummyApplication.getInstance().getNativeInterface().appVersionAND();
    }

    public static String aatkitVersionAND() {
        Ads ads = RummyApplication.getInstance().getAds();
        if (ads == null)
            return "<none>";
        else
            return ads.getVersion();
    }

    public static String deviceInfoAND() {
        return RummyApplication.getInstance().getNativeInterface().deviceInfoAND();
    }

    public static void screenRotate(boolean isOriginLandscape) {
        RummyApplication.getInstance().screenRotate(isOriginLandscape);
    }

    public static boolean canOpenAND(String protocol) {
        return RummyApplication.getInstance().getNativeInterface().canOpenAND(protocol);
    }

    public static String rateThisGameLink() {
        return RummyApplication.getInstance().getNativeInterface().rateThisGameLink();
    }

    public static String getMoreGamesLink() {
        return RummyApplication.getInstance().getNativeInterface().getMoreGamesLink();
    }

    public static void sendMail(String adress, String subject, String body) {
        RummyApplication.getInstance().getNativeInterface().sendMail(adress, subject, body);
    }

    public static void openEditBox(final String title, final String message, final String text, final int maxChars) {
        RummyApplication.getInstance().getNativeInterface().openEditBox(title, message, text, maxChars);
    }
}
