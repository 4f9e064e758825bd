/*
 * Collapse position plus a minimum delay in seconds; the one-argument constructor sets the delay
 * to 0.
 */
package com.taltator.addapptr

class CollapsibleBannerOptions(val position: CollapsiblePosition, val minDelayInSeconds: Int) {

    constructor(position: CollapsiblePosition) : this(position, 0)

    enum class CollapsiblePosition(val value: String) {
        TOP("top"),
        BOTTOM("bottom");
    }
}
