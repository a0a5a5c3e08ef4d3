/*
 * Shows article search results as cards and groups them under sticky headers, one header per run
 * of consecutive items with the same article id, titled with that item's catalog display title.
 * Binding fills the headline and catalog title, and shows or hides the cover, the subtitle and an
 * HTML content preview, which is parsed off the main thread. updateHighlights turns the latest
 * query into search terms in a list held by the adapter. A tapped card passes that list in its
 * intent, so updateHighlights must run before a tap for the terms to match the current query. The
 * tap also passes the articles that share the tapped card's customer and id.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.ui.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.velrotor.reader.view.AspectImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LibraryCardSearchAdapter extends RecyclerView.Adapter<LibraryCardSearchAdapter.LibrarySearchViewHolder> implements StickyRecyclerHeadersAdapter<LibraryCardSearchAdapter.LibrarySearchHeaderViewHolder> {

    /**
     * The same list instance is cleared and refilled by updateHighlights and put into every click
     * intent, so it always holds the terms of the last query passed in.
     */
    private final ArrayList<String> highlights = new ArrayList();
    /**
     * Set while the click handler builds and starts the intent and reset once startActivity
     * returns, so a click that arrives in that window is ignored.
     */
    private boolean clickLocked = false;
    /**
     * Read by getItemCount, binding, headers and filterArticles; the constructor replaces this
     * default with the caller's list.
     */
    public List<Article> articles = new ArrayList();
    public Activity activity;

    public LibraryCardSearchAdapter(List<Article> articles, Activity activity) {
        this.articles = articles;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public LibrarySearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_search_card_layout, parent, false);
        LibrarySearchViewHolder vh = new LibrarySearchViewHolder(v);
        return vh;
    }

    /**
     * For the query "red fox" jumps, the regex yields the phrase red fox, removing it leaves "
     * jumps", and splitting gives "" and "jumps", so the terms are [red fox, jumps]. A null query
     * leaves the list empty, and a quote with no partner stays attached to its word.
     */
    public void updateHighlights(String latestQuery) {
        highlights.clear();

        if (latestQuery != null) {
            // Quoted phrases are highlighted as a whole, the remaining words one by one
            final Pattern regex = Pattern.compile("\"(.*?)\"");
            final Matcher regexMatcher = regex.matcher(latestQuery);

            while (regexMatcher.find()) {
                final String match = regexMatcher.group(1);
                highlights.add(match);
            }
            String cleanWithoutQuote = latestQuery.replaceAll("\"(.*?)\"", "");
            // Consecutive or leading spaces produce empty tokens, which the isEmpty check drops.
            for (String s : cleanWithoutQuote.split(" ")) {
                if (!TextUtils.isEmpty(s)) {
                    highlights.add(s);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(LibrarySearchViewHolder holder, int position) {
        final Article article = articles.get(position);

        holder.headlineView.setText(article.getTitle());

        holder.catalogTitle.setText(article.getCatalog().getDisplayTitle());

        // findViewById returns null when the inflated layout lacks a view, so each optional view
        // is checked before use.
        if (holder.coverImage != null) {
            // Visibility is set in both branches because holders are recycled and may still carry
            // the previous item's state.
            if (article.getImagesOrEmpty().size() > 0) {
                loadCoverImage(article, holder.coverImage);
                holder.coverImage.setVisibility(View.VISIBLE);
            } else {
                holder.coverImage.setVisibility(View.GONE);
            }
        }

        if (holder.subtitleText != null) {
            String subTitle = article.getSubtitle();
            if (subTitle != null && subTitle.length() > 0) {
                holder.subtitleText.setText(article.getSubtitle());
                holder.subtitleText.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleText.setVisibility(View.GONE);
            }
        }

        if (holder.contentText != null) {
            String htmlResponse = article.getContent();
            setHtmlText(holder.contentText, htmlResponse);
        }

        // The listener captures the article of this binding, so it must be set again on every
        // bind.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickLocked) {
                    return;
                }
                clickLocked = true;
                Intent intent = new Intent(activity, DynamicArticleActivity.class);
                intent.putExtra("extra_customer", article.getCustomer());
                intent.putExtra("extra_catalog_id", article.getArticleId());
                intent.putExtra("extra_type", 1);
                // The opened screen receives only the articles whose customer and id equal the
                // tapped one's.
                intent.putExtra("extra_articles", filterArticles(article.getCustomer(), article.getArticleId(), articles));
                intent.putExtra("extra_article_ref", article.getRefId());
                intent.putExtra("extra_from_teaser_or_library", true);
                intent.putExtra("extra_highlights", highlights);
                intent.putExtra("tagging_source", "Library");
                activity.startActivity(intent);
                clickLocked = false;
            }
        });
    }

    /**
     * Returns a new list, which is empty for a null or empty input. equals is called on each
     * entry's customer, so a null customer in the list throws. For entries (A,5), (B,5), (A,5) and
     * the arguments A and 5, the first and third entries are returned.
     */
    private ArrayList<Article> filterArticles(String customer, int articleId, List<Article> articles) {
        ArrayList<Article> filteredArticles = new ArrayList<>();
        if (articles != null && articles.size() > 0) {
            for (Article article : articles) {
                if (article.getCustomer().equals(customer) && article.getArticleId() == articleId) {
                    filteredArticles.add(article);
                }
            }
        }

        return filteredArticles;
    }

    /**
     * The cover is the first portrait image, else the first square one, else the first landscape
     * one. Nothing loads unless the first entry of getImagesOrEmpty is non-null. The preferred URL
     * is mapped to a stored file, and that file's absolute path is formatted through a string
     * resource. The aspect ratio is applied before Glide loads, so the view takes its size from
     * the image's dimensions.
     */
    private void loadCoverImage(final Article article, final ImageView imageView) {
        if (imageView != null
                && article.getImagesOrEmpty().size() > 0
                && article.getImagesOrEmpty().get(0) != null) {
            Image image = null;
            if (article.getPortraitImages() != null && article.getPortraitImages().size() > 0) {
                image = article.getPortraitImages().get(0);
            }

            if (image == null && article.getSquareImages() != null && article.getSquareImages().size() > 0) {
                image = article.getSquareImages().get(0);
            }

            if (image == null && article.getLandscapeImages() != null && article.getLandscapeImages().size() > 0) {
                image = article.getLandscapeImages().get(0);
            }

            if (image != null) {
                String localUrl = image.getLocalPath(image.getPreferredUrl(false));
                File coverFile = Storage.getInstance().getFile(localUrl);
                String path = Application.getVolatileResources().getString(R.string.file_absolute_path, coverFile.getAbsolutePath());

                if (imageView instanceof AspectImageView) {
                    ((AspectImageView) imageView).setAspectRatioFromSize(image.getWidth(), image.getHeight());
                }

                Glide
                        .with(Application.getAppContext())
                        .load(path)
                        .into(imageView);
            }
        }
    }

    /**
     * Html.fromHtml runs in doInBackground, and onPostExecute applies the result on the main
     * thread. The serial executor runs tasks one at a time in submission order, so when a view is
     * bound twice, the later content is applied last.
     */
    private void setHtmlText(final TextView textView, final String htmlResponse) {
        new AsyncTask<Void, Void, Spanned>() {
            @Override
            protected Spanned doInBackground(Void... params) {
                return Html.fromHtml(htmlResponse);
            }

            @Override
            protected void onPostExecute(Spanned result) {
                // Text longer than 400 characters is cut to the first 399. For example, a preview
                // of 450 characters becomes 399.
                if (result.length() > 400) {
                    result = (Spanned) result.subSequence(0, 399);
                }

                // An empty result, such as HTML with no text, hides the view. Any exception thrown
                // by setText is swallowed.
                if (result.length() > 0) {
                    textView.setVisibility(View.VISIBLE);
                    try {
                        textView.setText(result);
                    } catch (Exception e) {
                    }
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Consecutive items with equal article ids share one header.
     */
    @Override
    public long getHeaderId(int position) {
        return articles.get(position).getArticleId();
    }

    @Override
    public LibrarySearchHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_search_header_layout, parent, false);
        LibrarySearchHeaderViewHolder vh = new LibrarySearchHeaderViewHolder(v);
        return vh;

    }

    @Override
    public void onBindHeaderViewHolder(LibrarySearchHeaderViewHolder holder, int position) {
        // The header text comes from the catalog of the item at the given position.
        final Article article = articles.get(position);
        holder.headerText.setText(article.getCatalog().getDisplayTitle());
    }

    /**
     * Caches the card's views. Any of them except those the layout always contains may be null,
     * which onBindViewHolder checks for.
     */
    public static class LibrarySearchViewHolder extends RecyclerView.ViewHolder {

        private TextView headlineView;
        private ImageView coverImage;
        private TextView contentText;
        private TextView subtitleText;
        private TextView catalogTitle;
        private CardView cardView;

        public LibrarySearchViewHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.library_search_image);
            headlineView = itemView.findViewById(R.id.library_search_headline);
            contentText = itemView.findViewById(R.id.library_content_text);
            subtitleText = itemView.findViewById(R.id.library_subtitle_text);
            catalogTitle = itemView.findViewById(R.id.library_catalog_title);
            cardView = itemView.findViewById(R.id.library_search_card);
        }

    }

    public static class LibrarySearchHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView headerText;

        public LibrarySearchHeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.library_search_heder_text_view);
        }
    }

}
