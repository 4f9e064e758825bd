// Stand-in for the AATKit ad SDK (an ad service, not rebuilt here): one counted impression.
package com.taltator.addapptr;

public class AATKitImpression {
    private final String adNetworkName;
    private final String networkKey;
    private final PriceInfo priceInfo;

    AATKitImpression(String adNetworkName, String networkKey, PriceInfo priceInfo) {
        this.adNetworkName = adNetworkName;
        this.networkKey = networkKey;
        this.priceInfo = priceInfo;
    }

    public String getAdNetworkName() { return adNetworkName; }

    public String getNetworkKey() { return networkKey; }

    public PriceInfo getPriceInfo() { return priceInfo; }
}
