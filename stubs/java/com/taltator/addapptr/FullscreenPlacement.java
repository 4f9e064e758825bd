// Stand-in for the AATKit ad SDK (an ad service, not rebuilt here): a fullscreen placement.
package com.taltator.addapptr;

public interface FullscreenPlacement extends Placement {
    void setListener(FullscreenPlacementListener listener);

    void setImpressionListener(ImpressionListener listener);

    void startAutoReload();

    void stopAutoReload();

    boolean hasAd();

    /** Shows the loaded ad; false when there is none to show. */
    boolean show();
}
