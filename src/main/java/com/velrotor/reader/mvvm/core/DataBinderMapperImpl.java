/*
 * Maps the action_dialog layout to its generated binding classes for the data binding library. It
 * picks the default or the v21 variant by the root view's tag, and registers the base adapters
 * mapper as a dependency.
 */
package com.velrotor.reader.mvvm.core;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.velrotor.reader.mvvm.core.databinding.ActionDialogBindingImpl;
import com.velrotor.reader.mvvm.core.databinding.ActionDialogBindingV21Impl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Maps a layout resource id to a local key; SparseIntArray returns 0 for absent ids, so 0 means
   * the layout is not handled here.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(1);

  static {
    layoutIds.put(R.layout.action_dialog, 1);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = layoutIds.get(layoutId);
    // Layouts this mapper does not know fall through to null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // The tag written into the inflated root names the resource folder the layout came from,
          // and that folder decides which class is built.
          if ("layout/action_dialog_0".equals(tag)) {
            return new ActionDialogBindingImpl(bindingComponent, view);
          }
          if ("layout-v21/action_dialog_0".equals(tag)) {
            return new ActionDialogBindingV21Impl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for action_dialog is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // For multi-root views, a null or empty array yields null, and for this mapper every input
    // ends in null once the first view's tag has been checked.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Inverse of the tag check: either variant tag maps to action_dialog, and anything else maps
    // to 0.
    return "layout/action_dialog_0".equals(tag) || "layout-v21/action_dialog_0".equals(tag) ? R.layout.action_dialog : 0;
  }

  @Override
  public String convertBrIdToString(int id) {
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Adds the library's base adapters mapper so its bindings are consulted too.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
