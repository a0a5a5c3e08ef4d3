package com.velrotor.reader.base.model.config

/**
 * A configured kiosk tab: one element of the "tabs" array of a kiosk or region.
 */
class Tab(var index: Int, val title: String, val titles: Array<String>) {
    /**
     * Every setting below starts off, zero or empty and is set after construction.
     */
    var isArchive = false
    var isShowSectionsUnderCoverCard = false
    var count = 0
    var isTitlePicker = false
    var isShowRss = false
    var isShowVideo = false
    var isRelatedOnly = false
    var relatedTags = ""
    var relatedMatchTags = ""
    var relatedTagsMode = ""
}
