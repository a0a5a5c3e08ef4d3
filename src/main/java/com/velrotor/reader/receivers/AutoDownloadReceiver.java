/*
 * Runs an unattended download of the first provisional item when its broadcast arrives, then
 * arranges the next run. onReceive takes a partial wake lock and a WiFi lock and waits for a
 * usable network on an io-scheduler thread. It then fetches the provisional list through the
 * injected KioskRepository. A qualifying item is authenticated, started through DownloadManager
 * and handed to DownloadService, and the catalogs it replaces are deleted. Both the success and
 * error paths reschedule and release the locks: below Lollipop with an AlarmManager alarm at the
 * time computeNextAlarmTime picks, otherwise through DownloadJobService.
 */
package com.velrotor.reader.receivers;

import android.accounts.NetworkErrorException;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem;
import com.velrotor.reader.base.model.ProvisionalReplace;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.NetworksUtility;
import com.velrotor.reader.core.ApiResponse;
import com.velrotor.reader.core.authenticate.AuthenticateManager;
import com.velrotor.reader.core.authenticate.AuthenticateResponseJson;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadJobService;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.model.network.DownloadUtil;
import com.velrotor.reader.repository.KioskRepository;

import io.reactivex.CompletableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AutoDownloadReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "AutoDownloadReceiver";
    /**
     * Hours of the day, in ascending order, at which a non-frenzy alarm may fire.
     * computeNextAlarmTime picks the first entry later than the current hour and falls back to
     * element 0 on the next day, so the order must stay ascending.
     */
    public static final int[] downloadHours = new int[] {0, 1, 2, 3, 4, 5, 6};

    /**
     * Both fields are filled by the injector call at the start of onReceive and stay null until
     * then, so nothing may use them earlier.
     */
    KioskRepository kioskRepository;
    AuthenticateManager authenticateManager;

    /**
     * Does nothing unless the auto-download preference (default from the
     * auto_download_default_value resource) is on. Even then it only sets an alarm below Lollipop,
     * passing downloaded=false so the target is today's next download hour if one remains.
     */
    public static void scheduleIfEnabled(Context context) {
        if (!ReaderPreferenceUtilities.getBoolean("com.velrotor.reader.use_auto_download", Application.getAppResources().getBoolean(R.bool.auto_download_default_value))) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scheduleAlarm(context, false);
        }
    }

    /**
     * Returns a new, unheld partial wake lock that keeps the CPU running with the screen off.
     * onReceive acquires it with a one-hour timeout so it cannot stay held indefinitely.
     */
    public static PowerManager.WakeLock createWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    public static WifiManager.WifiLock createWifiLock(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // High-performance WiFi mode exists from HONEYCOMB_MR1 on; older releases fall back to
        // WIFI_MODE_FULL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        } else {
            return wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
        }
    }

    /**
     * Every call builds an equal intent with request code 0, so the PendingIntent matches that of
     * any earlier call. This lets AlarmManager.set replace a pending alarm instead of adding a
     * second one, and lets cancelAlarm find it.
     */
    private static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, AutoDownloadReceiver.class);
        intent.setAction("com.velrotor.reader.AUTO_DOWNLOAD");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Context appContext = context.getApplicationContext();
        final PowerManager.WakeLock wakeLock = createWakeLock(context);
        final WifiManager.WifiLock wifiLock = createWifiLock(context);

        // Injection must come first, because kioskRepository is dereferenced while the Rx chain
        // below is assembled and authenticateManager is used in its success handler.
        AppComponentWrapper.Companion.getComponent((Application) appContext.getApplicationContext()).inject(this);

        // The network check runs inside the Completable so that, with
        // subscribeOn(Schedulers.io()), any waiting happens off the main thread. onComplete lets
        // andThen start fetchProvisional, while onError skips straight to the error handler.
        io.reactivex.Completable.create((CompletableOnSubscribe) emitter -> {
            L.debug(TAG, "onReceive with intent " + intent.toString());
            // Locks are acquired on the io thread only after subscription; the one-hour timeout
            // releases the wake lock even if neither handler runs.
            wakeLock.acquire(TimeUnit.HOURS.toMillis(1));
            wifiLock.acquire();
            boolean hasUsableDataConnection = NetworksUtility.isNetworkAvailable();
            int networkType = NetworksUtility.getNetworkType();
            // Without a WiFi or Ethernet connection, wait for WiFi unless that wait can be skipped
            if ((!hasUsableDataConnection || networkType != ConnectivityManager.TYPE_WIFI && networkType != ConnectivityManager.TYPE_ETHERNET) && !NetworksUtility.canSkipWifiWait()) {
                L.debug(TAG, "Waiting for WiFi.");
                if (!NetworksUtility.waitForWifi(5000)) {
                    // Timeout waiting for WiFi; a full wake lock may wake up the network interface
                    L.debug(TAG, "No WiFi connection, trying with full wake lock!");
                    NetworksUtility.acquireFullWakeLock(appContext);
                }
            }
            // Mobile networks are only used when the preferences allow it
            if (NetworksUtility.isNetworkAvailable() && (NetworksUtility.getNetworkType() != ConnectivityManager.TYPE_MOBILE || ReaderPreferenceUtilities.getBoolean("download_on_mobile_network"))) {
                emitter.onComplete();
            } else {
                emitter.onError(new NetworkErrorException());
            }
        })
                .andThen(kioskRepository.fetchProvisional())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(provisional -> {
                    boolean startService = false;
                    List<ProvisionalItem> provisionalItems = provisional.getProvisionalItems();
                    // Only the first provisional item is considered. An empty list leaves
                    // startService false, so only the rescheduling and lock release below run.
                    if (!provisionalItems.isEmpty()) {
                        ProvisionalItem provisionalItem = provisionalItems.get(0);
                        // An item qualifies when DownloadUtil.isBeforeDeadline holds or it can
                        // replace an existing catalog. A complete catalog already stored under the
                        // same customer and catalog is not downloaded again.
                        if (DownloadUtil.isBeforeDeadline(provisionalItem) || provisionalItem.getCanThisReplaceAnExistingCatalog()) {
                            AbstractCatalogData existingCatalog = DatabaseHelper.getInstance().getCatalog(provisionalItem.getCustomer(), provisionalItem.getCatalog());
                            if (existingCatalog == null || !existingCatalog.isComplete()) {
                                L.debug(TAG, "Starting auto download of provisional " + provisionalItem);
                                // Authentication runs synchronously on this io thread. On failure
                                // nothing is downloaded, but the next run is still scheduled
                                // below.
                                ApiResponse<AuthenticateResponseJson> authResponse = authenticateManager.requestAuthentication(provisionalItem.getCustomer(), provisionalItem.getCatalog());
                                if (authResponse.isSuccess()) {
                                    DownloadManager manager = new DownloadManager();
                                    // The second argument is always true, and the third is true
                                    // when the app is not in the foreground. The returned flag
                                    // decides both the catalog replacement and the service start.
                                    startService = manager.startProvisionalDownload(provisionalItem, true, !Application.isInForeground());
                                    // Old catalogs are deleted only after the new download has
                                    // actually been started.
                                    if (startService && provisionalItem.getCanThisReplaceAnExistingCatalog()) {
                                        replaceExistingCatalogs(provisionalItem, manager);
                                    }
                                } else {
                                    L.error(TAG, "Auth error in auto download.", authResponse.getError());
                                }
                            }
                        }
                    }
                    if (startService) {
                        Intent downloadServiceIntent = new Intent(Application.getAppContext(), DownloadService.class);
                        // startWakefulService holds its own wake lock for the service until the
                        // wakeful intent is completed, so the CPU stays awake after this
                        // receiver's locks are released below.
                        WakefulBroadcastReceiver.startWakefulService(appContext, downloadServiceIntent);
                    }
                    // Re-arm the alarm on older devices, otherwise leave it to the job service
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // Passing startService as downloaded moves the next alarm to the first
                        // download hour of the next day once a download has begun.
                        scheduleAlarm(appContext, startService);
                    } else {
                        DownloadJobService.Companion.scheduleJob(appContext);
                    }
                    // Done
                    if (wakeLock != null && wakeLock.isHeld()) {
                        // The isHeld checks keep release from throwing when the timed wake lock
                        // has already expired.
                        wakeLock.release();
                    }
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }, error -> {
                    // Any failure, including NetworkErrorException from the check or an error from
                    // fetchProvisional, reschedules with downloaded=false, so the next attempt is
                    // the next download hour of the same day if one remains.
                    L.error(TAG, error.getMessage(), error);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        scheduleAlarm(appContext, false);
                    } else {
                        DownloadJobService.Companion.scheduleJob(appContext);
                    }
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                });
    }

    /**
     * Public entry point that always treats the last run as not downloaded.
     */
    public static void scheduleAlarm(Context context) {
        scheduleAlarm(context, false);
    }

    /**
     * RTC_WAKEUP wakes the device at the computed wall-clock time. Because the PendingIntent is
     * shared, each call replaces the previous alarm.
     */
    private static void scheduleAlarm(Context context, boolean downloaded) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, computeNextAlarmTime(context, downloaded), createPendingIntent(context));
    }

    /**
     * Deletes each catalog in the item's replace list that exists in the database. A null list, or
     * entries with no stored catalog, are skipped.
     */
    private void replaceExistingCatalogs(ProvisionalItem provisionalItem, DownloadManager manager) {
        List<ProvisionalReplace> replaceCatalogs = provisionalItem.getReplaceList();
        if (replaceCatalogs != null) {
            for (ProvisionalReplace replace : replaceCatalogs) {
                Catalog catalogToBeReplaced = DatabaseHelper.getInstance().getCatalog(replace.getCustomer(), replace.getCatalog());
                if (catalogToBeReplaced != null) {
                    manager.deleteCatalog(catalogToBeReplaced);
                }
            }
        }
    }

    private static long computeNextAlarmTime(Context context, boolean downloaded) {

        final Calendar calendar = Calendar.getInstance();
        // Works in the Europe/Copenhagen zone, so the download hours are that zone's local hours
        // whatever the device zone is.
        calendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        calendar.setTimeInMillis(System.currentTimeMillis());

        if (!Application.getAppResources().getBoolean(R.bool.auto_download_frenzy)) {
            // Outside frenzy mode the target is the next download hour after the current one, at a
            // minute that is chosen once and then persisted.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int nextHour = downloadHours[0];
            // At 03:40 the loop stops at 4. At 06:10 or later no entry is greater, so nextHour
            // stays downloadHours[0], which is 0.
            for (int hourOfDay : downloadHours) {
                if (hour < hourOfDay) {
                    nextHour = hourOfDay;
                    break;
                }
            }
            // -1 marks a missing preference. A random minute from 0 to 29 is then stored, so every
            // later alarm on this device uses that same minute.
            int minutes = ReaderPreferenceUtilities.getInt("com.velrotor.reader.AUTO_DOWNLOAD_MINUTES", -1);
            if (minutes < 0) {
                minutes = new Random().nextInt(30);
                ReaderPreferenceUtilities.putInt("com.velrotor.reader.AUTO_DOWNLOAD_MINUTES", minutes);
                L.debug(TAG, "Auto download minutes set to " + minutes);
            }
            // Seconds are zeroed; with minute 17, a time of 03:40 becomes 04:17:00 today.
            calendar.set(Calendar.HOUR_OF_DAY, nextHour);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, 0);

            // With minute 17, either 06:10 or a started download at 03:40 gives 00:17:00 tomorrow:
            // the time is set to today's 00:17 and then moved 24 hours ahead.
            if (nextHour == downloadHours[0] || downloaded) {
                // Move to the first download hour of the next day
                calendar.set(Calendar.HOUR_OF_DAY, downloadHours[0]);
                calendar.set(Calendar.MINUTE, minutes);
                calendar.add(Calendar.SECOND, 24 * 60 * 60);
            }
        } else {
            // Frenzy mode: try again in two minutes
            calendar.add(Calendar.MINUTE, 2);
        }

        // The formatted time only feeds the message built from
        // R.string.log_debug_auto_download_alarm_time; the method returns epoch milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat(Application.getAppResources().getString(R.string.datetime), Locale.getDefault());

        L.debug(TAG, context.getString(R.string.log_debug_auto_download_alarm_time, dateFormat.format(calendar.getTime())));

        return calendar.getTimeInMillis();
    }


    /**
     * Cancels through an equal PendingIntent from createPendingIntent; a job scheduled through
     * DownloadJobService is not affected here.
     */
    public static void cancelAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(createPendingIntent(context));
    }
}
