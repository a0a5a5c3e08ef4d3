package com.velrotor.reader.base.model

/** The titles answer: one entry per title with its newest issue. */
data class Titles(val generated: String, val titles: List<TitleItem>)

/**
 * Nullable: callers must cope with a title entry that has no issue.
 */
class TitleItem(val provisional: ProvisionalKt.ProvisionalItem?)
