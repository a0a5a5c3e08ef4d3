/*
 * Mutable holder for super title, title and sub title, each defaulting to empty.
 */
package com.velrotor.reader.model.content

data class Titles(
    var superTitle: String = "",
    var title: String = "",
    var subTitle: String = ""
)
