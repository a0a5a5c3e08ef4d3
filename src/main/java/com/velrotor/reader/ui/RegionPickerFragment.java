/*
 * Hosts the region list in a page whose host must implement RegionPickerCallBack. onAttach stores
 * the host as the callback, onCreateView builds a RegionAdapter with it and scrolls to the
 * selected region once the list is first drawn, and onDetach drops the reference. Becoming visible
 * in a pager also scrolls back to the selected region.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.kioskcontent.KioskFragment;
import com.velrotor.reader.ui.kioskcontent.NotifyKioskContent;
import com.velrotor.reader.view.DividerItemDecoration;

public class RegionPickerFragment extends Fragment implements KioskFragment, NotifyKioskContent {

    private RegionAdapter adapter;
    private RegionPickerCallBack callBack;
    private RecyclerView recyclerView;

    public static RegionPickerFragment newInstance() {
        RegionPickerFragment fragment = new RegionPickerFragment();
        return fragment;
    }

    @Override
    public String getTitle() {
        // The title is read from app resources, so it does not need the fragment to be attached.
        return Application.getVolatileResources().getString(R.string.toregion);
    }

    /**
     * Both content notifications are accepted but change nothing in the list.
     */
    @Override
    public void onContentChanged() {

    }

    @Override
    public void onContentCleared() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads perform the same check, so the callback is set whichever one the
        // platform invokes; a host without the interface fails at attach time.
        if (context instanceof RegionPickerCallBack) {
            callBack = ((RegionPickerCallBack) context);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RegionPickerCallBack");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.regionpicker_fragment, container, false);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.regionpicker_recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(container.getContext(), 1));
        // Relies on onAttach having run first; the adapter keeps this callback for its whole
        // lifetime.
        adapter = new RegionAdapter(callBack);
        recyclerView.setAdapter(adapter);

        // Waits for the first pre-draw so the list has been laid out before scrolling; the
        // listener removes itself so it runs only once.
        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                int position = adapter.getSelectedPosition();
                recyclerView.smoothScrollToPosition(position);

                return true;
            }
        });

        return contentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the host here, but the adapter built earlier still holds its own reference.
        callBack = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The hint can arrive before onCreateView, while the list and adapter are still null, so
        // both are checked.
        if (isVisibleToUser && null != recyclerView && null != adapter) {
            int position = adapter.getSelectedPosition();
            recyclerView.smoothScrollToPosition(position);
        }
    }

    public interface RegionPickerCallBack {
        /**
         * User selected a new region
         * @param id The id of the new selected region
         * @param name The name of the new selected region
         */
        void onRegionSelected(int id, String name);

        /**
         * User selected the activated region
         */
        void onCurrentRegionClicked();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RegionPickerCallBack) {
            callBack = ((RegionPickerCallBack) activity);
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement RegionPickerCallBack");
        }
    }
}
