/*
 * Builds the RssCardHelper for an activity, using a replacement class instead when one is held in
 * overriddenClass.
 */
package com.velrotor.reader.ui.rss

import com.velrotor.reader.BaseActivity
import com.velrotor.reader.ui.RssCardHelper
import com.velrotor.reader.ui.kioskcontent.RssCardViewHolder

object CustomClassOverrider {
    /**
     * Lets Java callers reach the singleton as a static field.
     */
    @JvmField val instance = this
    // Optional replacement for RssCardHelper; when set, it is created with the activity instead
    private var overriddenClass: Class<RssCardHelper<RssCardViewHolder>>? = null
    fun createRssCardHelper(baseActivity: BaseActivity): RssCardHelper<RssCardViewHolder> {
        val overridden = overriddenClass
        return when {
            overridden != null -> {
                // Reflection needs a public constructor taking exactly a BaseActivity; if none
                // exists, getConstructor throws NoSuchMethodException.
                val constructor = overridden.getConstructor(BaseActivity::class.java)
                constructor.newInstance(baseActivity)
            }
            else -> RssCardHelper(baseActivity)
        }
    }
}
