package com.velrotor.reader.core

/** An error answer of one of the app's servers. */
open class VelrotorApiException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
