/*
 * Robolectric tests that drive the settings screen as a user would: open waits for the preference
 * fragment, tap clicks a preference's row in its list, and await polls the main looper until a
 * condition holds. The first test downloads a free issue through the authenticate, queue and
 * download-service path, then moves storage from internal to external through the list dialog. It
 * checks that the files moved and that the issue still opens with the server stopped. The second
 * test changes each setting and checks the stored value and what it drives.
 */
package com.velrotor.reader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.VersionActivity;
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.ui.SettingsActivity;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.stub.ContentServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

  @Before
  public void setUp() throws Exception {
    ContentServer.start();
    // Clearing the cached singletons keeps a leftover from an earlier test in the same JVM from
    // being reused, so getInstance builds them again for this test.
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
    // Robolectric reports external storage as mounted, which is the state the move to EXTERNAL in
    // the first test runs against.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  /**
   * Polls at most 200 rounds, each running queued main-looper work and then sleeping 50 ms, so it
   * gives up after about 10 s without failing; the assertions that follow catch a timeout. The
   * last idle runs whatever the final step posted.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static PreferenceFragment open(SettingsActivity activity) {
    shadowOf(Looper.getMainLooper()).idle();
    return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
  }

  /** Taps the preference in the settings list, as the user does. */
  private static void tap(PreferenceFragment fragment, String key) {
    // Rows are matched by identity against findPreference(key), so the caller needs no adapter
    // index; a key with no row in this list reaches fail.
    ListView list = fragment.getView().findViewById(android.R.id.list);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
        // The shadow click goes through the ListView's item-click path, as a touch does, so the
        // preference's own click handling runs; idling then runs what it posted.
        shadowOf(list).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    fail("no preference " + key);
  }

  /** Gets the free issue the way the app does: authenticate, queue, and let the download service work the queue. */
  private static ProvisionalItem download() throws Exception {
    Application app = (Application) RuntimeEnvironment.getApplication();
    ProvisionalItem item = AppComponentWrapper.Companion.getComponent(app).getKioskRepository()
        .fetchProvisionalForTitles(new String[]{"velrotor/103"}, "tomorrow").blockingGet().getProvisionalItems().get(0);
    assertTrue(Authenticate.authenticate(item.getCustomer(), item.getCatalog()).isOk());
    assertTrue(new DownloadManager().startProvisionalDownload(item, false, true));
    // Robolectric runs no started service by itself. The service is built here and registered as
    // the binding for DownloadService, and each start intent the app queued is handed to
    // onStartCommand until none is left.
    DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
    for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService()) {
      service.onStartCommand(start, 0, 1);
    }
    await(() -> !new DownloadManager().hasActiveDownloads());
    return item;
  }

  @Test
  public void movingStorageFromInternalToExternalTakesTheIssueAlongAndItStillOpens() throws Exception {
    // Set before the download so that the issue's files are first written to internal storage.
    ReaderPreferenceUtilities.putString("storage_location", "INTERNAL");
    ProvisionalItem item = download();
    Catalog catalog = DatabaseHelper.getInstance().getCatalog(item.getCustomer(), item.getCatalog());
    File internalPage = Storage.getInstance().getFile(catalog.getPaperPath() + "page_1.vec");
    assertTrue(catalog.isComplete() && internalPage.exists());

    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    PreferenceFragment fragment = open(activity);
    ListPreference storage = (ListPreference) fragment.findPreference("storage_location");
    // A disabled preference ignores clicks, so the tap below would open no dialog.
    assertTrue(storage.isEnabled());
    tap(fragment, "storage_location");
    // Picks the EXTERNAL row by its index in the preference's entry values, then waits up to about
    // 10 s for the stored value to change.
    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, storage.findIndexOfValue("EXTERNAL"), 0);
    await(() -> "EXTERNAL".equals(ReaderPreferenceUtilities.getString("storage_location")));

    assertFalse(internalPage.exists());
    File externalRoot = activity.getExternalFilesDir(null);
    assertEquals(new File(externalRoot, catalog.getPaperPath() + "page_1.vec"), Storage.getInstance().getFile(catalog.getPaperPath() + "page_1.vec"));
    assertTrue(catalog.isComplete());
    // a stored, complete issue opens without the server
    ContentServer.stop();
    // With the server stopped, the issue can open only from its stored files; peek leaves the
    // intent queued for the assertion below.
    activity.openProvisional(item, null, false, 1);
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    assertEquals(SpreadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void eachSettingStoresWhatTheAppReads() throws Exception {
    User.saveCredentials("reader@velrotor.example", "north2024");
    User.setLoggedIn(true);
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    PreferenceFragment fragment = open(activity);

    // The first tap turns the option on, and the dependent mobile-network dialog setting becomes
    // disabled.
    tap(fragment, "download_on_mobile_network");
    assertTrue(ReaderPreferenceUtilities.getBoolean("download_on_mobile_network"));
    assertFalse(fragment.findPreference("see_mobile_network_dialog").isEnabled());
    JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // Tapped twice: switching it off leaves no pending job, and switching it on schedules one.
    // Reading with a default of true shows that false was really stored.
    tap(fragment, "com.velrotor.reader.use_auto_download");
    assertFalse(ReaderPreferenceUtilities.getBoolean("com.velrotor.reader.use_auto_download", true));
    assertTrue(jobs.getAllPendingJobs().isEmpty());
    tap(fragment, "com.velrotor.reader.use_auto_download");
    assertTrue(ReaderPreferenceUtilities.getBoolean("com.velrotor.reader.use_auto_download"));
    assertFalse(jobs.getAllPendingJobs().isEmpty());
    ListPreference autoDelete = (ListPreference) fragment.findPreference("auto_delete");
    autoDelete.setValue("7");
    assertEquals("7", ReaderPreferenceUtilities.getString("auto_delete"));
    tap(fragment, "com.velrotor.reader.google_analytics_enabled");
    assertFalse(ReaderPreferenceUtilities.getBoolean("com.velrotor.reader.google_analytics_enabled", true));
    tap(fragment, "com.velrotor.reader.google_cloud_messaging_enabled");
    assertFalse(ReaderPreferenceUtilities.getBoolean("com.velrotor.reader.google_cloud_messaging_enabled", true));

    tap(fragment, "open_source_licenses");
    assertNotNull(activity.getFragmentManager().findFragmentByTag("dialog_licenses"));
    tap(fragment, "privacy_policy");
    // getNextStartedActivity removes the intent it returns, so each check sees only what the last
    // tap started.
    assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    tap(fragment, "app_summary");
    assertEquals(VersionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    // Authentication with the saved credentials works before sign-out and fails after it, so
    // sign_out clears what authenticate relies on.
    assertTrue(Authenticate.authenticate("velrotor", 1012).isOk());
    tap(fragment, "sign_out");
    assertFalse(User.isLoggedIn());
    assertFalse(Authenticate.authenticate("velrotor", 1012).isOk());
  }
}
