/*
 * Shows the user's bookmarked articles in a list and runs an undoable delete flow. The adapter
 * drops a row at once, and this activity slides up a footer showing the count of pending deletions
 * and an undo button. Pending deletions are made permanent as soon as the list starts scrolling or
 * the screen pauses. Bookmarks are reloaded in onResume with the progress bar shown, and the
 * adapter hides the bar when loading ends. onCreate has to run before the other methods, because
 * it creates the views and the adapter they use.
 */
package com.velrotor.reader.ui;

import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.TrackingUtilities;

public class BookmarksActivity extends BaseActivity {
	private LinearLayout footerBar;
	private TextView deletedText;

	private LinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private BookmarksContentAdapter adapter;
	private ProgressBar progressBar;

	private boolean footerShown;

	/**
	 * Puts back the most recently removed bookmark. restoreLastRemoved returns -1 when nothing was
	 * pending, and then no scroll happens.
	 */
	public void undoLastDeletion() {
		int position = adapter.restoreLastRemoved();
		if (position > -1)
			recyclerView.scrollToPosition(position);
	}


	/**
	 * The adapter calls this with the number of pending removals. For example, 2 shows the footer
	 * with the plural text for 2. Zero hides the footer and leaves the old text in place.
	 */
	public void updateDeletedCount(int deletedLength) {
		setFooterShown(deletedLength > 0);

		if (deletedLength > 0) {
			String text = Application.getAppResources().getQuantityString(R.plurals.count_bookmarks_deleted, deletedLength, deletedLength);
			deletedText.setText(text);
		}
	}

	protected void setFooterShown(boolean shown) {
		// footerShown keeps the animation from re-running when the state is unchanged, so the
		// frequent updateDeletedCount(0) calls on scroll do nothing while the footer is hidden.
		if (shown == footerShown)
			return;

		footerShown = shown;
		if (shown) {
			animateFooter(true);
		} else {
			animateFooter(false);
		}
	}

	protected void animateFooter(boolean shown) {
		if (shown) {
			// Starting at a translation equal to its own height puts the bar just below its
			// resting place, so it slides up into view.
			footerBar.setTranslationY(footerBar.getHeight());
			footerBar.animate().translationY(0).alpha(1f).setDuration(300).setInterpolator(
					new DecelerateInterpolator());
		} else {
			// Hiding moves the bar down by its own height and fades it out; the view stays in the
			// layout.
			footerBar.animate().translationY(footerBar.getHeight()).alpha(0f).setDuration(300).setInterpolator(
					new DecelerateInterpolator());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Zero for both animation resources turns off the exit transition; the same call in
		// onCreate turns off the entry transition.
		overridePendingTransition(0,0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmarks);

		getToolbar();

		getSupportActionBar().setTitle(R.string.bookmark);

		recyclerView = (RecyclerView) findViewById(R.id.bookmarks_recycler_view);
		progressBar = (ProgressBar) findViewById(R.id.bookmarks_progress_bar);

		footerBar = (LinearLayout) findViewById(R.id.footerbar);
		deletedText = (TextView) findViewById(R.id.bookmark_footer_deleted_text);

		Button undoButton = (Button) findViewById(R.id.undo_button);
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoLastDeletion();
			}
		});

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		overridePendingTransition(0, 0);
		headerbarAutoHideEnabled = false;
		registerHeaderbar(findViewById(R.id.headerbar));

		registerScrollingView(recyclerView);
		adapter = new BookmarksContentAdapter(this);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Any drag or fling commits the pending deletions and hides the footer, so an undo
				// is only possible until the user next scrolls.
				if (newState != RecyclerView.SCROLL_STATE_IDLE) {
					adapter.commitRemovals();
					updateDeletedCount(0);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen also commits pending deletions, so removals made just before pausing
		// still reach the store.
		adapter.commitRemovals();
		updateDeletedCount(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TrackingUtilities tracker = TrackingUtilities.instance;
		tracker.trackScreenOpening("BookmarkList");
		// The adapter hides this progress bar again once the load task has finished.
		setProgressVisible(true);
		adapter.loadBookmarks();
	}

	@Override
	public void setProgressVisible(boolean progressVisible) {
		progressBar.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
	}

	@Override
	protected String getNavigationDrawerItemKey() {
		return "nav_drawer_item_bookmarks";
	}
}
