/*
 * Data model of the teaser answer for one issue: the issue's identity, its articles (each with an
 * optional image and audio clips) and its sections as page ranges.
 */
package com.velrotor.reader.base.model

/**
 * The teasers answer of the content server for one issue.
 */
data class TeaserJson(
    val customer: String,
    val catalogId: Int,
    val edition: String,
    val version: Int,
    val publicationDate: String,
    val articles: List<Article>,
    val sections: List<Section>
) {
    /**
     * The defaults let an Article be built from only articleId, page, title and priority: byline,
     * text and subtitle become "" and image and audios null.
     */
    data class Article(
        val articleId: String,
        val page: Int,
        val title: String,
        val byline: String = "",
        val text: String = "",
        val subtitle: String = "",
        val priority: Int,
        val image: Image? = null,
        val audios: List<Audio>? = null
    )

    data class Audio(val url: String, val seconds: Long, val title: String? = null)

    data class Image(val url: String, val width: Int, val height: Int)

    data class Section(val name: String, val priority: Int, val startPage: Int, val endPage: Int)
}
