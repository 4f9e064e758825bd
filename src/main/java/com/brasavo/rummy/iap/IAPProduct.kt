/*
 * Wraps Play Billing details for one subscription product and selects the offer on the configured
 * base plan. Offers match on both base plan id and offer id, and a null offer id selects the
 * plan's plain base offer. The introductory getters look up the offer named by
 * introductoryOfferId; the subscription offer getter falls back to the base offer.
 */
package com.brasavo.rummy.iap

import androidx.annotation.Keep
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails

@Keep
class IAPProduct(
    val productDetails: ProductDetails,
    val subscriptionGroupId: String,
    val subscriptionInfo: IAPSubscriptionInfo
) {
    val productId: String get() = productDetails.productId
    val introductoryOfferId: String? get() = null
    val isEligibleForIntroductoryOffer: Boolean get() = introductoryOfferId != null

    /**
     * Throws NullPointerException if the product has no base offer for the base plan.
     */
    val formattedPrice: String
        get() = findSubscriptionOfferDetails(
            null
        )!!.pricingPhases.pricingPhaseList[0].formattedPrice
    val introductoryFormattedPrice: String
        get() = findSubscriptionOfferDetails(introductoryOfferId)?.pricingPhases?.pricingPhaseList?.get(
            0
        )?.formattedPrice ?: ""
    val subscriptionOfferDetails: SubscriptionOfferDetails
        get() = findSubscriptionOfferDetails(introductoryOfferId)
            ?: findSubscriptionOfferDetails(null)!!

    /**
     * Returns null when the product has no subscription offers or none matches.
     */
    private fun findSubscriptionOfferDetails(offerId: String?): SubscriptionOfferDetails? =
        productDetails.subscriptionOfferDetails?.find {
            it.basePlanId == subscriptionInfo.basePlanId && it.offerId == offerId
        }
}
