package com.zendelia.visx.sdk.adview.tracker

/**
 * Listed below are all possible error codes and error messages that will get passed to the
 * listener method OnAdLoadingFailed. The list is divided into categories to cluster specific errors
 * to a wider scope.
 */
enum class VisxError(val message: String, val code: Int, val category: String,
                     val description: String) {

    /**
     * If something went wrong, but there is no error code.
     */
    GENERIC_ERROR("", -1, "Network / Request", "Generic error"),

    // AD REQUEST ERRORS

    /**
     * The ad request itself has failed. The error was caused by uncaught exception.
     */
    AD_REQUEST_EXCEPTION("VIS.X: Ad request has failed due to an exception. See stack " +
            "trace for additional information.", 100, "Network / Request", "Request failed with uncaught exception"),

    /**
     * The ad request has timed out.
     */
    AD_REQUEST_TIMEOUT("VIS.X: Ad was requested, but did not receive respond in time. " +
            "Check the network connection and try again.", 101, "Network / Request", "Request has timed out"),

    /**
     * A problem has occurred on the server side.
     */
    AD_REQUEST_SERVER_ISSUE("VIS.X: Ad was requested, but server has responded with HTTP " +
            "Status Code 5xx. Try again later.", 102, "Network / Request", "Request is giving 5xx"),

    /**
     * A problem has occurred on the client side. The probable main reason is a wrong integration.
     */
    AD_REQUEST_BAD_RESPONSE("VIS.X: Ad was requested, but server has responded with HTTP " +
            "Status Code 4xx. Please ensure proper integration and try again. If this error remains, " +
            "get in touch with Example Media to validate your integration.", 103, "Network / Request", "Request is giving 4xx"),

    // AD RESPONSE ERRORS

    /**
     * The ad response data could not been processed. The error was caused by uncaught exception.
     */
    AD_RESPONSE_EXCEPTION("VIS.X: Ad response has failed due to an exception. See stack trace for " +
            "additional information.", 200, "Network / Response", "Response failed with uncaught exception"),

    /**
     * The ad response was received but the JSON payload is incorrect.
     */
    INVALID_JSON("VIS.X: Ad response contains malformed JSON. Get in touch with Example Media to validate " +
            "your integration.", 201, "Network / Response", "Ad Response contains malformed JSON"),
    /**
     * The ad response is empty, there is no ad to deliver.
     */
    NO_AD("VIS.X: There is no ad to show.", 202, "Network / Response", "Ad Response has no ad to deliver "),

    // MEDIATION ERRORS

    /**
     * Mediation failed anyhow.
     */
    MEDIATION_EXCEPTION("VIS.X: Mediation has failed due to an exception. See stack trace " +
            "for additional information", 300, "Mediation", "Mediation has failed with uncaught exception"),

    /**
     * The mediation partner has a timeout
     */
    MEDIATION_TIMEOUT("Mediation partner has a timeout", 301, "Mediation", "VIS.X: Mediation" +
            " Partner did not receive respond in time and will be skipped."),

    /**
     * Guard exception, normally mediation partner adapter classes should be present in the project.
     */
    MEDIATION_CLASS_NOT_FOUND("VIS.X: Mediation object received, but the class is not found in " +
            "your project. Please get in touch with Example Media for additional support.", 302, "Mediation",
            "Mediation Received, but Adapter missing"),

    /**
     * The mediation waterfall ended without an ad.
     */
    MEDIATION_NO_AD("VIS.X: Mediation was activated, but there is no ad to show.", 303,
            "Mediation", "Mediation Waterfall ended with NoAd"),

    /**
     * Rendering category: the AdView or WebView could not be set up.
     */
    AD_RENDERING_EXCEPTION("VIS.X: Initiating the AdView and / or WebView has failed due to an " +
            "exception. See stack trace for additional information.", 400,
            "Rendering", "Rendering Failed with uncaught exception"),

    /**
     * The AdView or WebView has crashed.
     */
    AD_VIEW_EXCEPTION("VIS.X: VisxAdView and / or WebView has crashed due to an exception. See " +
            "stack trace for additional information.", 500,
            "LifeTime", "The AdView or WebView has crashed uncaught exception"),

    /**
     * Invoked when impressions are discarded due to expiration.
     */
    AD_VIEW_EXPIRED("VIS.X: Ad has been rendered but impression is already expired. Please make " +
            "sure to display called ads within expiration timeout. Get in touch with Example Media additional support.",
        501, "LifeTime", "Impression expired"),

    /**
     * Invoked when Interstitials are closed although the opening of the Interstitials is not finished yet.
     */
    INTERSTITIAL_INTERRUPTED("VIS.X: Interstitial started to be loaded, but was was interrupted" +
            " to finish properly.", 503, "LifeTime", "Interstitial is loading into an Activity, but the Activity is destroyed before Creative is displayed.");

    /**
     * Lookup tables built from the enum entries when the companion object is first used.
     */
    companion object {
        val messageMap = HashMap<String, VisxError>()
        val codeMap = HashMap<Int, VisxError>()
        val categoryMap = HashMap<String, VisxError>()
        val descriptionMap = HashMap<String, VisxError>()

        /**
         * Entries are inserted in declaration order, and a later entry replaces an earlier one
         * with the same key. Several entries share a category, so categoryMap keeps only the last
         * entry for each category. Example: "Network / Request" maps to AD_REQUEST_BAD_RESPONSE,
         * and "Mediation" maps to MEDIATION_NO_AD. codeMap and descriptionMap have one entry per
         * value because all codes and descriptions here are distinct. GENERIC_ERROR is found in
         * messageMap under the empty string.
         */
        init {
            VisxError.values().forEach {
                messageMap.put(it.message, it)
                categoryMap.put(it.category, it)
                descriptionMap.put(it.description, it)
                codeMap.put(it.code, it)
            }
        }
    }
}
