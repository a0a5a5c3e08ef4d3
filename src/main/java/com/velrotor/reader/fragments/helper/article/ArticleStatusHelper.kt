/*
 * Stores read articles in the private "article_preferences" SharedPreferences. Each media content
 * id, as a string key, maps to the set of article reference ids read under it. markRead adds to
 * that set, isArticleRead tests membership, and clearRead drops the whole set.
 */
@file:JvmName("ArticleStatusHelper")

package com.velrotor.reader.fragments.helper.article

import android.content.Context
import com.velrotor.reader.Application

fun isArticleRead(mediaContentId: Int, articleRefId: String): Boolean {
    val readArticleIds: MutableSet<String> = Application.getAppContext().getSharedPreferences("article_preferences", Context.MODE_PRIVATE).getStringSet(mediaContentId.toString(), HashSet()) ?: HashSet()
    return readArticleIds.contains(articleRefId)
}

fun markRead(mediaContentId: Int, articleRefId: String) {
    if (!isArticleRead(mediaContentId, articleRefId)) {
        val sharedPrefs = Application.getAppContext().getSharedPreferences("article_preferences", Context.MODE_PRIVATE)
        // Copies the stored set before adding, since a set returned by SharedPreferences must not
        // be changed in place.
        val readArticleIds = HashSet(sharedPrefs.getStringSet(mediaContentId.toString(), HashSet()) ?: emptyList())
        readArticleIds.add(articleRefId)
        sharedPrefs.edit().putStringSet(mediaContentId.toString(), readArticleIds).apply()
    }
}

fun clearRead(mediaContentId: Int) {
    val sharedPrefs = Application.getAppContext().getSharedPreferences("article_preferences", Context.MODE_PRIVATE)
    sharedPrefs.edit().remove(mediaContentId.toString()).apply()
}
