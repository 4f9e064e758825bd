/*
 * Sets up AATKit and owns three placements (start fullscreen, game fullscreen and banner), plus
 * the consent handling. initialize configures and starts AATKit, creates the placements and only
 * then sets initialized. Until that happens, the placement-touching methods that check the flag do
 * nothing. adsEnabled is a user-level switch: the show methods check it, and onResume/onPause
 * enable or disable the placements with the activity only while it is true. Consent calls are
 * passed on to AdsConsent.
 */
package com.brasavo.rummy.ads;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Size;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.AATKitConfiguration;
import com.taltator.addapptr.BannerPlacementSize;
import com.brasavo.rummy.Log;
import com.brasavo.rummy.analytics.Analytics;

public class Ads
{
	private final Application appContext;
	private final AdsConsent consent;

	private FullscreenAd startFullscreenAd;
	private FullscreenAd gameFullscreenAd;
	private BannerAd bannerAd;

	/**
	 * Before initialization it is only stored; the show methods and onResume/onPause read it.
	 */
	private boolean adsEnabled = true;
	/**
	 * Becomes true only at the very end of initialize.
	 */
	private boolean initialized = false;

	public Ads(Application appContext)
	{
		this.appContext = appContext;
		consent = new AdsConsent(appContext);
	}

	public String getVersion() { return AATKit.getFullVersion(); }

	public boolean isInitialized() { return initialized; }

	public void initialize(int accountId)
	{
		Log.d("Ads", "Initializing... initialized: " + initialized);

		AATKitConfiguration cfg = new AATKitConfiguration(appContext);

		cfg.setUseGeoLocation(false);
		cfg.setConsentRequired(true);
		cfg.setUseDebugShake(true);

		//Test mode setup:
		boolean testMode = accountId >= 0;
		Log.d("Ads", ".. testMode enabled: " + testMode + ", accountId: " + accountId);
		// A negative accountId keeps production mode; e.g. -1 skips this, while 0 or 42 is set as
		// the test account id.
		if (testMode) {
			cfg.setTestModeAccountId(accountId);
		}

		cfg.setAlternativeBundleId("com.brasavo.rummy_free");
		// AATKit reports under the alternative bundle id set above instead of the app's package
		// name.
		cfg.setShouldReportUsingAlternativeBundleId(true);

		AATKit.init(cfg);
		AATKit.setContentTargetingUrl("site:lite.games/games/romme/ Romme Rummy Karten spielen Kartenspiel lernen learn card game play free cards offline rummikub Mobile Android App");

		Log.d("Ads", ".. will create ads");

		startFullscreenAd = new FullscreenAd(appContext, AdsPlacementsNames.AD_FULLSCREEN_START);
		gameFullscreenAd = new FullscreenAd(appContext, AdsPlacementsNames.AD_FULLSCREEN_GAME);
		// Placement name and size are chosen together: large gives 768x90, otherwise 320x53.
		final boolean largeBannerAd = Utility.isLargeBanner(appContext);
		bannerAd = new BannerAd(appContext,
				largeBannerAd ? AdsPlacementsNames.AD_BANNER_LARGE : AdsPlacementsNames.AD_BANNER_SMALL,
				largeBannerAd ? BannerPlacementSize.Banner768x90 : BannerPlacementSize.Banner320x53);

		// All placements start enabled here whatever adsEnabled holds.
		startFullscreenAd.setEnabled(true);
		gameFullscreenAd.setEnabled(true);
		bannerAd.setEnabled(true);

		Log.d("Ads", ".. did create ads");

		// Set last, so if anything above throws, initialized stays false and the guarded methods
		// stay no-ops.
		initialized = true;
		Log.d("Ads", ".. init finished");
	}

	public void editConsent()
	{
		Log.d("Ads", "Edit consent dialog");
		consent.edit();
	}

	public void reloadConsent()
	{
		Log.d("Ads", "Reload consent");
		consent.reload();
	}

	public void showConsentIfNeeded()
	{
		Log.d("Ads", "Show consent if needed");
		consent.showConsentIfNeeded();
	}

	public void showConsentRemindIfNeeded(int daysToRemind)
	{
		Log.d("Ads", "Show consent remind if needed. daysToRemind: " + daysToRemind);
		consent.showConsentRemindIfNeeded(daysToRemind);
	}

	public void setAdsEnabled(boolean enabled)
	{
		Log.d("Ads", "Set ads enabled. enabled: " + enabled);
		this.adsEnabled = enabled;
		// Before initialization the placements are null, so only the flag is stored.
		if (initialized) {
			startFullscreenAd.setEnabled(enabled);
			gameFullscreenAd.setEnabled(enabled);
			bannerAd.setEnabled(enabled);
		}
	}

	public boolean isStartFullscreenAdReady()
	{
		// The initialized check comes first because startFullscreenAd is null until initialize
		// runs.
		return initialized && startFullscreenAd.hasAd();
	}

	public void showStartFullscreenAd(@NonNull FullscreenAd.Listener listener)
	{
		// Remote config value: 0 or 2 shows the ad, any other value skips it; each positive value
		// also logs rc_data_fetched. E.g. 1 logs the event and skips, 2 logs and shows, 0 shows
		// without logging.
		final int showAdOnStart = (int)FirebaseRemoteConfig.getInstance().getLong("show_ad_on_start");
		if (showAdOnStart > 0) {
			Analytics.logEvent("rc_data_fetched", new Bundle());
		}
		Log.d("Ads", "Showing start fullscreen ad... showAdOnStart: " + showAdOnStart);
		if ((showAdOnStart == 0 || showAdOnStart == 2) && adsEnabled) {
			Log.d("Ads", "Show start fullscreen ad");
			startFullscreenAd.show(listener);
		} else {
			// The listener is told right away that no ad was shown, so the caller's flow goes on.
			listener.onFullscreenAdFinished(false);
		}
	}

	public void showGameFullscreenAd(@NonNull FullscreenAd.Listener listener)
	{
		Log.d("Ads", "Show game fullscreen ad");
		if (adsEnabled) {
			gameFullscreenAd.show(listener);
		} else {
			listener.onFullscreenAdFinished(false);
		}
	}

	/**
	 * Precondition: initialize has run, since bannerAd is created only there.
	 */
	public @NonNull Point getBannerAdPosition() { return bannerAd.getPosition(); }

	public @NonNull Size getBannerAdSize() { return bannerAd.getSize(); }

	/**
	 * Arguments reach BannerAd in reverse order, horizontal first.
	 */
	public void setBannerAdScreenAlignment(int vertical, int horizontal) { bannerAd.setScreenAlignment(horizontal, vertical); }

	public void setBannerAdHidden(boolean hidden) {
		Log.d("Ads", "Set banner hidden. hidden: " + hidden);
		// A hide request made before initialization is dropped, not remembered.
		if (!initialized) return;
		bannerAd.setHidden(hidden);
	}

	public void onActivityReady(Activity activity)
	{
		Log.d("Ads", "On activity ready");
		// Not guarded by initialized, so consent gets its activity even when AATKit is disabled.
		consent.onActivityReady(activity);
	}

	public void onResume(Activity activity)
	{
		if (!initialized) return;
		Log.d("Ads", "On activity resume");
		AATKit.onActivityResume(activity);
		// The banner learns the activity even when ads are disabled, so setAdsEnabled(true) can show it.
		bannerAd.attach(activity);
		if (adsEnabled) {
			gameFullscreenAd.setEnabled(true);
			startFullscreenAd.setEnabled(true);
			bannerAd.setEnabled(true);
		}
	}

	public void onPause(Activity activity)
	{
		if (!initialized) return;
		Log.d("Ads", "On activity pause");
		AATKit.onActivityPause(activity);
		// Only toggled while ads are enabled; with ads disabled the placements were already
		// switched off by setAdsEnabled.
		if (adsEnabled) {
			gameFullscreenAd.setEnabled(false);
			startFullscreenAd.setEnabled(false);
			bannerAd.setEnabled(false);
		}
		// Disabled before detaching so the banner stops loading before it leaves the view; detached
		// with ads disabled too, so the banner keeps no paused activity.
		bannerAd.detach();
	}
}
