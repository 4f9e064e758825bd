/*
 * Wraps AATKit's managed consent, backed by Google's CMP. The ManagedConsent is built on the first
 * onActivityReady and installed into AATKit through reconfigure; later calls only swap the stored
 * activity. The edit, reload and show calls need an activity; without one they log a
 * RummyException and return. Delegate callbacks from the consent flow are passed to native code,
 * with the consent state turned into an int.
 */
package com.brasavo.rummy.ads;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;

import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.AATKitRuntimeConfiguration;
import com.taltator.addapptr.ManagedConsent;
import com.taltator.addapptr.consent.CMPGoogle;
import com.brasavo.rummy.Log;
import com.brasavo.rummy.RummyException;

public class AdsConsent implements ManagedConsent.ManagedConsentDelegate
{
	private final Application application;
	private boolean consentNeedsUserInterface = false;
	/**
	 * The activity from the latest onActivityReady, so a recreated activity replaces the old one.
	 */
	private Activity activity;

	private ManagedConsent managedConsent;

	public AdsConsent(Application application)
	{
		this.application = application;
	}

	public void edit()
	{
		// A non-null activity means onActivityReady has run, which is also where managedConsent is
		// first built.
		if (activity == null) {
			Log.e("Ads", new RummyException("Failed to edit consent. Activity is null."));
			return;
		}
		managedConsent.editConsent(activity);
	}

	public void reload()
	{
		if (activity == null) {
			Log.e("Ads", new RummyException("Failed to reload consent. Activity is null."));
			return;
		}
		managedConsent.reload(activity);
	}

	public void showConsentIfNeeded()
	{
		if (activity == null) {
			Log.e("Ads", new RummyException("Failed to show consent: Activity is null."));
			return;
		}
		Log.d("Ads", "Managed consent showIfNeeded");
		consentNeedsUserInterface = false;
		managedConsent.showIfNeeded(activity);
	}

	public void showConsentRemindIfNeeded(int daysToRemind)
	{
		if (activity == null) {
			Log.e("Ads", new RummyException("Failed to show consent. Activity is null."));
			return;
		}
		Log.d("Ads", "Managed consent showConsentRemindIfNeeded " + daysToRemind);
		consentNeedsUserInterface = false;
		managedConsent.showIfNeededOrRejected(daysToRemind, activity);
	}

	public void onActivityReady(Activity activity)
	{
		Log.d("Ads", "Managed consent. On Activity ready.");
		this.activity = activity;
		// Built only once; CMPGoogle keeps the first activity, and later activities reach the
		// consent only through the calls that pass this.activity.
		if (managedConsent == null) {
			CMPGoogle cmpGoogle = new CMPGoogle(activity);
			managedConsent = new ManagedConsent(cmpGoogle, application, this, ManagedConsent.ShowIfNeededSetting.ALWAYS);
			AATKitRuntimeConfiguration runtimeConfiguration = new AATKitRuntimeConfiguration();
			runtimeConfiguration.setConsent(managedConsent);
			// Makes AATKit use this managed consent from now on.
			AATKit.reconfigure(runtimeConfiguration);
		}
	}


	@Override
	public void managedConsentNeedsUserInterface(@NonNull ManagedConsent consent) {
		Log.d("Ads", "Managed consent needs user interface");
        // Only forwarded; native code decides when to show the consent UI.
        AdsConsentNativeBridge.managedConsentNeedsUserInterface();
	}

	@Override
	public void managedConsentCMPFinished(@NonNull ManagedConsent.ManagedConsentState newState)
	{
		Log.d("Ads", "Managed consent finished: " + newState);
		// The state is sent as an int, since native code receives no Java enum.
		AdsConsentNativeBridge.managedConsentCMPFinished(getStateIntValue(newState));
	}
	@Override
    public void managedConsentCMPFailedToLoad(@NonNull ManagedConsent consent, String errorMessage) {
        AdsConsentNativeBridge.managedConsentCMPFailedToLoad(errorMessage);
    }

	@Override
	public void managedConsentCMPFailedToShow(@NonNull ManagedConsent consent, String errorMessage)
	{
		Log.i("Ads", "Managed consent failed to show: " + errorMessage);
		AdsConsentNativeBridge.managedConsentCMPFailedToShow(errorMessage);
	}

	private int getStateIntValue(ManagedConsent.ManagedConsentState state)
	{
		// Example: OBTAINED gives 3; any state not listed gives -1.
		switch (state) {
			case UNKNOWN: return 0;
			case WITHHELD: return 1;
			case CUSTOM: return 2;
			case OBTAINED: return 3;
			default: return -1;
		}
	}

}
