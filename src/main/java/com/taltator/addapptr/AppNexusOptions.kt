/*
 * Mutable AppNexus settings: nullable autoCloseTime, and both banner flags default to false.
 */
package com.taltator.addapptr

class AppNexusOptions(
    var autoCloseTime: Int? = null,
    var supportNativeBanner: Boolean = false,
    var supportVideoBanner: Boolean = false
)
