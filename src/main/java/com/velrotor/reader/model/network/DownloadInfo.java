/*
 * Holds one row of the downloads table as public fields; Reader fills it from the cursor's current
 * position, looking up each column by name, so a missing column throws IllegalArgumentException.
 */
package com.velrotor.reader.model.network;

import android.content.Context;
import android.database.Cursor;

/**
 * One row of the downloads table: the download of an issue's page files.
 */
public class DownloadInfo {
    public long id;
    public String customer;
    public int catalog;
    /** control: 0 run, 1 pause */
    public int state;
    /** 190 pending, 192 running, 194 cancelled or paused, 200 done, other: failed */
    public int status;
    public int statusCode;
    public int httpStatus;
    /**
     * Stored as integers; only the value 1 counts as true.
     */
    public boolean deleted;
    public boolean autoDownload;
    /**
     * A page the download fetches next as long as that page is still missing.
     */
    public int prioritizePage;
    public int numFailed;

    public static class Reader {
        /**
         * Reader neither moves nor closes the cursor; the caller positions it and closes it.
         */
        private final Cursor cursor;

        public Reader(Cursor cursor) {
            this.cursor = cursor;
        }

        public DownloadInfo newDownloadInfo(Context context) {
            DownloadInfo info = new DownloadInfo();
            info.id = getLong("id");
            info.customer = cursor.getString(cursor.getColumnIndexOrThrow("customer"));
            info.catalog = (int) getLong("catalog");
            info.state = (int) getLong("control");
            info.status = (int) getLong("status");
            info.statusCode = info.status;
            info.httpStatus = info.status;
            info.deleted = getLong("deleted") == 1;
            info.autoDownload = getLong("auto_download") == 1;
            info.prioritizePage = (int) getLong("prioritize_page");
            info.numFailed = (int) getLong("numfailed");
            return info;
        }

        private long getLong(String column) {
            return cursor.getLong(cursor.getColumnIndexOrThrow(column));
        }
    }
}
