/*
 * Declares the typed view handles and the view model slot for the audio player bottom sheet
 * layout, and leaves change tracking to a subclass. Callers inflate through the static methods,
 * which return the concrete binding that DataBindingUtil creates for the layout, and then call
 * setViewModel. Each public field is a view from the layout, captured once in the constructor.
 */
package com.velrotor.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velrotor.reader.R;
import com.velrotor.reader.audio.ui.MediaSeekBar;
import com.velrotor.reader.audio.ui.player.AudioPlayerUIViewModel;

public abstract class AudioPlayerBottomSheetDialogBinding extends ViewDataBinding {
  public final ConstraintLayout audioButtonsContainer;

  public final ImageView fbAudioRewind;

  public final ImageView ivArtwork;

  public final ImageView ivPlay;

  public final ImageView ivPlayerForward;

  public final ImageView ivPlayerStop;

  public final MediaSeekBar mediaSeekBar;

  public final ImageView shareBtn;

  public final ImageView soundSelectorBtn;

  public final TextView tvChapterText;

  public final TextView tvChapterTitle;

  public final LinearLayout trackInfoContainer;

  public final View bottomSheetDivider;

  public final ConstraintLayout topPartOfBottomSheet;

  /**
   * Holds the current view model, which is null until setViewModel runs; the subclass reads it on
   * every rebind.
   */
  protected AudioPlayerUIViewModel mViewModel;

  /**
   * Receives the views the subclass has already looked up, and forwards _localFieldCount so the
   * base class sizes its table of observed objects.
   */
  protected AudioPlayerBottomSheetDialogBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout audioButtonsContainer, ImageView fbAudioRewind, ImageView ivArtwork,
      ImageView ivPlay, ImageView ivPlayerForward, ImageView ivPlayerStop,
      MediaSeekBar mediaSeekBar, ImageView shareBtn, ImageView soundSelectorBtn,
      TextView tvChapterText, TextView tvChapterTitle, LinearLayout trackInfoContainer,
      View bottomSheetDivider, ConstraintLayout topPartOfBottomSheet) {
    super(_bindingComponent, _root, _localFieldCount);
    this.audioButtonsContainer = audioButtonsContainer;
    this.fbAudioRewind = fbAudioRewind;
    this.ivArtwork = ivArtwork;
    this.ivPlay = ivPlay;
    this.ivPlayerForward = ivPlayerForward;
    this.ivPlayerStop = ivPlayerStop;
    this.mediaSeekBar = mediaSeekBar;
    this.shareBtn = shareBtn;
    this.soundSelectorBtn = soundSelectorBtn;
    this.tvChapterText = tvChapterText;
    this.tvChapterTitle = tvChapterTitle;
    this.trackInfoContainer = trackInfoContainer;
    this.bottomSheetDivider = bottomSheetDivider;
    this.topPartOfBottomSheet = topPartOfBottomSheet;
  }

  /**
   * Implementations register the model for property changes and schedule a rebind, so the views
   * update without further calls.
   */
  public abstract void setViewModel(AudioPlayerUIViewModel viewModel);

  public static AudioPlayerBottomSheetDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  public static AudioPlayerBottomSheetDialogBinding inflate(LayoutInflater inflater,
      DataBindingComponent bindingComponent) {
    // Inflates with a null parent and attachToRoot false, so the caller must place getRoot() into
    // a container or dialog itself. The cast holds only if the layout resource maps to this
    // binding type.
    return (AudioPlayerBottomSheetDialogBinding)DataBindingUtil.inflate(inflater, R.layout.audio_player_bottom_sheet_dialog, null, false, bindingComponent);
  }
}
