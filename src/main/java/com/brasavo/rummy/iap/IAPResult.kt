/*
 * Purchase outcomes as integer codes; SUCCESS is zero, others negative.
 */
package com.brasavo.rummy.iap

enum class IAPResult(val value: Int) {
    DEFERRED(-3),
    CANCELLED(-2),
    FAILED(-1),
    SUCCESS(0)
}
