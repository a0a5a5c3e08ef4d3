/*
 * Typed view holder for the action_dialog layout that exposes its two action views and its message
 * and title text views, and inflates the layout through DataBindingUtil. Concrete subclasses fill
 * these fields from the views mapped out of the inflated layout.
 */
package com.velrotor.reader.mvvm.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velrotor.reader.mvvm.core.R;

public abstract class ActionDialogBinding extends ViewDataBinding {
  public final View actionOne;

  public final View actionTwo;

  public final TextView message;

  public final TextView title;

  protected ActionDialogBinding(DataBindingComponent bindingComponent, View root_, int localFieldCount,
      View actionOne, View actionTwo, TextView message, TextView title) {
    super(bindingComponent, root_, localFieldCount);
    this.actionOne = actionOne;
    this.actionTwo = actionTwo;
    this.message = message;
    this.title = title;
  }

  public static ActionDialogBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    // Uses the app-wide default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static ActionDialogBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, DataBindingComponent bindingComponent) {
    // The cast holds because the mapper returns one of the ActionDialogBinding subclasses for
    // either tag of this layout.
    return (ActionDialogBinding) DataBindingUtil.inflate(inflater, R.layout.action_dialog, root, attachToRoot, bindingComponent);
  }
}
