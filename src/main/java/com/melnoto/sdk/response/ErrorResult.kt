package com.melnoto.sdk.response

/**
 * Represents a failure variant of the [Result2] sealed class, capturing an error as a [ResponseError].
 *
 * @constructor Initializes with an error of type [ResponseError].
 * @param responseError The error encountered in the failed result.
 */
data class ErrorResult(
    val responseError: ResponseError
): Result2() {

    /**
     * Prints as "Error(...)" rather than the data-class default "ErrorResult(...)".
     */
    override fun toString(): String = "Error(responseError=$responseError)"
}
