package com.smartadserver.android.library.coresdkdisplay.components.customerfeedback

import android.view.View

/**
 * Interface definition of the button that is used to start the Customer Feedback process
 */
interface SCSCustomerFeedbackButton {
    /**
     * The Android [View] used to display the button
     */
    val view: View

    /**
     * Sets the click listener on the button
     * @param listener The [View.OnClickListener] instance that is triggered when the button is clicked
     */
    fun setClickListener(listener: View.OnClickListener?)
}
