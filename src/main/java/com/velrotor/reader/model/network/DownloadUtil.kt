/*
 * Decides whether a provisional item is still before the evening deadline of its publication date.
 */
@file:JvmName("DownloadUtil")

package com.velrotor.reader.model.network

import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.utils.DateHelper

import java.util.Calendar
import java.util.TimeZone

fun ProvisionalKt.ProvisionalItem.isBeforeDeadline(): Boolean {
    // Deadline is hour 20 on the publication date
    val deadline = DateHelper.toCalendar(publicationDate).apply {
        set(Calendar.HOUR_OF_DAY, 20)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    // before compares instants, so the zone given here does not move the deadline.
    return Calendar.getInstance(TimeZone.getTimeZone("Europe/Copenhagen")).before(deadline)
}
