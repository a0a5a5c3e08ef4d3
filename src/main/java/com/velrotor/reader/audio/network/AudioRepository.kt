/*
 * Provides an edition's audio tracks by emitting the stored database list first, then a freshly
 * downloaded list, but only if the download adds tracks. The stored list is written to an
 * in-memory cache. The download's filter then compares against that cache. Downloaded teaser
 * articles are turned into AudioTrack models and saved to the database whenever they pass the
 * filter.
 */
package com.velrotor.reader.audio.network

import android.net.Uri

import com.velrotor.reader.R
import com.velrotor.reader.base.model.TeaserJson
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.base.utils.VolatileResources
import com.velrotor.reader.model.content.AudioTrack
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.model.network.TeaserRepository

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate

class AudioRepository(
    private val database: DatabaseHelper,
    private val resource: VolatileResources,
    private val teaserRepository: TeaserRepository
) {

    /**
     * The key is the customer string followed directly by the edition id, so customer "abc" with
     * edition 12 gives "abc12".
     */
    private var audioCache = HashMap<String, List<AudioTrack>>()

    fun getAudioTrack(mediaId: String) = database.getAudioTrack(mediaId)

    /**
     * Subscribers receive at most two lists, each sorted by page. The cached list always comes
     * first, even when it is empty. The downloaded list follows only if it passes the filter.
     */
    fun getAudioTracks(customer: String, editionId: Int): Flowable<List<AudioTrack>> =
        Maybe.concatArray(
            loadCachedAudio(customer, editionId).toMaybe(),
            loadTeaserAudio(customer, editionId)
        ).map { list -> list.sortedBy { it.page } }

    private fun loadCachedAudio(customerUrl: String, editionId: Int): Single<List<AudioTrack>> {
        // The database query runs when this method is called, because the argument to Single.just
        // is evaluated first. The cache is only filled on subscription, before the teaser download
        // is subscribed to.
        return Single.just(database.getAudioTracksForCatalog(customerUrl, editionId))
            .doOnSuccess(Consumer { audioTracks -> audioCache.put("$customerUrl$editionId", audioTracks) })
    }

    private fun loadTeaserAudio(customerUrl: String, editionId: Int): Maybe<List<AudioTrack>> =
        teaserRepository.downloadTeasers(customerUrl, editionId)
            .map { mapJsonToDbModel(it) }
            .filter(Predicate { newAudioTracks ->
                val previousAudioTracks = audioCache["$customerUrl$editionId"]?.toTypedArray()
                // This seed is true when nothing is cached for this key and the download has
                // tracks.
                val hasNewTracks =
                    previousAudioTracks == null && newAudioTracks.isNotEmpty()

                // Any downloaded mediaId that is missing from the cached list makes the result
                // true. For example, cached [a, b] with downloaded [a, c] passes, while downloaded
                // [a] does not, because removed tracks are ignored.
                newAudioTracks.fold(hasNewTracks) { acc, current ->
                    val oldModel = previousAudioTracks?.find { oldModel ->
                        oldModel.mediaId == current.mediaId
                    }
                    acc || oldModel == null
                }
            })
            .doOnSuccess(Consumer {
                Logging.debug(
                    this,
                    "Found new audioTracks for $customerUrl with catalog $editionId "
                )
                // Only lists that pass the filter are saved. The in-memory cache is left unchanged
                // here.
                database.saveAudioTracks(it)
            })

    private fun mapJsonToDbModel(json: TeaserJson): List<AudioTrack> {
        // Articles without audio are dropped. Each remaining audio index becomes part of its
        // mediaId, so several audios of one article get distinct keys.
        return json.articles.asSequence().filterNot { it.audios.isNullOrEmpty() }
            .fold(ArrayList<AudioTrack>(), { acc, current ->
                val byline = current.byline

                current.audios?.let { audioInformation ->
                    for (i in audioInformation.indices) {
                        val audio = audioInformation[i]
                        // The category is the first section whose inclusive page range contains
                        // the article page, or null. The local album art path is the paper's local
                        // URL plus the image URL's last path segment, or empty when there is no
                        // image.
                        acc.add(
                            AudioTrack(
                                customer = json.customer,
                                catalog = json.catalogId,
                                url = audio.url,
                                duration = audio.seconds,
                                page = current.page,
                                byline = byline,
                                category = json.sections.firstOrNull { current.page in it.startPage..it.endPage }?.name,
                                date = json.publicationDate,
                                mediaId = AudioTrack.buildKey(
                                    json.customer,
                                    json.catalogId,
                                    current.articleId,
                                    i
                                ),
                                // Falls back to the article title when the audio has no title
                                title = if (audio.title.isNullOrBlank()) current.title else audio.title
                                    ?: "",
                                albumArtLocalePath = if (current.image != null) resource.getString(
                                    R.string.local_url_paper,
                                    json.customer,
                                    json.catalogId
                                ) + Uri.parse(current.image!!.url).lastPathSegment else "",
                                albumArtUrl = current.image?.url ?: ""
                            )
                        )
                    }
                }
                acc
            }).toList()
    }
}
