/*
 * Acts as a data-binding mapper with no layouts of its own: its lookups return no binding or id.
 * It refers the data binding runtime to five other mappers through collectDependencies.
 */
package com.velrotor.reader.template;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Private and never filled in this class. get therefore returns SparseIntArray's default of 0
   * for every id, and both getDataBinder overloads take the null branch.
   */
  private static final SparseIntArray viewIds = new SparseIntArray(0);

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int viewId) {
    if (viewIds.get(viewId) > 0) {
      if(view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    } else {
      return null;
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int viewId) {
    // A null or empty view array yields null before any element is read.
    if(views == null || views.length == 0) {
      return null;
    }
    if (viewIds.get(viewId) > 0) {
      if(views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    } else {
      return null;
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // 0 is returned for every tag, meaning no layout is mapped.
    return 0;
  }

  @Override
  public String convertBrIdToString(int id) {
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The list is sized for exactly the five mappers added below.
    ArrayList<DataBinderMapper> results = new ArrayList<DataBinderMapper>(5);
    results.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    results.add(new com.velrotor.reader.DataBinderMapperImpl());
    results.add(new com.velrotor.reader.base.DataBinderMapperImpl());
    results.add(new com.velrotor.reader.comscore.DataBinderMapperImpl());
    results.add(new com.velrotor.reader.mvvm.core.DataBinderMapperImpl());
    return results;
  }
}
