/*
 * Fans out app analytics events to a registered list of tracker objects, shielding callers from
 * tracker failures. Most public methods pack their arguments into a closure object and queue it on
 * one background thread, so events reach trackers in the order they were sent. Engagement,
 * text-to-speech and audio timing run on the calling thread instead, keeping start timestamps in
 * the object's mutable fields where zero means nothing is in progress. Engagement time is measured
 * in segments by EngagementDurationHandler and reported when endEngagement matches the article
 * being tracked. Every tracker call is wrapped so that one throwing tracker never stops the
 * others.
 */
package com.velrotor.reader.utilities

import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Ad
import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.model.content.Enrichment
import com.velrotor.reader.model.content.FullRSS
import com.velrotor.reader.model.content.Section
import com.velrotor.reader.model.database.DatabaseHelper
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object TrackingUtilities {

    /**
     * Lets Java callers reach the singleton through a static field named instance.
     */
    @JvmField
    val instance: TrackingUtilities = this

    /**
     * A single thread runs queued tracking work one task at a time, in the order it was submitted,
     * off the caller's thread.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Read by both the caller's thread and the executor thread; addTracker keeps entries unique.
     */
    internal val trackers = mutableListOf<AbstractTracker>()
    internal var startTime: Long = 0
    /**
     * Zero means no engagement is open: trackEngagementStart only acts at zero, and endEngagement
     * always sets it back to zero.
     */
    private var engagementStart: Long = 0
    internal var lastTimestamp: Long = 0
    /**
     * Blank means no article is being engaged; endCurrentEngagement and endEngagement compare
     * against it.
     */
    internal var currentRefId: String = ""
    private var currentSessionId: String = ""
    /**
     * This field and the next four are read by endEngagement when it reports the stop, and cleared
     * afterwards.
     */
    internal var currentSource: String? = null
    internal var currentCatalog: Catalog? = null
    internal var currentArticle: Article? = null
    private var currentRss: FullRSS? = null
    internal var currentZoomMethod: AbstractTracker.ZoomMethod? = null
    private var currentLanguage: String = ""
    /**
     * Created on the first addTracker call, so it stays null until a tracker is registered.
     */
    private var engagementHandler: EngagementDurationHandler? = null
    /**
     * Zero means no audio is playing; trackStartOfAudio ignores calls while it is set.
     */
    private var audioStart = 0L
    private var textToSpeechStart = 0L
    /**
     * DatabaseHelper.getInstance runs only when an audio method first touches databaseHelper.
     */
    private val lazyDatabaseHelper = lazy { DatabaseHelper.getInstance() }
    private val databaseHelper: DatabaseHelper by lazyDatabaseHelper
    /**
     * Posts to the main thread; used to delay engagement-start callbacks by two seconds.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Sums whole seconds of engagement across segments, with each segment counting only until
     * tickRunnable fires after delay. Example: startTracking at 0 ms, the tick at 60000 ms adds 60
     * and closes the segment, so stopTracking at 90000 ms returns 60 unless resume reopened it.
     */
    class EngagementDurationHandler: Handler() {
        // Handler() binds to the looper of the thread that constructs this object.
        private val timerHandler = Handler()
        private var running = false
        private var accumulatedTime = 0L
        private var segmentStart = 0L
        private var refID = ""
        private val tickRunnable = Runnable {
            if (running) {
                // Integer division truncates, so a 59999 ms segment adds 59 seconds.
                accumulatedTime += (currentTimeMillis() - segmentStart)/1000
                running = false
            }
        }
        companion object {
            private var delay: Long = 60000
        }

        // Opens a new segment starting now and schedules the tick that will close it after delay.
        fun startTracking(id: String) {
            running = true
            this.refID = id
            segmentStart = currentTimeMillis()
            timerHandler.postDelayed(tickRunnable, delay)
        }

        // Cancels only the pending tick and leaves running set, so a later stopTracking still
        // counts time up to that moment.
        fun stopTimer() {
            timerHandler.removeCallbacks(tickRunnable)
        }

        // An empty id clears the total and returns 0. Otherwise any open segment is closed and the
        // running total is returned without clearing it; reset does that. Example: 60 accumulated
        // plus an open 30500 ms segment returns 90.
        fun stopTracking(id: String) = when (id) {
            "" -> { accumulatedTime = 0L; 0L }
            else -> { if (running) accumulatedTime+=(currentTimeMillis() - segmentStart)/1000; running = false
                accumulatedTime }
        }

        // If the segment is still open, it keeps counting and its deadline moves to delay from
        // now. If the tick already closed it, a new segment opens for the same refID.
        fun resume() {
            timerHandler.removeCallbacks(tickRunnable)
            if (!running) {
                startTracking(refID)
            }
            timerHandler.postDelayed(tickRunnable, delay)
        }

        // Returns the handler to its state before any startTracking call.
        fun reset() {
            stopTimer()
            running = false
            refID = ""
            segmentStart = 0L
            accumulatedTime = 0L
        }
    }

    fun startTextToSpeech(article: Article) {
        // A nonzero start means a session is open, so repeated starts are ignored until
        // endTextToSpeech.
        if (textToSpeechStart != 0L) {
            return
        }
        textToSpeechStart = currentTimeMillis()
        for(tracker in trackers) {
            @Suppress("TooGenericExceptionCaught")
            try {
                tracker.trackStartOfTextToSpeech(article)
            } catch (exception: Throwable) {
                val className = tracker.javaClass.simpleName
                Logging.error(className, "Failed calling on tracker", exception)
            }
        }
    }

    fun endTextToSpeech(article: Article) {
        if (textToSpeechStart == 0L) {
            return
        }
        // Whole seconds, truncated: 12800 ms gives 12. The start is cleared before notifying so
        // the next session can begin.
        val seconds = (currentTimeMillis() - textToSpeechStart) / 1000
        textToSpeechStart = 0L
        for(tracker in trackers) {
            @Suppress("TooGenericExceptionCaught")
            try {
                tracker.trackEndOfTextToSpeech(article, seconds)
            } catch (exception: Throwable) {
                val className = tracker.javaClass.simpleName
                Logging.error(className, "Failed calling on tracker", exception)
            }
        }
    }

    /**
     * Does not touch the engagementHandler or any timing state.
     */
    fun clearTrackers() {
        trackers.clear()
    }

    fun getEngagementHandler() = engagementHandler

    /**
     * Returns the trackers list.
     */
    fun getTrackers(): List<AbstractTracker> = trackers

    /**
     * Runs synchronously on the caller's thread, with each tracker isolated by its own try/catch.
     */
    fun reinitializeTrackers() {
        for(tracker in trackers) {
            @Suppress("TooGenericExceptionCaught")
            try {
                tracker.reinitialize()
            } catch (exception: Throwable) {
                val className = tracker.javaClass.simpleName
                Logging.error(className, "Failed calling on tracker", exception)
            }
        }
    }

    fun trackLogout() {
        // Queued behind any earlier tracking work on the executor.
        executor.execute(TrackingUtilitiesTrackLogoutInlinedExecuteOnTrackersClosure())
    }

    fun userLoginChanged() {
        executor.execute(TrackingUtilitiesUserLoginChangedInlinedExecuteOnTrackersClosure())
    }

    /**
     * A null tracker or one not in the list is ignored.
     */
    fun removeTracker(tracker: AbstractTracker?) {
        if(tracker != null && trackers.contains(tracker)) {
            trackers.remove(tracker)
        }
    }

    /**
     * A null article only clears engagementStart and keeps the current context fields. A report is
     * sent only when the article matches currentRefId and an engagement was started. Seconds is -1
     * when no handler exists.
     */
    fun endEngagement(article: Article?) {
        if(article == null) {
            engagementStart = 0L
            return
        }
        if(article.refId == currentRefId && engagementStart > 0) {
            val seconds = engagementHandler?.stopTracking(article.refId) ?: -1L

            // Runs on the caller's thread. Example: 7200 seconds is reported as 6000, while -1
            // passes through unchanged.
            onEachTracker { tracker ->
                // Engagement duration is capped at 6000 seconds
                val validatedSeconds = if (seconds > 6000) 6000L else seconds
                tracker.trackEngagementStop(currentSource, currentCatalog, article, currentZoomMethod, validatedSeconds)
            }

            currentRefId = ""
            engagementHandler?.reset()
            currentSource = null
            currentCatalog = null
            currentArticle = null
            currentRss = null
            currentZoomMethod = null
        }
        // Reached on both the matching and the non-matching path, so a mismatched article still
        // ends the open engagement without reporting it.
        engagementStart = 0
    }

    /**
     * Duplicates are skipped, but the handler is created even when tracker is null.
     */
    fun addTracker(tracker: AbstractTracker?) {
        if(tracker != null && !trackers.contains(tracker)) {
            trackers.add(tracker)
        }
        if (engagementHandler == null) {
            engagementHandler = EngagementDurationHandler()
        }
    }

    /**
     * Only the first call while no engagement is open has any effect.
     */
    fun trackEngagementStart(source: String?, catalog: Catalog?, article: Article, zoomMethod: AbstractTracker.ZoomMethod) {
        if(engagementStart == 0L) {
            engagementStart = currentTimeMillis()

            // currentRefId is assigned inside the per-tracker loop, so with no trackers it stays
            // unchanged and a later endEngagement for this article reports nothing.
            onEachTracker { tracker ->
                currentRefId = article.refId
                // Each tracker gets its start callback on the main thread 2000 ms later, not
                // immediately.
                mainHandler.postDelayed(
                    TrackingUtilitiesTrackEngagementStartInlinedCallOnTrackersLambda1(tracker, article, source, catalog, zoomMethod),
                    2_000)
            }
        }
    }

    /**
     * If currentArticle is null, endEngagement only clears engagementStart.
     */
    fun endCurrentEngagement() {
        if(currentRefId.isNotBlank()) {
            endEngagement(currentArticle)
        }
    }

    fun applicationDestroyed() {
        executor.execute {
            // The executor has one thread, so the lowered priority also applies to every task
            // queued after this one.
            Thread.currentThread().priority = Thread.MIN_PRIORITY
            try {
                onEachTracker { tracker ->
                    tracker.applicationDestroyed()
                }
            } catch (throwable: Throwable) {
                // onEachTracker already catches per-tracker errors; this catches anything thrown
                // outside those calls.
                Logging.exception(throwable, this@TrackingUtilities::class.java)
            }
        }
    }

    fun applicationStopped() {
        executor.execute(TrackingUtilitiesApplicationStoppedInlinedExecuteClosure())
    }

    /**
     * Buckets enrichments by their page number and keeps the input order within each page.
     * Example: pages [3, 1, 3] for a, b, c give {1: [b], 3: [a, c]}. A null list gives an empty
     * array.
     */
    internal fun groupEnrichmentsByZone(enrichments: List<Enrichment>?): SparseArray<MutableList<Enrichment>> {
        val result = SparseArray<MutableList<Enrichment>>()
        if (enrichments != null) {
            for (enrichment in enrichments) {
                val page = enrichment.page
                if (result.indexOfKey(page) < 0) {
                    val list = ArrayList<Enrichment>()
                    list.add(enrichment)
                    result.put(page, list)
                } else {
                    val list = result[enrichment.page]
                    list.add(enrichment)
                }
            }
        }
        return result
    }

    @Suppress("LongParameterList")
    fun applicationStarted(isFirstStart: Boolean, startingMethod: AbstractTracker.StartingMethods, autoStarted: Boolean) {
        // Like the other track methods below, this passes its arguments unchanged to a closure
        // queued on the executor and returns at once.
        executor.execute(TrackingUtilitiesApplicationStartedInlinedExecuteClosure(isFirstStart, startingMethod, autoStarted))
    }

    fun trackLogin(provisional: ProvisionalItem?, loginMethod: AbstractTracker.LoginMethod, isTrial: Boolean) {
        executor.execute(TrackingUtilitiesTrackLoginInlinedExecuteOnTrackersClosure(provisional, loginMethod, isTrial))
    }

    @Suppress("LongParameterList")
    fun trackPublicationOpening(catalog: Catalog) {
        executor.execute(TrackingUtilitiesTrackPublicationOpeningInlinedExecuteClosure(catalog))
    }

    @Suppress("LongParameterList")
    fun trackPublicationClosed(catalog: Catalog) {
        executor.execute(TrackingUtilitiesTrackPublicationClosedInlinedExecuteClosure(catalog))
    }

    @Suppress("LongParameterList")
    fun trackSection(catalog: Catalog, section: Section) {
        executor.execute(TrackingUtilitiesTrackSectionInlinedExecuteOnTrackersClosure(catalog, section))
    }

    @Suppress("LongParameterList")
    fun trackSectionClosed(catalog: Catalog, section: Section, seconds: Long) {
        executor.execute(TrackingUtilitiesTrackSectionClosedInlinedExecuteOnTrackersClosure(catalog, section, seconds))
    }

    @Suppress("LongParameterList")
    fun trackPage(catalog: Catalog, section: Section, page: Int) {
        executor.execute(TrackingUtilitiesTrackPageInlinedExecuteOnTrackersClosure(catalog, section, page))
    }

    @Suppress("LongParameterList")
    fun trackPageClosed(catalog: Catalog, section: Section, page: Int, seconds: Long) {
        executor.execute(TrackingUtilitiesTrackPageClosedInlinedExecuteOnTrackersClosure(catalog, section, page, seconds))
    }

    @Suppress("LongParameterList")
    fun trackHotspotClicked(catalog: Catalog, enrichment: Enrichment) {
        executor.execute(TrackingUtilitiesTrackHotspotClickedInlinedExecuteOnTrackersClosure(catalog, enrichment))
    }

    @Suppress("LongParameterList")
    fun trackAd(catalog: Catalog?, ad: Ad, article: Article?, section: Int) {
        // section is an Int here but a Long in trackAdClicked and trackAdClosed.
        executor.execute(TrackingUtilitiesTrackAdInlinedExecuteOnTrackersClosure(catalog, ad, article, section))
    }

    @Suppress("LongParameterList")
    fun trackAdClicked(catalog: Catalog?, ad: Ad, article: Article?, section: Long) {
        executor.execute(TrackingUtilitiesTrackAdClickedInlinedExecuteOnTrackersClosure(catalog, ad, article, section))
    }

    @Suppress("LongParameterList")
    fun trackAdClosed(catalog: Catalog?, ad: Ad, article: Article?, section: Long) {
        executor.execute(TrackingUtilitiesTrackAdClosedInlinedExecuteOnTrackersClosure(catalog, ad, article, section))
    }

    fun trackZoom(catalog: Catalog, isFirstPage: Boolean, currentSelectedPage: Int, imageWidth: Int, imageHeight: Int, selectionStartX: Int, selectionStartY: Int, selectionEndX: Int, selectionEndY: Int, sectionCount: Int, zoomMethod: AbstractTracker.ZoomMethod) {
        // All eleven values, including the selection corners, are captured at call time for the
        // background task.
        executor.execute(TrackingUtilitiesTrackZoomInlinedExecuteOnTrackersClosure(catalog, isFirstPage, currentSelectedPage, imageWidth, imageHeight, selectionStartX, selectionStartY, selectionEndX, selectionEndY, sectionCount, zoomMethod))
    }

    fun trackSearch(catalog: Catalog?, query: String, type: AbstractTracker.Action, count: Int) {
        executor.execute(TrackingUtilitiesTrackSearchInlinedExecuteOnTrackersClosure(catalog, query, type, count))
    }

    fun trackSharing(catalog: Catalog?, article: Article?, rss: FullRSS?, type: AbstractTracker.Type, target: AbstractTracker.SharingTarget) {
        executor.execute(TrackingUtilitiesTrackSharingInlinedExecuteOnTrackersClosure(catalog, article, rss, type, target))
    }

    fun trackDeletePublication(catalog: Catalog, single_issue: Boolean) {
        executor.execute(TrackingUtilitiesTrackDeletePublicationInlinedExecuteOnTrackersClosure(catalog, single_issue))
    }

    fun trackPurchase(provisional: ProvisionalItem, productId: String, isAutomaticPurchase: Boolean) {
        executor.execute(TrackingUtilitiesTrackPurchaseInlinedExecuteOnTrackersClosure(provisional, productId, isAutomaticPurchase))
    }

    fun trackRSS(rssItem: FullRSS) {
        executor.execute(TrackingUtilitiesTrackRSSInlinedExecuteOnTrackersClosure(rssItem))
    }

    fun trackBookmarkedArticle(catalog: Catalog, article: Article, type: AbstractTracker.Type, medium: String) {
        executor.execute(TrackingUtilitiesTrackBookmarkedArticleInlinedExecuteOnTrackersClosure(catalog, article, type, medium))
    }

    fun trackInternetConnection(connected: Boolean, wifi: Boolean) {
        executor.execute(TrackingUtilitiesTrackInternetConnectionInlinedExecuteOnTrackersClosure(connected, wifi))
    }

    fun trackDownloadCompleted(catalog: Catalog, filesize: Long, autmatic: Boolean, duration: Long) {
        executor.execute(TrackingUtilitiesTrackDownloadCompletedInlinedExecuteOnTrackersClosure(catalog, filesize, autmatic, duration))
    }

    fun trackDownload(catalog: Catalog, reason: String, autmatic: Boolean) {
        executor.execute(TrackingUtilitiesTrackDownloadInlinedExecuteOnTrackersClosure(catalog, reason, autmatic))
    }

    fun trackOrientation(landscape: Boolean) {
        executor.execute(TrackingUtilitiesTrackOrientationInlinedExecuteOnTrackersClosure(landscape))
    }

    fun trackGalleryInteraction(catalog: Catalog, article: Article, viewInteractions: Long) {
        executor.execute(TrackingUtilitiesTrackGalleryInteractionInlinedExecuteOnTrackersClosure(catalog, article, viewInteractions))
    }

    /**
     * Inlined so each caller's lambda runs directly in this loop. A Throwable from one tracker is
     * logged under that tracker's class name, and the loop moves on to the next tracker.
     */
    private inline fun onEachTracker(block: (AbstractTracker) -> Unit) {
        for(tracker in trackers) {
            @Suppress("TooGenericExceptionCaught")
            try {
                block(tracker)
            } catch (exception: Throwable) {
                val className = tracker.javaClass.simpleName
                Logging.error(className, "Failed calling on tracker", exception)
            }
        }
    }

    @Suppress("LongMethod")
    fun trackEndOfAudio(mediaId: String, startedFrom: String) {
        // Without a matching trackStartOfAudio, which sets audioStart, the call does nothing.
        if (audioStart == 0L) {
            return
        }
        val end = currentTimeMillis()
        // Whole seconds played, truncated: 95400 ms gives 95. audioStart is cleared before the
        // database lookups.
        val seconds = (end - audioStart) / 1000
        audioStart = 0

        val audioTrack = databaseHelper.getAudioTrack(mediaId)
        var catalog: Catalog? = null
        var article: Article? = null

        if (audioTrack != null) {
            catalog = databaseHelper.getCatalog(audioTrack.customer, audioTrack.catalog)!!
            val articles = databaseHelper.getArticlesSortedByRefId(catalog, null)
            // The article whose articleID matches the track; it stays null if the catalog has
            // none.
            article = articles.firstOrNull {
                it.articleID == audioTrack.articleId
            }
        }

        // Null when the track or its durationUnit is missing; otherwise the track's duration
        // converted to seconds.
        val durationInSeconds =
            if (audioTrack != null && audioTrack.durationUnit != null)
                audioTrack.durationUnit.toSeconds(audioTrack.duration)
            else null

        // Unlike trackStartOfAudio, trackers are notified on the caller's thread.
        onEachTracker { tracker ->
            tracker.trackEndOfAudio(durationInSeconds, startedFrom, seconds, article, catalog)
        }
    }

    fun trackStartOfAudio(mediaId: String, startedFrom: String) {
        // Ignored while a playback is already being timed.
        if (audioStart != 0L) {
            return
        }
        // If the track or its catalog is not found, audioStart stays zero, so a later
        // trackEndOfAudio does nothing.
        val audioTrack = databaseHelper.getAudioTrack(mediaId) ?: return
        val catalog = databaseHelper.getCatalog(audioTrack.customer, audioTrack.catalog) ?: return
        audioStart = currentTimeMillis()
        val articles = databaseHelper.getArticlesSortedByRefId(catalog, null)
        val article = articles.asSequence()
            .filter(TrackingUtilitiesTrackStartOfAudioArticleClosure(audioTrack))
            .firstOrNull()

        val seconds = audioTrack.durationUnit.toSeconds(audioTrack.duration)
        // Database lookups run on the caller's thread; only the tracker notification is queued.
        executor.execute(TrackingUtilitiesTrackStartOfAudioInlinedExecuteOnTrackersClosure(seconds, startedFrom, article, catalog))
    }

    fun trackHotspots(catalog: Catalog, enrichments: List<Enrichment>?) {
        // Null or empty lists are dropped before anything is queued.
        if (enrichments == null || enrichments.isEmpty()) {
            return
        }
        executor.execute(TrackingUtilitiesTrackHotspotsInlinedExecuteClosure(enrichments, catalog))
    }

    fun trackScreenOpening(screen: String?) {
        // Null or empty screen names are not reported.
        if (screen == null || screen.isEmpty()) {
            return
        }
        executor.execute(TrackingUtilitiesTrackScreenOpeningInlinedExecuteOnTrackersClosure(screen))
    }

    /**
     * Wall-clock milliseconds since the epoch, so all durations in this object follow changes to
     * the device clock.
     */
    internal fun currentTimeMillis() : Long {
        return Calendar.getInstance().time.time
    }
}
