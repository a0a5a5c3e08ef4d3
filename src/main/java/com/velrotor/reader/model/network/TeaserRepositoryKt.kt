@file:JvmName("TeaserRepositoryKt")

package com.velrotor.reader.model.network

import com.velrotor.reader.base.model.Teaser

// Falls back to the category names when there are fewer than two categories
fun List<Teaser>.getCategories() : List<String> =
        mapNotNullTo(HashSet()) { it.category }
                .let { if (it.size < 2) mapNotNull { it.sectionName }.distinct().toList() else it.toList() }

/**
 * Matches either the category or the section name, so either list from getCategories works. The
 * result is always ordered by priority.
 */
fun List<Teaser>.filterByCategory(category: String): List<Teaser> = filter { category == it.category || category == it.sectionName }.sortedWith(Teaser.PriorityComparator())
