package com.velrotor.reader.audio.utils

/** Length of the current track and the position in it, both in ms. */
data class PlaybackTimeStatus(val duration: Long, val currentPosition: Long)
