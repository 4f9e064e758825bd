/*
 * Wraps the AATKit ad SDK for the game. It configures the SDK, creates one banner placement and
 * several fullscreen placements, attaches the banner view to the resumed activity, and reports
 * outcomes back to native code through the static native methods. The lifecycle calls drive the
 * shared state: onResume records the activity and restarts auto-reload, and onPause stops
 * auto-reload and detaches the banner. Placement ids start at -1 and are created on first need.
 * The flags mGameFullscreen and mStartFullscreen tell aatkitResumeAfterAd which native callback to
 * fire when an ad closes.
 */
package com.brasavo.rummy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.AATKitConfiguration;
import com.taltator.addapptr.AATKitReward;
import com.taltator.addapptr.AATKitRuntimeConfiguration;
import com.taltator.addapptr.BannerPlacementLayout;
import com.taltator.addapptr.ManagedConsent;
import com.taltator.addapptr.PlacementSize;
import com.taltator.addapptr.ad.VASTAdData;
import com.taltator.addapptr.consent.CMPGoogle;

/**
 * Registered as the SDK delegate in initialize and as the consent delegate in onActivityReady. Of
 * the ad callbacks only aatkitResumeAfterAd acts; the consent callbacks forward status to native
 * code.
 */
public class AATKitController implements AATKit.Delegate, ManagedConsent.ManagedConsentDelegate {
    private static final String TAG = AATKitController.class.getName();

    /**
     * Alignment codes that native code passes to setBannerPositionAlign. Only ALIGN_CENTER as the
     * horizontal value changes the layout; any other value places the banner at the bottom right.
     */
    public static int ALIGN_TOP = 0;
    public static int ALIGN_CENTER = 1;
    public static int ALIGN_BOTTOM = 2;
    public static int ALIGN_LEFT = 3;
    public static int ALIGN_RIGHT = 4;

    /**
     * Horizontal and vertical alignment codes, set to right and bottom by initialize.
     */
    private int mScreenH;
    private int mScreenV;
    /**
     * Placement ids returned by AATKit.createPlacement, where -1 means not created yet. showAds
     * creates the first three, and showFullscreenIfReadyInternal creates mFullscreenSupport on
     * first use.
     */
    private int mBanner = -1;
    private int mFullscreen = -1;
    private int mFullscreenStart = -1;
    private int mFullscreenSupport = -1;
    /**
     * Attempts made in the current support-ad sequence. showFullscreenIfReady resets it, and the
     * sequence stops after 20.
     */
    private int mSupportCallsCount = 0;

    private Application mApplication;
    private Activity mBannerActivity = null;
    /**
     * True while a support-ad retry chain is pending, so a second showFullscreenIfReady call is
     * ignored instead of starting a parallel chain.
     */
    private boolean mIsTryingShowSupportFullscreen = false;

    /**
     * Banner size in pixels, computed by initialize from the dp size.
     */
    private Point mBannerSize = null;

    private ManagedConsent mManagedConsent;

    /**
     * Pixel margins, since setMargins takes pixels. x is used for the left and right sides only
     * when the banner is right-aligned; y is used for the top and bottom in both layouts.
     */
    private static final Point FRAME_MARGIN = new Point(25, 10);
    private final static float BANNER_FRAME_MARGIN = 0.0f;

    /**
     * Each flag is true only while the matching fullscreen ad is expected on screen, from the show
     * call until aatkitResumeAfterAd.
     */
    private boolean mStartFullscreen = false;
    private boolean mGameFullscreen = false;
    /**
     * Defaults to true, so the lifecycle methods already act before the first showAds call. They
     * still find no placements until showAds(true) has created them.
     */
    private boolean mShowAds = true;
    private boolean mBannerHidden = false;

    /**
     * Set by initialize. onActivityReady, onResume and onPause skip their SDK work until it is
     * true, and showAds creates no placements before then.
     */
    private boolean mInit = false;
    private boolean mIsShowingConsent = false;

    public AATKitController(Application app) {
        mApplication = app;
    }

    /**
     * Truncates toward zero. For example, 53 dp at density 2.625 gives 139.125, so the result is
     * 139 px.
     */
    public int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Consent is marked required here. The consent object itself is supplied later, when
     * onActivityReady passes it through AATKit.reconfigure, which only happens after mInit is set
     * below.
     */
    public void initialize() {
        mScreenH = ALIGN_RIGHT;
        mScreenV = ALIGN_BOTTOM;

        Point sizeDp = bannerSize();

        mBannerSize = new Point();
        mBannerSize.x = dpToPx(sizeDp.x);
        mBannerSize.y = dpToPx(sizeDp.y);

        final AATKitConfiguration configuration = new AATKitConfiguration(mApplication);
        configuration.setDelegate(this);
        configuration.setUseGeoLocation(false);
        configuration.setConsentRequired(true);
        mInit = true;

        int testMode = RummyApplication.getInstance().getNativeInterface().debugAATKitTestMode();
        // A negative value from the native debug setting leaves the configuration on the live
        // account. Zero or more is used as the test account id.
        if (testMode >= 0) {
            configuration.setTestModeAccountId(testMode);
        }

        configuration.setAlternativeBundleId("com.brasavo.rummy_free");
        configuration.setShouldReportUsingAlternativeBundleId(false);
        AATKit.init(configuration);

        final String keywords = "site:lite.games/games/romme/ Romme Rummy Karten spielen Kartenspiel lernen learn card game play free cards offline rummikub Mobile Android App";
        AATKit.setContentTargetingUrl(keywords);

        Log.d(TAG, "testMode " + testMode);
        Log.d(TAG, "initialize finished");
    }

    /**
     * Opens the consent editor on the app's current activity. It depends on onActivityReady having
     * already created mManagedConsent.
     */
    public void showGDPR() {
        Activity activity = RummyApplication.getInstance().getAppActivity();
        mManagedConsent.editConsent(activity);
    }

    public String version() {
        return AATKit.getFullVersion();
    }

    /**
     * Chooses the large size only when the shorter screen side is at least 768 dp, so rotation
     * does not change the choice. A 1080x2340 px screen at density 2.625 gives 411x891 dp; the
     * minimum is 411, so the result is 320x53. A 1600x2560 px screen at density 2 gives 800 dp, so
     * the result is 768x90.
     */
    public Point bannerSize() {
        Display display = ((WindowManager) mApplication.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float scaleFactor = mApplication.getApplicationContext().getResources().getDisplayMetrics().density;
        int heightInDip = (int) (metrics.heightPixels / scaleFactor);
        int widthInDip = (int) (metrics.widthPixels / scaleFactor);
        int screenInDip = Math.min(widthInDip, heightInDip);

        Point size = new Point();
        if (screenInDip >= 768) {
            size.x = 768;
            size.y = 90;
        } else {
            size.x = 320;
            size.y = 53;
        }

        return size;
    }

    /**
     * Each call builds fresh layout params, replacing those set in addBannerView. The vertical
     * gravity is bottom whatever vertical code was passed. The ad content inside the placement
     * view is centred.
     */
    private void updateBannerPositionAlign() {
        if (mShowAds) {
            if (mBanner >= 0) {
                AATKit.setPlacementContentGravity(mBanner, Gravity.CENTER);
                View view = AATKit.getPlacementView(mBanner);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // When centred, only vertical margins are applied, so there is no side inset.
                // Otherwise the banner is right-aligned with 25 px side margins.
                if (mScreenH == ALIGN_CENTER) {
                    lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    lp.setMargins(0, FRAME_MARGIN.y, 0, FRAME_MARGIN.y);
                } else  {
                    lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    lp.setMargins(FRAME_MARGIN.x, FRAME_MARGIN.y, FRAME_MARGIN.x, FRAME_MARGIN.y);
                }
                view.setLayoutParams(lp);
            }
        }
    }

    /**
     * The stored codes are applied again later whenever showAds or onResume call
     * updateBannerPositionAlign.
     */
    public void setBannerPositionAlign(int h, int v)
    {
        Log.d(TAG, "p setBannerPositionAlign H: " + h + " V: " + v);
        mScreenH = h;
        mScreenV = v;
        updateBannerPositionAlign();
    }

    /**
     * Uses INVISIBLE, so the hidden banner keeps its layout space. When ads are off the whole call
     * is ignored, including the stored flag.
     */
    public void setBannerHidden(boolean hidden)
    {
        Log.d(TAG, "setBannerHidden " + hidden);
        if (mShowAds) {
            mBannerHidden = hidden;
            // With no banner placement yet there is no view to change.
            View view = mBanner >= 0 ? AATKit.getPlacementView(mBanner) : null;
            if (view != null) {
                if (hidden) {
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
            updateBannerPositionAlign();
        }
    }

    /**
     * Creates the consent module only once, on the first call after initialize; later calls see
     * mManagedConsent set and do nothing. The CMP is bound to the activity passed in this first
     * call.
     */
    public void onActivityReady(Activity activity) {
        if (null == mManagedConsent) {
            if (mInit) {
                // Instantiate Consent Management Platform
                final CMPGoogle cmp = new CMPGoogle(activity);
                // Instantiate ManagedConsent module
                mManagedConsent = new ManagedConsent(cmp, mApplication, this);
                // ManagedConsent module created, pass it to AATKit
                final AATKitRuntimeConfiguration configuration = new AATKitRuntimeConfiguration();
                configuration.setConsent(mManagedConsent);
                AATKit.reconfigure(configuration);
            }
        }
    }

    /**
     * Each placement is created at most once, because an id is replaced only while it is negative;
     * later calls just restart or stop auto-reload. Calling with true before initialize falls into
     * the stopping branch, which finds no placements. The native side is told the new setting in
     * every case.
     */
    public void showAds(boolean show) {
        mShowAds = show;
        Log.d(TAG, "showAds " + show);
        if (show && mInit) {
            if (mBanner < 0) {
                mBanner = createBannerPlacement();
            }
            if (mFullscreen < 0) {
                mFullscreen = createFullscreenPlacement("Rummy_Fullscreen_GameResult_Continue");
            }
            if (mFullscreenStart < 0) {
                mFullscreenStart = createFullscreenPlacement("Rummy_Fullscreen_Start");
            }

            if (mBanner >= 0) {
                // The banner is attached only while an activity is resumed; otherwise the next
                // onResume attaches it.
                if (mBannerActivity != null) {
                    addBannerView(mBanner, mBannerActivity);
                }
                AATKit.startPlacementAutoReload(mBanner);
            }
            if (mFullscreen >= 0) {
                AATKit.startPlacementAutoReload(mFullscreen);
            }
            if (mFullscreenStart >= 0) {
                AATKit.startPlacementAutoReload(mFullscreenStart);
            }
            updateBannerPositionAlign();
        } else {
            // Disabling also detaches the banner view from its parent, so no empty banner stays on
            // screen.
            if (mBanner >= 0) {
                AATKit.stopPlacementAutoReload(mBanner);
                removePlacementView(mBanner);
            }
            if (mFullscreen >= 0) {
                AATKit.stopPlacementAutoReload(mFullscreen);
            }
            if (mFullscreenStart >= 0) {
                AATKit.stopPlacementAutoReload(mFullscreenStart);
            }
        }

        aatKitWrapperOnAdsEnabled(show);
    }

    public boolean isShowingGameFullscreen() {
        return mGameFullscreen;
    }

    public boolean isShowingStartFullscreen() {
        return mStartFullscreen;
    }

    /**
     * The flag is set before showPlacement, so that aatkitResumeAfterAd can recognise the game ad
     * when it closes. If no ad is shown, or ads are off, native code is resumed immediately;
     * otherwise the resume waits for aatkitResumeAfterAd.
     */
    public void gameFullscreenIfReady() {
        if (mShowAds) {
            mGameFullscreen = true;
            if (!AATKit.showPlacement(mFullscreen)) {
                // no ad. send notification
                aatKitWrapperFullscreenResume();
                mGameFullscreen = false;
            }
        } else {
            // disabled ads. send notification
            aatKitWrapperFullscreenResume();
        }
    }

    /**
     * Same pattern as gameFullscreenIfReady. Passing false marks this immediate path, unlike the
     * true that aatkitResumeAfterAd passes after a shown ad.
     */
    public void startFullscreenIfReady() {
        Log.d(TAG, "startFullscreenIfReady");
        if (mShowAds) {
            mStartFullscreen = true;
            if (!AATKit.showPlacement(mFullscreenStart)) {
                // no ad. send notification
                aatKitWrapperStartFullscreenResume(false);
                mStartFullscreen = false;
            }
        } else {
            // disabled ads. send notification
            aatKitWrapperStartFullscreenResume(false);
        }
    }

    /**
     * Ignored while a retry chain is pending. Otherwise it resets the attempt counter and starts a
     * new chain.
     */
    public void showFullscreenIfReady() {
        if (mIsTryingShowSupportFullscreen) {
            return;
        }
        mSupportCallsCount = 0;
        mIsTryingShowSupportFullscreen = true;
        showFullscreenIfReadyInternal();
    }

    /**
     * Delay in seconds; it is multiplied by 1000 below, giving 500 ms.
     */
    private static final float RETRY_INTERVAL = 0.5f;

    /**
     * A Handler built without a looper uses the calling thread's looper. The chain starts on the
     * main thread through AATKitWrapper, so every retry also runs there.
     */
    private void showFullscreenIfReadyAfterDelay(float delay) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                showFullscreenIfReadyInternal();
            }
        }, (long)(delay * 1000));
    }

    // retries showing the support fullscreen ad up to 20 times
    private void showFullscreenIfReadyInternal() {
        // On the first use, this call only creates the placement and starts auto-reload, so it
        // uses one of the 20 counted calls. With steady failures the show attempts are calls 2 to
        // 20, and the last one runs about 9.5 s after the first. When the placement already
        // exists, all 20 calls try to show.
        mSupportCallsCount++;
        if (mFullscreenSupport < 0) {
            mFullscreenSupport = createFullscreenPlacement("Rummy_Fullscreen_FS-Test");
            AATKit.startPlacementAutoReload(mFullscreenSupport);
            showFullscreenIfReadyAfterDelay(RETRY_INTERVAL);
        } else {
            if (!AATKit.showPlacement(mFullscreenSupport)) {
                if (mSupportCallsCount < 20) {
                    showFullscreenIfReadyAfterDelay(RETRY_INTERVAL);
                } else {
                    Log.d(TAG, "showFullscreenIfReadyInternal failed");
                    mIsTryingShowSupportFullscreen = false;
                }
            } else {
                mIsTryingShowSupportFullscreen = false;
            }
        }
    }

    /**
     * The activity is recorded even before initialize, so a later showAds(true) can attach the
     * banner to it. The SDK is told of the resume before the placements restart.
     */
    public void onResume(Activity activity) {
        mBannerActivity = activity;
        if (!mInit) {
            return;
        }
        AATKit.onActivityResume(activity);
        if (mShowAds) {
            if (mBanner >= 0) {
                addBannerView(mBanner, activity);
                AATKit.startPlacementAutoReload(mBanner);
            }
            if (mFullscreen >= 0) {
                AATKit.startPlacementAutoReload(mFullscreen);
            }
            if (mFullscreenSupport >= 0) {
                AATKit.startPlacementAutoReload(mFullscreenSupport);
            }
            if (mFullscreenStart >= 0) {
                AATKit.startPlacementAutoReload(mFullscreenStart);
            }
            updateBannerPositionAlign();
        }
    }

    public void onPause(Activity activity) {
        // Cleared first, so a showAds(true) call during the pause does not attach the banner to a
        // stopped activity.
        mBannerActivity = null;
        if (!mInit) {
            return;
        }
        if (mShowAds) {
            if (mBanner >= 0) {
                AATKit.stopPlacementAutoReload(mBanner);
                removePlacementView(mBanner);
            }
            if (mFullscreen >= 0) {
                AATKit.stopPlacementAutoReload(mFullscreen);
            }
            if (mFullscreenSupport >= 0) {
                AATKit.stopPlacementAutoReload(mFullscreenSupport);
            }
            if (mFullscreenStart >= 0) {
                AATKit.stopPlacementAutoReload(mFullscreenStart);
            }
        }
        // Told of every pause, as onActivityResume is told of every resume.
        AATKit.onActivityPause(activity);
    }

    /**
     * Declared native, so their bodies come through JNI. They are the only way this class reports
     * ad and consent outcomes back to the game.
     */
    public static native void aatKitWrapperFullscreenResume();
    public static native void aatKitWrapperStartFullscreenResume(boolean fromContinue);
    public static native void aatKitWrapperUpdateGDPRStatusCallback(boolean open);
    public static native void aatKitWrapperShowGDPRCallback();
    public static native void aatKitWrapperOnAdsEnabled(boolean enabled);

    private int createFullscreenPlacement(String name) {
        return AATKit.createPlacement(name, PlacementSize.Fullscreen);
    }

    /**
     * Recomputes the dp size instead of reading mBannerSize, because that field holds pixels. The
     * 768 threshold matches the large width chosen by bannerSize.
     */
    private int createBannerPlacement() {
        int placement = -1;
        Point bannerSize = bannerSize();
        if (bannerSize.x >= 768) {
            placement = AATKit.createPlacement("Rummy_Banner_Large", PlacementSize.Banner768x90);
            Log.d(TAG, "Rummy_Banner_Large");
        } else {
            placement = AATKit.createPlacement("Rummy_Banner_Small", PlacementSize.Banner320x53);
            Log.d(TAG, "Rummy_Banner_Small");
        }
        return placement;
    }

    private void addBannerView(int placement, Activity activity) {
        View view = AATKit.getPlacementView(placement);
        // Adds the view only when it has no parent. Repeated onResume calls therefore add it once,
        // and addContentView is never given a view that already has a parent, which Android
        // rejects with an exception.
        if (view.getParent() == null)  {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            activity.addContentView(view, lp);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            view.setLayoutParams(params);
        }
    }

    /**
     * Detaches the view from whatever parent holds it, so the next resumed activity can adopt it
     * in addBannerView.
     */
    private void removePlacementView(int placement) {
        View view = AATKit.getPlacementView(placement);
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    public void aatkitObtainedAdRules(boolean success) {
    }

    @Override
    public void aatkitHaveAd(int placementId) {
    }

    @Override
    public void aatkitNoAd(int placementId) {
    }

    @Override
    public void aatkitHaveAdForPlacementWithBannerView(final int placementId, final BannerPlacementLayout adControlBannerPlacementLayout) {
    }

    @Override
    public void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData) {

    }

    @Override
    public void aatkitUnknownBundleId() {

    }

    @Override
    public void aatkitShowingEmpty(int placementId) {

    }

    @Override
    public void aatkitPauseForAd(final int placementId) {
    }

    /**
     * placementId is not checked; the flags decide. The game flag is tested first, so if both are
     * set only the game callback fires. A support ad closing while neither flag is set fires
     * nothing.
     */
    @Override
    public void aatkitResumeAfterAd(int placementId) {
        if (isShowingGameFullscreen()) {
            aatKitWrapperFullscreenResume();
            mGameFullscreen = false;
        } else if (isShowingStartFullscreen()) {
            mStartFullscreen = false;
            aatKitWrapperStartFullscreenResume(true);
        }
    }

    @Override
    public void aatkitUserEarnedIncentive(int placementId, AATKitReward aatKitReward) {

    }

    /**
     * Tells native code the consent dialog is open before asking the module to show it on the
     * current activity.
     */
    @Override
    public void managedConsentNeedsUserInterface(ManagedConsent managedConsent) {
        aatKitWrapperUpdateGDPRStatusCallback(true);
        Activity activity = RummyApplication.getInstance().getAppActivity();
        managedConsent.showIfNeeded(activity);
    }

    /**
     * Reports the dialog as closed, then notifies native code that the consent flow finished. The
     * state value is not used.
     */
    @Override
    public void managedConsentCMPFinished(ManagedConsent.ManagedConsentState managedConsentState) {

        aatKitWrapperUpdateGDPRStatusCallback(false);

        aatKitWrapperShowGDPRCallback();
    }

    /**
     * Reloads the CMP on the current activity after each load failure. This method sets no retry
     * limit.
     */
    @Override
    public void managedConsentCMPFailedToLoad(ManagedConsent managedConsent, String errorMessage) {
        Activity activity = RummyApplication.getInstance().getAppActivity();
        managedConsent.reload(activity);
    }

    /**
     * Clears the open status, so native code does not wait for a dialog that never appeared.
     */
    @Override
    public void managedConsentCMPFailedToShow(ManagedConsent managedConsent, String errorMessage) {
        aatKitWrapperUpdateGDPRStatusCallback(false);
    }

    public void updateGDPRStatus() {
    }
}
