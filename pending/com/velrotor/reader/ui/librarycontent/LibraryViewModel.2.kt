/*
 * Keeps library screen state in an androidx ViewModel so it outlives configuration changes; the
 * lists and map start empty and are filled by callers.
 */
package com.velrotor.reader.ui.librarycontent

import androidx.lifecycle.ViewModel

import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.ui.LibraryActivity

class LibraryViewModel: ViewModel() {
    var label: String? = null
    val catalogs: MutableList<Catalog> = ArrayList()
    val articles: MutableList<Article> = ArrayList()
    val topStoryCovers = HashMap<Long, TopStoryCoverData>(0)
    var state: LibraryActivity.StateOfLibrary = LibraryActivity.StateOfLibrary.NORMAL
    var active = false
}
