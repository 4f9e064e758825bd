/*
 * Adds a sticky banner's placement view to an activity's content and removes it again.
 * attachToView remembers the activity it attached to, so attach can later re-add the view to that
 * same activity. Both attach paths return early when the view already has a parent, so the view is
 * never added twice. Before it is added, the view gets a minimum size taken from
 * Utility.getBannerTargetSize.
 */
package com.brasavo.rummy.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taltator.addapptr.StickyBannerPlacement;

public class AdBannerAttachController
{
    private Context context;

    private StickyBannerPlacement bannerPlacement;
    private Activity bannerActivity;

    public AdBannerAttachController(Context context, StickyBannerPlacement bannerPlacement)
    {
        this.bannerPlacement = bannerPlacement;
        this.context = context;
    }

    public void attach()
    {
        // Uses the activity from the last successful attachToView. Before any such call the field
        // is null, so nothing happens.
        attachToView(bannerActivity);
    }

    public void attachToView(Activity activity)
    {
        if (activity == null)
            return;

        View placementView = bannerPlacement.getPlacementView();

        // A view that already has a parent is left where it is, because adding it to a second
        // ViewGroup would throw IllegalStateException.
        if (placementView.getParent() != null)
            return;

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.CENTER;

        setupBannerMinimumSize(placementView);

        bannerActivity = activity;
        activity.addContentView(placementView, params);

        // After the view is added, new centered params are set on it, replacing those passed to
        // addContentView.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.CENTER;
        placementView.setLayoutParams(layoutParams);

        placementView.requestLayout();
    }

    public void detach()
    {
        View placementView = bannerPlacement.getPlacementView();

        // A detached view has no parent, so a second detach returns here.
        if (placementView.getParent() == null)
            return;

        ((ViewGroup)placementView.getParent()).removeView(placementView);
        // The stored activity is kept, so attach() shows the banner on it again after
        // setEnable(true); attachToView replaces it on the next resume.
    }

    /**
     * Sets a minimum width and height from the target banner size for this context, so the
     * wrap-content view does not measure smaller than that size.
     */
    private void setupBannerMinimumSize(View v)
    {
        Point sz = Utility.getBannerTargetSize(context);

        v.setMinimumWidth(sz.x);
        v.setMinimumHeight(sz.y);
    }
}
