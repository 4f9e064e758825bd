/*
 * Adapts the placement listener interface to AdFullscreenListenerDelegate. Pause and resume events
 * are forwarded, and have-ad and no-ad events are dropped. The Placement argument is not passed
 * on.
 */
package com.brasavo.rummy.ads;

import com.taltator.addapptr.FullscreenPlacementListener;
import com.taltator.addapptr.Placement;

public class AdFullscreenListener implements FullscreenPlacementListener {

    private AdFullscreenListenerDelegate delegate;

    public AdFullscreenListener(AdFullscreenListenerDelegate delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public void onPauseForAd(Placement placement)
    {
        delegate.fullscreenPauseForAd();
    }

    @Override
    public void onResumeAfterAd(Placement placement)
    {
        delegate.fullscreenResumeAfterAd();
    }

    @Override
    public void onHaveAd(Placement placement) {

    }

    @Override
    public void onNoAd(Placement placement) {

    }
}
