/*
 * Runnable that reports a share action to every tracker in TrackingUtilities.trackers. The
 * catalog, article and rss are each nullable and are passed as they are, along with the share type
 * and target.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.model.content.FullRSS

/**
 * Track that the user has shared some content
 */
class TrackingUtilitiesTrackSharingInlinedExecuteOnTrackersClosure(
        private val catalog: Catalog?,
        private val article: Article?,
        private val rss: FullRSS?,
        private val type: AbstractTracker.Type,
        private val target: AbstractTracker.SharingTarget
) : Runnable {
    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    // No null check happens here, so each tracker receives whichever of catalog,
                    // article and rss are null exactly as given.
                    tracker.trackSharing(catalog, article, rss, type, target)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
