/*
 * Checks LibraryActivity on issues fetched through LibraryFixture from ContentServer. Before any
 * activity opens, setUp logs the subscriber in and downloads issues 1012 and 1013 of velrotor/101.
 * One test lists both issues, searches the full-text index, opens a hit as an article and leaves a
 * pending search. The other deletes an issue with its files and checks that the auto-delete sweep
 * run by the next download keeps the starred issue. catalog reads the database row, which is null
 * once an issue is gone.
 */
package com.velrotor.reader.ui;

import static com.velrotor.reader.ui.LibraryFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.librarycontent.LibraryViewHolder;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
  private LibraryActivity activity;
  private RecyclerView list;

  @Before
  public void setUp() throws Exception {
    LibraryFixture.setUp();
    LibraryFixture.download("velrotor/101", 1012);
    LibraryFixture.download("velrotor/101", 1013);
  }

  private void openLibrary() throws Exception {
    activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
    list = activity.findViewById(R.id.library_recycler_view);
    // The adapter is set and rows are laid out asynchronously, so both are awaited before any row
    // is read.
    waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
  }

  private static Catalog catalog(int id) {
    return DatabaseHelper.getInstance().getCatalog("velrotor", id);
  }

  @Test
  public void listsBothIssuesAndFindsAnArticleUnderItsIssue() throws Exception {
    openLibrary();
    assertEquals(2, list.getAdapter().getItemCount());
    // Row 0 holds 1013, so the newest issue comes first.
    assertEquals(catalog(1013).getCleanTitle(), ((TextView) list.getChildAt(0).findViewById(R.id.library_item_title)).getText().toString());

    // the full-text index is written in the background after the download
    waitFor(() -> !DatabaseHelper.getInstance().searchArticles("festival", null).isEmpty());
    SearchView searchView = activity.findViewById(R.id.search_button_library);
    searchView.setIconified(false);
    // The hits list appears only after the search view opens, so its id is looked up after the
    // wait.
    waitFor(() -> activity.findViewById(R.id.library_search_recycler_view) != null);
    searchView.setQuery("festival", false);
    RecyclerView hits = activity.findViewById(R.id.library_search_recycler_view);
    waitFor(() -> hits.getChildCount() == 1);

    View card = hits.getChildAt(0);
    assertEquals("Festival lineup announced", ((TextView) card.findViewById(R.id.library_search_headline)).getText().toString());
    assertEquals(catalog(1013).getDisplayTitle(), ((TextView) card.findViewById(R.id.library_catalog_title)).getText().toString());
    assertTrue("room for the issue header above the hit", hits.getLayoutManager().getTopDecorationHeight(card) > 0);

    card.findViewById(R.id.library_search_card).performClick();
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(DynamicArticleActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("n1013-2", opened.getStringExtra("extra_article_ref"));
    assertTrue(((ArrayList<?>) opened.getSerializableExtra("extra_highlights")).contains("festival"));

    // leaving a search before its hits come back shows the library again
    searchView.setQuery("council", false);
    // Back is pressed while the council search still runs. Once its task has finished, the state
    // must still be NORMAL, so late results do not put the library back into search.
    activity.onBackPressed();
    waitFor(() -> ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(activity, "searchTask").getStatus() == AsyncTask.Status.FINISHED);
    assertEquals(LibraryActivity.StateOfLibrary.NORMAL, activity.getState());
  }

  @Test
  public void deletingRemovesRowAndFilesAndAutoDeleteKeepsTheStarredIssue() throws Exception {
    // A third issue, 1011, makes three rows, so two remain after the deletion.
    LibraryFixture.download("velrotor/101", 1011);
    openLibrary();
    Catalog newest = catalog(1013);
    assertTrue(Storage.getInstance().getFile(newest.getPaperPath()).exists());

    ((LibraryViewHolder) list.findViewHolderForAdapterPosition(0)).frontPageOverlay.performLongClick();
    activity.findViewById(R.id.library_delete_icon).performClick();
    waitFor(() -> activity.getState() == LibraryActivity.StateOfLibrary.NORMAL);
    // The deletion is worked off by the download service, so the service runs before the test
    // waits for the row to go.
    LibraryFixture.runDownloadService();
    waitFor(() -> catalog(1013) == null);
    assertNull(catalog(1013));
    assertFalse(Storage.getInstance().getFile(newest.getPaperPath()).exists());
    assertEquals(2, list.getAdapter().getItemCount());

    // both left are older than the shortest period; the user stars 1011 with its lock button
    SQLiteDatabase database = ReflectionHelpers.getField(DatabaseHelper.getInstance(), "database");
    // Backdates every remaining issue by 10 days so both are older than a 7-day period.
    database.execSQL("UPDATE catalogs SET downloaded = DATETIME('now', 'localtime', '-10 day')");
    // Position 1 is the older issue, 1011, since the list is ordered newest first.
    RecyclerView.ViewHolder oldest = list.findViewHolderForAdapterPosition(1);
    oldest.itemView.findViewById(R.id.library_auto_delete_prevention).performClick();
    // Waits until listCatalogFiles of 1011 returns true after the click.
    waitFor(() -> catalog(1011).listCatalogFiles());
    // the next download first sweeps the issues past the period
    ReaderPreferenceUtilities.putString("auto_delete", "7");
    // With auto_delete at 7, downloading 3032 of velrotor/103 sweeps the 10-day-old 1012 and keeps
    // the starred 1011.
    LibraryFixture.download("velrotor/103", 3032);
    waitFor(() -> catalog(1012) == null);
    assertNull(catalog(1012));
    assertNotNull(catalog(1011));
  }
}
