/*
 * Base pager adapter for kiosk tabs. Subclasses handle page selection, refreshing and clearing the
 * selection, and expose the provisional items behind the pages.
 */
package com.velrotor.reader.ui.kioskcontent;

import androidx.fragment.app.FragmentManager;

import com.velrotor.reader.adapters.RegisteringFragmentStatePagerAdapter;
import com.velrotor.reader.base.model.ProvisionalKt;

import java.util.List;

public abstract class KioskFragmentAdapter extends RegisteringFragmentStatePagerAdapter {

    public KioskFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    abstract public void onPageSelected(int position);

    abstract public void refresh();

    abstract public List<ProvisionalKt.ProvisionalItem> getProvisionalItems();

    abstract public void clearSelection();
}
