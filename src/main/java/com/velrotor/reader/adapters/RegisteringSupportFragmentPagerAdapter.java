/*
 * Keeps the same position-to-fragment bookkeeping as the state pager adapter, here on top of
 * FragmentPagerAdapter. instantiateItem records each fragment and notifies the listener, and
 * destroyItem removes it. There is no reset step, and the listener type is the interface declared
 * in RegisteringFragmentStatePagerAdapter.
 */
package com.velrotor.reader.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/** A FragmentPagerAdapter that remembers the fragments it has instantiated, by position. */
public abstract class RegisteringSupportFragmentPagerAdapter extends FragmentPagerAdapter {

  private final SparseArray<Fragment> registeredFragments = new SparseArray<>();
  private RegisteringFragmentStatePagerAdapter.OnItemInstantiatedListener onItemInstantiatedListener;

  public RegisteringSupportFragmentPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    // The fragment is registered before the listener fires, so the callback can look the page up
    // by position.
    registeredFragments.put(position, fragment);
    if (onItemInstantiatedListener != null) {
      onItemInstantiatedListener.onItemInstantiated(position);
    }
    return fragment;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    registeredFragments.remove(position);
    super.destroyItem(container, position, object);
  }

  public Fragment getRegisteredFragment(int position) {
    // Gives null for a position that was never instantiated or has since been destroyed.
    return registeredFragments.get(position);
  }

  public void setOnItemInstantiatedListener(RegisteringFragmentStatePagerAdapter.OnItemInstantiatedListener listener) {
    onItemInstantiatedListener = listener;
  }
}
