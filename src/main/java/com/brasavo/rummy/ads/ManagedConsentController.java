/*
 * Sets up a managed consent flow backed by CMPGoogle and forwards its results to
 * AdsConsentNativeBridge. onActivityReady must run first: it stores the activity, builds the
 * ManagedConsent once and installs it into AATKit through a runtime configuration. Until then,
 * edit, reload and showConsentIfNeeded only log an error and return. The ManagedConsentDelegate
 * callbacks record whether consent needs user interface and pass the final state to the bridge as
 * an integer code.
 */
package com.brasavo.rummy.ads;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.AATKitRuntimeConfiguration;
import com.taltator.addapptr.ManagedConsent;
import com.taltator.addapptr.consent.CMPGoogle;

public class ManagedConsentController implements ManagedConsent.ManagedConsentDelegate
{
    static final String TAG = ManagedConsentController.class.getName();
    static final int MAX_LOADING_TRIALS = 2;
    private Activity activity;
    private Application application;
    private int managedConsentCMPFailedToLoadCounter;
    private ManagedConsent managedConsent;
    private boolean consentNeedsUserInterface;

    /**
     * Neither the activity nor the consent object is created here; both wait for onActivityReady.
     */
    public ManagedConsentController(Application application)
    {
        managedConsentCMPFailedToLoadCounter = 0;
        consentNeedsUserInterface = false;
        this.application = application;
    }

    public void edit()
    {
        // activity is assigned only together with managedConsent, so a non-null activity also
        // means managedConsent exists.
        if (activity == null)
        {
            Log.e(TAG, "<Ads>: Failed to edit consent: activity is null");
            return;
        }

        managedConsent.editConsent(activity);
    }

    public void reload()
    {
        if (activity == null)
        {
            Log.e(TAG, "<Ads>: Failed to reload consent: activity is null");
            return;
        }

        managedConsent.reload(activity);
    }

    public void showConsentIfNeeded()
    {
        if (activity == null)
        {
            Log.e(TAG, "<Ads>: Failed to show consent: activity is null");
            return;
        }

        Log.d(TAG, "<Ads>: managed consent showIfNeeded");
        // The flag is reset before showing; managedConsentNeedsUserInterface sets it again.
        setConsentNeedsUserInterface(false);
        managedConsent.showIfNeeded(activity);
    }

    /**
     * True only between a managedConsentNeedsUserInterface callback and the next
     * showConsentIfNeeded, which clears the flag.
     */
    public boolean isConsentNeedsUserInterface()
    {
        return consentNeedsUserInterface;
    }

    private void setConsentNeedsUserInterface(boolean val)
    {
        consentNeedsUserInterface = val;
    }

    /**
     * Runs its body only on the first call. Later calls, even with a different activity, keep the
     * first activity and consent object.
     */
    public void onActivityReady(Activity activity)
    {
        Log.d(TAG, "<Ads>: on activity ready");

        if (managedConsent == null)
        {
            this.activity = activity;
            CMPGoogle cmpGoogle = new CMPGoogle(activity);
            managedConsent = new ManagedConsent(cmpGoogle, application, this, ManagedConsent.ShowIfNeededSetting.ALWAYS);

            // Registers the new consent with AATKit through a runtime configuration in which only
            // the consent is set.
            AATKitRuntimeConfiguration config = new AATKitRuntimeConfiguration();
            config.setConsent(managedConsent);
            AATKit.reconfigure(config);

        }
    }

    /**
     * Maps the consent state to an integer for the bridge: UNKNOWN 0, WITHHELD 1, CUSTOM 2,
     * OBTAINED 3, and -1 for any other constant. For example, an OBTAINED result reaches
     * managedConsentCMPFinished as 3.
     */
    public static int getIntValue(ManagedConsent.ManagedConsentState state)
    {
        switch (state)
        {
            case UNKNOWN:
                return 0;
            case WITHHELD:
                return 1;
            case CUSTOM:
                return 2;
            case OBTAINED:
                return 3;
        }

        return -1;
    }

    @Override
    public void managedConsentNeedsUserInterface(ManagedConsent managedConsent)
    {
        Log.d(TAG, "<Ads>: managed consent needs user interface");
        // The flag is set before the bridge call, so isConsentNeedsUserInterface already returns
        // true if it is queried from inside that call.
        setConsentNeedsUserInterface(true);
        AdsConsentNativeBridge.managedConsentNeedsUserInterface();
    }

    @Override
    public void managedConsentCMPFinished(ManagedConsent.ManagedConsentState managedConsentState)
    {
        Log.d(TAG, "<Ads>: managed consent finished: " + managedConsentState);
        // The state is converted through getIntValue, so the bridge receives a code from -1 to 3
        // rather than the enum.
        AdsConsentNativeBridge.managedConsentCMPFinished(getIntValue(managedConsentState));
    }

    @Override
    public void managedConsentCMPFailedToLoad(ManagedConsent managedConsent, String errorMessage)
    {
        AdsConsentNativeBridge.managedConsentCMPFailedToLoad(errorMessage);
    }

    @Override
    public void managedConsentCMPFailedToShow(ManagedConsent managedConsent, String errorMessage)
    {
        Log.i(TAG, "<Ads>: managed consent failed to show: " + errorMessage);
        AdsConsentNativeBridge.managedConsentCMPFailedToShow(errorMessage);
    }
}
