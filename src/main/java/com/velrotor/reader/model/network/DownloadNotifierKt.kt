/*
 * Builds the pending intent that opens a catalog when a download notification is tapped. It
 * chooses between the spread view and the article view and places the chosen activity on top of
 * its parent stack.
 */
@file:JvmName("DownloadNotifierKt")

package com.velrotor.reader.model.network

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.TaskStackBuilder

import com.velrotor.reader.Application
import com.velrotor.reader.DynamicArticleActivity
import com.velrotor.reader.SpreadActivity
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.utilities.ActivityUtility

import java.io.Serializable

fun createNotificationIntent(context: Context, catalog: Catalog, allowDynamicArticle: Boolean): PendingIntent {
    // The article view is only opened for page or article based apps when allowed
    val intent = if (!Application.isPageBased() && !Application.isArticleBased() || !allowDynamicArticle) {
        Intent(context, SpreadActivity::class.java).apply {
            putExtra("com.velrotor.reader.catalog", catalog as Serializable)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            data = Uri.parse("content:Catalog=${catalog.customer}/${catalog.catalog}")
        }
    } else {
        Intent(context, DynamicArticleActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            data = Uri.parse("content:Catalog=${catalog.customer}/${catalog.catalog}")
            putExtra("extra_customer", catalog.customer)
            putExtra("extra_catalog_id", catalog.catalog)
            putExtra("extra_type", 1)
            putExtra("extra_from_teaser_or_library", true)
            putExtra("tagging_source", "Deeplink")
        }
    }

    // The parent stack is added first so that Back from the opened screen goes to the parent
    // activity. FLAG_UPDATE_CURRENT refreshes the extras of an existing matching pending intent.
    return TaskStackBuilder.create(context)
            .addParentStack(ActivityUtility.getParentActivityClass(context))
            .addNextIntent(intent)
            .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)!!
}
