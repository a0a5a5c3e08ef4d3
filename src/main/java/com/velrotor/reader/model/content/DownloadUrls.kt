/*
 * Nullable download links for teaser, vector, backdrop and archive, plus a reason.
 */
package com.velrotor.reader.model.content

data class DownloadUrls(
        val teaserUrl: String?,
        val vectorUrl: String?,
        val backdropUrl: String?,
        val backdropWebpUrl: String?,
        val archiveUrl: String?,
        val reason: String?
)
