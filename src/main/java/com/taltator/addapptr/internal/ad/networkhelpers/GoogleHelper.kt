/*
 * Maps an integer precision code to PriceInfo's precision type; 3 becomes EXACT, and 0 or any
 * value outside 1 to 3 becomes UNKNOWN.
 */
package com.taltator.addapptr.internal.ad.networkhelpers

import com.taltator.addapptr.PriceInfo

internal object GoogleHelper {
    fun aatKitPrecisionFrom(precisionType: Int) =
            // AdValue.PrecisionType {
            // UNKNOWN = 0;
            // ESTIMATED = 1;
            // PUBLISHER_PROVIDED = 2;
            // PRECISE = 3;
            // }
            when (precisionType) {
                1 -> PriceInfo.PrecisionType.ESTIMATED
                2 -> PriceInfo.PrecisionType.PUBLISHER_PROVIDED
                3 -> PriceInfo.PrecisionType.EXACT
                else -> PriceInfo.PrecisionType.UNKNOWN
            }

}
