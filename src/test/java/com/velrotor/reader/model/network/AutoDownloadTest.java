/*
 * Drives the download job service under Robolectric with DateHelper's clock pinned to 23:00, and
 * checks what its periodic run downloads and which jobs it leaves scheduled. Each test resets the
 * database and storage singletons and relies on ContentServer to answer the app's requests. The
 * first test logs in, stores an older issue through DownloadManager and the download service, then
 * runs the periodic job and checks that issue 2024 replaced 2023 and that a notification opens it.
 * The second starts the other job and checks what the JobScheduler holds before and after
 * auto-download is switched off.
 */
package com.velrotor.reader.model.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.DateHelper;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.ui.LoginBuyActivityTest;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.stub.ContentServer;

import java.lang.reflect.Constructor;
import java.net.BindException;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric applies a shadow to a class outside the Android SDK only when that class's package
 * is instrumented, so listing the utils package here is what lets ShadowNight replace DateHelper's
 * clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutoDownloadTest.ShadowNight.class, instrumentedPackages = "com.velrotor.reader.base.utils")
public class AutoDownloadTest {

    /** The clock of the job's hour checks at 23:00, inside the auto-download hours. */
    @Implements(value = DateHelper.class, isInAndroidSdk = false)
    public static class ShadowNight {
        @Implementation
        protected static Calendar getCalendar() {
            // Only the hour is changed: the date, minutes and seconds keep the values of the
            // moment of the call, read in the Copenhagen time zone.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Copenhagen"));
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            return calendar;
        }
    }

    @Before
    public void setUp() throws Exception {
        try {
            ContentServer.start();
        } catch (BindException e) {
            // already served by the copy in the sandbox of the tests without this class's instrumentation
        }
        // Clearing the static instance fields keeps a database helper or storage object built in
        // an earlier test from being reached again through them.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(Storage.class, "instance", null);
    }

    @AfterClass
    public static void tearDownClass() {
        // frees the port for the copy of the other tests' sandbox (stops only a server this copy started)
        ContentServer.stop();
    }

    /**
     * Builds a JobParameters for onStartJob by reflection. It takes the declared constructor with
     * the most parameters; on a tie the earlier one stays, because the comparison is strict. It
     * passes 0 for each int, false for each boolean and null for every other parameter, then
     * writes the jobId field directly. This works only while the chosen constructor's primitive
     * parameters are all int or boolean, since newInstance can't unbox null for any other
     * primitive.
     */
    public static JobParameters jobParameters(int jobId) throws Exception {
        Constructor<?> constructor = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            constructor = c.getParameterCount() > constructor.getParameterCount() ? c : constructor;
        }
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            args[i] = types[i] == int.class ? Integer.valueOf(0) : types[i] == boolean.class ? Boolean.FALSE : null;
        }
        constructor.setAccessible(true);
        JobParameters params = (JobParameters) constructor.newInstance(args);
        ReflectionHelpers.setField(params, "jobId", jobId);
        return params;
    }

    @Test
    public void nightJobDownloadsTheNewestIssueAndNotifies() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LoginBuyActivityTest.logInFromMenu(0, "reader@velrotor.example", "north2024");
        // 2023 is stored; the newest issue, 2024, replaces it
        Catalog old = new Catalog(-1, "velrotor", "2024-05-08", 2023, 4, 1, 1, 800, 1100, "Velrotor South", "102", false, false, "", "Full", 1);
        assertTrue(new DownloadManager().startDownload(old, false, true));
        // Running the service completes the 2023 download before the job starts, and the
        // notifications it posts are then cleared, so the scan below can only find ones posted
        // from the job onward.
        DownloadTest.runDownloadService();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        DownloadJobService job = Robolectric.buildService(DownloadJobService.class).create().get();
        // For a JobService, true from onStartJob means the work goes on after the call returns. So
        // the loop below polls up to 100 times at 50 ms, about five seconds, until the job has
        // queued issue 2024; the service run after it then performs that download.
        assertTrue(job.onStartJob(jobParameters(DownloadJobService.PERIOD_JOB_ID)));
        for (int i = 0; i < 100 && new DownloadManager().getDownloadInfo("velrotor", 2024) == null; i++) {
            Thread.sleep(50);
        }
        DownloadTest.runDownloadService();

        Catalog newest = DatabaseHelper.getInstance().getCatalog("velrotor", 2024);
        assertTrue(newest.isComplete());
        assertNull(DatabaseHelper.getInstance().getCatalog("velrotor", 2023));
        // The loop keeps the last notification on the auto-download channel. If none was posted,
        // downloaded stays null and the dereference below fails the test with a
        // NullPointerException.
        Notification downloaded = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            downloaded = "auto_download_channel".equals(n.getChannelId()) ? n : downloaded;
        }
        Intent[] opens = shadowOf(downloaded.contentIntent).getSavedIntents();
        // Of the intents saved in the notification's PendingIntent only the last is checked; it
        // must carry the content URI of catalog 2024.
        assertEquals("content:Catalog=velrotor/2024", opens[opens.length - 1].getDataString());
        // The login from the start of the test still holds after the job's run.
        assertTrue(User.isLoggedIn());
    }

    @Test
    public void jobAt21SchedulesTheHourlyJobAndSwitchingOffCancelsBoth() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        DownloadJobService job = Robolectric.buildService(DownloadJobService.class).create().get();
        // Starting the job with JOB_ID returns false, so its work is done when the call returns.
        // By then JOB_ID is still pending and PERIOD_JOB_ID has been scheduled as a periodic job.
        assertEquals(false, job.onStartJob(jobParameters(DownloadJobService.JOB_ID)));
        assertNotNull(scheduler.getPendingJob(DownloadJobService.JOB_ID));
        assertTrue(scheduler.getPendingJob(DownloadJobService.PERIOD_JOB_ID).isPeriodic());

        // The preference is switched off before cancelJob is called; afterwards no job of either
        // id, nor any other, is left with the scheduler.
        ReaderPreferenceUtilities.putBoolean("com.velrotor.reader.use_auto_download", false);
        DownloadJobService.Companion.cancelJob(app);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }
}
