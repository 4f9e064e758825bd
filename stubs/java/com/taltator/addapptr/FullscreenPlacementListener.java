// Stand-in for the AATKit ad SDK (an ad service, not rebuilt here).
package com.taltator.addapptr;

public interface FullscreenPlacementListener {
    void onHaveAd(Placement placement);

    void onNoAd(Placement placement);

    void onPauseForAd(Placement placement);

    void onResumeAfterAd(Placement placement);
}
