package com.zendelia.visx.sdk.util

/**
 * Indicates the source of a creative's width and height.
 */
enum class CreativeSizeModifier {
    PUBLISHER,
    API_RAW,
    /**
     * Creative size scaled from the API value, as opposed to API_RAW which is used unchanged.
     */
    API_SCALED,
    CONTAINER,
    UNKNOWN
}
