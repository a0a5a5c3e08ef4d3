/*
 * Serializable contract for one search hit exposing title4, page, article id and customer.
 */
package com.velrotor.reader.model.content.search

import java.io.Serializable

interface SearchResult : Serializable {

    val title4: String

    val page: Int

    val articleId: Int

    val customer: String

}
