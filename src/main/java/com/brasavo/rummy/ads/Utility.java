/*
 * Picks the banner's target size in pixels. A screen whose shorter side is at least 768 dp gets
 * the large size, any other gets the small one, and both are scaled by screen density.
 */
package com.brasavo.rummy.ads;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class Utility {

    private final static String TAG = Utility.class.getName();

    private static final Point BANNER_LARGE_SIZE = new Point(768, 90);
    private static final Point BANNER_SMALL_SIZE = new Point(320, 53);

    /**
     * Sizes are held in dp and multiplied by density, truncating to whole pixels; at density 2.0
     * the small size becomes 640 x 106.
     */
    public static Point getBannerTargetSize(Context context) {
        float scale = context.getResources().getDisplayMetrics().density;

        if (Utility.isLargeBanner(context)) {
            return new Point((int) (BANNER_LARGE_SIZE.x * scale), (int) (BANNER_LARGE_SIZE.y * scale));
        }

        return new Point((int) (BANNER_SMALL_SIZE.x * scale), (int) (BANNER_SMALL_SIZE.y * scale));
    }

    /**
     * Uses the shorter side so rotation does not change the answer; 1536 x 2048 pixels at density
     * 2.0 gives 768 x 1024 dp, minimum 768, so large.
     */
    public static boolean isLargeBanner(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float density = context.getResources().getDisplayMetrics().density;
        float dpHeight = metrics.heightPixels / density;
        float dpWidth = metrics.widthPixels / density;

        Log.d(TAG, "BN: density: " + density);
        return Math.min(dpWidth, dpHeight) >= BANNER_LARGE_SIZE.x;
    }
}
