/*
 * Pairs a price amount with its currency and a precision type, and the internal constructor lets
 * only code in the same module create instances.
 */
package com.taltator.addapptr

class PriceInfo internal constructor(
    val price: Double,
    val currency: Currency,
    val precisionType: PrecisionType
) {
    enum class Currency {
        UNKNOWN,
        EUR,
        USD
    }

    enum class PrecisionType {
        UNKNOWN,
        ESTIMATED,
        FLOOR_PRICE,
        PUBLISHER_PROVIDED,
        EXACT
    }

    override fun toString(): String {
        return "PriceInfo(price=$price, currency=$currency, precisionType=$precisionType)"
    }
}
