/*
 * Whether the user is currently authenticated or not.
 */
package com.velrotor.reader.core.authenticate

enum class AuthenticationState { NOT_AUTHENTICATED, AUTHENTICATED }
