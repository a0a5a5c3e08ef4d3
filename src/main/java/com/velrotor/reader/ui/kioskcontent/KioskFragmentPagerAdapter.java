/*
 * Builds the kiosk view pager's pages from the configuration JSON, the provisional issues, and the
 * RSS and YouTube items passed in the activity's arguments. The constructor decides whether one
 * grid of publications replaces the per-issue pages. loadTabs fills the tabs map, and
 * buildTabTypes then lays out tabTypes, the ordered list of page kinds that getCount, getItem and
 * getPageTitle all index by position. Publication and archive pages map back to an issue through
 * getProvisionalIndex. currentPosition, set in onPageSelected, decides which neighbouring
 * fragments refresh notifies and how clearSelection and refresh drive the activity header.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.audio.ui.KioskAudioFragment;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.model.config.JSONHelper;
import com.velrotor.reader.base.model.config.Tab;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.DateHelper;
import com.velrotor.reader.base.utils.Screen;
import com.velrotor.reader.base.utils.UserConfig;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.RSSItem;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.RegionPickerFragment;
import com.velrotor.reader.ui.YoutubeContentItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KioskFragmentPagerAdapter extends KioskFragmentAdapter {


    protected KioskActivity activity;
    protected final boolean showSectionsUnderCover;
    protected final boolean hasAudioTab;
    protected boolean singlePublication;
    /**
     * Titles stored in UserConfig under this configuration's id; they are passed to every archive
     * or single-publication grid.
     */
    protected final String[] titles;
    /**
     * Custom tabs keyed by their resolved index from parseTab. buildTabTypes may later rewrite a
     * tab's own index to its real page position without changing the key, so position lookups
     * compare tab.getIndex(), not the key.
     */
    protected SparseArray<Tab> tabs;
    /**
     * One entry per pager page, each holding one of the type constants below; its size is the page
     * count.
     */
    protected ArrayList<Integer> tabTypes;
    /**
     * Page kinds stored in tabTypes. Comparisons against Integer values taken from the list unbox
     * them, so == compares numbers rather than references.
     */
    public final int typeRegion = 0;
    public final int typePublication = 1;
    public final int typeTab = 2;
    public final int typeArchive = 3;
    public final int typeAudio = 4;

    protected final JSONObject config;
    protected final VolatileResources resources;

    /**
     * Starts at the page the activity asked for; afterwards it holds whatever onPageSelected last
     * reported.
     */
    protected int currentPosition = 0;

    protected boolean showRegionPicker = false;
    protected List<FullRSS> rssItems = new ArrayList<>();
    protected List<YoutubeContentItem> youtubeItems = new ArrayList<>();
    protected int firstItemOffset = 0;
    protected List<ProvisionalKt.ProvisionalItem> provisionalItems;
    /**
     * Comes from the arguments' hasTeaserCards flag, not from the screen size; it selects the
     * tablet tab limit and rules out the single-publication layout.
     */
    protected boolean isTablet;
    protected ProvisionalKt.ProvisionalItem demoItem;
    private final KioskActivity.KioskFragmentPagerAdapterArguments arguments;

    public KioskFragmentPagerAdapter(FragmentManager fm, KioskActivity.KioskFragmentPagerAdapterArguments arguments, KioskActivity activity) {
        super(fm);
        this.activity = activity;
        this.arguments = arguments;

        config = arguments.config;
        showRegionPicker = arguments.hasRegions;
        provisionalItems = arguments.provisionalItems;
        isTablet = arguments.hasTeaserCards;
        rssItems = arguments.rssItems;
        youtubeItems = arguments.youtubeItems;
        firstItemOffset = arguments.topMargin;
        currentPosition = arguments.currentPage;
        demoItem = arguments.demoItem;
        showSectionsUnderCover = arguments.sectionsUnderCoverCard;
        hasAudioTab = arguments.narrationEnabled;


        titles = UserConfig.getTitles(config.optString("id"));

        // The tab_layout flag forces per-issue pages. Otherwise a single grid is used only without
        // teaser cards, with at least one issue, and with no RSS item dated exactly like any
        // issue. When such a match exists, per-issue pages are kept, and filterRssItems places the
        // RSS items on them.
        if (config.optBoolean("tab_layout")) {
            singlePublication = false;
        } else if (!isTablet && !hasRssForPublicationDate() && provisionalItems.size() > 0) {
            singlePublication = true;
        } else {
            singlePublication = false;
        }

        // Must be set before loadTabs, because parseTab falls back to these resources for the
        // default tab title and flags.
        resources = Application.getVolatileResources();

        // tabs must be filled before buildTabTypes runs, because that method inserts one page per
        // entry in tabs.
        loadTabs();

        // Build the tab sequence
        buildTabTypes();

    }

    /**
     * True when some issue's publication date string equals some RSS item's date string exactly; a
     * null or empty list on either side gives false. Every issue is checked against every RSS
     * item.
     */
    private boolean hasRssForPublicationDate() {
        if (provisionalItems != null && provisionalItems.size() > 0) {
            if (rssItems != null && rssItems.size() > 0) {
                for (ProvisionalKt.ProvisionalItem provisionalItem : provisionalItems) {
                    for (RSSItem item : rssItems) {
                        if (provisionalItem.getPublicationDate().equals(item.getDate())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Turns one JSON tab entry into a Tab keyed by its page index. The default index of 100 is
     * normally past the last page, so buildTabTypes appends such a tab at the end. Each boolean
     * setting falls back from the tab entry to the top-level config and then to the app resource.
     */
    protected void parseTab(JSONObject jsonObject) {
        int type = jsonObject.optInt("index", 100);
        // The audio tab takes one place before every index
        if(hasAudioTab){
            // With audio on, a configured index of 2 becomes key 3.
            type++;
        }

        String title = jsonObject.optString("title", resources.getString(R.string.defaultPublicationsTerm));
        String[] titles = JSONHelper.toStringArray(jsonObject.optJSONArray("titles"));
        // Duplicate indexes move to the next free key, so two tabs both asking for 3 end up at 3
        // and 4; the tab parsed first keeps the requested slot.
        while (tabs.get(type) != null) {
            type++;
        }
        Tab tab = new Tab(type, title, titles);
        tab.setArchive(jsonObject.optBoolean("archive", config.optBoolean("archive", resources.getBoolean(R.bool.archive))));
        tab.setShowSectionsUnderCoverCard(jsonObject.optBoolean("show_sections_under_cover_card", config.optBoolean("show_sections_under_cover_card", resources.getBoolean(R.bool.show_sections_under_cover_card))));
        tab.setCount(jsonObject.optInt("count"));
        tab.setTitlePicker(jsonObject.optBoolean("title_picker", config.optBoolean("title_picker", resources.getBoolean(R.bool.title_picker))));
        tab.setShowRss(jsonObject.optBoolean("show_rss"));
        tab.setShowVideo(jsonObject.optBoolean("show_video"));
        tab.setRelatedOnly(jsonObject.optBoolean("related_only"));
        tab.setRelatedTags(jsonObject.optString("related_tags"));
        tab.setRelatedMatchTags(jsonObject.optString("related_match_tags"));
        tab.setRelatedTagsMode(jsonObject.optString("related_tags_mode"));

        tabs.put(type, tab);
    }

    /**
     * A missing or empty tabs array adds nothing, and array entries that are not objects are
     * skipped.
     */
    protected void parseTabs(JSONObject config) {
        JSONArray jsonTabs = config.optJSONArray("tabs");

        if (jsonTabs != null && jsonTabs.length() > 0) {
            for (int i = 0; i < jsonTabs.length(); i++) {
                JSONObject jsonObject = jsonTabs.optJSONObject(i);
                if (jsonObject != null) {
                    parseTab(jsonObject);
                }
            }
        }
    }

    @Override
    public Fragment getItem(int position) {

        // Every branch below is chosen by the page kind at this position; a position outside
        // tabTypes throws from the list lookup.
        Integer type = tabTypes.get(position);

        if (type == typeRegion) {
            return RegionPickerFragment.newInstance();
        }

        if (type == typeAudio) {
            // The audio page uses the customer and catalog of issue 0; buildTabTypes adds this
            // page only when the issue list is non-empty.
            ProvisionalKt.ProvisionalItem provisionalItemCopy = provisionalItems.get(0);
            return KioskAudioFragment.Companion.newInstance(provisionalItemCopy.getCustomer(), provisionalItemCopy.getCatalog(), position);
        }

        if (type == typeArchive) {

            // Issues before this archive page's provisional index already have their own
            // publication pages, so they go into the grid as an exclusion list. For pages [region,
            // publication, audio, publication, archive], the archive's index is 4 - 2 = 2, so
            // issues 0 and 1 are excluded.
            List<ProvisionalKt.ProvisionalItem> provisionalItemsCopy = new ArrayList<>();
            int provisionalIndex = getProvisionalIndex(position);
            if (provisionalIndex >= 0 && provisionalIndex < provisionalItems.size()) {
                for (int i = 0; i < provisionalIndex; i++) {
                    provisionalItemsCopy.add(provisionalItems.get(i));

                }
            }

            // The archive grid offers the demo card only when it is the sole page apart from the
            // region picker, the config allows a demo issue, and the demo has not been downloaded
            // yet. KioskGridAdapter sets that preference when the demo card is removed.
            boolean enableDemo = getCount() == (showRegionPicker ? 2 : 1)
                    && config.optBoolean("demo_issue", resources.getBoolean(R.bool.demo_issue))
                    && !ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded", false);

            boolean archive = config.optBoolean("archive", resources.getBoolean(R.bool.archive));
            boolean sectionsUnderCover = showSectionsUnderCover;
            // A count of -1 leaves the initial count out of the bundle, because createGridBundle
            // stores the count only when it is positive.
            Bundle bundle = createGridBundle(titles,
                    provisionalItems,
                    provisionalItemsCopy,
                    archive,
                    enableDemo ? demoItem : null,
                    sectionsUnderCover,
                    -1,
                    position);
            return createGridFragment(bundle);

        } else if (type == typePublication) {

            if (singlePublication) {

                // Unlike the archive case, the single grid offers the demo without checking the
                // page count.
                boolean enableDemo = config.optBoolean("demo_issue", resources.getBoolean(R.bool.demo_issue))
                        && !ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded", false);
                boolean sectionsUnderCover = showSectionsUnderCover;
                // The initial count is 14 when the config gives none.
                int count = config.optInt("count", 14);
                Bundle bundle = createGridBundle(titles, provisionalItems, null, config.optBoolean("archive", resources.getBoolean(R.bool.archive)), enableDemo ? demoItem : null, sectionsUnderCover, count, position);
                KioskGridFragment fragment = createGridFragment(bundle);
                fragment.setTitle(Application.getVolatileResources().getString(com.velrotor.reader.R.string.defaultPublicationsTerm));
                return fragment;
            } else {

                // A publication page always has a non-negative provisional index, so the issue
                // lookup below cannot receive -1.
                int provisionalIndex = getProvisionalIndex(position);

                // Walks back to the nearest earlier publication or archive page, whose issue date
                // becomes the exclusive upper bound for RSS items. The first issue page finds
                // none, so its bound stays the far-future default set below.
                int nextProvisionalIndex = -1;
                for (int i = position - 1; i >= 0; i--) {
                    nextProvisionalIndex = getProvisionalIndex(i);
                    if (nextProvisionalIndex >= 0) {
                        break;
                    }
                }

                String tomorrow = DateHelper.getTomorrow();
                String today = DateHelper.getToday();
                String yesterday = DateHelper.getYesterday();

                ProvisionalKt.ProvisionalItem provisionalItem = provisionalItems.get(provisionalIndex);
                String fromDate = provisionalItem.getPublicationDate();
                String toDate = "4000-01-01";
                if (nextProvisionalIndex >= 0) {
                    toDate = provisionalItems.get(nextProvisionalIndex).getPublicationDate();
                }
                // RSS items must fall between this issue's day (inclusive) and the earlier page's
                // issue date (exclusive). YouTube items must match this issue's day exactly, and
                // only the first issue page may fall back to the first video in the list.
                ArrayList<FullRSS> rssItemsForPublicationDate = filterRssItems(rssItems, fromDate, toDate);
                ArrayList<YoutubeContentItem> youtubeItemsForPublicationDate = filterYoutubeItems(youtubeItems, fromDate, provisionalIndex == 0);

                Bundle bundle = createContentBundle(provisionalItem, rssItemsForPublicationDate, youtubeItemsForPublicationDate, provisionalIndex == 0, position);

                if (Application.isFeatureFlagEnabled()) {

                    KioskContentFragment fragment;
                    // The title is tomorrow, today or yesterday when the issue date string equals
                    // DateHelper's string for that day; otherwise it is the item's formatted date.
                    if (tomorrow.equals(fromDate)) {
                        fragment = createContentFragment(bundle);
                        fragment.setTitle(Application.getVolatileResources().getString(com.velrotor.reader.R.string.tomorrow));
                    } else if (today.equals(fromDate)) {
                        fragment = createContentFragment(bundle);
                        fragment.setTitle(Application.getVolatileResources().getString(com.velrotor.reader.R.string.today));
                    } else if (yesterday.equals(fromDate)) {
                        fragment = createContentFragment(bundle);
                        fragment.setTitle(Application.getVolatileResources().getString(com.velrotor.reader.R.string.yesterday));
                    } else {
                        fragment = createContentFragment(bundle);
                        fragment.setTitle(provisionalItem.getFormattedPublicationDate());
                    }

                    return fragment;

                } else {
                    KioskContentFragment fragment;
                    if (tomorrow.equals(fromDate)) {
                        fragment = createContentFragment(bundle);
                        fragment.setTitle(Application.getVolatileResources().getString(com.velrotor.reader.R.string.tomorrow));
                    } else if (today.equals(fromDate)) {
                        fragment = createContentFragment(bundle);
                        fragment.setTitle(Application.getVolatileResources().getString(com.velrotor.reader.R.string.today));
                    } else if (yesterday.equals(fromDate)) {
                        fragment = createContentFragment(bundle);
                        fragment.setTitle(Application.getVolatileResources().getString(com.velrotor.reader.R.string.yesterday));
                    } else {
                        fragment = createContentFragment(bundle);
                        fragment.setTitle(provisionalItem.getFormattedPublicationDate());
                    }

                    return fragment;
                }

            }

        } else if (type == typeTab) {

            // Looks for the custom tab whose stored index equals this position. buildTabTypes
            // turned those indexes into page positions, either by inserting at them or by
            // rewriting them when it appended.
            for (int i = 0; i < tabs.size(); i++) {
                Tab tab = tabs.valueAt(i);

                if (tab.getIndex() == position) {
                    // Title-picker tabs get a title fragment with related filtering off and empty
                    // tag strings; the archive, sections and count settings still come from the
                    // tab.
                    if (tab.isTitlePicker()) {
                        KioskGridFragment fragment = createTitleFragment(createTabGridBundle(
                                tab.getTitles(),
                                tab.isArchive(),
                                null,
                                tab.isShowSectionsUnderCoverCard(),
                                tab.getCount(),
                                position,
                                false,
                                "",
                                "",
                                ""));

                        fragment.setTitle(tab.getTitle());

                        return fragment;

                    } else {
                        // RSS or video tabs show a content fragment with copies of the full RSS
                        // and/or YouTube lists. These lists are not filtered by date and no issue
                        // is attached.
                        if (tab.isShowRss() || tab.isShowVideo()) {
                            Bundle bundle = new Bundle();
                            if (tab.isShowRss()) {
                                bundle.putSerializable("rss_items", new ArrayList<>(rssItems));
                            }
                            if (tab.isShowVideo()) {
                                bundle.putSerializable("youtube_items", new ArrayList<>(youtubeItems));
                            }
                            bundle.putInt("off_set_to_first_item", firstItemOffset);
                            bundle.putInt("position", position);
                            return createContentFragment(bundle);

                        } else {
                            // Any other tab gets a grid that carries the tab's related-content
                            // filter settings.
                            KioskGridFragment fragment = createGridFragment(createTabGridBundle(
                                    tab.getTitles(),
                                    tab.isArchive(),
                                    null,
                                    tab.isShowSectionsUnderCoverCard(),
                                    tab.getCount(),
                                    position,
                                    tab.isRelatedOnly(),
                                    tab.getRelatedTags(),
                                    tab.getRelatedMatchTags(),
                                    tab.getRelatedTagsMode()));

                            fragment.setTitle(tab.getTitle());

                            return fragment;
                        }
                    }
                }
            }
        }

        // Reached when no Tab's index matches a tab page, or when the type is none of the
        // constants.
        throw new RuntimeException("No tab for type " + type + " on position " + position);
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
        // On every selection the activity is told whether the archive page is showing.
        if (tabTypes.get(position) == typeArchive) {
            activity.onArchiveTabSelected();
        } else {
            activity.onNonArchiveTabSelected();
        }
    }

    /**
     * Maps a page position to an index in provisionalItems by subtracting every non-publication
     * page before it: region, audio, archive and custom tabs. It returns -1 for negative positions
     * and for pages that are neither publication nor archive. For [region, publication, tab,
     * publication], position 3 gives 3 - 2 = 1.
     */
    public int getProvisionalIndex(int position) {
        if (position < 0 ||
                (tabTypes.get(position) != typePublication &&
                        tabTypes.get(position) != typeArchive)) {
            return -1;
        }

        int index = position;
        for (int i = 0; i < position; i++) {
            if (tabTypes.get(i) != typePublication) {
                index--;
            }
        }

        return index;
    }

    @Override
    public List<ProvisionalKt.ProvisionalItem> getProvisionalItems() {
        return provisionalItems;
    }

    @Override
    public void refresh() {

        // Notify left and right fragments
        notifyAdjacentContent();

        // The current page is cleared only after its neighbours have been told the content
        // changed; a page without a registered fragment is skipped.
        NotifyKioskContent notifyKioskContent = (NotifyKioskContent) getRegisteredFragment(currentPosition);
        if (notifyKioskContent != null) {
            notifyKioskContent.onContentCleared();
        }
        // The header is animated to false, with the toolbar background faded in, only when page 0
        // is current and its fragment is the region picker. Every other page, and every page when
        // there is no picker, animates the header to true.
        if (showRegionPicker) {
            if (currentPosition == 0) {
                if (notifyKioskContent instanceof RegionPickerFragment) {
                    activity.fadeInToolbarBackground();
                    activity.animateHeaderState(false);
                }
            } else {
                activity.animateHeaderState(true);
            }
        } else {
            activity.animateHeaderState(true);
        }


    }

    /**
     * The order of steps matters. The publication/archive run is built first, then audio goes in
     * after the first content page, and then custom tabs are inserted in ascending key order, so
     * later insertions never shift earlier ones.
     */
    protected void buildTabTypes() {
        tabTypes = new ArrayList<>();
        int maxAppPhoneTabs = Application.getVolatileResources().getInteger(R.integer.number_of_tabs_on_phone);
        int maxAppTabletTabs = isTablet ? Application.getVolatileResources().getInteger(R.integer.number_of_tabs_on_tablet) : Application.getVolatileResources().getInteger(com.velrotor.reader.R.integer.number_of_tabs_on_phone);
        // singlePublication caps the run at one page. Otherwise Screen.isTablet picks the limit,
        // and even then the tablet resource is used only when isTablet (teaser cards) is also set.
        int maxTabs = singlePublication ? 1 : Screen.isTablet() ? maxAppTabletTabs : maxAppPhoneTabs;

        int maxCatalogs = provisionalItems.size();
        // Pages never outnumber issues: a limit of 4 with 6 issues gives 4 pages, with 2 issues
        // gives 2, and with none gives 0.
        int numberOfTabs = maxTabs > maxCatalogs ? maxCatalogs : maxTabs;

        if (showRegionPicker) {
            tabTypes.add(typeRegion);
        }

        if (singlePublication) {
            tabTypes.add(typePublication);

        } else {
            // The last page of the run is the archive and the rest are issue pages. A limit of 4
            // gives publication, publication, publication, archive, and a single issue yields only
            // an archive page.
            for (int i = 0; i < numberOfTabs; i++) {
                if (i < numberOfTabs - 1) {
                    tabTypes.add(typePublication);
                } else {
                    tabTypes.add(typeArchive);
                }
            }
        }

        if (hasAudioTab && !provisionalItems.isEmpty()) {
            // Audio sits right after the first content page: at 1, or at 2 when the region picker
            // holds position 0.
            int audioIndex = showRegionPicker ? 2 : 1;
            tabTypes.add(audioIndex, typeAudio);
        }

        if (tabs != null) {
            for (int i = 0; i < tabs.size(); i++) {
                Tab tab = tabs.valueAt(i);
                // A tab whose index fits is inserted there, shifting later pages right. Otherwise
                // it is appended and its index is rewritten to the real position so getItem and
                // getPageTitle can match it. SparseArray iterates keys in ascending order, so an
                // appended tab cannot be followed by a smaller key.
                if (tab.getIndex() < tabTypes.size()) {
                    tabTypes.add(tab.getIndex(), typeTab);
                } else {
                    boolean added = tabTypes.add(typeTab);
                    if (added) {
                        tab.setIndex(tabTypes.size() - 1);
                    }
                }
            }
        }
    }

    /**
     * Tabs of the region whose id matches the user's saved region id are parsed first, then the
     * top-level tabs. Region tabs therefore win an index clash, and top-level tabs move to the
     * next free key. A saved region id of 0 or less skips the region tabs entirely.
     */
    protected void loadTabs() {
        tabs = new SparseArray<>();
        int userConfigRegionId = UserConfig.getRegionId(config.optString("id"));
        if (userConfigRegionId > 0) {
            JSONArray jsonRegions = config.optJSONArray("regions");
            if (jsonRegions != null) {
                for (int i = 0; i < jsonRegions.length(); i++) {
                    JSONObject jsonRegion = jsonRegions.optJSONObject(i);
                    if (jsonRegion != null) {
                        int regionId = jsonRegion.optInt("id");
                        if (userConfigRegionId == regionId) {
                            parseTabs(jsonRegion);
                        }
                    }
                }
            }
        }
        parseTabs(config);
    }

    /**
     * Calls onContentChanged on the pages either side of currentPosition. On page 0 only the right
     * page is notified, and not even that when page 0 is the region picker. Null fragments are
     * skipped.
     */
    public void notifyAdjacentContent() {
        NotifyKioskContent rightf = (NotifyKioskContent) getRegisteredFragment(currentPosition + 1);

        if (currentPosition == 0) {

            if (!showRegionPicker) {
                if (rightf != null) rightf.onContentChanged();
            }

        } else {
            NotifyKioskContent leftf = (NotifyKioskContent) getRegisteredFragment(currentPosition - 1);

            if (leftf != null) leftf.onContentChanged();
            if (rightf != null) rightf.onContentChanged();
        }

    }

    /**
     * Shows the header unless the region picker is the current page.
     */
    @Override
    public void clearSelection() {
        if (showRegionPicker) {
            if (currentPosition > 0) {
                activity.showHeader();
            }
        } else {
            activity.showHeader();
        }
    }

    protected KioskGridFragment createGridFragment(Bundle bundle){
        return KioskGridFragment.newInstance(bundle);
    }

    @Override
    public int getCount() {
        return tabTypes.size();
    }

    /**
     * Titles follow the same date rules as the fragment titles in getItem. A custom tab without a
     * matching index, or an unknown type, falls back to the default publications term.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        final Integer type = tabTypes.get(position);

        if (type == typeRegion) {
            return resources.getString(com.velrotor.reader.R.string.toregion);
        } else if (type == typeArchive) {
            return resources.getString(com.velrotor.reader.R.string.archive_title);

        } else if (type == typePublication) {

            if (singlePublication) {
                return resources.getString(com.velrotor.reader.R.string.defaultPublicationsTerm);

            } else {

                int provisionalIndex = getProvisionalIndex(position);

                String tomorrow = DateHelper.getTomorrow();
                String today = DateHelper.getToday();
                String yesterday = DateHelper.getYesterday();

                ProvisionalKt.ProvisionalItem provisionalItem = provisionalItems.get(provisionalIndex);
                String fromDate = provisionalItem.getPublicationDate();

                if (tomorrow.equals(fromDate)) {
                    return resources.getString(com.velrotor.reader.R.string.tomorrow);
                } else if (today.equals(fromDate)) {
                    return resources.getString(com.velrotor.reader.R.string.today);
                } else if (yesterday.equals(fromDate)) {
                    return resources.getString(com.velrotor.reader.R.string.yesterday);
                } else {
                    return provisionalItem.getFormattedPublicationDate();
                }
            }

        } else if (type == typeTab) {
            for (int i = 0; i < tabs.size(); i++) {
                Tab tab = tabs.valueAt(i);

                if (tab.getIndex() == position) {
                    return tab.getTitle();
                }
            }

            return resources.getString(com.velrotor.reader.R.string.defaultPublicationsTerm);
        }
        else if(type == typeAudio){
            return resources.getString(R.string.audio_kiosk_tab_title);
        }

        return resources.getString(com.velrotor.reader.R.string.defaultPublicationsTerm);
    }

    protected KioskTitleFragment createTitleFragment(Bundle bundle) {
        return KioskTitleFragment.newInstance(bundle);
    }

    @Override
    public float getPageWidth(int position) {
        // On tablets the region picker page takes a third of the pager width; every other case
        // keeps the inherited width.
        if (showRegionPicker == true && position == 0) {
            if (Screen.isTablet()) {
                return 0.33f;
            }
        }
        return super.getPageWidth(position);
    }

    protected Bundle createContentBundle(ProvisionalKt.ProvisionalItem provisionalItem, ArrayList<FullRSS> rssItemsForPublicationDate, ArrayList<YoutubeContentItem> youtubeItemsForPublicationDate, boolean isFirstTabSelected, int position) {
        Bundle bundle = new Bundle();
        // Besides the issue, the bundle carries the adapter-wide demo item, the date-filtered
        // lists, the header offset, whether this is issue 0, the config's cover-image flag and the
        // page position.
        bundle.putSerializable("provisional_id_content", provisionalItem);
        bundle.putSerializable("demo_provisional_id_content", this.demoItem);
        bundle.putSerializable("rss_items", rssItemsForPublicationDate);
        bundle.putSerializable("youtube_items", youtubeItemsForPublicationDate);
        bundle.putInt("off_set_to_first_item", this.firstItemOffset);
        bundle.putBoolean("is_first_kiosk_tab", isFirstTabSelected);
        bundle.putBoolean("extra_load_cover_image_on_tab_selection", config.optBoolean("load_cover_image_on_tab_selection"));
        bundle.putInt("position", position);

        return bundle;
    }

    protected KioskContentFragment createContentFragment(Bundle bundle) {

        // The config's content adapter class name is passed on only when it is non-empty.
        String contentAdapterClass = this.config.optString("content_adapter_class");
        if(!TextUtils.isEmpty(contentAdapterClass)){
            bundle.putString("extra_content_adapter_class", contentAdapterClass);
        }

        return KioskContentFragment.newInstance(bundle);
    }

    /**
     * Builds the grid arguments for archive and single-publication pages. Lists are copied into
     * ArrayList so they can be stored as Serializable, and null lists are left out. The count key
     * is written only for positive counts, so -1 leaves it absent.
     */
    protected Bundle createGridBundle(String[] titles, List<ProvisionalKt.ProvisionalItem> provisionalItems, List<ProvisionalKt.ProvisionalItem> provisionalItemsCopy ,boolean archive, ProvisionalKt.ProvisionalItem provisionalItem, boolean sectionsUnderCover, int count, int position) {
        Bundle bundle = new Bundle();
        bundle.putStringArray("com.velrotor.areader.titles_in_grid_kiosk_fragment", titles);
        bundle.putSerializable("com.velrotor.areader.kiosk_demo_provisional", provisionalItem);
        bundle.putBoolean("com.velrotor.areader.enable_archive", archive);
        bundle.putBoolean("extra_load_cover_image_on_tab_selection", this.config.optBoolean("load_cover_image_on_tab_selection"));
        bundle.putBoolean("com.velrotor.areader.sections_under_cover_card", sectionsUnderCover);

        if (count > 0) {
            bundle.putInt("com.velrotor.areader.initial_provisional_count", count);
        }
        bundle.putInt("extra_position", position);

        if (provisionalItems != null) {
            bundle.putSerializable("com.velrotor.reader.archive_kiosk_fragment_provisional_list", new ArrayList<>(provisionalItems));
        }

        if(provisionalItemsCopy != null){
            bundle.putSerializable("com.velrotor.reader.archive_kiosk_fragment_exclude_provisionals", new ArrayList<>(provisionalItemsCopy));
        }
        return bundle;
    }

    /**
     * Uses the same keys as createGridBundle minus the issue lists, plus the related flag and the
     * three related-tag strings, which are stored even when empty.
     */
    protected Bundle createTabGridBundle(String[] titles, boolean archive, Provisional provisionalItem, boolean sectionsUnderCover, int count, int position, boolean related, String relatedTags, String relatedMatchTags, String relatedTagsMode) {
        Bundle bundle = new Bundle();
        bundle.putStringArray("com.velrotor.areader.titles_in_grid_kiosk_fragment", titles);
        bundle.putSerializable("com.velrotor.areader.kiosk_demo_provisional", provisionalItem);
        bundle.putBoolean("com.velrotor.areader.enable_archive", archive);
        bundle.putBoolean("extra_load_cover_image_on_tab_selection", this.config.optBoolean("load_cover_image_on_tab_selection"));
        bundle.putBoolean("com.velrotor.areader.sections_under_cover_card", sectionsUnderCover);
        bundle.putBoolean("com.velrotor.areader.show_related", related);

        if (count > 0) {
            bundle.putInt("com.velrotor.areader.initial_provisional_count", count);
        }
        bundle.putInt("extra_position", position);
        bundle.putString("related_tags", relatedTags);
        bundle.putString("related_match_tags", relatedMatchTags);
        bundle.putString("related_tags_mode", relatedTagsMode);

        return bundle;
    }

    private ArrayList<FullRSS> filterRssItems(List<FullRSS> rssItems, String fromDate, String toDate) {
        ArrayList<FullRSS> rssItemsForPublicationDate = new ArrayList<>();
        // When RSS display is off (config show_rss, falling back to the app resource), the result
        // is always an empty list.
        boolean showRssInApp = this.config.optBoolean("show_rss", resources.getBoolean(R.bool.show_rss_cards_in_kiosk));
        if (showRssInApp) {
            String calendarDate = fromDate;
            int indexOfEmptySpace = calendarDate.indexOf(' ');
            // Only the part of fromDate before its first space is kept; a space at index 0 leaves
            // the string unchanged.
            if (indexOfEmptySpace > 0) {
                calendarDate = calendarDate.substring(0, indexOfEmptySpace);
            }
            if (rssItems != null) {
                for (FullRSS rssItem : rssItems) {
                    String rssDate = rssItem.getDate();

                    int diff = calendarDate.compareTo(rssDate);
                    int diff2 = toDate.compareTo(rssDate);

                    // The item is kept when from-part <= item date < toDate under
                    // String.compareTo. The upper bound is exclusive and is compared against
                    // toDate as given, without trimming.
                    if (diff <= 0 && diff2 > 0)
                        rssItemsForPublicationDate.add(rssItem);
                }
            }
        }
        return rssItemsForPublicationDate;
    }

    /**
     * Keeps the YouTube items whose date string equals the part of fromDate before its first
     * space. When nothing matches on issue 0 and the
     * youtube_always_show_latest_video_in_first_kiosk_tab resource is on, the first item of the
     * input list is added instead. An empty or null input gives an empty list.
     */
    private ArrayList<YoutubeContentItem> filterYoutubeItems(List<YoutubeContentItem> youtubeItems, String fromDate, boolean isFirstTabSelected) {
        ArrayList<YoutubeContentItem> youtubeItemsForPublicationDate = new ArrayList<YoutubeContentItem>();

        String calendarDate = fromDate;
        int indexOfEmptySpace = calendarDate.indexOf(' ');
        if (indexOfEmptySpace > 0) {
            calendarDate = calendarDate.substring(0, indexOfEmptySpace);
        }
        if (youtubeItems != null && youtubeItems.size() > 0) {
            for (YoutubeContentItem youtubeItem : youtubeItems) {
                String youtubeDate = youtubeItem.getDate();
                if (calendarDate != null && calendarDate.equals(youtubeDate) == false) {
                    continue;
                }
                youtubeItemsForPublicationDate.add(youtubeItem);
            }
            if (isFirstTabSelected == true && youtubeItemsForPublicationDate.size() == 0) {
                if (Application.getVolatileResources().getBoolean(R.bool.youtube_always_show_latest_video_in_first_kiosk_tab) == true) {
                    youtubeItemsForPublicationDate.add(youtubeItems.get(0));
                }
            }
        }
        return youtubeItemsForPublicationDate;
    }
}
