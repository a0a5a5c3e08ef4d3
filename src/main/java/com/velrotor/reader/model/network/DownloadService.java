package com.velrotor.reader.model.network;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.AutoDelete;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

/**
 * Works off the downloads table: fetches the page files of each queued issue from the URL templates its
 * authentication gives, into the folder in Storage; deletes the issues whose rows are marked deleted
 * (AutoDelete marks those past the setting first).
 * A row runs while its control is 0 (1 pauses it) and its status stays 192 (DownloadManager sets 194 to cancel it).
 */
public class DownloadService extends Service {

    public static final int MAX_RUNNING_DOWNLOADS = 1;
    private static final String TAG = "DownloadService";
    private static final int FOREGROUND_ID = 4711;

    private final IBinder binder = new ServiceBinder();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<Intent> wakefulIntents = new ArrayList<>();

    public class ServiceBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && intent.getBooleanExtra("start_foreground", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(FOREGROUND_ID, new NotificationCompat.Builder(this, "download_channel")
                    .setSmallIcon(R.drawable.ic_stat_logo)
                    .setContentTitle(getString(R.string.app_name)).build());
        }
        if (intent != null) {
            synchronized (wakefulIntents) {
                wakefulIntents.add(intent);
            }
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                processQueue(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    private void processQueue(int startId) {
        DatabaseHelper db = DatabaseHelper.getInstance();
        new AutoDelete().run();
        for (DownloadInfo info = nextDownload(db); info != null; info = nextDownload(db)) {
            if (info.deleted) {
                Catalog catalog = db.getCatalog(info.customer, info.catalog);
                if (catalog != null) {
                    Catalog.delete(catalog);
                }
                db.deleteDownload(info.id);
            } else {
                download(db, info);
            }
        }
        stopForeground(true);
        synchronized (wakefulIntents) {
            for (Intent intent : wakefulIntents) {
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            }
            wakefulIntents.clear();
        }
        stopSelf(startId);
    }

    /** A row marked deleted first, else the newest pending one, else the newest cancelled one; null when none is left. */
    private DownloadInfo nextDownload(DatabaseHelper db) {
        DownloadInfo pending = null;
        DownloadInfo cancelled = null;
        Cursor cursor = db.getDownloads();
        try {
            DownloadInfo.Reader reader = new DownloadInfo.Reader(cursor);
            while (cursor.moveToNext()) {
                DownloadInfo info = reader.newDownloadInfo(this);
                if (info.deleted) {
                    return info;
                } else if (info.state == 0 && info.status == 190 && pending == null) {
                    pending = info;
                } else if (info.state == 0 && info.status == 194 && cancelled == null) {
                    cancelled = info;
                }
            }
        } finally {
            cursor.close();
        }
        return pending != null ? pending : cancelled;
    }

    private void download(DatabaseHelper db, DownloadInfo info) {
        Catalog catalog = db.getCatalog(info.customer, info.catalog);
        if (catalog == null) {
            db.deleteDownload(info.id);
            return;
        }
        db.updateDownloadStatus(info.id, 192);
        sendStatus(info, true, false);
        DownloadNotifier notifier = new DownloadNotifier(this, catalog);
        ContentValues values = new ContentValues();
        try {
            AuthenticateResponse auth = Authenticate.authenticate(info.customer, info.catalog);
            if (!auth.isOk()) {
                throw new StopRequestException(403, String.valueOf(auth.getMessage()));
            }
            List<Integer> pages = catalog.getMissingPages();
            int total = catalog.getPages();
            int done = total - pages.size();
            long bytes = 0;
            long started = SystemClock.elapsedRealtime();
            notifier.startDownloading(total);
            while (!pages.isEmpty()) {
                DownloadInfo row = db.getDownloadInfo(info.id);
                if (row == null || row.deleted || row.state != 0 || row.status != 192) {
                    throw new StopRequestException(194, "Download stopped");
                }
                Integer page = pages.contains(row.prioritizePage) ? Integer.valueOf(row.prioritizePage) : pages.get(0);
                pages.remove(page);
                bytes += downloadPage(catalog, auth, page);
                done++;
                values.put("current_bytes", bytes);
                values.put("lastmod", System.currentTimeMillis());
                db.updateDownload(info.id, values, null);
                notifier.updateProgress(done, (int) bytes);
                notifier.updateDownloadSpeed((int) bytes, bytes * 1000 / Math.max(1, SystemClock.elapsedRealtime() - started));
                sendPage(info, done, total);
            }
            values.put("total_bytes", bytes);
            values.put("status", 200);
            db.updateDownload(info.id, values, null);
            sendStatus(info, false, true);
            if (info.autoDownload) {
                notifier.showAutoDownloadFinished();
            }
        } catch (StopRequestException e) {
            stopDownload(db, info, e.getFinalStatus(), e.getMessage());
        } catch (IOException e) {
            stopDownload(db, info, 495, e.getMessage());
        } finally {
            notifier.hideNotification();
        }
    }

    /** Fetches the files of the page that are not stored yet; returns the bytes written. */
    private long downloadPage(Catalog catalog, AuthenticateResponse auth, int page) throws IOException, StopRequestException {
        String webp = auth.getBackdropWebp();
        boolean archive = "archive".equals(catalog.getInsertValues().getAsString("type"));
        String[] urls = archive
                ? new String[]{auth.getTeaser(), auth.getArchive()}
                : new String[]{auth.getTeaser(), auth.getVector(), webp != null ? webp : auth.getBackdrop()};
        int[] names = archive
                ? new int[]{R.string.local_thumbnail_page, R.string.local_archive_large}
                : new int[]{R.string.local_thumbnail_page, R.string.local_vector_format,
                webp != null ? R.string.local_no_text_page_webp : R.string.local_no_text_page};
        long bytes = 0;
        for (int i = 0; i < urls.length; i++) {
            String path = catalog.getPaperPath() + Application.getAppResources().getString(names[i], page);
            if (urls[i] == null || Storage.getInstance().fileExists(path)) {
                continue;
            }
            String url = Replace.of(urls[i]).put("PAGE", page).getResult().toString();
            Response response = URLHelper.getResponse(url, false);
            try {
                long written = Storage.getInstance().saveStream(response.body().byteStream(), path);
                if (written < 0) {
                    throw new StopRequestException(492, "Can't store " + path);
                }
                bytes += written;
            } finally {
                Utils.closeQuietly(response);
            }
        }
        return bytes;
    }

    private void stopDownload(DatabaseHelper db, DownloadInfo info, int status, String message) {
        L.warn(TAG, "Download of " + info.customer + "/" + info.catalog + " stopped: " + message);
        DownloadInfo row = db.getDownloadInfo(info.id);
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("errorMsg", message);
        values.put("numfailed", (row == null ? info.numFailed : row.numFailed) + (status == 194 ? 0 : 1));
        db.updateDownload(info.id, values, null);
        sendPage(info, -1, 0);
        sendStatus(info, false, false);
    }

    private void sendPage(DownloadInfo info, int pagesDownloaded, int pagesTotal) {
        send(new Intent("com.velrotor.reader.action.PAGE_DOWNLOADED")
                .putExtra("pages_downloaded", pagesDownloaded)
                .putExtra("pages_total", pagesTotal)
                .putExtra("success", pagesDownloaded >= 0), info);
    }

    private void sendStatus(DownloadInfo info, boolean running, boolean complete) {
        send(new Intent("com.velrotor.reader.action.DOWNLOAD_STATUS")
                .putExtra("download_running", running)
                .putExtra("download_complete", complete), info);
    }

    private void send(Intent intent, DownloadInfo info) {
        intent.putExtra("customer", info.customer).putExtra("catalog", info.catalog);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
