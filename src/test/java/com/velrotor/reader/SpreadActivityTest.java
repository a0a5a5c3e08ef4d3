/*
 * Tests the page reader. Before each test, issue 1013's catalog XML is loaded into the database
 * and, for every page, a page image, a thumbnail and a vector file are stored under the catalog's
 * paper path. open starts SpreadActivity on a given page; shownSpread pumps the main looper and
 * the pager's scroll until the view at the current scroll offset has its bitmap; touch and tap
 * send motion events through the pager. The tests cover opening and swiping, hit zones that open
 * articles or links in portrait and landscape, and an issue opened from the kiosk while it is
 * still downloading.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.fragments.RelatedPublicationsFragment;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadXml;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.LibraryFixture;
import com.velrotor.reader.utilities.image.SpreadRecyclingImageView;
import com.velrotor.stub.ContentServer;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes drawing into bitmaps produce real pixels, which the dark-pixel count
 * and the tap helper's draw rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpreadActivityTest {
  /**
   * Set in storeIssue, then used by store for its paper path and by open as the intent's catalog.
   */
  private Catalog catalog;

  /** Issue 1013 as a download leaves it: its catalog XML from the stand-in in the database, its page files stored. */
  @Before
  public void storeIssue() throws Exception {
    ContentServer.start();
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
    // loadArticles fills the database from the catalog XML; the catalog read back supplies the
    // page count and paper path for the files stored next.
    new DownloadXml(RuntimeEnvironment.getApplication(), "velrotor", 1013, "lock", -1, false).loadArticles();
    catalog = DatabaseHelper.getInstance().getCatalog("velrotor", 1013);
    // Pages run from 1 to getPages inclusive. Each gets the same blank image and thumbnail, so
    // pages differ only in their vector files.
    for (int page = 1; page <= catalog.getPages(); page++) {
      store("blank/page.jpg", "page_" + page + ".jpg");
      store("blank/thumb.jpg", "thumb_" + page + ".jpg");
      store("issues/velrotor/1013/page_" + page + ".vec", "page_" + page + ".vec");
    }
  }

  private void store(String data, String name) throws Exception {
    // The source path is relative to the working directory, so the tests must run where
    // stubs/server/data can be found; the file is saved under the catalog's paper path with the
    // given name.
    Storage.getInstance().saveStream(new FileInputStream(new File("stubs/server/data", data)), catalog.getPaperPath() + name);
  }

  /**
   * provisional may be null, as in the first two tests; the landscape test passes a kiosk item so
   * the pager can add related issues.
   */
  private SpreadActivity open(int page, ProvisionalItem provisional) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpreadActivity.class)
        .putExtra("com.velrotor.reader.catalog", catalog)
        .putExtra("com.velrotor.reader.provisional", provisional)
        .putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", page);
    return Robolectric.buildActivity(SpreadActivity.class, intent).setup().get();
  }

  /** The shown spread's view, once its page bitmap is loaded. */
  private static SpreadRecyclingImageView shownSpread(ViewPager pager) throws InterruptedException {
    // Up to 100 rounds, 50 ms apart. A child counts as shown when its left edge equals the pager's
    // scroll offset, which makes it the item in view, and only once its drawable is set, since the
    // bitmap arrives after layout.
    for (int i = 0; i < 100; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      pager.computeScroll(); // as each frame does: the page scroll goes on
      for (int c = 0; c < pager.getChildCount(); c++) {
        View child = pager.getChildAt(c);
        if (child.getLeft() == pager.getScrollX() && ((SpreadRecyclingImageView) child).getDrawable() != null) {
          return (SpreadRecyclingImageView) child;
        }
      }
      Thread.sleep(50);
    }
    // On timeout the error lists the scroll offset and each child's left edge and drawable,
    // showing which of the two conditions never held.
    StringBuilder b = new StringBuilder("scroll " + pager.getScrollX());
    for (int c = 0; c < pager.getChildCount(); c++) {
      b.append(" child ").append(pager.getChildAt(c).getLeft()).append(" ").append(((SpreadRecyclingImageView) pager.getChildAt(c)).getDrawable());
    }
    throw new AssertionError("no spread shown " + b);
  }

  private static void touch(ViewGroup target, int action, float x, float y, long downTime) {
    // Meta state is 0. The shared downTime ties down, move and up events into one gesture, and the
    // 20 ms idle of looper time after each event lets handlers see them spaced apart.
    MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
    target.dispatchTouchEvent(event);
    event.recycle();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }

  /** Taps the shown spread at a point of a page (in page units), once the spread has been drawn. */
  private static void tap(ViewPager pager, SpreadRecyclingImageView spread, float x, float y) {
    // The spread is drawn into a scratch bitmap of its own size before the conversion, since
    // convertToViewPoint uses the zone scale of the drawn spread to map page units to view pixels.
    spread.draw(new Canvas(Bitmap.createBitmap(spread.getWidth(), spread.getHeight(), Bitmap.Config.ARGB_8888)));
    PointF point = spread.convertToViewPoint(x, y, spread.getZoneScale());
    long down = SystemClock.uptimeMillis();
    // Down and up at the same point with the same downTime make a tap rather than a drag; the
    // one-second idle lets delayed tap handling run before the test reads the started activity.
    touch(pager, MotionEvent.ACTION_DOWN, point.x, point.y, down);
    touch(pager, MotionEvent.ACTION_UP, point.x, point.y, down);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  @Test
  public void opensOnPageOneWithItsVectorsAndSwipesToPageTwo() throws Exception {
    SpreadActivity activity = open(0, null);
    ViewPager pager = activity.findViewById(R.id.spread_pager);
    SpreadRecyclingImageView first = shownSpread(pager);
    assertEquals(0, pager.getCurrentItem());
    assertEquals("page_1.jpg", new File(first.getImageSource().first[0]).getName());

    // The blank page is white; the vectors of page_1.vec put dark text lines on it
    Bitmap page = ((BitmapDrawable) first.getDrawable()).getBitmap();
    int dark = 0;
    // Every second pixel in each direction is sampled, and a pixel counts as dark when its low
    // byte, the blue channel, is below 0x80; white has 0xff there, so a blank page counts 0, and
    // more than 100 means vectors were drawn.
    for (int y = 0; y < page.getHeight(); y += 2) {
      for (int x = 0; x < page.getWidth(); x += 2) {
        dark += (page.getPixel(x, y) & 0xff) < 0x80 ? 1 : 0;
      }
    }
    assertTrue("vector glyphs drawn: " + dark, dark > 100);

    // The swipe starts at 90% of the width, moves left in steps of 0.1 toward 10%, and ends at
    // 10%, all with one downTime, so the pager sees a single leftward drag and settles on the next
    // item.
    long down = SystemClock.uptimeMillis();
    float y = pager.getHeight() / 2f;
    touch(pager, MotionEvent.ACTION_DOWN, pager.getWidth() * .9f, y, down);
    for (float x = .8f; x > .1f; x -= .1f) {
      touch(pager, MotionEvent.ACTION_MOVE, pager.getWidth() * x, y, down);
    }
    touch(pager, MotionEvent.ACTION_UP, pager.getWidth() * .1f, y, down);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    assertEquals(1, pager.getCurrentItem());
    assertEquals("page_2.jpg", new File(shownSpread(pager).getImageSource().first[0]).getName());
    // Paging to item 1 stores page 2 as the catalog's page bookmark, read back with a fresh query
    // from the database.
    assertEquals(2, DatabaseHelper.getInstance().getCatalog("velrotor", 1013).getBookmarkPage(Catalog.Bookmark.Page));
  }

  @Test
  public void aTapOnAHitZoneOpensTheArticleItLeadsTo() throws Exception {
    SpreadActivity activity = open(2, null);
    ViewPager pager = activity.findViewById(R.id.spread_pager);
    // The hit zone at 40,720-380,1040 on page 2 leads to the front-page story n1013-1 of page 1
    tap(pager, shownSpread(pager), 210, 880);

    Intent article = shadowOf(activity).getNextStartedActivity();
    assertNotNull(article);
    assertEquals(DynamicArticleActivity.class.getName(), article.getComponent().getClassName());
    assertEquals("n1013-1", article.getStringExtra("extra_article_ref"));
    assertEquals(1013, article.getIntExtra("extra_catalog_id", 0));
  }

  @Test
  @Config(qualifiers = "land")
  public void landscapePairsEvenAndOddPagesAndTapsFindTheirZones() throws Exception {
    // In landscape, asking for page 3 lands on item 1, the spread of pages 2 and 3; the kiosk item
    // lets the pager append the related-issues page.
    SpreadActivity activity = open(3, provisional("velrotor/101", 1013));
    ViewPager pager = activity.findViewById(R.id.spread_pager);
    SpreadRecyclingImageView spread = shownSpread(pager);
    // 1, 2+3, 4, and the weekend issues related to the kiosk's one
    for (int i = 0; i < 100 && pager.getAdapter().getCount() < 4; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(4, pager.getAdapter().getCount());
    assertTrue(pager.getAdapter().instantiateItem(pager, 3) instanceof RelatedPublicationsFragment);
    assertEquals(1, pager.getCurrentItem());
    String[] pages = spread.getImageSource().first;
    assertEquals("page_2.jpg", new File(pages[0]).getName());
    assertEquals("page_3.jpg", new File(pages[1]).getName());

    // Page 3 is the right-hand page: its article at 40,60-760,560 lies one page width (800) further right
    tap(pager, spread, 800 + 400, 300);
    Intent article = shadowOf(activity).getNextStartedActivity();
    assertEquals("n1013-3", article.getStringExtra("extra_article_ref"));

    // The enrichment on the left-hand page 2 (420,740-760,840) opens its link in the browser
    tap(pager, spread, 600, 800);
    Intent link = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    assertTrue(link.getDataString().endsWith("/web/festival.html"));
    // Each tap started exactly one activity, so nothing is left after the two reads.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  /** The kiosk's issue of that catalog, among the title's available issues. */
  private static ProvisionalItem provisional(String title, int catalog) {
    // Keeps the last item whose catalog matches; if none matches it stays null.
    ProvisionalItem found = null;
    for (ProvisionalItem item : AppComponentWrapper.Companion.getComponent((Application) RuntimeEnvironment.getApplication())
        .getKioskRepository().fetchProvisionalForTitles(new String[]{title}, "tomorrow").blockingGet()
        .getProvisionalItems()) {
      found = item.getCatalog() == catalog ? item : found;
    }
    return found;
  }

  @Test
  public void anIssueOpenedWhileItDownloadsShowsItsPagesAsTheyArrive() throws Exception {
    // The free weekend issue 3032, not stored yet: the kiosk asks about the mobile network, queues it and opens the reader
    KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
    kiosk.openProvisional(provisional("velrotor/103", 3032), null, false, 1);
    String allow = kiosk.getString(R.string.allow_download_question);
    // The dialog is looked up by the app's own question text, so the wait matches only that
    // dialog.
    LibraryFixture.waitFor(() -> StartTest.mobileNetworkDialog(allow) != null);
    StartTest.mobileNetworkDialog(allow).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    LibraryFixture.waitFor(() -> shadowOf(kiosk).peekNextStartedActivity() != null);
    // The kiosk's started intent is used as is, so the reader gets exactly the extras the kiosk
    // gave it.
    SpreadActivity activity = Robolectric.buildActivity(SpreadActivity.class, shadowOf(kiosk).getNextStartedActivity()).setup().get();

    // The download runs only after the reader is open, so the reader has to pick up page 1 as it
    // arrives; shownSpread then waits for its bitmap.
    LibraryFixture.runDownloadService();
    ViewPager pager = activity.findViewById(R.id.spread_pager);
    SpreadRecyclingImageView spread = shownSpread(pager);
    // This issue's pages arrive as webp files, unlike the jpg files stored for issue 1013.
    assertEquals("page_1.webp", new File(spread.getImageSource().first[0]).getName());
    // Page 1's article zone at 40,60-760,620 opens its story
    tap(pager, spread, 400, 300);
    assertEquals("w3032-1", shadowOf(activity).getNextStartedActivity().getStringExtra("extra_article_ref"));
  }
}
