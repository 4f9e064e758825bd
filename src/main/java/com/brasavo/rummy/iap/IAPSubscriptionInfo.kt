/*
 * Describes one subscription plan in the catalog.
 */
package com.brasavo.rummy.iap

class IAPSubscriptionInfo(
    val index: Int,
    val productId: String,
    val basePlanId: String,
    val isActive: Boolean
) {
    /**
     * Only productId decides equality, so index, basePlanId and isActive are ignored; hashCode
     * follows the same rule.
     */
    override fun equals(other: Any?): Boolean {
        return other is IAPSubscriptionInfo && productId == other.productId
    }

    override fun hashCode(): Int {
        return productId.hashCode()
    }

    override fun toString(): String {
        return "IAPSubscriptionInfo(index=$index, productId='$productId', basePlanId='$basePlanId', isActive=$isActive)"
    }

}
