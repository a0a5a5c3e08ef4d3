/*
 * Places audio playback starts from, each with a tracking label.
 */
package com.velrotor.reader.model.content

sealed class AudioTrackingSource(val source: String) {
    object FrontPage : AudioTrackingSource("Front page")
    object ArticleView : AudioTrackingSource("Article View")
}
