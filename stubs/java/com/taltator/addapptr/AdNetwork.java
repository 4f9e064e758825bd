// Stand-in for the AATKit ad SDK (an ad service, not rebuilt here): the ad networks that serve ads;
// the stand-in serves its own placeholder ads only.
package com.taltator.addapptr;

public enum AdNetwork {
    /**
     * Only EMPTY here; AATKit itself lists each ad network it mediates.
     */
    EMPTY
}
