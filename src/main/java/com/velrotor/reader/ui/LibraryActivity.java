/*
 * Runs the library screen. It loads the published full-content catalogs from the database on a
 * background task, stores them in a shared view model and shows them in a library fragment, with a
 * search fragment swapped in while searching. The catalog list, search query, results, top-story
 * covers, searchable flag and current StateOfLibrary all live in the view model, so they outlast
 * recreation; restoreFragments reuses an existing library fragment and loads again only when none
 * is found. Each mode change goes through setState, which switches the fragment's selection mode
 * and the animated delete toolbar together. Deleting and opening catalogs run as AsyncTasks that
 * stop early once the activity is finishing or destroyed.
 */
package com.velrotor.reader.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.fragment.LibraryFragment;
import com.velrotor.reader.ui.fragment.LibrarySearchFragment;
import com.velrotor.reader.ui.librarycontent.LibraryItemAdapter;
import com.velrotor.reader.ui.librarycontent.LibraryViewModel;
import com.velrotor.reader.ui.librarycontent.TopStoryCoverData;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.notification.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the adapter's callback for selection, removal and opening, and listens to the back
 * stack so the navigation icon follows whether the search fragment is pushed.
 */
public class LibraryActivity extends BaseActivity implements LibraryItemAdapter.LibraryCallBackInterface, FragmentManager.OnBackStackChangedListener {

    private final static String TAG = LibraryActivity.class.getSimpleName();
    /**
     * Where clause given to getCatalogs so that only rows whose partialcontent column equals the
     * name of the Full enum value are loaded.
     */
    private final static String searchFilterQuery = "partialcontent = '" + AbstractCatalogData.PartialContent.Full.name() + "'";

    private LibraryViewModel viewModel;
    private SearchView searchView;
    private LibraryFragment libraryFragment;
    private LibrarySearchFragment searchFragment;
    /**
     * Latest search task. Each query of three or more characters replaces it, and the previous
     * task is cancelled first if it is still pending or running.
     */
    private AsyncTask<Void, Void, ArrayList<Article>> searchTask;
    /**
     * Latest catalog load. It is cancelled before a new load starts and in onDestroy, and its
     * onPostExecute checks isCancelled, so a superseded load never replaces the fragment.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Auto-delete preference as last applied. onResume compares it with the stored value to decide
     * whether the list must be redrawn.
     */
    private String autoDeleteSetting;
    private DrawerLayout drawerLayout;
    private ProgressBar progressBar;

    private Toolbar toolbar;
    private Toolbar deleteToolbar;

    /**
     * Tags used by restoreFragments to find the fragments again after recreation. The search tag
     * also names the search fragment's back-stack entry.
     */
    private final String searchFragmentTag = "com.velrotor.areader.SEARCH_FRAGMENT_TAG";
    private final String libraryFragmentTag = "com.velrotor.areader.LIBRARY_FRAGMENT_TAG";

    /**
     * Query whose search last completed. The focus listener reports it with the result count and
     * then nulls it, so each completed search is reported at most once.
     */
    private String lastSearchQuery;


    /**
     * DELETING and LOCKED_DELETING both show the delete toolbar and selection mode, and back
     * leaves either one. onSelectionCleared returns to NORMAL only from DELETING.
     */
    public enum StateOfLibrary {
        NORMAL,
        SEARCHING,
        DELETING,
        LOCKED_DELETING
    }

    public LibraryActivity() {
        // Read in the constructor through the application's resources rather than the activity's,
        // so the setting is known before onCreate runs.
        autoDeleteSetting = ReaderPreferenceUtilities.getString("auto_delete", Application.getAppResources().getString(R.string.auto_delete_default_value));
    }

    /**
     * Loads catalogs off the main thread, newest published first, then installs a fresh library
     * fragment. When top-story covers are enabled, the cover map is rebuilt from each catalog's
     * top story. Only stories with a non-empty title and at least one image are kept, and the
     * first image is used. Any kept cover also marks the library searchable.
     */
    private void reloadCatalogs() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        loadTask = new AsyncTask<Void, Void, Void>() {
            private final List<Catalog> loaded = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... e) {
                DatabaseHelper dbh = DatabaseHelper.getInstance();
                loaded.addAll(dbh.getCatalogs(null, "published DESC", searchFilterQuery));
                if (Application.isTopStoryCoverEnabled()) {
                    // Cleared before refilling so that covers of catalogs no longer in the list do
                    // not remain. The map is keyed by catalog ID.
                    viewModel.getTopStoryCovers().clear();
                    for (Catalog c : loaded) {
                        Article a = DatabaseHelper.getInstance().getTopStory(c);
                        if (a != null && a.getImagesOrEmpty().size() > 0 && !TextUtils.isEmpty(a.getTitle())) {
                            viewModel.getTopStoryCovers().put(c.getCatalogID(), new TopStoryCoverData(a.getCustomer(), a.getArticleId(), a.getRefId(), a.getTitle(), a.getImagesOrEmpty().get(0)));
                            viewModel.setSearchable(true);
                        }
                    }
                }
                // The database check in updateSearchAvailability runs only while the flag is still
                // false. If a cover or an earlier state already set the flag, the check is
                // skipped.
                if (!viewModel.isSearchable()) {
                    updateSearchAvailability(loaded);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void ____) {
                // A cancelled task, or one that finishes while the activity is closing, must not
                // touch the view model or commit a fragment transaction.
                if (isCancelled() || isFinishing() || isDestroyed()) {
                    return;
                }
                // The shared list is refilled in place on the main thread, from what the
                // background step collected, before the new fragment is created.
                viewModel.getCatalogs().clear();
                viewModel.getCatalogs().addAll(loaded);
                // A new fragment is made on every load and registered under the library tag, so
                // restoreFragments can find it after recreation.
                libraryFragment = LibraryFragment.newInstance();

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.library_fragment_placeholder, libraryFragment, libraryFragmentTag);
                ft.commit();

                searchView.setVisibility((viewModel.isSearchable()) ? View.VISIBLE : View.GONE);
                setProgressVisible(false);
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupSearchView() {
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setToolbarTitle("");
                searchView.setQueryHint(ResourcesUtilities.getString(R.string.search_in_library));
                // An empty query, rather than null, marks a search as open. restoreFragments
                // treats any non-null query as an open search, and returnToMainFragment sets it
                // back to null.
                viewModel.setSearchQuery("");

                // The same instance is reused across openings until returnToMainFragment drops it.
                if (searchFragment == null) {
                    searchFragment = LibrarySearchFragment.newInstance();
                }

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.library_fragment_placeholder, searchFragment, searchFragmentTag);
                // Pushing onto the back stack makes onBackStackChanged switch to the up icon and
                // lets popBackStack bring the library fragment back.
                ft.addToBackStack(searchFragmentTag);
                ft.commit();

                setState(StateOfLibrary.SEARCHING);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true overrides SearchView's default close handling, so the field is
                // neither cleared nor collapsed here; only the stored query is reset.
                viewModel.setSearchQuery("");
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard, because searching already happens as the
                // text changes. Losing focus also fires the focus listener, which reports the
                // query.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                if (searchFragment != null) {
                    viewModel.setSearchQuery(query);
                }

                // A search starts only from three characters. For example, "abc" starts a
                // background search, while "ab" runs none and, during SEARCHING, clears the shown
                // results.
                if (query.length() >= 3) {
                    setProgressVisible(true);

                    // Only an unfinished previous task is cancelled, and cancel(true) may
                    // interrupt its thread.
                    if (searchTask != null && (searchTask.getStatus() == AsyncTask.Status.RUNNING || searchTask.getStatus() == AsyncTask.Status.PENDING)) {
                        searchTask.cancel(true);
                    }

                    searchTask = new AsyncTask<Void, Void, ArrayList<Article>>() {
                        @Override
                        protected ArrayList<Article> doInBackground(Void... voids) {
                            // Searches only once a library fragment exists, that is after catalogs
                            // were loaded. Otherwise it returns an empty list, so onPostExecute
                            // still empties the shown results.
                            if (libraryFragment != null) {
                                return SearchHelper.search(viewModel.getCatalogs(), query, searchTask);
                            }
                            return new ArrayList<>();
                        }

                        @Override
                        protected void onPostExecute(ArrayList<Article> articles) {
                            // Results are refilled in place and the fragment is told to redraw.
                            // lastSearchQuery is set only here, so only completed searches get
                            // reported.
                            viewModel.getSearchResults().clear();
                            viewModel.getSearchResults().addAll(articles);
                            searchFragment.updateSearchResults();
                            lastSearchQuery = query;
                            setProgressVisible(false);
                        }
                    };
                    searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return true;
                }

                if (viewModel.getState() == StateOfLibrary.SEARCHING) {
                    viewModel.getSearchResults().clear();
                    searchFragment.clearSearch();
                }
                // False tells SearchView the short query was not handled by this listener.
                return false;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && lastSearchQuery != null) {
                    TrackingUtilities.instance.trackSearch(null, lastSearchQuery, AbstractTracker.Action.Local, viewModel.getSearchResults().size());
                    lastSearchQuery = null;
                }
            }
        });
    }

    /**
     * Chooses between reusing fragments the fragment manager kept after recreation and a fresh
     * load. A non-null stored query means the search was open. In that case the search view is
     * expanded again with that text, without submitting it, and the title is hidden.
     */
    private void restoreFragments() {
        libraryFragment = (LibraryFragment) getSupportFragmentManager().findFragmentByTag(libraryFragmentTag);
        if (libraryFragment != null) {
            if (viewModel.getSearchQuery() != null) {
                // The search fragment is looked up again instead of recreated, so its existing
                // view is kept.
                searchFragment = (LibrarySearchFragment) getSupportFragmentManager().findFragmentByTag(searchFragmentTag);
                searchView.onActionViewExpanded();
                searchView.setQuery(viewModel.getSearchQuery(), false);
                setState(StateOfLibrary.SEARCHING);
                setToolbarTitle("");
            }
            // Applies the stored mode again so the toolbar and selection mode match it. For
            // example, DELETING before a rotation shows the delete toolbar again.
            setState(viewModel.getState());
            searchView.setVisibility((viewModel.isSearchable()) ? View.VISIBLE : View.GONE);
            setProgressVisible(false);
        } else {
            // No library fragment was kept, as on first start, so the catalogs are loaded.
            reloadCatalogs();
        }
    }

    public void clearSearchFocus() {
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    public StateOfLibrary getState() {
        return viewModel.getState();
    }

    @Override
    public void onBackPressed() {
        // Back first ends a search or a deletion mode and leaves the screen only from NORMAL. The
        // transition override turns off the screen-change animation in every case.
        if (viewModel.getState() == StateOfLibrary.SEARCHING) {
            returnToMainFragment(true);
        } else if (viewModel.getState() == StateOfLibrary.DELETING || viewModel.getState() == StateOfLibrary.LOCKED_DELETING) {
            setState(StateOfLibrary.NORMAL);
        } else {
            super.onBackPressed();
        }
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackStackChanged() {
        // Shows the up icon while any back-stack entry exists, meaning search is open, and the
        // drawer icon otherwise.
        setUpNavigation(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        overridePendingTransition(0, 0);

        // Views are looked up before restoreFragments, because it and setState use searchView, the
        // toolbars and the progress bar.
        progressBar = (ProgressBar) findViewById(R.id.library_progress_bar);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) findViewById(R.id.search_button_library);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // setupToolbar's result is kept, because setToolbarTitle and setUpNavigation both work on
        // it.
        toolbar = setupToolbar();
        deleteToolbar = (Toolbar) findViewById(R.id.toolbar_library_delete);
        ImageButton doneButton = (ImageButton) findViewById(R.id.library_done_with_edit);
        ImageButton deleteButton = (ImageButton) findViewById(R.id.library_delete_icon);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        setToolbarTitle(ResourcesUtilities.getString(R.string.library));

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(StateOfLibrary.NORMAL);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the blocking operation that onCatalogsRemoved's post-execute step ends.
                setProgressVisible(true);
                beginBlockingOperation();
                libraryFragment.clearSelection();
            }
        });

        // Obtained before restoreFragments, which reads the query and state stored in it.
        viewModel = ViewModelProviders.of(this).get(LibraryViewModel.class);

        restoreFragments();

        getSupportFragmentManager().addOnBackStackChangedListener((FragmentManager.OnBackStackChangedListener) this);
        setupSearchView();

        // A message passed in the launch intent is shown once. Removing the extra stops it from
        // showing again when the same intent is read later, for example after recreation.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.velrotor.areader.info.message.to.display.in.kiosk")) {
            showInfoMessage(getIntent().getStringExtra("com.velrotor.areader.info.message.to.display.in.kiosk"));
            getIntent().removeExtra("com.velrotor.areader.info.message.to.display.in.kiosk");
        }

        final DownloadManager downloadManager = new DownloadManager();
        downloadManager.startService();
    }

    @Override
    protected void onDestroy() {
        // Cancelling with false lets a running background step finish, but onPostExecute then sees
        // isCancelled and returns.
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        clearSearchFocus();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called once after creation so the navigation icon matches a back stack restored from the
        // saved state, since no change event fires for it.
        onBackStackChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        TrackingUtilities.instance.trackScreenOpening("Library");

        // The list is redrawn only when the preference changed and a library fragment exists, and
        // only then is the stored value updated. Without a fragment the old value stays, so the
        // change is found again on a later resume.
        final String newAutoDeleteSetting = ReaderPreferenceUtilities.getString("auto_delete", appResources.getString(R.string.auto_delete_default_value));
        if (!autoDeleteSetting.equals(newAutoDeleteSetting)) {
            if (libraryFragment != null) {
                libraryFragment.notifyAdapterChanged();
                autoDeleteSetting = ReaderPreferenceUtilities.getString("auto_delete", appResources.getString(R.string.auto_delete_default_value));
            }
        }
    }

    //Returns to the main fragment
    private void returnToMainFragment(boolean collapseView) {
        // Leaves search. The view is collapsed on request and the title and NORMAL mode come back.
        // Text is cleared without submitting and a null query is stored, so restoreFragments will
        // not reopen search. Then any search task is cancelled, the search fragment is dropped and
        // its back-stack entry is popped.
        if (collapseView) {
            searchView.onActionViewCollapsed();
        }
        setToolbarTitle(ResourcesUtilities.getString(R.string.library));
        setState(StateOfLibrary.NORMAL);
        searchView.setQuery("", false);
        viewModel.setSearchQuery((String) null);
        if (searchTask != null) {
            searchTask.cancel(true);
            setProgressVisible(false);
        }
        searchFragment = null;
        getSupportFragmentManager().popBackStack();
    }

    public void showInfoMessage(String infoMessage) {
        // The dialog can also be dismissed with back, because it is cancelable.
        new AlertDialog.Builder(this)
                .setTitle(appResources.getString(R.string.info))
                .setMessage(infoMessage)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onSelectionCleared() {
        // Only DELETING falls back to NORMAL when the selection empties; LOCKED_DELETING stays
        // until done or back.
        if (viewModel.getState() == StateOfLibrary.DELETING) {
            setState(StateOfLibrary.NORMAL);
        }
    }

    @Override
    public void setProgressVisible(boolean showProgress) {
        progressBar.setVisibility((showProgress) ? View.VISIBLE : View.GONE);
    }

    protected void setUpNavigation(boolean show) {
        // The click listener is replaced together with the icon, so the up arrow ends the search
        // and the drawer icon opens the drawer.
        if (show) {
            toolbar.setNavigationIcon(R.drawable.ic_menu_up);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToMainFragment(true);
                }
            });
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_drawer);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(Gravity.START);
                }
            });
        }
    }

    /**
     * Shows the Delete Toolbar at the top of the library fragment
     *
     * @param animate true = shows toolbar, false = hides toolbar
     */
    public void showDeleteToolbar(boolean animate) {
        // Showing slides the toolbar from minus its height to zero over 250 ms and makes it
        // visible when the animation starts. Hiding slides it back and sets INVISIBLE when the
        // animation ends. For a 56 px toolbar, translationY goes from -56 to 0. The visibility
        // checks turn repeat calls into no-ops.
        if (animate) {
            if (deleteToolbar.getVisibility() == View.INVISIBLE) {
                final ValueAnimator animator = ValueAnimator.ofFloat(-deleteToolbar.getHeight(), 0f);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        deleteToolbar.setTranslationY((Float) animator.getAnimatedValue());
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        deleteToolbar.setVisibility(View.VISIBLE);
                    }
                });
                animator.setDuration(250);
                animator.start();
            }
        } else {
            if (deleteToolbar.getVisibility() == View.VISIBLE) {
                final ValueAnimator animator = ValueAnimator.ofFloat(0f, -deleteToolbar.getHeight());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        deleteToolbar.setTranslationY((Float) animator.getAnimatedValue());
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        deleteToolbar.setVisibility(View.INVISIBLE);
                    }
                });
                animator.setDuration(250);
                animator.start();
            }
        }
    }

    private void setToolbarTitle(String title) {
        TextView titleView = (TextView) toolbar.findViewById(R.id.library_toolbar_title);
        titleView.setText(title);
        // An empty title hides the title view and lets the search view fill the toolbar's width.
        // Otherwise the search view wraps its content beside the title.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
            searchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        } else {
            titleView.setVisibility(View.VISIBLE);
            searchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
        }
    }

    // Search is offered as soon as one of the catalogs passes the database check
    private void updateSearchAvailability(List<Catalog> catalogs) {
        // The flag is reset to false first, so an empty list, or catalogs with no articles, leave
        // search off. The loop stops at the first catalog that has articles. Both callers run this
        // on a background thread.
        viewModel.setSearchable(false);
        for (Catalog c : catalogs) {
            if (DatabaseHelper.getInstance().hasArticles(c, null)) {
                viewModel.setSearchable(true);
                return;
            }
        }
    }

    @Override
    public void setState(StateOfLibrary state) {
        // The fragment may still be null before the first load finishes. The toolbar and the
        // stored state are updated in any case.
        if (libraryFragment != null) {
            libraryFragment.setSelectionMode(state == StateOfLibrary.DELETING || state == StateOfLibrary.LOCKED_DELETING);
        }
        showDeleteToolbar(state == StateOfLibrary.DELETING || state == StateOfLibrary.LOCKED_DELETING);
        viewModel.setState(state);
    }

    @Override
    public void onCatalogsRemoved(final ArrayList<Catalog> catalogs) {
        // Deletes each catalog on a background thread. A success is tracked and a failure is
        // logged with the catalog's title. Notifications are removed for all passed catalogs
        // whatever the outcome. Search availability is then worked out again from the view model's
        // list.
        AsyncTask<List<Catalog>, Void, Void> asyncTask = new AsyncTask<List<Catalog>, Void, Void>() {
            @Override
            protected Void doInBackground(List<Catalog>... params) {
                final DownloadManager downloadManager = new DownloadManager();

                for (Catalog catalog : params[0]) {
                    if (downloadManager.deleteCatalog(catalog)) {
                        TrackingUtilities.instance.trackDeletePublication(catalog, false);
                    } else {
                        L.info(TAG, getApplicationContext().getString(R.string.error_deleting_catalog, catalog.getTitle()));
                    }
                }

                NotificationHelper.removeNotifications(params[0]);

                if (libraryFragment != null) {
                    updateSearchAvailability(viewModel.getCatalogs());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Returning early here also skips endBlockingOperation and the return to NORMAL.
                if (ActivityUtility.isFinishingOrDestroyed(LibraryActivity.this)) {
                    return;
                }
                setProgressVisible(false);
                // The empty state and the options-menu refresh happen only when the view model's
                // catalog list is empty at this point.
                if (libraryFragment != null && viewModel.getCatalogs().size() == 0) {
                    libraryFragment.setEmptyStateVisible(true);
                    invalidateOptionsMenu();
                }

                searchView.setVisibility((viewModel.isSearchable()) ? View.VISIBLE : View.GONE);
                setState(StateOfLibrary.NORMAL);
                // Ends the blocking operation begun by the delete button, after the mode is
                // already back to NORMAL.
                endBlockingOperation();
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, catalogs);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCoverClicked(final Catalog catalog, ImageView imageView) {
        // Reads the catalog again by its customer and catalog keys, so the spread screen receives
        // the database's current record. If the record is gone, a toast is shown and the list is
        // reloaded. execute() runs the task on AsyncTask's default serial executor, unlike the
        // other tasks here.
        new AsyncTask<Void, Void, Catalog>() {
            @Override
            protected Catalog doInBackground(Void... params) {
                return DatabaseHelper.getInstance().getCatalog(catalog.getCustomer(), catalog.getCatalog());
            }

            @Override
            protected void onPostExecute(Catalog result) {
                if (ActivityUtility.isFinishingOrDestroyed(LibraryActivity.this)) {
                    return;
                }
                if (result != null) {
                    Intent i = new Intent(LibraryActivity.this, SpreadActivity.class);
                    i.putExtra("com.velrotor.reader.catalog", result);
                    i.putExtra("com.velrotor.reader.class_name", LibraryActivity.class.toString());
                    startActivityForResult(i, 0);
                } else {
                    Toast.makeText(LibraryActivity.this, ResourcesUtilities.getText(R.string.unable_to_open), Toast.LENGTH_SHORT).show();
                    reloadCatalogs();
                }
            }
        }.execute();
    }

    @Override
    protected String getNavigationDrawerItemKey() {
        // Key that marks this screen's entry in the navigation drawer.
        return "nav_drawer_item_library";
    }

    @Override
    public void onCatalogOpened(final Catalog catalog, final String articleId) {
        // Uses the same lookup as onCoverClicked, but opens the given article through the helper's
        // intent. A missing catalog again leads to a toast and a reload.
        new AsyncTask<Void, Void, Catalog>() {
            @Override
            protected Catalog doInBackground(Void... params) {
                return DatabaseHelper.getInstance().getCatalog(catalog.getCustomer(), catalog.getCatalog());
            }

            @Override
            protected void onPostExecute(Catalog result) {
                if (ActivityUtility.isFinishingOrDestroyed(LibraryActivity.this)) {
                    return;
                }
                if (result != null) {
                    Intent i = LibraryCoverImageCardHelper.createArticleIntent(LibraryActivity.this, result.getCustomer(), result.getCatalog(), articleId);
                    startActivity(i);
                } else {
                    Toast.makeText(LibraryActivity.this, ResourcesUtilities.getText(R.string.unable_to_open), Toast.LENGTH_SHORT).show();
                    reloadCatalogs();
                }
            }
        }.execute();
    }
}
