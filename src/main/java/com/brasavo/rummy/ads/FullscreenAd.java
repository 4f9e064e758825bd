package com.brasavo.rummy.ads;

import android.app.Application;

import androidx.annotation.NonNull;

import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.FullscreenPlacement;
import com.taltator.addapptr.FullscreenPlacementListener;
import com.taltator.addapptr.Placement;

/**
 * Wrapper class around the AATKit FullscreenPlacement
 */
public class FullscreenAd implements FullscreenPlacementListener {
    /**
     * The listener for placement events
     */
    public interface Listener {
        /**
         * Called when fullscreen ad is shown and later finished showing
         * Note: this callback will be called even if the ad was not shown
         * @param wasShown true if there was an ad and it was rendered, false otherwise
         */
        void onFullscreenAdFinished(boolean wasShown);
    }

    private final FullscreenPlacement placement;
    private final AdRevenueTracker adRevenueTracker;

    /**
     * While false, show() does not try to present and reports the ad as not shown at once.
     */
    private boolean enabled;
    /**
     * True from a successful placement.show() until onResumeAfterAd.
     */
    private boolean showingFullscreenAd;

    private Listener listener;

    /**
     * Constructs fullscreen ad for the given placement id
     * @param context Context of the application
     * @param placementId Placement id
     */
    public FullscreenAd(@NonNull Application context, @NonNull String placementId) {
        placement = AATKit.createFullscreenPlacement(placementId);
        placement.setListener(this);
        adRevenueTracker = new AdRevenueTracker(context, placement);
    }

    /**
     * Enables or disables the ad and its automatic reloading
     * @param enable whether the ad should be auto reloaded or not
     */
    public void setEnabled(boolean enable) {
        this.enabled = enable;
        if (enable) {
            placement.startAutoReload();
        } else {
            placement.stopAutoReload();
        }
    }

    /**
     * Checks if the ad is loaded and ready to show
     * @return true if ad is available
     */
    public boolean hasAd() {
        return placement.hasAd();
    }

    /**
     * Begins full screen ad presentation
     */
    public void show(@NonNull Listener listener) {
        startShowing(listener);

        // The listener is set before showing so the resume callback can reach it.
        if (enabled) {
            // Show fullscreen ad
            showingFullscreenAd = placement.show();
        }

        // Notify immediately for disabled ad
        if (!enabled || !showingFullscreenAd)
            notifyShowingFinished(false);
    }

    // FullScreenPlacementListener methods

    @Override
    public void onHaveAd(@NonNull Placement placement) {
    }

    @Override
    public void onNoAd(@NonNull Placement placement) {
    }

    @Override
    public void onPauseForAd(@NonNull Placement placement) {
    }

    @Override
    public void onResumeAfterAd(@NonNull Placement placement) {
        // The resume callback means the ad was presented and closed, so it reports true.
        showingFullscreenAd = false;
        notifyShowingFinished(true);
        // notifyShowingFinished already clears the listener; this line repeats that.
        listener = null;
    }

    private void startShowing(Listener listener) {
        this.listener = listener;
    }

    /**
     * Clearing after the call keeps a listener from being notified twice.
     */
    private void notifyShowingFinished(boolean wasShown) {
        if (listener != null) {
            listener.onFullscreenAdFinished(wasShown);
            listener = null;
        }
    }
}
