// Stand-in for the AATKit ad SDK (an ad service, not rebuilt here; no network). Placements have real
// views; auto-reload loads a placeholder ad (a plain solid view) and tells the listener; a shown
// fullscreen placeholder is a dialog whose Close button ends it; each shown ad counts one
// impression, priced only when a test's own call sets a price.
package com.taltator.addapptr;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

public class AATKit {
    static final String TAG = "AATKit";
    private static final String NETWORK_NAME = "AATKitStandIn";
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static Application application;
    private static Activity resumedActivity;
    private static Double impressionPrice = null;

    /** Receives the placements' counters. */
    public interface StatisticsListener {
        void countedAdSpace(Placement placement);

        void countedRequest(Placement placement, AdNetwork network);

        void countedResponse(Placement placement, AdNetwork network);

        void countedImpression(Placement placement, AdNetwork network);

        void countedVimpression(Placement placement, AdNetwork network);

        void countedNimpression(Placement placement, AdNetwork network);

        void countedDirectDealImpression(Placement placement, AdNetwork network);

        void countedClick(Placement placement, AdNetwork network);

        void countedMediationCycle(Placement placement);
    }

    /**
     * A fixed string in this stub, not the version of the AATKit SDK.
     */
    public static String getFullVersion() { return "0.0.0-standin"; }

    /** For tests: the price of each impression counted from now on (null: no price). */
    public static void setImpressionPrice(Double price) { impressionPrice = price; }

    public static void init(AATKitConfiguration configuration) {
        application = configuration.application;
        impressionPrice = null;
        Log.i(TAG, "init " + configuration);
    }

    /**
     * Only logs the URL; unlike the SDK, no ad request uses it here.
     */
    public static void setContentTargetingUrl(String url) { Log.i(TAG, "contentTargetingUrl " + url); }

    /**
     * Only logs whether consent is present; no other setting of the runtime configuration takes
     * effect in this stub.
     */
    public static void reconfigure(AATKitRuntimeConfiguration configuration) {
        Log.i(TAG, "reconfigure consent: " + (configuration.consent != null));
    }

    public static void onActivityResume(Activity activity) { resumedActivity = activity; }

    public static void onActivityPause(Activity activity) {
        if (resumedActivity == activity) resumedActivity = null;
    }

    public static FullscreenPlacement createFullscreenPlacement(String name) {
        Log.i(TAG, "createFullscreenPlacement " + name);
        return new Fullscreen(name);
    }

    public static StickyBannerPlacement createStickyBannerPlacement(String name, BannerPlacementSize size) {
        Log.i(TAG, "createStickyBannerPlacement " + name + " " + size);
        return new Banner(name, size);
    }

    /**
     * The price comes only from setImpressionPrice, always in EUR and marked exact, and not from
     * the network that served the ad.
     */
    private static AATKitImpression countImpression(Placement placement, ImpressionListener listener) {
        PriceInfo price = impressionPrice == null ? null
                : new PriceInfo(impressionPrice, PriceInfo.Currency.EUR, PriceInfo.PrecisionType.EXACT);
        AATKitImpression impression = new AATKitImpression(NETWORK_NAME, placement.getName(), price);
        if (listener != null) listener.didCountImpression(placement, impression);
        return impression;
    }

    private abstract static class Base implements Placement {
        private final String name;
        boolean autoReload;
        ImpressionListener impressionListener;

        Base(String name) { this.name = name; }

        @Override
        public String getName() { return name; }

        public void setImpressionListener(ImpressionListener listener) { impressionListener = listener; }

        /**
         * Posts one reload to the main thread without a network request; a banner then keeps its
         * placeholder and is not refreshed on a timer, as the SDK's auto-reload does.
         */
        public void startAutoReload() {
            autoReload = true;
            handler.post(this::reload);
        }

        public void stopAutoReload() { autoReload = false; }

        abstract void reload();
    }

    private static class Fullscreen extends Base implements FullscreenPlacement {
        private FullscreenPlacementListener listener;
        private boolean loaded;

        Fullscreen(String name) { super(name); }

        @Override
        public void setListener(FullscreenPlacementListener listener) { this.listener = listener; }

        @Override
        public boolean hasAd() { return loaded; }

        @Override
        void reload() {
            if (!autoReload || loaded) return;
            loaded = true;
            Log.i(TAG, "haveAd " + getName());
            if (listener != null) listener.onHaveAd(this);
        }

        @Override
        public boolean show() {
            if (!loaded || resumedActivity == null) return false;
            loaded = false;
            Dialog dialog = new Dialog(resumedActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            FrameLayout content = new FrameLayout(resumedActivity);
            content.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
            Button close = new Button(resumedActivity);
            close.setText("Close");
            close.setOnClickListener(v -> dialog.dismiss());
            content.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            dialog.setContentView(content);
            dialog.setOnDismissListener(d -> {
                Log.i(TAG, "closed " + getName());
                if (listener != null) listener.onResumeAfterAd(this);
                if (autoReload) handler.post(this::reload);
            });
            Log.i(TAG, "show " + getName());
            if (listener != null) listener.onPauseForAd(this);
            dialog.show();
            countImpression(this, impressionListener);
            return true;
        }
    }

    private static class Banner extends Base implements StickyBannerPlacement {
        private final BannerPlacementSize size;
        private final FrameLayout view;
        private View ad;
        private int contentGravity = Gravity.CENTER;

        Banner(String name, BannerPlacementSize size) {
            super(name);
            this.size = size;
            view = new FrameLayout(application);
        }

        @Override
        public View getPlacementView() { return view; }

        @Override
        public void setContentGravity(int gravity) {
            contentGravity = gravity;
            if (ad != null) ((FrameLayout.LayoutParams) ad.getLayoutParams()).gravity = gravity;
        }

        @Override
        void reload() {
            if (!autoReload) return;
            float density = application.getResources().getDisplayMetrics().density;
            view.removeAllViews();
            ad = new View(application);
            ad.setBackgroundColor(Color.rgb(0x43, 0xA0, 0x47));
            view.addView(ad, new FrameLayout.LayoutParams((int) (size.width * density),
                    (int) (size.height * density), contentGravity));
            Log.i(TAG, "haveAd " + getName());
            countImpression(this, impressionListener);
        }
    }
}
