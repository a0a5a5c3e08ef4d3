package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.LibraryCoverImageCardHelper;
import com.velrotor.stub.ContentServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DynamicArticleActivityTest {

  @Before
  public void setUp() throws Exception {
    ContentServer.start();
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
    ReflectionHelpers.setStaticField(ArticleDataHolder.class, "instance", null);
    User.saveCredentials("reader@velrotor.example", "north2024");
  }

  /** Gets issue velrotor/1011 the way the app does: its catalog XML into the database, its template package. */
  public static Catalog downloadIssue() {
    Application app = (Application) RuntimeEnvironment.getApplication();
    for (ProvisionalItem item : AppComponentWrapper.Companion.getComponent(app).getKioskRepository()
        .fetchProvisionalForTitles(new String[]{"velrotor/101"}, "tomorrow").blockingGet().getProvisionalItems()) {
      if (item.getCatalog() == 1011) {
        assertTrue(new DownloadManager().startProvisionalDownload(item, false, false));
        return DatabaseHelper.getInstance().getCatalog("velrotor", 1011);
      }
    }
    throw new AssertionError("no issue 1011");
  }

  public static DynamicArticleActivity open(Intent intent) throws InterruptedException {
    DynamicArticleActivity activity = Robolectric.buildActivity(DynamicArticleActivity.class, intent).setup().get();
    ViewPager pager = activity.findViewById(R.id.dynamic_article_pager);
    for (int i = 0; i < 100 && pager.getAdapter() == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertNotNull(pager.getAdapter());
    return activity;
  }

  public static String shownPage(DynamicArticleActivity activity) {
    ViewPager pager = activity.findViewById(R.id.dynamic_article_pager);
    SparseArray<WebView> pages = ReflectionHelpers.getField(activity, "pages");
    return shadowOf(pages.get(pager.getCurrentItem())).getLastLoadDataWithBaseURL().data;
  }

  @Test
  public void openedArticleIsRenderedFromTheTemplatePackageSwipeShowsTheNextAndItCanBeBookmarked() throws Exception {
    downloadIssue();
    DynamicArticleActivity activity = open(LibraryCoverImageCardHelper.createArticleIntent(RuntimeEnvironment.getApplication(), "velrotor", 1011, "n1011-1"));

    String page = shownPage(activity);
    assertTrue(page, page.contains("<h1>Spring market returns to the square</h1>"));
    assertTrue(page.contains("<div class=\"content\"><p>Forty stalls sell plants"));
    assertTrue(page.contains("img_n1011-1.jpg"));
    assertTrue(page.contains("Ada Berg"));

    ((ViewPager) activity.findViewById(R.id.dynamic_article_pager)).setCurrentItem(1);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shownPage(activity).contains("<h1>Ice hockey club promoted</h1>"));

    shadowOf(activity).clickMenuItem(R.id.menu_article_bookmark);
    Bookmark bookmark = DatabaseHelper.getInstance().getBookmark("velrotor", 1011, 3, "n1011-2");
    assertEquals(Bookmark.BookmarkStatus.NEW, bookmark.getStatus());
    assertNull(DatabaseHelper.getInstance().getBookmark("velrotor", 1011, 1, "n1011-1"));
  }

  @Test
  public void searchHitsAreHighlightedAndTheOpenedArticleCanComeFirst() throws Exception {
    downloadIssue();
    Intent intent = LibraryCoverImageCardHelper.createArticleIntent(RuntimeEnvironment.getApplication(), "velrotor", 1011, "n1011-2");
    intent.putExtra("extra_highlights", new ArrayList<>(Arrays.asList("Owls")));
    DynamicArticleActivity activity = open(intent);

    assertEquals(0, ((ViewPager) activity.findViewById(R.id.dynamic_article_pager)).getCurrentItem());
    String page = shownPage(activity);
    assertTrue(page, page.contains("The Velrotor <span class=\"search_hit\">Owls</span> won"));
    assertFalse(page.contains("Spring market"));
  }
}
