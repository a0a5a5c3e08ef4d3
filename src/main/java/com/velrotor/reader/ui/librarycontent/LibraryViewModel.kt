/*
 * Keeps the library screen's content lists, cover data, mode and search settings in an androidx
 * ViewModel so they outlive configuration changes; nothing here fills them, callers do.
 */
package com.velrotor.reader.ui.librarycontent

import androidx.lifecycle.ViewModel
import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.ui.LibraryActivity
import java.util.ArrayList
import java.util.HashMap

/**
 * Shared state
 */
class LibraryViewModel : ViewModel() {
    /**
     * Content data
     */
    val catalogs: MutableList<Catalog> = ArrayList()
    val topStoryCovers: HashMap<Long, TopStoryCoverData> = HashMap(0)
    val searchResults: MutableList<Article> = ArrayList()

    /**
     * Mode
     */
    var state: LibraryActivity.StateOfLibrary = LibraryActivity.StateOfLibrary.NORMAL

    /**
     * Null means no query has been set.
     */
    var searchQuery: String? = null
    var isSearchable: Boolean = false
    var active: Boolean = false
}
