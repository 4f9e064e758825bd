package com.melnoto.sdk.response

/**
 * Represents an error encountered during an RTB (Real-Time Bidding) process.
 * @property rtbResponseError Specifies the nature of the error, categorized by [ResponseErrorType].
 * @property errorDescription Provides a human-readable description of the error.
 */
class ResponseError(
    val errorDescription: String
) {

    /**
     * Always UNKNOWN, so in practice equality depends only on errorDescription.
     */
    val rtbResponseError = ResponseErrorType.UNKNOWN

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ResponseError) {
            return false
        }
        if (rtbResponseError != other.rtbResponseError) {
            return false
        }
        return errorDescription == other.errorDescription
    }

    /**
     * Uses the same two fields as equals(), so equal errors share a hash code.
     */
    override fun hashCode(): Int = rtbResponseError.hashCode() * 31 + errorDescription.hashCode()

    override fun toString(): String =
        "RTBResponseError(rtbResponseError=$rtbResponseError, errorDescription=$errorDescription)"
}
