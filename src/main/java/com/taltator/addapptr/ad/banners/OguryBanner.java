/*
 * Adapts an Ogury banner view to the BannerAd contract. load parses the key into an ad unit,
 * builds and configures the view, and starts the request; the listener forwards Ogury events to
 * the base-class notifications. load returns true once the request is started, or false after
 * reporting a failure if any step throws. getBannerView exposes the view, and unloadInternal
 * destroys it and clears the field.
 */
package com.taltator.addapptr.ad.banners;

import android.app.Activity;
import android.view.View;

import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.ad.BannerAd;
import com.taltator.addapptr.ad.networkhelpers.OguryHelper;
import com.taltator.addapptr.module.TargetingInformation;
import com.ogury.core.OguryError;
import com.ogury.ed.OguryBannerAdListener;
import com.ogury.ed.OguryBannerAdSize;
import com.ogury.ed.OguryBannerAdView;

public class OguryBanner extends BannerAd {

    private OguryBannerAdView banner;

    @Override
    public boolean load(Activity activity, String key, BannerSize size, TargetingInformation targetingInformation) {
        super.load(activity, key, size, targetingInformation);

        try {
            // Parsing the key can throw, and it runs before the view exists, so a bad key leaves
            // banner unset and is reported through the catch below.
            final OguryHelper.OguryArguments arguments = OguryHelper.initAndParseKey(activity.getApplication(), key);
            banner = new OguryBannerAdView(activity);
            banner.setAdUnit(arguments.getAdUnitId());
            // Only the 320x53 and 300x250 sizes map to an Ogury size. Any other size sets no ad
            // size on the view.
            if (size == BannerSize.Banner320x53) {
                banner.setAdSize(OguryBannerAdSize.SMALL_BANNER_320x50);
            } else if (size == BannerSize.Banner300x250) {
                banner.setAdSize(OguryBannerAdSize.MPU_300x250);
            }
            banner.setListener(createOguryBannerAdListener());
            banner.loadAd();

            return true;

        } catch (Exception e) {
            notifyListenerThatAdFailedToLoad(e.getMessage());
        }

        return false;
    }

    @Override
    public View getBannerView() {
        return banner;
    }

    @Override
    protected void unloadInternal() {
        if (banner != null) {
            banner.destroy();
            banner = null;
        }
    }

    private OguryBannerAdListener createOguryBannerAdListener() {
        return new OguryBannerAdListener() {
            @Override
            public void onAdLoaded() {
                notifyListenerThatAdWasLoaded();
            }

            @Override
            public void onAdDisplayed() {

            }

            @Override
            public void onAdClicked() {
                // Each click is reported as a pause for the ad, then as the click itself.
                notifyListenerPauseForAd();
                notifyListenerThatAdWasClicked();
            }

            @Override
            public void onAdError(final OguryError e) {
                // Every Ogury error after the request starts is reported as a load failure,
                // whatever stage it comes from.
                notifyListenerThatAdFailedToLoad(e.getLocalizedMessage());
            }

            @Override
            public void onAdClosed() {

            }
        };
    }
}
