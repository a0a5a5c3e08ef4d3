/*
 * Plays a queue of audio tracks, looked up by id in the database, through one lazily created
 * ExoPlayer that streams over OkHttp through a download cache. queueSongs appends each track to
 * both the queue list and the concatenating media source, so queue index i always matches player
 * window i, and currentIndex picks out the current track. Player work is posted to the main-thread
 * handler, and the player is built on the first resume after creation or release. A listener turns
 * player events into AudioPlayerState values on stateRelay and into start and end tracking calls.
 */
package com.velrotor.reader.audio.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat

import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.jakewharton.rxrelay2.BehaviorRelay
import com.velrotor.reader.Application
import com.velrotor.reader.model.content.AudioTrack
import com.velrotor.reader.model.content.AudioTrackingSource
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.utilities.TrackingUtilities

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

class AudioPlayerHelper : AbstractAudioPlayerHelper() {
    private val tracker by lazy { TrackingUtilities }
    sealed class AudioPlayerState {
        object Idle : AudioPlayerState()
        class Buffering(val mediaId: String) : AudioPlayerState()
        class Playing(val mediaId: String) : AudioPlayerState()
        class Pause(val mediaId: String) : AudioPlayerState()
    }

    /**
     * Looks up each queued id in queueSongs.
     */
    private val databaseHelper = DatabaseHelper.getInstance()

    private var player: SimpleExoPlayer? = null
    /**
     * Set with startIndex in queueSongs and cleared by the timeline listener once it has seeked,
     * so only the timeline change that follows a queueSongs(startPlayback = true) call jumps
     * there.
     */
    private var autoPlay: Boolean = false
    var mediaController: MediaControllerCompat? = null
        private set
    /**
     * Window index the player was last seen on. It is read by currentTrack and by both tracking
     * calls to find the track and its tracking source in queue.
     */
    private var currentIndex: Int = 0
    val stateRelay: BehaviorRelay<AudioPlayerState> = BehaviorRelay.create<AudioPlayerState>()
    fun getStateObservable(): Observable<AudioPlayerState> = stateRelay
    /**
     * Kept in step with mediaSource: entries are only appended together in queueSongs and cleared
     * together in release.
     */
    private val queue: MutableList<Pair<AudioTrack, AudioTrackingSource>> = mutableListOf()
    private val httpFactory: OkHttpClient = AudioUtils.getAudioHttpClient()
    /**
     * -1 means no pending jump; otherwise the player window of the first track from the latest
     * auto-playing queueSongs call.
     */
    private var startIndex = -1
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Shared by every player built in initPlayer, so tracks queued before the player exists are
     * already in it when it is prepared.
     */
    private val mediaSource = ConcatenatingMediaSource()
    private val context: Context = Application.getAppContext()
    private val dataSourceFactory = DefaultDataSourceFactory(context, OkHttpDataSourceFactory(httpFactory, null))
    private val cacheDataSourceFactory = CacheDataSourceFactory(AudioUtils.getDownloadCache(), dataSourceFactory)
    // One at a time and in order: an end of audio is tracked before the next start
    private val trackingDispatcher = Dispatchers.Default.limitedParallelism(1)



    private fun initPlayer() {
        handler.post {
            // Runs on the main looper, as do all later player calls posted through handler. A
            // resume that follows therefore finds the player already created.
            player = ExoPlayerFactory.newSimpleInstance(context, DefaultTrackSelector())
            player?.prepare(mediaSource)
            Util.startForegroundService(context, Intent(context, AudioStreamingService::class.java))
            addPlayerListener()
            currentIndex = 0
        }
    }


    private fun addPlayerListener() {
        player?.addListener(object : Player.EventListener {
            override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {
                // Jump to the first newly queued track once it is part of the timeline
                if (autoPlay) {
                    player?.seekToDefaultPosition(startIndex)
                    resume()
                    // Both are reset so later timeline changes, such as more tracks being queued
                    // without auto-play, do not seek again.
                    autoPlay = false
                    startIndex = -1
                }
            }

            override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {
                // Fires on track changes; the index check filters out events where the window
                // stayed the same.
                val temp = currentIndex
                if (player == null || temp != player?.getCurrentWindowIndex()) {
                    // Must run before currentIndex is updated, so the end of audio is tracked for
                    // the track that just finished rather than the new one.
                    trackAudioStop()
                    currentIndex = player?.getCurrentWindowIndex() ?: 0

                    // With an empty queue there is no current track to report.
                    if (queue.isNotEmpty()) {
                        if (player?.getPlayWhenReady() == true) {
                            notifyPlaying()
                        } else {
                            notifyPaused()
                        }
                    }
                }
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_IDLE -> stop()
                    Player.STATE_BUFFERING ->
                        stateRelay.accept(
                            AudioPlayerState.Buffering(
                                currentTrack()?.mediaId!!
                            )
                        )
                    Player.STATE_READY -> {
                        if (playWhenReady) {
                            notifyPlaying()
                        } else {
                            notifyPaused()
                        }
                    }
                    // The state is also ENDED after the last window finishes, so stop() only runs
                    // when no further track is queued.
                    Player.STATE_ENDED -> if (player?.hasNext() == false) {
                        stop()
                    }
                    else -> {
                        // Ignore
                    }
                }
            }
        })
    }

    private fun trackAudioStart() {
        val mediaId = currentTrack()?.mediaId!!
        // mediaId and source are read now, before the launch, so later changes to currentIndex or
        // queue do not alter what gets tracked.
        val itemSource = queue[currentIndex].second.source
        GlobalScope.launch(trackingDispatcher) {
            tracker.trackStartOfAudio(mediaId, itemSource)
        }
    }

    private fun trackAudioStop() {
        // Does nothing when currentIndex has no queue entry, as after release clears the queue.
        currentTrack()?.mediaId?.let {
            val itemSource = queue[currentIndex].second.source
            GlobalScope.launch(trackingDispatcher) {
                tracker.trackEndOfAudio(it, itemSource)
            }
        }
    }

    protected fun notifyPaused() {
        val mediaId = currentTrack()?.mediaId ?: ""
        stateRelay.accept(AudioPlayerState.Pause(mediaId))
        trackAudioStop()
    }

    protected fun notifyPlaying() {
        stateRelay.accept(AudioPlayerState.Playing(currentTrack()?.mediaId!!))
        trackAudioStart()
    }

    /**
     * Clears resources from playback.
     */
    fun release() {
        // Runs first, while queue still holds the current track. After queue.clear() currentTrack
        // returns null and no end of audio would be tracked.
        trackAudioStop()
        context.stopService(Intent(context, AudioStreamingService::class.java))
        mediaSource.clear()
        queue.clear()
        player?.release()
        player = null
        mediaController = null
        currentIndex = 0
    }

    /**
     * Tells the AudioPlayer to seek to the start of the current audio
     */
    fun seekToStart() {
        handler.post {
            player?.seekTo(0)
        }
    }

    override fun onStop() {
        handler.post {
            player?.stop(true)
        }
        // Observers see Idle before release empties the queue and drops the player.
        stateRelay.accept(AudioPlayerState.Idle)
        release()
    }

    override fun pause() {
        super.pause()
        handler.post {
            player?.setPlayWhenReady(false)
        }
    }

    override fun resume() {
        super.resume()
        if (player == null) {
            // initPlayer only posts the creation. The setPlayWhenReady post below is queued behind
            // it on the same looper, so it finds the new player.
            initPlayer()
        }
        handler.post {
            player?.setPlayWhenReady(true)
        }
    }

    fun currentTrack(): AudioTrack? {
        // Null when the queue is empty or currentIndex is past its end.
        return queue.getOrNull(currentIndex)?.first
    }

    override fun onPlay() {
        // With no player, player?.next() does nothing and resume builds a player on the current
        // queue. Otherwise it advances one window, or calls stop() at the last one.
        if (player == null || player?.hasNext() == true) {
            player?.next()
            resume()
        } else {
            stop()
        }
    }

    override fun isPlaying(): Boolean {
        // Reports play intent, not audio output: it is true while buffering with playWhenReady set
        // and false when there is no player.
        return player?.getPlayWhenReady() ?: false
    }

    /**
     * Queues songs to the player, given a list of song ids.
     *
     * @param startPlayback if true, it will immediately begin playing the queued songs.
     * if false, it is up to the consumer to call resume
     */
    fun queueSongs(listOfSongs: List<String>, audioTrackingSource: AudioTrackingSource, startPlayback: Boolean) {
        listOfSongs
            .asSequence()
            .map { databaseHelper.getAudioTrack(it) }
            .forEach {
                // Each URL becomes a cache-backed extractor source appended to the shared
                // concatenating source.
                val mediaSource = ExtractorMediaSource.Factory(cacheDataSourceFactory).createMediaSource(Uri.parse(it.url))
                queue.add(Pair(it, audioTrackingSource))
                this@AudioPlayerHelper.mediaSource.addMediaSource(mediaSource)
            }

        if (startPlayback) {
            // Example: two tracks were already queued and three are added, so the size is 5 and
            // startIndex = 5 - 3 = 2, the first new track.
            startIndex = this@AudioPlayerHelper.mediaSource.getSize() - listOfSongs.size
            autoPlay = true
            this@AudioPlayerHelper.resume()
        }
    }

    fun setPlayerView(playerView: PlayerNotificationManager?) {
        // Hands over the current player, which is null before the first resume or after release.
        playerView?.setPlayer(player)
    }

    fun setMediaSession(mediaSession: MediaSessionConnector?) {
        // The controller is read at once, while binding the player is posted to the main thread.
        mediaController = mediaSession?.mediaSession?.controller
        handler.post {
            mediaSession?.setPlayer(player, null)
        }
    }

    fun requestPlaybackTime(block: (PlaybackTimeStatus) -> Unit) {
        handler.post {
            val duration = player?.duration ?: 0L
            val progress = player?.currentPosition ?: 0L
            // block runs on the main thread; both values are 0 when there is no player.
            block(PlaybackTimeStatus(duration, progress))
        }
    }

    fun rewind(seconds: Int = 15) {
        val currentPlayPosition = player

        currentPlayPosition?.let { player ->
            val currentSeconds = TimeUnit.MILLISECONDS.toSeconds(player.currentPosition)
            // Works in whole seconds, so the sub-second part is dropped. Example: 40,500 ms minus
            // 15 s gives 25,000 ms; at 10,000 ms it clamps to 0.
            val newPosition = if (currentSeconds >= seconds) TimeUnit.SECONDS.toMillis(currentSeconds - seconds) else 0L
            handler.post {
                player.seekTo(newPosition)
            }
        }
    }

    fun forward(seconds: Long = 15) {
        player?.let { player ->
            val currentSeconds: Long = TimeUnit.MILLISECONDS.toSeconds(player.currentPosition)
            val durationSeconds: Long = TimeUnit.MILLISECONDS.toSeconds(player.duration)
            // Clamped to the duration in whole seconds. Example: position 50,700 ms and duration
            // 60,200 ms give 50 + 15 = 65 > 60, so it seeks to 60,000 ms.
            val newPosition = if (currentSeconds + seconds > durationSeconds) TimeUnit.SECONDS.toMillis(durationSeconds) else TimeUnit.SECONDS.toMillis(currentSeconds + seconds)
            handler.post {
                player.seekTo(newPosition)
            }
        }
    }
}
