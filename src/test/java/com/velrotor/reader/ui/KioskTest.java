/*
 * Runs KioskActivity and GridActivity under Robolectric against ContentServer and checks what a
 * user sees: region picker and switch, refresh after the server gains an issue or a feed item, tab
 * swipes, the title picker, the archive grid with its date picker, the demo card, key shortcuts
 * and the appendix card. Each setUp starts the server and nulls four static singletons, so every
 * test gets new component, config, database and storage objects. A test that needs changed server
 * data edits a copy of the data directory and restarts the server on it with serve; tearDown
 * undoes that. The static helpers find views by text, wait by polling and read private fields
 * through ReflectionHelpers.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.AppConfig;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.kioskcontent.KioskGridFragment;
import com.velrotor.reader.ui.kioskcontent.KioskTitleFragment;
import com.velrotor.stub.ContentServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The kiosk as a user runs it on the content stand-in: region issues as cards, region switch, refresh. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

  @Before
  public void setUp() throws Exception {
    ContentServer.start();
    // one app per test: the component, database and storage singletons start anew
    ReflectionHelpers.setStaticField(AppComponentWrapper.class, "instance", null);
    ReflectionHelpers.setStaticField(AppConfig.class, "instance", null);
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
  }

  @After
  public void tearDown() {
    // clearProperty returns the earlier value, so the server is stopped only when the test
    // switched it to a data copy with serve. The next setUp's start then runs without the
    // property.
    if (System.clearProperty("velrotor.stub.data") != null) {
      ContentServer.stop();
    }
  }

  /** Runs the main looper and gives the background threads time, until done holds (at most ~30 s). */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Each round advances the paused main looper's clock by 100 ms, running posted and delayed
    // tasks, then sleeps 20 ms of real time for background threads. 300 rounds give 30 s of looper
    // time but only about 6 s of sleep. Hitting the limit does not fail; the caller's next
    // assertion does.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
    // Runs even after the condition holds, so UI work posted by that change is done before the
    // caller asserts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  static List<String> texts(View view, List<String> into) {
    // Only shown text views are collected, but every group is walked, depth first with a parent
    // before its children. Tests compare lists in this order, as with the region list.
    if (view.isShown() && view instanceof TextView) {
      into.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts(((ViewGroup) view).getChildAt(i), into);
      }
    }
    return into;
  }

  static boolean shows(Activity activity, String text) {
    for (String t : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
      if (t.contains(text)) {
        return true;
      }
    }
    return false;
  }

  static View findText(View view, String text) {
    // Matches the whole text exactly and ignores visibility. Returns the first match in
    // depth-first order, or null.
    if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = findText(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  static boolean folders(KioskActivity kiosk, long folder) {
    // True only when every item carries the folder and the pager adapter holds an equal list, so
    // waiting on it also waits for the pager to catch up. Example: if the items already come from
    // folder 102 while the adapter still holds the folder 101 list, this returns false.
    if (kiosk.pagerAdapter == null || kiosk.provisionalItems.isEmpty()) {
      return false;
    }
    for (ProvisionalItem item : kiosk.provisionalItems) {
      if (item.getFolderId() != folder) {
        return false;
      }
    }
    return kiosk.pagerAdapter.getProvisionalItems().equals(kiosk.provisionalItems);
  }

  @Test
  public void kioskShowsRegionIssuesWithTeasersThenOtherRegionThenNewIssue() throws Exception {
    // The controller is kept so the test can later pause and resume this same activity.
    ActivityController<KioskActivity> controller = Robolectric.buildActivity(KioskActivity.class).setup();
    KioskActivity kiosk = controller.get();
    waitFor(() -> folders(kiosk, 101) && shows(kiosk, "New bridge opens over the north harbour"));
    assertTrue(folders(kiosk, 101));
    assertEquals(1013, kiosk.provisionalItems.get(0).getCatalog());
    assertTrue(shows(kiosk, "New bridge opens over the north harbour"));

    // the region picker is the first tab on the first start: the user picks the other region
    View south = findText(kiosk.getWindow().getDecorView(), "South");
    assertNotNull(south);
    // The label has no click listener of its own, so the walk climbs to the nearest ancestor that
    // has one.
    while (!south.hasOnClickListeners()) {
      south = (View) south.getParent();
    }
    south.performClick();
    waitFor(() -> folders(kiosk, 102) && shows(kiosk, "Mayor re-elected with record turnout"));
    assertTrue(folders(kiosk, 102));
    assertEquals(2024, kiosk.provisionalItems.get(0).getCatalog());
    assertTrue(shows(kiosk, "Mayor re-elected with record turnout"));
    assertFalse(shows(kiosk, "New bridge opens over the north harbour"));

    // the stand-in gains an issue of the south; coming back to the kiosk refreshes it
    File data = dataCopy();
    File issues = new File(data, "issues/velrotor");
    // Issue 2025 is made from 2022.xml by swapping its catalog number, its date in both formats
    // and its headline. The 2022 directory is copied as 2025 so the new issue has files.
    String xml = new String(Files.readAllBytes(new File(issues, "2022.xml").toPath()), StandardCharsets.UTF_8)
        .replace("<catalog>2022</catalog>", "<catalog>2025</catalog>").replace("2024-05-07", "2024-05-09")
        .replace("7.5.2024", "9.5.2024").replace("Harbour festival in the south", "Ferry strike ends in the south");
    Files.write(new File(issues, "2025.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    copy(new File(issues, "2022"), new File(issues, "2025"));
    // The server is restarted on the copy before pause and resume, so the refresh on resume reads
    // the changed data.
    serve(data);
    controller.pause().resume();
    // The new issue must come first, ahead of 2024, with its headline shown.
    waitFor(() -> kiosk.provisionalItems.get(0).getCatalog() == 2025 && shows(kiosk, "Ferry strike ends in the south"));
    assertEquals(2025, kiosk.provisionalItems.get(0).getCatalog());
    assertTrue(shows(kiosk, "Ferry strike ends in the south"));
  }

  /** A copy of the stand-in's data for a test to change, served by {@link #serve}. */
  static File dataCopy() throws Exception {
    File data = Files.createTempDirectory("stub").toFile();
    // The source path is relative to the working directory. Edits go to a new temporary directory
    // and leave the source unchanged.
    copy(new File("stubs/server/data"), data);
    return data;
  }

  static void serve(File data) throws Exception {
    ContentServer.stop();
    // Set between stop and start so the new start is the one that sees it. tearDown clears it
    // again.
    System.setProperty("velrotor.stub.data", data.getPath());
    ContentServer.start();
  }

  /** Scrolls the first issue tab's cards until one shows the text. */
  static View scrollToCard(KioskActivity kiosk, String text) {
    // Tab 1 is the first issue tab, since tab 0 holds the region picker. Positions are tried one
    // by one until a view with the text is bound, and each scroll needs a looper idle before new
    // rows are laid out. Returns null when no position shows the text.
    RecyclerView cards = kiosk.pagerAdapter.getRegisteredFragment(1).getView().findViewById(R.id.kiosk_content_recycler_view);
    for (int i = 0; i < cards.getAdapter().getItemCount() && findText(cards, text) == null; i++) {
      cards.scrollToPosition(i);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
    return findText(cards, text);
  }

  @Test
  public void newRssItemOnTheServerShowsSnackbarWhoseRefreshShowsIt() throws Exception {
    ActivityController<KioskActivity> controller = Robolectric.buildActivity(KioskActivity.class).setup();
    KioskActivity kiosk = controller.get();
    waitFor(() -> shows(kiosk, "New bridge opens over the north harbour"));
    assertNotNull(scrollToCard(kiosk, "Bridge traffic & ferries: what changes"));

    // the feed gains an item; a quarter of an hour later the user comes back to the kiosk
    File data = dataCopy();
    File feed = new File(data, "public/rss/velrotor-news.xml");
    // The item goes right after the opening feed tag, so it becomes the feed's first item. Its url
    // reuses an existing item page.
    String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8).replace("<feed>",
        "<feed>\n<item><guid>vn-0509-1</guid><title>Ferry back in service</title><category>News</category>"
        + "<url>{BASE}rss/items/vn-0508-1.html</url><published>2024-05-09 07:00</published></item>");
    Files.write(feed.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    serve(data);
    // The last-download time, stored under a key ending in the package name, is set 16 minutes
    // back so that the resume sees the feed as due.
    ReaderPreferenceUtilities.putLong("com.velrotor.reader.full_rss_xml_last_downloaded_key" + kiosk.getPackageName(),
        System.currentTimeMillis() - 16 * 60 * 1000);
    controller.pause().resume();
    waitFor(() -> shows(kiosk, "New news are available"));
    assertTrue(shows(kiosk, "New news are available"));
    // The new item stays out of the cards until the snackbar's Refresh is pressed.
    assertNull(scrollToCard(kiosk, "Ferry back in service"));

    findText(kiosk.getWindow().getDecorView(), "Refresh").performClick();
    waitFor(() -> !shows(kiosk, "New news are available") && scrollToCard(kiosk, "Ferry back in service") != null);
    assertNotNull(scrollToCard(kiosk, "Ferry back in service"));
  }

  static int currentTab(KioskActivity kiosk) {
    return ReflectionHelpers.<androidx.viewpager.widget.ViewPager>getField(kiosk, "viewPager").getCurrentItem();
  }

  @Test
  public void regionPickerOpensOnlyOnFirstStartAndListsTheChosenRegionAsRecent() throws Exception {
    KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
    waitFor(() -> folders(kiosk, 101) && shows(kiosk, "South"));
    assertEquals(0, currentTab(kiosk));
    View south = findText(kiosk.getWindow().getDecorView(), "South");
    while (!south.hasOnClickListeners()) {
      south = (View) south.getParent();
    }
    south.performClick();
    waitFor(() -> folders(kiosk, 102));

    // A second activity in the same test sees the region chosen above: it opens on tab 1 and lists
    // South under Recent.
    KioskActivity again = Robolectric.buildActivity(KioskActivity.class).setup().get();
    waitFor(() -> folders(again, 102) && shows(again, "Mayor re-elected with record turnout"));
    assertEquals(1, currentTab(again));
    View regions = again.pagerAdapter.getRegisteredFragment(0).getView().findViewById(R.id.regionpicker_recyclerview);
    // In depth-first order: the Recent header with South, then All with both regions, so South
    // appears twice.
    assertEquals(List.of("Recent", "South", "All", "North", "South"), texts(regions, new ArrayList<>()));
  }

  /** Swipes the tabs by pages as a finger does, then lets the pager settle as the frames of a device do. */
  static void swipe(ViewPager pager, int pages) {
    pager.beginFakeDrag();
    for (int i = 0; i < 10; i++) {
      // Negative distances page forward. Ten steps of pages × width / 20 add up to half the width
      // per page: with a 480 px width and pages 1, each step is −24 px, −240 px in all. A negative
      // pages drags the other way.
      pager.fakeDragBy(-pages * pager.getWidth() / 20f);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
    pager.endFakeDrag();
    // computeScroll is called by hand after each 16 ms idle to advance the pager's settling
    // scroll. 60 rounds cover about one second of frames.
    for (int i = 0; i < 60; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      pager.computeScroll();
    }
  }

  static List<String> page(KioskActivity kiosk, int tab) {
    // The tab must have a registered fragment with a view.
    return texts(kiosk.pagerAdapter.getRegisteredFragment(tab).getView(), new ArrayList<>());
  }

  @Test
  public void swipingOverTheListenTabShowsTheIssueTabsBesideIt() throws Exception {
    KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
    ViewPager pager = kiosk.findViewById(R.id.kiosk_view_pager);
    // Swipes start only once the pager uses the activity's adapter and tab 1 shows its headline.
    waitFor(() -> pager.getAdapter() == kiosk.pagerAdapter && folders(kiosk, 101)
        && page(kiosk, 1).contains("New bridge opens over the north harbour"));
    assertEquals("Listen", pager.getAdapter().getPageTitle(2));
    // from the region picker over Wednesday and Listen to Tuesday, and back
    for (int tab : new int[] {1, 2, 3, 2, 1}) {
      swipe(pager, tab - currentTab(kiosk));
      assertEquals(tab, currentTab(kiosk));
    }
    assertTrue(page(kiosk, 1).contains("New bridge opens over the north harbour"));
    assertTrue(page(kiosk, 3).contains("Council approves new school"));
  }

  static List<String> dates(KioskGridFragment grid) {
    List<String> dates = new ArrayList<>();
    // Dates come in the order of the grid's private provisionals list, newest first in these
    // tests.
    for (ProvisionalItem item : ReflectionHelpers.<List<ProvisionalItem>>getField(grid, "provisionals")) {
      dates.add(item.getPublicationDate());
    }
    return dates;
  }

  @Test
  public void titlePickerTabShowsNewestTitleFirstAndOpensTitleGridThatScrollsBackAndJumpsToNextIssueAfterDate() throws Exception {
    KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
    waitFor(() -> shows(kiosk, "Titles"));
    // The Titles label is looked up only inside the sliding tabs; its clickable ancestor selects
    // the tab.
    View tab = findText(kiosk.findViewById(R.id.kiosk_sliding_tabs), "Titles");
    while (!tab.hasOnClickListeners()) {
      tab = (View) tab.getParent();
    }
    tab.performClick();
    // tiles collects folder ids from every KioskTitleFragment, so the wait ends once three titles
    // are listed.
    waitFor(() -> tiles(kiosk).size() == 3);
    // the Weekend of 11 May is the newest issue
    assertEquals(103L, (long) tiles(kiosk).get(0));
    View tile = findText(kiosk.pagerAdapter.getRegisteredFragment(currentTab(kiosk)).getView(), "Velrotor North");
    while (!tile.hasOnClickListeners()) {
      tile = (View) tile.getParent();
    }
    tile.performClick();
    // Robolectric records the started activity without launching it, so the test builds
    // GridActivity from the captured intent.
    Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(GridActivity.class.getName(), open.getComponent().getClassName());
    GridActivity gridActivity = Robolectric.buildActivity(GridActivity.class, open).setup().get();
    KioskGridFragment grid = (KioskGridFragment) gridActivity.getSupportFragmentManager().findFragmentByTag("com.velrotor.areader.GRID_FRAGMENT_TAG");
    View fab = gridActivity.findViewById(R.id.archive_fab);
    // Also waits for archive_fab to show, because pickDate clicks it later.
    waitFor(() -> dates(grid).size() >= 2 && fab.isShown());
    assertEquals(List.of("2024-05-08", "2024-05-07"), dates(grid).subList(0, 2));

    // scrolling down loads the older issues
    RecyclerView list = gridActivity.findViewById(R.id.archive_recycler_view);
    // Scrolling 3000 px down reaches the end of the list, which loads the older 2024-04-15 issue.
    list.scrollBy(0, 3000);
    waitFor(() -> dates(grid).size() == 3);
    assertEquals(List.of("2024-05-08", "2024-05-07", "2024-04-15"), dates(grid));

    // back at the top, the user picks 1 May, which has no issue: the grid goes to the next one, 7 May
    list.scrollToPosition(0);
    // DatePickerDialog counts months from 0, so 4 is May and the pick is 1 May 2024.
    pickDate(gridActivity, 2024, 4, 1);
    waitFor(() -> shows(gridActivity, "No edition for"));
    assertTrue(shows(gridActivity, "No edition for 1. May 2024, showing 7. May 2024"));
    assertEquals("2024-05-07", firstShown(gridActivity, grid));
  }

  @Test
  public void demoCardOpensTheFreeIssueAtPageOneAndIsNotShownAgain() throws Exception {
    KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
    waitFor(() -> shows(kiosk, "Try Velrotor Weekend for free"));
    assertTrue(shows(kiosk, "Try Velrotor Weekend for free"));
    findText(kiosk.getWindow().getDecorView(), "Open").performClick();
    // The click's dialog is posted, so the looper runs before the latest dialog is read.
    shadowOf(Looper.getMainLooper()).idle();
    // on mobile data the app asks first
    ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // A one-element array lets the lambda keep the intent. getNextStartedActivity removes it from
    // the queue, so a second call after the wait would not return it.
    Intent[] open = new Intent[1];
    waitFor(() -> (open[0] = shadowOf(kiosk).getNextStartedActivity()) != null);
    assertEquals(SpreadActivity.class.getName(), open[0].getComponent().getClassName());
    assertEquals(1, open[0].getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", -1));
    assertEquals(3032, ((ProvisionalItem) open[0].getSerializableExtra("com.velrotor.reader.provisional")).getCatalog());

    // A new activity reads the stored state, so the card stays away once it has been opened.
    KioskActivity again = Robolectric.buildActivity(KioskActivity.class).setup().get();
    waitFor(() -> shows(again, "New bridge opens over the north harbour"));
    assertFalse(shows(again, "for free"));
  }

  @Test
  public void gotItDismissesTheDemoCardForGood() throws Exception {
    KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
    waitFor(() -> shows(kiosk, "Try Velrotor Weekend for free"));
    findText(kiosk.getWindow().getDecorView(), "Got it").performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertFalse(shows(kiosk, "for free"));
    assertTrue(shows(kiosk, "New bridge opens over the north harbour"));

    KioskActivity again = Robolectric.buildActivity(KioskActivity.class).setup().get();
    waitFor(() -> shows(again, "New bridge opens over the north harbour"));
    assertFalse(shows(again, "for free"));
  }

  static android.app.AlertDialog mobileDataQuestion() {
    // Returns the first shown dialog that still displays the mobile-data question, or null, so
    // waitFor can poll for it.
    for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing() && findText(dialog.getWindow().getDecorView(), "Download over the mobile network?") != null) {
        return (android.app.AlertDialog) dialog;
      }
    }
    return null;
  }

  static String pressKey(KioskActivity kiosk, int keyCode) {
    // in touch mode no view has the focus: the key reaches the activity
    assertTrue(kiosk.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
    // Returns the class the key started, or null when it started nothing, as SPACE does while the
    // question is open.
    Intent next = shadowOf(kiosk).getNextStartedActivity();
    return next == null ? null : next.getComponent().getClassName();
  }

  @Test
  public void keysOpenLibrarySettingsAndTheNewestIssueWhichAsksAGuestToLogIn() throws Exception {
    KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
    waitFor(() -> shows(kiosk, "New bridge opens over the north harbour"));
    // Empties the queue of started activities so each pressKey sees only what its own key starts.
    while (shadowOf(kiosk).getNextStartedActivity() != null) {
    }
    assertEquals(LibraryActivity.class.getName(), pressKey(kiosk, KeyEvent.KEYCODE_L));
    assertEquals(SettingsActivity.class.getName(), pressKey(kiosk, KeyEvent.KEYCODE_S));

    // SPACE gets the newest issue: on mobile data the app asks first, and a reader without access gets the login
    assertNull(pressKey(kiosk, KeyEvent.KEYCODE_SPACE));
    waitFor(() -> mobileDataQuestion() != null);
    mobileDataQuestion().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Intent[] open = new Intent[1];
    waitFor(() -> (open[0] = shadowOf(kiosk).getNextStartedActivity()) != null);
    assertEquals(LoginBuyActivity.class.getName(), open[0].getComponent().getClassName());
    // The login request carries the newest issue, catalog 1013, under catalog_id_key.
    assertEquals(1013, ((ProvisionalItem) open[0].getSerializableExtra("catalog_id_key")).getCatalog());
  }

  @Test
  public void firstIssueTabListsTheRelatedTitleInAnAppendixCard() throws Exception {
    KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
    waitFor(() -> shows(kiosk, "Velrotor Weekend"));
    // the user scrolls the first issue tab down to the appendix card
    View related = scrollToCard(kiosk, "Velrotor Weekend");
    assertNotNull(related);
    View row = (View) related.getParent();
    // The date label sits in the same parent as the title. The collected texts serve as the
    // failure message, so a failure shows what the row holds.
    assertTrue(texts(row, new ArrayList<>()).toString(), texts(row, new ArrayList<>()).contains("Saturday 4. May"));
  }

  static void pickDate(GridActivity gridActivity, int year, int month, int day) {
    // archive_fab opens the date picker. DatePickerDialog months count from 0, so 3 is April and 5
    // is June.
    gridActivity.findViewById(R.id.archive_fab).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateDate(year, month, day);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  static String firstShown(GridActivity gridActivity, KioskGridFragment grid) {
    RecyclerView list = gridActivity.findViewById(R.id.archive_recycler_view);
    // The first visible adapter position indexes the grid's date list, which assumes both share
    // one order.
    return dates(grid).get(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
  }

  @Test
  public void gridJumpsToAPickedDateWithIssueSilentlySaysSoWhenNoIssueFollowsAndSearchesTheTitle() throws Exception {
    Intent open = new Intent(RuntimeEnvironment.getApplication(), GridActivity.class)
        .putExtra("extra_title", "Velrotor North").putExtra("extra_titles", new String[]{"velrotor/101"});
    GridActivity gridActivity = Robolectric.buildActivity(GridActivity.class, open).setup().get();
    KioskGridFragment grid = (KioskGridFragment) gridActivity.getSupportFragmentManager().findFragmentByTag("com.velrotor.areader.GRID_FRAGMENT_TAG");
    waitFor(() -> dates(grid).size() == 3 && gridActivity.findViewById(R.id.archive_fab).isShown());

    // 15 April 2024 has an issue, so the grid scrolls to it without a notice.
    pickDate(gridActivity, 2024, 3, 15);
    waitFor(() -> firstShown(gridActivity, grid).equals("2024-04-15"));
    assertEquals("2024-04-15", firstShown(gridActivity, grid));
    assertFalse(shows(gridActivity, "No edition"));

    // no issue in the year after 1 June 2024
    pickDate(gridActivity, 2024, 5, 1);
    waitFor(() -> shows(gridActivity, "No edition"));
    assertTrue(shows(gridActivity, "No edition found for 1. June 2024"));

    // the menu's search looks in this title's archive
    assertTrue(shadowOf(gridActivity).clickMenuItem(R.id.menu_search));
    Intent search = shadowOf(gridActivity).getNextStartedActivity();
    assertEquals(ArchiveSearchActivity.class.getName(), search.getComponent().getClassName());
    assertEquals(List.of("velrotor/101"), List.of(search.getStringArrayExtra("extra_titles")));
  }

  static List<Long> tiles(KioskActivity kiosk) {
    // Collects, in fragment manager order, the folder id of each item listed by any attached
    // KioskTitleFragment.
    List<Long> tiles = new ArrayList<>();
    for (androidx.fragment.app.Fragment fragment : kiosk.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof KioskTitleFragment) {
        for (ProvisionalItem item : ReflectionHelpers.<List<ProvisionalItem>>getField(fragment, "provisionals")) {
          tiles.add(item.getFolderId());
        }
      }
    }
    return tiles;
  }

  static void copy(File from, File to) throws Exception {
    // Directories are created with their parents and files copied with Files.copy. Files.copy
    // throws when the target already exists, so the target tree must be new.
    if (from.isDirectory()) {
      to.mkdirs();
      for (File f : from.listFiles()) {
        copy(f, new File(to, f.getName()));
      }
    } else {
      Files.copy(from.toPath(), to.toPath());
    }
  }
}
