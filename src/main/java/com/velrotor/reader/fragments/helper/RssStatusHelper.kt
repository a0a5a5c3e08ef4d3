/*
 * Marks an RSS item as read by creating an empty marker file at the item's read-status path in
 * Storage, and isRead reports read exactly when that file exists. setRead does its work on a
 * background coroutine, so a check right after calling it may still see the item as unread.
 */
@file:JvmName("RssStatusHelper")

package com.velrotor.reader.fragments.helper

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.base.utils.storage.Storage
import com.velrotor.reader.model.content.FullRSS
import com.velrotor.reader.utilities.android.dispatcher
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun isRead(rssItem: FullRSS): Boolean = Storage.getInstance().getFile(rssItem.getReadStatusUrl()).exists()

fun setRead(rssItem: FullRSS): Job = GlobalScope.launch(dispatcher) {
    // Items with a null or empty guid are never marked.
    rssItem.guid?.let { guid ->
        if (guid.isNotEmpty() && !isRead(rssItem)) {
            try {
                Storage.getInstance().getFile(rssItem.getReadStatusUrl()).createNewFile()
            } catch (e: IOException) {
                Logging.error(e, "RssStatusHelper")
            }
        }
    }
}
