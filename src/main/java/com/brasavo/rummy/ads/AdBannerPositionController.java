/*
 * Reads where a banner's placement view sits in its window and how large it is, and returns each
 * as a Point.
 */
package com.brasavo.rummy.ads;

import android.graphics.Point;
import android.view.View;

import com.taltator.addapptr.StickyBannerPlacement;

public class AdBannerPositionController
{
    private StickyBannerPlacement bannerPlacement;

    public AdBannerPositionController(StickyBannerPlacement placement)
    {
        bannerPlacement = placement;
    }

    public Point getBannerPos()
    {
        int[] loc = new int[2];
        // getLocationInWindow fills the array with x then y, relative to the window rather than
        // the screen.
        bannerPlacement.getPlacementView().getLocationInWindow(loc);
        return new Point(loc[0], loc[1]);
    }

    public Point getBannerSize()
    {
        View view = bannerPlacement.getPlacementView();
        // Width and height are 0 until the view has been laid out.
        return new Point(view.getWidth(), view.getHeight());
    }
}
