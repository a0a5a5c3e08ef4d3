package com.velrotor.reader.utilities

import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.AudioTrack

/**
 * Matches the article that belongs to the given audio track
 */
internal class TrackingUtilitiesTrackStartOfAudioArticleClosure constructor(private val audioTrack: AudioTrack) : (Article) -> Boolean {
    override fun invoke(article: Article): Boolean {
        // True only when the article's articleID equals the track's articleId.
        return article.articleID == audioTrack.articleId
    }
}
