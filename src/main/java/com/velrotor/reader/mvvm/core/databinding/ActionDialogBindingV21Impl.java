/*
 * Binding for the layout-v21 variant of action_dialog, which DataBinderMapperImpl picks when the
 * root tag names the layout-v21 folder. It maps the same five view slots as the default variant,
 * hands the title, message and two action views to the superclass, and marks itself dirty. A
 * binding pass only clears the dirty flags, since there is nothing to evaluate.
 */
package com.velrotor.reader.mvvm.core.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.velrotor.reader.mvvm.core.R;

public class ActionDialogBindingV21Impl extends ActionDialogBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes;

  /**
   * The slot order matches the constructor casts: 1 title, 2 message, 3 first action, 4 second
   * action, with the root at 0.
   */
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.title_action_dialog, 1);
    sViewsWithIds.put(R.id.message_action_dialog, 2);
    sViewsWithIds.put(R.id.action_dialog_action_one, 3);
    sViewsWithIds.put(R.id.action_dialog_action_two, 4);
  }
  // views
  private final ConstraintLayout mboundView0;

  /**
   * All bits set until the constructor's invalidateAll narrows it to 1.
   */
  private long mDirtyFlags = -1L;

  public ActionDialogBindingV21Impl(DataBindingComponent bindingComponent, View root) {
    // Five slots cover the root plus the four views that have ids.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private ActionDialogBindingV21Impl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (android.view.View) bindings[3]
        , (android.view.View) bindings[4]
        , (android.widget.TextView) bindings[2]
        , (android.widget.TextView) bindings[1]
        );
    this.mboundView0 = (ConstraintLayout) bindings[0];
    // The mapped root loses its layout tag, and setRootTag then ties the root view to this
    // binding.
    this.mboundView0.setTag(null);
    setRootTag(root);
    // rebind dirty flags
    invalidateAll();
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        long dirtyFlags = mDirtyFlags;
        // Clearing the flags is the whole pass, as the layout binds no expressions.
        mDirtyFlags = 0L;
    }
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if(mDirtyFlags != 0) {
            // True from construction until executeBindings has run once after each invalidateAll.
            return true;
        }
    }
    return false;
  }

  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 1L;
    }
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Every variable id is accepted, and none is kept.
    return true;
  }

  @Override
  protected boolean onFieldChange(int index, Object localFieldObject, int fieldId) {
    switch (index) {
        default: 
            // No observed fields exist, so no field change triggers a rebind.
            return false;
    }
  }

}
