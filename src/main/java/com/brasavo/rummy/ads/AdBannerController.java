/*
 * Owns one sticky banner placement, created through AATKit in the constructor, and shares it with
 * three helpers: one attaches the view, one aligns it, and one reads its position and size.
 * Enabling attaches the view to the last attached activity, starts auto-reload and re-applies
 * alignment. Disabling detaches the view and stops auto-reload. Alignment is re-applied after
 * attaching, after visibility changes and after alignment changes, so the view's layout params
 * match the stored alignment.
 */
package com.brasavo.rummy.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.BannerPlacementSize;
import com.taltator.addapptr.StickyBannerPlacement;

public class AdBannerController {

    static final String TAG = AdBannerController.class.getName();

    private AdBannerAlignController alignController;
    private AdBannerPositionController positionController;
    private AdBannerAttachController attachController;
    private StickyBannerPlacement bannerPlacement;
    private AdRevenueTracker adRevenueTracker;
    private boolean isEnable;

    public AdBannerController(Context context, String placementName, BannerPlacementSize size)
    {
        bannerPlacement = AATKit.createStickyBannerPlacement(placementName, size);
        adRevenueTracker = new AdRevenueTracker((Application) context.getApplicationContext(), bannerPlacement);

        // All three helpers receive the same placement, so they act on one shared view.
        alignController = new AdBannerAlignController(bannerPlacement);
        positionController = new AdBannerPositionController(bannerPlacement);
        attachController = new AdBannerAttachController(context, bannerPlacement);
    }

    public void setEnable(boolean enable)
    {
        isEnable = enable;

        // attach runs before alignController.update because attaching sets centered layout params;
        // update then replaces them with the stored alignment.
        if (enable)
        {
            attachController.attach();
            bannerPlacement.startAutoReload();
            alignController.update();
        }
        else
        {
            attachController.detach();
            bannerPlacement.stopAutoReload();
        }
    }

    public Point getBannerPos()
    {
        return positionController.getBannerPos();
    }

    public Point getBannerSize()
    {
        return positionController.getBannerSize();
    }

    /**
     * Stores the alignment codes and applies them at once. The values use
     * AdBannerAlignController's codes, where 1 means horizontal center.
     */
    public void setBannerPositionAlign(int horizontalAlign, int verticalAlign)
    {
        Log.d(TAG, "<Ads>: p setBannerPositionAlign H: " + horizontalAlign + " V: " + verticalAlign);
        alignController.setBannerPositionAlign(horizontalAlign, verticalAlign);
        alignController.update();
    }

    public void setBannerHidden(boolean hidden)
    {
        Log.d(TAG, "<Ads>: setBannerHidden " + hidden);
        View view = bannerPlacement.getPlacementView();

        if (view != null)
        {
            // INVISIBLE keeps the view's space in the layout, unlike GONE, so its position and
            // size stay measurable while hidden.
            if (hidden)
                view.setVisibility(View.INVISIBLE);
            else
                view.setVisibility(View.VISIBLE);
        }

        alignController.update();
    }

    /**
     * update follows so the centered params set during attachment are replaced by the stored
     * alignment.
     */
    public void attachToView(Activity activity)
    {
        attachController.attachToView(activity);
        alignController.update();
    }

    public void detach()
    {
        attachController.detach();
    }

}
