/*
 * Shared coroutine dispatcher that runs all dispatched work on one named thread.
 */
@file:JvmName("Coroutines")

package com.velrotor.reader.utilities.android

import kotlinx.coroutines.newSingleThreadContext

val dispatcher = newSingleThreadContext("SingleThreadDispatcher")
