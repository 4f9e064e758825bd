/*
 * Holds the app-wide objects of the Android app and routes activity lifecycle events to them.
 * onCreate stores the static instance and sets up analytics, the native interface and AppsFlyer ad
 * revenue. Ads are built later, in initAds. The onAppActivity* methods pass each activity event on
 * to the native interface, the Play Games service and Ads. If the activity resumes before ads are
 * initialized, a flag records it, and initAds replays the resume afterwards. screenRotate either
 * unlocks the orientation or locks it to the current display rotation.
 */
package com.brasavo.rummy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.multidex.MultiDexApplication;

import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.brasavo.rummy.ads.Ads;
import com.brasavo.rummy.analytics.Analytics;
import com.brasavo.rummy.analytics.Trackers;

public class RummyApplication extends MultiDexApplication
{
	// Used to load the 'Rummy' library on application startup.
	static {
		// Runs once, when the class is initialized, so the native library is loaded before
		// onCreate executes.
		System.loadLibrary("Rummy");
	}

	/**
	 * Null before onCreate and after onTerminate, so callers such as the bridges must run only
	 * while the application is alive.
	 */
	public static RummyApplication getInstance() { return instance; }

	public NativeInterface getNativeInterface() { return nativeInterface; }

	public Ads getAds() { return ads; }

	/**
	 * Keep stops code shrinking from stripping or renaming this accessor even though it is
	 * package-private.
	 */
	@Keep GooglePlayGamesServices getGameService() { return googlePlayGamesServices; }

	public AppActivity getAppActivity() { return appActivity; }

	/**
	 * Trackers is set up once, with this application, the first time it is asked for.
	 */
	public Trackers getTrackers()
	{
		// Trackers.setup runs only on the first call; later calls return the cached instance.
		if (trackers == null) {
			Trackers.setup(this);
			trackers = Trackers.getInstance();
		}
		return trackers;
	}

	private static RummyApplication instance;

	private NativeInterface nativeInterface;
	private Ads ads;
	private GooglePlayGamesServices googlePlayGamesServices;
	private Trackers trackers;

	/**
	 * Set when a resume arrives before ads are initialized; initAds replays onResume once and then
	 * clears it.
	 */
	private boolean resumedWithAdsNotInitialized = false;
	private AppActivity appActivity = null;

	@Override
	public void onCreate()
	{
		android.util.Log.d("RummyApplication", "onCreate");
		super.onCreate();
		// Assigned right after super.onCreate, so getInstance already works for everything set up
		// below.
		instance = this;

		Analytics.setup(this);
		nativeInterface = new NativeInterface();
		AppsFlyerAdRevenue.initialize(new AppsFlyerAdRevenue.Builder(this).build());
	}

	@Override
	public void onTerminate()
	{
		// From here on getInstance returns null.
		instance = null;
		super.onTerminate();
	}

	void screenRotate(boolean landscape)
	{
		// With no activity there is nothing to set an orientation on, so the call is dropped.
		if (appActivity == null)
			return;

		if (landscape)
		{
			// Landscape unlocks rotation to the user's choice; any other request locks to the
			// current rotation, e.g. a device held upside down (ROTATION_180) is locked to reverse
			// portrait.
			appActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		else
		{
			// Lock the orientation to the current display rotation
			WindowManager wm = (WindowManager) appActivity.getSystemService(Context.WINDOW_SERVICE);
			int rotation = wm.getDefaultDisplay().getRotation();

			// This starting value is always overwritten, because the default branch covers every
			// rotation.
			int requestedOrientation = appActivity.getRequestedOrientation();
			switch(rotation)
			{
				case Surface.ROTATION_0:
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_90:
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_270:
				// Any unknown rotation value is treated the same as 270 degrees.
				default:
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
			}
			appActivity.setRequestedOrientation(requestedOrientation);
		}
	}

	public void initAds()
	{
		// Ads is created even when AATKit is disabled, so getAds is non-null after this and
		// consent still gets its activity; initialized then stays false, and the guarded Ads
		// methods do nothing.
		ads = new Ads(this);
		if (!NativeInterface.aatkitIsDisabled())
		{
			android.util.Log.d("RummyApplication", "AATKit initialize");
			// Passed on as an account id; Ads turns on test mode only for values of 0 or more.
			int aatkitTestMode = NativeInterface.aatkitTestMode();
			ads.initialize(aatkitTestMode);
			if (resumedWithAdsNotInitialized) {
				Handler handler = new Handler(Looper.getMainLooper());
				// Posting defers the replayed resume until this method, including onActivityReady
				// below, has finished.
				handler.post(() -> {
					ads.onResume(appActivity);
					resumedWithAdsNotInitialized = false;
				});
			}
		}
		else {
			android.util.Log.d("RummyApplication", "AATKit disabled");
		}
		// Runs in both branches, so consent always learns the current activity; if none has been
		// created yet, consent calls log an error until onAppActivityCreate supplies one.
		ads.onActivityReady(getAppActivity());
	}

	public void onAppActivityCreate(AppActivity appActivity)
	{
		this.appActivity = appActivity;
		// A new Play Games service is made for each activity instance; resume and result handling
		// assume it is non-null.
		googlePlayGamesServices = new GooglePlayGamesServices(appActivity);
		// A recreated activity replaces the old one in consent handling; the first one gets there
		// through initAds.
		if (ads != null) ads.onActivityReady(appActivity);
	}

	public void onAppActivityStart(AppActivity activity)
	{

	}

	public void onAppActivityStop(AppActivity activity)
	{
		nativeInterface.onStop();
	}

	public void onAppActivityResume(AppActivity activity)
	{
		android.util.Log.d("RummyApplication", "appActivityResume");
		googlePlayGamesServices.onResume();
		nativeInterface.onResume();
		// When ads are not ready, the flag lets initAds replay this resume later.
		if (ads != null && ads.isInitialized()) {
			ads.onResume(activity);
			resumedWithAdsNotInitialized = false;
		}
		else {
			resumedWithAdsNotInitialized = true;
		}
	}

	public void onAppActivityPause(AppActivity activity)
	{
		// Ads.onPause itself ignores calls made before initialization.
		if (ads != null) ads.onPause(activity);
	}

	public boolean onAppActivityResult(AppActivity activity, int requestCode, int resultCode, Intent data)
	{
		android.util.Log.d("RummyApplication", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		googlePlayGamesServices.onActivityResult(requestCode, resultCode, data);
		// Reports the result as handled for every request code.
		return true;
	}

	public void onAppActivityDestroy(AppActivity activity)
	{
		// Dropped with the activity; the next onAppActivityCreate builds a new one.
		googlePlayGamesServices = null;
	}
}
