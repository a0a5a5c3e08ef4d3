/*
 * Receives taps from audio list items asking to play one track or all of them.
 */
package com.velrotor.reader.audio.ui

import com.velrotor.reader.model.content.AudioTrack

interface AudioItemCallback {
    fun onPlayTrackClicked(currentTrack: AudioTrack)
    fun onPlayAllClicked()
}
