/*
 * Backs the bookmark list. It loads bookmarked articles from the database after a sync, sorts them
 * and binds each one to a card. Tapping a card opens the article viewer, and tapping the card's
 * button removes the bookmark from the list only. Each removed item is kept with its former
 * position in removedBookmarks, so the activity can undo the newest removal or call commitRemovals
 * to delete all of them on a background thread. Adapter and activity call each other: the adapter
 * reports pending counts and switches the activity's empty-state layout and progress bar.
 */
package com.velrotor.reader.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.content.DataSynced;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.SystemUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarksContentAdapter extends RecyclerView.Adapter<BookmarksContentAdapter.ViewHolder> {
	private final BookmarkCardHelper cardHelper;
	private final List<Article> bookmarks = new ArrayList<>();
	/**
	 * Pending removals as (former position, article) pairs, newest last. The remove click and the
	 * background commit also use this list as their lock.
	 */
	private final List<Pair<Integer, Article>> removedBookmarks = new ArrayList<>();
	private final BookmarksActivity activity;
	private boolean openingArticle = false;

	/**
	 * Serialized size of the last loaded list, set inside the background load task. It decides
	 * whether the whole list fits into the open intent.
	 */
	private int payloadSize;


	public BookmarksContentAdapter(BookmarksActivity activity) {
		this.activity = activity;
		this.cardHelper = new BookmarkCardHelper();
		// Stable IDs come from getItemId, which returns the article ID, so the list relies on each
		// loaded article having a distinct ID.
		setHasStableIds(true);
	}

	@Override
	public int getItemCount() {
		return bookmarks.size();
	}

	@Override
	public long getItemId(final int adapterPosition) {
		return bookmarks.get(adapterPosition).getArticleID();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView titleView;
		public TextView catalogTitleView;
		public TextView contentView;
		public TextView subtitleView;
		public ImageButton button;
		public CardView card;
		public ImageView imageView;

		public ViewHolder(View v) {
			super(v);
			card = (CardView) v.findViewById(R.id.bookmark_card);
			imageView = (ImageView) v.findViewById(R.id.bookmark_image);
			titleView = (TextView) v.findViewById(R.id.bookmark_headline);
			subtitleView = (TextView) v.findViewById(R.id.bookmark_subtitle_text);
			contentView = (TextView) v.findViewById(R.id.bookmark_content_text);
			catalogTitleView = (TextView) v.findViewById(R.id.bookmark_catalog_title);
			button = (ImageButton) v.findViewById(R.id.bookmark_button);

		}
	}

	private View.OnClickListener createOpenListener(final ViewHolder holder) {

		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A holder that is being removed or is not yet laid out has no adapter position,
				// and a click on it is ignored.
				if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
					return;
				Article article = bookmarks.get(holder.getAdapterPosition());

				if (article == null)
					return;

				if (openingArticle)
					return;
				openingArticle = true;

				Intent intent = new Intent(view.getContext(), DynamicArticleActivity.class);
				intent.putExtra("extra_customer", article.getCustomer());
				intent.putExtra("extra_catalog_id", article.getArticleId());
				intent.putExtra("extra_type", 1);
				intent.putExtra("extra_article_ref", article.getRefId());
				intent.putExtra("tagging_source", "Bookmark");

				// Lists whose measured size is under 300000 are passed whole, so the viewer can
				// page through every bookmark. Larger lists are cut down to the tapped article
				// alone; for example, a size of 350000 sends a one-item list.
				if(payloadSize<300000) {
					// bookmarks is an ArrayList, which implements Serializable, so this cast
					// holds.
					intent.putExtra("extra_articles", (Serializable) bookmarks);
				} else {
					List<Article> articleList = new ArrayList<>();
					articleList.add(article);
					intent.putExtra("extra_articles", (Serializable) articleList);
				}

				intent.putExtra("extra_bookmark", true);

				TrackingUtilities tracker = TrackingUtilities.instance;
				tracker.trackEngagementStart("Bookmark", article.getCatalog(), article, AbstractTracker.ZoomMethod.Click);
				view.getContext().startActivity(intent);
				openingArticle = false;
			}
		};
	}

	/**
	 * @return Adapter position to scroll to where the restored bookmark is located.
	 */
	public int restoreLastRemoved() {
		// Hide empty state layout when a bookmark is restored
		activity.findViewById(R.id.bookmarks_empty_state_layout).setVisibility(View.GONE);

		// Stays -1 when nothing is pending, which tells the caller not to scroll.
		int restorePosition = -1;
		if (removedBookmarks.size() > 0) {
			Pair<Integer, Article> restoredBookmark = removedBookmarks.remove(removedBookmarks.size() - 1);
			// The saved index is clamped to the current size. For example, a saved 5 with only 3
			// items left inserts at 3, the end of the list.
			restorePosition = restoredBookmark.first > bookmarks.size() ? bookmarks.size() : restoredBookmark.first;
			bookmarks.add(restorePosition, restoredBookmark.second);
			notifyItemInserted(restorePosition);
		}
		// Reports the remaining pending count; a count of zero hides the footer.
		activity.updateDeletedCount(removedBookmarks.size());
		return restorePosition;
	}


	@Override
	public BookmarksContentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
																 int viewType) {

		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.bookmarks_card_layout, parent, false);
		ViewHolder vh = new ViewHolder(v);

		// Listeners are attached once per holder and read the holder's current adapter position
		// when clicked, so they stay correct after rows move.
		vh.card.setOnClickListener(createOpenListener(vh));
		vh.button.setOnClickListener(createRemoveListener(vh));

		return vh;
	}

	/**
	 * Syncs bookmarks first and runs the load task in the sync callback whether or not the sync
	 * succeeded. Each call builds a new task, because an AsyncTask can only be executed once.
	 */
	public void loadBookmarks() {
		final AsyncTask<Void, Void, List<Article>> loadTask = new AsyncTask<Void, Void, List<Article>>() {

			@Override
			protected List<Article> doInBackground(Void... params) {
				List<Article> newBookmarks = DatabaseHelper.getInstance().getBookmarkedArticles();
				Article.PublishedPageRefComparator comparator = new Article.PublishedPageRefComparator();
				Collections.sort(newBookmarks, comparator);

				// The size is measured here in the background, so the click handler only compares
				// a stored number.
				payloadSize = SystemUtil.getSerializedSize(newBookmarks);
				return newBookmarks;
			}

			@Override
			protected void onPostExecute(List<Article> bookmarks) {
				// The shown list is replaced and redrawn only when List.equals finds a difference,
				// so an unchanged reload does not rebind every row.
				if (!BookmarksContentAdapter.this.bookmarks.equals(bookmarks)) {
					BookmarksContentAdapter.this.bookmarks.clear();
					BookmarksContentAdapter.this.bookmarks.addAll(bookmarks);

					notifyDataSetChanged();
				}

				// Shows the empty state for an empty list, and hides the progress bar whether or
				// not the list changed.
				activity.findViewById(R.id.bookmarks_empty_state_layout).setVisibility(BookmarksContentAdapter.this.bookmarks.size() == 0 ? View.VISIBLE : View.GONE);
				activity.setProgressVisible(false);
			}
		};

		BookmarkUtility.syncBookmarks(new DataSynced() {
			@Override
			public void onDataSynced(boolean isSynced) {
				loadTask.execute();
			}
		});


	}

	protected View.OnClickListener createRemoveListener(final ViewHolder holder) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
					return;
				Article article = bookmarks.get(holder.getAdapterPosition());
				if (article == null)
					return;

				// Holding the removedBookmarks lock keeps a background commit from clearing the
				// list while this removal is being recorded.
				synchronized (removedBookmarks) {
					int index = bookmarks.indexOf(article);
					if (index >= 0) {
						article = bookmarks.remove(index);

						// Records the position before removal, so an undo can insert the article
						// back at the same place.
						removedBookmarks.add(new Pair<>(index, article));
						notifyItemRemoved(index);
						activity.updateDeletedCount(removedBookmarks.size());

						// Animate empty state when there are no bookmarked articles
						if(bookmarks.size() == 0) {
							activity.findViewById(R.id.bookmarks_empty_state_layout).setAlpha(0);
							activity.findViewById(R.id.bookmarks_empty_state_layout).setVisibility(View.VISIBLE);
							// Once the last bookmark is gone, the empty-state layout is made
							// visible at alpha 0 and then driven by this animator's value on every
							// frame for 2000 ms.
							ValueAnimator animation = ValueAnimator.ofFloat(0, 255);
							//Duration for empty state animation
							animation.setDuration(2000);
							animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								@Override
								public void onAnimationUpdate(ValueAnimator animation) {
									activity.findViewById(R.id.bookmarks_empty_state_layout).setAlpha((Float) animation.getAnimatedValue());
								}
							});
							animation.start();
						}
					}
				}
			}
		};
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		// Reads the item at the holder's adapter position instead of using the position argument.
		Article article = bookmarks.get(holder.getAdapterPosition());
		cardHelper.bind(article, holder);
	}

	/**
	 * Deletes every pending bookmark through BookmarkUtility on a background thread and then
	 * empties the pending list, under the same lock the remove click uses. Nothing is started when
	 * the list is empty, so a repeated call after a commit costs nothing.
	 */
	public void commitRemovals() {
		if (removedBookmarks.size() > 0) {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... voids) {
					synchronized (removedBookmarks) {
						for (int i = 0; i < removedBookmarks.size(); i++) {
							BookmarkUtility.removeBookmark(removedBookmarks.get(i).second, true);
						}

						removedBookmarks.clear();
					}
					return null;
				}
			}.execute();
		}
	}
}
