package com.velrotor.reader.core.authenticate

import com.velrotor.reader.core.VelrotorApiException

/** The authentication server refused access; [errorCode] is its "error", [errorMessage] its "message". */
class AuthenticationException(val errorCode: String?, val errorMessage: String?) : VelrotorApiException(errorMessage ?: errorCode)
