/*
 * Shows the library's catalogs in a grid and keeps each visible card's download state current from
 * local broadcasts. The catalogs, top story covers and search state come from a LibraryViewModel
 * shared with the hosting LibraryActivity, which also receives the adapter's callbacks. The
 * fragment needs its calls in lifecycle order: onCreate gets the view model, onCreateView builds
 * the grid and registers the download receiver, and onActivityCreated calls setCatalogs, which
 * creates the adapter. The selected positions are saved on state save and handed back to the new
 * adapter after recreation.
 */
package com.velrotor.reader.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Screen;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.librarycontent.LibraryItemAdapter;
import com.velrotor.reader.ui.librarycontent.LibraryViewHolder;
import com.velrotor.reader.ui.librarycontent.LibraryViewModel;
import com.velrotor.reader.ui.librarycontent.TopStoryCoverData;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * LibraryFragment shows the downloaded catalogs in a recycler view.
 *
 * The fragment also listens for download broadcasts for a given catalog and updates its view accordingly.
 *
 */
public class LibraryFragment extends Fragment {

    private static final String TAG = LibraryFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private BroadcastReceiver downloadReceiver;
    private LibraryItemAdapter adapter;
    /**
     * Set by setCatalogs to whether the last list was empty, and read by onCreateOptionsMenu to
     * hide the library menu.
     */
    private boolean empty = false;
    private LibraryViewModel viewModel;
    /**
     * Null until onCreateView runs, and setEmptyStateVisible does nothing until then.
     */
    private View emptyStateView;

    public static LibraryFragment newInstance() {
        return new LibraryFragment();
    }

    /**
     * Toggles the visibility of the Empty state text.
     * @param visible Boolean value reflecting the visibility of the Empty state
     */
    public void setEmptyStateVisible(boolean visible) {
        if (emptyStateView != null) {
            emptyStateView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lets the outside world delete the current selection.
     */
    public void clearSelection() {

        // Deletes the adapter's selected items rather than only unselecting them; the adapter
        // exists only after setCatalogs has run.
        adapter.deleteSelected();
    }

    /**
     * Method for creating a download receiver
     */
    protected BroadcastReceiver createDownloadReceiver() {
        // The receiver touches only view holders that are on screen; a broadcast for a catalog
        // whose card is scrolled away changes nothing.
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String customerName = intent.getStringExtra("customer");
                int catalogId = intent.getIntExtra("catalog", -1);
                // The holder is found through its item id, so this value must match the id the
                // adapter gives the catalog; for example, catalog 5 gives 155 plus the hash of the
                // customer name, with int overflow simply wrapping.
                int customerCatalogHash = catalogId * 31 + customerName.hashCode();

                if (intent.getAction().equals("com.velrotor.reader.action.PAGE_DOWNLOADED")) {
                    int pagesDownloaded = intent.getIntExtra("pages_downloaded", -1);
                    int totalPages = intent.getIntExtra("pages_total", 0);
                    boolean success = intent.getBooleanExtra("success", false);
                    if (success) {
                        if (recyclerView != null) {
                            LibraryViewHolder holder = (LibraryViewHolder) recyclerView.findViewHolderForItemId(customerCatalogHash);
                            if (holder != null) {
                                // Progress is written straight into the holder on every successful
                                // page, and the item is rebound only on the first page.
                                holder.setDownloadProgress(pagesDownloaded, totalPages);
                                // Only update ui if we've started downloading
                                if (pagesDownloaded == 1) {
                                    recyclerView.getAdapter().notifyItemChanged(holder.getAdapterPosition());
                                }
                            }
                        }
                    }
                }
                // Not an else branch: each action is checked on its own, and the filter registers
                // just these two actions.
                if (intent.getAction().equals("com.velrotor.reader.action.DOWNLOAD_STATUS")) {

                    boolean isStarted = intent.getBooleanExtra("download_running", false);
                    boolean isCompleted = intent.getBooleanExtra("download_complete", false);
                    if (recyclerView != null) {
                        LibraryViewHolder holder = (LibraryViewHolder) recyclerView.findViewHolderForItemId(customerCatalogHash);
                        if (holder != null) {
                            L.debug(TAG, "Download is running=" + isStarted + " and complete=" + isCompleted);
                            holder.setDownloading(isStarted);
                            holder.updateDownloadIcon();
                            // The progress stays visible while the download is not complete,
                            // whether or not it is running.
                            holder.setDownloadProgressVisible(!isCompleted);
                        }
                    }
                }
            }
        };
    }

    /**
     * Does nothing before setCatalogs has created the adapter.
     */
    public void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Selects all items in the adapter.
     */
    public void refreshSelection() {
        // Like clearSelection, this needs the adapter that setCatalogs creates.
        adapter.selectAll();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On a first start no position is selected; after recreation the positions saved by
        // onSaveInstanceState are restored.
        ArrayList<Integer> positions = new ArrayList<>();
        if (savedInstanceState != null) {
            positions = (ArrayList<Integer>) savedInstanceState.getSerializable("delete_positions");
        }
        // Runs after onCreate set viewModel and onCreateView set recyclerView, since setCatalogs
        // needs both.
        setCatalogs(viewModel.getCatalogs(), viewModel.getTopStoryCovers(), positions);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        viewModel = ViewModelProviders.of(getActivity()).get(LibraryViewModel.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        LibraryActivity activity = (LibraryActivity) getActivity();
        if (activity != null) {
            // Only show the library menu when the library has items and no search is running.
            if (!empty && !(activity.getState() == LibraryActivity.StateOfLibrary.SEARCHING)) {
                inflater.inflate(R.menu.library_menu, menu);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflate.inflate(R.layout.library_fragment, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.library_recycler_view);

        // Phones get 2 columns in portrait and 3 in landscape, and smaller tablets get the same;
        // large tablets get 3 in portrait and 4 in landscape.
        int nbrOfColumns = 2;
        if (Screen.isTablet()) {
            if (Screen.isLargeScreen()) {
                if (Screen.isLandscape()) {
                    nbrOfColumns = 4;
                } else {
                    nbrOfColumns = 3;
                }
            } else if(Screen.isLandscape()) {
                nbrOfColumns = 3;
            }
        } else if(Screen.isLandscape()) {
            nbrOfColumns = 3;
        }

        GridLayoutManager layoutManager = new GridLayoutManager(Application.getAppContext(), nbrOfColumns);
        layoutManager.requestSimpleAnimationsInNextLayout();
        recyclerView.setLayoutManager(layoutManager);

        emptyStateView  = rootView.findViewById(R.id.library_empty_state_layout);

        setHasOptionsMenu(true);

        // Registered here and unregistered in onDestroy, so broadcasts keep reaching the fragment
        // while its view is gone, but the receiver checks recyclerView first.
        downloadReceiver = createDownloadReceiver();
        IntentFilter filter = new IntentFilter("com.velrotor.reader.action.PAGE_DOWNLOADED");
        filter.addAction("com.velrotor.reader.action.DOWNLOAD_STATUS");
        LocalBroadcastManager.getInstance(Application.getAppContext()).registerReceiver(downloadReceiver, filter);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Detach the adapter from the RecyclerView
        recyclerView.setAdapter(null);
        LocalBroadcastManager.getInstance(Application.getAppContext()).unregisterReceiver(downloadReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.library_selected_items) {
            // Both menu items turn on delete mode; select all also marks every item.
            adapter.enterDeleteMode(true);
        } else if (id == R.id.library_select_all) {
            adapter.enterDeleteMode(true);
            refreshSelection();
        }
        // The item is not consumed here, so the activity's handling still runs.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key onActivityCreated reads back.
        ArrayList<Integer> positions = adapter.getSelectedPositions();
        outState.putSerializable("delete_positions", positions);
    }

    /**
     * Sets the catalogs to show, together with their top story covers and the selected positions.
     */
    public void setCatalogs(List<Catalog> list, HashMap<Long, TopStoryCoverData> covers, ArrayList<Integer> adapterPositions) {
        if (list.size() == 0) {
            empty = true;
        } else {
            empty = false;
        }

        // A new adapter is built on every call, so the selection passed in replaces any selection
        // the old adapter held.
        adapter = new LibraryItemAdapter(list, covers, adapterPositions);
        // The host must be a LibraryActivity, since the adapter reports back to it.
        adapter.setCallBack((LibraryActivity) getActivity());
        recyclerView.setAdapter(adapter);

        getActivity().invalidateOptionsMenu();
        String text = ResourcesUtilities.getString(R.string.no_library_items_downloaded);
        final TextView noitemsText = (TextView) getActivity().findViewById(R.id.no_library_items_download_text);
        noitemsText.setText(text);

        // Only the empty case changes the empty state here; a non-empty list leaves its visibility
        // as it was.
        if (empty) {
            setEmptyStateVisible(true);
        }
    }

    /**
     * Inform the adapter about selection mode
     *
     */
    public void setSelectionMode(boolean selectionOn) {
        if (adapter != null) {
            // Turning selection mode off also drops the selected items, so an old selection is
            // never carried into the next session.
            adapter.setSelectionMode(selectionOn);

            if (!selectionOn) {
                adapter.clearSelection();
            }
        }
    }

}
