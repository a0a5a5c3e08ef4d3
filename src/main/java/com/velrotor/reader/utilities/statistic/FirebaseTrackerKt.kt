/*
 * Cuts a string down to a maximum length, keeping its start: truncate(3) turns "abcdef" into
 * "abc".
 */
package com.velrotor.reader.utilities.statistic

fun String.truncate(length: Int): String = cutToLength(length)

private fun String.cutToLength(length: Int): String {
    return if (this.length > length)
        this.substring(0, length)
    else
        this
}
