/*
 * Runnable that tells every tracker in TrackingUtilities.trackers that audio playback started. It
 * passes the position, refId, a possibly null article and the catalog, in that order.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.Catalog

/**
 * Tell the trackers that the user has started playing audio
 */
class TrackingUtilitiesTrackStartOfAudioInlinedExecuteOnTrackersClosure(
        private val position: Long,
        private val refId: String,
        private val article: Article?,
        private val catalog: Catalog
) : Runnable {

    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    // A null article is forwarded as it is; a failure in a single tracker is
                    // caught below and logged, so the loop continues.
                    tracker.trackStartOfAudio(position, refId, article, catalog)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
