/*
 * Describes one audio track of an article page and maps it to a row of the "audio" table.
 * getInsertValues fills a ContentValues keyed by the column names. buildKey forms a string key
 * from customer, catalog, article reference and page. withArticle links a track to an article by
 * returning a copy that carries its id.
 */
package com.velrotor.reader.model.content

import android.content.ContentValues
import com.velrotor.reader.base.model.Container
import com.velrotor.reader.base.utils.storage.Storage
import java.io.Serializable
import java.util.concurrent.TimeUnit

data class AudioTrack(
        val customer: String,
        val catalog: Int,
        val url: String,
        val duration: Long = -1,
        val mediaId: String,
        val title: String = "",
        var albumArtUrl: String = "",
        var albumArtLocalePath: String = "",
        val audioFileLocalPath: String = "",
        val category: String? = "",
        val page: Int = -1,
        val byline: String? = "",
        val date: String? = null,
        val durationUnit: TimeUnit = TimeUnit.SECONDS,
        val articleId: Int? = null
) : Container,  Serializable {

    /**
     * Secondary constructor without duration unit and article id, which default to seconds and
     * null.
     */
    constructor(
            customer: String,
            catalog: Int,
            url: String,
            duration: Long,
            mediaId: String,
            title: String,
            albumArtUrl: String,
            albumArtLocalePath: String,
            audioFileLocalPath: String,
            category: String?,
            page: Int,
            byline: String?,
            date: String?
    ) : this(customer, catalog, url, duration, mediaId, title, albumArtUrl, albumArtLocalePath,
            audioFileLocalPath, category, page, byline, date, TimeUnit.SECONDS, null)

    companion object {
        // The same fifteen names that getInsertValues writes, in a different order.
        val columns = arrayOf(
                "audio_media_id",
                "audio_customer",
                "audio_catalog",
                "audio_url",
                "audio_duration",
                "article_id",
                "audio_title_id",
                "audio_locale_path",
                "audio_album_art_locale_path",
                "audio_duration_unit",
                "audio_album_art_url",
                "audio_category",
                "audio_page",
                "audio_byline",
                "audio_date"
        )

        fun buildKey(customer: String, catalog: Int, articleRefId: String, page: Int) : String {
            // Slashes are stripped from the article reference id
            val id = articleRefId.replace("/", "")

            // For example customer "abc", catalog 12, reference "a/b" and page 3 give
            // "abc_12_ab_3".
            return "${customer}_$catalog" + '_' + "$id" + '_' + "$page"
        }
    }

    /**
     * Returns the absolute path of the locally stored album art. Gives an empty string when no
     * local path is set or Storage finds no file there.
     */
    fun getAlbumArtAbsolutePath(): String {
        return if (albumArtLocalePath.isNotBlank() && Storage.getInstance().fileExists(albumArtLocalePath)) {
            Storage.getInstance().getFile(albumArtLocalePath).absolutePath
        } else {
            ""
        }
    }

    override fun getInsertValues(): ContentValues {
        return ContentValues().apply {
            put("article_id", articleId)
            put("audio_customer", customer)
            put("audio_catalog", catalog)
            put("audio_url", url)
            put("audio_duration", duration)
            put("audio_media_id", mediaId)
            put("audio_title_id", title)
            put("audio_album_art_url", albumArtUrl)
            put("audio_locale_path", audioFileLocalPath)
            put("audio_album_art_locale_path", albumArtLocalePath)
            put("audio_category", category)
            put("audio_page", page)
            put("audio_byline", byline)
            // The unit is stored by its enum name, such as "SECONDS".
            put("audio_duration_unit", durationUnit.name)
            put("audio_date", date)
        }
    }

    override fun getTableName() = "audio"

    /**
     * Only articleId changes; every other field carries over from this track.
     */
    fun withArticle(article: Article): AudioTrack = copy(articleId = article.articleID)
}
