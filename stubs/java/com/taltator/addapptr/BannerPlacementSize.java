// Stand-in for the AATKit ad SDK (an ad service, not rebuilt here): banner sizes in dp.
package com.taltator.addapptr;

public enum BannerPlacementSize {
    /**
     * Two sizes here; AATKit itself offers more.
     */
    Banner320x53(320, 53),
    Banner768x90(768, 90);

    final int width;
    final int height;

    BannerPlacementSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
