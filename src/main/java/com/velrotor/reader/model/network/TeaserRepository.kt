/*
 * Supplies the article teasers of a catalog. It reads them from the database and downloads them
 * from the content API when none are stored, when an update is forced, or when a newer version is
 * published. Downloaded teasers become Teaser rows, are inserted one by one, and are returned in
 * page or priority order depending on whether the app is page based. Network work runs on the IO
 * scheduler.
 */
package com.velrotor.reader.model.network

import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.base.model.Teaser
import com.velrotor.reader.base.model.TeaserJson
import com.velrotor.reader.base.network.api.ContentApi
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.base.utils.VolatileResources
import com.velrotor.reader.model.database.DatabaseHelper

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class TeaserRepository(private val contentApi: ContentApi,
                       private val resources: VolatileResources,
                       private val database: DatabaseHelper) {
    fun loadTeasers(customer: String, catalogId: Int, forceUpdate: Boolean = false): Single<List<Teaser>> {
        val teasers = database.getArticleTeaser(customer, catalogId)

        // An empty result also triggers a download, so a catalog with no stored teasers always
        // goes to the network.
        return if (teasers.isEmpty() || forceUpdate) {
            downloadTeasers(customer, catalogId)
                    .map { saveTeasersToDatabase(it) }
        } else {
            // Sorts the list returned by the database in place before wrapping it.
            teasers.sortWith(getTeaserComparator())
            Single.just(teasers)
        }
    }

    fun checkTeaserVersion(customer: String, catalogId: Int, oldVersion: Int): Single<Int> {
        return downloadTeasers(customer, catalogId)
                .map {
                    val newVersion = it.version

                    // Only a strictly higher version replaces the stored teasers. With old 3 and
                    // new 3, nothing is written, yet 3 is still emitted.
                    if (newVersion > oldVersion) {
                        Logging.info(this, "Updating teasers as version has changed from $oldVersion to $newVersion")
                        database.deleteTeasers(catalogId)
                        saveTeasersToDatabase(it)
                    }

                    newVersion
                }
    }

    private fun saveTeasersToDatabase(json: TeaserJson): List<Teaser> {
        return json.articles
                .map {
                    val page = it.page.toInt()
                    // Picks the first section whose inclusive page range holds the page. Page 5
                    // with sections 1–4 and 5–9 matches the second; no match leaves an empty name
                    // and priority 0.
                    val section = json.sections.firstOrNull { it.startPage <= page && it.endPage >= page }
                    // Each teaser is inserted as it is built, before the list is sorted.
                    Teaser(
                            json.customer,
                            json.catalogId,
                            it.page.toInt(),
                            it.articleId,
                            json.edition.toString(),
                            it.title,
                            it.byline,
                            it.text,
                            it.image?.url ?: "",
                            json.version,
                            json.publicationDate,
                            it.image?.width?.toInt() ?: 0,
                            it.image?.height?.toInt() ?: 0,
                            it.priority.toInt(),
                            it.subtitle,
                            section?.name ?: "",
                            section?.priority ?: 0
                    ).also { teaser -> database.insertContainer(teaser) }
                }
                .sortedWith(getTeaserComparator())
    }

    private fun getTeaserComparator(): Comparator<Teaser> {
        return if (Application.isPageBased()) Teaser.PageComparator() else Teaser.PriorityComparator()
    }

    fun downloadTeasers(customer: String, catalogId: Int): Single<TeaserJson> {
        val extras = if (resources.getBoolean(R.bool.use_mobile_edition)) {
            resources.getString(R.string.url_teaser_content_extra_phone_edition)
        } else {
            resources.getString(R.string.url_teaser_content_extra)
        }

        val priority = resources.getString(R.string.priority_for_teaser_content)
        val path = "teaser.php?$extras"
        val catalog = catalogId.toString()
        val packageName = Application.getAppContext().packageName
        // Strips the debug suffix so that debug builds send the same version as release builds.
        val version = Application.getVersionName().replace("-debug", "")
        return contentApi.getTeaser(path, customer, catalog, priority, packageName, version, 1, "android")
                .subscribeOn(Schedulers.io())
    }

    /**
     * Same as loadTeasers without a forced update.
     */
    fun getTeasers(customer: String, catalogId: Int): Single<List<Teaser>> {
        return loadTeasers(customer, catalogId)
    }
}
