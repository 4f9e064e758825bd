/*
 * Wraps one fullscreen placement and reports each show attempt to a Listener through
 * resumeAfterAd. The placement's callbacks reach this class through an AdFullscreenListener, and
 * impressions go to an AdRevenueTracker. show reports false at once when the controller is
 * disabled or the placement does not show. A started ad reports true later, when
 * fullscreenResumeAfterAd is called.
 */
package com.brasavo.rummy.ads;

import android.app.Application;
import android.content.Context;

import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.FullscreenPlacement;

public class AdFullscreenController implements AdFullscreenListenerDelegate {

    public interface Listener {
        void resumeAfterAd(boolean isSuccess);
    }

    private FullscreenPlacement fullscreenPlacement;
    private AdFullscreenListener adFullscreenListener;
    private Listener listener;
    private AdRevenueTracker adRevenueTracker;
    private boolean isEnable;
    private boolean isShowingFullscreenAd;

    public AdFullscreenController(Context context, String placementName, AdFullscreenController.Listener listener)
    {
        this.listener = listener;
        fullscreenPlacement = AATKit.createFullscreenPlacement(placementName);
        adFullscreenListener = new AdFullscreenListener(this);
        fullscreenPlacement.setListener(adFullscreenListener);
        adRevenueTracker = new AdRevenueTracker((Application) context.getApplicationContext(), fullscreenPlacement);
        fullscreenPlacement.setImpressionListener(adRevenueTracker);
    }

    public boolean hasAd()
    {
        return fullscreenPlacement.hasAd();
    }

    /**
     * Only the disabled state blocks show; auto-reload is started or stopped to match.
     */
    public void setEnable(boolean enable)
    {
        isEnable = enable;

        if (enable)
        {
            fullscreenPlacement.startAutoReload();
        }
        else
        {
            fullscreenPlacement.stopAutoReload();
        }
    }

    public void show()
    {
        // A disabled controller never calls the placement, so the listener still gets an answer
        // before show returns.
        if (!isEnable)
        {
            listener.resumeAfterAd(false);
            return;
        }

        // The result is kept so fullscreenResumeAfterAd can clear it when the ad closes.
        isShowingFullscreenAd = fullscreenPlacement.show();

        if (!isShowingFullscreenAd)
        {
            listener.resumeAfterAd(false);
        }
    }

    @Override
    public void fullscreenResumeAfterAd()
    {
        isShowingFullscreenAd = false;
        listener.resumeAfterAd(true);
    }

    @Override
    public void fullscreenPauseForAd() {

    }
}
