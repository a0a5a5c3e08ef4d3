/*
 * Keeps a position-to-fragment map beside the framework's state pager. Each instantiateItem
 * records the fragment and notifies the optional listener, and each destroyItem drops it, so the
 * map holds only the pages the pager has live. resetState clears the map and sets a flag that
 * makes every later restoreState skip the saved state, so the pager starts fresh. Lookups by
 * position give null for pages not instantiated.
 */
package com.velrotor.reader.adapters;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/** A FragmentStatePagerAdapter that remembers the fragments it has instantiated, by position. */
public abstract class RegisteringFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

  private final SparseArray<Fragment> registeredFragments = new SparseArray<>();
  private OnItemInstantiatedListener onItemInstantiatedListener;
  private boolean stateReset;

  public RegisteringFragmentStatePagerAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    // The fragment is recorded before the listener runs, so the listener can already fetch this
    // page through getRegisteredFragment.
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

  /** Starts afresh: the pager's saved state (of an earlier adapter) is not restored into this one. */
  public void resetState() {
    stateReset = true;
    registeredFragments.clear();
  }

  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {
    // Nothing shown clears the flag, so after one reset every later restore is skipped for the
    // adapter's lifetime.
    if (!stateReset) {
      super.restoreState(state, loader);
    }
  }

  public Fragment getRegisteredFragment(int position) {
    return registeredFragments.get(position);
  }

  public SparseArray<Fragment> getRegisteredFragments() {
    return registeredFragments;
  }

  public void setOnItemInstantiatedListener(OnItemInstantiatedListener listener) {
    onItemInstantiatedListener = listener;
  }

  public interface OnItemInstantiatedListener {
    void onItemInstantiated(int position);
  }
}
