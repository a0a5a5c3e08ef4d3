/*
 * Fills one audio item row from an AudioItemViewModel: title, byline, category, page number and
 * duration text, the item image, the play/pause icon, a progress bar, the play button's visibility
 * and one click listener. Each of the model's eleven notified properties owns one bit of a long
 * dirty mask (0x2 to 0x800), the model itself owns 0x1, and invalidateAll owns 0x1000.
 * onChangeViewModel sets the bit for a changed property, and a true return has the base class
 * schedule a rebind. executeBindings then takes and clears the mask under the lock, calls only the
 * getters whose masks are hit and updates only the matching views.
 */
package com.velrotor.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.velrotor.reader.BR;
import com.velrotor.reader.R;
import com.velrotor.reader.audio.ui.AudioItemViewModel;
import com.velrotor.reader.utilities.DatabindingUtilsKt;

public class KioskAudioItemViewBindingImpl extends KioskAudioItemViewBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  /**
   * Registers views that carry no binding expression so that mapBindings still finds them: the
   * guideline at index 11 and the time icon at index 12.
   */
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.audio_image_guide_line, 11);
    sViewsWithIds.put(R.id.audio_time_icon, 12);
  }
  // views
  private final LinearLayout mboundView0;
  private final ImageView mboundView5;
  private final ProgressBar mboundView6;
  private final TextView mboundView8;
  /**
   * -1L marks every bit dirty until the constructor's invalidateAll replaces it with 0x1000.
   */
  private long mDirtyFlags = -1L;
  public KioskAudioItemViewBindingImpl(DataBindingComponent bindingComponent, View root) {
    // 13 is the size of the bindings array: indices 0 to 10 are the views bound in the layout, and
    // 11 and 12 come from sViewsWithIds.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
  }
  private KioskAudioItemViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The layout fixes each index, so the casts send index 1 to the play button, 9 to the
    // description text and 10 to the title text. The views without public fields (the root and
    // indices 5, 6 and 8) are kept in private fields below.
    super(bindingComponent, root, 1
        , (TextView) bindings[7]
        , (Guideline) bindings[11]
        , (ImageView) bindings[3]
        , (ConstraintLayout) bindings[2]
        , (TextView) bindings[10]
        , (Button) bindings[1]
        , (ImageView) bindings[12]
        , (TextView) bindings[4]
        , (TextView) bindings[9]
        );
    // Clears the tags mapBindings used to find these views; setRootTag then tags the root with
    // this binding.
    this.timeText.setTag(null);
    this.audioImage.setTag(null);
    this.contentLayout.setTag(null);
    this.titleText.setTag(null);
    this.playButton.setTag(null);
    this.detailText.setTag(null);
    this.descriptionText.setTag(null);
    this.mboundView0 = (LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.mboundView5 = (ImageView) bindings[5];
    this.mboundView5.setTag(null);
    this.mboundView6 = (ProgressBar) bindings[6];
    this.mboundView6.setTag(null);
    this.mboundView8 = (TextView) bindings[8];
    this.mboundView8.setTag(null);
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
        // 4096L is 0x1000, a bit no property owns; every mask checked in executeBindings includes
        // it, so a full invalidate rewrites every view once.
        mDirtyFlags = 4096L;
    }
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
    if (BR.viewModel == variableId) {
      setViewModel((AudioItemViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setViewModel(AudioItemViewModel ViewModel) {
    // Slot 0 registration makes the model's property notifications reach onFieldChange; bit 0x1 is
    // part of every mask in executeBindings, so swapping models refreshes all views.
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
            return onChangeViewModel((AudioItemViewModel) object, fieldId);
    }
    return false;
  }
  private boolean onChangeViewModel(AudioItemViewModel ViewModel, int fieldId) {
    // Maps each notified property id to its own bit, for example BR.title to 0x800, BR.duration to
    // 0x100 and BR.category to 0x10; any id not listed returns false and leaves the mask as it
    // was.
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 1L;
      }
      return true;
    }
    else if (fieldId == BR.playAllButtonVisibility) {
      synchronized(this) {
        mDirtyFlags |= 2L;
      }
      return true;
    }
    else if (fieldId == BR.imageFilePath) {
      synchronized(this) {
        mDirtyFlags |= 4L;
      }
      return true;
    }
    else if (fieldId == BR.imageUrl) {
      synchronized(this) {
        mDirtyFlags |= 8L;
      }
      return true;
    }
    else if (fieldId == BR.category) {
      synchronized(this) {
        mDirtyFlags |= 16L;
      }
      return true;
    }
    else if (fieldId == BR.playPauseVisibility) {
      synchronized(this) {
        mDirtyFlags |= 32L;
      }
      return true;
    }
    else if (fieldId == BR.playPauseDrawable) {
      synchronized(this) {
        mDirtyFlags |= 64L;
      }
      return true;
    }
    else if (fieldId == BR.bufferVisibility) {
      synchronized(this) {
        mDirtyFlags |= 128L;
      }
      return true;
    }
    else if (fieldId == BR.duration) {
      synchronized(this) {
        mDirtyFlags |= 256L;
      }
      return true;
    }
    else if (fieldId == BR.pageNumber) {
      synchronized(this) {
        mDirtyFlags |= 512L;
      }
      return true;
    }
    else if (fieldId == BR.byline) {
      synchronized(this) {
        mDirtyFlags |= 1024L;
      }
      return true;
    }
    else if (fieldId == BR.title) {
      synchronized(this) {
        mDirtyFlags |= 2048L;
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
    // These defaults stand when the model is null: strings and the listener stay null, and ints
    // stay 0, which as a visibility equals View.VISIBLE, so the affected views are shown.
    AudioItemViewModel viewModel = mViewModel;
    int viewModelBufferVisibility = 0;
    String viewModelDuration = null;
    String viewModelDescription = null;
    String viewModelTitle = null;
    int viewModelDurationVisibility = 0;
    View.OnClickListener viewModelPdfClicked = null;
    String viewModelDetail = null;
    String viewModelBuylabel = null;
    String viewModelImageFilePath = null;
    String viewModelImageUrl = null;
    int viewModelPlayAllButtonVisibility = 0;
    int viewModelPlayPauseVisibility = 0;
    int viewModelPlayPauseDrawable = 0;

    // 0x1fff covers bits 0x1 through 0x1000, so any pending change enters this block. Each inner
    // mask is a property's bit plus 0x1 and 0x1000; for example 0x1801 re-reads the title when the
    // title, the model or everything changed.
    if ((dirtyFlags & 0x1fffL) != 0) {

        if ((dirtyFlags & 0x1401L) != 0) {

                if (viewModel != null) {
                    // read viewModel.description
                    viewModelDescription = viewModel.getByline();
                }
        }
        if ((dirtyFlags & 0x1101L) != 0) {

                if (viewModel != null) {
                    // read viewModel.duration
                    viewModelDuration = viewModel.getDuration();
                }
                // Null counts as length 0, so null and an empty string both hide the time text,
                // and any string of at least one character shows it.
                boolean viewModelDurationNotEmpty = (viewModelDuration != null ? viewModelDuration.length() : 0) > 0;
                if ((dirtyFlags & 0x1101L) != 0) {
                    if (viewModelDurationNotEmpty) {
                        dirtyFlags |= 0x4000L;
                    }
                    else {
                        dirtyFlags |= 0x2000L;
                    }
                }
                // the time text is only shown when there is a duration
                viewModelDurationVisibility = viewModelDurationNotEmpty ? View.VISIBLE : View.GONE;
        }
        // The click listener has no bit of its own, so it is re-read only when the model changes
        // or everything is invalidated.
        if ((dirtyFlags & 0x1001L) != 0) {

                if (viewModel != null) {
                    // read viewModel.pdfClicked
                    viewModelPdfClicked = viewModel.getClickListener();
                }
        }
        if ((dirtyFlags & 0x1011L) != 0) {

                if (viewModel != null) {
                    // read viewModel.detail
                    viewModelDetail = viewModel.getCategory();
                }
        }
        if ((dirtyFlags & 0x1201L) != 0) {

                if (viewModel != null) {
                    // read viewModel.buylabel
                    viewModelBuylabel = viewModel.getPageNumber();
                }
        }
        // 0x100d joins the file path bit 0x4 and the URL bit 0x8, so a change to either one reads
        // both, because loadImage takes them together.
        if ((dirtyFlags & 0x100dL) != 0) {

                if (viewModel != null) {
                    // read viewModel.imageFilePath
                    viewModelImageFilePath = viewModel.getImageFilePath();
                    // read viewModel.imageUrl
                    viewModelImageUrl = viewModel.getImageUrl();
                }
        }
        if ((dirtyFlags & 0x1003L) != 0) {

                if (viewModel != null) {
                    // read viewModel.playAllButtonVisibility
                    viewModelPlayAllButtonVisibility = viewModel.getPlayAllButtonVisibility();
                }
        }
        if ((dirtyFlags & 0x1021L) != 0) {

                if (viewModel != null) {
                    // read viewModel.playPauseVisibility
                    viewModelPlayPauseVisibility = viewModel.getPlayPauseVisibility();
                }
        }
        if ((dirtyFlags & 0x1041L) != 0) {

                if (viewModel != null) {
                    // read viewModel.playPauseDrawable
                    viewModelPlayPauseDrawable = viewModel.getPlayPauseDrawable();
                }
        }
        if ((dirtyFlags & 0x1081L) != 0) {

                if (viewModel != null) {
                    // read viewModel.bufferVisibility
                    viewModelBufferVisibility = viewModel.getBufferVisibility();
                }
        }
        if ((dirtyFlags & 0x1801L) != 0) {

                if (viewModel != null) {
                    // read viewModel.title
                    viewModelTitle = viewModel.getTitle();
                }
        }
    }
    // Views are written only after all reads, each behind the same mask as its read, so a view
    // whose bits are clear keeps its current value.
    if ((dirtyFlags & 0x1101L) != 0) {

        TextViewBindingAdapter.setText(this.timeText, viewModelDuration);
        this.timeText.setVisibility(viewModelDurationVisibility);
    }
    if ((dirtyFlags & 0x100dL) != 0) {

        DatabindingUtilsKt.loadImage(this.audioImage, viewModelImageUrl, viewModelImageFilePath);
    }
    if ((dirtyFlags & 0x1001L) != 0) {

        // The same listener goes to the whole content area and the play button, and a null model
        // removes it from both.
        this.contentLayout.setOnClickListener(viewModelPdfClicked);
        this.playButton.setOnClickListener(viewModelPdfClicked);
    }
    if ((dirtyFlags & 0x1801L) != 0) {

        TextViewBindingAdapter.setText(this.titleText, viewModelTitle);
    }
    if ((dirtyFlags & 0x1003L) != 0) {

        this.playButton.setVisibility(viewModelPlayAllButtonVisibility);
    }
    if ((dirtyFlags & 0x1011L) != 0) {

        TextViewBindingAdapter.setText(this.detailText, viewModelDetail);
    }
    if ((dirtyFlags & 0x1401L) != 0) {

        TextViewBindingAdapter.setText(this.descriptionText, viewModelDescription);
    }
    if ((dirtyFlags & 0x1021L) != 0) {

        // mboundView5 is the play/pause image; its visibility and its drawable have separate bits,
        // 0x20 and 0x40, so each one updates on its own.
        this.mboundView5.setVisibility(viewModelPlayPauseVisibility);
    }
    if ((dirtyFlags & 0x1041L) != 0) {

        DatabindingUtilsKt.setImageResource(this.mboundView5, viewModelPlayPauseDrawable);
    }
    if ((dirtyFlags & 0x1081L) != 0) {

        this.mboundView6.setVisibility(viewModelBufferVisibility);
    }
    if ((dirtyFlags & 0x1201L) != 0) {

        TextViewBindingAdapter.setText(this.mboundView8, viewModelBuylabel);
    }
  }
  /* flag mapping
      flag 0 (0x1L): viewModel
      flag 1 (0x2L): viewModel.playAllButtonVisibility
      flag 2 (0x4L): viewModel.imageFilePath
      flag 3 (0x8L): viewModel.imageUrl
      flag 4 (0x10L): viewModel.detail
      flag 5 (0x20L): viewModel.playPauseVisibility
      flag 6 (0x40L): viewModel.playPauseDrawable
      flag 7 (0x80L): viewModel.bufferVisibility
      flag 8 (0x100L): viewModel.duration
      flag 9 (0x200L): viewModel.buylabel
      flag 10 (0x400L): viewModel.description
      flag 11 (0x800L): viewModel.title
      flag 12 (0x1000L): null
      flag 13 (0x2000L): viewModel.duration is empty
      flag 14 (0x4000L): viewModel.duration is not empty
    flag mapping end*/
}
