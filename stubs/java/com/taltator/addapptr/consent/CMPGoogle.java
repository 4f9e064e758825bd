// Stand-in for the AATKit ad SDK's Google consent form (an ad service, not rebuilt here): loads at
// once unless a test's own call sets a load error; its form is a plain dialog whose two buttons give
// OBTAINED or WITHHELD.
package com.taltator.addapptr.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.taltator.addapptr.ManagedConsent.ManagedConsentState;

import java.util.function.Consumer;

public class CMPGoogle {
    private static String loadError = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    /** For tests: the error of every load from now on (null: loads succeed). */
    public static void setLoadError(String error) { loadError = error; }

    public CMPGoogle(Activity activity) { }

    public boolean isLoaded() { return loaded; }

    public void load(Runnable onLoaded, Consumer<String> onFailed) {
        handler.post(() -> {
            loaded = loadError == null;
            if (loaded) onLoaded.run();
            else onFailed.accept(loadError);
        });
    }

    public void showForm(Activity activity, Consumer<ManagedConsentState> onAnswer) {
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("Allow personalised ads?")
                .setCancelable(false)
                .setPositiveButton("Accept", (d, w) -> onAnswer.accept(ManagedConsentState.OBTAINED))
                .setNegativeButton("Reject", (d, w) -> onAnswer.accept(ManagedConsentState.WITHHELD))
                .show();
    }
}
