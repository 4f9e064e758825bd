/*
 * Positions a sticky banner's placement view inside its parent according to a stored alignment
 * pair. setBannerPositionAlign only records the values, and update must be called afterwards to
 * apply them. Each update builds new wrap-content layout params rather than editing the view's
 * current ones.
 */
package com.brasavo.rummy.ads;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.taltator.addapptr.StickyBannerPlacement;

public class AdBannerAlignController {
    private static int ALIGN_TOP = 0;
    private static int ALIGN_CENTER = 1;
    private static int ALIGN_BOTTOM = 2;
    private static int ALIGN_LEFT = 3;
    private static int ALIGN_RIGHT = 4;

    /**
     * Defaults are bottom and right.
     */
    private int verticalAlign = ALIGN_BOTTOM;
    private int horizontalAlign = ALIGN_RIGHT;

    private StickyBannerPlacement bannerPlacement;

    public AdBannerAlignController(StickyBannerPlacement placement)
    {
        bannerPlacement = placement;
    }

    public void setBannerPositionAlign(int horizontalAlign, int verticalAlign)
    {
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;
    }

    public void update()
    {
        // Without a placement there is no view to position, so the call does nothing.
        if (bannerPlacement == null)
            return;

        // Centers the ad content inside the placement view itself, separately from where the view
        // sits in its parent.
        bannerPlacement.setContentGravity(Gravity.CENTER);

        View view = bannerPlacement.getPlacementView();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // ALIGN_CENTER (1) gives bottom-center; any other code, for example ALIGN_LEFT (3), gives
        // bottom-right. Both branches anchor the view to the bottom edge.
        if (horizontalAlign == ALIGN_CENTER)
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        else
            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        view.setLayoutParams(lp);
    }
}
