/*
 * Defines the tracking interface the reader reports events to. Every event hook has an empty body,
 * so a subclass overrides only the events it forwards and the rest are silently dropped. The
 * identity getters read from User, and getTrackerClassInformation reports the runtime subclass
 * name. The nested enums give each option a fixed text label through getText, which is the string
 * a tracker can send instead of the constant name.
 */
package com.velrotor.reader.utilities;

import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Section;

/**
 * Declared abstract although it has no abstract methods, so it can only be used through a
 * subclass, and such a subclass records nothing until it overrides hooks.
 */
public abstract class AbstractTracker {

    public void applicationStarted(boolean firstRun, StartingMethods startingMethod, boolean versionChanged) {

    }

    public void reinitialize() {

    }

    /**
     * The identity getters are not empty hooks: they delegate to the static User accessors, so
     * every subclass reports the same identity unless it overrides them.
     */
    public String getUserId() {
        return User.getUserId();
    }

    public String getUserIdType() {
        return User.getUserIdType();
    }

    public String getUserIdData() {
        return User.getUserIdData();
    }

    public String getAdvertisingId() {
        return User.getAdvertisingId();
    }

    public void applicationDestroyed() {

    }

    public void applicationStopped(long applicationDuration) {

    }

    public void trackPublicationOpening(Catalog catalog) {

    }

    /**
     * trackAdClicked and trackAdClosed take a long duration, while trackAd takes whole seconds as
     * an int; the unit of the long values is set by the caller.
     */
    public void trackAdClicked(Catalog catalogEntry, Ad ad, Article spread, long duration) {

    }

    public void trackAdClosed(Catalog catalogEntry, Ad ad, Article spread, long duration) {

    }

    public void trackAd(Catalog catalog, Ad ad, Article article, int durationInSeconds) {

    }

    public void trackHotspotClicked(Catalog catalogEntry, Enrichment enrichment) {

    }

    public void trackHotspot(Catalog catalogEntry, Enrichment enrichment) {

    }

    public void trackStartOfAudio(long audioId, String title, Article article, Catalog catalog) {

    }

    public void trackEndOfAudio(Long audioId, String title, long duration, Article article, Catalog catalog) {

    }

    public void trackStartOfTextToSpeech(Article article) {

    }

    public void trackEndOfTextToSpeech(Article article, long duration) {

    }

    /**
     * loginSuccess lets one hook report both successful and failed attempts, as purchaseSuccess
     * does alongside the raw serverAnswer in trackPurchase.
     */
    public void trackLogin(ProvisionalKt.ProvisionalItem provisional, LoginMethod loginMethod, boolean loginSuccess) {

    }

    public void trackLogout() {

    }

    public void trackPurchase(ProvisionalKt.ProvisionalItem provisional, String serverAnswer, boolean purchaseSuccess) {

    }

    public void trackRSS(FullRSS rss) {

    }

    public void trackSearch(Catalog catalog, String searchString, Action action, int articleCount) {

    }

    public void trackSharing(Catalog catalog, Article article, FullRSS rss, Type sharedObjectType, SharingTarget sharingTarget) {

    }

    public void trackInternetConnection(boolean online, boolean networkOnline) {

    }

    /**
     * The zoomed area arrives both as a size and as two corner points, plus the active size; none
     * of these values are checked or related to each other here.
     */
    public void trackZoom(Catalog catalog, boolean pinchZoom, int activeWidth, int activeHeight, int areaWidth, int areaHeight, int areaPositionX1, int areaPositionY1, int areaPositionX2, int areaPositionY2, ZoomMethod zoomMethod) {

    }

    public void trackBookmarkedArticle(Catalog catalog, Article article, Type bookmarkType, String bookmarkName) {

    }

    public void trackOrientation(boolean blocked) {

    }

    public void trackSection(Catalog catalog, Section section) {

    }

    public void trackSectionClosed(Catalog catalog, Section section, long durationInSeconds) {

    }

    public void trackPage(Catalog catalog, Section section, int page) {

    }

    public void trackPageClosed(Catalog catalog, Section section, int page, long durationInSeconds) {

    }

    public void trackEngagementStart(String screenName, Catalog catalog, Article article, ZoomMethod zoomMethod) {

    }

    public void trackEngagementStop(String screenName, Catalog catalog, Article article, ZoomMethod zoomMethod, long durationInSeconds) {

    }

    public void userLoginChanged() {

    }

    public void trackDownload(Catalog catalog, String issueCode, boolean applicationStart) {

    }

    public void trackDownloadCompleted(Catalog catalog, long size, boolean success, long errorString) {

    }

    public void trackPublicationClosed(Catalog catalog, long durationInSeconds) {

    }

    public void trackDeletePublication(Catalog catalog, boolean manuel) {

    }

    public void trackScreenOpening(String screenName) {

    }

    /**
     * Uses getClass, so it returns the concrete subclass name, not AbstractTracker.
     */
    public String getTrackerClassInformation() {
        return getClass().getSimpleName();
    }

    /**
     * Empty by default, so a subclass that does not override it ignores requests to turn tracking
     * on or off.
     */
    public void enableTracking(boolean enabled) {}

    public void trackGalleryInteraction(Catalog catalog, Article article, long photoid) {

    }

    /**
     * Each enum stores its label in a final field set by its constructor, and getText returns it
     * unchanged.
     */
    public enum LoginMethod {
        Subscription("Subscription"), Voucher("Voucher"), SPID("SPID"), OAuth("OAuth");

        public String getText() {
            return text;
        }

        final String text;

        LoginMethod(String text) {
            this.text = text;
        }
    }

    public enum ZoomMethod {
        Pinch("Pinch"), Pan("Pan"), Doubletap("Doubletap"), Click("Click");

        public String getText() {
            return text;
        }

        final String text;

        ZoomMethod(String text) {
            this.text = text;
        }
    }

    public enum SharingTarget {
        GooglePlus("GooglePlus"), Facebook("Facebook"), SMS("SMS"), LinkedIn("LinkedIn"), Twitter("Twitter"), Mail("Mail"), Print("Print"), Unknown("Unknown");

        public String getText() {
            return text;
        }

        final String text;

        SharingTarget(String text) {
            this.text = text;
        }
    }

    public enum Type {
        /**
         * Labels can differ from constant names: HotspotExternal is sent as "Hotspot - External".
         */
        Ad("Ad"), Interstitial("Interstitial"), Splash("Splash"), HotspotExternal("Hotspot - External"), RSS("RSS"), Article("Article");


        public String getText() {
            return text;
        }

        final String text;

        Type(String text) {
            this.text = text;
        }
    }

    public enum Action {
        /**
         * Unknown carries the label "Unknown android", not "Unknown" as SharingTarget.Unknown
         * does.
         */
        Click("Click"), Impression("Impression"), Normal("Normal"), Limited("Limited"), Current("Current"), Archive("Archive"), Local("Local"), Cloud("Cloud"), Viewed("Viewed"), Unknown("Unknown android");


        public String getText() {
            return text;
        }

        final String text;

        Action(String text) {
            this.text = text;
        }
    }

    public enum StartingMethods {
        /**
         * DeepLinking's label contains a space.
         */
        User("User"), Push("Push"), DeepLinking("Deep Linking");

        public String getText() {
            return text;
        }

        final String text;

        StartingMethods(String text) {
            this.text = text;
        }
    }
}
