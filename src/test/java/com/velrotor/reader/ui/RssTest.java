/*
 * Tests the RSS feed on ContentServer. One test covers the category tabs, ordered by each
 * category's newest item, and the item pages stored for reading offline. It then follows a tap on
 * an item into RssDetailActivity, where the pages load from storage and are marked read as the
 * pager reaches them. The other test shows that a feed URL answered with 404 deletes the cached
 * feed file.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velrotor.reader.R;
import com.velrotor.reader.adapters.RssPagerAdapter;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.fragments.RssDetailFragment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.stub.ContentServer;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RssTest {

  @Before
  public void setUp() throws Exception {
    ContentServer.start();
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
  }

  /**
   * Works like the login test's await, but takes a Callable, so the condition may throw. It polls
   * up to 200 times, idling the main looper and sleeping 50 ms, and gives up without failing.
   */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 200 && !condition.call(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String loaded(RssPagerAdapter adapter, int position) {
    // The detail pager's fragment at that position; the URL its WebView last loaded shows whether
    // the page came from storage.
    RssDetailFragment f = (RssDetailFragment) adapter.getRegisteredFragment(position);
    return shadowOf(f.getWebView()).getLastLoadedUrl();
  }

  @Test
  public void feedInCategoryTabsOpensStoredItemMarksItReadAndSwipes() throws Exception {
    RssActivity activity = Robolectric.buildActivity(RssActivity.class).setup().get();
    ViewPager tabs = activity.findViewById(R.id.rss_view_pager);
    waitFor(() -> tabs.getAdapter() != null && activity.findViewById(R.id.rss_content_recycler_view) != null);
    // categories in the order of the newest item of each
    assertEquals(3, tabs.getAdapter().getCount());
    assertEquals("Sport", tabs.getAdapter().getPageTitle(0));
    assertEquals("News", tabs.getAdapter().getPageTitle(1));
    assertEquals("Culture", tabs.getAdapter().getPageTitle(2));
    // the items' pages are stored for reading offline
    Storage storage = Storage.getInstance();
    // Pages are stored by background work, so the test waits for one of them before relying on
    // storage.
    waitFor(() -> storage.fileExists("rss/items/vn-0506-1.html"));

    tabs.setCurrentItem(1);
    RssFragmentAdapter tabAdapter = (RssFragmentAdapter) tabs.getAdapter();
    waitFor(() -> tabAdapter.getRegisteredFragment(1) != null);
    RecyclerView list = ((RssContentFragment) tabAdapter.getRegisteredFragment(1)).getRecyclerView();
    waitFor(() -> list.getChildCount() > 0);
    // The tab at index 1, "News", holds two items, with the newer headline first.
    assertEquals(2, list.getAdapter().getItemCount());
    assertEquals("Bridge traffic & ferries: what changes", ((TextView) list.getChildAt(0).findViewById(R.id.rss_headline)).getText().toString());

    list.getChildAt(0).performClick();
    // Tapping a row starts RssDetailActivity, which receives the tab's items in the
    // "extra_rss_list" extra.
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(RssDetailActivity.class.getName(), next.getComponent().getClassName());
    RssDetailActivity detail = Robolectric.buildActivity(RssDetailActivity.class, next).setup().get();
    ViewPager pager = detail.findViewById(R.id.rss_pager);
    RssPagerAdapter adapter = (RssPagerAdapter) pager.getAdapter();
    waitFor(() -> adapter.getRegisteredFragment(0) != null);
    assertEquals(0, pager.getCurrentItem());
    assertEquals("file://" + storage.getFile("rss/items/vn-0508-1.html").getAbsolutePath(), loaded(adapter, 0));
    @SuppressWarnings("unchecked")
    List<FullRSS> items = (List<FullRSS>) next.getSerializableExtra("extra_rss_list");
    // Marking an item read happens in the background. Only the item on screen is read; the second
    // one waits until the pager reaches it.
    waitFor(() -> items.get(0).isRead());
    assertTrue(items.get(0).isRead());
    assertFalse(items.get(1).isRead());

    pager.setCurrentItem(1);
    waitFor(() -> items.get(1).isRead());
    assertEquals("file://" + storage.getFile("rss/items/vn-0506-1.html").getAbsolutePath(), loaded(adapter, 1));
    assertTrue(items.get(1).isRead());
  }

  @Test
  public void feedAnswered404ClearsTheCachedFeed() throws Exception {
    String base = ContentServer.start();
    Storage storage = Storage.getInstance();
    String cached = "rss/" + FullRSS.getPackageName() + ".xml";
    // A successful refresh writes the feed to rss/<package name>.xml.
    FullRSS.refreshIfStale(base + "rss/velrotor-news.xml");
    assertTrue(storage.fileExists(cached));
    // a refresh (as the kiosk's) forgets when the feed was loaded
    ReaderPreferenceUtilities.remove("com.velrotor.reader.full_rss_xml_last_downloaded_key" + FullRSS.getPackageName());
    // With the last-load time removed, the refresh runs again. The server answers 404 for this
    // URL, so the cached file is deleted.
    FullRSS.refreshIfStale(base + "rss/gone.xml");
    assertFalse(storage.fileExists(cached));
    // A parser over an empty string yields no items.
    assertTrue(FullRSS.createParser("").getItems().isEmpty());
  }
}
