package com.velrotor.reader.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.velrotor.reader.Application;
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.stub.ContentServer;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Issues downloaded the way the app downloads them, from the content stand-in, for the library group's tests. */
public final class LibraryFixture {
  private LibraryFixture() {
  }

  /** Starts the stand-in, forgets the previous test's database and storage, logs the subscriber in. */
  public static void setUp() throws Exception {
    // Unlike KioskTest, only the database and storage singletons are reset here; the app component
    // stays.
    ContentServer.start();
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
    User.saveCredentials("reader@velrotor.example", "north2024");
  }

  /** Queues the issue as the kiosk does and lets the download service fetch it. */
  public static void download(String title, int catalog) throws Exception {
    Application app = (Application) RuntimeEnvironment.getApplication();
    // Takes the first listed item with the catalog. An unlisted catalog fails with AssertionError,
    // not a silent no-op.
    for (ProvisionalItem item : AppComponentWrapper.Companion.getComponent(app).getKioskRepository()
        .fetchProvisionalForTitles(new String[]{title}, "tomorrow").blockingGet().getProvisionalItems()) {
      if (item.getCatalog() == catalog) {
        new DownloadManager().startProvisionalDownload(item, false, true);
        runDownloadService();
        return;
      }
    }
    throw new AssertionError("no issue " + catalog);
  }

  /** Runs the download service for every start the app asked for, until the queue is worked off. */
  public static void runDownloadService() throws Exception {
    Application app = (Application) RuntimeEnvironment.getApplication();
    // One service instance is bound and fed every start, so the manager's binding and the commands
    // reach the same object. Starts of other services are dropped.
    DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
    for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService()) {
      if (DownloadService.class.getName().equals(start.getComponent().getClassName())) {
        service.onStartCommand(start, 0, 1);
      }
    }
    // The queue is worked off only when no download is active.
    waitFor(() -> !new DownloadManager().hasActiveDownloads());
  }

  /** Runs the main looper while background work goes on, until the condition holds (at most 10 s). */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    // 200 rounds of 50 ms real sleep, about 10 s. No failure on timeout: callers assert
    // afterwards.
    for (int i = 0; i < 200 && !condition.call(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
