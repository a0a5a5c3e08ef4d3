/*
 * Declares the typed binding for the kiosk audio fragment layout, which exposes the layout's
 * RecyclerView and a slot for a KioskAudioViewModel. The static inflate methods pass the layout
 * resource to DataBindingUtil and cast the binding it returns to this type. The shorter inflate
 * falls back to the default DataBindingComponent. Once inflated, callers set the view model so the
 * list's adapter and span count can be bound.
 */
package com.velrotor.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.R;
import com.velrotor.reader.audio.ui.KioskAudioViewModel;

public abstract class KioskAudioFragmentBinding extends ViewDataBinding {

  protected KioskAudioViewModel mViewModel;

  public final RecyclerView recyclerView;

  protected KioskAudioFragmentBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      RecyclerView recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recyclerView = recyclerView;
  }

  public abstract void setViewModel(KioskAudioViewModel vm);

  public static KioskAudioFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static KioskAudioFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
    return (KioskAudioFragmentBinding)DataBindingUtil.inflate(inflater, R.layout.kiosk_audio_fragment, root, attachToRoot, bindingComponent);
  }
}
