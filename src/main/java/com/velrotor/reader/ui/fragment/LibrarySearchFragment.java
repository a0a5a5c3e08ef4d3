/*
 * Shows the library search results in a list with sticky headers, reading the query and results
 * from the LibraryViewModel shared with the hosting activity. The adapter and layout manager are
 * made once in onCreate and attached to each new view in onCreateView, so they outlive a recreated
 * view. The host calls updateSearchResults to highlight the current query and switch between the
 * list and the empty-state text, and calls clearSearch to drop the highlights. Any change in
 * scroll state asks LibraryActivity to take focus off the search field.
 */
package com.velrotor.reader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.LibraryCardSearchAdapter;
import com.velrotor.reader.ui.librarycontent.LibraryViewModel;
import com.velrotor.reader.ui.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

/**
 *
 * LibrarySearchFragment shows the articles matching a given search string in a recycler view.
 *
 */
public class LibrarySearchFragment extends Fragment {

    private RecyclerView recyclerView;
    private LibraryViewModel viewModel;
    private View emptyStateView;
    private LinearLayoutManager layoutManager;
    private LibraryCardSearchAdapter adapter;

    public static LibrarySearchFragment newInstance() {
        return new LibrarySearchFragment();
    }

    /**
     * Toggles the visibility of the Empty state text.
     * @param visible Boolean value reflecting the visibility of the Empty state
     */
    public void setEmptyStateVisible(boolean visible) {
        if (emptyStateView != null) {
            // The text is reset to the watermark on every call, so any other message has to be set
            // afterwards.
            emptyStateView.setVisibility(visible ? View.VISIBLE : View.GONE);
            TextView emptyStateText = (TextView) emptyStateView.findViewById(R.id.no_search_items_text);
            emptyStateText.setText(com.velrotor.reader.Application.getVolatileResources().getString(R.string.empty_search_watermark_text));

        }
    }

    /**
     * Clears the highlights of the search results and shows the empty state.
     */
    public void clearSearch() {
        if (adapter != null) {
            // The cast picks the String overload of updateHighlights for the null argument.
            adapter.updateHighlights((String)null);
            adapter.notifyDataSetChanged();
        }
        setEmptyStateVisible(true);
    }

    public void updateSearchResults() {
        if (adapter != null) {
            adapter.updateHighlights(viewModel.getSearchQuery());
            adapter.notifyDataSetChanged();
        }
        if (viewModel.getSearchResults().size() == 0) {
            setEmptyStateVisible(true);
            // This must come after setEmptyStateVisible, which would otherwise put the watermark
            // text back; unlike that method, it assumes onCreateView has already set
            // emptyStateView.
            TextView emptyStateText = (TextView) emptyStateView.findViewById(R.id.no_search_items_text);
            emptyStateText.setText(Application.getVolatileResources().getString(R.string.search_no_results));
        } else
            setEmptyStateVisible(false);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        viewModel = ViewModelProviders.of(getActivity()).get(LibraryViewModel.class);

        layoutManager = new LinearLayoutManager(getActivity());

        // The adapter keeps the view model's result list it gets here; later updates only
        // highlight and notify it and never hand it a new list.
        adapter = new LibraryCardSearchAdapter(viewModel.getSearchResults(), getActivity());
        adapter.updateHighlights(viewModel.getSearchQuery());
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstantState) {

        View rootView = inflate.inflate(R.layout.fragment_library_search, container, false);

        emptyStateView = rootView.findViewById(R.id.search_empty_state_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.library_search_recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Fires both when scrolling starts and when it stops, so the search keyboard loses
                // focus as soon as the user drags the list.
                super.onScrollStateChanged(recyclerView, newState);
                FragmentActivity activity = getActivity();
                if ((activity != null) && (activity instanceof LibraryActivity)) {
                    ((LibraryActivity)activity).clearSearchFocus();
                }
            }
        });

        StickyRecyclerHeadersDecoration headerDeco = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headerDeco);

        // Only the empty case is handled when the view is created; with results, the empty state
        // keeps its visibility from the layout.
        if (viewModel.getSearchResults().size() == 0) {
            setEmptyStateVisible(true);
        }

        return rootView;
    }

}
