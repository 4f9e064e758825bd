package com.brasavo.rummy.ads;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.BannerPlacementSize;
import com.taltator.addapptr.StickyBannerPlacement;
import com.brasavo.rummy.Log;

/**
 * Wraps one sticky banner placement and keeps its view on at most one activity at a time.
 */
public class BannerAd {

    private boolean enabled;
    /**
     * Only the value 1 changes the layout; any other horizontal value aligns the banner to the
     * bottom right.
     */
    private int screenHorizontalAlignment = 4;
    /**
     * Stored but never read when laying out; align() always pins the banner to the bottom.
     */
    private int screenVerticalAlignment = 2;
    private Activity activity;

    private final StickyBannerPlacement placement;
    private final AdRevenueTracker adRevenueTracker;
    private final Application appContext;

    public BannerAd(Application context, String placementName, BannerPlacementSize bannerPlacementSize)
    {
        appContext = context;
        placement = AATKit.createStickyBannerPlacement(placementName, bannerPlacementSize);
        adRevenueTracker = new AdRevenueTracker(context, placement);
    }

    /**
    *  Show a banner view on an activity
    *  @param onActivity  Activity to show the banner on
    */
    public void attach(@Nullable Activity onActivity) {
        if (onActivity == null)
            return;
        // While the banner is off only the activity is remembered, for setEnabled(true) to show it on.
        if (!enabled) {
            activity = onActivity;
            return;
        }

        // A view with a parent is already attached, so a second call leaves the current attachment
        // untouched.
        View placementView = placement.getPlacementView();
        if (placementView.getParent() != null)
            return;

        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.CENTER;

        // Minimum size comes from the screen class, for example 320x53 dp becomes 960x159 px at
        // density 3.
        Point targetSize = Utility.getBannerTargetSize(appContext);
        placementView.setMinimumWidth(targetSize.x);
        placementView.setMinimumHeight(targetSize.y);

        // The activity is remembered so setEnabled(true) can reattach after a detach.
        activity = onActivity;
        onActivity.addContentView(placementView, layout);

        FrameLayout.LayoutParams contentLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.gravity = Gravity.CENTER;

        // These params replace the ones given to addContentView, and align() replaces them again
        // with bottom gravity.
        placementView.setLayoutParams(contentLayout);
        placementView.requestLayout();

        align();
    }

    /**
     *  Removes the banner view from its parent
     */
    public void detach() {
        // Forgotten even when the view is not attached, so the banner keeps no paused activity;
        // the next attach() gives it one again.
        activity = null;
        removeView();
    }

    /**
     *  Takes the banner view out of its parent and keeps the activity it was shown on
     */
    private void removeView() {
        View placementView = placement.getPlacementView();
        if (placementView.getParent() == null)
            return;

        ((ViewGroup) placementView.getParent()).removeView(placementView);
    }

    /**
     *  @param useAuto whether to show the banner and auto reload it or not
     */
    public void setEnabled(boolean useAuto) {
        enabled = useAuto;
        // Attaching and reload are coupled: enabling shows and reloads, disabling removes the view
        // and stops reloading.
        if (enabled) {
            attach(activity);
            placement.startAutoReload();
        } else {
            // The activity is kept, so setEnabled(true) shows the banner on it again.
            removeView();
            placement.stopAutoReload();
        }
    }

    /**
     *  Hides or shows the banner view
     *  @param hide true to hide the banner, false to show it
     */
    public void setHidden(boolean hide) {
        Log.d("Ads", "Set banner hidden " + hide);
        View placementView = placement.getPlacementView();
        if (placementView != null)
            placementView.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        // Realigning also runs while hidden, so alignment stays current when the banner is shown
        // again.
        align();
    }

    /**
     * Returns layout position in window
     * @return layout position
     */
    @NonNull
    public Point getPosition() {
        View placementView = placement.getPlacementView();

        int[] location = new int[2];
        // Coordinates are window-relative, not screen-relative; before layout they are zero.
        placementView.getLocationInWindow(location);

        return new Point(location[0], location[1]);
    }

    /**
     * Returns layout size
     * @return layout size
     */
    @NonNull
    public Size getSize()
    {
        View placementView = placement.getPlacementView();
        // Width and height are zero until the view has been laid out.
        return new Size(placementView.getWidth(), placementView.getHeight());
    }

    /**
     * Sets horizontal and vertical alignment on the screen
     * @param horizontal horizontal alignment; 1 centers the banner, any other value aligns it to the right
     * @param vertical vertical alignment
     */
    public void setScreenAlignment(int horizontal, int vertical)
    {
        Log.d("Ads", "Set banner screen alignment H: " + horizontal + " V: " + vertical);
        screenHorizontalAlignment = horizontal;
        screenVerticalAlignment = vertical;
        align();
    }

    /**
     * Rebuilds layout params each call; horizontal value 1 gives bottom center, anything else
     * bottom right.
     */
    public void align()
    {
        placement.setContentGravity(Gravity.CENTER);
        placement.getPlacementView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                screenHorizontalAlignment == 1 ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM | Gravity.RIGHT));
    }
}
