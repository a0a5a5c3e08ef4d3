package com.velrotor.reader.base.network

/**
 * Which issues the available answer lists around its date (the `date_direction` parameter).
 */
sealed class ApiDateDirections(val value: Int) {
    /** The issues nearest to the date, either side. */
    object BOTH : ApiDateDirections(0)

    /** The issues on or before the date, newest first. */
    object PAST : ApiDateDirections(-1)

    /** The issues on or after the date, oldest first. */
    object FUTURE : ApiDateDirections(1)
}
