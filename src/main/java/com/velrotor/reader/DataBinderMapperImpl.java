/*
 * Maps data-binding layouts to their generated binding classes for four audio-player and
 * kiosk-audio layouts. Each layout resource id is translated to a small local index, the root
 * view's tag is checked, and the matching binding is built. Layouts this mapper does not know give
 * null or 0, and the three mappers returned by collectDependencies cover the rest.
 */
package com.velrotor.reader;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.velrotor.reader.databinding.AudioPlayerBottomSheetDialogBindingImpl;
import com.velrotor.reader.databinding.AudioPlayerFloatingViewBindingImpl;
import com.velrotor.reader.databinding.KioskAudioFragmentBindingImpl;
import com.velrotor.reader.databinding.KioskAudioItemViewBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Maps a layout resource id to a local index from 1 to 4. SparseIntArray.get returns 0 for
     * unknown ids, so 0 means "not handled here".
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(4);

    static {
        layoutIds.put(R.layout.audio_player_bottom_sheet_dialog, 1);
        layoutIds.put(R.layout.audio_player_floating_view, 2);
        layoutIds.put(R.layout.kiosk_audio_fragment, 3);
        layoutIds.put(R.layout.kiosk_audio_item_view, 4);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // For a layout id outside the table this is 0, and the method falls through to return
        // null.
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            // The tag that data binding writes on a layout root identifies the layout variant. A
            // known layout without a tag is an error, not a miss.
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  1:
                    // Only the "_0" variant of each layout is accepted. Any other tag value throws
                    // instead of returning a binding for the wrong view structure.
                    if ("layout/audio_player_bottom_sheet_dialog_0".equals(tag)) {
                        return new AudioPlayerBottomSheetDialogBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for audio_player_bottom_sheet_dialog is invalid. Received: " + tag);
                case  2:
                    if ("layout/audio_player_floating_view_0".equals(tag)) {
                        return new AudioPlayerFloatingViewBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for audio_player_floating_view is invalid. Received: " + tag);
                case  3:
                    if ("layout/kiosk_audio_fragment_0".equals(tag)) {
                        return new KioskAudioFragmentBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for kiosk_audio_fragment is invalid. Received: " + tag);
                case  4:
                    if ("layout/kiosk_audio_item_view_0".equals(tag)) {
                        return new KioskAudioItemViewBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for kiosk_audio_item_view is invalid. Received: " + tag);
            }
        }
        // A null result means the layout is not handled by this mapper.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag is mapped to "", because a switch on a null String would throw a
        // NullPointerException. It then falls to the default case and returns 0.
        switch (tag == null ? "" : tag) {
            case "layout/audio_player_bottom_sheet_dialog_0": return R.layout.audio_player_bottom_sheet_dialog;
            case "layout/audio_player_floating_view_0": return R.layout.audio_player_floating_view;
            case "layout/kiosk_audio_fragment_0": return R.layout.kiosk_audio_fragment;
            case "layout/kiosk_audio_item_view_0": return R.layout.kiosk_audio_item_view;
            default: return 0;
        }
    }

    @Override
    public String convertBrIdToString(int id) {
        // Linear reflective scan of BR's public static int constants. getInt(null) reads a static
        // field, and the first name whose value equals id is returned.
        for (java.lang.reflect.Field field : BR.class.getFields()) {
            try {
                if (field.getInt(null) == id) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                // One inaccessible field ends the whole search with null rather than skipping that
                // field.
                return null;
            }
        }
        return null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The order is framework base adapters, then the base module, then the mvvm core module.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(3);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.velrotor.reader.base.DataBinderMapperImpl());
        result.add(new com.velrotor.reader.mvvm.core.DataBinderMapperImpl());
        return result;
    }
}
