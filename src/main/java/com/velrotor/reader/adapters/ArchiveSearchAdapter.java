/*
 * Shows archive search hits as cards in a RecyclerView and opens the matching publication when one
 * is tapped. Results are kept in insertion order, each mapped to the result set it arrived in. An
 * optional loading row follows them until setAllItemsLoaded(true). A tap narrows that set to hits
 * of the same article and customer. It then either opens a complete local catalog directly, or
 * fetches provisional items, authenticates with the stored credentials, and opens the first item
 * or sends the user to the login screen.
 */
package com.velrotor.reader.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.utils.DateHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.StringHelper;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.view.AspectImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

@SuppressWarnings("unused")
public class ArchiveSearchAdapter extends RecyclerView.Adapter<ArchiveSearchAdapter.ArchiveSearchViewHolder> {
    private static final String TAG = ArchiveSearchAdapter.class.getSimpleName();
    private final int viewTypeItem = 0;
    private final int viewTypeLoading = 1;
    /**
     * When true, one extra row after the results shows the loading layout.
     */
    private boolean showLoadingFooter = false;
    private ArchiveSearchActivity activity;

    /**
     * Keys are the individual hits. LinkedHashMap keeps the order of first insertion, which is
     * also the display order getResultAt relies on.
     */
    private LinkedHashMap<SearchResult, SearchResultSet> resultSets = new LinkedHashMap<>();

    public ArchiveSearchAdapter(ArchiveSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // Example: three results with the footer shown give four rows.
        return showLoadingFooter ? resultSets.size() + 1 : resultSets.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last row is the footer, and only while it is shown. With three results and the
        // footer, position 3 is loading and positions 0 to 2 are items.
        if (!showLoadingFooter || position < getItemCount() - 1) {
            return viewTypeItem;
        }
        return viewTypeLoading;
    }

    /**
     * Walks the keys in order until the index matches, so each lookup takes time linear in the
     * position. A position past the last result, such as the footer's, returns null.
     */
    private SearchResult getResultAt(int pos) {
        Iterator<SearchResult> keys = resultSets.keySet().iterator();
        for (int i = 0; keys.hasNext(); i++) {
            SearchResult result = keys.next();
            if (i == pos) {
                return result;
            }
        }
        return null;
    }

    @Override
    public ArchiveSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types share one holder class, whose constructor skips setup for optional views
        // the inflated layout lacks.
        if (viewType == viewTypeLoading) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.archive_search_loading_more_layout, parent, false);
            return new ArchiveSearchViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.archive_search_card_layout, parent, false);
        return new ArchiveSearchViewHolder(view);
    }

    /**
     * Passing false shows the footer row and true removes it; the whole list is refreshed either
     * way.
     */
    public void setAllItemsLoaded(boolean complete){
        showLoadingFooter = !complete;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ArchiveSearchViewHolder holder, int position) {
        Context context = Application.getAppContext();
        int viewType = getItemViewType(position);

        // Footer rows need no binding.
        if (viewType == viewTypeItem) {
            ArchiveSearchResult result = (ArchiveSearchResult) getResultAt(position);
            if (result != null) {
                if (holder.thumbImage != null) {
                    String uri = result.getThumbnailUrl();
                    // Clearing the drawable keeps a recycled holder from showing a previous hit's
                    // thumbnail.
                    if (uri != null){
                        Glide.with(context).load(uri).into(holder.thumbImage);
                    } else {
                        holder.thumbImage.setImageDrawable(null);
                    }
                }
                // The snippet is parsed as HTML so its markup shows as formatting.
                holder.snippetView.setText(Html.fromHtml(result.getSnippet()));
                holder.titleView.setText(result.getTitle());

                VolatileResources prefsUtil = Application.getVolatileResources();
                // The info line combines a page label with the date, formatted by the pattern from
                // archive_search_date.
                String pageString = prefsUtil.getFormattedString(R.string.page, result.getPage());
                String publishedEdition = prefsUtil.getString(R.string.archive_search_date);
                String date = DateHelper.formatDate(result.getDate(), publishedEdition);
                String infoText = prefsUtil.getFormattedString(R.string.archive_search_date_page, pageString, date);
                holder.dateView.setText(infoText);
            }
        }
    }

    /**
     * Keeps the hits of the source set that share the tapped hit's article id and customer, in
     * their original order. It wraps them in a new set that starts at offset 0, counts those hits
     * and carries the same query.
     */
    private ArchiveSearchResultSet createResultSetFor(SearchResultSet currentResultSet, SearchResult result) {
        List<ArchiveSearchResult> results = new ArrayList<>();
        for (SearchResult current : currentResultSet.getResults()) {
            if (result.getArticleId() == current.getArticleId() && result.getCustomer().equals(current.getCustomer())) {
                results.add((ArchiveSearchResult) current);
            }
        }

        ArchiveSearchResultSet resultSet = new ArchiveSearchResultSet(0, results.size(), results);
        resultSet.setQuery(currentResultSet.getQuery());
        return resultSet;
    }

    private void openPublication(final View view, final String customer, final int publicationId, final int pageNumber, final SearchResultSet currentResultSet) {
        // A complete local catalog opens straight in SpreadActivity at the requested page.
        final Catalog catalog = DatabaseHelper.getInstance().getCatalog(customer, publicationId);
        if (catalog != null && catalog.isComplete()) {
            SpreadActivity.start(activity, catalog, pageNumber, currentResultSet);
            activity.setProgressVisible(false);
        } else {
            String viewId = customer;
            // The provisional lookup runs on the io scheduler and delivers on the main thread, and
            // the subscription is tied to the activity's lifecycle.
            activity.provisionalRepository.getProvisionals(customer, publicationId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(activity.bindToLifecycle()).subscribe(provisionalSet -> {
                // Only the first provisional item is used; an empty list shows a toast and hides
                // the progress indicator.
                if (!provisionalSet.getProvisionalItems().isEmpty()) {
                    ProvisionalKt.ProvisionalItem item = provisionalSet.getProvisionalItems().get(0);
                    AuthenticateUserResponse userResponse = new AuthenticateUserResponse(activity, item, pageNumber, currentResultSet);
                    // Authenticates with the credentials stored on User on the thread pool
                    // executor; the outcome goes to AuthenticateUserResponse.
                    new AuthenticateUser(viewId, publicationId, User.getEmail(), User.getPassword(), User.getSubscriptionNumber(), User.getVoucherCode(), userResponse).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    String message = StringHelper.normalize(ResourcesUtilities.getString(R.string.publication_not_found));
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    activity.setProgressVisible(false);
                }
            }, throwable -> {
                activity.setProgressVisible(false);
                L.error(TAG, throwable.getMessage(), throwable);
            });
        }
    }
    /**
     * A null set is ignored, and a hit already present keeps the set it first came with. No change
     * notification is sent here; setAllItemsLoaded is one call that sends one.
     */
    public void addResultSet(SearchResultSet resultSet) {
        if (resultSet == null) {
            return;
        }
        for (SearchResult result : resultSet.getResults()) {
            if (!resultSets.containsKey(result)) {
                resultSets.put(result, resultSet);
            }
        }
    }

    /**
     * Handles the authentication outcome for a tapped provisional item. A null response, or one
     * carrying an error, starts LoginBuyActivity for a result and passes the item, page, narrowed
     * result set and any message. Otherwise the item opens through
     * ArchiveSearchActivity.openProvisional, so the activity given must be an
     * ArchiveSearchActivity.
     */
    private static class AuthenticateUserResponse implements AuthenticateUser.AuthenticateUserResponse {
        private final Activity activity;
        private final ProvisionalKt.ProvisionalItem item;
        private final int page;
        private final SearchResultSet resultSet;

        public AuthenticateUserResponse(Activity activity, ProvisionalKt.ProvisionalItem item, int page, SearchResultSet resultSet) {
            this.activity = activity;
            this.item = item;
            this.page = page;
            this.resultSet = resultSet;
        }

        @Override
        public void onResponse(AuthenticateResponse response) {
            if (response == null || response.getError() != null) {
                Intent intent = new Intent(activity, LoginBuyActivity.class);
                intent.putExtra("catalog_id_key", item);
                intent.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", page);
                intent.putExtra("com.velrotor.reader.search_result_set", resultSet);
                // A null response has no message to pass, so this extra is null.
                intent.putExtra("error_login_key", response != null ? response.getMessage() : null);
                activity.startActivityForResult(intent, 9001);
            } else {
                ((ArchiveSearchActivity) activity).openProvisional(item, null, page, resultSet);
            }
        }
    }

    /**
     * Holds the card views. The footer layout reuses this class, so the snippet, thumbnail and
     * card views are null-checked before setup.
     */
    public class ArchiveSearchViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView dateView;
        private TextView snippetView;
        private AspectImageView thumbImage;
        private CardView cardView;

        public ArchiveSearchViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.archive_search_title);
            dateView = (TextView) view.findViewById(R.id.archive_search_date);
            snippetView = (TextView) view.findViewById(R.id.archive_search_snippet_text);
            if (snippetView != null) {
                snippetView.setMaxLines(20);
            }
            thumbImage = (AspectImageView) view.findViewById(R.id.archive_search_thumb_image);
            if (thumbImage != null) {
                thumbImage.setAspectRatioFromSize(1024, 1420);
            }
            cardView = (CardView) view.findViewById(R.id.archive_search_cardview);
            if (cardView != null) {
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // NO_POSITION occurs while the adapter is updating, and the tap is ignored
                        // then.
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            activity.setProgressVisible(true);
                            ArchiveSearchResult result = (ArchiveSearchResult) getResultAt(pos);
                            if (result != null) {
                                // The set the hit was stored with is narrowed to its article and
                                // customer, and the publication opens at the hit's page.
                                SearchResultSet currentResultSet = resultSets.get(result);
                                String customer = result.getCustomer();
                                int publicationId = result.getArticleId();
                                int pageNumber = result.getPage();
                                openPublication(view, customer, publicationId, pageNumber, createResultSetFor(currentResultSet, result));
                            }
                        }
                    }
                });
            }
        }
    }
}
