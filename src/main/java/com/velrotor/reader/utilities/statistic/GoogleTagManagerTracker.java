/*
 * Reports reader app activity (app start and stop, reading, ads, downloads, audio, search,
 * sharing, zoom, login and purchase) to the Google Tag Manager data layer. The constructor picks
 * the test or production container id and starts loading the container. Once the container loads
 * successfully, the code registers a macro callback and pushes client-wide values such as version,
 * customer, analytics code, user id and push token. Each track method builds a map from shared
 * helper converters and pushes it as a named event. Pushes without an event name (orientation,
 * connectivity, client info) only update values in the data layer model for later events.
 */
package com.velrotor.reader.utilities.statistic;

import android.text.Html;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.DebugPrefsUtil;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Byline;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.utilities.AbstractTracker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GoogleTagManagerTracker extends AbstractTracker {
	private static final String TAG = GoogleTagManagerTracker.class.getSimpleName();
	/**
	 * Lazily created singleton; initialize() always replaces it with a new tracker, which loads
	 * the container again.
	 */
	private static GoogleTagManagerTracker instance;
	/**
	 * Static, so every new instance overwrites it in its constructor before loadContainer() reads
	 * it.
	 */
	private static String containerId;

	/**
	 * Answers the container's function-call macro named vl_analytics_code by choosing between the
	 * two codes in the parameters the container passes. The parameter names match the keys
	 * pushClientInfo pushes.
	 */
	private static class vlAnalyticsCodeCallback implements Container.FunctionCallMacroCallback {

		@Override
		public Object getValue(String name, Map<String, Object> parameters) {
			if("vl_analytics_code".equals(name)) {
				String productionCode = (String)parameters.get("vl_analytics_code_production");
				String debugCode = (String)parameters.get("vl_analytics_code_debug");
				// The debug flag decides the result: with vl_value_debug_mode true the debug code
				// is returned, otherwise the production code.
				if((Boolean)parameters.get("vl_value_debug_mode")) {
					return debugCode;
				} else {
					return productionCode;
				}
			}
			// Any other macro name gets null, so this callback only serves the one name it is
			// registered for.
			return null;
		}
	}

	/**
	 * Looked up from the TagManager singleton on every call rather than cached, so each push goes
	 * to the app-wide data layer.
	 */
	private DataLayer getDataLayer2() {
		return TagManager.getInstance(Application.getAppContext()).getDataLayer();
	}

	protected void loadContainer() {
		TagManager tagManager = TagManager.getInstance(Application.getAppContext());
		// Prefers a fresh container from the network and falls back to the bundled raw resource as
		// the default container.
		PendingResult<ContainerHolder> pendingResult = tagManager.loadContainerPreferFresh(containerId, R.raw.gtm_nw3fln_v35);
		tagManager.setVerboseLoggingEnabled(L.isDebugEnabled());

		// The callback is given at most 10 seconds. If no container arrives in that time, it is
		// called with a result whose status is not successful.
		pendingResult.setResultCallback(new ResultCallback<ContainerHolder>() {
			@Override
			public void onResult(ContainerHolder containerHolder) {
				// The holder is stored before the status check, so it is kept even when loading
				// failed or timed out.
				ContainerHolderSingleton.INSTANCE.setContainerHolder(containerHolder);
				Container container = containerHolder.getContainer();
				// On failure nothing below runs. The macro callback is not registered and no
				// client info is pushed until reinitialize() is called.
				if (!containerHolder.getStatus().isSuccess()) {
					return;
				}
				container.registerFunctionCallMacroCallback("vl_analytics_code", new vlAnalyticsCodeCallback());
				if (Application.isDevelopmentBuild()) {
					// Development builds request a refresh so container changes appear without
					// waiting for the normal refresh cycle.
					containerHolder.refresh();
				}
				// Client info is pushed only after a successful load, which puts the analytics
				// code and user fields in place before tags fire on later events.
				pushClientInfo();
			}
		}, 10, TimeUnit.SECONDS);
	}

	public static void initialize() {
		instance = new GoogleTagManagerTracker();
	}

	public static GoogleTagManagerTracker getInstance() {
		if(instance == null) {
			instance = new GoogleTagManagerTracker();
		}
		return instance;
	}

	/**
	 * Private so that instances come only from initialize() or getInstance(). Constructing one
	 * triggers an asynchronous container load.
	 */
	private GoogleTagManagerTracker() {
		containerId = DebugPrefsUtil.isTestContainerEnabled() ?
				Application.getAppResources().getString(R.string.test_tag_manager_container_id) :
				Application.getAppResources().getString(R.string.tag_manager_container_id);
		loadContainer();
	}

	@Override
	public void applicationStarted(boolean firstTime, StartingMethods startingMethod, boolean isFirstTimeForVersion) {
		getDataLayer2().pushEvent("vl_event_app", DataLayer.mapOf(
				"vl_value_app_first_time", firstTime ,
				"vl_value_app_opened_via", startingMethod.getText(),
				"vl_value_app_first_time_for_version", isFirstTimeForVersion
		));
	}

	@Override
	public void applicationStopped(long time) {
		getDataLayer2().pushEvent("vl_event_app_closed", DataLayer.mapOf(
				"vl_value_duration", time));
	}

	/**
	 * Pushes client-wide values without an event name, so they stay in the data layer model and go
	 * along with every later event. Values such as the push token and user id are read at call
	 * time.
	 */
	protected void pushClientInfo() {
		String propertyID = Application.getAppResources().getString(R.string.google_analytics_property_id);
		if(propertyID == null || propertyID.equals("")) {
		}

		// Any value other than DEFAULT from the debug preferences replaces the resource property
		// id as the production analytics code.
		String gaID = DebugPrefsUtil.getGaDebugId();
		if(!"DEFAULT".equals(gaID)) {
			L.info(TAG, "Using GA debug id " + gaID);
			propertyID = gaID;
		}

		String customer = Application.getAppResources().getString(R.string.customer_prefix);
		String clientID = CloudMessagingUtilities.getPushToken();
		// A missing or empty push token is reported as push_disabled, so the key always carries a
		// string.
		if(clientID == null || clientID.equals("")) {
			clientID = "push_disabled";
		}

		getDataLayer2().push(DataLayer.mapOf(
				"vl_value_client", "Android",
				"vl_value_version", Application.getAppContext().getPackageName() + " " + Application.getVersionName() + " 2.19.03.10-1-gc25422c56",
				"vl_value_debug_mode", Application.isDebugMode(),
				"vl_value_customer", customer,
				"vl_analytics_code_production", propertyID,
				"vl_value_user_id", getUserId(),
				"vl_value_user_id_source", getUserIdType(),
				"vl_value_customer_data", getUserIdData(),
				"vl_value_push_token", clientID
		));
	}

	@Override
	public String getTrackerClassInformation() {
		// Shows the property id from resources only, not any debug id override applied in
		// pushClientInfo.
		return "TagManager " + "GoogleAnalytics-365 (" + Application.getAppResources().getString(R.string.google_analytics_property_id) + ")";
	}

	@Override
	public void reinitialize() {
		// Pushes client info again, picking up a current push token, user id and debug id.
		pushClientInfo();
	}

	@Override
	public void trackAd(Catalog catalog, Ad ad, Article article, int trigger) {
		// Only the ad goes in through mapOf. The publication and article are added with put
		// afterwards, because publicationDetailsToMap may return null.
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_ad", adToMap(ad)
		);
		values.put("vl_value_publication", publicationDetailsToMap(catalog));
		values.put("vl_value_article", articleToMap(article, "NA", null));
		getDataLayer2().pushEvent("vl_event_ad", values);
	}

	@Override
	public void trackAdClicked(Catalog catalog, Ad ad, Article article, long duration) {
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_ad", adToMap(ad)
		);
		values.put("vl_value_publication", publicationDetailsToMap(catalog));
		values.put("vl_value_article", articleToMap(article, "NA", null));
		values.put("vl_value_duration", duration);
		getDataLayer2().pushEvent("vl_event_ad_clicked", values);
	}

	@Override
	public void trackAdClosed(Catalog catalog, Ad ad, Article article, long duration) {
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_ad", adToMap(ad)
		);
		values.put("vl_value_publication", publicationDetailsToMap(catalog));
		values.put("vl_value_article", articleToMap(article, "NA", null));
		values.put("vl_value_duration", duration);
		getDataLayer2().pushEvent("vl_event_ad_closed", values);
	}

	@Override
	public void trackBookmarkedArticle(Catalog catalog, Article article, Type type, String method) {
		getDataLayer2().pushEvent("vl_event_bookmark", DataLayer.mapOf(
				// Common
				"vl_value_publication", publicationDetailsToMap(catalog),
				"vl_value_article", articleToMap(article, "NA", null),
				"vl_value_page", articleInfoToMap(article),

				// Custom
				"vl_value_bookmark_type", type.getText(),
				"vl_value_bookmark_medium", method
		));
	}

	@Override
	public void trackDeletePublication(Catalog catalog, boolean isAutomatic) {
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_publication", publicationToMap(catalog),
				"vl_value_delete_mode", isAutomatic ? "Automatic" : "Manual"
		);

		// Manual deletes push OBJECT_NOT_PRESENT, which removes the key from the data layer.
		// Without it, the setting from an earlier automatic delete would carry over into this
		// event.
		Object delete_values = isAutomatic ? Application.getAppResources().getString(R.string.auto_delete_default_value) : DataLayer.OBJECT_NOT_PRESENT;
		values.put("vl_value_delete_setting", delete_values);

		getDataLayer2().pushEvent("vl_event_delete", values);
	}

	@Override
	public void trackDownload(Catalog catalog, String authenticationType, boolean wasAutomatic) {
		getDataLayer2().pushEvent("vl_event_download", DataLayer.mapOf(
				"vl_value_publication", publicationDetailsToMap(catalog),
				"vl_value_download_authentication_type", authenticationType,
				"vl_value_download_was_automatic", wasAutomatic
		));
	}

	@Override
	public void trackDownloadCompleted(Catalog catalog, long time, boolean wasInterrupted, long speed) {
		getDataLayer2().pushEvent("vl_event_download_completed", DataLayer.mapOf(
				"vl_value_publication", publicationDetailsToMap(catalog),
				"vl_value_duration", time,
				"vl_value_download_incomplete", wasInterrupted,
				"vl_value_download_avg_speed", speed
		));
	}

	@Override
	public void trackEndOfAudio(Long audioLength, String audioSource, long duration, Article article, Catalog catalog) {
		// Null catalog, article or audio length are reported as the string NA here, unlike other
		// events where the helpers give null or OBJECT_NOT_PRESENT.
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_publication", catalog != null ? publicationDetailsToMap(catalog) : "NA",
				"vl_value_audio_length", audioLength == null ? "NA" : audioLength,
				"vl_value_audio_source", audioSource,
				"vl_value_duration", duration,
				"vl_value_article", article != null ? articleToMap(article, "NA", null) : "NA"
		);
		getDataLayer2().pushEvent("vl_event_audio_end", values);
	}

	@Override
	public void trackEngagementStart(String source, Catalog catalog, Article article, ZoomMethod zoomMethod) {
		getDataLayer2().pushEvent("vl_event_read", DataLayer.mapOf(
				"vl_value_publication", publicationDetailsToMap(catalog),
				"vl_value_article", articleToMap(article, source, zoomMethod),
				"vl_value_page", articleInfoToMap(article)
		));
	}

	@Override
	public void trackEngagementStop(String source, Catalog catalog, Article article, ZoomMethod zoomMethod, long duration) {
		getDataLayer2().pushEvent("vl_event_read_end", DataLayer.mapOf(
				"vl_value_publication", publicationDetailsToMap(catalog),
				"vl_value_article", articleToMap(article, source, zoomMethod),
				"vl_value_page", articleInfoToMap(article),
				"vl_value_duration", duration
		));
	}

	@Override
	public void trackGalleryInteraction(Catalog publication, Article article, long duration) {
		getDataLayer2().pushEvent("vl_event_gallery_interaction", DataLayer.mapOf(
				// Common
				"vl_value_publication", publicationDetailsToMap(publication),
				"vl_value_article", articleToMap(article, "NA", null),
				"vl_value_duration", duration
		));
	}

	@Override
	public void trackHotspot(Catalog catalog, Enrichment enrichment) {
		// The hotspot's own page number is resolved to a page map with its category, and the type
		// is always recorded as External.
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_publication", publicationDetailsToMap(catalog),
				"vl_value_page", pageToMap(catalog, enrichment.getPage()),
				"vl_value_hotspot_target", enrichment.getUrl(),
				"vl_value_hotspot_type", "External"
		);
		getDataLayer2().pushEvent("vl_event_hotspot", values);
	}

	@Override
	public void trackHotspotClicked(Catalog catalog, Enrichment enrichment) {
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_publication", publicationDetailsToMap(catalog),
				"vl_value_page", pageToMap(catalog, enrichment.getPage()),
				"vl_value_hotspot_target", enrichment.getUrl(),
				"vl_value_hotspot_type", "External"
		);
		getDataLayer2().pushEvent("vl_event_hotspot_clicked", values);
	}

	@Override
	public void trackInternetConnection(boolean available, boolean unmetered) {
		// No event name here, so availability becomes part of the model and is attached to later
		// events rather than firing a tag itself.
		getDataLayer2().push(DataLayer.mapOf(
				"vl_value_internet_available", available,
				"vl_value_wifi_available", unmetered
		));
	}

	@Override
	public void trackLogin(ProvisionalKt.ProvisionalItem provisionalMedia, LoginMethod loginMethod, boolean success) {
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_login_method", loginMethod.getText(),
				"vl_value_login_success", success
		);
		// A null provisional item becomes OBJECT_NOT_PRESENT, and the flag below records whether a
		// publication was involved at all.
		values.put("vl_value_publication", provisionalItemToMap(provisionalMedia));
		boolean loginWithPublication = provisionalMedia != null;
		values.put("vl_value_login_with_publication", loginWithPublication);
		getDataLayer2().pushEvent("vl_event_login", values);
	}

	@Override
	public void trackOrientation(boolean isLandscape) {
		// Stored as a persistent model value, for example Landscape, that later events carry until
		// the next push.
		getDataLayer2().push("vl_value_orientation", isLandscape ? "Landscape" : "Portrait");
	}

	@Override
	public void trackPage(Catalog catalog, Section section, int page) {
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_publication", publicationDetailsToMap(catalog),
				"vl_value_page", pageToMap(catalog, page),
				"vl_value_section", sectionToMap(section)
		);
		getDataLayer2().pushEvent("vl_event_page", values);
	}

	@Override
	public void trackPageClosed(Catalog catalog, Section section, int page, long duration) {
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_publication", publicationDetailsToMap(catalog),
				"vl_value_page", pageToMap(catalog, page),
				"vl_value_duration", duration,
				"vl_value_section", sectionToMap(section)
		);
		getDataLayer2().pushEvent("vl_event_page_closed", values);
	}

	@Override
	public void trackPublicationClosed(Catalog catalog, long duration) {
		getDataLayer2().pushEvent("vl_event_publication_closed", DataLayer.mapOf(
				"vl_value_publication", publicationDetailsToMap(catalog),
				"vl_value_duration", duration
		));
	}

	@Override
	public void trackPublicationOpening(Catalog catalog) {
		getDataLayer2().pushEvent("vl_event_publication", publicationDetailsToMap(catalog));
	}

	@Override
	public void trackPurchase(ProvisionalKt.ProvisionalItem provisionalMedia, String productId, boolean success) {
		getDataLayer2().pushEvent("vl_event_purchase", DataLayer.mapOf(
				// Common
				"vl_value_publication", provisionalItemToMap(provisionalMedia),
				// Product
				"vl_value_purchase_product_id", productId,
				// Outcome
				"vl_value_purchase_success", success
		));
	}

	@Override
	public void trackRSS(FullRSS rss) {
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_feed_title", rss.getTitle()
		);
		getDataLayer2().pushEvent("vl_event_feed", values);
	}

	@Override
	public void trackScreenOpening(String screeName) {
		L.debug(TAG, "Screen: " + screeName);
		// Uses the openScreen event and screenName key rather than the vl_ naming used elsewhere.
		getDataLayer2().pushEvent("openScreen", DataLayer.mapOf(
				"screenName", screeName
		));

	}

	@Override
	public void trackSearch(Catalog catalog, String query, Action action, int results) {
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_search_scope", action.getText(),
				"vl_value_search_query", query,
				"vl_value_search_results", results
		);
		values.put("vl_value_publication", publicationDetailsToMap(catalog));

		getDataLayer2().pushEvent("vl_event_search", values);
	}

	@Override
	public void trackSection(Catalog catalog, Section section) {
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_publication", publicationDetailsToMap(catalog),
				"vl_value_section", sectionToMap(section)
		);
		getDataLayer2().pushEvent("vl_event_section", values);
	}

	@Override
	public void trackSectionClosed(Catalog catalog, Section section, long duration) {
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_publication", publicationDetailsToMap(catalog),
				"vl_value_duration", duration,
				"vl_value_section", sectionToMap(section)
		);
		getDataLayer2().pushEvent("vl_event_section_closed", values);
	}

	@Override
	public void trackSharing(Catalog catalog, Article article, FullRSS rss, Type type, SharingTarget sharingTarget) {
		// Publication, article, page and feed are added separately because the catalog, article
		// and feed may each be absent. feedToMap gives null for a missing feed.
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_sharing_type", type.getText(),
				"vl_value_sharing_target", sharingTarget.getText()
		);
		values.put("vl_value_publication", publicationDetailsToMap(catalog));
		values.put("vl_value_article", articleToMap(article, "NA", null));
		values.put("vl_value_page", articleInfoToMap(article));
		values.put("vl_value_feed", feedToMap(rss));

		getDataLayer2().pushEvent("vl_event_sharing", values);
	}

	@Override
	public void trackStartOfAudio(long audioLength, String audioSource, Article article, Catalog catalog) {
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_publication", publicationDetailsToMap(catalog),
				"vl_value_audio_length", audioLength,
				"vl_value_audio_source", audioSource,
				"vl_value_article", articleToMap(article, "NA", null)
		);
		getDataLayer2().pushEvent("vl_event_audio", values);
	}

	@Override
	public void trackZoom(Catalog catalog, boolean isOnscreen, int page, int left, int top, int right, int bottom, int centerX, int centerY, int scale, ZoomMethod zoomMethod) {
		Map<String, Object> values = DataLayer.mapOf(
				"vl_value_publication", publicationDetailsToMap(catalog),
				"vl_value_page", pageToMap(catalog, page)
		);
		// The coordinates are flattened to comma-separated strings, for example left 10, top 20,
		// right 300, bottom 400 gives "10,20,300,400", and center 155, 210 gives "155,210".
		values.put("vl_value_zoom_bounding_box", left + "," + top + "," + right + "," + bottom);
		values.put("vl_value_zoom_on_spread", isOnscreen);
		values.put("vl_value_zoom_center", centerX + "," + centerY);
		values.put("vl_value_zoom_factor", scale);
		values.put("vl_value_zoom_method", zoomMethod.getText());

		getDataLayer2().pushEvent("vl_event_zoom", values);
	}

	/************************************************************************************************
	 *
	 * HELPER METHODS
	 *
	 ***********************************************************************************************/

	/**
	 * Publication
	 */
	public Object publicationToMap(Catalog catalog) {
		// Missing publications become OBJECT_NOT_PRESENT so the publication key is removed from
		// the model and not carried over from an earlier event.
		if(catalog == null) {
			return DataLayer.OBJECT_NOT_PRESENT;
		}
		// Takes the same lock as publicationDetailsToMap. Unlike that method, it loads no article
		// data and reports no section count.
		synchronized (ArticleDataHolder.class) {

			return DataLayer.mapOf(
					"id", catalog.getCatalog(),
					"title", catalog.getTitle(),
					"date", catalog.getPublished(),
					"customer", catalog.getCustomer() + "/" + catalog.getFolderID(),
					"number_of_pages", catalog.getPages()
			);
		}
	}

	/**
	 * Article
	 */
	public Object articleToMap(Article article, String source, ZoomMethod zoomMethod) {
		// A null article becomes OBJECT_NOT_PRESENT, which removes the article key from the model
		// for this push.
		if(article == null) {
			return DataLayer.OBJECT_NOT_PRESENT;
		}
		String localId = String.valueOf(article.getArticleID());

		String externalId = article.getExternalId();
		String type = "normal";
		// Count characters without spaces, line breaks and markup tags
		String characters = String.valueOf(article.getHighlightedContent().replaceAll(" |\\n|\\r|<.+?\\>", "").length());
		String authorList;
		List<Byline> bylines = article.getBylines();
		// Only the first byline's author is used. The plain byline string is the fallback when
		// there are no bylines.
		if(bylines != null && !bylines.isEmpty()) {
			authorList = bylines.get(0).getAuthor();
		} else {
			authorList = article.getByLine();
		}
		if(authorList == null || authorList.equals("")) {
			authorList = "NA";
		}

		// Decodes HTML in the author text, for example "Smith &amp; Jones" becomes "Smith &
		// Jones", and applies to NA as well.
		authorList = Html.fromHtml(authorList).toString();


		Map<String, Object> values = DataLayer.mapOf(
				"id", localId,
				"title", article.getTitle(),
				"category",article.getCategoryName(),
				"page_number", String.valueOf(article.getPage()),
				"external_id", externalId,
				"type", type,
				"character_count", characters,
				"author", authorList,
				"source", source
		);
		// The method key is set only when a zoom method is given. Bookmark, ad and sharing events
		// pass null and leave it out.
		if(zoomMethod != null) {
			values.put("method", zoomMethod.getText());
		}
		return values;
	}

	/**
	 * Maps ad types to report labels: INTERSTITIAL gives Interstitial, the four splash kinds give
	 * Splash, and every other type gives Ad.
	 */
	public String getAdType(Ad ad) {
		if (ad.getType() == AdTypes.INTERSTITIAL) {
			return "Interstitial";
		} else if (ad.getType() == AdTypes.SPLASH || ad.getType() == AdTypes.SPLASH_PHONE || ad.getType() == AdTypes.SPLASH_TABLET || ad.getType() == AdTypes.PUBLICATIONSPLASH) {
			return "Splash";
		} else {
			return "Ad";
		}
	}

	public Object sectionToMap(Section section) {
		if(section == null) {
			return DataLayer.OBJECT_NOT_PRESENT;
		}
		return DataLayer.mapOf(
				"number", section.getSectionNumber(),
				"title", section.getTitle()
		);

	}

	/**
	 * Builds a page entry from the article's own page number and category, with no database
	 * lookup, unlike pageToMap.
	 */
	public Object articleInfoToMap(Article article) {
		if(article == null) {
			return DataLayer.OBJECT_NOT_PRESENT;
		}
		return DataLayer.mapOf(
				"number", article.getPage(),
				"category", article.getCategoryName()
		);
	}

	public Object pageToMap(Catalog catalog, int page) {

		if(catalog == null) {
			return DataLayer.OBJECT_NOT_PRESENT;
		}
		// Looks up the category for this page in the database. With no category, the category is
		// reported as an empty string rather than OBJECT_NOT_PRESENT.
		Category category = DatabaseHelper.getInstance().getCategory(catalog, page);
		return DataLayer.mapOf(
				"number", page,
				"category", category != null ? category.getName() : ""
		);
	}

	/**
	 * Returns null rather than OBJECT_NOT_PRESENT for a missing feed, and the type is always
	 * Normal.
	 */
	public Map<String, Object> feedToMap(FullRSS rss) {
		if(rss == null) {
			return null;
		}
		return DataLayer.mapOf(
				"target", rss.getSource(),
				"title", rss.getTitle(),
				"type", "Normal"
		);

	}

	/**
	 * Publication details
	 */

	public Map<String, Object> publicationDetailsToMap(Catalog catalog) {
		// Returns null for a missing catalog, so callers that add further keys put it into an
		// existing map rather than passing it to mapOf.
		if(catalog == null) {
			return null;
		}
		// Locks the ArticleDataHolder class because the shared holder is first loaded for this
		// catalog and then read for its sections. Another caller that takes the same lock cannot
		// load a different catalog between those two steps.
		synchronized (ArticleDataHolder.class) {
			ArticleDataHolder articleDataHolder = ArticleDataHolder.getInstance();
			// Loads the catalog's data into the shared holder, whose section list gives
			// number_of_sections. A null list is reported as 0.
			articleDataHolder.loadData(catalog.getCustomer(), catalog.getFolderID(), catalog.getCatalog(), false, 1, false, true, false, null);

			return DataLayer.mapOf(
					"id", catalog.getCatalog(),
					"title", catalog.getTitle(),
					"date", catalog.getPublished(),
					"customer", catalog.getCustomer() + "/" + catalog.getFolderID(),
					"number_of_pages", catalog.getPages(),
					"number_of_sections", articleDataHolder.getSections() != null ? articleDataHolder.getSections().size() : 0
			);
		}
	}

	public Object provisionalItemToMap(ProvisionalKt.ProvisionalItem provisionalMedia) {
		if(provisionalMedia == null) {
			return DataLayer.OBJECT_NOT_PRESENT;
		}
		// Same keys as publicationDetailsToMap, but the data comes from the provisional item and
		// the section count is its number of front pages.
		return DataLayer.mapOf(
				"id", provisionalMedia.getCatalog(),
				"title", provisionalMedia.getTitle(),
				"date", provisionalMedia.getPublicationDate(),
				"customer", provisionalMedia.getCustomer() + "/" + provisionalMedia.getFolderId(),
				"number_of_pages", provisionalMedia.getPages(),
				"number_of_sections", provisionalMedia.getFrontPages().size()
		);
	}

	/**
	 * Ad
	 */
	public Object adToMap(Ad ad) {
		if(ad == null) {
			return DataLayer.OBJECT_NOT_PRESENT;
		}
		// is_clickable is true only when the ad URL passes URLHelper's validity check, so a
		// malformed target is reported as not clickable.
		return DataLayer.mapOf(
				"id", ad.getAdId(),
				"target", ad.getUrl(),
				"type", getAdType(ad),
				"is_clickable", URLHelper.isValidUrl(ad.getUrl())
		);
	}
}
