/*
 * Drives the app's start the way the system would trigger it: an intent is resolved against the
 * manifest's filters, the splash activity runs for its configured duration, and the kiosk is built
 * from the intent the splash starts. start() chains these steps, and both tests rely on it, once
 * for the launcher and once for three view links. waitFor and shows let a test wait on
 * asynchronous loading by repeatedly advancing the main looper and scanning the visible text. Each
 * test begins with the content server started and the database and storage singletons cleared.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadJobService;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.stub.ContentServer;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The start as the user meets it: the launcher through the real Application to the kiosk, and a deep link. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Before
  public void setUp() throws Exception {
    ContentServer.start();
    // Nulling the cached static instances keeps an earlier test's database and storage objects
    // from being reused in this test's application.
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
  }

  /** Starts the activity the system picks for intent (as the manifest's filters resolve it) and lets the splash end. */
  static KioskActivity start(Intent intent) {
    Context app = RuntimeEnvironment.getApplication();
    intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    ActivityController<? extends Activity> splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
    assertEquals(SplashScreenActivity.class.getName(), intent.getComponent().getClassName());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.splash_duration)));
    assertTrue(splash.get().isFinishing());
    Intent next = shadowOf(splash.get()).getNextStartedActivity();
    assertEquals(KioskActivity.class.getName(), next.getComponent().getClassName());
    // The kiosk is built from the intent the splash actually started, so any link data the splash
    // forwarded reaches it.
    return Robolectric.buildActivity(KioskActivity.class, next).setup().get();
  }

  @Test
  public void launcherOpensTheKioskThroughTheApplicationStart() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // The channels and the pending job are checked before any activity runs, so they must have
    // been created during the Application's own start.
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (String channel : new String[] {"download_channel", "push_notification_channel", "auto_download_channel"}) {
      assertNotNull(channel, notifications.getNotificationChannel(channel));
    }
    assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(DownloadJobService.JOB_ID));

    KioskActivity kiosk = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
    // waitFor returns quietly on timeout, which is why the next line asserts the same condition
    // again.
    waitFor(kiosk, () -> shows(kiosk, "New bridge opens over the north harbour"));
    assertTrue(shows(kiosk, "New bridge opens over the north harbour"));
  }

  @Test
  public void schemeLinkToAnIssueDownloadsAndOpensItAtThePage() throws Exception {
    KioskActivity kiosk = start(new Intent(Intent.ACTION_VIEW, Uri.parse("velrotorreader://issue/velrotor/3032?page=2")));
    // on the mobile network the user allows the download
    String allow = kiosk.getString(R.string.allow_download_question);
    // The dialog is looked up by its title text on every poll, because other dialogs may be shown
    // above it.
    waitFor(kiosk, () -> mobileNetworkDialog(allow) != null);
    mobileNetworkDialog(allow).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // peek leaves the intent in place, so getNextStartedActivity on the next line can still
    // consume it.
    waitFor(kiosk, () -> shadowOf(kiosk).peekNextStartedActivity() != null);
    Intent open = shadowOf(kiosk).getNextStartedActivity();
    assertEquals(SpreadActivity.class.getName(), open.getComponent().getClassName());
    assertEquals(2, open.getIntExtra(SpreadActivity.EXTRA_PAGE, -1));
    // The catalog row for customer velrotor, catalog 3032 must exist once the download has
    // finished.
    assertNotNull(DatabaseHelper.getInstance().getCatalog("velrotor", 3032));

    // a link to an issue the stand-in does not have tells so and stays on the kiosk
    KioskActivity other = start(new Intent(Intent.ACTION_VIEW, Uri.parse("velrotorreader://issue/velrotor/9999")));
    waitFor(other, () -> "No edition found for velrotor/9999".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("No edition found for velrotor/9999", ShadowToast.getTextOfLatestToast());
    // null means this kiosk started no activity for the unknown issue.
    assertEquals(null, shadowOf(other).getNextStartedActivity());

    // a link to a kiosk tab shows that tab
    KioskActivity tabs = start(new Intent(Intent.ACTION_VIEW, Uri.parse("velrotorreader://tab/3")));
    ViewPager pager = tabs.findViewById(R.id.kiosk_view_pager);
    // The pager must have an adapter with more than three pages and sit on index 3, matching the 3
    // in the tab link.
    waitFor(tabs, () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 3 && pager.getCurrentItem() == 3);
    assertEquals("Tuesday 7. May", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
  }

  /** The shown dialog with that text; the kiosk's server messages may show over it. */
  static AlertDialog mobileNetworkDialog(String title) {
    // isShowing is checked as well, so a dialog that has already been closed is never returned.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog instanceof AlertDialog && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), title)) {
        return (AlertDialog) dialog;
      }
    }
    return null;
  }

  static void waitFor(Activity activity, java.util.function.BooleanSupplier done) throws InterruptedException {
    // Up to 300 rounds, each of 100 ms of looper time plus a 20 ms real sleep that gives
    // background threads time to work, about 30 s of simulated time in all. On timeout it returns
    // without failing, so callers must assert afterwards.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
  }

  static boolean shows(Activity activity, String text) {
    return shows(activity.getWindow().getDecorView(), text);
  }

  static boolean shows(android.view.View view, String text) {
    // Matching is by substring, so a headline inside a longer text also counts.
    for (String t : texts(view, new ArrayList<>())) {
      if (t.contains(text)) {
        return true;
      }
    }
    return false;
  }

  private static ArrayList<String> texts(android.view.View view, ArrayList<String> into) {
    // isShown is true only when the view and all of its ancestors are visible, so text on hidden
    // views is skipped. The walk is depth-first and collects into the single list that is passed
    // down.
    if (view.isShown() && view instanceof android.widget.TextView) {
      into.add(((android.widget.TextView) view).getText().toString());
    }
    if (view instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        texts(((android.view.ViewGroup) view).getChildAt(i), into);
      }
    }
    return into;
  }
}
