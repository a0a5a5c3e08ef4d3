/*
 * Forwards an article's gallery interaction count, with its catalog, to the trackers at minimum
 * thread priority.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.Catalog

/**
 * The user has interacted with an article's gallery: run it on all the trackers
 */
class TrackingUtilitiesTrackGalleryInteractionInlinedExecuteOnTrackersClosure(
        private val catalog: Catalog,
        private val article: Article,
        private val viewInteractions: Long
) : Runnable {
    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    // viewInteractions is passed as given, a Long fixed when the closure was
                    // built.
                    tracker.trackGalleryInteraction(catalog, article, viewInteractions)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
