/*
 * Exercises the ad and consent bridges that the native game calls, on an activity that GameRun's
 * launch() or start() brings to resumed. Each test drives AdsBridge or AdsConsentNativeBridge and
 * then runs the main looper with idle(), because the bridges post their work. Only after that does
 * it check three records: logcat messages per tag, calls into native code, and the view tree or
 * the latest dialog. Banner checks find the banner by its nonzero minimum height, and fullscreen
 * ads are closed by clicking the first button in the latest dialog, so these helpers depend on
 * those layout details.
 */
package com.brasavo.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brasavo.rummy.ads.AdsBridge;
import com.brasavo.rummy.ads.AdsConsentNativeBridge;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.consent.CMPGoogle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import nativegame.NativeGame;

/** The native game's ad and consent calls through AdsBridge and AdsConsentNativeBridge. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends GameRun {

    /**
     * Gives the first AATKit log line beginning with "init ", or null when AATKit was never
     * initialised; initializeSkipsTheAdSdkWhenDisabled relies on that null.
     */
    private static String aatkitInit() {
        return logs("AATKit").stream().filter(m -> m.startsWith("init ")).findFirst().orElse(null);
    }

    /** The banner placement's view: the FrameLayout with a minimum size that holds the placeholder ad. */
    private View banner() {
        // The search starts at the decor view, so a banner that is detached from the window is not
        // found; the tests read null as "no banner on screen".
        return find(activity.getWindow().getDecorView(), v -> v instanceof FrameLayout && v.getMinimumHeight() > 0);
    }

    private static void closeFullscreenAd() {
        // The latest dialog is taken to be the fullscreen ad, and the assert stops the helper from
        // clicking inside a dialog that has already closed.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // Walks from the content view to its first child and then expects a Button as that child's
        // first child; a change to the ad's layout breaks this cast.
        ViewGroup content = (ViewGroup) ((ViewGroup) ad.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        ((Button) content.getChildAt(0)).performClick();
        // The click's finished callback is posted, so the looper must run before callers look at
        // native calls.
        idle();
    }

    @Test
    public void initializeMakesAdsWithProductionAccount() {
        // start() both launches the activity and makes the native start-up call, so the ads object
        // exists and is initialised before these checks.
        start();
        assertNotNull(RummyApplication.getInstance().getAds());
        assertTrue(RummyApplication.getInstance().getAds().isInitialized());
        // Passes the log line itself as the failure message, so a mismatch shows the real init
        // text; with NativeGame's reset values the production setup reports no test account.
        assertTrue(aatkitInit(), aatkitInit().contains("testModeAccountId=none, consentRequired=true, useGeoLocation=false"));
        // On a default-size screen, exactly three placements are created in this order: the two
        // fullscreen placements, then the small 320x53 sticky banner.
        assertEquals(Arrays.asList("createFullscreenPlacement Rummy_Fullscreen_Start",
                "createFullscreenPlacement Rummy_Fullscreen_GameResult_Continue",
                "createStickyBannerPlacement Rummy_Banner_Small Banner320x53"),
                logs("AATKit").stream().filter(m -> m.startsWith("create")).collect(java.util.stream.Collectors.toList()));
        // Initialisation asks native whether ads are disabled before asking for the test mode, and
        // makes no other aatkit calls.
        assertEquals(Arrays.asList("NativeInterface.aatkitIsDisabled()", "NativeInterface.aatkitTestMode()"), nativeCalls("NativeInterface.aatkit"));
        // The resume that came before initialisation was replayed: the banner is on the activity.
        assertNotNull(banner());
        // The start placement already reports ready right after start(), with no extra looper run.
        assertTrue(AdsBridge.isStartFullscreenAdReady());
    }

    @Test
    public void initializeUsesTestAccountFromZero() {
        // Zero counts as a real test account id, not as "off". The trailing comma in the expected
        // text keeps a longer id such as 01 from passing.
        NativeGame.aatkitTestMode = 0;
        start();
        assertTrue(aatkitInit(), aatkitInit().contains("testModeAccountId=0,"));
    }

    @Test
    public void initializeSkipsTheAdSdkWhenDisabled() {
        // With the disabled flag, the ads object is still created but never initialised, no AATKit
        // init line appears, and the start ad is never ready.
        NativeGame.aatkitIsDisabled = true;
        start();
        assertNotNull(RummyApplication.getInstance().getAds());
        assertFalse(RummyApplication.getInstance().getAds().isInitialized());
        assertNull(aatkitInit());
        assertFalse(AdsBridge.isStartFullscreenAdReady());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void largeScreensGetTheLargeBanner() {
        start();
        assertTrue(logs("AATKit").contains("createStickyBannerPlacement Rummy_Banner_Large Banner768x90"));
        // The banner's minimum size is the dp size times the density, truncated by the int cast;
        // at density 2.0 that gives 1536 by 180.
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (768 * density), banner().getMinimumWidth());
        assertEquals((int) (90 * density), banner().getMinimumHeight());
    }

    @Test
    public void setAdsEnabledMovesPlacementsThenTellsNative() {
        // Disabling ads removes the banner, tells native false exactly once, and answers a game ad
        // request with finished(false) at once, without showing a dialog.
        start();
        AdsBridge.setAdsEnabled(false);
        idle();
        assertEquals(Collections.singletonList("AdsBridge.onAdsEnabled(false)"), nativeCalls("AdsBridge.onAdsEnabled"));
        assertNull(banner());
        AdsBridge.showGameFullscreenAd();
        idle();
        assertEquals(Collections.singletonList("AdsBridge.onGameFullscreenAdFinished(false)"), nativeCalls("AdsBridge.onGame"));

        // Enabling again restores the banner and sends a second notification, so get(1) is the
        // true call.
        AdsBridge.setAdsEnabled(true);
        idle();
        assertNotNull(banner());
        assertEquals("AdsBridge.onAdsEnabled(true)", nativeCalls("AdsBridge.onAdsEnabled").get(1));
    }

    @Test
    public void bannerComesBackOnTheNewActivityWhenAdsAreEnabledAgain() {
        start();
        AdsBridge.setAdsEnabled(false);
        idle();
        controller.pause().stop().destroy();
        launch();
        assertNull(banner());
        AdsBridge.setAdsEnabled(true);
        idle();
        assertSame(activity.findViewById(android.R.id.content), banner().getParent());
    }

    @Test
    public void startAdShownAndFinishedAfterClose() {
        // Native hears nothing while the start ad is on screen; finished(true) arrives only after
        // the ad's close button is clicked.
        start();
        AdsBridge.showStartFullscreenAd();
        idle();
        assertEquals(Collections.emptyList(), nativeCalls("AdsBridge.onStart"));
        closeFullscreenAd();
        assertEquals(Collections.singletonList("AdsBridge.onStartFullscreenAdFinished(true)"), nativeCalls("AdsBridge.onStart"));
    }

    @Test
    public void startAdFollowsRemoteConfig() {
        // With show_ad_on_start set to "1", the start ad request is answered finished(false)
        // without a dialog, and the fetch logs rc_data_fetched with empty parameters.
        FirebaseRemoteConfig.setServerValues(Collections.singletonMap("show_ad_on_start", "1"));
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        start();
        AdsBridge.showStartFullscreenAd();
        idle();
        assertEquals(Collections.singletonList("AdsBridge.onStartFullscreenAdFinished(false)"), nativeCalls("AdsBridge.onStart"));
        assertTrue(logs("FirebaseAnalytics").contains("logEvent rc_data_fetched {}"));

        // After the value changes to "2" and is activated, the same call shows the ad, and
        // finished(true) follows the close as the second start call.
        FirebaseRemoteConfig.setServerValues(Collections.singletonMap("show_ad_on_start", "2"));
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        AdsBridge.showStartFullscreenAd();
        idle();
        closeFullscreenAd();
        assertEquals("AdsBridge.onStartFullscreenAdFinished(true)", nativeCalls("AdsBridge.onStart").get(1));
    }

    @Test
    public void gameAdShownAndRevenueTracked() {
        start();
        // The impression price 2.5 is reported as 0.0025 EUR, which is 2.5 divided by 1000. It
        // goes to both the AppsFlyer ad revenue log and the Firebase ad_impression event, under
        // the game-result placement name.
        AATKit.setImpressionPrice(2.5);
        AdsBridge.showGameFullscreenAd();
        idle();
        closeFullscreenAd();
        assertEquals(Collections.singletonList("AdsBridge.onGameFullscreenAdFinished(true)"), nativeCalls("AdsBridge.onGame"));
        assertTrue(logs("AppsFlyerAdRevenue").contains("logAdRevenue AATKitStandIn customMediation EUR 0.0025 "
                + "{ad_unit=Rummy_Fullscreen_GameResult_Continue, ad_type=interstitial, placement=Rummy_Fullscreen_GameResult_Continue}"));
        assertTrue(logs("FirebaseAnalytics").contains("logEvent ad_impression {ad_format=interstitial, ad_platform=customMediation, "
                + "ad_source=AATKitStandIn, ad_unit_name=Rummy_Fullscreen_GameResult_Continue, currency=EUR, value=0.0025}"));
    }

    @Test
    public void bannerDetachesOnPauseAndReattachesOnResume() {
        start();
        View banner = banner();
        assertSame(activity.findViewById(android.R.id.content), banner.getParent());
        // Pausing removes the banner from its parent at once, while the looper has not run.
        controller.pause();
        assertNull(banner.getParent());
        controller.resume();
        // Reattaching on resume is posted, so idle() must run before the parent is checked.
        idle();
        assertSame(activity.findViewById(android.R.id.content), banner.getParent());
    }

    @Test
    public void bannerPositionSizeAlignmentAndHiding() {
        start();
        View banner = banner();
        int[] location = new int[2];
        banner.getLocationInWindow(location);
        // The reported position equals the banner's location in the window, and the reported size
        // equals the view's laid-out width and height.
        assertEquals(new Point(location[0], location[1]), AdsBridge.getBannerAdPosition());
        assertEquals(new Size(banner.getWidth(), banner.getHeight()), AdsBridge.getBannerAdSize());
        // The default placement is bottom right.
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        // Alignment (2, 1) moves the banner to bottom centre; the change is posted, hence idle().
        AdsBridge.setBannerAdScreenAlignment(2, 1);
        idle();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        // Hiding uses INVISIBLE rather than GONE, so the banner keeps its place in the layout.
        AdsBridge.setBannerAdHidden(true);
        idle();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        AdsBridge.setBannerAdHidden(false);
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    private static void answerConsent(int button) {
        // The consent form appears as the latest AlertDialog; the assert makes sure it is open
        // before the given button is clicked.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        form.getButton(button).performClick();
        idle();
    }

    @Test
    public void consentShownWhenNeededAndAnswered() {
        // Starting up makes exactly one consent call: it asks native whether consent needs a user
        // interface.
        start();
        assertEquals(Collections.singletonList("AdsConsentNativeBridge.managedConsentNeedsUserInterface()"),
                nativeCalls("AdsConsentNativeBridge"));
        AdsConsentNativeBridge.showIfNeeded();
        idle();
        answerConsent(AlertDialog.BUTTON_POSITIVE);
        // A positive answer reaches native as managedConsentCMPFinished(3).
        assertEquals("AdsConsentNativeBridge.managedConsentCMPFinished(3)", nativeCalls("AdsConsentNativeBridge").get(1));

        // Answered: not needed any more, but edit shows it again.
        ShadowAlertDialog.reset();
        AdsConsentNativeBridge.showIfNeeded();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // edit() shows the form even after consent was answered, and a negative answer reports 1.
        AdsConsentNativeBridge.edit();
        idle();
        answerConsent(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("AdsConsentNativeBridge.managedConsentCMPFinished(1)", nativeCalls("AdsConsentNativeBridge").get(2));
    }

    @Test
    public void consentShownOnTheRecreatedActivity() {
        start();
        controller.pause().stop().destroy();
        launch();
        AdsConsentNativeBridge.edit();
        idle();
        // The dialog's context wraps the recreated activity, not the destroyed one.
        assertSame(activity, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
    }

    @Test
    public void consentRemindedOnlyAfterTheGivenDays() {
        start();
        // Right after an answer, a 30-day reminder shows nothing, while 0 days shows the form
        // again; both answers reach native in order, as 1 then 3.
        AdsConsentNativeBridge.showRemindIfNeeded(30);
        idle();
        answerConsent(AlertDialog.BUTTON_NEGATIVE);
        ShadowAlertDialog.reset();
        AdsConsentNativeBridge.showRemindIfNeeded(30);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AdsConsentNativeBridge.showRemindIfNeeded(0);
        idle();
        answerConsent(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("AdsConsentNativeBridge.managedConsentCMPFinished(1)", "AdsConsentNativeBridge.managedConsentCMPFinished(3)"),
                nativeCalls("AdsConsentNativeBridge.managedConsentCMPFinished"));
    }

    @Test
    public void consentLoadAndShowFailuresReachNative() {
        start();
        // With a load error set, reload reports the failure text to native, and edit then reports
        // that it cannot show because nothing is loaded.
        CMPGoogle.setLoadError("offline");
        AdsConsentNativeBridge.reload();
        idle();
        AdsConsentNativeBridge.edit();
        idle();
        assertEquals(Arrays.asList("AdsConsentNativeBridge.managedConsentCMPFailedToLoad(offline)",
                "AdsConsentNativeBridge.managedConsentCMPFailedToShow(The CMP is not loaded.)"),
                nativeCalls("AdsConsentNativeBridge.managedConsentCMPFailed"));
    }
}
