/*
 * Keeps the bottom sheet views in step with an AudioPlayerUIViewModel. The model is observed in
 * local slot 0, and each property change callback sets one bit in mDirtyFlags. executeBindings
 * then snapshots and clears the bits, reads only the getters whose masks overlap the snapshot, and
 * writes only the matching views. Bit 0x1 (a new model or an all-properties change) and bit 0x800
 * (invalidateAll) are in every mask, so either one refreshes every view. Every read and write of
 * the flags happens under the binding's own lock.
 */
package com.velrotor.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.velrotor.reader.BR;
import com.velrotor.reader.R;
import com.velrotor.reader.audio.ui.player.AudioPlayerUIViewModel;

public class AudioPlayerBottomSheetDialogBindingImpl extends AudioPlayerBottomSheetDialogBinding  {

    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Views that have an id but no bound expression are listed here so that mapBindings stores
        // them at these slots. The constructor reads slots 15 to 18 back by the same numbers, and
        // the id audio_player_track_title ends up as trackInfoContainer.
        sViewsWithIds.put(R.id.top_part_of_bottom_sheet, 15);
        sViewsWithIds.put(R.id.audio_buttons_container, 17);
        sViewsWithIds.put(R.id.audio_player_track_title, 16);
        sViewsWithIds.put(R.id.bottom_sheet_divider, 18);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * Bound views without an id stay private: mboundView2 is the buffering ProgressBar, and
     * mboundView3, 7 and 8 show the date, the elapsed time and the remaining time.
     */
    private final android.widget.ProgressBar mboundView2;
    private final android.widget.TextView mboundView3;
    private final android.widget.TextView mboundView7;
    private final android.widget.TextView mboundView8;
    // one bit per observed property; 0x800 requests a full rebind
    private long mDirtyFlags = -1L;

    public AudioPlayerBottomSheetDialogBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the inflated tree into an array of 19 slots, which must be large
        // enough for the highest index used, 18.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }
    private AudioPlayerBottomSheetDialogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 gives one observable slot, index 0, which is the one
        // setViewModel registers and onFieldChange handles.
        super(bindingComponent, root, 1
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[17]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.ImageView) bindings[10]
            , (com.velrotor.reader.audio.ui.MediaSeekBar) bindings[6]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.LinearLayout) bindings[16]
            , (android.view.View) bindings[18]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[15]
            );
        // Clears the tags that mapBindings used to locate each bound view, so other code reads
        // null from them afterwards.
        this.fbAudioRewind.setTag(null);
        this.ivArtwork.setTag(null);
        this.ivPlay.setTag(null);
        this.ivPlayerForward.setTag(null);
        this.ivPlayerStop.setTag(null);
        this.mediaSeekBar.setTag(null);
        this.shareBtn.setTag(null);
        this.soundSelectorBtn.setTag(null);
        this.tvChapterText.setTag(null);
        this.tvChapterTitle.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (android.widget.ProgressBar) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView7 = (android.widget.TextView) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (android.widget.TextView) bindings[8];
        this.mboundView8.setTag(null);
        setRootTag(root);
        // Schedules a first full bind before any model exists. With mViewModel null every getter
        // is skipped, the texts become null, and mboundView2 gets visibility 0, which is
        // View.VISIBLE.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning instead of OR-ing drops the other pending bits, which loses nothing
                // because 0x800 is in every mask.
                mDirtyFlags = 0x800L;
        }
        requestRebind();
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

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only the viewModel variable is accepted; any other id returns false, so generic callers
        // learn that the value was not consumed.
        if (BR.viewModel == variableId) {
            setViewModel((AudioPlayerUIViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(AudioPlayerUIViewModel ViewModel) {
        // Before the field is replaced, this moves the property listener from the previous model
        // to the new one, or drops it for null, so the old model can no longer mark this binding
        // dirty.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        // Schedules executeBindings instead of running it here.
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0 exists, so changes reported for any other slot are ignored.
        switch (localFieldId) {
            case 0 :
                return onFieldChange((AudioPlayerUIViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onFieldChange(AudioPlayerUIViewModel ViewModel, int fieldId) {
        // BR._all, sent when the model announces that everything changed, is treated like a new
        // model. Each later branch maps one property to one bit, from imageUrl at 0x2 up to
        // playPauseDrawableRes at 0x400. Returning true asks the base class for a rebind, while an
        // unknown id returns false and causes none.
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.imageUrl) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.imageFilePath) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.bufferVisibility) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.date) {
            synchronized(this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == BR.title) {
            synchronized(this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.byline) {
            synchronized(this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.mediaControllerCompat) {
            synchronized(this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == BR.timePast) {
            synchronized(this) {
                mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == BR.timeRemaining) {
            synchronized(this) {
                mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == BR.playPauseDrawableRes) {
            synchronized(this) {
                mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing under the lock means a change that arrives while views are
            // being written sets fresh bits and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelGetTitle = null;
        int viewModelIsBufferIconVisible = 0;
        android.view.View.OnClickListener viewModelGetOnClickListener = null;
        java.lang.String viewModelGetChapterTitle = null;
        java.lang.String viewModelGetChapterText = null;
        int viewModelGetPlayIconDrawableRes = 0;
        com.velrotor.reader.audio.ui.player.AudioPlayerUIViewModel viewModel = mViewModel;
        android.support.v4.media.session.MediaControllerCompat viewModelGetMediaController = null;
        java.lang.String viewModelCoverUrl = null;
        java.lang.String viewModelSubtitle = null;
        java.lang.String viewModelGetDuration = null;
        java.lang.String viewModelFallbackCoverUrl = null;

        // 0xfff covers all twelve bits, so this block is skipped only when nothing is dirty.
        if ((dirtyFlags & 0xfffL) != 0) {


            if ((dirtyFlags & 0x821L) != 0) {
                    // Each mask joins 0x800, 0x1 and one property bit. A title change sets 0x20,
                    // which overlaps 0x821, so getTitle is read again; but 0x20 & 0x841 is zero,
                    // so the byline is left alone.
                    viewModelGetTitle = ((viewModel) != null) ? viewModel.getTitle() : null;
            }
            if ((dirtyFlags & 0xc01L) != 0) {
                    viewModelGetPlayIconDrawableRes = ((viewModel) != null) ? viewModel.getPlayPauseDrawableRes() : 0;
            }
            if ((dirtyFlags & 0x811L) != 0) {
                    // The local names do not match their getters: viewModelGetChapterText holds
                    // getDate, viewModelSubtitle holds getTimePast, viewModelGetDuration holds
                    // getTimeRemaining, and viewModelGetChapterTitle holds getByline.
                    viewModelGetChapterText = ((viewModel) != null) ? viewModel.getDate() : null;
            }
            if ((dirtyFlags & 0xa01L) != 0) {
                    viewModelGetDuration = ((viewModel) != null) ? viewModel.getTimeRemaining() : null;
            }
            // Both image properties share mask 0x807, so a change to either one reloads the
            // artwork with the URL and the file path together.
            if ((dirtyFlags & 0x807L) != 0) {
                    viewModelFallbackCoverUrl = ((viewModel) != null) ? viewModel.getImageFilePath() : null;
                    viewModelCoverUrl = ((viewModel) != null) ? viewModel.getImageUrl() : null;
            }
            if ((dirtyFlags & 0x901L) != 0) {
                    viewModelSubtitle = ((viewModel) != null) ? viewModel.getTimePast() : null;
            }
            if ((dirtyFlags & 0x841L) != 0) {
                    viewModelGetChapterTitle = ((viewModel) != null) ? viewModel.getByline() : null;
            }
            if ((dirtyFlags & 0x801L) != 0) {
                    // The click listener has no property bit of its own, so it is read again only
                    // when the model is set, when the model reports _all, or when everything is
                    // invalidated.
                    viewModelGetOnClickListener = ((viewModel) != null) ? viewModel.getOnClickListener() : null;
            }
            if ((dirtyFlags & 0x881L) != 0) {
                    viewModelGetMediaController = ((viewModel) != null) ? viewModel.getMediaControllerCompat() : null;
            }
            if ((dirtyFlags & 0x809L) != 0) {
                    viewModelIsBufferIconVisible = ((viewModel) != null) ? viewModel.getBufferVisibility() : 0;
                }
        }
        if ((dirtyFlags & 0x801L) != 0) {

            // One listener serves all six buttons, so it receives the clicked View and has to tell
            // the buttons apart itself.
            this.fbAudioRewind.setOnClickListener(viewModelGetOnClickListener);
            this.ivPlay.setOnClickListener(viewModelGetOnClickListener);
            this.ivPlayerForward.setOnClickListener(viewModelGetOnClickListener);
            this.ivPlayerStop.setOnClickListener(viewModelGetOnClickListener);
            this.shareBtn.setOnClickListener(viewModelGetOnClickListener);
            this.soundSelectorBtn.setOnClickListener(viewModelGetOnClickListener);
        }
        if ((dirtyFlags & 0x807L) != 0) {

            com.velrotor.reader.utilities.DatabindingUtilsKt.loadImage(this.ivArtwork, viewModelCoverUrl, viewModelFallbackCoverUrl);
        }
        if ((dirtyFlags & 0xc01L) != 0) {

            com.velrotor.reader.utilities.DatabindingUtilsKt.setImageResource(this.ivPlay, viewModelGetPlayIconDrawableRes);
        }
        if ((dirtyFlags & 0x881L) != 0) {

            com.velrotor.reader.utilities.DatabindingUtilsKt.setMediaController(this.mediaSeekBar, viewModelGetMediaController);
        }
        if ((dirtyFlags & 0x800L) != 0) {

            // This depends only on the R.bool.enabled resource and not on the model, so it runs
            // only on a full rebind.
            this.tvChapterText.setSelected(this.tvChapterText.getResources().getBoolean(R.bool.enabled));
            this.mboundView3.setSelected(this.mboundView3.getResources().getBoolean(R.bool.enabled));
        }
        if ((dirtyFlags & 0x821L) != 0) {

            // tvChapterText shows the title and tvChapterTitle shows the byline.
            TextViewBindingAdapter.setText(this.tvChapterText, viewModelGetTitle);
        }
        if ((dirtyFlags & 0x841L) != 0) {

            TextViewBindingAdapter.setText(this.tvChapterTitle, viewModelGetChapterTitle);
        }
        if ((dirtyFlags & 0x809L) != 0) {

            // The int is passed straight to setVisibility, so getBufferVisibility must return a
            // View visibility constant such as VISIBLE or GONE.
            this.mboundView2.setVisibility(viewModelIsBufferIconVisible);
        }
        if ((dirtyFlags & 0x811L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView3, viewModelGetChapterText);
        }
        if ((dirtyFlags & 0x901L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView7, viewModelSubtitle);
        }
        if ((dirtyFlags & 0xa01L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView8, viewModelGetDuration);
        }
    }
}
