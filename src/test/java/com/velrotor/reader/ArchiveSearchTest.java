/*
 * Drives the archive search screen under Robolectric. It checks that a query passed in the
 * starting intent lists hits, and that tapping a hit opens SpreadActivity at that hit's page. It
 * also checks that short queries are refused, that results page in on scroll even after a
 * recreate, and that a picked date range narrows the hits. Each test calls open first, which sets
 * controller, activity and results; search, card and pickDate then read those fields, so they must
 * be read again after a recreate. The default time zone is switched before each test and restored
 * after, so the dates shown do not depend on the machine.
 */
package com.velrotor.reader;

import static com.velrotor.reader.ui.LibraryFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.adapters.ArchiveSearchAdapter;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.ui.LibraryFixture;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArchiveSearchTest {
  /**
   * Read when the test object is built, before setUp changes the default, so tearDown can restore
   * the machine's own zone; without it, later tests in the same JVM would run under the switched
   * zone.
   */
  private final TimeZone timeZone = TimeZone.getDefault();
  private ActivityController<ArchiveSearchActivity> controller;
  private ArchiveSearchActivity activity;
  private RecyclerView results;

  @Before
  public void setUp() throws Exception {
    // a reader in Denmark, where the archive's dates are kept
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
    LibraryFixture.setUp();
  }

  @After
  public void tearDown() {
    TimeZone.setDefault(timeZone);
  }

  /**
   * setup() creates, starts and resumes the activity before its views are looked up, so the fields
   * below point at laid-out views.
   */
  private void open(Intent intent) throws Exception {
    controller = Robolectric.buildActivity(ArchiveSearchActivity.class, intent).setup();
    activity = controller.get();
    results = activity.findViewById(R.id.archive_recycler_view);
  }

  /**
   * The adapter in place before the query is remembered so the wait needs a different adapter with
   * at least one child; a list left by an earlier search cannot satisfy it. The query therefore
   * has to produce hits, or the wait never succeeds.
   */
  private void search(String query) throws Exception {
    RecyclerView.Adapter<?> previous = results.getAdapter();
    ((SearchView) activity.findViewById(R.id.archive_search_view)).setQuery(query, true);
    waitFor(() -> results.getAdapter() != previous && results.getChildCount() > 0);
  }

  private String card(int position, int id) throws Exception {
    // RecyclerView binds holders only near the viewport, so an off-screen position has no holder
    // until the scroll is laid out; the wait covers that before the text of the given view id is
    // read.
    results.scrollToPosition(position);
    waitFor(() -> results.findViewHolderForAdapterPosition(position) != null);
    return ((TextView) results.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
  }

  @Test
  public void listsTheHitsOfBothIssuesAndOpensOneAtItsPage() throws Exception {
    open(new Intent().putExtra("extra_query", "council"));
    // No query is typed here: the activity searches for the extra_query value on start.
    waitFor(() -> results.getAdapter() != null && results.getChildCount() > 0);
    assertEquals(2, results.getAdapter().getItemCount());
    assertEquals("Cyclists demand safer lanes", card(0, R.id.archive_search_title));
    assertEquals("Council approves new school", card(1, R.id.archive_search_title));

    results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.archive_search_cardview).performClick();
    // The click may first raise a confirmation dialog or go straight to the reader, so the wait
    // accepts either; the positive button is pressed only if a dialog appeared.
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(activity).peekNextStartedActivity() != null);
    AlertDialog mobileNetwork = ShadowAlertDialog.getLatestAlertDialog();
    if (mobileNetwork != null) {
      mobileNetwork.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent spread = shadowOf(activity).getNextStartedActivity();
    assertEquals(SpreadActivity.class.getName(), spread.getComponent().getClassName());
    // The reader gets the hit's page and the whole result set, so the query and the first hit's
    // article id travel with the intent.
    assertEquals(3, spread.getIntExtra(SpreadActivity.EXTRA_PAGE, 0));
    SearchResultSet hits = (SearchResultSet) spread.getSerializableExtra(SpreadActivity.EXTRA_SEARCH_RESULT_SET);
    assertEquals("council", hits.getQuery());
    assertEquals(1013, hits.getResults().get(0).getArticleId());
  }

  @Test
  public void refusesShortQueriesPagesOnScrollAndKeepsToTheDateRange() throws Exception {
    open(new Intent());
    ((SearchView) activity.findViewById(R.id.archive_search_view)).setQuery("ab", true);
    waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals(activity.getString(R.string.empty_search_watermark_text), ShadowToast.getTextOfLatestToast());
    assertNull(results.getAdapter());

    // 19 hits, 10 a page: bringing the end of the list into view loads the rest
    search("the");
    assertEquals(10, results.getAdapter().getItemCount());
    // the device turns: the hits stay, and the end of the list still loads the rest
    controller.recreate();
    // recreate replaces the activity and its views, so the fields set by open still point at the
    // destroyed ones and are read again.
    activity = controller.get();
    results = activity.findViewById(R.id.archive_recycler_view);
    waitFor(() -> results.getAdapter() != null && results.getChildCount() > 0);
    assertEquals(10, results.getAdapter().getItemCount());
    results.scrollToPosition(9);
    // Reaching row 9, the last of the first page, loads the next one: 10 hits plus 9 more plus a
    // loading row gives 20, which passes the wait.
    waitFor(() -> results.getAdapter().getItemCount() > 19);
    // the loading row under the new page goes once the end of all 19 is reached
    results.scrollToPosition(19);
    // Position 19 is that loading row; once it is reached the count drops back to exactly the 19
    // hits.
    waitFor(() -> results.getAdapter().getItemCount() == 19);
    assertEquals(19, results.getAdapter().getItemCount());

    activity.findViewById(R.id.archive_search_calendar_button).performClick();
    // The date fields sit in a layout the calendar button reveals, so the wait checks it is
    // visible before the fields are clicked.
    waitFor(() -> activity.findViewById(R.id.archive_search_hidden_layout) != null
        && activity.findViewById(R.id.archive_search_hidden_layout).getVisibility() == View.VISIBLE);
    pickDate(R.id.archive_date_from, 5);
    pickDate(R.id.archive_date_to, 7);
    search("the");
    assertEquals(7, results.getAdapter().getItemCount());
    // The cards run newest first, from the 7th down to the 6th; endsWith is used because the date
    // text starts with more than the day.
    assertTrue(card(0, R.id.archive_search_date).endsWith(" 7. May 2024"));
    assertTrue(card(6, R.id.archive_search_date).endsWith(" 6. May 2024"));
  }

  /**
   * Opens the picker behind the given field, sets a day of the month the tests use, confirms, and
   * waits until the field shows text, so the next search sees the chosen bound.
   */
  private void pickDate(int field, int dayOfMay) throws Exception {
    activity.findViewById(field).performClick();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateDate(2024, Calendar.MAY, dayOfMay);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> ((TextView) activity.findViewById(field)).length() > 0);
  }
}
