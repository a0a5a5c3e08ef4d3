/*
 * Forwards one ad display, with its optional catalog and article, to the trackers; the duration
 * here is an Int, unlike the Long of the click and close closures.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Ad
import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.Catalog

/**
 * An ad has been shown: run it on all the trackers
 */
class TrackingUtilitiesTrackAdInlinedExecuteOnTrackersClosure(
        private val catalog: Catalog?,
        private val ad: Ad,
        private val article: Article?,
        private val duration: Int
) : Runnable {
    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    // Trackers are called in iteration order; a throw from one is logged under its
                    // class name.
                    tracker.trackAd(catalog, ad, article, duration)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
