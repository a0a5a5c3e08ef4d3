package com.velrotor.reader.base.model

import com.velrotor.reader.Application
import com.velrotor.reader.core.di.app.AppComponentWrapper
import com.velrotor.reader.repository.KioskRepository
import io.reactivex.Single

/**
 * Issue lists for the kiosk screens, from the app's [KioskRepository].
 */
object ProvisionalRepository {
    /**
     * Fetched from the app component on every access and never cached here.
     */
    private val kioskRepository: KioskRepository
        get() = AppComponentWrapper.getComponent(Application.getInstance()).kioskRepository

    /** The newest issues of the demo title. */
    @JvmStatic
    fun getDemoProvisionals(demoTitle: String): Single<ProvisionalKt> = kioskRepository.fetchProvisionalForTitle(demoTitle)

    @JvmStatic
    fun getProvisionals(titles: Array<String>, date: String, count: Int): Single<ProvisionalKt> =
        kioskRepository.fetchProvisionalForTitles(titles, date, count)

    @JvmStatic
    fun getRelatedProvisionals(titles: Array<String>, tags: String, matchTags: String, mode: String): Single<ProvisionalKt> =
        kioskRepository.fetchProvisionalByTags(titles, tags, matchTags, mode)

    /** The one issue [catalog] of [customer], if it is among the customer's available issues. */
    fun getProvisionals(customer: String, catalog: Int): Single<ProvisionalKt> =
        kioskRepository.fetchProvisionalForCustomer(customer, 100).map { available ->
            ProvisionalKt(available.generated, available.titles, available.limit, available.dateDirection, available.dateOffset,
                available.provisionalItems.filterTo(ArrayList()) { it.catalog == catalog })
        }
}
