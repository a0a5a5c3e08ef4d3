/*
 * Decides how to start audio for one track or a list of tracks. It either toggles the current
 * track or asks the user whether to play now or add to the queue, then makes sure each track's
 * catalog data and cached audio are present before passing media ids to
 * AudioPlayerHelper.queueSongs. prepareAudioTrack is the shared step: it picks the catalog branch
 * when the track has no URL and the audio branch when the download cache lacks the full file. Both
 * branches log in first and then query the kiosk repository. Playback is only started in
 * doOnComplete after preparation, so an error in any step means nothing is queued.
 */
package com.velrotor.reader.audio.utils

import androidx.core.net.toUri
import com.crashlytics.android.Crashlytics
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.cache.CacheUtil
import com.velrotor.reader.R
import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.utils.logd
import com.velrotor.reader.core.authenticate.AuthenticateManager
import com.velrotor.reader.model.content.AudioTrack
import com.velrotor.reader.model.content.AudioTrackingSource
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.model.network.DownloadManager
import com.velrotor.reader.mvvm.core.ActionDialogResponse
import com.velrotor.reader.mvvm.core.DialogHelper
import com.velrotor.reader.repository.KioskRepository
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.toObservable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CancellationException

/**
 * Holds no player state of its own; the current track and the state relay are read from
 * audioPlayerHelper.
 */
class AudioPlayerManager(
  private val authenticateManager: AuthenticateManager,
  private val audioPlayerHelper: AudioPlayerHelper,
  private val kioskRepository: KioskRepository
) {

  private fun prepareAudioTrack(track: AudioTrack, replaceQueue: Boolean = false) : Completable {
    // Both checks are lazy and are read in order by the when below, so the cache is never queried
    // for a track whose URL is blank.
    val weDontHaveXmlForCatalog: Boolean by lazy { track.url.isBlank() }
    val weDontHaveLocalMp3File: Boolean by lazy {
      val cachingCounters = CacheUtil.CachingCounters()

      // getCached fills cachingCounters with how many bytes for this URL are already in the
      // download cache and the content length known for it.
      CacheUtil.getCached(DataSpec(track.url.toUri()), AudioUtils.getDownloadCache(), cachingCounters)

      //If file wasn't completely cached OR It wasnt cached at all - weDontHaveLocalMp3File = true
      cachingCounters.totalCachedBytes() < cachingCounters.contentLength || cachingCounters.totalCachedBytes() == 0L
    }

    // For example, a track with a URL but 0 cached bytes goes to downloadMp3File, while a fully
    // cached track completes at once with no login.
    return when {
      weDontHaveXmlForCatalog -> downloadCatalogXml(track, replaceQueue)
      weDontHaveLocalMp3File -> downloadMp3File(track, replaceQueue)
      else -> Completable.complete()
    }.observeOn(AndroidSchedulers.mainThread()) // the track is queued on the player's thread, before its timeline changes
  }

  private fun downloadCatalogXml(track: AudioTrack, replaceQueue: Boolean): Completable {
    // getOrThrow turns a failed login into an error of the returned Completable, so the buffering
    // state and downloads below are skipped.
    return authenticateManager.login(track.customer, track.catalog)
        .map { it.getOrThrow() }
        .flatMapCompletable {
          // Buffering is published only when the flag is false; playSong passes true when the user
          // picks add to queue, so the relay is left alone while queuing behind the current track.
          if (!replaceQueue) {
            audioPlayerHelper.stateRelay.accept(AudioPlayerHelper.AudioPlayerState.Buffering(track.mediaId))
          }
          fetchProvisional(track).flatMapCompletable { provisional ->
            val provisionalItem = provisional.provisionalItems.firstOrNull { it.catalog == track.catalog }
            if (provisionalItem != null) {
              logd("Starting to download XML")
              // The results of these calls are not part of the chain, which completes as soon as
              // they return.
              DownloadManager().startProvisionalDownload(provisionalItem, false, false, true)
              addDownload(track)
              Completable.complete()
            } else {
              Completable.error(NullPointerException("The Provisional for ${track.customer} catalog: ${track.catalog}"))
            }
          }
        }
        .subscribeOn(Schedulers.io())
  }

  private fun downloadMp3File(track: AudioTrack, replaceQueue: Boolean): Completable {
    return authenticateManager.login(track.customer, track.catalog)
        .map { it.getOrThrow() }
        .flatMapCompletable {
          if (!replaceQueue) {
            audioPlayerHelper.stateRelay.accept(AudioPlayerHelper.AudioPlayerState.Buffering(track.mediaId))
          }

          // addDownload runs before the provisional lookup, so it still happens if that lookup
          // fails.
          addDownload(track)
          // the issue of a track the Listen tab has from the teasers is stored as the XML branch stores it: the tracking reads it
          fetchProvisional(track).flatMapCompletable { provisional ->
            provisional.provisionalItems.firstOrNull { it.catalog == track.catalog && DatabaseHelper.getInstance().getCatalog(it.customer, it.catalog) == null }
                ?.let { DatabaseHelper.getInstance().insertContainer(it) }
            Completable.complete()
          }
        }
        .subscribeOn(Schedulers.io())
  }

  /**
   * The same mediaId toggles pause and resume without preparing anything; a different loaded track
   * prompts the user, and an idle player prepares and plays at once.
   */
  fun playSong(audioTrack: AudioTrack, audioTrackingSource: AudioTrackingSource, dialogHelper: DialogHelper): Completable = with(audioPlayerHelper) {
    val currentSong: AudioTrack? = currentTrack()

    val resultCompletable = when {
      currentSong?.mediaId == audioTrack.mediaId -> {
        when {
          isPlaying() -> pause()
          else -> resume()
        }
        Completable.complete()
      }
      currentSong != null -> {
        // Cancelling the dialog filters out the response, so the result completes without
        // preparing or queuing anything.
        actionDialogCreator(dialogHelper)
            .filter { it != ActionDialogResponse.CancelAction }
            .flatMapCompletable { playNowOption ->
              val addToQueue = playNowOption == ActionDialogResponse.ActionTwo
              prepareAudioTrack(audioTrack, addToQueue)
                  .doOnComplete {
                    when {
                      addToQueue -> queueSongById(audioTrack.mediaId, audioTrackingSource)
                      else -> playSongById(audioTrack.mediaId, audioTrackingSource)
                    }
                  }
            }
      }
      else -> prepareAudioTrack(audioTrack)
          .doOnComplete { playSongById(audioTrack.mediaId, audioTrackingSource) }
    }

    // Errors are sent to Crashlytics but still reach the subscriber; a CancellationException is
    // passed on without being logged.
    resultCompletable
        .doOnError { e ->
          if (e !is CancellationException) {
            Crashlytics.logException(e)
          }
        }
  }

  /**
   * Unlike playSong, this has no toggle for an already loaded track and logs no errors.
   */
  fun playAllSongs(listOfTracks: List<AudioTrack>, audioTrackingSource: AudioTrackingSource, dialogHelper: DialogHelper): Completable = with(audioPlayerHelper){
    when {
      currentTrack() != null -> { // Audio is currently playing/paused
        actionDialogCreator(dialogHelper)
            .filter { it != ActionDialogResponse.CancelAction }
            .flatMapCompletable { response ->
              val replaceQueue = response == ActionDialogResponse.ActionTwo
              // flatMapCompletable prepares all the tracks at once and completes only after every
              // one does, so the ids are queued in list order only if none fails. An empty list
              // completes at once.
              listOfTracks.toObservable()
                  .flatMapCompletable { prepareAudioTrack(it, replaceQueue) }
                  .doOnComplete { playTracksImpl(listOfTracks.map { it.mediaId }, audioTrackingSource, !replaceQueue) }
            }
      }

      else -> { // Audio is currently stopped
        listOfTracks.toObservable()
            .flatMapCompletable { prepareAudioTrack(it, false) }
            .doOnComplete { playTracksImpl(listOfTracks.map { it.mediaId }, audioTrackingSource, true) }
      }
    }
  }

  private fun queueSongById(songId: String, source: AudioTrackingSource) {
    playTracksImpl(listOf(songId), source, false)
  }

  private fun playSongById(songId: String, source: AudioTrackingSource) {
    playTracksImpl(listOf(songId), source, true)
  }

  /**
   * observeOn moves the response to the main thread, where the callers' filter and
   * flatMapCompletable then run.
   */
  private fun actionDialogCreator(dialogHelper: DialogHelper): Single<ActionDialogResponse> {
    return dialogHelper
        .showActionDialog(
            R.string.empty,
            R.string.empty,
            R.string.audio_action_dialog_play_now_button,
            R.string.audio_action_dialog_add_to_queue_button
        )
        .observeOn(AndroidSchedulers.mainThread())
  }

  private fun fetchProvisional(track: AudioTrack): Single<ProvisionalKt> {
    // Both download branches use this single lookup and each filters its items by the track's
    // catalog.
    return kioskRepository.fetchProvisionalForCustomer(track.customer, 14)
  }

  private fun playTracksImpl(mediaIdList: List<String>, source: AudioTrackingSource, replaceQueue: Boolean) {
    // This is the only place ids reach the player; the flag is true on the play-now paths and
    // false on the queue paths.
    audioPlayerHelper.queueSongs(mediaIdList, source, replaceQueue)
  }
}
