/*
 * Frame layout that holds a fixed width and height. Init stores the sizes, converting them from dp
 * when they are not layout values, and writes them into the layout params. Every measure pass then
 * adjusts the parent's specs toward that size before the normal frame measuring runs.
 */
package com.taltator.addapptr

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.taltator.addapptr.internal.module.Utils

@SuppressLint("ViewConstructor")
open class FixedSizeFrameLayout(context: Context, myWidth: Int, myHeight: Int, isLayoutSize: Boolean) :
    FrameLayout(context) {

    protected val myWidth: Int
    protected val myHeight: Int

    init {
        if (isLayoutSize) {
            this.myWidth = myWidth
            this.myHeight = myHeight
        } else {
            this.myWidth = if (myWidth == 0) 0 else Utils.convertDpToPixel(context, myWidth)
            this.myHeight = if (myHeight == 0) 0 else Utils.convertDpToPixel(context, myHeight)
        }
        // With isLayoutSize true, raw values land here unchanged, so -1 or -2 act as MATCH_PARENT
        // or WRAP_CONTENT, and onMeasure then skips the fixing.
        layoutParams = ViewGroup.LayoutParams(this.myWidth, this.myHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both sizes must be positive; for example, width 320 with height 0 leaves both parent
        // specs untouched.
        if (myWidth > 0 && myHeight > 0) {
            super.onMeasure(
                adjustDimensionSpec(widthMeasureSpec, myWidth),
                adjustDimensionSpec(heightMeasureSpec, myHeight)
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    // AT_MOST is capped at the fixed size, EXACTLY keeps the parent's size, UNSPECIFIED becomes exactly the fixed size
    private fun adjustDimensionSpec(measureSpec: Int, sizeToAdjustTo: Int): Int {
        var result = sizeToAdjustTo
        var mode = View.MeasureSpec.getMode(measureSpec)
        val sizeFromMeasureSpec = View.MeasureSpec.getSize(measureSpec)
        when (mode) {
            // For example, AT_MOST 500 with size 320 gives AT_MOST 320, while AT_MOST 200 stays
            // 200.
            View.MeasureSpec.AT_MOST -> result = sizeFromMeasureSpec.coerceAtMost(sizeToAdjustTo)
            View.MeasureSpec.UNSPECIFIED -> mode = View.MeasureSpec.EXACTLY
            View.MeasureSpec.EXACTLY -> result = sizeFromMeasureSpec
        }
        return View.MeasureSpec.makeMeasureSpec(result, mode)
    }
}
