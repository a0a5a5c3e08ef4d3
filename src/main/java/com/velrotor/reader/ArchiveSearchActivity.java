/*
 * Runs an archive search screen: the user submits a query of at least three characters and can
 * narrow it with an optional From/To date range picked in a tooltip popup anchored to the calendar
 * button. Each search fills the url_search template and runs an ArchiveSearchParser task, and the
 * returned pages go into an ArchiveSearchAdapter on a RecyclerView. The endless-scroll listener
 * then requests further pages, using the offset pair mCurrentOffset/mNextOffset to avoid duplicate
 * requests. The query, the dates, the loaded pages and the paging state are saved in the instance
 * state and rebuilt in onCreate. openProvisional and the download task open a chosen item: they
 * check the network, authenticate, start or resume its download, and then launch a reader activity
 * or a login screen whose result comes back through onActivityResult.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.velrotor.reader.adapters.ArchiveSearchAdapter;
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem;
import com.velrotor.reader.base.network.OkHttpFactory;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.DateHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.NetworksUtility;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.StringHelper;
import com.velrotor.reader.base.utils.UserConfig;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.ui.ToolTip;
import com.velrotor.reader.ui.ToolTipRelativeLayout;
import com.velrotor.reader.ui.ToolTipView;
import com.velrotor.reader.ui.parser.ArchiveSearchParser;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.view.EndlessScrollListenerWithItemCount;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ToolTipView.ViewGoneCallback so the overlay layout is hidden and the popup flag
 * cleared when the date popup goes away.
 */
public class ArchiveSearchActivity extends BaseActivity implements ToolTipView.ViewGoneCallback {
    private final static String TAG = ArchiveSearchActivity.class.getSimpleName();

    private RecyclerView mResultsRecyclerView;
    private EndlessScrollListenerWithItemCount mEndlessScrollListener;
    /**
     * Holds only the first-page search, so that a new search or onDestroy can cancel it; paging
     * requests are not kept here.
     */
    private AsyncTask<Void, Void, ArchiveSearchResultSet> mSearchTask;
    private ProgressBar mProgressBar;

    /**
     * Mirrors the visibility of the empty-state layout; the layout manager built in
     * setupEndlessScroll blocks vertical scrolling while it is true.
     */
    private boolean mEmptyStateShown;

    /**
     * Earliest day the From picker allows. It starts at the current time, and is replaced by the
     * archive's minimum date from GetDatesFromTitles or by the value restored from saved state.
     */
    private Date mMinDate;

    private SearchView mSearchView;

    private TextView mFromDateView;

    private TextView mToDateView;

    private ToolTipView mTooltipView;

    private ToolTipRelativeLayout mToolTipRelativeLayout;

    private ImageButton mCalendarButton;

    private ArchiveSearchAdapter mArchiveSearchAdapter;

    /**
     * Offset the server reported for the next page. A negative value tells onLoadMore there are no
     * more pages.
     */
    private int mNextOffset;
    /**
     * Offset of the latest page requested. When it equals mNextOffset, no further page is
     * requested.
     */
    private int mCurrentOffset;

    private ImageButton mClearFromDateButton;

    private ImageButton mClearToDateButton;

    /**
     * Holds the picked From day and serves as the lower bound of the To picker.
     */
    private Calendar mFromCalendar;

    /**
     * Holds the picked To day and serves as the upper bound of the From picker; it starts at the
     * current time.
     */
    private Calendar mToCalendar;

    /**
     * Current time captured when the popup views are set up; it becomes the To picker's upper
     * bound.
     */
    private long mNowMillis;

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private final String KEY_DATE_FROM = "com.velrotor.areaderarchive_search_date_from";
    private final String KEY_DATE_TO = "com.velrotor.areader.archive_search_date_to";
    private final String KEY_MIN_DATE_FOR_CUSTOMER = "com.velrotor.areader.archive_search_min_date_for_customer";
    private final String KEY_SEARCH_RESULTS = "com.velrotor.areader.archive_search_results";
    private final String KEY_POPUP_VISIBLE = "com.velrotor.areader.archive_popup_visible";
    private final String KEY_AMOUNT_OF_ITEMS_TOTAL = "com.velrotor.areader.archive_amount_of_items_total";
    private final String KEY_SEARCH_QUERY = "com.velrotor.areader.archive_search_query";
    private final String KEY_MIN_CALENDAR_DATE = "com.velrotor.areader.min_calender_date";
    private final String KEY_NEXT_OFFSET = "com.velrotor.areader.archive_next_offset";

    /**
     * True while the date popup is open. A back press closes the popup first, and the saved flag
     * makes onCreate reopen the popup by replaying the button click.
     */
    private Boolean mPopupVisible = false;

    /**
     * Title list sent as the TITLES parameter of both the search and the date-range requests.
     */
    private String[] mTitles;

    private String mQuery = "";
    private int mAmountOfItems = 0;
    /**
     * Every page loaded for the current query, in order. It is saved in the instance state so the
     * adapter can be rebuilt without a new request.
     */
    private ArrayList<SearchResultSet> mSearchResultSets = new ArrayList<>();

    /**
     * Text dates in the display pattern from archive_datepicker_date_format; an empty string means
     * no date was chosen. mMinDateForCustomer uses the same pattern and is filled from the
     * archive's minimum date.
     */
    private String mFromDate = "";
    private String mToDate = "";
    private String mMinDateForCustomer = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_search);

        mResultsRecyclerView = findViewById(R.id.archive_recycler_view);
        mProgressBar = (ProgressBar) findViewById(R.id.archive_search_spinner);
        mToolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.archive_search_tooltip_layout);
        mCalendarButton = (ImageButton) findViewById(R.id.archive_search_calendar_button);

        mCalendarButton.setNextFocusDownId(R.id.archive_date_from);
        setupNavigationDrawer();
        useUpNavigation = false;

        View headerBar = findViewById(R.id.headerbar);

        registerHeaderbar(headerBar);
        registerScrollingView(mResultsRecyclerView);

        // Setup
        setEmptyStateVisible(true);
        // These setup calls must come before the restore code below, which uses mSearchView and
        // mEndlessScrollListener.
        setupSearchView();
        setupCalendarButton();
        setupEndlessScroll();

        mTitles = getTitles();

        // A query passed in the starting intent; saved state overrides it when present.
        if (getIntent().hasExtra("extra_query")) {
            mQuery = getIntent().getStringExtra("extra_query");
        } else {
            mQuery = "";
        }

        // Both calendars use the Europe/Copenhagen zone, the same zone getTodayDate and the date
        // parsing in loadDefaultDates use.
        mFromCalendar = Calendar.getInstance();
        mFromCalendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        mToCalendar = Calendar.getInstance();
        mToCalendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        mNowMillis = nowCalendar.getTime().getTime();
        // Until the archive's minimum date is fetched, the From picker cannot go earlier than now.
        mMinDate = nowCalendar.getTime();

        // Tapping the overlay removes the popup and clears the reference, so the next
        // calendar-button click builds a fresh popup instead of only removing one.
        mToolTipRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTooltipView != null) {
                    mTooltipView.remove();
                    mTooltipView = null;
                }
            }
        });

        if (savedInstanceState != null) {
            mFromDate = savedInstanceState.getString(KEY_DATE_FROM, "");
            mToDate = savedInstanceState.getString(KEY_DATE_TO, "");
            mMinDateForCustomer = savedInstanceState.getString(KEY_MIN_DATE_FOR_CUSTOMER, "");
            mQuery = savedInstanceState.getString(KEY_SEARCH_QUERY, "");

            // Replays the calendar click to reopen the popup. mTooltipView is still null here, so
            // the click takes the build branch.
            if (savedInstanceState.getBoolean(KEY_POPUP_VISIBLE)) {
                mCalendarButton.performClick();
            }

            // The restored minimum date also becomes the starting day of the From calendar.
            if (savedInstanceState.containsKey(KEY_MIN_CALENDAR_DATE)) {
                mMinDate = (Date) savedInstanceState.getSerializable(KEY_MIN_CALENDAR_DATE);
                mFromCalendar.setTime(mMinDate);
            }

            // Results are saved only when at least one page was loaded, so this key also signals
            // that offsets and the total count were saved. The adapter is filled off the main
            // thread and attached in onPostExecute.
            if (savedInstanceState.containsKey(KEY_SEARCH_RESULTS)) {
                mNextOffset = savedInstanceState.getInt(KEY_NEXT_OFFSET);
                mAmountOfItems = savedInstanceState.getInt(KEY_AMOUNT_OF_ITEMS_TOTAL);
                setProgressVisible(true);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        mSearchResultSets = (ArrayList<SearchResultSet>) savedInstanceState.getSerializable(KEY_SEARCH_RESULTS);
                        mArchiveSearchAdapter = new ArchiveSearchAdapter(ArchiveSearchActivity.this);
                        for (SearchResultSet searchResultSet : mSearchResultSets) {
                            mArchiveSearchAdapter.addResultSet(searchResultSet);
                        }
                        // Gives the scroll listener the total count so it can detect when all
                        // items are loaded.
                        mEndlessScrollListener.setTotalItemCount(savedInstanceState.getInt(KEY_AMOUNT_OF_ITEMS_TOTAL));
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        mResultsRecyclerView.setAdapter(mArchiveSearchAdapter);
                        setEmptyStateVisible(false);
                        setProgressVisible(false);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // On a fresh start with an intent query, submitting through setQuery goes through
            // onQueryTextSubmit, so a query shorter than three characters shows a message instead
            // of searching.
            if (!TextUtils.isEmpty(mQuery)) {
                mSearchView.setQuery(mQuery, true);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handle search on another search.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // A new ACTION_SEARCH reaches the running instance here. setQuery is called without
            // submit, so the listener is not fired, and startSearch runs directly without the
            // three-character check.
            String query = intent.getStringExtra(SearchManager.QUERY);
            mSearchView.setQuery(query, false);
            mQuery = query;
            startSearch();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9001 is the request code used when LoginBuyActivity is started from the download task's
        // -1 branch. On RESULT_OK the same extras written there are read back to retry opening the
        // item.
        if (requestCode == 9001) {
            setProgressVisible(true);
            if (resultCode == Activity.RESULT_OK) {
                getDownloadManager();
                // If the "refid" extra is absent, articleRef is null, so the item opens in the
                // spread view at the given page; the page defaults to 1.
                openProvisional((ProvisionalItem) data.getSerializableExtra("catalog_id_key"), data.getStringExtra("refid"), data.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 1), (SearchResultSet) data.getSerializableExtra("com.velrotor.reader.search_result_set"));
            } else {
                // A cancelled or failed login only hides the progress bar shown above.
                setProgressVisible(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the date popup and returns focus to the search field.
        if (mPopupVisible) {
            mToolTipRelativeLayout.setVisibility(View.GONE);
            mPopupVisible = false;
            mSearchView.requestFocus();
        } else {
            super.onBackPressed();
            // Passing 0 for both animations leaves the screen without a transition.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Empty strings and a zero count are skipped, because onCreate reads them back with an
        // empty-string default and an int default of zero.
        if (!TextUtils.isEmpty(mFromDate)) {
            outState.putString(KEY_DATE_FROM, mFromDate);
        }
        if (!TextUtils.isEmpty(mToDate)) {
            outState.putString(KEY_DATE_TO, mToDate);
        }
        if (!TextUtils.isEmpty(mMinDateForCustomer)) {
            outState.putString(KEY_MIN_DATE_FOR_CUSTOMER, mMinDateForCustomer);
        }
        // The presence of this key is what makes onCreate restore the offsets and count and
        // rebuild the adapter.
        if (!mSearchResultSets.isEmpty()) {
            outState.putSerializable(KEY_SEARCH_RESULTS, mSearchResultSets);
        }
        if (!TextUtils.isEmpty(mQuery)) {
            outState.putString(KEY_SEARCH_QUERY, mQuery);
        }
        if (mAmountOfItems > 0) {
            outState.putInt(KEY_AMOUNT_OF_ITEMS_TOTAL, mAmountOfItems);
        }
        if (mMinDate != null) {
            outState.putSerializable(KEY_MIN_CALENDAR_DATE, mMinDate);
        }

        // The offset and the popup flag are always written, even when they are zero or false.
        outState.putInt(KEY_NEXT_OFFSET, mNextOffset);
        outState.putBoolean(KEY_POPUP_VISIBLE, mPopupVisible);
    }

    @Override
    protected void onDestroy() {
        // cancel(false) lets a running parse finish, but a cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so the first-page callback does not touch the destroyed
        // screen.
        if (mSearchTask != null) {
            mSearchTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public void setProgressVisible(boolean visible) {
        mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Besides toggling the layout, records the flag that canScrollVertically reads.
     */
    public void setEmptyStateVisible(boolean visible) {
        findViewById(R.id.search_empty_state_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
        mEmptyStateShown = visible;
    }

    /**
     * Called when the tooltip view goes away; hides the overlay and clears the popup flag that
     * onBackPressed and onSaveInstanceState read.
     */
    @Override
    public void onToolTipViewGone() {
        mToolTipRelativeLayout.setVisibility(View.GONE);
        mPopupVisible = false;
    }

    /**
     * Formats the current instant as yyyy-MM-dd in Europe/Copenhagen rather than in the device
     * zone. With a device clock at 23:30 UTC the result is already the next day, since that zone
     * is one or two hours ahead.
     */
    private String getTodayDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        Date date = calendar.getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        return df.format(date);
    }

    /**
     * Display pattern shared by the picker text, the field hints and the conversions in
     * buildSearchUrl and loadDefaultDates.
     */
    private String getDateFormatPattern() {
        return appResources.getString(R.string.archive_datepicker_date_format);
    }

    /**
     * Fills the url_search template with common parameters, the encoded query, the date range, the
     * offset, the titles and the language.
     */
    private String buildSearchUrl(final int offset) {
        String encodedQuery = Uri.encode(mQuery.trim());
        // The customer and catalog placeholders are always filled with empty strings.
        String customer = "";
        String catalog = "";
        String language = StringHelper.getLanguage();

        // The To date is the user's choice converted from the display pattern to yyyy-MM-dd, or
        // today in Europe/Copenhagen when none was picked.
        String toDate;
        if (mToDate.length() > 0) {
            toDate = DateHelper.convert(mToDate, getDateFormatPattern(), "yyyy-MM-dd");
        } else {
            toDate = getTodayDate();
        }

        String fromDate;
        // Precedence for the From date: a positive archive_search_from_date_limit resource wins
        // and ignores the user's choice, since the limit is passed with the current time to
        // DateHelper.getPastDate. Next comes the user's From date, and otherwise the archive
        // minimum date.
        Integer fromDateLimit = appResources.getInteger(R.integer.archive_search_from_date_limit);
        if (fromDateLimit > 0) {
            fromDate = DateHelper.getPastDate(new Date(), fromDateLimit);
        } else if (mFromDate.length() > 0) {
            fromDate = DateHelper.convert(mFromDate, getDateFormatPattern(), "yyyy-MM-dd");
        } else {
            fromDate = DateHelper.convert(mMinDateForCustomer, getDateFormatPattern(), "yyyy-MM-dd");
        }

        Replace replace = Replace.of(appResources.getString(R.string.url_search));

        URLHelper.addCommonParameters(replace);
        replace.put("QUERY", encodedQuery);
        replace.put("DATE_FROM", fromDate);
        replace.put("DATE_TO", toDate);
        replace.put("CUSTOMER", customer);
        replace.put("CATALOG", catalog);
        replace.put("OFFSET", offset);
        // Titles are comma-joined and then encoded, so {"A","B"} becomes "A%2CB" in the URL.
        replace.put("TITLES", Uri.encode(StringHelper.join(mTitles, ",")));
        replace.put("LANGUAGE", language);

        return replace.getResult().toString();
    }

    /**
     * Starts a new query from the first page.
     */
    private void startSearch() {
        setProgressVisible(true);

        // Both offsets reset to 0. Because they are equal, onLoadMore does nothing until the first
        // page returns a different next offset.
        mCurrentOffset = 0;
        mNextOffset = 0;

        String url = buildSearchUrl(mCurrentOffset);
        L.debug(TAG, "Searching url: " + url);

        // Cancelling the previous first-page task keeps a stale result from replacing the adapter
        // for the new query.
        if (mSearchTask != null) {
            mSearchTask.cancel(false);
        }

        mSearchTask = new ArchiveSearchParser(url) {
            @Override
            protected void onPostExecute(ArchiveSearchResultSet resultSet) {
                super.onPostExecute(resultSet);
                if (!isCancelled()) {
                    if (resultSet != null) {
                        resultSet.setQuery(mQuery);
                        // The next offset from the server drives paging; a negative value ends it.
                        mNextOffset = resultSet.getNextOffset();
                        mAmountOfItems = resultSet.getTotalCount();
                        mEndlessScrollListener.setTotalItemCount(mAmountOfItems);

                        // Shows the total hit count from the first page in a snackbar.
                        String searchResultText = Application.getAppResources().getFormattedString(R.string.search_results, new Object[]{mAmountOfItems});
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.main_content), searchResultText, Snackbar.LENGTH_LONG);
                        snackbar.show();

                        // A fresh list and a fresh adapter discard every page from the previous
                        // query.
                        mSearchResultSets = new ArrayList<>();
                        mSearchResultSets.add(resultSet);

                        mArchiveSearchAdapter = new ArchiveSearchAdapter(ArchiveSearchActivity.this);
                        mArchiveSearchAdapter.addResultSet(resultSet);
                        mResultsRecyclerView.setAdapter(mArchiveSearchAdapter);
                    } else {
                        // When the result is null, an error is shown; the progress bar, keyboard,
                        // popup and empty state are still handled below.
                        showError();
                    }
                    setProgressVisible(false);
                    // Reports the search with the current value of mAmountOfItems.
                    TrackingUtilities.instance.trackSearch(null, mQuery, AbstractTracker.Action.Archive, mAmountOfItems);
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

                    if (mTooltipView != null) {
                        mTooltipView.remove();
                        mTooltipView = null;
                    }
                    // The empty state is hidden after every completed first-page search, which
                    // also re-enables scrolling.
                    setEmptyStateVisible(false);
                }
            }
        };
        mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupSearchView() {
        mSearchView = (SearchView) findViewById(R.id.archive_search_view);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Binds the view to this activity's searchable configuration from the search service.
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
        mSearchView.setSearchableInfo(searchableInfo);
        mSearchView.setIconifiedByDefault(false);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries shorter than three characters only show the watermark message: "ab" is
                // refused and "abc" searches. Returning true marks the submit as handled in both
                // cases.
                if (query.length() < 3) {
                    showMessage(appResources.getString(R.string.empty_search_watermark_text));
                } else {
                    mQuery = query;
                    startSearch();
                    mSearchView.clearFocus();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Returning false leaves typing to the view's default handling.
                return false;
            }
        });

        mSearchView.requestFocus();
    }

    private void setupCalendarButton() {
        mCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The button toggles the popup: an existing tooltip is removed; otherwise a new
                // one is inflated and anchored to the button.
                mPopupVisible = true;
                mToolTipRelativeLayout.setVisibility(View.VISIBLE);
                if (mTooltipView != null) {
                    mTooltipView.remove();
                    mTooltipView = null;
                } else {
                    // Inflated without a parent, because the ToolTip wraps it as its content view.
                    View popUpView = LayoutInflater.from(view.getContext()).inflate(R.layout.archive_search_popup_placeholder, null);
                    final ToolTip toolTip = new ToolTip();
                    toolTip.setContentView(popUpView);
                    toolTip.applyDefaultStyle();
                    toolTip.setColor(getResources().getColor(R.color.white));
                    toolTip.setAnimationType(ToolTip.AnimationType.FROM_TOP);
                    mTooltipView = mToolTipRelativeLayout.showToolTipForView(toolTip, findViewById(R.id.archive_search_calendar_button), ArchiveSearchActivity.this);
                    // Clicking the tooltip clears the reference, so the next button click builds a
                    // new popup.
                    mTooltipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                        @Override
                        public void onToolTipViewClicked(ToolTipView toolTipView) {
                            mTooltipView = null;
                        }
                    });
                    // The date fields live inside the popup, so they can only be wired after it is
                    // inflated; this runs again for each new popup.
                    initDateViews(popUpView);
                }
            }
        });
    }

    /**
     * Returns the device zone's offset minus the Europe/Copenhagen offset at the current time, in
     * milliseconds. For a device on UTC while Copenhagen is at +1h, this is 0 - 3,600,000 =
     * -3,600,000.
     */
    private long getTimeZoneOffsetDifference() {
        long millis = System.currentTimeMillis();
        TimeZone libTimeZone = TimeZone.getTimeZone("Europe/Copenhagen");
        int tzOffsetLib = libTimeZone.getOffset(millis);
        TimeZone defaultTimeZone = TimeZone.getDefault();
        int tzOffsetDefault = defaultTimeZone.getOffset(millis);
        return tzOffsetDefault - tzOffsetLib;
    }

    /**
     * Connects the popup's date fields, clear buttons and pickers to the activity state.
     */
    private void initDateViews(final View view) {
        mFromDateView = (TextView) view.findViewById(R.id.archive_date_from);
        mToDateView = (TextView) view.findViewById(R.id.archive_date_to);
        mClearFromDateButton = (ImageButton) view.findViewById(R.id.archive_clear_date_from);
        mClearToDateButton = (ImageButton) view.findViewById(R.id.archive_clear_date_to);

        final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.archive_search_popup_spinner);
        final GridLayout hiddenLayout = (GridLayout) view.findViewById(R.id.archive_search_hidden_layout);
        // The spinner shows and the form stays hidden until loadDefaultDates has a minimum date.
        spinner.setVisibility(View.VISIBLE);

        loadDefaultDates(spinner, hiddenLayout);

        // Dates chosen in an earlier popup are shown again with their clear buttons.
        if (mFromDate.length() > 0) {
            mFromDateView.setText(mFromDate);
            mClearFromDateButton.setVisibility(View.VISIBLE);
        }

        if (mToDate.length() > 0) {
            mToDateView.setText(mToDate);
            mClearToDateButton.setVisibility(View.VISIBLE);
        }

        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        // Refreshing the current time each time a popup opens keeps the To picker's upper bound
        // current.
        mNowMillis = nowCalendar.getTime().getTime();
        // Picked days are formatted with the display pattern and the device locale. That text
        // becomes mFromDate or mToDate, which buildSearchUrl parses back with the same pattern.
        final SimpleDateFormat format = new SimpleDateFormat(getDateFormatPattern(), Locale.getDefault());

        mFromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                createFromDatePicker(format).show();
            }
        });

        mToDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                createToDatePicker(format).show();
            }
        });

        mClearFromDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing resets only the text and the field. The calendar keeps the old day, so
                // the picker reopens there and it still bounds the other picker.
                mFromDateView.setText("");
                mFromDate = "";
                mClearFromDateButton.setVisibility(View.INVISIBLE);
            }
        });

        mClearToDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mToDateView.setText("");
                mToDate = "";
                mClearToDateButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Builds a picker that opens on mFromCalendar and is bounded by mMinDate below and mToCalendar
     * above.
     */
    private DatePickerDialog createFromDatePicker(final SimpleDateFormat format) {
        final DatePickerDialog datePickerDialogFrom = new DatePickerDialog(ArchiveSearchActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picked day is set at midnight before it is compared with the picker's
                // bounds.
                mFromCalendar.set(year, month, dayOfMonth, 0, 0, 0);
                // Days outside the bounds show a toast and leave mFromDate and the text unchanged,
                // although mFromCalendar has already moved to the picked day.
                if (view.getMaxDate() >= mFromCalendar.getTime().getTime() && view.getMinDate() <= mFromCalendar.getTime().getTime()) {
                    mFromDateView.setText(format.format(mFromCalendar.getTime()));
                    mClearFromDateButton.setVisibility(View.VISIBLE);
                    mFromDate = mFromDateView.getText().toString();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.invalid_date_selected, Toast.LENGTH_LONG).show();
                }
            }
        }, mFromCalendar.get(Calendar.YEAR), mFromCalendar.get(Calendar.MONTH), mFromCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialogFrom.getDatePicker().setMinDate(mMinDate.getTime());
        datePickerDialogFrom.getDatePicker().setMaxDate(mToCalendar.getTime().getTime());
        return datePickerDialogFrom;
    }

    /**
     * Builds a picker that opens on mToCalendar; its lower bound is the From day, so the To date
     * cannot precede it.
     */
    private DatePickerDialog createToDatePicker(final SimpleDateFormat format) {
        final DatePickerDialog datePickerDialogTo = new DatePickerDialog(ArchiveSearchActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mToCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                if (view.getMinDate() <= mToCalendar.getTime().getTime() && view.getMaxDate() >= mToCalendar.getTime().getTime()) {
                    mToDateView.setText(format.format(mToCalendar.getTime()));
                    mClearToDateButton.setVisibility(View.VISIBLE);
                    mToDate = mToDateView.getText().toString();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.invalid_date_selected, Toast.LENGTH_LONG).show();
                }
            }
        }, mToCalendar.get(Calendar.YEAR), mToCalendar.get(Calendar.MONTH), mToCalendar.get(Calendar.DAY_OF_MONTH));

        // Both bounds are shifted by the zone difference. With a difference of -3,600,000, the
        // maximum becomes mNowMillis plus one hour.
        long tzOffsetDiff = getTimeZoneOffsetDifference();

        datePickerDialogTo.getDatePicker().setMinDate(mFromCalendar.getTime().getTime() - tzOffsetDiff);
        datePickerDialogTo.getDatePicker().setMaxDate(mNowMillis - tzOffsetDiff);
        return datePickerDialogTo;
    }

    /**
     * Precedence: the intent's extra_titles, then the comma-split archive_search_titles resource,
     * then UserConfig.getTitles. Splitting keeps spaces, so "A, B" gives "A" and " B".
     */
    private String[] getTitles() {
        String[] titles;
        if (getIntent().hasExtra("extra_titles")) {
            titles = getIntent().getStringArrayExtra("extra_titles");
        } else {
            String titlesString = Application.getAppResources().getString(R.string.archive_search_titles);
            if (titlesString.length() > 0) {
                titles = titlesString.split(",");
            } else {
                titles = UserConfig.getTitles();
            }
        }
        return titles;
    }

    /**
     * The archive date range is fetched only while mMinDateForCustomer is empty; afterwards the
     * cached or restored value is used, and the form is shown at once.
     */
    private void loadDefaultDates(final ProgressBar spinner, final GridLayout hiddenLayout) {
        if (TextUtils.isEmpty(mMinDateForCustomer)) {
            new GetDatesFromTitles(mTitles) {
                @Override
                protected void onPostExecute(Pair<String, String> stringStringPair) {
                    super.onPostExecute(stringStringPair);
                    // The minimum date arrives as yyyy-MM-dd and is converted to the display
                    // pattern for the From hint and for buildSearchUrl's fallback.
                    mMinDateForCustomer = DateHelper.convert(stringStringPair.first, "yyyy-MM-dd", getDateFormatPattern());
                    mFromDateView.setHint(mMinDateForCustomer);
                    spinner.setVisibility(View.GONE);
                    hiddenLayout.setVisibility(View.VISIBLE);
                    try {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        df.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
                        // The same minimum date is parsed in Europe/Copenhagen to become the From
                        // picker's lower bound and starting day. After a failed fetch, the empty
                        // string fails to parse, the error is logged, and mMinDate keeps its
                        // value.
                        mMinDate = df.parse(stringStringPair.first);
                        mFromCalendar.setTime(mMinDate);
                    } catch (ParseException e) {
                        L.error(TAG, e.getMessage(), e);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            spinner.setVisibility(View.GONE);
            mFromDateView.setHint(mMinDateForCustomer);
            hiddenLayout.setVisibility(View.VISIBLE);
        }

        // The To hint always shows today in the display pattern.
        mToDateView.setHint(DateHelper.convert(getTodayDate(), "yyyy-MM-dd", getDateFormatPattern()));
    }

    /**
     * Static, so the task holds no reference to the activity; the anonymous subclass in
     * loadDefaultDates does hold one.
     */
    public static class GetDatesFromTitles extends AsyncTask<Void, Void, Pair<String, String>> {

        private String[] mTitles;

        public GetDatesFromTitles(String[] titles) {
            mTitles = titles;
        }

        @Override
        protected Pair<String, String> doInBackground(Void... params) {
            // Locking on the class lets at most one date-range fetch run at a time across all
            // instances.
            synchronized (GetDatesFromTitles.class) {
                Pair<String, String> pair = fetchDateRange(StringHelper.join(mTitles, ","));
                return new Pair<>(pair.first, pair.second);
            }
        }

        /**
         * Requests the url_date_interval template for the given titles and reads
         * aggregates.min_date and aggregates.max_date from the JSON body.
         */
        private Pair<String, String> fetchDateRange(String titles) {
            Replace replace = Replace.of(Application.getAppResources().getString(R.string.url_date_interval));

            URLHelper.addCommonParameters(replace);

            replace.put("TITLES", Uri.encode(titles));
            String url = replace.getResult().toString();
            L.debug(TAG, "Get dates: " + url);
            String string = "";

            OkHttpClient client = OkHttpFactory.INSTANCE.getClient();

            // Accepts a cached response up to one hour old, and one up to an hour stale beyond
            // that.
            CacheControl.Builder cacheBuilder = new CacheControl.Builder();
            cacheBuilder.maxAge(1, TimeUnit.HOURS);
            cacheBuilder.maxStale(1, TimeUnit.HOURS);

            CacheControl cacheControl = cacheBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.cacheControl(cacheControl);
            requestBuilder.url(url);
            Request request = requestBuilder.build();
            Response response = null;

            String minDate = "";
            String maxDate = "";
            try {
                response = client.newCall(request).execute();
                // A non-2xx status is turned into an IOException, so it is handled by the same
                // catch and leaves both dates empty.
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }
                string = response.body().string();
                JSONObject jsonObject = new JSONObject(string);
                // A missing "aggregates" object throws JSONException, while a missing date key
                // only yields an empty string from optString.
                jsonObject = jsonObject.getJSONObject("aggregates");
                minDate = jsonObject.optString("min_date");
                maxDate = jsonObject.optString("max_date");
                L.debug(TAG, "Min date is " + minDate);
                L.debug(TAG, "Max date is " + maxDate);

            } catch (IOException exception) {
                L.error(TAG, "IOException: " + exception.getMessage(), exception);
            } catch (JSONException exception) {
                L.error(TAG, "JSONException: " + exception.getMessage() + "\n" + string, exception);
            } finally {
                // The response is closed whether parsing succeeded or not.
                Utils.closeQuietly(response);
            }

            // On any caught failure both values are empty strings.
            return new Pair<>(minDate, maxDate);
        }
    }

    private void setupEndlessScroll() {

        // The layout manager refuses vertical scrolling while the empty state is visible.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext()) {
            @Override
            public boolean canScrollVertically() {
                return !mEmptyStateShown && super.canScrollVertically();
            }
        };

        mResultsRecyclerView.setLayoutManager(linearLayoutManager);

        mEndlessScrollListener = new EndlessScrollListenerWithItemCount(linearLayoutManager) {
            @Override
            public void onAllItemsLoaded() {
                // Called by the listener once its total item count is reached; marks the adapter
                // as complete.
                mArchiveSearchAdapter.setAllItemsLoaded(true);
            }

            @Override
            public void onLoadMore() {
                // Blocks duplicate requests. If the first page reports a next offset of 20, the
                // first call requests offset 20 and sets mCurrentOffset to 20, and later calls
                // return here until the reply moves mNextOffset.
                if (mNextOffset == mCurrentOffset) {
                    return;
                }
                // A negative next offset means the server has no further pages.
                if (mNextOffset < 0) {
                    mArchiveSearchAdapter.setAllItemsLoaded(true);
                    return;
                }

                mArchiveSearchAdapter.setAllItemsLoaded(false);

                mCurrentOffset = mNextOffset;

                String url = buildSearchUrl(mCurrentOffset);

                ArchiveSearchParser task = new ArchiveSearchParser(url) {
                    @Override
                    protected void onPostExecute(ArchiveSearchResultSet resultSet) {
                        if (resultSet != null) {
                            int offset = resultSet.getNextOffset();
                            // A page with results is appended to both the saved list and the
                            // adapter, and the next offset advances.
                            if (resultSet.getResults().size() > 0) {
                                mNextOffset = offset;
                                mSearchResultSets.add(resultSet);
                                mArchiveSearchAdapter.addResultSet(resultSet);
                                mArchiveSearchAdapter.notifyDataSetChanged();
                            } else if (offset > 0 && offset != mNextOffset) {
                                mNextOffset = offset;
                                onLoadMore();
                            }
                        } else {
                            showError();
                        }
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
        // Registers the listener that drives onLoadMore as the list scrolls.
        mResultsRecyclerView.setOnScrollListener(mEndlessScrollListener);
    }

    /**
     * Opens an archive item once the network allows it. A network type other than 0, or the stored
     * download_on_mobile_network preference, lets the download start at once. Every branch that
     * does not proceed hides the progress bar.
     */
    public void openProvisional(final ProvisionalItem provisionalItem, final String articleRef, final int pageToOpen, final SearchResultSet searchResultSet) {
        L.debug(TAG, "Opening provisional " + provisionalItem.getCatalog());
        if (NetworksUtility.isNetworkAvailable()) {
            boolean downloadOverMobileNetwork = ReaderPreferenceUtilities.getBoolean("download_on_mobile_network", false);

            if (NetworksUtility.getNetworkType() != 0 || downloadOverMobileNetwork) {
                downloadAndOpen(provisionalItem, articleRef, pageToOpen, searchResultSet);
            } else {
                // The confirmation dialog appears unless see_mobile_network_dialog was stored as
                // false; in that case only a toast is shown.
                if (ReaderPreferenceUtilities.getBoolean("see_mobile_network_dialog", true)) {
                    showMobileNetworkDialog(provisionalItem, articleRef, pageToOpen, searchResultSet);
                } else {
                    Toast.makeText(this, R.string.download_not_start_on_mobile_network, Toast.LENGTH_SHORT).show();
                    setProgressVisible(false);
                }
            }
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            setProgressVisible(false);
        }
    }

    /**
     * OK downloads once, Always also stores download_on_mobile_network so later calls skip this
     * dialog, and Cancel only hides the progress bar.
     */
    private void showMobileNetworkDialog(final ProvisionalItem provisionalItem, final String articleRef, final int pageToOpen, final SearchResultSet searchResultSet) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_error_24dp)
                .setTitle(R.string.allow_download_question)
                .setMessage(R.string.warning_download_on_mobile_network)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        downloadAndOpen(provisionalItem, articleRef, pageToOpen, searchResultSet);
                    }
                })
                .setNeutralButton(R.string.always, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ReaderPreferenceUtilities.putBoolean("download_on_mobile_network", true);
                        downloadAndOpen(provisionalItem, articleRef, pageToOpen, searchResultSet);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setProgressVisible(false);
                    }
                })
                .show();
    }

    /**
     * The background step returns a status: 0 for a complete local catalog, 1 for a download
     * started or resumed, -1 when authentication fails or returns an error, -2 on an IOException,
     * and -3 when the download could not start or resume. onPostExecute acts on 0, 1 and -1.
     */
    private void downloadAndOpen(final ProvisionalItem provisionalItem, final String articleRef, final int pageToOpen, final SearchResultSet searchResultSet) {
        AsyncTask<Void, Void, Integer> downloadTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // A catalog record stored locally decides between opening, continuing and a first
                // download.
                AbstractCatalogData getCatalog = DatabaseHelper.getInstance().getCatalog(provisionalItem.getCustomer(), provisionalItem.getCatalog());
                if (getCatalog != null) {
                    if (getCatalog.isComplete()) { // Catalog is ready to be opened
                        return 0;
                    } else { // Catalog exists but not downloaded yet
                        return downloadExisting(provisionalItem);
                    }
                } else { // Catalog does not exist, we need to start from the beginning
                    DownloadManager downloadManager = new DownloadManager();
                    try {
                        // A first download needs a successful authentication; a null response or
                        // one carrying an error leads to the login screen.
                        AuthenticateResponse authenticateResponse = Authenticate.authenticate(provisionalItem.getCustomer(), provisionalItem.getCatalog());
                        if (authenticateResponse == null
                                || authenticateResponse.getError() != null) {
                            return -1; // Failed to get access. Do a login with passWord.
                        } else {
                            boolean started = downloadManager.startProvisionalDownload(provisionalItem, false, true);
                            if (started) {
                                return 1; // Download started
                            } else {
                                return -3; // Download error. Something went wrong while starting the download.
                            }
                        }
                    } catch (IOException e) {
                        L.error(TAG, e.getMessage(), e);
                        return -2; // Network error. Most likely due to network problems.
                    }
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == 1 || result == 0) {
                    // Loading catalog object.
                    final Catalog catalog = DatabaseHelper.getInstance().getCatalog(provisionalItem.getCustomer(), provisionalItem.getCatalog());
                    if (catalog != null) {
                        // An article reference opens that article in DynamicArticleActivity;
                        // otherwise the catalog opens in SpreadActivity at pageToOpen with the
                        // search result set.
                        if (articleRef != null) {
                            Intent intent = new Intent(ArchiveSearchActivity.this, DynamicArticleActivity.class);
                            intent.putExtra("extra_customer", provisionalItem.getCustomer());
                            intent.putExtra("extra_catalog_id", provisionalItem.getCatalog());
                            intent.putExtra("extra_type", 1);
                            intent.putExtra("extra_article_ref", articleRef);
                            intent.putExtra("tagging_source", "Archive search");

                            setProgressVisible(false);
                            startActivity(intent);
                        } else {
                            SpreadActivity.open(ArchiveSearchActivity.this, catalog, pageToOpen, searchResultSet);
                            setProgressVisible(false);
                        }
                    }
                } else if (result == -1) { // Stop progress circle, start Login dialog.
                    setProgressVisible(false);
                    // The login screen gets the same item, page, result set and optional
                    // reference, which onActivityResult reads back to retry opening.
                    Intent loginBuyIntent = new Intent(ArchiveSearchActivity.this, LoginBuyActivity.class);
                    loginBuyIntent.putExtra("catalog_id_key", provisionalItem);
                    loginBuyIntent.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", pageToOpen);
                    loginBuyIntent.putExtra("com.velrotor.reader.search_result_set", searchResultSet);
                    if (articleRef != null) {
                        loginBuyIntent.putExtra("refid", articleRef);
                    }

                    startActivityForResult(loginBuyIntent, 9001);
                }
            }

            // Restarts a stalled download or resumes an active one, returning the same status
            // codes as the outer method.
            private Integer downloadExisting(ProvisionalItem provisionalItem) {
                DownloadManager downloadManager = new DownloadManager();

                // Check if we are actually downloading the catalog in that case we could
                // just continue or restart the download process (we get a 200 response if not downloaded)
                DownloadInfo di = downloadManager.getDownloadInfo(provisionalItem.getCustomer(), provisionalItem.getCatalog());
                if (di == null || di.statusCode == 200) { // Catalog exists but not downloaded yet, so the download must have failed -> Restart it

                    try {
                        AuthenticateResponse p = Authenticate.authenticate(provisionalItem.getCustomer(), provisionalItem.getCatalog());
                        if (p ==  null
                                || p.getError() != null) {
                            return -1;
                        } else {
                            boolean started = downloadManager.startProvisionalDownload(provisionalItem, false, true);
                            if (started) {
                                return  1;
                            } else {
                                return  -3;
                            }
                        }
                    } catch (IOException e) {
                        L.error(TAG, e.getMessage(), e);
                        return  -2;
                    }
                } else {
                    // The resume path does not authenticate again; it returns 1 or -3 from
                    // resumeDownload's result.
                    boolean resumed = downloadManager.resumeDownload(provisionalItem);
                    if (resumed) {
                        return 1;
                    } else {
                        return -3;
                    }
                }
            }

        };

        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Key that identifies this screen's entry in the navigation drawer.
     */
    @Override
    protected String getNavigationDrawerItemKey() {
        return "nav_drawer_item_archive_search";
    }
}
