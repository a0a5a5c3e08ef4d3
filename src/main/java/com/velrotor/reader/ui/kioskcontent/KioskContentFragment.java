/*
 * Shows one kiosk tab as a RecyclerView of cards, with an optional category filter in the options
 * menu. onCreate reads the tab's settings from the arguments. onCreateView picks a linear list on
 * phones or a staggered grid otherwise, then starts loading: teasers are fetched from the injected
 * repository off the main thread and handed to showTeasers, which builds the adapter by reflection
 * from a configurable class name. The chosen filter is kept as a string, with "100" meaning all
 * items and "101" meaning RSS items, and it survives recreation through the saved state. Scroll
 * offsets are reported to the host activity, which must implement OnScrolledListener.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.trello.rxlifecycle3.android.RxLifecycleAndroid;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.BaseFragment;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.model.Teaser;
import com.velrotor.reader.base.utils.AppConfig;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.network.TeaserRepository;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.YoutubeContentItem;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Content fragment for a tab in the kiosk
 */
public class KioskContentFragment extends BaseFragment implements IKioskContentFragment, NotifyKioskContent {
    private static final String logTag = KioskContentFragment.class.getSimpleName();

    protected ProvisionalKt.ProvisionalItem provisionalItem;
    protected String title;
    protected RecyclerView recyclerView;
    protected KioskContentAdapter adapter;
    protected KioskFragment.OnScrolledListener scrollListener;
    protected RecyclerView.LayoutManager layoutManager;
    protected List<FullRSS> rssItems;
    protected List<YoutubeContentItem> youtubeItems;
    protected ProvisionalKt.ProvisionalItem demoProvisionalItem;
    protected boolean isFirstTab = false;
    private boolean sectionsUnderCover;
    private boolean loadCoverImageOnSelect;
    protected ProgressBar progressBar;
    /**
     * Tab index from the arguments, or -1 when absent. It is passed back with every scroll report
     * so the host knows which tab moved.
     */
    private int position;
    /**
     * Fully qualified class name that createAdapter instantiates. It defaults to
     * KioskContentAdapter.
     */
    private String adapterClassName;
    /**
     * Current filter: "100" for all items, "101" for RSS only, otherwise a category title. It
     * starts as all items.
     */
    private String selectedCategory = Integer.toString(100);
    protected JSONObject config;

    /**
     * Set by the injector during initialize. loadTeasers dereferences it, so it must be set before
     * teasers load.
     */
    TeaserRepository teaserRepository;

    /**
     * Registers a listener that forwards the tab position, the vertical scroll offset and dy to
     * the host's scroll listener. It does nothing before the RecyclerView exists.
     */
    private void attachScrollListener() {
        if (recyclerView != null) {
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    // On phones a report is sent only while at least one child view is laid out.
                    if (Application.isPhone()) {
                        if (recyclerView.getChildAt(0) != null) {
                            int scrollYDistance = recyclerView.computeVerticalScrollOffset();
                            scrollListener.onScrolled(position, scrollYDistance, dy);
                        }
                    } else {
                        StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) layoutManager;
                        int[] positions = sglm.findFirstVisibleItemPositions(null);
                        int scrollYDistance;
                        // In the grid, once the first visible item of the first span is past item
                        // 0, the offset is reported as Integer.MAX_VALUE. For example, positions
                        // [3, 4] report MAX_VALUE, while [0, 1] report the measured offset.
                        if (positions.length > 0 && positions[0] > 0) {
                            scrollYDistance = Integer.MAX_VALUE;
                        } else {
                            scrollYDistance = recyclerView.computeVerticalScrollOffset();
                        }

                        scrollListener.onScrolled(position, scrollYDistance, dy);
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Does nothing
                }
            });
        }
    }

    @SuppressLint("CheckResult")
    protected void loadTeasers(List<Teaser> fetchedRssItems) {
        // Fetches teasers on the io scheduler and delivers them on the main thread. Binding to the
        // fragment lifecycle drops the result once the fragment is torn down. Only the success
        // path hides the progress bar; a failure is just logged.
        teaserRepository.getTeasers(provisionalItem.getCustomer(), provisionalItem.getCatalog())
                .compose(RxLifecycleAndroid.bindFragment(lifecycle()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(teasers -> {
                    // Fetched teasers are appended to the given list only when the config flag
                    // show_teaser_cards is true, falling back to a resource default when the key
                    // is absent. Otherwise the list is shown as passed in, which is empty when
                    // called from getVolatileResources.
                    if (config.optBoolean("show_teaser_cards", Application.getVolatileResources().getBoolean(R.bool.use_teaser_cards_in_kiosk)))
                        fetchedRssItems.addAll(teasers);

                    showTeasers(fetchedRssItems);
                    setLoading(false);
                }, throwable -> L.error(logTag, "Getting teasers failed", throwable));
    }

    protected void showTeasers(List<Teaser> teasers) {
        // createAdapter returns null when the fragment has no activity. In that case nothing is
        // shown and the menu setting is left unchanged.
        adapter = createAdapter(teasers);

        if (adapter == null) {
            return;
        }

        List<String> categories = adapter.getCategories();
        // The filter menu is enabled only when there is more than one category, and on larger
        // screens a resource switch must also allow it. Because this runs after the adapter field
        // is set, onCreateOptionsMenu can read its categories.
        setHasOptionsMenu((Application.isPhone() && categories != null && categories.size() > 1) ||
                ((!Application.isPhone() && categories.size() > 1 && Application.getVolatileResources().getBoolean(R.bool.show_article_category_filter))));

        // Set filter for list
        if (selectedCategory.equals(Integer.toString(100))) {
            // Reapplies the stored filter to each new adapter, so a choice restored from saved
            // state, or made before a reload, still holds.
            adapter.setCategoryFilter(null);
        } else if (selectedCategory.equals(Integer.toString(101))){
            adapter.setRssFilter();
        } else {
            adapter.setCategoryFilter(selectedCategory);
        }

        // The adapter is attached only after its filter is set, so the first layout already
        // reflects the selection.
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void reloadContent() {
        if (recyclerView != null) {
            // Reads the adapter from the RecyclerView rather than the field, so it acts only on an
            // attached adapter. Only article teasers are updated here; refreshContent updates the
            // RSS teasers.
            KioskContentAdapter adapter = (KioskContentAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.updateArticleTeasers();
            }
        }
    }

    @Override
    public void onContentChanged() {
        scrollToTop();
    }

    @Override
    public void onContentCleared() {
        // Besides returning to the top, larger screens also reload the cover image after a clear.
        scrollToTop();
        if (!Application.isPhone()) {
            loadCoverImage();
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void initialize() {
        // Injects teaserRepository through the application component. This must happen before the
        // view starts loading teasers.
        AppComponentWrapper.Companion.getComponent(getActivity().getApplication()).inject(this);
    }

    /**
     * Starts loading the content despite the method's name. With a provisional item, teasers are
     * fetched into a fresh list. Without one, the adapter is built with a null teaser list and the
     * progress bar is hidden at once.
     */
    protected void getVolatileResources() {
        if (provisionalItem != null) {
            loadTeasers(new ArrayList<>());
        } else {
            showTeasers(null);
            setLoading(false);
        }
    }

    protected void loadCoverImage() {
        // Only tabs set to load the cover on selection, and holding a provisional item, change the
        // top photo.
        if (loadCoverImageOnSelect && provisionalItem != null) {
            String topImage = getResources().getString(R.string.top_photo_static_image);
            // A non-empty static image resource takes precedence. The item's cover image URL is
            // used only when that resource is empty.
            if (TextUtils.isEmpty(topImage)) {
                topImage = provisionalItem.getCoverImageUrl();
            }

            String topImageThumbnail;
            topImageThumbnail = provisionalItem.getCoverImageUrl();
            // Show the new top photo
            FragmentActivity activity = getActivity();
            // The photo is pushed only when the host is a KioskActivity.
            if (activity != null && activity instanceof KioskActivity) {
                ((KioskActivity) activity).loadTopPhoto(topImage);
            }
        }
    }

    public void notifyAdapterChanged() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            if (!isAdded()) {
                L.error(logTag, "Fragment " + title + " is not added");
                return;
            }

            L.debug(logTag, "Fragment " + title + " scrolling to top");

            // Stopping a running fling first keeps it from carrying the list away from position 0
            // after the jump.
            recyclerView.stopScroll();
            if (layoutManager != null) {
                layoutManager.scrollToPosition(0);
            }
            // Scroll to the top once more after a short delay
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The layout manager is checked again because this runs 100 ms later.
                    if (layoutManager != null) {
                        layoutManager.scrollToPosition(0);
                    }
                }
            }, 100);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The host context must implement OnScrolledListener. A mismatch is rethrown with a
            // message naming the host.
            scrollListener = (KioskFragment.OnScrolledListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement OnScrolledListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the tab settings from the bundle given to newInstance. The list arguments are null
        // when their keys are absent, which onCreateOptionsMenu checks for rssItems.
        config = AppConfig.getInstance().getConfig().getJson();
        provisionalItem = (ProvisionalKt.ProvisionalItem)getArguments().getSerializable("provisional_id_content");
        demoProvisionalItem = (ProvisionalKt.ProvisionalItem) getArguments().getSerializable("demo_provisional_id_content");
        rssItems = (List<FullRSS>) getArguments().getSerializable("rss_items");
        youtubeItems = (List<YoutubeContentItem>) getArguments().getSerializable("youtube_items");
        isFirstTab = getArguments().getBoolean("is_first_kiosk_tab");
        sectionsUnderCover = getArguments().getBoolean("sections_under_cover_card");
        loadCoverImageOnSelect = getArguments().getBoolean("extra_load_cover_image_on_tab_selection");
        position = getArguments().getInt("position", -1);
        adapterClassName = getArguments().getString("extra_content_adapter_class", KioskContentAdapter.class.getName());

        // Saved state, when present, overrides the title and the default all-items filter.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            selectedCategory = savedInstanceState.getString("selected_category");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Items are added only to a menu with no visible items, so repeated calls do not duplicate
        // the filter entries.
        if (!menu.hasVisibleItems()) {
            inflater.inflate(R.menu.kiosk_menu, menu);
            SubMenu filterMenu = menu.findItem(R.id.menu_filter).getSubMenu();

            // Add "All" option
            MenuItem item = filterMenu.add(1, 100, 0, Application.getVolatileResources().getString(R.string.all));

            // Set this option to checked if selected
            if (selectedCategory.equals(Integer.toString(100))) {
                item.setChecked(true);
            }

            // The RSS entry, id 101, appears only when this tab has RSS items.
            if (rssItems != null && rssItems.size() > 0) {
                item = filterMenu.add(1, 101, 0, Application.getVolatileResources().getString(R.string.rss));
                // Set this option to checked if selected
                if(selectedCategory.equals(Integer.toString(101))) {
                    item.setChecked(true);
                }
            }

            // Add categories
            for (String category : this.adapter.getCategories()) {
                // Every category item shares id 0, so onOptionsItemSelected identifies categories
                // by their title.
                item = filterMenu.add(1, 0, 0, category);

                // Set this option to checked if selected
                if (selectedCategory.equals(category)) {
                    item.setChecked(true);
                }
            }

            // Making group 1 exclusively checkable means only one filter entry is checked at a
            // time.
            filterMenu.setGroupCheckable(1, true, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        L.debug(logTag, "Called onCreateView with provisional " + provisionalItem);

        View v;
        if (Application.isPhone()) {
            v = inflater.inflate(R.layout.kiosk_phone_content_fragment, container, false);
        } else {
            v = inflater.inflate(R.layout.kiosk_content_fragment, container, false);
        }
        progressBar = (ProgressBar)v.findViewById(R.id.kiosk_content_progress_bar);
        // setLoading needs progressBar, so the bar is looked up first. It stays visible until
        // teasers are shown.
        setLoading(true);
        recyclerView = (RecyclerView)v.findViewById(R.id.kiosk_content_recycler_view);

        if (Application.isPhone()) {
            recyclerView.setWillNotDraw(false);
            recyclerView.setHasFixedSize(false);

            layoutManager = new LinearLayoutManager(getContext());
        } else {
            // Decide column count for the staggered grid
            int spanCount = Application.getVolatileResources().getInteger(R.integer.kiosk_content_span_count);
            // The column count comes from a resource, so it can differ per screen configuration.
            layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);

            recyclerView.setHasFixedSize(true);
        }

        // The layout manager must be set before the scroll listener is attached, because the grid
        // branch of that listener casts it to StaggeredGridLayoutManager.
        recyclerView.setLayoutManager(layoutManager);

        // Attach the scroll listener
        attachScrollListener();

        // Loading starts here, so each new view fetches the teasers again.
        getVolatileResources();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.debug(logTag, "Called onDestroy with provisional "+provisionalItem);

        // Hands the fragment to the application's ref watcher now that it is being destroyed.
        Application.getRefWatcher(this.getActivity()).watch(this);

        // Make sure adapter is cleared when view is cleared
        recyclerView.setAdapter(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If it belongs to the filter menu group
        if (item.getGroupId() == 1) {
            // Because group 1 is exclusive, checking this item unchecks the previous filter.
            item.setChecked(true);

            // Handle the "All" option
            if (item.getItemId() == 100) {
                selectedCategory = Integer.toString(100);
                adapter.setCategoryFilter(null);
            } else if (item.getItemId() == 101) {
                selectedCategory = Integer.toString(101);
                adapter.setRssFilter();
            } else {
                // Category items all use id 0, so the title text itself becomes the stored filter
                // value.
                selectedCategory = item.getTitle().toString();

                adapter.setCategoryFilter(selectedCategory);
            }
            // Returning true marks filter selections as handled. Items outside group 1 return
            // false and are left to other handlers.
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("title", title);
        // Both values are read back in onCreate.
        outState.putString("selected_category", selectedCategory);
    }

    /**
     * The extras bundle supplies the keys read in onCreate, such as provisional_id_content and
     * position.
     */
    public static KioskContentFragment newInstance(Bundle extras) {
        KioskContentFragment f = new KioskContentFragment();
        f.setArguments(extras);
        return f;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLoading(boolean isLoading) {
        // INVISIBLE rather than GONE keeps the bar's layout space. This can be called only after
        // onCreateView has set progressBar.
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    private void scrollToCategory(String category) {
        // A position of -1 means no card was found for the category, and the list stays where it
        // is.
        int categoryCardPosition = this.adapter.getPositionOfCategoryCard(category);

        if (categoryCardPosition > -1) {
            this.layoutManager.scrollToPosition(categoryCardPosition);
        }
    }

    @Override
    public ProvisionalKt.ProvisionalItem getProvisionalItem() {
        return provisionalItem;
    }

    /**
     * Builds the adapter named by adapterClassName through a public constructor taking exactly
     * these nine parameter types in this order, so any class configured there must declare one.
     * Returns null when the fragment has no activity.
     */
    protected KioskContentAdapter createAdapter(List<Teaser> teaserItems) {
        BaseActivity baseActivity = (BaseActivity)getActivity();

        if (baseActivity != null) {
            KioskContentAdapter adapter;

            // Create the adapter by reflection
            try {
                Class c = Class.forName(adapterClassName);
                Constructor ctor = c.getConstructor(BaseActivity.class, ProvisionalKt.ProvisionalItem.class, List.class, List.class, List.class, boolean.class, ProvisionalKt.ProvisionalItem.class, boolean.class, OnListCollapsedListener.class);
                OnListCollapsedListener listener = null;

                // Only phones get a collapse listener, which scrolls to the collapsed category's
                // card. Other devices pass null.
                if (Application.isPhone()) {
                    listener = new OnListCollapsedListener() {
                        @Override
                        public void onListCollapsed(String category) {
                            KioskContentFragment.this.scrollToCategory(category);
                        }
                    };
                }

                adapter = (KioskContentAdapter) ctor.newInstance(baseActivity, provisionalItem, teaserItems, youtubeItems, rssItems, isFirstTab, demoProvisionalItem, sectionsUnderCover, listener);
            } catch (ClassNotFoundException e) {
                // Each reflection failure is rethrown as a RuntimeException, so a bad class name
                // or constructor fails at adapter creation instead of leaving the tab empty.
                throw new RuntimeException("Class not found: " + adapterClassName, e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Constructor arguments does not match in " + adapterClassName, e);
            } catch (IllegalAccessException e) {
                L.error(logTag, e.getMessage(), e);
                throw new RuntimeException(e);
            } catch (java.lang.InstantiationException e) {
                L.error(logTag, e.getMessage(), e);
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                L.error(logTag, e.getMessage(), e);
                throw new RuntimeException(e);
            }

            return adapter;
        }

        return null;
    }

    @Override
    public void refreshContent() {
        if (recyclerView != null) {
            KioskContentAdapter adapter = (KioskContentAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Unlike reloadContent, this refreshes the RSS teasers of the attached adapter.
                adapter.updateRssTeasers();
            }
        }
    }
}
