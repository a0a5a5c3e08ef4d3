/*
 * Creates the RssCardHelper for an activity, using the stored helper class when one is set and the
 * plain RssCardHelper otherwise.
 */
package com.velrotor.reader.ui.rss

import com.velrotor.reader.BaseActivity
import com.velrotor.reader.ui.RssCardHelper
import com.velrotor.reader.ui.kioskcontent.RssCardViewHolder

object CustomClassOverrider {
    private var overriddenClass: Class<RssCardHelper<RssCardViewHolder>>? = null

    fun createRssCardHelper(baseActivity: BaseActivity): RssCardHelper<RssCardViewHolder> {
        // The local copy lets Kotlin smart-cast the mutable field to non-null.
        val tmp = overriddenClass
        if (tmp != null) {
            // The class needs a public constructor taking only a BaseActivity, or getConstructor
            // throws.
            val constructor = tmp.getConstructor(
                BaseActivity::class.java
            )
            return constructor.newInstance(baseActivity)
        }
        return RssCardHelper(baseActivity)
    }
}
