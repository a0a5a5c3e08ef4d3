/*
 * Forwards one bookmarked article, with its catalog, a tracker Type and a medium string, to the
 * trackers at minimum thread priority.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.Catalog

/**
 * An article has been bookmarked: run it on all the trackers
 */
class TrackingUtilitiesTrackBookmarkedArticleInlinedExecuteOnTrackersClosure(
        private val catalog: Catalog,
        private val article: Article,
        private val type: AbstractTracker.Type,
        private val medium: String
) : Runnable {
    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    // Called per tracker inside its own try, so a failing tracker skips only
                    // itself.
                    tracker.trackBookmarkedArticle(catalog, article, type, medium)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
