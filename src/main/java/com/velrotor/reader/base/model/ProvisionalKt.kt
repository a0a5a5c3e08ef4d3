package com.velrotor.reader.base.model

import android.content.ContentValues
import com.squareup.moshi.Json
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.base.utils.DateHelper
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * The content server's list of available issues (the "available" and "related" answers).
 */
class ProvisionalKt(
    val generated: String,
    val titles: String,
    val limit: Int,
    @Json(name = "date_direction") val dateDirection: Int,
    @Json(name = "date_offset") val dateOffset: Int,
    @Json(name = "items") val provisionalItems: List<ProvisionalItem>
) : Serializable {

    /** One issue that can be downloaded. */
    class ProvisionalItem(
        val customer: String,
        val catalog: Int,
        @Json(name = "folder_id") val folderId: Long,
        val title: String,
        @Json(name = "publication_date") val publicationDate: String,
        val pages: Int,
        @Json(name = "spread_version") val spreadVersion: Int,
        @Json(name = "content_version") val contentVersion: Int = spreadVersion,
        private val archive: String? = null,
        @Json(name = "articles_imported") val isArticlesImported: Boolean = false,
        @Json(name = "image_alternatives") private val imageAlternatives: List<ProvisionalImage> = emptyList(),
        @Json(name = "sections") val frontPages: List<ProvisionalSectionFrontPage> = emptyList(),
        @Json(name = "replace") val replaceList: List<ProvisionalReplace>? = null
    ) : Container, Serializable {
        /** Shown as a title tile (from the titles answer). */
        @get:JvmName("isFromTitles")
        var fromTitles = false
        /** A newer version of a stored issue. */
        var showNewBadge = false
        /** Replaces an issue that is stored. */
        var canThisReplaceAnExistingCatalog = false
        /**
         * Skipped by serialization, so a deserialized item has no top story until it is set again.
         */
        @Transient
        var topStory: Teaser? = null

        /** The widest cover image. */
        val largestFrontPage: ProvisionalImage?
            get() = imageAlternatives.maxByOrNull { it.width }

        /**
         * Empty, never null, when there is no image alternative.
         */
        val coverImageUrl: String
            get() = largestFrontPage?.url ?: ""

        /**
         * Removes whatever the title_date_pattern resource matches, then trims. If the pattern
         * matches a trailing date, only the name is left.
         */
        val titleWithNoDate: String
            get() = datePattern.matcher(title).replaceAll("").trim()

        val formattedPublicationDate: String
            get() = DateHelper.formatDate(publicationDate, Application.getAppContext().getString(R.string.kiosk_date))

        override fun getTableName() = "catalogs"

        /** The catalog row of this issue, before its files are downloaded. */
        override fun getInsertValues() = ContentValues().apply {
            put("catalog", catalog)
            put("customer", customer)
            // Sizes of the widest cover, or 0 without any.
            put("width", largestFrontPage?.width ?: 0)
            put("height", largestFrontPage?.height ?: 0)
            put("pages", pages)
            put("published", publicationDate)
            put("title", title)
            // Without a content version, the constructor default makes both columns the spread
            // version.
            put("version", contentVersion)
            put("filesversion", spreadVersion)
            put("folderID", folderId.toString())
            // Only the exact string "true" marks an archive. Anything else, null included, gives
            // an empty type.
            put("type", if (archive == "true") "archive" else "")
            put("partialcontent", "Full")
            // Time of the insert, in the device's locale and time zone.
            put("downloaded", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
            put("internal_version", 1)
        }

        /**
         * Identity is customer and catalog only, so two versions or titles of one issue are equal,
         * and hashCode agrees.
         */
        override fun equals(other: Any?) = other is ProvisionalItem && other.customer == customer && other.catalog == catalog

        override fun hashCode() = customer.hashCode() * 31 + catalog

        override fun toString() = "$customer/$catalog $publicationDate $title"

        private companion object {
            /**
             * Compiled once, on first use, from a string resource, so the app context must exist
             * by then.
             */
            val datePattern: Pattern by lazy {
                Pattern.compile(Application.getAppContext().getString(R.string.title_date_pattern))
            }
        }
    }
}

/** One size of an issue's cover or section front image. */
data class ProvisionalImage(val url: String, val width: Int, val height: Int) : Serializable

/** An older issue that an issue replaces; it is deleted once the new one is downloaded. */
data class ProvisionalReplace(val customer: String, val catalog: Int) : Serializable

/** A section's front page (read by HybridSectionFrontPageParser) and the sizes of its image. */
class ProvisionalSectionFrontPage(val pageNumber: Int, private val images: List<ProvisionalImage>) : Serializable {
    /**
     * Largest by pixel area, unlike largestFrontPage, which goes by width. A tie gives the first
     * such image, and no images give null.
     */
    fun findImageWithHighestResolution(): ProvisionalImage? = images.maxByOrNull { it.width * it.height }
}
