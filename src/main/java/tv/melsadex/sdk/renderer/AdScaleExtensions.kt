/*
 * Maps a nullable ad scale to an ImageView scale type.
 */
@file:JvmName("AdScaleKt")

package tv.melsadex.sdk.renderer

import android.widget.ImageView

fun AdScale?.toScaleType(): ImageView.ScaleType {
    return when (this) {
        AdScale.CENTER_INSIDE -> ImageView.ScaleType.CENTER_INSIDE
        // Null falls back to center-crop.
        AdScale.CENTER_CROP, null -> ImageView.ScaleType.CENTER_CROP
    }
}
