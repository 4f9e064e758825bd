package com.smartadserver.android.library.coresdkdisplay.components.customerfeedback

/**
 * Controller of the customer feedback button and dialog.
 */
class SCSCustomerFeedbackController {
    /**
     * Enum defining the size of the customer feedback button
     * @property dp Size in dp
     */
    enum class DpButtonSize(val dp: Float) {
        /**
         * Values are in dp and must be converted to pixels with the display density before sizing
         * a view.
         */
        SMALL(30f),
        REGULAR(50f)
    }

    /**
     * The listener protocol triggered by the feedback process
     */
    interface SCSCustomerFeedbackControllerListener {
        /**
         * Called when the feedback dialog is dismissed. The result is given by the parameter [sent]
         * @param sent Boolean indicating whether the feedback has been sent through the dialog
         */
        fun onCustomerFeedbackDialogDismissed(sent: Boolean)

        /**
         * Called when the feedback dialog is initially shown
         */
        fun onCustomerFeedbackDialogShow()

    }
}
