// Stand-in for the AATKit ad SDK (an ad service, not rebuilt here).
package com.taltator.addapptr;

public interface ImpressionListener {
    void didCountImpression(Placement placement, AATKitImpression impression);
}
