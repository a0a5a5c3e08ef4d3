package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.Screen;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.UIHelper;

import java.util.ArrayList;

/**
 *
 * YoutubeOverviewActivity is a class representing overview of the
 * Youtube content loaded through the YoutubeContentLoader.
 *
 */
public class YoutubeOverviewActivity extends BaseActivity {

    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ArrayList<YoutubeContentItem> items = new ArrayList<>();
    private int topClearance;
    private String playlistId;

    @Override
    protected String getNavigationDrawerItemKey() {
        return "nav_drawer_item_youtube";
    }

    @Override
    public void setProgressVisible(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Leaves the activity without a transition animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * OnCreate() is the method that will setup the view and get all the YouTube content from the web.
     * @param savedInstanceState The savedInstanceState parameter holds the state that will be restored to the new instance of the YouTube view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(0, 0);

        setContentView(R.layout.activity_youtubeplayer);

        progressBar = (ProgressBar) findViewById(R.id.youtube_player_progressbar);
        recyclerView = (RecyclerView) findViewById(R.id.youtube_player_recycler_view);
        // Setup the layout manager with the appropriate span depending on the device parameters.
        int span = 0;
        // Tablets and landscape screens get two columns, portrait phones get one.
        if (Screen.isTablet() || Screen.isLandscape()) {
            span = 2;
        } else {
            span = 1;
        }
        layoutManager = new GridLayoutManager(getApplicationContext(), span);
        recyclerView.setLayoutManager(layoutManager);
        setupToolbar();
        getSupportActionBar().setTitle(R.string.webtv_title);

        // Must run after recyclerView is looked up, because it sets that view's top padding.
        applyTopClearance(savedInstanceState);

        // Setup the recyclerView properly
        recyclerView.setHasFixedSize(true);
        headerbarAutoHideEnabled = false;
        registerHeaderbar(findViewById(R.id.headerbar));
        registerScrollingView(recyclerView);

        // Show the progress while the data is loaded
        setProgressVisible(true);

        /**
         * Handle an inbound request to show the YouTube playlist with a given id.
         */
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                // A missing extra gives an empty id. Without extras playlistId stays null. In both
                // cases the loader uses the default playlist.
                playlistId = intent.getExtras().getString("com.velrotor.areader.youtube.playlist.id", "");
            }
        }
        // A final copy, so the anonymous span lookup below can capture the column count.
        final int spanCount = span;

        /**
         * Spawns an async task which loads the items off the UI thread and fills the list with them.
         */
        new AsyncTask<Void, Void, ArrayList<YoutubeContentItem>>() {
            // Runs on the thread pool executor, so it does not queue behind other AsyncTasks on
            // the default serial executor.
            @Override
            protected ArrayList<YoutubeContentItem> doInBackground(Void... voids) {
                return new YoutubeContentLoader().loadItems(playlistId);
            }

            @Override
            protected void onPostExecute(final ArrayList<YoutubeContentItem> loadedItems) {
                // Runs on the UI thread. An empty list leaves the grid empty and still hides the
                // progress bar.
                items = loadedItems;
                YoutubeContentAdapter adapter = new YoutubeContentAdapter(YoutubeOverviewActivity.this, items);
                recyclerView.setAdapter(adapter);

                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int type = adapter.getItemViewType(position);
                        switch (type) {
                            // View type 0 spans the whole row; type 1 takes a single column.
                            case 0:
                                return spanCount;
                            case 1:
                                return 1;
                            default:
                                return -1;
                        }
                    }
                });
                setProgressVisible(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingUtilities.instance.trackScreenOpening("Videos");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in applyTopClearance, so a recreated activity reuses this padding instead of
        // measuring the action bar again.
        outState.putInt("top_clearance", topClearance);
    }

    /**
     * Make sure the grid view is always placed below the height of the action bar.
     */
    protected void applyTopClearance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            topClearance = savedInstanceState.getInt("top_clearance", 0);
        } else {
            topClearance = UIHelper.getActionBarSize(this);
        }

        // Only the top padding changes; the other sides keep their layout values.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), topClearance, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
    }

}
