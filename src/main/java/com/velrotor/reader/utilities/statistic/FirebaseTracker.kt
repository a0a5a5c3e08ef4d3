/*
 * Sends reader activity to Firebase Analytics as named events, with Bundle parameters that
 * describe the publication, article and action. Each track method starts from generalEventBundle,
 * adds article fields through attachArticleDataToBundle where needed, then adds its own values and
 * logs one event. String values are cut with truncate to 100 characters for event parameters and
 * 36 for user properties. User properties, including the push token split into eight parts, are
 * set when the object is initialised and again on reinitialize.
 */
package com.velrotor.reader.utilities.statistic

import android.os.Bundle

import androidx.annotation.Keep

import com.google.firebase.analytics.FirebaseAnalytics
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.base.utils.Screen
import com.velrotor.reader.base.utils.User
import com.velrotor.reader.model.content.Ad
import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.model.content.Enrichment
import com.velrotor.reader.model.content.FullRSS
import com.velrotor.reader.model.content.Section
import com.velrotor.reader.receivers.CloudMessagingUtilities
import com.velrotor.reader.utilities.AbstractTracker

import androidx.core.os.bundleOf

/**
 * Tracker class for Firebase Analytics.
 */
@Keep
object FirebaseTracker : AbstractTracker() {
    /**
     * Length limit for string event parameters; the same cap is applied to every text value put
     * into an event bundle here.
     */
    private const val EVENT_MAX_LENGTH = 100
    /**
     * Length limit for user property values; longer values, such as the push token, must be cut or
     * split to fit.
     */
    private const val USER_PROPERTY_MAX_LENGTH = 36

    /**
     * Lazy, so the resource lookup runs on first use rather than while the object is being
     * created.
     */
    private val volatileResources by lazy {
        Application.getVolatileResources()
    }

    /**
     * Declared before the init block, so it is already assigned when setDefaultUserProperties runs
     * during initialisation.
     */
    private val firebaseAnalytics =
        FirebaseAnalytics.getInstance(Application.getAppContext())

    /**
     * Runs after the property initialisers above it; moving it above firebaseAnalytics would make
     * setDefaultUserProperties run while firebaseAnalytics is still null.
     */
    init {
        setDefaultUserProperties()
    }

    @JvmStatic
    val instance: FirebaseTracker by lazy { this }

    /**
     * Writes the same five article keys in both branches, so an event always has them even when no
     * article is given.
     */
    private fun attachArticleDataToBundle(article: Article?, attachTo: Bundle) {
        val noAddedReported = "NA"
        article?.let {
            // Takes the first byline's author; if there are no bylines, or the author is null or
            // blank, it becomes "NA".
            val author = it.bylines.firstOrNull()?.author.takeIf { !it.isNullOrBlank() } ?: noAddedReported

            attachTo.apply {
                putInt("vl_value_article_page_number", it.page)
                // A blank title is replaced by "NA" before truncation, so an empty string never
                // reaches Firebase.
                putString("vl_value_article_title", it.title.takeIf { !it.isBlank() }?.truncate(EVENT_MAX_LENGTH)
                        ?: noAddedReported)
                putString("vl_value_article_category", it.categoryName.takeIf { !it.isBlank() }?.truncate(EVENT_MAX_LENGTH)
                        ?: noAddedReported)
                putString("vl_value_article_external_id", it.externalId?.takeIf { !it.isBlank() }?.truncate(EVENT_MAX_LENGTH)
                        ?: noAddedReported)
                putString("vl_value_article_author", author.truncate(EVENT_MAX_LENGTH))
            }
        } ?: run {
            // Here the page number goes in as the String "NA", whereas the branch above puts an
            // Int, so the value type of this key depends on whether an article was given.
            attachTo.apply {
                putString("vl_value_article_page_number", noAddedReported)
                putString("vl_value_article_title", noAddedReported)
                putString("vl_value_article_category", noAddedReported)
                putString("vl_value_article_external_id", noAddedReported)
                putString("vl_value_article_author", noAddedReported)
            }
        }
    }

    /**
     * Returns an empty bundle when catalog is null, so events about no catalog still log and carry
     * only their own keys.
     */
    private fun generalEventBundle(catalog: Catalog?, section: Section? = null): Bundle {
        return catalog?.run {
            // The orientation is read from the screen at call time, so it records the orientation
            // at the moment the event fires.
            val orientation = if (Screen.isLandscape()) {
                volatileResources.getString(R.string.landscape)
            } else {
                volatileResources.getString(R.string.portrait)
            }
            // Inside run, this.catalog is the Catalog's own catalog property, put in without
            // truncation; the other fields are cut to 100 characters.
            bundleOf(
                    "vl_value_publication_customer" to customer.truncate(EVENT_MAX_LENGTH),
                    "vl_value_publication_folder_id" to folderID.truncate(EVENT_MAX_LENGTH),
                    "vl_value_publication_id" to this.catalog,
                    "vl_value_publication_title" to title.truncate(EVENT_MAX_LENGTH),
                    "vl_value_publication_date" to published.truncate(EVENT_MAX_LENGTH),
                    "vl_value_orientation" to orientation.truncate(EVENT_MAX_LENGTH)
            ).apply {
                // Only trackPage passes a section, so no other event here gets a section number.
                section?.let {
                    putAll(bundleOf("vl_value_section_number" to it.sectionNumber))
                }
            }
        } ?: bundleOf()
    }

    private fun setDefaultUserProperties() {
        // Built from the app name plus a fixed build string, and then cut to 36 characters when
        // stored.
        val productionUserAgent = "${Application.getAppName()} 2.19.03.10-1-gc25422c56"
        firebaseAnalytics.apply {
            setUserProperty("vl_value_client", "Android")
            setUserProperty("vl_value_client_id", User.getClientId().truncate(USER_PROPERTY_MAX_LENGTH))
            setUserProperty("vl_value_version", productionUserAgent.truncate(USER_PROPERTY_MAX_LENGTH))
            // userId, userIdType and userIdData are not declared in this object; they are read
            // here and cut to 36 characters.
            setUserProperty("vl_value_user_id", userId.truncate(USER_PROPERTY_MAX_LENGTH))
            setUserProperty("vl_value_user_id_source", userIdType.truncate(USER_PROPERTY_MAX_LENGTH))
            setUserProperty("vl_value_customer_data", userIdData.truncate(USER_PROPERTY_MAX_LENGTH))
            setUserProperty("vl_analytics_code", volatileResources.getString(R.string.firebase_analytics_id))

            // Firebase only supports setting UserProperty Strings below 36 characters long.
            // The push token is therefore split into 8 separate parts
            val firebaseToken = CloudMessagingUtilities.getPushToken()
            // A null or empty token sets the single unnumbered property to "push_disabled" instead
            // of the eight numbered parts.
            if (firebaseToken != null && firebaseToken != "") {
                // Integer division, so the last part takes the remainder: a 163-character token
                // gives partSize 20, parts one to seven of 20 characters each, and part eight from
                // index 140 to 163, which is 23 characters.
                val partSize = firebaseToken.length / 8
                Logging.debug(this, firebaseToken)

                // With a token shorter than 8 characters, partSize is 0, so parts one to seven are
                // empty and part eight holds the whole token.
                for (value in 0..7) {
                    val indexOfNextStop = if (value == 7) {
                        firebaseToken.length
                    } else {
                        partSize * (value + 1)
                    }
                    val part: String = firebaseToken.substring(partSize * value, indexOfNextStop)
                    setUserProperty("vl_value_push_token" + (value + 1), part)
                }
            } else {
                setUserProperty("vl_value_push_token", "push_disabled")
            }
        }
    }

    /**
     * Adds the configured Firebase analytics ID in parentheses to the base description, for
     * example "… (id)".
     */
    override fun getTrackerClassInformation(): String {
        return super.getTrackerClassInformation() +
                " (" + volatileResources.getString(R.string.firebase_analytics_id) + ")"
    }

    /**
     * Sends all user properties again, so a changed push token or user ID reaches Firebase without
     * creating a new tracker.
     */
    override fun reinitialize() {
        setDefaultUserProperties()
    }

    /**
     * The ad's articles value is used as the interstitial ID; the article and duration arguments
     * are not added to the bundle.
     */
    override fun trackAdClicked(catalog: Catalog?, ad: Ad, article: Article?, durationFromShownUntilClick: Long) {
        val bundle = generalEventBundle(catalog)
        bundle.putString("vl_value_interstitial_id", ad.articles.truncate(EVENT_MAX_LENGTH))
        firebaseAnalytics.logEvent("vl_event_interstitial_click", bundle)
    }

    /**
     * Closing an interstitial is logged as an impression event, not a close event.
     */
    override fun trackAdClosed(catalog: Catalog?, ad: Ad, article: Article?, durationFromShownUntilSwipeAway: Long) {
        val bundle = generalEventBundle(catalog)
        bundle.putString("vl_value_interstitial_id", ad.articles.truncate(EVENT_MAX_LENGTH))
        firebaseAnalytics.logEvent("vl_event_interstitial_impression", bundle)
    }

    /**
     * The reason string is stored under the download authentication type key.
     */
    override fun trackDownload(catalog: Catalog, reason: String, wasTriggeredByAutoDownload: Boolean) {
        val bundle = generalEventBundle(catalog)
        bundle.putString("vl_value_download_authentication_type", reason.truncate(EVENT_MAX_LENGTH))
        firebaseAnalytics.logEvent("vl_event_download", bundle)
    }

    /**
     * Catalog fields come first and then article fields, then the audio values; an unknown total
     * length is stored as -1.
     */
    override fun trackEndOfAudio(totalLengthInSeconds: Long?, startedFrom: String, durationOfSession: Long, article: Article?, catalog: Catalog?) {
        val bundle = generalEventBundle(catalog)
        attachArticleDataToBundle(article, bundle)
        bundle.apply {
            putString("vl_value_audio_source", startedFrom.truncate(EVENT_MAX_LENGTH))
            putLong("vl_value_audio_length", totalLengthInSeconds ?: -1)
            putLong("vl_value_duration", durationOfSession)
        }
        firebaseAnalytics.logEvent("vl_event_audio_end", bundle)
    }

    /**
     * The catalog comes from the article itself, because no separate catalog is passed.
     */
    override fun trackEndOfTextToSpeech(article: Article, duration: Long) {
        val bundle = generalEventBundle(article.catalog)
        attachArticleDataToBundle(article, bundle)
        bundle.apply {
            putLong("vl_value_duration", duration)
        }
        firebaseAnalytics.logEvent("vl_event_tts_end", bundle)
    }

    override fun trackEngagementStop(source: String?, catalog: Catalog?, article: Article, zoomMethod: AbstractTracker.ZoomMethod?, durationOfReadingSession: Long) {
        val bundle = generalEventBundle(catalog)
        attachArticleDataToBundle(article, bundle)
        bundle.apply {
            // Counts characters after removing spaces, line feeds, carriage returns and tags: for
            // example, "<p>Hi there</p>" becomes "Hithere", which gives "7".
            putString("vl_value_article_character_count", article.content.replace(" |\\n|\\r|<.+?\\>".toRegex(), "").length.toString().truncate(EVENT_MAX_LENGTH))
            // A missing source or zoom method is stored as "N/A", which differs from the "NA" used
            // for missing article fields.
            putString("vl_value_article_source", source?.truncate(EVENT_MAX_LENGTH) ?: "N/A")
            putString("vl_value_article_method", zoomMethod?.text?.truncate(EVENT_MAX_LENGTH) ?: "N/A")
            putLong("vl_value_duration", durationOfReadingSession)
        }
        firebaseAnalytics.logEvent("vl_event_article_end", bundle)
    }

    /**
     * The hotspot is identified by its URL, and its type is always "External"; trackHotspotClicked
     * builds the same bundle under a click event.
     */
    override fun trackHotspot(catalog: Catalog?, enrichment: Enrichment) {
        val bundle = generalEventBundle(catalog)
        bundle.apply {
            putString("vl_value_hotspot_id", enrichment.url.truncate(EVENT_MAX_LENGTH))
            putString("vl_value_hotspot_type", "External")
            putInt("vl_value_page_number", enrichment.page)
        }
        firebaseAnalytics.logEvent("vl_event_hotspot_impression", bundle)
    }

    override fun trackHotspotClicked(catalog: Catalog?, enrichment: Enrichment) {
        val bundle = generalEventBundle(catalog)
        bundle.apply {
            putString("vl_value_hotspot_id", enrichment.url.truncate(EVENT_MAX_LENGTH))
            putString("vl_value_hotspot_type", "External")
            putInt("vl_value_page_number", enrichment.page)
        }
        firebaseAnalytics.logEvent("vl_event_hotspot_click", bundle)
    }

    /**
     * The only event that passes a section, so its bundle also carries the section number.
     */
    override fun trackPage(catalog: Catalog, section: Section, page: Int) {
        val bundle = generalEventBundle(catalog, section)
        bundle.apply {
            putInt("vl_value_page_number", page)
        }
        firebaseAnalytics.logEvent("vl_event_page", bundle)
    }

    override fun trackPublicationOpening(catalog: Catalog) {
        firebaseAnalytics.logEvent("vl_event_publication", generalEventBundle(catalog))
    }

    /**
     * The bundle holds only the feed title, without publication data, and the title is not
     * truncated.
     */
    override fun trackRSS(rssItem: FullRSS) {
        val bundle = bundleOf("vl_value_feed_title" to rssItem.title)
        firebaseAnalytics.logEvent("vl_event_feed", bundle)
    }

    /**
     * Both the query and the scope text are cut to 100 characters; the result count is not added
     * to the bundle.
     */
    override fun trackSearch(catalogData: Catalog?, query: String, scope: AbstractTracker.Action, count: Int) {
        val bundle = generalEventBundle(catalogData)
        bundle.apply {
            putString("vl_value_search_query", query.truncate(EVENT_MAX_LENGTH))
            putString("vl_value_search_scope", scope.text.truncate(EVENT_MAX_LENGTH))
        }
        firebaseAnalytics.logEvent("vl_event_search", bundle)
    }
}
