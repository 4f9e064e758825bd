/*
 * Holds the fixed subscription catalog, keyed by group name so callers can look up each group's
 * plans.
 */
package com.brasavo.rummy.iap

object IAPProducts {
    object NoAds {
        /**
         * Each entry pairs a Play product id with a base plan id under a distinct index from 1 to
         * 5. The 3-month and 12-month entries are marked inactive.
         */
        val SUBSCRIPTIONS = listOf(
            IAPSubscriptionInfo(
                1,
                "com.brasavo.rummy.1week",
                "p1w",
                true
            ),
            IAPSubscriptionInfo(
                2,
                "com.brasavo.rummy_free__aat_google.1month",
                "p1m",
                true
            ),
            IAPSubscriptionInfo(
                3,
                "com.brasavo.rummy_free__aat_google.3months",
                "p3m",
                false
            ),
            IAPSubscriptionInfo(
                4,
                "com.brasavo.rummy.6months",
                "p6m",
                true
            ),
            IAPSubscriptionInfo(
                5,
                "com.brasavo.rummy_free__aat_google.12months",
                "p1y",
                false
            )
        )
    }

    /**
     * Exposed as a static field so Java callers can read it directly.
     */
    @JvmField
    val SUBSCRIPTION_GROUPS = mapOf(
        "NoAds" to NoAds.SUBSCRIPTIONS
    )
}
