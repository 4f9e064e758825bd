/*
 * Wraps a nullable PriceInfo; toString renders it inside AdInfo(...).
 */
package com.taltator.addapptr

class AdInfo(val priceInfo: PriceInfo?) {
    override fun toString(): String {
        return "AdInfo(priceInfo=$priceInfo)"
    }
}
