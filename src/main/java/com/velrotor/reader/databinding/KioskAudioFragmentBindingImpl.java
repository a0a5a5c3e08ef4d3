/*
 * Binds a KioskAudioViewModel to the fragment's RecyclerView by pushing the model's adapter and
 * span count into the list. A long dirty mask records pending work: bit 0x1 stands for the view
 * model, and bit 0x2 is set only by invalidateAll. setViewModel and change notifications set bits
 * and request a rebind. executeBindings then copies and clears the mask under the lock and applies
 * the values.
 */
package com.velrotor.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.BR;
import com.velrotor.reader.audio.ui.KioskAudioGridAdapter;
import com.velrotor.reader.audio.ui.KioskAudioViewModel;
import com.velrotor.reader.utilities.DatabindingUtilsKt;

public class KioskAudioFragmentBindingImpl extends KioskAudioFragmentBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  private static final SparseIntArray sViewsWithIds = null;
  // views
  private final ConstraintLayout mboundView0;
  /**
   * Starts at -1L with every bit set, so hasPendingBindings already reports true before the
   * constructor's invalidateAll narrows the mask.
   */
  private long mDirtyFlags = -1L;
  public KioskAudioFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
    // mapBindings collects 2 views from the layout tree, with no includes and no extra id lookups;
    // index 0 is the root ConstraintLayout and index 1 the RecyclerView.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }
  private KioskAudioFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 1
        , (RecyclerView) bindings[1]
        );
    this.recyclerView.setTag(null);
    this.mboundView0 = (ConstraintLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  public void invalidateAll() {
    synchronized(this) {
        // Assigns instead of ORing, so 2L (0x2) forces one full pass through executeBindings even
        // when no view model is set.
        mDirtyFlags = 2L;
    }
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
    if (BR.viewModel == variableId) {
      setViewModel((KioskAudioViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewModel(KioskAudioViewModel ViewModel) {
    // Registering the model in local field slot 0 routes its change notifications to
    // onFieldChange.
    updateRegistration(0, ViewModel);
    this.mViewModel = ViewModel;
    synchronized(this) {
      mDirtyFlags |= 1L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
        case 0 :
            return onChangeViewModel((KioskAudioViewModel) object, fieldId);
    }
    return false;
  }
  private boolean onChangeViewModel(KioskAudioViewModel ViewModel, int fieldId) {
    // Only a notification for all properties (BR._all) marks the model dirty; a single-property
    // notification returns false and queues no rebind.
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 1L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    int viewModelSpanCount = 0;
    KioskAudioGridAdapter viewModelAdapter = null;
    KioskAudioViewModel viewModel = mViewModel;

    // Mask 3 holds both the model bit and the invalidate bit, so either one re-reads the model.
    // With a null model the adapter stays null and the span count 0, which detaches any adapter
    // from the list.
    if ((dirtyFlags & 3) != 0) {

          if (viewModel != null) {
              // read viewModel.adapter
              viewModelAdapter = viewModel.getAdapter();
              // read viewModel.spanCount
              viewModelSpanCount = viewModel.getSpanCount();
          }
    }
    if ((dirtyFlags & 3) != 0) {

        this.recyclerView.setAdapter(viewModelAdapter);
        DatabindingUtilsKt.setSpanCount(this.recyclerView, viewModelSpanCount);
    }
  }
  /* flag mapping
      flag 0 (0x1L): viewModel
      flag 1 (0x2L): null
    flag mapping end*/
}
