/*
 * Mutable FeedAd settings: nullable shutter color, with the spinner on unless disableSpinner is
 * set.
 */
package com.taltator.addapptr

class FeedAdOptions(
    var shutterColor: Int? = null,
    var disableSpinner: Boolean = false
)
