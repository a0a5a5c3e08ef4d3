package com.velrotor.reader.model.network

import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.model.database.DatabaseHelper
import io.reactivex.Single

/**
 * Fetches the teasers of an issue again and, when the issue is stored with older article data than the
 * server now has, its catalog. Emits 2 (new article data) when something the kiosk shows changed, else 0.
 */
class UpdateTeasersAndCatalogTask(
    private val item: ProvisionalKt.ProvisionalItem,
    private val teaserRepository: TeaserRepository
) {
    /**
     * Deferred, so the database is read on each subscription and on the subscribing scheduler, not
     * when execute() is called.
     */
    fun execute(): Single<Int> = Single.defer {
        val database = DatabaseHelper.getInstance()
        val stored = database.getArticleTeaser(item.customer, item.catalog)
        val oldVersion = stored.firstOrNull()?.version ?: 0
        teaserRepository.checkTeaserVersion(item.customer, item.catalog, oldVersion).map { newVersion ->
            val catalog = database.getCatalog(item.customer, item.catalog)
            val catalogUpdated = catalog != null && catalog.contentVersion < item.contentVersion &&
                DownloadManager().downloadXml(catalog, true)
            // This reads as (stored teasers and a newer version) or catalogUpdated. With no stored
            // teasers, only a downloaded catalog yields 2.
            if (stored.isNotEmpty() && newVersion > oldVersion || catalogUpdated) 2 else 0
        }
    }
}
