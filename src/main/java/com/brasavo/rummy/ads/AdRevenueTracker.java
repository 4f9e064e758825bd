/*
 * Reports the revenue of each counted impression on one AATKit placement, both to AppsFlyer ad
 * revenue and as a Firebase Analytics ad_impression event. Each constructor registers the tracker
 * as its placement's impression listener. It also fixes whether impressions are labelled banner or
 * interstitial. Revenue is the impression's price divided by 1000, reported in EUR, or 0 when no
 * price info is present.
 */
package com.brasavo.rummy.ads;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taltator.addapptr.AATKitImpression;
import com.taltator.addapptr.FullscreenPlacement;
import com.taltator.addapptr.ImpressionListener;
import com.taltator.addapptr.Placement;
import com.taltator.addapptr.StickyBannerPlacement;
import com.brasavo.rummy.Log;

import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class AdRevenueTracker implements ImpressionListener
{
    private final Application appContext;
    /**
     * Fixed by the constructor that ran; it decides the ad_type and AD_FORMAT labels.
     */
    private final PlacementType placementType;
    /**
     * Kept for reference only; the reports use the placement passed to each callback.
     */
    private final Placement placement;

    private enum PlacementType
    {
        Banner,
        Fullscreen;
    }

    public AdRevenueTracker(Application appContext, FullscreenPlacement placement)
    {
        this.appContext = appContext;
        this.placement = placement;
        this.placementType = PlacementType.Fullscreen;
        // From now on, every counted impression of this placement arrives in didCountImpression.
        placement.setImpressionListener(this);
    }

    public AdRevenueTracker(Application appContext, StickyBannerPlacement placement)
    {
        this.appContext = appContext;
        this.placement = placement;
        this.placementType = PlacementType.Banner;
        placement.setImpressionListener(this);
    }

    private void logAdRevenue(Placement placement, boolean isBanner, AATKitImpression impression)
    {
        // The same impression goes to both sinks, AppsFlyer first.
        logAdRevenueToAppsFlyer(placement, isBanner, impression);
        logAdRevenueToFirebaseAnalytics(placement, isBanner, impression);
    }

    private void logAdRevenueToAppsFlyer(Placement placement, boolean isBanner, AATKitImpression impression)
    {
        String monetizationNetworkStr = impression.getAdNetworkName();
        // The mediation network is always reported as custom mediation; the real network's name is
        // sent as the monetization network.
        MediationNetwork mediationNetwork = MediationNetwork.customMediation;
        Currency revenueCurrency = Currency.getInstance("EUR");
        double revenue = getAdRevenue(impression);
        Map<String, String> customParameters = new HashMap<String, String>();
        customParameters.put("ad_unit", impression.getNetworkKey());
        // Every non-banner placement is reported as an interstitial.
        customParameters.put("ad_type", isBanner ? "banner" : "interstitial");
        customParameters.put("placement", placement.getName());

        Log.d("Ads", String.format("AppsFlyer logAdRevenue. monetizationNetwork: %s, mediationNetwork: %s, revenueCurrency: %s, revenue: %s, customParameters: %s",
                monetizationNetworkStr, mediationNetwork, revenueCurrency, revenue, customParameters));

        AppsFlyerAdRevenue.logAdRevenue(monetizationNetworkStr, mediationNetwork, revenueCurrency, revenue, customParameters);
    }

    private void logAdRevenueToFirebaseAnalytics(Placement placement, boolean isBanner, AATKitImpression impression)
    {
        double revenue = getAdRevenue(impression);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.AD_SOURCE, impression.getAdNetworkName());
        // The string matches the custom mediation label sent to AppsFlyer.
        params.putString(FirebaseAnalytics.Param.AD_PLATFORM, "customMediation");
        params.putString(FirebaseAnalytics.Param.CURRENCY, "EUR");
        params.putDouble(FirebaseAnalytics.Param.VALUE, revenue);
        params.putString(FirebaseAnalytics.Param.AD_FORMAT, isBanner ? "banner" : "interstitial");
        params.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, placement.getName());

        Log.d("Ads", String.format("Firebase logEvent: ad_impression. params: %s", params));
        FirebaseAnalytics.getInstance(appContext).logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params);
    }

    private double getAdRevenue(AATKitImpression impression)
    {
        // Example: a price of 2.5 becomes 0.0025; a missing price info still reports the
        // impression, with revenue 0.0.
        return impression.getPriceInfo() != null ?
                impression.getPriceInfo().getPrice() / 1000.0 : 0.0;
    }

    @Override
    public void didCountImpression(@NonNull Placement placement, @NonNull AATKitImpression aatKitImpression)
    {
        // The banner flag comes from the constructor's type, not from the placement passed in.
        logAdRevenue(placement, placementType == PlacementType.Banner, aatKitImpression);
    }
}
