package com.velrotor.reader.base.utils.storage

import android.content.Context
import java.io.File

/**
 * A cache folder of generated HTML pages, one per kind of page ([HtmlCacheParams.uniqueName]).
 */
class HtmlCache(private val params: HtmlCacheParams) {
    /**
     * Stays null until initDiskCache finds or makes the folder; until then clearCache does
     * nothing.
     */
    private var directory: File? = null

    class HtmlCacheParams(context: Context, uniqueName: String) {
        val directory = File(context.cacheDir, uniqueName)
        var diskCacheEnabled = false
    }

    /** Makes the cache folder when the disk cache is enabled. */
    fun initDiskCache() {
        // An existing folder is reused; when mkdirs fails, the cache stays off.
        if (params.diskCacheEnabled && (params.directory.isDirectory || params.directory.mkdirs())) {
            directory = params.directory
        }
    }

    /** Deletes every cached page. */
    fun clearCache() {
        // Only the folder's contents are deleted; the folder itself stays for new pages.
        directory?.listFiles()?.forEach { it.deleteRecursively() }
    }
}
