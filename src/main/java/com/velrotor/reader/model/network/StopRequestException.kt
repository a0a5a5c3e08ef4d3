/*
 * Exception carrying a final status code; the extra constructors attach a cause and use an empty
 * message when the cause has none.
 */
package com.velrotor.reader.model.network

class StopRequestException(val finalStatus: Int, message: String) : Exception(message) {
    constructor(finalStatus: Int, t: Throwable) : this(finalStatus, t.message ?: "") {
        initCause(t)
    }

    constructor(finalStatus: Int, message: String, t: Throwable) : this(finalStatus, message) {
        initCause(t)
    }
}
