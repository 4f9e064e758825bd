package com.brasavo.rummy.billing;

/**
 * States of SKUs
 */
public enum SkuState {
    // This SKU has never been purchased, is not subscribed.
    SKU_STATE_UNPURCHASED,

    // The user has initiated a purchase request for this SKU, but we have not yet received
    // notification of a successful purchase. Don't allow another purchase. (This state can be
    // entered when a user has initiated a purchase, but then pauses the purchase process. Later,
    // the user is notified of successful purchase.)
    SKU_STATE_PENDING,

    // The user has purchased this item.
    SKU_STATE_PURCHASED,

    // The purchase of this item has been acknowledged.
    SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
}
