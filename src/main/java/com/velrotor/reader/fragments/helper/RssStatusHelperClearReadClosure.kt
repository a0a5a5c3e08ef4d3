package com.velrotor.reader.fragments.helper

import com.velrotor.reader.base.utils.storage.Storage
import com.velrotor.reader.model.content.FullRSS
import kotlinx.coroutines.CoroutineScope

// Deletes the marker file that flags the RSS item as read
internal class RssStatusHelperClearReadClosure(private val rssItem: FullRSS) : suspend CoroutineScope.() -> Unit {

    /**
     * If no marker exists, delete just returns false, which is ignored, so clearing an unread item
     * does nothing.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        Storage.getInstance().getFile(rssItem.getReadStatusUrl()).delete()
    }
}
