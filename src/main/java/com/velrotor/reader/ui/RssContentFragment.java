/*
 * Shows a fixed list of RSS items as a staggered grid of cards inside an RssActivity. newInstance
 * copies the list into the arguments bundle, onCreate reads it back, and onCreateView builds the
 * grid, pads its top to clear the toolbar and tabs, and attaches an RssContentAdapter. Whenever
 * the fragment receives an activity result, refreshTeasers asks the adapter to redraw read items.
 * The top clearance is saved with the instance state, so a recreated fragment reuses it instead of
 * measuring again.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.util.ArrayList;
import java.util.List;

public class RssContentFragment extends Fragment {

    private RecyclerView recyclerView;

    private int topClearance;

    private List<FullRSS> rssList;

    public static RssContentFragment newInstance(List<FullRSS> rssList) {
        final RssContentFragment fragment = new RssContentFragment();
        final Bundle args = new Bundle();
        // The list is copied into an ArrayList so the argument is Serializable, which the card
        // click path also relies on when it puts the list into an Intent.
        args.putSerializable("extra_rss_items", new ArrayList<FullRSS>(rssList));
        fragment.setArguments(args);
        return fragment;
    }

    public void refreshTeasers() {
        // Does nothing until onCreateView has created the grid and attached an adapter.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            RssContentAdapter adapter = (RssContentAdapter) recyclerView.getAdapter();
            adapter.updateRssTeasers();
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The refresh runs on every result, whatever its request or result code.
        refreshTeasers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The fragment must be created through newInstance; without arguments, getArguments
        // returns null and this line throws.
        rssList = (List<FullRSS>) args.getSerializable("extra_rss_items");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_rss_content, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rss_content_recycler_view);
        int spanCount = Application.getAppResources().getInteger(R.integer.rss_content_span_count);
        // The column count comes from an integer resource, and the cards are laid out in vertical
        // staggered columns.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));

        // The host must be an RssActivity, or the cast throws; when the fragment has no activity
        // it returns no view.
        final RssActivity activity = (RssActivity) getActivity();
        if (activity == null) {
            return null;
        }

        setupTopClearance(savedInstanceState);

        final RssContentAdapter adapter = new RssContentAdapter(activity, rssList);
        recyclerView.setAdapter(adapter);

        activity.enableToolbarAutoHide();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("top_clearance", topClearance);
    }

    /**
     * A recreated fragment takes the saved value; otherwise the clearance is the action bar size
     * plus the tab bar height when the sliding tabs view is visible. For example, a 56 px bar with
     * visible 48 px tabs gives 104 px.
     */
    public void setupTopClearance(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            topClearance = savedInstanceState.getInt("top_clearance", 0);
        } else {
            topClearance = UIHelper.getActionBarSize(getActivity());
            View tabLayout = getActivity().findViewById(R.id.sliding_tabs);
            if (tabLayout != null && tabLayout.getVisibility() == View.VISIBLE) {
                topClearance += ResourcesUtilities.getTabBarHeight();
            }
        }
        // The clearance is added to the existing top padding, so calling this twice on the same
        // view adds it twice.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop() + topClearance, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
    }
}
