/*
 * Shows a grid of provisional items for a set of titles, fetched through KioskRepository, and in
 * archive mode lets the user page back and forth through dates and jump to a picked day. onCreate
 * fills the shared provisionals list from saved state or the arguments. onCreateView builds the
 * views, then either starts the date-range task (archive) or attaches a plain scroll listener, and
 * loads the first items when the list is still empty. In archive mode the date task sets fromDate
 * and then wires up the endless scroll listener and the FAB; pages and jumps are merged into
 * provisionals, with the excluded items filtered out of every batch. The user-visible flag
 * controls the FAB and the top photo.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.velrotor.reader.Application;
import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.BaseFragment;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.network.ApiDateDirections;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.AppConfig;
import com.velrotor.reader.base.utils.DateHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Screen;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.fragments.dialogs.DatePickerDialogFragment;
import com.velrotor.reader.fragments.dialogs.YearPickerDialogFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.repository.KioskRepository;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.view.EndlessScrollListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;

import org.json.JSONObject;

public class KioskGridFragment extends BaseFragment implements KioskFragment, NotifyKioskContent {

    static final String TAG = KioskGridFragment.class.getSimpleName();

    /**
     * Bundle key under which onSaveInstanceState stores the provisionals list and onCreate reads
     * it back.
     */
    private final String stateKey = "com.velrotor.reader.list_of_provisionals_in_archive_kiosk_fragment";

    protected String[] titles;
    protected boolean showSections, userVisible;
    private boolean loadCoverImage;
    private boolean toolbarTopPadding;
    private boolean showRelated;
    private String relatedTags, relatedMatchTags, relatedTagsMode;
    private int relatedLimit;
    private int initialCount;

    /**
     * Set only while the preference "has_demo_catalog_been_downloaded" is false, and handed to
     * every adapter built in setupAdapter.
     */
    protected ProvisionalKt.ProvisionalItem demoItem;
    protected ArrayList<ProvisionalKt.ProvisionalItem> provisionals = new ArrayList<ProvisionalKt.ProvisionalItem>();
    /**
     * onCreate replaces this with the argument value, which is null when the key is absent, so
     * every filtering step checks for null first.
     */
    protected ArrayList<ProvisionalKt.ProvisionalItem> excludedProvisionals = new ArrayList<ProvisionalKt.ProvisionalItem>();

    protected KioskGridAdapter adapter;

    protected BaseActivity baseActivity;
    protected RecyclerView recyclerView;
    protected GridLayoutManager layoutManager;
    protected JSONObject config;
    private VolatileResources volatileResources;

    // Archive
    private FloatingActionButton fab;
    protected ProgressBar progressBar;
    /**
     * Bounds handed to the date and year pickers; toDate is set in onCreate when the archive is
     * enabled, and fromDate only once the dates task finishes.
     */
    private Date fromDate, toDate;
    EndlessScrollListener endlessScrollListener;
    public boolean archiveEnabled;
    private ArchiveSearchActivity.GetDatesFromTitles datesTask;
    public Calendar calendar;
    public Calendar selectedDate = Calendar.getInstance();
    public boolean dateSelectionActive = true;

    private View emptyStateView;
    private String title;

    /**
     * A tablet gives 2 columns and a phone 1; setupAdapter makes items of view type 2 span all of
     * them.
     */
    protected int spanCount = Screen.isTablet() || Screen.isLargeTablet() ? 2 : 1;

    protected int position;

    protected KioskFragment.OnScrolledListener scrolledListener;
    /**
     * Counts how many days findPosition has stepped forward; scrollToDate resets it to 0 before
     * each search.
     */
    private int searchDayCount = 0;
    /**
     * Set when findPosition had to move past the requested day, and cleared once scrollToDate has
     * decided on a snackbar.
     */
    private boolean pendingDateNotice;

    public KioskRepository kioskRepository;

    /**
     * The default title comes from the archive_title string; onCreate replaces the calendar with
     * one in Copenhagen time.
     */
    public KioskGridFragment() {
        this.title = Application.getVolatileResources().getString(R.string.archive_title);
        this.calendar = Calendar.getInstance();
    }

    /**
     * Does nothing without a FAB or when the archive is off. Otherwise the translation is reset to
     * 0, and the FAB is shown only if the tab is visible and has at least one item.
     */
    private void updateFabState() {
        if (this.fab == null || !this.archiveEnabled) {
            return;
        }
        this.fab.setTranslationY(0);
        if (this.userVisible && this.provisionals.size() > 0) {
            this.fab.show();
        } else {
            this.fab.hide();
        }
    }

    /**
     * Needs both fromDate and toDate to be non-null, since both are formatted as yyyy-MM-dd in
     * Copenhagen time for the listener's first window; it is called only after the dates task has
     * set fromDate.
     */
    private void setupEndlessScroll() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        String initialFromDate = dateFormat.format(this.fromDate);
        String initialToDate = dateFormat.format(this.toDate);

        this.endlessScrollListener = new EndlessScrollListener(layoutManager, provisionals, initialFromDate, initialToDate, position) {
            public AsyncTask<Void, Void, List<Provisional>> loadTask;

            @Override
            public void loadProvisionals(String subTitle, ApiDateDirections direction, int offset) {
                // The adapter's loading flag blocks overlapping requests, so a scroll during a
                // fetch starts nothing new.
                if (!isLoading()) {
                    L.verbose(TAG, "onLoadMore " + subTitle);
                    adapter.setLoadingMore(true);
                    progressBar.setVisibility(View.VISIBLE);
                    // Asks for 14 items next to subTitle in the given direction, starting at
                    // offset; the subscription ends with the fragment's lifecycle.
                    kioskRepository.fetchProvisionalForTitles(titles, subTitle, 14, direction.getValue(), offset)
                            .compose(KioskGridFragment.this.bindToLifecycle())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .subscribe(kioskTitle -> {
                                adapter.setLoadingMore(false);
                                progressBar.setVisibility(View.GONE);
                                // addProvisionals filters the excluded items and prepends or
                                // appends the batch according to its direction.
                                KioskGridFragment.this.addProvisionals(kioskTitle.getProvisionalItems(), direction);
                                // Hands the listener the fragment's current list so its next
                                // window is computed from the merged items.
                                endlessScrollListener.setProvisionals(KioskGridFragment.this.provisionals);
                            }, err -> {
                                // On failure only the loading state is undone, so a later scroll
                                // can request the same page again.
                                adapter.setLoadingMore(false);
                                progressBar.setVisibility(View.GONE);
                            });
                }
            }

            public boolean isLoading() {
                return adapter.isLoadingMore || (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED && !loadTask.isCancelled());
            }

            @Override
            public void onEndReached() {

            }
        };

        // Replaces any listener set by setupScrollListener, so at most one of the two is active.
        recyclerView.setOnScrollListener(this.endlessScrollListener);

        this.endlessScrollListener.setOnScrolledListener(scrolledListener);
    }

    /**
     * The archive_year_picker resource decides whether a tap opens the year picker or the date
     * picker. The FAB also needs a known fromDate to be shown, since both pickers are bounded by
     * it.
     */
    private void setupFab() {
        if (fab != null) {
            if (volatileResources.getBoolean(R.bool.archive_year_picker)) {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showYearPicker();
                    }
                });
            } else {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDatePicker();
                    }
                });
            }

            if (userVisible && fromDate != null && provisionals.size() > 0) {
                fab.show();
            } else {
                fab.hide();
            }
        }
    }

    @Override
    public void onContentChanged() {
        scrollToTop();
    }

    /**
     * In archive mode the date range is reloaded, which rebuilds the endless listener; otherwise
     * the plain scroll listener is attached again.
     */
    @Override
    public void onContentCleared() {
        if (archiveEnabled) {
            loadDatesFromTitles();
        } else {
            setupScrollListener();
        }
        scrollToTop();
        updateTopPhoto();
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * kioskRepository stays null until this injection has run, and every fetch in this class
     * depends on it.
     */
    @Override
    public void initialize() {
        AppComponentWrapper.Companion.getComponent(getActivity().getApplication()).inject(this);
    }

    /**
     * Only one dates task runs at a time: a new one starts only when none exists or the previous
     * one has finished.
     */
    protected void loadDatesFromTitles() {
        if (datesTask == null || datesTask.getStatus() == AsyncTask.Status.FINISHED) {
            datesTask = new ArchiveSearchActivity.GetDatesFromTitles(titles) {
                @Override
                protected void onPostExecute(Pair<String, String> result) {
                    super.onPostExecute(result);

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                    try {
                        // Only the first value of the pair is used; if it is missing or cannot be
                        // parsed, fromDate falls back to the calendar's current time, so the
                        // archive still opens.
                        fromDate = dateFormat.parse(result.first);
                    } catch (Exception e) {
                        L.error(TAG, e.getMessage(), e);
                        fromDate = calendar.getTime();
                    }

                    // The endless scroll needs fromDate, so it and the FAB are set up only after
                    // the range is known.
                    setupEndlessScroll();
                    setupFab();
                }
            };
            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // waiting behind them in the serial queue.
            datesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Related mode asks for items matching the tags, with an empty second array and relatedLimit
     * as the limit. Otherwise it asks for initialCount items anchored at "tomorrow", which
     * defaults to 4 on tablets and 2 on phones.
     */
    protected void loadInitialProvisionals() {
        Single<ProvisionalKt> kt;

        if (showRelated) {
            kt = this.kioskRepository.fetchProvisionalByTags(this.titles, new String[0], relatedTags, relatedMatchTags, relatedTagsMode, relatedLimit);
        } else {
            kt = this.kioskRepository.fetchProvisionalForTitles(this.titles, "tomorrow", initialCount);
        }

        kt.compose(bindToLifecycle())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(kioskTitle -> {
                    List<ProvisionalKt.ProvisionalItem> provisionalItems = kioskTitle.getProvisionalItems();
                    if (excludedProvisionals != null) {
                        provisionalItems.removeAll(excludedProvisionals);
                    }
                    // The response replaces the list outright, and a new adapter is built around
                    // it.
                    provisionals.clear();
                    provisionals.addAll(provisionalItems);
                    setupAdapter();
                    progressBar.setVisibility(View.GONE);
                    updateFabState();
                    if (userVisible) {
                        updateTopPhoto();
                    }
                }, err -> {
                    // On error the adapter is still built, so the empty-state view shows when
                    // there are no items.
                    L.error(TAG, err.getMessage(), err);
                    progressBar.setVisibility(View.GONE);
                    setupAdapter();
                    updateFabState();
                });
    }

    /**
     * Does nothing unless cover images are enabled and the list has items. The static
     * top_photo_static_image string wins when it is set; otherwise the first item's cover URL is
     * used. Only a KioskActivity host receives it.
     */
    protected void updateTopPhoto() {
        if (!loadCoverImage) {
            return;
        }
        if (provisionals != null && !provisionals.isEmpty()) {
            String url = volatileResources.getString(R.string.top_photo_static_image); //lets check for static url.

            if (TextUtils.isEmpty(url)) {
                url = provisionals.get(0).getCoverImageUrl(); //Is ok for grid fragment to always take URL from the first item.
            }

            if (baseActivity instanceof KioskActivity) {
                ((KioskActivity) baseActivity).loadTopPhoto(url);
            }
        }
    }

    public void scrollToTop() {
        if (recyclerView == null) {
            return;
        }

        // The scroll runs at once and again 100 ms later through the view's queue, so a layout
        // pass that lands between the two still ends at position 0.
        if (isAdded()) {
            L.debug(TAG, "Fragment " + title + " scrolling to top");
            recyclerView.scrollToPosition(0);
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            }, 100);
        } else {
            L.warn(TAG, "Fragment " + title + " is not added");
        }
    }

    /**
     * A new adapter is built on each call, with the fragment's list passed straight in. The span
     * lookup gives a view type 2 item the full row and every other item one cell. With 2 columns
     * on a tablet, a type 2 item fills its row and other items sit two per row.
     */
    protected void setupAdapter() {
        adapter = new KioskGridAdapter(baseActivity, provisionals, demoItem, showSections, archiveEnabled);
        recyclerView.setAdapter(adapter);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = adapter.getItemViewType(position);
                if (type != 2)
                    return 1;
                else
                    return spanCount;
            }
        });
        if (emptyStateView != null) {
            // The empty-state view follows the list size as it is when the adapter is built.
            int visibility = provisionals.size() == 0 ? View.VISIBLE : View.GONE;
            emptyStateView.setVisibility(visibility);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host context must implement OnScrolledListener; otherwise attaching fails with a
            // ClassCastException that names the context.
            scrolledListener = (KioskFragment.OnScrolledListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnScrolledListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.baseActivity = (BaseActivity) getActivity();
        this.volatileResources = Application.getVolatileResources();
        this.config = AppConfig.getInstance().getConfig().getJson();
        calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        // getArguments() is dereferenced without a check, so the fragment must be created with
        // arguments, as newInstance does.
        position = getArguments().getInt("extra_position", -1);

        if (getArguments().containsKey("com.velrotor.areader.titles_in_grid_kiosk_fragment")) {
            titles = getArguments().getStringArray("com.velrotor.areader.titles_in_grid_kiosk_fragment");
        }

        // The archive defaults to the app's archive resource when the argument is absent.
        archiveEnabled = getArguments().getBoolean("com.velrotor.areader.enable_archive", volatileResources.getBoolean(R.bool.archive));
        loadCoverImage = getArguments().getBoolean("extra_load_cover_image_on_tab_selection", false);
        showSections = getArguments().getBoolean("com.velrotor.areader.sections_under_cover_card", false);
        showRelated = getArguments().getBoolean("com.velrotor.areader.show_related", false);
        relatedTags = getArguments().getString("related_tags", "");
        relatedMatchTags = getArguments().getString("related_match_tags", "");
        relatedTagsMode = getArguments().getString("related_tags_mode", "");
        relatedLimit = getArguments().getInt("related_limit", 30);
        initialCount = getArguments().getInt("com.velrotor.areader.initial_provisional_count", Screen.isTablet() || Screen.isLargeTablet() ? 4 : 2);

        this.excludedProvisionals = (ArrayList<ProvisionalKt.ProvisionalItem>) getArguments().getSerializable("com.velrotor.reader.archive_kiosk_fragment_exclude_provisionals");

        toolbarTopPadding = getArguments().getBoolean("com.velrotor.areader.toolbar_top_padding", false);
        if (!ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded")) {
            demoItem = (ProvisionalKt.ProvisionalItem) getArguments().getSerializable("com.velrotor.areader.kiosk_demo_provisional");
        }

        // Saved state takes priority over the argument list; only the argument list is filtered
        // here, because the saved list was already built from filtered batches.
        if (savedInstanceState != null) {
            this.provisionals = (ArrayList<ProvisionalKt.ProvisionalItem>) savedInstanceState.getSerializable(stateKey);
        } else if (getArguments().containsKey("com.velrotor.reader.archive_kiosk_fragment_provisional_list")) {
            ArrayList<ProvisionalKt.ProvisionalItem> argumentProvisionals = (ArrayList<ProvisionalKt.ProvisionalItem>) getArguments().getSerializable("com.velrotor.reader.archive_kiosk_fragment_provisional_list");
            if (argumentProvisionals != null) {
                if (excludedProvisionals != null) {
                    argumentProvisionals.removeAll(excludedProvisionals);
                }
                this.provisionals.addAll(argumentProvisionals);
            }
        }

        // toDate defaults to now. On a first creation that has items, it becomes the first item's
        // yyyy-MM-dd publication date at hour 23, so that whole day stays inside the picker range.
        // On a parse failure it stays at now.
        if (archiveEnabled) {
            toDate = calendar.getTime();
            if (provisionals.size() > 0 && savedInstanceState == null) {
                SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                mDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
                try {
                    toDate = mDateFormat.parse(provisionals.get(0).getPublicationDate());
                    toDate.setHours(23);
                } catch (ParseException handleException) {
                    L.warn(TAG, handleException.getMessage(), handleException);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Application.setVolatileResources(Application.getVolatileResources());
        View kioskFragmentView = inflater.inflate(R.layout.kiosk_grid_fragment, container, false);
        // The views must exist before the listener setup below, since both paths attach to
        // recyclerView.
        initViews(kioskFragmentView);

        if (archiveEnabled) {
            loadDatesFromTitles();
        } else {
            setupScrollListener();
        }

        // A fetch happens only when nothing was restored or passed in and titles exist; otherwise
        // the adapter is built from the list already held.
        if (provisionals.size() == 0 && titles != null) {
            loadInitialProvisionals();
        } else {
            setupAdapter();
        }

        return kioskFragmentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached host is no longer referenced.
        this.scrolledListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only latches from false to true, so a tab already marked visible by setUserVisibleHint
        // keeps that state.
        if (!userVisible) {
            userVisible = getUserVisibleHint();
        }
        if (userVisible) {
            updateFabState();
            updateTopPhoto();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(stateKey, this.provisionals);
    }

    /**
     * Reports the vertical scroll offset and delta to the host, together with this tab's position.
     * It is skipped while the grid has no child views, and nothing happens if the views are not
     * built yet.
     */
    protected void setupScrollListener() {
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (KioskGridFragment.this.recyclerView.getChildAt(0) != null) {
                    int scrollY = KioskGridFragment.this.recyclerView.computeVerticalScrollOffset();
                    scrolledListener.onScrolled(position, scrollY, dy);
                }
            }
        };
        if (recyclerView != null) {
            recyclerView.setOnScrollListener(scrollListener);
        }
    }

    /**
     * Bounded by fromDate and toDate and targeted at this fragment, so the dialog can send its
     * result back here.
     */
    protected void showDatePicker() {
        DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
        datePickerDialogFragment.setDateRange(fromDate, toDate);
        datePickerDialogFragment.setTargetFragment(this, 0);
        datePickerDialogFragment.show(getFragmentManager(), "datePicker");
    }

    protected void showYearPicker() {
        YearPickerDialogFragment yearPickerDialogFragment = new YearPickerDialogFragment();
        yearPickerDialogFragment.setDateRange(fromDate, toDate);
        yearPickerDialogFragment.setTargetFragment(this, 0);
        yearPickerDialogFragment.show(getFragmentManager(), "yearPicker");
    }

    /**
     * Each visibility change updates the FAB; becoming visible also refreshes the top photo.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible = isVisibleToUser;
        updateFabState();
        if (this.userVisible) {
            updateTopPhoto();
        }
    }

    /**
     * Uses the same yyyy-MM-dd format and Copenhagen time as the API dates, so findPosition can
     * compare the strings exactly.
     */
    private String formatDate(Calendar date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        return dateFormat.format(date.getTime());
    }

    public static KioskGridFragment newInstance(Bundle args) {
        KioskGridFragment fragment = new KioskGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pushes the empty-state view down by window height divided by top_photo_height_divider. A
     * 1920 px window with a divider of 3 gives 640 px of top padding. The divider must be
     * non-zero.
     */
    protected void initEmptyState(View view) {
        emptyStateView = view.findViewById(R.id.kiosk_empty_state_layout);
        Point point = new Point();
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getSize(point);
            int windowHeight = point.y;

            int topPhotoDivider = volatileResources.getInteger(R.integer.top_photo_height_divider);
            emptyStateView.setPadding(0, windowHeight / topPhotoDivider, 0, 0);
        }

        TextView noItemsText = (TextView) view.findViewById(R.id.no_kiosk_items_text);
        noItemsText.setText(ResourcesUtilities.getString(R.string.no_publications));
    }

    /**
     * The calendar is copied into a Copenhagen-time calendar, because findPosition moves the copy
     * forward day by day and the caller's calendar must stay on the requested date.
     */
    public void scrollToDate(Calendar calendar, final boolean showDateNotFoundSnackBar) {
        final Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        currentCalendar.setTimeInMillis(calendar.getTimeInMillis());
        baseActivity.setProgressVisible(true);

        // Asks for 6 items around the requested date, shown with the activity's progress indicator
        // while the request runs.
        kioskRepository.fetchProvisionalForTitles(titles, formatDate(currentCalendar), 6)
                .compose(bindToLifecycle())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(kioskTitle -> {
                    List<ProvisionalKt.ProvisionalItem> newProvisionals = kioskTitle.getProvisionalItems();
                    baseActivity.setProgressVisible(false);
                    // An empty response only hides the progress; the current list stays as it is.
                    if (!newProvisionals.isEmpty()) {
                        if (newProvisionals.size() > 0) {
                            provisionals.clear();
                        }
                        // The list is cleared and the response is appended as a PAST batch, so it
                        // keeps the order the API returned. The adapter is then refreshed in full.
                        addProvisionals(newProvisionals, ApiDateDirections.PAST.INSTANCE);
                        endlessScrollListener.setProvisionals(provisionals);

                        adapter.notifyDataSetChanged();

                        searchDayCount = 0;
                        int position = findPosition(currentCalendar);

                        if (position > -1) {
                            recyclerView.smoothScrollToPosition(position);
                        }

                        // A snackbar appears only after findPosition had to move forward. It says
                        // "not found" with the requested date when no later day matched, or, if
                        // the caller asked for it, gives both the requested date and the found
                        // date.
                        if (pendingDateNotice) {
                            String snackMessage = null;
                            // Uses the fragment's calendar field, which onDateSelected set to the
                            // requested date, not the copy findPosition moved forward.
                            String dateAsString = DateHelper.formatDate(formatDate(KioskGridFragment.this.calendar), volatileResources.getString(R.string.archive_kiosk_date));
                            if (position < 0 || position >= provisionals.size()) {
                                snackMessage = volatileResources.getFormattedString(R.string.publication_not_found, new Object[]{dateAsString});
                            } else if (showDateNotFoundSnackBar) {
                                String foundDate = DateHelper.formatDate(provisionals.get(position).getPublicationDate(), volatileResources.getString(R.string.archive_kiosk_date));
                                snackMessage = volatileResources.getFormattedString(R.string.selected_provisional_not_found, new Object[]{dateAsString, foundDate});
                            }
                            View view = getView();
                            if (snackMessage != null && view != null) {
                                Snackbar snackbar = Snackbar.make(view, snackMessage, Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                            pendingDateNotice = false;
                        }
                    }
                }, err -> {
                    L.error(TAG, err.getMessage(), err);
                    baseActivity.setProgressVisible(false);
                    // A cancelled request hides the progress quietly; any other error is shown by
                    // the activity.
                    if (!(err instanceof CancellationException)) {
                        baseActivity.showError();
                    }
                });
    }

    /** A date picked in the archive's date or year picker: show the issues around it. */
    public void onDateSelected(Calendar date, boolean showDateNotFoundSnackBar) {
        calendar.setTimeInMillis(date.getTimeInMillis());
        scrollToDate(calendar, showDateNotFoundSnackBar);
    }

    /**
     * Compares each item's publication date with the calendar as yyyy-MM-dd and returns the first
     * match. If there is none, it moves the calendar one day forward and recurses while
     * searchDayCount is at most 365, so days up to 366 after the request are checked. A Monday
     * request against a list whose first match is Wednesday misses twice and returns Wednesday's
     * index, with searchDayCount at 2. An empty list returns -1 at once.
     */
    private int findPosition(Calendar currentCalendar) {
        int position = -1;
        for (int i = 0; i < provisionals.size(); i++) {
            if (provisionals.get(i).getPublicationDate().equals(formatDate(currentCalendar))) {
                position = i;
                break;
            }
        }

        if (position == -1 && searchDayCount <= 365 && provisionals.size() > 0) {
            searchDayCount += 1;
            pendingDateNotice = true;
            currentCalendar.add(Calendar.DATE, 1);
            position = findPosition(currentCalendar);
        }

        return position;
    }

    protected void initViews(View view) {
        // The layout manager is created with the application context and the column count fixed in
        // spanCount.
        this.layoutManager = new GridLayoutManager(Application.getAppContext(), this.spanCount);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.archive_recycler_view);
        this.fab = (FloatingActionButton) view.findViewById(R.id.archive_fab);
        // On the first creation fromDate is still null, so the FAB starts invisible until setupFab
        // runs.
        if (archiveEnabled && fromDate != null) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.INVISIBLE);
        }
        initEmptyState(view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // When the argument asks for it, the top padding becomes the toolbar padding from
        // ResourcesUtilities, and the other three sides are kept.
        if (toolbarTopPadding) {
            this.recyclerView.setPadding(this.recyclerView.getPaddingLeft(), ResourcesUtilities.getTopPadding(), this.recyclerView.getPaddingRight(), this.recyclerView.getPaddingBottom());
        }
    }

    /**
     * Excluded items are removed from the caller's list itself before it is merged. A batch that
     * is empty after filtering changes nothing, and a direction other than FUTURE or PAST is
     * ignored.
     */
    public void addProvisionals(List<ProvisionalKt.ProvisionalItem> provisionalItems, ApiDateDirections direction) {
        if (this.excludedProvisionals != null) {
            provisionalItems.removeAll(this.excludedProvisionals);
        }
        if (provisionalItems.size() > 0) {
            int previousSize = provisionals.size();
            if (direction instanceof ApiDateDirections.FUTURE) {
                // FUTURE items go to the top, and the adapter is told about a range starting at 0,
                // the length of the batch.
                provisionals.addAll(0, provisionalItems);
                if (adapter != null) {
                    // The adapter gets its own copy of the merged list, which it then animates
                    // from the insert notice.
                    adapter.items = new ArrayList<>(provisionals);
                    adapter.notifyItemRangeInserted(0, provisionalItems.size());
                }
                L.verbose(TAG, "Provisional count inserted at the top: " + provisionalItems.size());
            } else if (direction instanceof ApiDateDirections.PAST) {
                provisionals.addAll(provisionalItems);
                if (adapter != null) {
                    adapter.items = new ArrayList<>(provisionals);
                    // PAST items are appended. With 10 items held and 4 new ones, the notice
                    // covers positions 10 to 13.
                    adapter.notifyItemRangeInserted(previousSize, provisionalItems.size());
                }
                L.verbose(TAG, "Provisional count inserted at the bottom: " + provisionalItems.size());
            }
        }
    }

    /**
     * Replaces the default title taken from archive_title in the constructor.
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
