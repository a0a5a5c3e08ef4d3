/*
 * Keeps the floating player views in step with a FloatingAudioPlayerViewModel and turns taps on
 * the player into a call to openBottomSheet. The model sits in observable slot 0, and property
 * callbacks set bits in mDirtyFlags. executeBindings takes and clears those bits, then reads only
 * the getters and updates only the views whose masks overlap. Bits 0x1 (a new model or a change to
 * everything) and 0x400 (invalidateAll) are in every mask. The click callback is built once in the
 * constructor and looks up the model at tap time, so it never needs rebinding.
 */
package com.velrotor.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.velrotor.reader.BR;
import com.velrotor.reader.audio.ui.FloatingAudioPlayerViewModel;
import com.velrotor.reader.generated.callback.OnClickListener;

public class AudioPlayerFloatingViewBindingImpl extends AudioPlayerFloatingViewBinding implements OnClickListener.Listener {

    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Every view in this layout carries a bound expression, so no id-only views need slots;
        // mapBindings fills six slots, 0 to 5.
        sViewsWithIds = null;
    }
    // views
    private final android.widget.ProgressBar mboundView4;
    private final android.widget.ImageView mboundView5;
    // listeners
    private final android.view.View.OnClickListener mCallback1;
    // one bit per observed property; 0x400 requests a full rebind
    private long mDirtyFlags = -1L;

    public AudioPlayerFloatingViewBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private AudioPlayerFloatingViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 0, the layout's root, is the CoordinatorLayout stored as snackbarLayout, so its
        // visibility and padding apply to the whole floating view.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[3]
            , (com.google.android.material.card.MaterialCardView) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            );
        this.ivIcon.setTag(null);
        this.layoutPlayer.setTag(null);
        this.root.setTag(null);
        this.snackbarLayout.setTag(null);
        this.mboundView4 = (android.widget.ProgressBar) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.ImageView) bindings[5];
        this.mboundView5.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the pending bits with the full-rebind bit, which is in every mask, so
                // nothing is lost.
                mDirtyFlags = 0x400L;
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
        if (BR.viewModel == variableId) {
            setViewModel((FloatingAudioPlayerViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(FloatingAudioPlayerViewModel ViewModel) {
        // Moves the property listener from the old model to the new one before the field changes;
        // a null model just removes it.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onFieldChange((FloatingAudioPlayerViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onFieldChange(FloatingAudioPlayerViewModel ViewModel, int fieldId) {
        // The bits run from bottomPadding at 0x2 to animationRunning at 0x200. BR._all counts as a
        // new model, and an unknown field id returns false and schedules nothing.
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.bottomPadding) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.rightPadding) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.visibility) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.alpha) {
            synchronized(this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == BR.imageUrl) {
            synchronized(this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.imageFilePath) {
            synchronized(this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.bufferVisibility) {
            synchronized(this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == BR.visibilityOfAnimation) {
            synchronized(this) {
                mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == BR.animationRunning) {
            synchronized(this) {
                mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the bits under the lock lets changes that arrive during the pass
            // schedule another pass instead of vanishing.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean viewModelStatusIconActive = false;
        float viewModelCardAlpha = 0;
        com.velrotor.reader.audio.ui.FloatingAudioPlayerViewModel viewModel = mViewModel;
        int viewModelSnackbarOffset = 0;
        int viewModelSnackbarInset = 0;
        int viewModelPlayerVisibility = 0;
        java.lang.String viewModelFallbackIconUrl = null;
        android.view.View.OnLongClickListener viewModelOnLongClickListener = null;
        int viewModelStatusIconVisibility = 0;
        int viewModelProgressVisibility = 0;
        java.lang.String viewModelIconUrl = null;

        if ((dirtyFlags & 0x7ffL) != 0) {


            if ((dirtyFlags & 0x405L) != 0) {
                    // viewModelSnackbarInset carries getRightPadding and viewModelSnackbarOffset
                    // carries getBottomPadding; both become padding on snackbarLayout further
                    // down.
                    viewModelSnackbarInset = ((viewModel) != null) ? viewModel.getRightPadding() : 0;
            }
            if ((dirtyFlags & 0x461L) != 0) {

                        // The icon URL and the file path share mask 0x461, so a change to either
                        // one reloads the icon with both values.
                        viewModelFallbackIconUrl = ((viewModel) != null) ? viewModel.getImageFilePath() : null;
                        viewModelIconUrl = ((viewModel) != null) ? viewModel.getImageUrl() : null;
            }
            if ((dirtyFlags & 0x601L) != 0) {


                        viewModelStatusIconActive = ((viewModel) != null) ? viewModel.getAnimationRunning() : false;
            }
            if ((dirtyFlags & 0x501L) != 0) {
                    viewModelStatusIconVisibility = ((viewModel) != null) ? viewModel.getVisibilityOfAnimation() : 0;
            }
            if ((dirtyFlags & 0x409L) != 0) {
                    viewModelPlayerVisibility = ((viewModel) != null) ? viewModel.getVisibility() : 0;
            }
            if ((dirtyFlags & 0x411L) != 0) {
                    // With no model the alpha stays 0. A full rebind before setViewModel therefore
                    // leaves the card transparent, while snackbarLayout gets visibility 0, which
                    // is View.VISIBLE.
                    viewModelCardAlpha = ((viewModel) != null) ? viewModel.getAlpha() : 0;
            }
            if ((dirtyFlags & 0x481L) != 0) {
                    viewModelProgressVisibility = ((viewModel) != null) ? viewModel.getBufferVisibility() : 0;
            }
            if ((dirtyFlags & 0x403L) != 0) {
                    viewModelSnackbarOffset = ((viewModel) != null) ? viewModel.getBottomPadding() : 0;
            }
            if ((dirtyFlags & 0x401L) != 0) {
                    // The long-click listener has no property bit, so it is refreshed only when
                    // the model is set, when the model reports _all, or when everything is
                    // invalidated.
                    viewModelOnLongClickListener = ((viewModel) != null) ? viewModel.getLongClickListener() : null;
            }
        }
        if ((dirtyFlags & 0x461L) != 0) {

            com.velrotor.reader.utilities.DatabindingUtilsKt.loadImage(this.ivIcon, viewModelIconUrl, viewModelFallbackIconUrl);
        }
        if ((dirtyFlags & 0x411L) != 0) {

            // setAlpha needs API level 11, so the alpha is skipped on older platforms.
            if (getBuildSdkInt() >= 11) {

                this.layoutPlayer.setAlpha(viewModelCardAlpha);
            }
        }
        if ((dirtyFlags & 0x400L) != 0) {

            // Set only on a full rebind, because mCallback1 never changes and reads mViewModel
            // itself at click time.
            this.root.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0x401L) != 0) {

            this.root.setOnLongClickListener(viewModelOnLongClickListener);
        }
        if ((dirtyFlags & 0x403L) != 0) {

            // Worked example: a bottomPadding change sets 0x2. 0x2 & 0x403 is non-zero, so
            // getBottomPadding is read again and applied here. 0x2 & 0x405 is zero, so the right
            // padding stays untouched.
            androidx.databinding.adapters.ViewBindingAdapter.setPaddingBottom(this.snackbarLayout, viewModelSnackbarOffset);
        }
        if ((dirtyFlags & 0x405L) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setPaddingRight(this.snackbarLayout, viewModelSnackbarInset);
        }
        if ((dirtyFlags & 0x409L) != 0) {

            this.snackbarLayout.setVisibility(viewModelPlayerVisibility);
        }
        if ((dirtyFlags & 0x481L) != 0) {

            this.mboundView4.setVisibility(viewModelProgressVisibility);
        }
        if ((dirtyFlags & 0x501L) != 0) {

            this.mboundView5.setVisibility(viewModelStatusIconVisibility);
        }
        if ((dirtyFlags & 0x601L) != 0) {

            // Receives getAnimationRunning, which is false when no model is set, and is refreshed
            // only through mask 0x601.
            com.velrotor.reader.utilities.DatabindingUtilsKt.startAnimation(this.mboundView5, viewModelStatusIconActive);
        }
    }
    // callback impls
    @Override
    public final void onClick2(int sourceId, android.view.View callbackArg_0) {
        // Copies the model to a local so the null check and the call see the same reference. A tap
        // before any model is set does nothing, and sourceId is ignored because only one callback
        // exists.
        com.velrotor.reader.audio.ui.FloatingAudioPlayerViewModel viewModel = mViewModel;
        boolean viewModelJavaLangObjectNull = false;
        viewModelJavaLangObjectNull = ((viewModel) != null) ? true : false;
        if (viewModelJavaLangObjectNull) {


            viewModel.openBottomSheet();
        }
    }
}
