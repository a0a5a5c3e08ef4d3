/*
 * Builds the pages of an RSS pager from a feed list. The init block either splits the feed into
 * one page per category, matching each item's subtitle, or puts the whole list on a single page.
 * The adapter then serves two parallel lists, items and titles, by position. Category titles show
 * only when the resource flag is on and more than one category is given.
 */
package com.velrotor.reader.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.adapters.RegisteringSupportFragmentPagerAdapter
import com.velrotor.reader.model.content.FullRSS

open class RssFragmentAdapter(supportFragmentManager: FragmentManager, list: List<FullRSS>?, private val categories: List<String>?) : RegisteringSupportFragmentPagerAdapter(supportFragmentManager) {

    private val rssData: MutableList<List<FullRSS>> = ArrayList()
    private val titles: MutableList<String> = ArrayList()
    override fun getItem(position: Int): Fragment {
        return RssContentFragment.newInstance(rssData[position])
    }

    override fun getCount(): Int {
        return rssData.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        val title = titles[position]
        return if (shouldShowCategoryTabs()) title else Application.getVolatileResources().getString(R.string.rss)
    }

    /**
     * Pages follow categoryList order, and a category with no items gets no page, so titles and
     * rssData stay equal in length. Items whose subtitle matches no category are dropped. Example:
     * subtitles A, B, A with categories [B, C, A] give page B with 1 item and page A with 2.
     */
    private fun groupByCategory(list: List<FullRSS>, categoryList: List<String>) {
        for (category in categoryList) {
            val filteredList = list.filter { category == it.subtitle }
            if (filteredList.isNotEmpty()) {
                titles.add(category)
                rssData.add(filteredList)
            }
        }
    }

    private fun shouldShowCategoryTabs(): Boolean {
        return Application.getVolatileResources().getBoolean(R.bool.show_rss_tab_with_categories) && categories != null && categories.size > 1
    }

    /**
     * Declared after rssData and titles, so both exist when this runs; a null or empty list yields
     * zero pages.
     */
    init {
        if (!list.isNullOrEmpty()) {
            if (shouldShowCategoryTabs()) {
                groupByCategory(list, categories!!)
            } else {
                // Placeholder only: with category tabs off, getPageTitle returns the rss string
                // instead.
                titles.add("")
                rssData.add(list)
            }
        }
    }
}
