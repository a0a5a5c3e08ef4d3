/*
 * Holds typed handles for the floating audio player layout: the icon, the card, the inner
 * ConstraintLayout and the CoordinatorLayout, plus the FloatingAudioPlayerViewModel slot that a
 * subclass watches. Callers inflate through the static methods and then call setViewModel, after
 * which the subclass keeps the views in step with the model.
 */
package com.velrotor.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.velrotor.reader.R;
import com.velrotor.reader.audio.ui.FloatingAudioPlayerViewModel;

public abstract class AudioPlayerFloatingViewBinding extends ViewDataBinding {
  public final ImageView ivIcon;

  public final MaterialCardView layoutPlayer;

  /**
   * This is the inner ConstraintLayout from the layout; the binding's own root view is a separate
   * object, passed to the constructor as _root.
   */
  public final ConstraintLayout root;

  public final CoordinatorLayout snackbarLayout;

  protected FloatingAudioPlayerViewModel mViewModel;

  protected AudioPlayerFloatingViewBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      ImageView ivIcon, MaterialCardView layoutPlayer, ConstraintLayout root,
      CoordinatorLayout snackbarLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivIcon = ivIcon;
    this.layoutPlayer = layoutPlayer;
    this.root = root;
    this.snackbarLayout = snackbarLayout;
  }

  public abstract void setViewModel(FloatingAudioPlayerViewModel viewModel);

  /**
   * With attachToRoot true the inflated view is added to root at once. With false, root only
   * supplies layout parameters and the caller adds the view later.
   */
  public static AudioPlayerFloatingViewBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static AudioPlayerFloatingViewBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
    return (AudioPlayerFloatingViewBinding)DataBindingUtil.inflate(inflater, R.layout.audio_player_floating_view, root, attachToRoot, bindingComponent);
  }
}
