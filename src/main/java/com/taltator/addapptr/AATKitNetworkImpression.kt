/*
 * Immutable data record of a price, currency code and precision type.
 */
package com.taltator.addapptr

data class AATKitNetworkImpression(val price: Double, val currencyCode: String, val precisionType: PriceInfo.PrecisionType)
