/*
 * Queues a progressive download of an audio track by sending a download action to
 * AudioDownloadService.
 */
package com.velrotor.reader.audio.utils

import android.net.Uri
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.offline.ProgressiveDownloadAction
import com.google.android.exoplayer2.util.Util
import com.velrotor.reader.Application
import com.velrotor.reader.model.content.AudioTrack

fun addDownload(audioTrack: AudioTrack) {
    val downloadRequest = ProgressiveDownloadAction.createDownloadAction(
        Uri.parse(audioTrack.url),
        Util.getUtf8Bytes(audioTrack.title),
        null,
    )
    DownloadService.startWithAction(Application.getAppContext(), AudioDownloadService::class.java, downloadRequest, false)
}
