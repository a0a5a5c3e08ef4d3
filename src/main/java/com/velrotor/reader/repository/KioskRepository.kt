/*
 * Fetches the provisional payload from the content API and enriches it before returning it as a
 * Single. The main fetchProvisionalForTitles path joins the titles into a comma list and appends
 * configured extra query text. It runs the request on the io scheduler, sets badge flags on each
 * item from the local database, then on phones loads teasers to pick a top story for the leading
 * items. The other provisional overloads either delegate to that path with defaults or call the
 * API directly with no enrichment.
 */
package com.velrotor.reader.repository

import com.velrotor.reader.R
import com.velrotor.reader.base.AppResources
import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.model.Teaser
import com.velrotor.reader.base.model.Titles
import com.velrotor.reader.base.network.ApiDateDirections
import com.velrotor.reader.base.network.api.ContentApi
import com.velrotor.reader.base.utils.AppConfig
import com.velrotor.reader.base.utils.UserConfig
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.model.network.TeaserRepository
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.toObservable
import io.reactivex.schedulers.Schedulers
import java.security.InvalidParameterException

/**
 * Repository that centralises fetching the content API and augmenting the
 * payload with device specific information (teasers, badges etc.).
 */
class KioskRepository(
    private val contentApi: ContentApi,
    private val databaseHelper: DatabaseHelper,
    private val teaserRepository: TeaserRepository,
    private val appResources: AppResources
) {

    /**
     * Defaults are UserConfig titles, date "tomorrow", count 14, direction BOTH and offset 0.
     */
    fun fetchProvisionalForTitles(
        arrayOfTitles: Array<String> = UserConfig.getTitles(),
        date: String = "tomorrow",
        count: Int = DEFAULT_COUNT,
        direction: Int = ApiDateDirections.BOTH.value,
        offset: Int = 0
    ): Single<ProvisionalKt> {
        val titles = arrayOfTitles.joinToString(",")
        // The joined string is blank only for an empty array or a single blank entry. In that case
        // an empty ProvisionalKt is returned with no network call; ["", ""] joins to "," and still
        // goes to the API.
        if (titles.isBlank()) {
            return Single.just(ProvisionalKt("", "", -1, -1, -1, arrayListOf()))
        }

        val appConfig = AppConfig.getInstance()
        val keyValuePairs = "available5.php?include=sections,content_version"
        // The user settings value wins, then the base JSON value, then an empty string. It is
        // concatenated verbatim after the include query, so any separator must be part of the
        // configured text.
        val extraApiParams = appConfig.settings.json
            .optString(
                "available_extras",
                appConfig.baseJson.optString("available_extras", "")
            )
        // Non-positive counts fall back to the default, e.g. 0 or -3 becomes 14.
        val requestCount = if (count <= 0) DEFAULT_COUNT else count

        // Badges are set in map before top stories are attached, so both mutate the same emitted
        // object.
        return contentApi.getProvisional("$keyValuePairs$extraApiParams", date, titles, requestCount, direction, offset)
            .subscribeOn(Schedulers.io())
            .map(Function { provisional ->
                provisional.provisionalItems.forEach(::updateItemBadges)
                provisional
            })
            .flatMap(Function { provisional ->
                attachTopStories(provisional)
            })
    }

    /**
     * Uses every default of the main overload.
     */
    fun fetchProvisional(): Single<ProvisionalKt> = fetchProvisionalForTitles()

    /**
     * Unlike the titles path, this and fetchProvisionalForTitle return the API result without
     * badges or top stories.
     */
    fun fetchProvisionalForCustomer(customer: String, count: Int): Single<ProvisionalKt> =
        contentApi.getProvisionalForCustomer(customer, count)

    fun fetchProvisionalForTitle(title: String): Single<ProvisionalKt> =
        contentApi.getProvisionalForTitle(title)

    /**
     * Keeps the default direction BOTH.
     */
    fun fetchProvisionalForTitles(
        arrayOfTitles: Array<String>,
        date: String,
        count: Int
    ): Single<ProvisionalKt> = fetchProvisionalForTitles(arrayOfTitles, date, count, offset = 0)

    fun fetchProvisionalForTitles(
        arrayOfTitles: Array<String>,
        date: String
    ): Single<ProvisionalKt> = fetchProvisionalForTitles(arrayOfTitles, date = date, offset = 0)

    fun fetchTitles(listOfTitles: List<String>): Single<Titles> {
        var titles = listOfTitles
        // An empty argument falls back to the user's titles; an error is emitted only if both are
        // empty.
        if (titles.isEmpty()) {
            titles = UserConfig.getTitles().toList()
        }
        if (titles.isEmpty()) {
            return Single.error(InvalidParameterException("List of titles can't be empty"))
        }
        return contentApi.getTitles(titles.joinToString(","))
            .map(Function { titlesReady ->
                titlesReady.titles.forEach { it.provisional?.fromTitles = true }
                titlesReady
            })
    }

    /**
     * An empty publications array joins to an empty string. No scheduler or enrichment is applied
     * here.
     */
    fun fetchProvisionalByTags(
        arrayOfTitles: Array<String>,
        arrayOfPublications: Array<String> = arrayOf(),
        tags: String,
        matchTags: String,
        mode: String,
        count: Int = DEFAULT_COUNT
    ): Single<ProvisionalKt> {
        val titles = arrayOfTitles.joinToString(",")
        val publications = arrayOfPublications.joinToString(",")
        return contentApi.getProvisionalByTags(titles, publications, tags, matchTags, mode, count)
    }

    fun fetchProvisionalByTags(
        titles: Array<String>,
        publications: Array<String>,
        tags: String,
        matchTags: String,
        mode: String
    ): Single<ProvisionalKt> = fetchProvisionalByTags(
        arrayOfTitles = titles,
        arrayOfPublications = publications,
        tags = tags,
        matchTags = matchTags,
        mode = mode
    )

    fun fetchProvisionalByTags(
        titles: Array<String>,
        tags: String,
        matchTags: String,
        mode: String
    ): Single<ProvisionalKt> = fetchProvisionalByTags(
        arrayOfTitles = titles,
        tags = tags,
        matchTags = matchTags,
        mode = mode
    )

    /**
     * Non-phone devices get the provisional back unchanged.
     */
    private fun attachTopStories(
        provisional: ProvisionalKt
    ): Single<ProvisionalKt> {
        if (!appResources.isPhone) {
            return Single.just(provisional)
        }
        // One tab is reserved, so with 5 phone tabs only the first 4 items get teaser lookups.
        val tabsUntilLibrary = appResources.getInteger(R.integer.number_of_tabs_on_phone) - 1
        // Teaser loads run concurrently, and each writes its item's topStory in place. The first
        // error completes the chain early, so items already set keep their story and the same
        // provisional is still emitted.
        return provisional.provisionalItems.asSequence().take(tabsUntilLibrary).toObservable()
            .flatMapCompletable(Function { provisionalItem ->
                teaserRepository.loadTeasers(
                    provisionalItem.customer,
                    provisionalItem.catalog
                )
                    .doOnSuccess(Consumer { teasers ->
                        val topStory = teasers.asSequence()
                            .filter(Teaser::isTopStory)
                            .sortedWith(Teaser.PriorityComparator())
                            .firstOrNull()
                        // Null when the item has no top-story teaser; otherwise the first teaser
                        // in PriorityComparator order.
                        provisionalItem.topStory = topStory
                    })
                    .ignoreElement()
            })
            .onErrorComplete()
            .andThen(Single.just(provisional))
    }

    /**
     * The new badge needs a local catalog with a positive spreadVersion older than the server's.
     * For example, local 3 and server 5 sets it, while a local 0 does not. Flags are only ever set
     * to true here, never cleared.
     */
    private fun updateItemBadges(item: ProvisionalKt.ProvisionalItem) {
        val catalog = databaseHelper.getCatalog(item.customer, item.catalog)
        if (catalog != null && catalog.spreadVersion > 0 && catalog.spreadVersion < item.spreadVersion) {
            item.showNewBadge = true
        }

        item.replaceList?.forEach { replace ->
            val replacingCatalog = databaseHelper.getCatalog(replace.customer, replace.catalog)
            // One replaced catalog that exists locally with at least one file is enough.
            if (replacingCatalog != null && replacingCatalog.countFiles() > 0) {
                item.canThisReplaceAnExistingCatalog = true
            }
        }
    }

    companion object {
        private const val DEFAULT_COUNT = 14
    }
}
