package com.brasavo.rummy

/*
This class is for using with this app exceptions only.
They also contain parameters for printing in the crash log.
 */

open class RummyException(message: String, val params: Map<String, Any>, e: Throwable?)
    : Exception(message, e) {

    /**
     * Gives no parameters and no cause.
     */
    constructor(message: String) : this(message, emptyMap(), null)

    override fun toString(): String {
        // Parameters are appended so that printing the exception also shows them.
        return "${javaClass.name}: $localizedMessage params: $params"
    }
}
