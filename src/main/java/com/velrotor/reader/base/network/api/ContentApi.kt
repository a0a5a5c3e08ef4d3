package com.velrotor.reader.base.network.api

import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.model.TeaserJson
import com.velrotor.reader.base.model.Titles
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The content server's JSON calls (Retrofit, base url `R.string.url_content_base`).
 *
 * Titles are "customer/folderId", several joined with ",". Dates are "yyyy-MM-dd" or "tomorrow"
 * (= from the newest issue on). `date_direction` is [com.velrotor.reader.base.network.ApiDateDirections]:
 * BOTH 0 (nearest to the date), PAST -1 (on/before it, newest first), FUTURE 1 (on/after it, oldest first);
 * `date_offset` skips that many issues at the start of that order.
 */
interface ContentApi {

    /** Issues of [titles]; [url] is "available5.php?include=sections,content_version" plus the config's extras. */
    @GET
    fun getProvisional(
        @Url url: String,
        @Query("date") date: String,
        @Query("titles") titles: String,
        @Query("limit") count: Int,
        @Query("date_direction") direction: Int,
        @Query("date_offset") offset: Int
    ): Single<ProvisionalKt>

    /** Newest issues of every title of [customer]. */
    @GET("available5.php?include=sections,content_version&date=tomorrow")
    fun getProvisionalForCustomer(
        @Query("customer") customer: String,
        @Query("limit") count: Int
    ): Single<ProvisionalKt>

    /** Newest issues of one title ("customer/folderId"). */
    @GET("available5.php?include=sections,content_version&date=tomorrow")
    fun getProvisionalForTitle(@Query("titles") title: String): Single<ProvisionalKt>

    /** One entry per title, each with its newest issue. */
    @GET("titles.php")
    fun getTitles(@Query("titles") titles: String): Single<Titles>

    /**
     * Issues of other titles related to [titles] by tags (CSV); [mode] "all" needs every tag, else any.
     * Every tag of [matchTags] must be shared with the given titles. [publications] ("customer/catalog")
     * limits the answer to issues published on or before the newest of them.
     */
    @GET("related5.php?include=sections,content_version")
    fun getProvisionalByTags(
        @Query("titles") titles: String,
        @Query("publications") publications: String,
        @Query("tags") tags: String,
        @Query("match_tags") matchTags: String,
        @Query("tags_mode") mode: String,
        @Query("limit") count: Int
    ): Single<ProvisionalKt>

    /** Teasers of one issue; [url] is "teaser.php?" plus `url_teaser_content_extra`; [priority] keeps articles with priority 1..priority. */
    @GET
    fun getTeaser(
        @Url url: String,
        @Query("customer") customer: String,
        @Query("catalog") catalog: String,
        @Query("priority") priority: String,
        @Query("app") packageName: String,
        @Query("app_version") version: String,
        @Query("images") images: Int,
        @Query("platform") platform: String
    ): Single<TeaserJson>
}
