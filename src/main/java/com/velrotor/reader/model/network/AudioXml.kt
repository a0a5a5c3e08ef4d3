/*
 * Immutable record of an audio item's length in seconds, size in bytes and download URL.
 */
package com.velrotor.reader.model.network

data class AudioXml(val seconds: Long, val bytes: Long, val downloadUrl: String)
