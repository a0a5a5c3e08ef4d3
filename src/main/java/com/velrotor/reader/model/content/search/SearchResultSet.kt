/*
 * Serializable contract pairing a list of search results with a query string.
 */
package com.velrotor.reader.model.content.search

import java.io.Serializable

interface SearchResultSet : Serializable {

    val results: List<SearchResult>

    val query: String
}
