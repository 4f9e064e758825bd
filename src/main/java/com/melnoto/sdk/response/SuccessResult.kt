package com.melnoto.sdk.response

/**
 * Represents a successful variant of the [Result2] sealed class, containing a generic value.
 *
 * @constructor Initializes with a value of type [V].
 * @param value The successful value encapsulated by this result.
 */
data class SuccessResult<V>(
    val value: V
): Result2() {

    /**
     * Prints as "Success(...)" rather than the data-class default "SuccessResult(...)".
     */
    override fun toString(): String = "Success(value=$value)"
}
