/*
 * Shows RSS feeds as tabbed pages in a ViewPager, with a toolbar that hides while the current page
 * scrolls. onCreate sets up the toolbar, drawer and tabs, shows a progress bar and starts a
 * background load. The load fetches the feed list, caches it, keeps only stored items when
 * offline, and builds one tab per distinct subtitle. When it finishes, the pager adapter is
 * installed or an empty state is shown. Page changes and page creation re-attach toolbar auto-hide
 * to the current page, and login and detail results are routed back to that page.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.adapters.RegisteringFragmentStatePagerAdapter;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.NetworksUtility;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.layout.SlidingTabLayout;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.RSSItem;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RssActivity extends BaseActivity {

    private static final String TAG = RssActivity.class.getSimpleName();

    /**
     * Stays hidden unless the loaded adapter has more than one page.
     */
    private SlidingTabLayout tabLayout;
    private ProgressBar progressBar;
    private ViewPager viewPager;
    /**
     * Null until loading finishes, and still null if loading failed; methods that use it check for
     * null first.
     */
    private RssFragmentAdapter fragmentAdapter;

    private ViewPager.OnPageChangeListener createPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Moves auto-hide to the new page and shows the toolbar again, since scrolling the
                // previous page may have hidden it.
                enableToolbarAutoHide();
                showToolbar(true);
                tabLayout.announceForAccessibility("getString(TAB_ITEM_TITLE_RES_ID[position])");
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    private void loadRssContent() {
        new AsyncTask<Void, Void, RssFragmentAdapter>() {

            @Override
            protected RssFragmentAdapter doInBackground(Void... arg0) {
                try {
                    FullRSSParser parser = FullRSS.fetchDefaultParser();
                    // Copied into a new list so the offline filter below can remove items without
                    // touching the parser's own list.
                    List<FullRSS> items = new ArrayList<FullRSS>(parser.getItems());

                    // Saving runs as a separate task and does not delay building the adapter.
                    cacheRssParser(parser);
                    // Offline, only items whose content URL already has a stored file are kept, so
                    // no tab points at content that cannot be loaded.
                    if (!NetworksUtility.isNetworkAvailable()) {
                        //we have no connection so we have to check which items we have stored
                        final ListIterator<FullRSS> iterator = items.listIterator();
                        while (iterator.hasNext()) {
                            String storageKey = ((FullRSS) iterator.next()).getItemsContentUrl();
                            if (!Storage.getInstance().fileExists(storageKey))
                                iterator.remove();
                        }
                    }
                    //define tabs
                    final List<String> subtitles = new ArrayList<>();
                    if (items.size() > 0) {
                        // Collects unique subtitles in first-seen order; items with subtitles A,
                        // B, A give the tabs A and B.
                        for (final RSSItem item : items) {
                            if (!subtitles.contains(item.getSubtitle())) {
                                subtitles.add(item.getSubtitle());
                            }
                        }
                    }

                    return new RssFragmentAdapter(getSupportFragmentManager(), items, subtitles);
                } catch (IOException e) {
                    L.error(TAG, "IOException: " + e.getMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(RssFragmentAdapter fragmentAdapter) {
                progressBar.setVisibility(View.GONE);

                RssActivity.this.fragmentAdapter = fragmentAdapter;
                // A null adapter or zero pages shows the empty state layout, if the layout
                // contains one.
                if ((RssActivity.this.fragmentAdapter == null) || (RssActivity.this.fragmentAdapter.getCount() == 0)) {
                    View emptyStateLayout = RssActivity.this.findViewById(R.id.rss_empty_state_layout);
                    if (emptyStateLayout != null) {
                        emptyStateLayout.setVisibility(View.VISIBLE);
                    }
                }

                if (RssActivity.this.fragmentAdapter != null) {
                    // The current page's fragment may not exist yet when the adapter is set, so
                    // auto-hide is also enabled once that fragment is instantiated.
                    RssActivity.this.fragmentAdapter.setOnItemInstantiatedListener(new RegisteringFragmentStatePagerAdapter.OnItemInstantiatedListener() {
                        @Override
                        public void onItemInstantiated(int position) {
                            if (position == viewPager.getCurrentItem()) {
                                enableToolbarAutoHide();
                            }
                        }
                    });

                    // A single page needs no tab strip.
                    if (RssActivity.this.fragmentAdapter.getCount() > 1) {
                        tabLayout.setVisibility(View.VISIBLE);
                    }
                    viewPager.setAdapter(RssActivity.this.fragmentAdapter);
                    tabLayout.setViewPager(viewPager);
                }
            }

        }.execute();
    }

    /**
     * Enables the toolbar auto hide feature for the RecyclerView of the current page.
     */
    public void enableToolbarAutoHide() {
        if (fragmentAdapter == null) {
            return;
        }

        // Clears the scroll listeners on every registered page first, so afterwards only the
        // current page drives the toolbar.
        for (int position = 0; position < fragmentAdapter.getCount(); position++) {
            Fragment fragment = fragmentAdapter.getRegisteredFragment(position);
            if (fragment != null && fragment instanceof RssContentFragment) {
                RecyclerView rv = ((RssContentFragment)fragment).getRecyclerView();

                if (rv != null) {
                    rv.setOnScrollListener(null);
                }
            }
        }

        int currentPosition = viewPager.getCurrentItem();
        Fragment fragment = fragmentAdapter.getRegisteredFragment(currentPosition);
        if (fragment != null && fragment instanceof RssContentFragment) {
            RecyclerView rv = ((RssContentFragment)fragment).getRecyclerView();

            if (rv != null) {
                L.debug(TAG, "Enabling toolbar auto hide for position " + currentPosition);
                registerScrollingView(rv);
            } else {
                L.error(TAG, "Null when enabling toolbar auto hide for position " + currentPosition);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After request code 9001, a successful result refreshes the user and opens the detail
        // screen with the same extras under request code 1003; any other result clears the pending
        // login flag.
        if (requestCode == 9001) {
            setLoginPending(true);
            if (resultCode == Activity.RESULT_OK) {
                refreshUser();
                Intent intent = new Intent(RssActivity.this, RssDetailActivity.class);
                intent.putExtras(data.getExtras());
                startActivityForResult(intent, 1003);
            } else {
                setLoginPending(false);
            }
        }

        // Results from request code 1003 go to the current page's fragment, if it is an
        // RssContentFragment.
        if (requestCode == 1003 && fragmentAdapter != null && viewPager != null) {
            Fragment fragment = fragmentAdapter.getRegisteredFragment(viewPager.getCurrentItem());
            if (fragment != null && fragment instanceof RssContentFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Disables the exit transition, matching the transition disabled in onCreate.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss);
        overridePendingTransition(0, 0);
        setupToolbar();

        getSupportActionBar().setTitle(R.string.rss);

        useUpNavigation = false;
        setupNavigationDrawer();
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        viewPager = (ViewPager) findViewById(R.id.rss_view_pager);
        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        if (tabLayout != null) {
            tabLayout.setCustomTabView(R.layout.rss_tab_indicator, android.R.id.text1);

            final Resources resources = getResources();
            tabLayout.setSelectedIndicatorColors(resources.getColor(R.color.rss_tab_selected_strip));
            tabLayout.setOnPageChangeListener(createPageChangeListener());
        }

        // Show a progress bar while loading
        progressBar.setVisibility(View.VISIBLE);
        loadRssContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingUtilities.instance.trackScreenOpening("RSSList");
    }

    @Override
    protected void animateToolbar(boolean shouldBeVisible) {
        View headerbar = findViewById(R.id.headerbar);
        View toolbarAll = findViewById(R.id.toolbar_actionbar);
        if (shouldBeVisible) {
            // Hiding moves the header bar up by the toolbar's bottom edge so it leaves the screen;
            // both directions take 300 ms with deceleration.
            headerbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
        } else {
            headerbar.animate().translationY(-(toolbarAll.getBottom())).setDuration(300).setInterpolator(new DecelerateInterpolator());
        }
    }

    private void cacheRssParser(final FullRSSParser parser) {
        // AsyncTask.execute(Runnable) queues the save on AsyncTask's default serial executor, so
        // it runs after the loading task's background work ends.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // An IOException from the save is only logged; the adapter already built is
                    // unaffected.
                    FullRSS.saveItems(parser);
                } catch (IOException e) {
                    L.error(TAG, e.getMessage(), e);
                }
            }
        });
    }

    @Override
    protected String getNavigationDrawerItemKey() {
        return "nav_drawer_item_rss";
    }

}
