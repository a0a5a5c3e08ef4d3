/*
 * Runnable that forwards one zoom event to trackZoom on each tracker in
 * TrackingUtilities.trackers: the catalog, the zoomed flag, eight Int values and the zoom method.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Catalog

/**
 * Track how, when and whatever the user has been zooming in the app
 */
class TrackingUtilitiesTrackZoomInlinedExecuteOnTrackersClosure(
        private val catalog: Catalog,
        private val zoomed: Boolean,
        private val value1: Int,
        private val value2: Int,
        private val value3: Int,
        private val value4: Int,
        private val value5: Int,
        private val value6: Int,
        private val value7: Int,
        private val value8: Int,
        private val method: AbstractTracker.ZoomMethod
) : Runnable {

    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    // value1 through value8 are passed by position in declaration order, so
                    // reordering the constructor parameters changes what each tracker receives. No
                    // value is checked or changed here.
                    tracker.trackZoom(catalog, zoomed, value1, value2, value3, value4, value5, value6, value7, value8, method)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            // Only failures outside a single tracker's call land here.
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
