/*
 * Turns a kiosk's front page, teasers, RSS items, videos, web-view URLs and config-driven extra
 * cards into a RecyclerView feed. The constructor gathers the sources and derives the category
 * lists. buildPositionTypeMap then fills mPositionTypeList with KioskItem entries: each pairs a
 * view type with an index into the matching source. getItemViewType and getItemCount read that
 * list, onCreateViewHolder inflates one layout per type, and onBindViewHolder hands each entry's
 * index to the content factory or a card helper. Filters and demo removal replace or edit the list
 * and call notifyDataSetChanged, while the update methods send the entry itself as a payload so
 * only read state is refreshed.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import androidx.core.view.ViewCompat;

import com.facebook.device.yearclass.YearClass;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem;
import com.velrotor.reader.base.model.Teaser;
import com.velrotor.reader.base.model.config.JSONHelper;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.AppConfig;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.dfp.DfpKioskHelper;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.RSSItem;
import com.velrotor.reader.model.network.TeaserRepositoryKt;
import com.velrotor.reader.repository.KioskRepository;
import com.velrotor.reader.ui.RssCardHelper;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.ui.rss.CustomClassOverrider;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements RemoveDemoCallback so the demo card can take itself out of the feed through
 * removeDemoFromAdapter. Phones get one collapsible card per category; other devices get one card
 * per teaser or RSS item.
 */
@Keep
public class KioskContentAdapter extends RecyclerView.Adapter<ViewHolder> implements DemoCardHelper.RemoveDemoCallback {
    private static final String TAG = "KioskContentAdapter";

    /**
     * View types shared by KioskItem.type, getItemViewType, onCreateViewHolder and both bind
     * paths, so a new type must be handled in each of these switches.
     */
    protected static final int DEMO_CARD_TYPE = 10;
    protected static final int FRONT_PAGE = 1;
    protected static final int TEASER_CARD_TOP_IMAGE_TYPE = 2;
    protected static final int TEASER_CARD_TYPE = 3;
    protected static final int WEB_VIEW_CARD_TYPE = 4;
    protected static final int VIDEO_CARD_TYPE = 5;
    protected static final int RSS_CARD_TOP_IMAGE_TYPE = 6;
    protected static final int RSS_CARD_TEXT_ONLY_TYPE = 7;
    protected static final int RSS_CARD_TYPE = 8;
    protected static final int TEASER_CARD_LEFT_IMAGE_TYPE = 9;
    protected static final int RSS_CARD_LEFT_IMAGE_TYPE = 11;
    protected static final int FRONT_PAGE_WITH_SECTIONS = 12;
    protected static final int TEASER_CARD_TEXT_ONLY_TYPE = 13;
    protected static final int CATEGORY_LIST_CARD_TYPE = 14;
    protected static final int COVER_IMAGE_OVERLAY_TYPE = 15;
    protected static final int COVER_IMAGE_TOP_BOTTOM_TYPE = 16;
    protected static final int RSS_LIST_CARD_TYPE = 17;
    protected static final int APPENDIX_CARD_TYPE = 18;
    protected static final int DFP_AD_CARD_TYPE = 19;

    /**
     * Config JSON read once per adapter; several keys below fall back to resource values when they
     * are absent.
     */
    protected final JSONObject mConfig;

    protected final BaseActivity mActivity;
    protected final VolatileResources mResources;
    protected KioskContentFactory mKioskContentFactory;
    protected LayoutInflater mInflater;
    protected ProvisionalItem mProvisional;
    protected final List<Teaser> mTeasers;
    protected final List<FullRSS> mRssItems;
    protected List<YoutubeContentItem> mListOfYoutubeItems;
    protected final RssCardHelper mRssCardHelper;
    private final CategoryListCardHelper mCategoryListCardHelper;
    private final RssListCardHelper mRssListCardHelper;
    /**
     * The ordered list that defines every adapter position; filters swap in a new list, so callers
     * must not hold on to an old reference.
     */
    protected List<KioskItem> mPositionTypeList;
    /**
     * Phones take the constructor argument; other devices read show_sections_under_cover_card from
     * config, defaulting to the resource boolean.
     */
    protected final boolean mIsSectionsUnderCoverCard;
    protected final OnListCollapsedListener mCollapsedListener;
    /**
     * Card height in pixels, used only to size the slide-in offset in onBindViewHolder.
     */
    protected final int mCardHeight;

    protected ProvisionalItem mDemoProvisional;

    protected final String[] mWebViewUrls;

    protected boolean mIsFirstKioskTab;

    /**
     * Highest adapter position that has already slid in; starting at 3 means positions 0 to 3 are
     * never animated on first display.
     */
    protected int lastPositionAnimated = 3;
    protected List<String> mCategories = new ArrayList<>();
    protected List<String> mRssCategories = new ArrayList<>();

    /**
     * Appendix card configs plus two lists indexed in step with them: fetched provisionals (null
     * until a fetch delivers) and card titles.
     */
    protected JSONArray mAppendixCards;
    protected List<List<ProvisionalItem>> mAppendixCardsAndProvisionalsLists;
    protected List<String> mAppendixCardsTitles;

    public KioskContentAdapter(
            final BaseActivity activity,
            final ProvisionalItem provisional,
            final List<Teaser> teasers,
            final List<YoutubeContentItem> youtubeItems,
            final List<FullRSS> rssItems,
            final boolean isFirstKioskTab,
            final ProvisionalItem demoItem,
            final boolean isSectionsUnderCoverCard,
            final OnListCollapsedListener collapsedListener) {
        mConfig = AppConfig.getInstance().getConfig().getJson();
        mActivity = activity;
        mResources = Application.getVolatileResources();
        mInflater = LayoutInflater.from(mActivity);
        mProvisional = provisional;
        mIsFirstKioskTab = isFirstKioskTab;
        mTeasers = teasers;
        mRssItems = rssItems;
        mListOfYoutubeItems = youtubeItems;
        // The card height is read before the async appendix fetches start, but nothing in the
        // constructor depends on the order of these assignments except the calls at its end.
        mCardHeight = mResources.getDimensionPixelSize(R.dimen.kiosk_card_view_height);
        mDemoProvisional = demoItem;
        if (Application.isPhone()) {
            mIsSectionsUnderCoverCard = isSectionsUnderCoverCard;
        } else {
            mIsSectionsUnderCoverCard = mConfig.optBoolean("show_sections_under_cover_card", mResources.getBoolean(R.bool.show_sections_under_cover_card));
        }
        mCollapsedListener = collapsedListener;
        // Appendix cards exist only on the first kiosk tab; their fetches start here and later
        // call notifyDataSetChanged from the main thread once results arrive.
        if (mIsFirstKioskTab) {
            mAppendixCards = mConfig.optJSONArray("appendix_cards");
            mAppendixCardsAndProvisionalsLists = new ArrayList<>();
            mAppendixCardsTitles = new ArrayList<>();
            loadPublicationsForAppendixCards();
        }

        // A web_views key in config replaces the resource array entirely, even if the config array
        // is empty.
        if (mConfig.has("web_views")) {
            mWebViewUrls = JSONHelper.toStringArray(mConfig.optJSONArray("web_views"));
        } else {
            mWebViewUrls = mResources.getStringArray(R.array.kiosk_web_views);
        }
        // On phones teasers are sorted by priority so the first top story found becomes the
        // provisional's cover, then re-sorted by page so the final order used by positions is page
        // order.
        if (mTeasers != null) {
            if (Application.isPhone()) {
                if (mTeasers.size() > 0) {
                    Collections.sort(mTeasers, new Teaser.PriorityComparator());
                    for (Teaser t : mTeasers) {
                        if (t.isTopStory()) {
                            mProvisional.setTopStory(t);
                            break;
                        }
                    }
                }
                Collections.sort(mTeasers, new Teaser.PageComparator());
            }
            // Categories are derived only when teasers exist; otherwise mCategories stays the
            // empty list set at its declaration.
            mCategories = TeaserRepositoryKt.getCategories(mTeasers);
        }
        // mRssItems must be non-null here. Collects distinct subtitles in first-seen order, e.g.
        // subtitles A, B, A give [A, B]; each becomes one RSS list card on phones.
        if (mRssItems.size() > 0) {
            for (final RSSItem rssItem: mRssItems) {
                if (!mRssCategories.contains(rssItem.getSubtitle())) {
                    mRssCategories.add(rssItem.getSubtitle());
                }
            }
        }
        // Helpers are created after the category lists because getCategoryListCardHelper passes
        // mCategories, and buildPositionTypeMap runs last since it reads every field above. These
        // overridable factory methods run before any subclass constructor body.
        mKioskContentFactory = new KioskContentFactory(activity, provisional, teasers);
        mRssCardHelper = getRssCardHelper();
        mCategoryListCardHelper = getCategoryListCardHelper();
        mRssListCardHelper = getRssListCardHelper();
        mPositionTypeList = buildPositionTypeMap();
    }

    /**
     * Overridable hook; onBindViewHolder calls it for every web-view bind, so each bind gets a new
     * helper.
     */
    protected WebViewCardHelper getWebViewCardHelper() {
        return new WebViewCardHelper(mActivity);
    }

    protected YouTubeCardHelper getYouTubeCardHelper() {
        return new YouTubeCardHelper(mActivity);
    }

    /**
     * The RSS helper comes from CustomClassOverrider so a custom helper, and the view holders it
     * creates, can be substituted.
     */
    protected RssCardHelper getRssCardHelper() {
        return CustomClassOverrider.instance.createRssCardHelper(mActivity);
    }

    protected CategoryListCardHelper getCategoryListCardHelper() {
        return new CategoryListCardHelper(mActivity, mProvisional, mCategories, mTeasers);
    }

    protected RssListCardHelper getRssListCardHelper() {
        return new RssListCardHelper(mActivity, mProvisional, mRssItems);
    }

    /**
     * Builds the full position list: cover or front page first, then demo, ad and appendix cards
     * on the first tab, then content interleaved by priority. Each kind has an index into its
     * source and a count; the loop runs until every index reaches its count.
     */
    protected List<KioskItem> buildPositionTypeMap() {
        final VolatileResources resources = mResources;
        int webViewPriority = resources.getInteger(R.integer.card_priority_webview);
        int youtubePriority = resources.getInteger(R.integer.card_priority_youtube);
        int rssCardPriority = resources.getInteger(R.integer.card_priority_rss);
        int teaserCardPriority = resources.getInteger(R.integer.card_priority_article_teaser);

        // Each index/count pair tracks how far into that source the loop has placed cards; a null
        // source counts as zero.
        int webViewIndex = 0;
        int webViewCount = mWebViewUrls != null ? mWebViewUrls.length : 0;

        int youtubeIndex = 0;
        int youtubeCount = mListOfYoutubeItems != null ? mListOfYoutubeItems.size() : 0;

        int teaserIndex = 0;
        int teaserCount = 0;

        // Phones place one category card per teaser category, so the count is categories; other
        // devices place one card per teaser.
        if (Application.isPhone()) {
            teaserCount = mCategories != null ? mCategories.size() : 0;
        } else {
            teaserCount = mTeasers != null ? mTeasers.size() : 0;
        }

        int rssIndex = 0;
        int rssCount = 0;

        // Same split for RSS: phones use one list card per distinct subtitle, other devices one
        // card per RSS item.
        if (Application.isPhone()) {
            rssCount = mRssCategories != null ? mRssCategories.size() : 0;
        } else {
            rssCount = mRssItems != null ? mRssItems.size() : 0;
        }

        // Build the "map" of types of positions in the kiosk
        final List<KioskItem> result = new ArrayList<>();
        // A top story gives a cover card chosen by image shape: width above 1.2 times height uses
        // the overlay layout. For example, 1200x800 gives 1200 > 960, so overlay; 1000x900 gives
        // 1000 > 1080, false, so top/bottom.
        if (mProvisional != null && mProvisional.getTopStory() != null) {
            if (mProvisional.getTopStory().getImageWidth() > mProvisional.getTopStory().getImageHeight() * 1.2f) {
                result.add(new KioskItem(COVER_IMAGE_OVERLAY_TYPE, 0));
            } else {
                result.add(new KioskItem(COVER_IMAGE_TOP_BOTTOM_TYPE, 0));
            }
        } else if (mProvisional != null) {
            // Without a top story, phones always use the plain front page; other devices may use
            // the sections variant from getFrontPageType.
            final int frontPageCardType = Application.isPhone() ? FRONT_PAGE : getFrontPageType();
            result.add(new KioskItem(frontPageCardType, -1, false));
        }

        // The demo card appears until removeDemoFromAdapter stores
        // has_demo_catalog_been_downloaded as true.
        final boolean demoIsNeeded = mDemoProvisional != null && !ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded", false);
        if (mIsFirstKioskTab && demoIsNeeded) result.add(new KioskItem(DEMO_CARD_TYPE, -1, false));
        // The ad card is added only on the first tab and only when the DFP template string
        // resource is non-empty.
        if (mIsFirstKioskTab && !mResources.getString(R.string.kiosk_dfp_template).equals(""))
            result.add(new KioskItem(DFP_AD_CARD_TYPE, -1,  false));
        // One appendix card per configured entry, indexed by its config position, whether or not
        // its fetch has delivered yet.
        if (mIsFirstKioskTab && mAppendixCards != null && mAppendixCards.length() > 0) {
            for (int i=0;i<mAppendixCards.length(); i++) {
                result.add(new KioskItem(APPENDIX_CARD_TYPE, i, false));
            }
        }

        // Web views are blocked only when the resource restricts them to the first tab and this is
        // not the first tab.
        boolean webviewsAllowed = !(mResources.getBoolean(R.bool.kiosk_web_view_only_in_first_kiosk_tab) && !mIsFirstKioskTab);

        // Iterate over all content positions in the kiosk, from top to bottom.
        // Counter represents the current position in the kiosk and also the priority of the content item.
        int counter = 1;
        // Each round, every kind whose priority is at or below counter gets one turn and bumps
        // counter. The web-view, video and teaser gates bump it even when that kind is used up,
        // while the RSS gate needs items left. Example with priorities web 3, video 5, RSS 2,
        // teaser 1, two teasers, one RSS item, one URL: round one adds T0; round two adds R0 and
        // T1; round three adds W0. The order is T0, R0, T1, W0.
        while (youtubeIndex < youtubeCount || rssIndex < rssCount || teaserIndex < teaserCount || webViewIndex < webViewCount) {

            // Add webviews if there's any and it's supposed to be added
            if (counter >= webViewPriority) {
                if (webViewIndex < webViewCount) {
                    // A blocked web view still consumes its index, so the loop condition can reach
                    // its end.
                    if (webviewsAllowed) webViewIndex = addWebViewCard(webViewIndex, result);
                    else  ++webViewIndex;
                }
                ++counter;
            }

            // Add video if there's any and it's supposed to be added
            if (counter >= youtubePriority) {
                if (youtubeIndex < youtubeCount) {
                    result.add(new KioskItem(VIDEO_CARD_TYPE, youtubeIndex++));
                }
                ++counter;
            }

            // Add RSS item if there's any and it's supposed to be added
            if (counter >= rssCardPriority && rssIndex < rssCount) {
                if (Application.isPhone()) {
                    result.add(new KioskItem(RSS_LIST_CARD_TYPE, rssIndex++));
                } else {
                    // Tablets pick the RSS layout per item through getRssCardType.
                    rssIndex = addRssCard(rssIndex, result);
                }
                ++counter;
            }

            // Add teasers if there's any and it's supposed to be added
            if (counter >= teaserCardPriority) {
                if (teaserIndex < teaserCount) {
                    if (Application.isPhone()) {
                        // Collapsible category card displaying a list of article teaser cards
                        teaserIndex = addCategoryListCard(teaserIndex, result, mCategories.size() == 1);
                    } else {
                        // Non-collapsible card showing 1 teaser article
                        teaserIndex = addTeaserCard(teaserIndex, result);
                    }
                }
                ++counter;
            }
        }

        return result;
    }

    /**
     * Appends one RSS card whose layout depends on the item's image, and returns index + 1 so the
     * caller advances.
     */
    protected int addRssCard(int index, List<KioskItem> result) {
        KioskItem card = null;
        final FullRSS rssItem = mRssItems.get(index);
        card = new KioskItem(getRssCardType(rssItem), index);
        result.add(card);
        return ++index;
    }

    /**
     * Add new CategoryListCard to contain a list of article teasers.
     */
    protected int addCategoryListCard(int index, List<KioskItem> result, boolean expanded) {
        KioskItem card;
        card = new KioskItem(CATEGORY_LIST_CARD_TYPE, index, false, expanded);
        result.add(card);
        return ++index;
    }

    /**
     * Picks the teaser layout from which image fields are set and returns index + 1. Phones: image
     * or media URL gives TEASER_CARD_TYPE, else left image. Others: image or media gives top
     * image, else a thumbnail gives left image, else text only.
     */
    protected int addTeaserCard(int index, List<KioskItem> result) {
        KioskItem card;
        final Teaser teaser = mTeasers.get(index);
        int teaserType;
        if (Application.isPhone()) {
            teaserType = ((teaser.getImageUrl() != null || teaser.getMediaUrl() != null) ? TEASER_CARD_TYPE : TEASER_CARD_LEFT_IMAGE_TYPE);
        } else {
            teaserType = (teaser.getImageUrl() != null || teaser.getMediaUrl() != null ? TEASER_CARD_TOP_IMAGE_TYPE : (teaser.getThumbnailUrl() != null ? TEASER_CARD_LEFT_IMAGE_TYPE : TEASER_CARD_TEXT_ONLY_TYPE));
        }
        card = new KioskItem(teaserType, index);
        result.add(card);
        return ++index;
    }

    protected int addWebViewCard(int index, List<KioskItem> result) {
        KioskItem card;
        // Whether web-view cards span every column of the staggered grid comes from a resource
        // boolean.
        card = new KioskItem(WEB_VIEW_CARD_TYPE, index, mResources.getBoolean(R.bool.kiosk_web_view_full_span));
        result.add(card);
        return ++index;
    }

    /**
     * No image or an empty image string gives text only. A missing size (zero or negative) or
     * width at least 1.1 times height gives top image; otherwise left image. E.g. 800x600: 800 >=
     * 660, so top; 600x800 gives left.
     */
    protected int getRssCardType(final FullRSS rssItem) {
        int type = RSS_CARD_TEXT_ONLY_TYPE;
        if (rssItem.getImage() != null && rssItem.getImage().length() > 0) {
            //Ok... landscape or portrait?
            FullRSS.ImageSize size = rssItem.getImageSize();
            if (size.width <= 0 || size.height <= 0
                    || size.width >= size.height * 1.1f) {
                type = RSS_CARD_TOP_IMAGE_TYPE;
            } else {
                type = RSS_CARD_LEFT_IMAGE_TYPE;
            }
        }
        return type;
    }

    protected int getFrontPageType() {
        // The sections variant needs both the flag and more than one front page; mProvisional must
        // be non-null here.
        return mIsSectionsUnderCoverCard && mProvisional.getFrontPages().size() > 1 ? FRONT_PAGE_WITH_SECTIONS : FRONT_PAGE;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions beyond the list fall back to the plain teaser type for the device.
        if (position < mPositionTypeList.size()) {
            KioskItem item = mPositionTypeList.get(position);
            return item.type;
        } else {
            return (Application.isPhone() ? TEASER_CARD_TYPE : TEASER_CARD_TOP_IMAGE_TYPE);
        }
    }

    @Override
    public int getItemCount() {
        return mPositionTypeList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Application.setVolatileResources(Application.getVolatileResources());
        ViewHolder result = null;
        View view;
        switch (viewType) {
            case FRONT_PAGE:
                // FRONT_PAGE uses a phone-specific layout on phones and a different one elsewhere;
                // both share FrontPageCardViewHolder.
                view = Application.isPhone() ? mInflater.inflate(R.layout.kiosk_phone_frontpage_place_holder_item_frontpage_only, parent, false) : mInflater.inflate(R.layout.kiosk_frontpage_place_holder_item_frontpage_only, parent, false);
                result = new FrontPageCardViewHolder(view);
                break;
            case DFP_AD_CARD_TYPE:
                view = mInflater.inflate(R.layout.kiosk_dfp_card, parent, false);
                result = new AdCardViewHolder(view);
                break;
            case FRONT_PAGE_WITH_SECTIONS:
                view = mInflater.inflate(R.layout.kiosk_frontpage_place_holder_item_frontpage_and_sections, parent, false);
                result = new FrontPageCardViewHolder(view);
                break;
            case TEASER_CARD_TOP_IMAGE_TYPE:
            // TEASER_CARD_TYPE, used on phones, shares the top-image layout with the tablet type.
            case TEASER_CARD_TYPE:
                view = mInflater.inflate(R.layout.kiosk_teaser_top_image, parent, false);
                result = new TeaserCardViewHolder(view);
                break;
            case TEASER_CARD_LEFT_IMAGE_TYPE:
                view = mInflater.inflate(R.layout.kiosk_teaser_left_image, parent, false);
                result = new TeaserCardViewHolder(view);
                break;
            case TEASER_CARD_TEXT_ONLY_TYPE:
                view = mInflater.inflate(R.layout.kiosk_teaser_text_only, parent, false);
                result = new TeaserCardViewHolder(view);
                break;
            case CATEGORY_LIST_CARD_TYPE:
            // Teaser category cards and RSS list cards share one layout and holder class; the
            // helpers fill them differently at bind time.
            case RSS_LIST_CARD_TYPE:
                view = mInflater.inflate(R.layout.category_list_card, parent, false);
                result = new CategoryListCardViewHolder(view);
                break;
            case COVER_IMAGE_OVERLAY_TYPE:
                view = mInflater.inflate(R.layout.cover_image_overlay, parent, false);
                result = new CoverImageCardViewHolder(view);
                break;
            case COVER_IMAGE_TOP_BOTTOM_TYPE:
                view = mInflater.inflate(R.layout.cover_image_top_bottom, parent, false);
                result = new CoverImageCardViewHolder(view);
                break;
            case WEB_VIEW_CARD_TYPE:
                view = mInflater.inflate(R.layout.kiosk_webview, parent, false);
                result = new WebCardViewHolder(view);
                break;
            case VIDEO_CARD_TYPE:
                view = mInflater.inflate(R.layout.kiosk_youtube, parent, false);
                result = new VideoCardViewHolder(view);
                break;
            case RSS_CARD_TOP_IMAGE_TYPE:
            case RSS_CARD_TYPE:
                view = mInflater.inflate(R.layout.kiosk_rss_top_image, parent, false);
                // RSS holders are created by the helper, so a substituted helper controls the
                // holder class that the bind casts expect.
                result = mRssCardHelper.createViewHolder(view);
                break;
            case RSS_CARD_TEXT_ONLY_TYPE:
                view = mInflater.inflate(R.layout.kiosk_rss_text_only, parent, false);
                result = mRssCardHelper.createViewHolder(view);
                break;
            case RSS_CARD_LEFT_IMAGE_TYPE:
                view = mInflater.inflate(R.layout.kiosk_rss_left_image, parent, false);
                result = mRssCardHelper.createViewHolder(view);
                break;
            case APPENDIX_CARD_TYPE:
                view = mInflater.inflate(R.layout.kiosk_appendix_card, parent, false);
                result = new AppendixCardViewHolder(view);
                break;
            case DEMO_CARD_TYPE:
                view = mInflater.inflate(R.layout.demo_issue_card, parent, false);
                result = new DemoCardViewHolder(view);
                break;
            default:
                // Unknown types get a bare empty view instead of failing.
                result = new ViewHolder(new View(parent.getContext()));
                break;
        }

        return result;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // Partial bind: the payload is the KioskItem sent by updateArticleTeasers or
        // updateRssTeasers, and only the first payload is used. Types marked as not partially
        // bindable keep whatever their last full bind showed.
        if (payloads.size() > 0) {
            KioskItem item = (KioskItem) payloads.get(0);
            if (item == null) {
                return;
            }

            switch (item.type) {
                case WEB_VIEW_CARD_TYPE:
                    // Webviews can't be partially bound
                    break;

                case VIDEO_CARD_TYPE:
                    // Youtube cards can't be partially bound
                    break;

                case COVER_IMAGE_OVERLAY_TYPE:
                case COVER_IMAGE_TOP_BOTTOM_TYPE:
                    // Front page card can't be partially bound
                    break;

                case TEASER_CARD_TOP_IMAGE_TYPE:
                case TEASER_CARD_TYPE:
                case TEASER_CARD_LEFT_IMAGE_TYPE:
                case TEASER_CARD_TEXT_ONLY_TYPE:
                    // Partially bound teaser
                    mKioskContentFactory.updateArticleTeaser(item.index, (TeaserCardViewHolder) holder);
                    break;

                case CATEGORY_LIST_CARD_TYPE:
                    // A category card refresh goes through its helper instead of rebinding the
                    // whole card.
                    mCategoryListCardHelper.refresh((CategoryListCardViewHolder) holder);
                    break;

                case RSS_CARD_TYPE:
                case RSS_CARD_LEFT_IMAGE_TYPE:
                case RSS_CARD_TEXT_ONLY_TYPE:
                case RSS_CARD_TOP_IMAGE_TYPE:
                    // partially bound RSS teaser
                    mRssCardHelper.updateReadState(mRssItems.get(item.index),
                            (RssCardViewHolder) holder);
                    break;

                case RSS_LIST_CARD_TYPE:
                    // partially bound RSS list card
                    mRssListCardHelper.refreshAdapter((CategoryListCardViewHolder) holder);
                    break;

                default:
                    break;
            }
        } else {
            // No payload means a full bind.
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {

        // The entry is looked up by the holder's current adapter position, not the position
        // argument.
        KioskItem item = mPositionTypeList.get(holder.getAdapterPosition());

        switch (item.type) {
            case FRONT_PAGE:
                mKioskContentFactory.bindFrontPage((FrontPageCardViewHolder) holder);
                break;

            case DFP_AD_CARD_TYPE:
                // A new ad helper is built and an ad load starts on every full bind of this card.
                DfpKioskHelper dfpHelper = new DfpKioskHelper(mActivity, mResources.getBoolean(R.bool.kiosk_dfp_view_full_span));
                dfpHelper.loadAd(holder);
                break;

            case FRONT_PAGE_WITH_SECTIONS:
                mKioskContentFactory.bindFrontPage((FrontPageCardViewHolder) holder);
                mKioskContentFactory.bindSectionsCard((FrontPageCardViewHolder) holder);
                break;

            case APPENDIX_CARD_TYPE:
                List<ProvisionalItem> provisionalsList = null;
                String title = "";
                // The appendix slot may still be null (fetch pending or failed) or missing; then
                // bindAppendix gets a null list, with an empty title if no title slot exists.
                if (mAppendixCardsAndProvisionalsLists != null && mAppendixCardsAndProvisionalsLists.size() > item.index) {
                    provisionalsList = mAppendixCardsAndProvisionalsLists.get(item.index);
                    title = mAppendixCardsTitles.get(item.index);
                }
                // Only a fetched but empty list hides the appendix card; a null list still goes to
                // bindAppendix.
                if (provisionalsList != null && provisionalsList.isEmpty()) {
                    View view = holder.contentView.findViewById(R.id.appendix_card);
                    view.setVisibility(View.GONE);
                } else {
                    mKioskContentFactory.bindAppendix((AppendixCardViewHolder) holder, provisionalsList, title);
                }
                break;

            case DEMO_CARD_TYPE:
                DemoCardHelper demoCardHelper = getDemoCardHelper();
                demoCardHelper.bind((DemoCardViewHolder) holder, this, mDemoProvisional);
                break;

            case TEASER_CARD_TOP_IMAGE_TYPE:
            case TEASER_CARD_LEFT_IMAGE_TYPE:
            case TEASER_CARD_TEXT_ONLY_TYPE:
            case TEASER_CARD_TYPE:
                mKioskContentFactory.bindArticleTeaser(item.index, (TeaserCardViewHolder) holder);
                break;

            case COVER_IMAGE_OVERLAY_TYPE:
            case COVER_IMAGE_TOP_BOTTOM_TYPE:
                mKioskContentFactory.bindCoverImage(mProvisional.getTopStory(), (CoverImageCardViewHolder) holder);
                break;

            case RSS_LIST_CARD_TYPE:
                // item.index selects a subtitle from mRssCategories; the card receives every RSS
                // item with that exact subtitle, in source order.
                String category = mRssCategories.get(item.index);

                // Get RSS items matching the category of the CategoryListCard
                final List<FullRSS> rssItemsForCategory = new ArrayList<>();
                for (final FullRSS rssItem: mRssItems) {
                    if (rssItem.getSubtitle().equals(category)) {
                        rssItemsForCategory.add(rssItem);
                    }
                }

                // Bind holder to RSS data
                CategoryListCardViewHolder rssHolder = (CategoryListCardViewHolder) holder;
                rssHolder.categoryText.setText(category); // Set title
                mRssListCardHelper.bindCategoryCard(rssHolder, item.expanded, mCollapsedListener,
                        rssItemsForCategory);
                break;

            case CATEGORY_LIST_CARD_TYPE:
                mCategoryListCardHelper.bind(item.index, (CategoryListCardViewHolder) holder, item.expanded, mCollapsedListener);
                break;

            case RSS_CARD_TYPE:
            case RSS_CARD_LEFT_IMAGE_TYPE:
            case RSS_CARD_TEXT_ONLY_TYPE:
            case RSS_CARD_TOP_IMAGE_TYPE:
                // The last argument is true whenever a provisional is present.
                mRssCardHelper.bind(mRssItems.get(item.index), mRssItems, mProvisional,
                        (RssCardViewHolder) holder, mProvisional != null);
                break;

            case VIDEO_CARD_TYPE:
                YouTubeCardHelper youtubeHelper = getYouTubeCardHelper();
                youtubeHelper.bind(mListOfYoutubeItems.get(item.index), (VideoCardViewHolder) holder);
                break;

            case WEB_VIEW_CARD_TYPE:
                WebViewCardHelper webViewCardHelper = getWebViewCardHelper();
                webViewCardHelper.bind(mWebViewUrls[item.index], (WebCardViewHolder) holder);
                break;

            default:
                break;
        }
        // Full span is only ever switched on here; the cast in setFullSpan requires the
        // RecyclerView to use a StaggeredGridLayoutManager.
        if (item.fullSpan) {
            setFullSpan(holder);
        }

        // The entry animation runs only on devices whose year class is above 2011. A position
        // beyond lastPositionAnimated slides up from 1.5 card heights below to 0 over 400 ms. For
        // example, a 200 px card starts 300 px down. Positions at or below it have any offset
        // cleared, so scrolling back shows cards in place.
        if (YearClass.get(Application.getAppContext()) > 2011) {
            if (holder.getAdapterPosition() > lastPositionAnimated) {
                ObjectAnimator animator;
                animator = ObjectAnimator.ofFloat(holder.itemView, "translationY", (float) mCardHeight * 1.5f, 0.0f);
                animator.setDuration(400);
                animator.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                animator.start();
                lastPositionAnimated = holder.getAdapterPosition();
            } else {
                holder.itemView.clearAnimation();
                ViewCompat.setTranslationY(holder.itemView, 0);
            }
        }
    }

    protected DemoCardHelper getDemoCardHelper() {
        return new DemoCardHelper(mActivity);
    }

    @Override
    public void removeDemoFromAdapter() {
        // Finds the first demo entry, removes it, redraws everything and stores the flag so
        // rebuilt position lists omit the demo.
        int count = 0;
        for (int i = 0; mPositionTypeList.size() > i; i++) {
            if (mPositionTypeList.get(i).type == DEMO_CARD_TYPE) {
                count = i;
                break;
            }
        }
        mPositionTypeList.remove(count);
        notifyDataSetChanged();
        ReaderPreferenceUtilities.putBoolean("has_demo_catalog_been_downloaded", true);
    }

    /**
     * A known category narrows the feed: on phones to one expanded category card, on other devices
     * to one card per teaser in that category, in teaser order. Any unknown category rebuilds the
     * full list.
     */
    public void setCategoryFilter(final String category) {

        final int categoryIndex = mCategories.indexOf(category);
        if (categoryIndex >= 0) {
            // Filter UI for teaser articles only in a single category, no categories shown at top

            if (Application.isPhone()) {
                // Teasers
                mPositionTypeList = new ArrayList<>(1);
                addCategoryListCard(categoryIndex, mPositionTypeList, true);
            } else {
                mPositionTypeList = new ArrayList<>();
                for (int i=0;i<mTeasers.size();i++) {
                    if (mTeasers.get(i).getCategory().equals(category)) {
                        addTeaserCard(i, mPositionTypeList);
                    }
                }
            }

        } else {
            mPositionTypeList = buildPositionTypeMap();
        }

        notifyDataSetChanged();
    }

    /**
     * On phones shows one expanded RSS list card for the first RSS subtitle (index 0); other
     * devices get a card for every RSS item.
     */
    public void setRssFilter() {

        if (Application.isPhone()) {
            // RSS
            mPositionTypeList = new ArrayList<>(1);
            mPositionTypeList.add(new KioskItem(RSS_LIST_CARD_TYPE, 0, false, true));
        } else {
            mPositionTypeList = new ArrayList<>(mRssItems.size());
            for (int i=0;i<mRssItems.size();i++) {
                addRssCard(i, mPositionTypeList);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Assumes the holder's layout params are StaggeredGridLayoutManager params; other layout
     * managers make the cast fail.
     */
    protected void setFullSpan(ViewHolder holder) {
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        layoutParams.setFullSpan(true);
    }

    /**
     * One adapter position: a view type plus an index whose meaning depends on the type (teaser,
     * category, RSS item, RSS subtitle, video, URL or appendix config). Front page, demo and ad
     * entries use -1.
     */
    protected static class KioskItem {
        public int type;
        public int index;
        public boolean fullSpan = false;
        //The expanded field is only used for CategoryListCard
        public boolean expanded = false;

        public KioskItem(int type) {
            this.type = type;
        }

        public KioskItem(int type, int index) {
            this(type);
            this.index = index;
        }

        public KioskItem(int type, int index, boolean fullSpan) {
            this(type, index);
            this.fullSpan = fullSpan;
        }

        public KioskItem(int type, int index, boolean fullSpan, boolean expanded) {
            this(type, index, fullSpan);
            this.expanded = expanded;
        }
    }

    /**
     * Groups the four teaser view types so the update pass can treat them alike.
     */
    protected boolean isTeaserType(KioskItem item) {
        return (
                item.type == TEASER_CARD_TOP_IMAGE_TYPE
                || item.type == TEASER_CARD_LEFT_IMAGE_TYPE
                || item.type == TEASER_CARD_TEXT_ONLY_TYPE
                || item.type == TEASER_CARD_TYPE

        );
    }

    protected boolean isRssType(KioskItem item) {
        return (
                item.type == RSS_CARD_TOP_IMAGE_TYPE
                || item.type == RSS_CARD_LEFT_IMAGE_TYPE
                || item.type == RSS_CARD_TEXT_ONLY_TYPE
                || item.type == RSS_CARD_TYPE
        );
    }

    /**
     * Update the read state of all article teasers visible on the kiosk.
     *
     */
    public void updateArticleTeasers() {

        for (int i = 0; i < getItemCount(); i++) {
            KioskItem item = mPositionTypeList.get(i);
            if (isTeaserType(item)) {
                Teaser teaser = item.index < mTeasers.size() ? mTeasers.get(item.index) : null;
                if (teaser != null && teaser.isRead()) {
                    notifyItemChanged(i, item);
                }
            } else if (item.type == CATEGORY_LIST_CARD_TYPE) {
                notifyItemChanged(i, item);
            }
        }
    }

    /**
     * Update the read state of all RSS items visible on the kiosk.
     */
    public void updateRssTeasers() {

        for (int i = 0; i < getItemCount(); i++) {
            KioskItem item = mPositionTypeList.get(i);
            if (isRssType(item)) {
                FullRSS rssTeaser = item.index < mRssItems.size() ? mRssItems.get(item.index) : null;
                if (rssTeaser != null && rssTeaser.isRead()) {
                    notifyItemChanged(i, item);
                }
            } else if (item.type == RSS_LIST_CARD_TYPE) {
                notifyItemChanged(i, item);
            }
        }
    }

    /**
     * For each appendix config a null slot is added first, so the async callback can set() its own
     * position even if results arrive out of order. Callbacks run on the main thread and trigger a
     * full refresh; errors leave the slot null.
     */
    protected void loadPublicationsForAppendixCards() {
        if (mAppendixCards != null && mAppendixCards.length() > 0) {
            for (int index=0;index<mAppendixCards.length(); index++) {
                final int position = index;
                mAppendixCardsAndProvisionalsLists.add(index, null);
                JSONObject config = mAppendixCards.optJSONObject(index);
                // A non-object entry keeps its null provisionals slot but gets no title entry.
                if (config == null) continue;
                String title = config.optString("title");
                mAppendixCardsTitles.add(index, title == null ? "" : title);
                String[] mPublicationsToLoad = JSONHelper.toStringArray(config.optJSONArray("titles"));
                String type = config.optString("type");

                //If type is set unrelated, simply get the latest provisionals, otherwise get related provisionals
                final KioskRepository kioskRepository = mActivity.kioskRepository;

                // Unrelated cards fetch the listed titles with a default limit of 14; any other
                // type fetches provisionals related by tags to this kiosk.
                if (type.equals("unrelated")) {
                    int limit = config.optInt("limit", 14);

                    kioskRepository.fetchProvisionalForTitles(mPublicationsToLoad, "tomorrow", limit)
                            .compose(mActivity.bindToLifecycle())
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(provisionalList -> {
                                mAppendixCardsAndProvisionalsLists.set(position, provisionalList.getProvisionalItems());
                                notifyDataSetChanged();
                            }, throwable -> {
                            });
                } else {

                    //1. check for related_tags, if empty check main config
                    String tags = config.optString("related_tags");
                    // Each related option falls back to its main-config counterpart when the
                    // card's value is empty, for example related_tags when the card has none.
                    if (tags == null || tags.equals("")) {
                        tags = mConfig.optString("related_tags");
                    }

                    //2. check for match_tags, if empty check main config
                    String match_tags = config.optString("match_tags");
                    if (match_tags == null || match_tags.equals("")) {
                        match_tags = mConfig.optString("related_match_tags");
                    }

                    //3. check for tags_mode, if empty check main config
                    String tags_mode = config.optString("tags_mode");
                    if (tags_mode == null || tags_mode.equals("")) {
                        tags_mode = mConfig.optString("related_tags_mode");
                    }

                    //4. check for related limit, if empty check main config
                    int limit = config.optInt("limit");
                    // A missing or zero card limit falls back to related_limit from the main
                    // config.
                    if (limit == 0) {
                        limit = mConfig.optInt("related_limit");
                    }

                    // Load provisionals by related tags for this kiosk and add to title list
                    kioskRepository.fetchProvisionalByTags(
                            new String[]{mProvisional.getCustomer() + "/" + mProvisional
                                    .getFolderId()},
                            new String[]{mProvisional.getCustomer() + "/" + mProvisional
                                    .getCatalog()},
                            tags, match_tags, tags_mode, limit)
                            .compose(mActivity.bindToLifecycle())
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(provisionalList -> {
                                // Results are copied into a new list before being stored in the
                                // slot.
                                List<ProvisionalItem> items = new ArrayList<>();
                                items.addAll(provisionalList.getProvisionalItems());
                                mAppendixCardsAndProvisionalsLists.set(position, items);
                                notifyDataSetChanged();
                            }, throwable -> {
                            });
                }
            }
        }
    }

    /**
     * Returns the live category list, not a copy.
     */
    public List<String> getCategories() {
        return mCategories;
    }

    /**
     * Returns the first teaser category card whose index matches the category's position in
     * mCategories. If the category equals the rss string, the first RSS list card matches instead.
     * Returns -1 when neither is in the current list, e.g. after a filter.
     */
    public int getPositionOfCategoryCard(String category) {
        for (int i=0; i<mPositionTypeList.size(); ++i) {
            KioskItem item = mPositionTypeList.get(i);
            if ((item.type == CATEGORY_LIST_CARD_TYPE && mCategories.indexOf(category) == item.index) ||
                    (item.type == RSS_LIST_CARD_TYPE && category.equals(Application.getVolatileResources().getString(R.string.rss)))){
                return i;
            }
        }
        return -1;
    }
}
