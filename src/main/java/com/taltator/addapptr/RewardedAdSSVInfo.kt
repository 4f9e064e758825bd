/*
 * Holds a user id and an optional custom string, and toString quotes both values.
 */
package com.taltator.addapptr

class RewardedAdSSVInfo(
    val userId: String,
    val customString: String? = null,
) {

    override fun toString(): String {
        return "AATSSVInfo{userId='$userId', customString='$customString'}"
    }
}
