package com.velrotor.reader.template;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.b.a.a_2;
import androidx.databinding.d_2;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends d_2 {
  private static final SparseIntArray viewIds = new SparseIntArray(0);

  @Override
  public ViewDataBinding a(DataBindingComponent bindingComponent, View view, int viewId) {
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
  public ViewDataBinding a(DataBindingComponent bindingComponent, View[] views, int viewId) {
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
  public List<d_2> a() {
    ArrayList<d_2> results = new ArrayList<d_2>(5);
    results.add(new a_2());
    results.add(new com.velrotor.reader.DataBinderMapperImpl());
    results.add(new com.velrotor.reader.base.DataBinderMapperImpl());
    results.add(new com.velrotor.reader.comscore.DataBinderMapperImpl());
    results.add(new com.velrotor.reader.mvvm.core.DataBinderMapperImpl());
    return results;
  }
}
