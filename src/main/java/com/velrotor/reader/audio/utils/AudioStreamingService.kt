/*
 * Runs audio playback as an Android service that owns a media session and a player notification,
 * and hands both to the injected AudioPlayerHelper. onCreate builds the session, then the
 * notification manager, whose description adapter reads title, category and artwork from the
 * helper's current track. It then builds the session connector and subscribes to the helper's
 * state stream. The notification listener puts the service in the foreground when the notification
 * first appears and stops the service when the notification is cancelled. After that, Playing and
 * Pause states move the service in and out of the foreground, with isForeground and
 * foregroundNotification keeping both paths in step.
 */
package com.velrotor.reader.audio.utils

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.media.session.MediaSessionCompat

import androidx.media.session.MediaButtonReceiver

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.velrotor.reader.R
import com.velrotor.reader.SplashScreenActivity
import com.velrotor.reader.base.utils.storage.Storage
import com.velrotor.reader.core.di.app.AppComponentWrapper
import com.velrotor.reader.model.database.DatabaseHelper

import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import javax.inject.Inject

class AudioStreamingService : Service() {

    private var mediaSession: MediaSessionCompat? = null
    private var mediaSessionConnector: MediaSessionConnector? = null
    private var notificationManager: PlayerNotificationManager? = null
    private var foregroundNotification: Pair<Int, Notification>? = null
    private var stateDisposable: Disposable? = null
    @Inject
    lateinit var audioPlayerHelper: AudioPlayerHelper
    private var isForeground = false

    private val sessionTag = "velrotor_audio_player_service"
    /**
     * Both singletons are fetched only on first access, through the delegated properties at the
     * end of the class, so the database and storage are not touched unless artwork is loaded.
     */
    private val databaseHelperLazy = lazy { DatabaseHelper.getInstance() }
    private val storageLazy = lazy { Storage.getInstance() }

    override fun onCreate() {
        super.onCreate()
        // Injection must come first, because the description adapter and the calls below both use
        // audioPlayerHelper.
        AppComponentWrapper.getComponent(application)
            .inject(this)
        val mediaSession = MediaSessionCompat(baseContext, sessionTag).apply {
            // These flags let the session receive hardware media buttons, transport controls and
            // queue commands.
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS or MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS)
            isActive = true
        }
        this@AudioStreamingService.mediaSession = mediaSession
        notificationManager = PlayerNotificationManager
            .createWithNotificationChannel(this,
                "audio_notification_channel",
                R.string.audio_notification_channel_name,
                1264,
                object : PlayerNotificationManager.MediaDescriptionAdapter {

                    override fun createCurrentContentIntent(player: Player): PendingIntent? {
                        return createContentIntent()
                    }

                    override fun getCurrentContentText(player: Player): String {
                        // With no current track, the notification shows an empty string rather
                        // than null.
                        return audioPlayerHelper.currentTrack()?.category ?: ""
                    }

                    override fun getCurrentContentTitle(player: Player): String {
                        return audioPlayerHelper.currentTrack()?.title ?: ""
                    }

                    override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
                        // The artwork is decoded on this call and the callback is not used, so a
                        // null result leaves the notification without a large icon.
                        return loadArtwork(audioPlayerHelper.currentTrack()?.mediaId)
                    }

                    override fun getCurrentSubText(player: Player): String? {
                        return super.getCurrentSubText(player)
                    }
                }).apply {
                setNotificationListener(object : PlayerNotificationManager.NotificationListener {

                    override fun onNotificationStarted(notificationId: Int, notification: Notification) {
                        // The pair is kept so that the Playing branch can go back into the
                        // foreground with the same id and notification after a Pause has left it.
                        foregroundNotification = notificationId to notification
                        startForeground(notificationId, notification)
                        isForeground = true
                    }

                    override fun onNotificationCancelled(notificationId: Int) {
                        // Cancelling the notification ends the service, and onDestroy then
                        // releases the session and the player.
                        stopSelf()
                    }
                })
                // 15 second seek increments
                setFastForwardIncrementMs(TimeUnit.SECONDS.toMillis(15L))
                setRewindIncrementMs(TimeUnit.SECONDS.toMillis(15L))
                setSmallIcon(R.drawable.ic_audio_notification)
                // This ties the notification's controls to this service's session.
                setMediaSessionToken(mediaSession.sessionToken)
            }
        mediaSessionConnector = MediaSessionConnector(mediaSession)
        mediaSessionConnector?.mediaSession?.controller?.getTransportControls()

        // onDestroy later clears the players on these two objects by passing null.
        audioPlayerHelper.setPlayerView(notificationManager)
        audioPlayerHelper.setMediaSession(mediaSessionConnector)
        // The subscription is made last, so every field its callbacks read is already set.
        observePlayerState()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing first stops state events from touching foreground status after teardown
        // begins.
        stateDisposable?.dispose()
        mediaSession?.release()
        mediaSessionConnector?.setPlayer(null, null)
        notificationManager?.setPlayer(null)
        audioPlayerHelper.release()
        isForeground = false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Media button intents delivered to the service are routed into the session. START_STICKY
        // asks the system to recreate the service after it is killed.
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        return START_STICKY
    }

    /**
     * Binding is not supported, so clients only start the service.
     */
    override fun onBind(intent: Intent?): Nothing? {
        return null
    }

    private fun createContentIntent (): PendingIntent {
        val intent = Intent(this, SplashScreenActivity::class.java).apply {
            // SINGLE_TOP reuses the splash activity if it is already on top instead of stacking
            // another one.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        return PendingIntent.getActivity(
            this, 123, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    private fun observePlayerState() {
        stateDisposable = audioPlayerHelper.getStateObservable()
            .subscribe {
                when (it) {
                    is AudioPlayerHelper.AudioPlayerState.Playing -> {
                            // Until onNotificationStarted has run, foregroundNotification is null
                            // and Playing does nothing. The isForeground check avoids calling
                            // startForeground again while already in the foreground.
                            foregroundNotification?.also { foregroundNotification ->
                            if (!isForeground) {
                                startForeground(foregroundNotification.first, foregroundNotification.second)
                                isForeground = true
                            }
                            notificationManager?.setOngoing(true)
                        }
                    }

                    is AudioPlayerHelper.AudioPlayerState.Pause -> {
                        // Passing false keeps the notification visible while leaving the
                        // foreground, and setOngoing(false) then makes it dismissible.
                        stopForeground(false)
                        isForeground = false
                        notificationManager?.setOngoing(false)
                    }
                    else -> {}
                }
            }
    }

    private fun loadArtwork(mediaId: String?): Bitmap? {
        // A null or blank id returns null without a database lookup.
        return if (mediaId.isNullOrBlank()) {
            null
        } else {

            return databaseHelper.getAudioTrack(mediaId)?.let {
                it.albumArtLocalePath?.let {
                    // The result is null when the track is missing, has no art path, has a blank
                    // path, or the file is not in storage.
                    if (it.isNullOrBlank().not() && storage.fileExists(it)) {
                        BitmapFactory
                            .decodeFile(storage.getFile(it).absolutePath)
                    } else {
                        null
                    }
                }
            }
        }
    }

    private val databaseHelper: DatabaseHelper by databaseHelperLazy

    private val storage: Storage by storageLazy
}
