/*
 * Starts engagement for one tracker only if TrackingUtilities.currentRefId still equals the
 * article's refId; then it stores source, catalog, article and zoom method as current, starts the
 * engagement handler for that refId, and notifies the tracker.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.Catalog

/**
 * Starts the engagement of an article on one tracker, when the article is still the one read
 */
class TrackingUtilitiesTrackEngagementStartInlinedCallOnTrackersLambda1(
        private val tracker: AbstractTracker,
        private val article: Article,
        private val source: String?,
        private val catalog: Catalog?,
        private val zoomMethod: AbstractTracker.ZoomMethod
) : Runnable {
    override fun run() {
        try {
            if (TrackingUtilities.currentRefId == article.refId) {
                TrackingUtilities.currentSource = source
                TrackingUtilities.currentCatalog = catalog
                TrackingUtilities.currentArticle = article
                TrackingUtilities.currentZoomMethod = zoomMethod
                // A null handler skips only this step; the tracker is still notified.
                TrackingUtilities.getEngagementHandler()?.startTracking(article.refId)
                tracker.trackEngagementStart(source, catalog, article, zoomMethod)
            }
        } catch (t: Throwable) {
            Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
        }
    }
}
