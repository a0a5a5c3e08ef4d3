/*
 * Runnable that tells each tracker in TrackingUtilities.trackers that a section was left, with the
 * catalog, section and duration it holds.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.model.content.Section

/**
 * Tell trackers that the user has exited a section
 */
class TrackingUtilitiesTrackSectionClosedInlinedExecuteOnTrackersClosure(
        private val catalog: Catalog,
        private val section: Section,
        private val duration: Long
) : Runnable {
    /**
     * Calls the trackers in turn on the calling thread; a Throwable from one tracker is logged and
     * does not reach the others or the caller.
     */
    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    tracker.trackSectionClosed(catalog, section, duration)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
