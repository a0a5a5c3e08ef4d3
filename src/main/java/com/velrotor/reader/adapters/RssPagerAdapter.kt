/*
 * Backs a view pager with one RSS detail fragment per list item, with the item subtitle as the
 * page title. Pager positions map directly onto indices of the supplied list.
 */
package com.velrotor.reader.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.velrotor.reader.fragments.RssDetailFragment
import com.velrotor.reader.model.content.FullRSS

class RssPagerAdapter(fm: FragmentManager, private val rssList: List<FullRSS>) : RegisteringFragmentStatePagerAdapter(fm) {

    override fun getCount(): Int {
        return rssList.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return rssList[position].subtitle
    }

    override fun getItem(position: Int): Fragment {
        return RssDetailFragment.newInstance(rssList[position])
    }
}
