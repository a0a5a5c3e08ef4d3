/*
 * Tests bookmarking on a library with issue 1012 downloaded and the user logged out. Articles are
 * bookmarked from the article view's menu, then the bookmarks screen is checked for listing,
 * removal with undo, and syncing once signed in. The second test works on the database and
 * BookmarkUtility directly, following a bookmark's status through SYNCED and DELETE and reading
 * the server's list after each sync.
 */
package com.velrotor.reader.ui;

import static com.velrotor.reader.ui.LibraryFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.network.RequestsKt;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.utilities.BookmarkUtility;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

  @Before
  public void setUp() throws Exception {
    LibraryFixture.setUp();
    LibraryFixture.download("velrotor/101", 1012);
    // Logging out after the download makes each test start signed out, so syncing happens only
    // where a test signs in.
    User.logout();
  }

  /** Bookmarks the article from the article view's menu. */
  private static void bookmark(String refId) throws Exception {
    Intent intent = new Intent().putExtra("extra_customer", "velrotor").putExtra("extra_catalog_id", 1012)
        .putExtra("extra_type", 1).putExtra("extra_article_ref", refId);
    DynamicArticleActivity article = Robolectric.buildActivity(DynamicArticleActivity.class, intent).setup().get();
    waitFor(() -> ((ViewPager) article.findViewById(R.id.dynamic_article_pager)).getAdapter() != null);
    shadowOf(article).clickMenuItem(R.id.menu_article_bookmark);
  }

  /**
   * Reads the headlines of the laid-out child views only, not of every adapter item, which is why
   * the tests wait on the child count before reading titles.
   */
  private static List<String> titles(RecyclerView list) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      titles.add(((TextView) list.getChildAt(i).findViewById(R.id.bookmark_headline)).getText().toString());
    }
    return titles;
  }

  @Test
  public void listsRemovesWithUndoAndSyncsWithTheServer() throws Exception {
    bookmark("n1012-1");
    bookmark("n1012-3");
    ActivityController<BookmarksActivity> controller = Robolectric.buildActivity(BookmarksActivity.class).setup();
    RecyclerView list = controller.get().findViewById(R.id.bookmarks_recycler_view);
    waitFor(() -> list.getChildCount() == 2);
    assertEquals(2, list.getAdapter().getItemCount());
    assertTrue(titles(list).contains("Council approves new school"));

    // The index comes from the laid-out children, so it points at the child view showing that
    // card.
    int council = titles(list).indexOf("Council approves new school");
    // a quick second tap on the card being removed is no second removal
    View remove = list.getChildAt(council).findViewById(R.id.bookmark_button);
    remove.performClick();
    remove.performClick();
    // The two taps must leave one item, not zero; undo then brings the removed card back.
    waitFor(() -> list.getAdapter().getItemCount() == 1);
    controller.get().findViewById(R.id.undo_button).performClick();
    waitFor(() -> list.getChildCount() == 2);
    assertEquals(2, list.getAdapter().getItemCount());

    // removed for good once the screen is left
    list.getChildAt(titles(list).indexOf("Council approves new school")).findViewById(R.id.bookmark_button).performClick();
    // After pausing, only one bookmarked article is left in the database.
    controller.pause();
    waitFor(() -> DatabaseHelper.getInstance().getBookmarkedArticles().size() == 1);
    assertEquals(1, DatabaseHelper.getInstance().getBookmarkedArticles().size());

    // signed in, the list syncs: the server gets the library bookmark and gives its own from issue 1013
    assertTrue(Authenticate.authenticate("velrotor", 1012).isOk());
    // Resuming after the sign-in triggers the sync. The list then holds the kept library bookmark
    // and the server's one, and the server has n1012-3 but not the removed n1012-1.
    controller.resume();
    waitFor(() -> list.getChildCount() == 2);
    List<String> synced = titles(list);
    assertTrue(synced.toString(), synced.contains("Library extends opening hours") && synced.contains("Festival lineup announced"));
    String server = serverList(User.getUserId());
    assertTrue(server, server.contains("\"n1012-3\"") && !server.contains("\"n1012-1\""));
  }

  /**
   * Fills the sync URL template with the user id and an empty bookmark list, sends it, and returns
   * the response body as text; the tests only search it for quoted ref ids.
   */
  private static String serverList(String user) throws Exception {
    String url = Application.getAppResources().getString(R.string.url_bookmarks_sync).replace("[USER_ID]", user).replace("[BOOKMARKS]", "");
    return RequestsKt.bodyAsString(URLHelper.getResponse(url, false));
  }

  /**
   * result[0] marks that the callback ran and result[1] keeps the value it passed; an array is
   * used because the lambda can only capture effectively final variables. If the callback never
   * comes within waitFor's wait, the method returns false.
   */
  private static boolean sync() throws Exception {
    boolean[] result = {false, false};
    BookmarkUtility.syncBookmarks(synced -> {
      result[0] = true;
      result[1] = synced;
    });
    waitFor(() -> result[0]);
    return result[1];
  }

  @Test
  public void removedSyncedBookmarkIsVoidedOnTheServerAndNoSyncWithoutUser() throws Exception {
    DatabaseHelper db = DatabaseHelper.getInstance();
    // The bookmark row is inserted directly, so it has never been synced.
    db.insertContainer(new Bookmark("velrotor", 1012, 2, "n1012-2"));
    assertFalse("signed out: nothing to sync with", sync());

    // With a user id set, the sync goes through, marks the row SYNCED and sends its ref id to the
    // server.
    User.setUserId("1002");
    assertTrue(sync());
    assertEquals(Bookmark.BookmarkStatus.SYNCED, db.getBookmark("velrotor", 1012, 2, "n1012-2").getStatus());
    assertTrue(serverList("1002").contains("\"n1012-2\""));

    Article article = db.getBookmarkedArticles().get(0);
    // Removing a synced bookmark only marks its row DELETE and hides it from the bookmarked list;
    // the next sync deletes the row and drops it from the server's list.
    BookmarkUtility.removeBookmark(article, false);
    assertEquals(Bookmark.BookmarkStatus.DELETE, db.getBookmark("velrotor", 1012, 2, "n1012-2").getStatus());
    assertTrue(db.getBookmarkedArticles().isEmpty());
    assertTrue(sync());
    assertNull(db.getBookmark("velrotor", 1012, 2, "n1012-2"));
    assertFalse(serverList("1002").contains("\"n1012-2\""));
  }
}
