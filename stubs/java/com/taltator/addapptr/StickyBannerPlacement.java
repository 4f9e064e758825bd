// Stand-in for the AATKit ad SDK (an ad service, not rebuilt here): a banner placement with a view.
package com.taltator.addapptr;

import android.view.View;

public interface StickyBannerPlacement extends Placement {
    View getPlacementView();

    void setContentGravity(int gravity);

    void setImpressionListener(ImpressionListener listener);

    void startAutoReload();

    void stopAutoReload();
}
