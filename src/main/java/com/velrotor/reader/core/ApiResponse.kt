package com.velrotor.reader.core

/**
 * A response from the API which contains either a data-package [T] or an [Throwable]
 *
 */
data class ApiResponse<T>(val data: T? = null, val error: VelrotorApiException? = null) {
    /**
     * Success depends only on error being null. The data may still be null.
     */
    val isSuccess
        get() = error == null

    /**
     * Attempts to get the data from the response, in case the [data] is null the [error] is thrown.
     *
     * @return The data-package from the response
     */
    fun getOrThrow(): T = data ?: when (error) {
        // With both fields null, getOrThrow throws NullPointerException instead of returning null.
        null -> throw NullPointerException()
        else -> throw error
    }
}
