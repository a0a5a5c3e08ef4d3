/*
 * Holds a region keyed only by id: equality and hashing use just the id, so two Regions with
 * different title, url or selectedTime compare equal.
 */
package com.velrotor.reader.base.model.config

class Region {
    val id: Int
    val selectedTime: Long
    var title: String = ""
        private set
    var url: String = ""
        private set

    constructor(id: Int, title: String, url: String) {
        this.id = id
        this.selectedTime = 0
        this.title = title
        this.url = url
    }

    /**
     * This form leaves title and url empty, so toString returns an empty string.
     */
    constructor(id: Int, selectedTime: Long) {
        this.id = id
        this.selectedTime = selectedTime
    }

    override fun equals(other: Any?): Boolean {
        if (other is Region) {
            return other.id == this.id
        }
        return false
    }

    override fun hashCode(): Int {
        return this.id
    }

    override fun toString(): String {
        return title
    }
}
