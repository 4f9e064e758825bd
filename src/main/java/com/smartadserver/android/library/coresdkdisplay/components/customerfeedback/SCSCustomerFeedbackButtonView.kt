package com.smartadserver.android.library.coresdkdisplay.components.customerfeedback

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.smartadserver.android.library.R

/**
 * [SCSCustomerFeedbackButton] implementation using an Android [View]
 * @param context Current context
 */
@SuppressLint("ViewConstructor")
class SCSCustomerFeedbackButtonView(context: Context) : RelativeLayout(context), SCSCustomerFeedbackButton {
    /**
     * The Android [View] used to display the button
     */
    override val view: View = this

    /**
     * Sets the click listener on the button
     * @param listener The [View.OnClickListener] instance that is triggered when the button is clicked
     */
    override fun setClickListener(listener: View.OnClickListener?) {
        // Uses the inflated clickable_area child rather than the whole view; if that child is
        // missing the listener is silently not set.
        findViewById<View>(R.id.clickable_area)?.setOnClickListener(listener)
    }

    init {
        // Inflate the customer feedback button layout
        LayoutInflater.from(context).inflate(R.layout.customer_feedback_button_layout, this)
        // Wraps its content, overriding any params set before init; a parent may still replace
        // them when adding the view.
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }
}
