package com.velrotor.reader.base.model

import android.content.ContentValues
import com.velrotor.reader.fragments.helper.article.isArticleRead
import java.io.Serializable

/**
 * An article teaser of an issue, as shown on the kiosk cards; one row of the table "teasers".
 * The constructor takes the columns in table order.
 */
class Teaser(
    val customer: String?,
    val catalogId: Int,
    val page: Int,
    val articleRef: String?,
    val folder: String?,
    val title: String?,
    val blurb: String?,
    val content: String?,
    private val image: String?,
    val version: Int,
    val published: String?,
    val imageWidth: Int,
    val imageHeight: Int,
    val priority: Int,
    val category: String?,
    val sectionName: String?,
    val sectionNumber: Int
) : Container, Serializable {

    /** The image URL, null without an image. */
    val imageUrl: String?
        get() = image?.takeIf { it.isNotEmpty() }

    /** Teasers carry no video or audio. */
    val mediaUrl: String?
        get() = null

    /** Teasers carry one image size, no separate thumbnail. */
    val thumbnailUrl: String?
        get() = null

    /** Non-null when the image should be shown whole (it is taller than wide) rather than cropped. */
    val imageFit: String?
        get() = if (imageUrl != null && imageHeight > imageWidth) "fit_center" else null

    /** The publication day, "yyyy-MM-dd". */
    val date: String?
        get() = published?.take(10)

    /**
     * Priority 1 marks the top story. PriorityComparator sorts ascending, so it comes first.
     */
    val isTopStory: Boolean
        get() = priority == 1

    /**
     * Without an article reference a teaser never counts as read.
     */
    val isRead: Boolean
        get() = articleRef != null && isArticleRead(catalogId, articleRef)

    override fun getTableName() = "teasers"

    /**
     * Columns follow the constructor order. content goes to external_id. image is stored as given,
     * an empty string included, while imageUrl turns empty into null.
     */
    override fun getInsertValues() = ContentValues().apply {
        put("customer", customer)
        put("catalog", catalogId)
        put("page", page)
        put("refid", articleRef)
        put("folder", folder)
        put("title", title)
        put("blurb", blurb)
        put("external_id", content)
        put("image", image)
        put("version", version)
        put("published", published)
        put("image_width", imageWidth)
        put("image_height", imageHeight)
        put("priority", priority)
        put("category", category)
        put("section_name", sectionName)
        put("section_number", sectionNumber)
    }

    /** Most important first (priority 1), then by page. */
    class PriorityComparator : Comparator<Teaser> {
        /**
         * Lower priority value first, ties by lower page. (2, p3), (1, p7), (1, p2) sorts to (1,
         * p2), (1, p7), (2, p3).
         */
        override fun compare(a: Teaser, b: Teaser) = compareValuesBy(a, b, Teaser::priority, Teaser::page)
    }

    /** By page, then most important first. */
    class PageComparator : Comparator<Teaser> {
        /**
         * Page 2 before page 5. On one page, priority 1 comes first.
         */
        override fun compare(a: Teaser, b: Teaser) = compareValuesBy(a, b, Teaser::page, Teaser::priority)
    }
}
