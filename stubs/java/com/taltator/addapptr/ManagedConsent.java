// Stand-in for the AATKit ad SDK's managed consent (an ad service, not rebuilt here). It loads the
// CMP, asks for user interface while no answer is stored, shows the CMP's form when asked and keeps
// the answer with its time in the app's preferences.
package com.taltator.addapptr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.taltator.addapptr.consent.CMPGoogle;

public class ManagedConsent {
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    public enum ManagedConsentState { UNKNOWN, WITHHELD, CUSTOM, OBTAINED }

    public enum ShowIfNeededSetting { ALWAYS, NEVER, SERVER_SIDE_CONTROL }

    public interface ManagedConsentDelegate {
        void managedConsentNeedsUserInterface(ManagedConsent consent);

        void managedConsentCMPFinished(ManagedConsentState state);

        void managedConsentCMPFailedToLoad(ManagedConsent consent, String error);

        void managedConsentCMPFailedToShow(ManagedConsent consent, String error);
    }

    private final CMPGoogle cmp;
    private final SharedPreferences preferences;
    private final ManagedConsentDelegate delegate;
    private final ShowIfNeededSetting showIfNeededSetting;

    public ManagedConsent(CMPGoogle cmp, Context context, ManagedConsentDelegate delegate, ShowIfNeededSetting setting) {
        this.cmp = cmp;
        this.preferences = context.getSharedPreferences("aatkit_managed_consent", Context.MODE_PRIVATE);
        this.delegate = delegate;
        this.showIfNeededSetting = setting;
        load();
    }

    private ManagedConsentState getState() {
        return ManagedConsentState.valueOf(preferences.getString("state", ManagedConsentState.UNKNOWN.name()));
    }

    private void load() {
        cmp.load(() -> {
            if (getState() == ManagedConsentState.UNKNOWN) delegate.managedConsentNeedsUserInterface(this);
        }, error -> delegate.managedConsentCMPFailedToLoad(this, error));
    }

    private void show(Activity activity) {
        if (!cmp.isLoaded()) {
            delegate.managedConsentCMPFailedToShow(this, "The CMP is not loaded.");
            return;
        }
        cmp.showForm(activity, state -> {
            preferences.edit().putString("state", state.name()).putLong("time", System.currentTimeMillis()).apply();
            Log.i(AATKit.TAG, "consent " + state);
            delegate.managedConsentCMPFinished(state);
        });
    }

    public void showIfNeeded(Activity activity) {
        // SERVER_SIDE_CONTROL acts like ALWAYS here; in AATKit a server setting decides.
        if (showIfNeededSetting != ShowIfNeededSetting.NEVER && getState() == ManagedConsentState.UNKNOWN) show(activity);
    }

    /** Shows when no answer is stored, or when consent was withheld at least daysAgo days ago. */
    public void showIfNeededOrRejected(int daysAgo, Activity activity) {
        ManagedConsentState state = getState();
        long withheldFor = System.currentTimeMillis() - preferences.getLong("time", 0L);
        if (state == ManagedConsentState.UNKNOWN
                || (state == ManagedConsentState.WITHHELD && withheldFor >= daysAgo * DAY_MILLIS)) {
            show(activity);
        }
    }

    public void editConsent(Activity activity) { show(activity); }

    public void reload(Activity activity) { load(); }
}
