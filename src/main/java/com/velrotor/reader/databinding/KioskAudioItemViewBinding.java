/*
 * Declares the typed binding for one kiosk audio list item. Public final fields give direct access
 * to the nine views the item layout binds: text views, images, the play button, a content layout
 * and a guideline. A protected field holds the AudioItemViewModel those views are filled from. The
 * static inflate methods resolve the item layout through DataBindingUtil, the shorter one with the
 * default DataBindingComponent, and cast the result to this type.
 */
package com.velrotor.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velrotor.reader.R;
import com.velrotor.reader.audio.ui.AudioItemViewModel;

public abstract class KioskAudioItemViewBinding extends ViewDataBinding {

  protected AudioItemViewModel mViewModel;

  public final TextView timeText;

  public final Guideline audioImageGuideLine;

  public final ImageView audioImage;

  public final ConstraintLayout contentLayout;

  public final TextView titleText;

  public final Button playButton;

  public final ImageView audioTimeIcon;

  public final TextView detailText;

  public final TextView descriptionText;

  /**
   * Only stores the views it is given; the concrete subclass finds them in the inflated layout and
   * passes them in, and _localFieldCount tells the base class how many observable slots to track.
   */
  protected KioskAudioItemViewBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      TextView timeText, Guideline audioImageGuideLine, ImageView audioImage,
      ConstraintLayout contentLayout, TextView titleText, Button playButton,
      ImageView audioTimeIcon, TextView detailText, TextView descriptionText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.timeText = timeText;
    this.audioImageGuideLine = audioImageGuideLine;
    this.audioImage = audioImage;
    this.contentLayout = contentLayout;
    this.titleText = titleText;
    this.playButton = playButton;
    this.audioTimeIcon = audioTimeIcon;
    this.detailText = detailText;
    this.descriptionText = descriptionText;
  }

  public static KioskAudioItemViewBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static KioskAudioItemViewBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
    return (KioskAudioItemViewBinding)DataBindingUtil.inflate(inflater, R.layout.kiosk_audio_item_view, root, attachToRoot, bindingComponent);
  }
}
