/*
 * Fills a bookmark list row from an Article: title, catalog title, optional subtitle, a thumbnail
 * and a shortened HTML excerpt. bind stores the row's view holder in a field, which bindArticle
 * and its helpers then use. The thumbnail is the first portrait, square or landscape image, loaded
 * from local storage when its file exists. Otherwise an image download task is started and the
 * image's URL is loaded in the meantime. HTML is parsed on AsyncTask's serial executor and applied
 * on the main thread.
 */
package com.velrotor.reader.ui;

import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.network.DownloadArticleImagesTask;
import com.velrotor.reader.view.AspectImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookmarkCardHelper {

    /**
     * Replaced on every bind, so it always refers to the most recently bound row.
     */
    private BookmarksContentAdapter.ViewHolder viewHolder;

    /**
     * Portrait images win, then square, then landscape. Returns the first element of the first
     * non-empty list, or null if all three are null or empty.
     */
    private Image findImage(Article article) {
        Image image = null;
        if (article.getPortraitImages() != null && article.getPortraitImages().size() > 0) {
            image = article.getPortraitImages().get(0);
        }
        if (image == null) {
            if (article.getSquareImages() != null && article.getSquareImages().size() > 0) {
                image = article.getSquareImages().get(0);
            }
        }
        if (image == null) {
            if (article.getLandscapeImages() != null && article.getLandscapeImages().size() > 0) {
                image = article.getLandscapeImages().get(0);
            }
        }
        return image;
    }

    public void bind(final Article article, BookmarksContentAdapter.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
        bindArticle(article);
    }

    private void bindArticle(final Article article) {
        if (article != null) {
            viewHolder.titleView.setText(article.getTitle());
            // getCatalog is dereferenced without a check, so a bound article must have its catalog
            // set.
            viewHolder.catalogTitleView.setText(article.getCatalog().getDisplayTitle());
            if (viewHolder.imageView != null) {
                // Visibility follows getImagesOrEmpty, while loadThumbnail hides the view again
                // when findImage finds none of the three image kinds.
                if (article.getImagesOrEmpty().size() > 0) {
                    loadThumbnail(article, viewHolder.imageView);
                    viewHolder.imageView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.imageView.setVisibility(View.GONE);
                }
            }
            if (viewHolder.subtitleView != null) {
                String subtitle = article.getSubtitle();
                if (subtitle != null && subtitle.length() > 0) {
                    viewHolder.subtitleView.setText(article.getSubtitle());
                    viewHolder.subtitleView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.subtitleView.setVisibility(View.GONE);
                }
            }
            if (viewHolder.contentView != null) {
                setHtmlText(viewHolder.contentView, article.getContent());
            }
        }
    }

    private void setHtmlText(final TextView view, final String html) {
        // The serial executor parses one excerpt at a time, in submission order.
        new AsyncTask<Void, Void, Spanned>() {
            @Override
            protected Spanned doInBackground(Void... params) {
                return Html.fromHtml(html);
            }

            @Override
            protected void onPostExecute(Spanned htmlContent) {
                // Above 400 characters, the first 399 are kept: a 500-character excerpt becomes
                // 399.
                if (htmlContent.length() > 400) {
                    htmlContent = (Spanned) htmlContent.subSequence(0, 399);
                }
                if (htmlContent.length() > 0) {
                    view.setVisibility(View.VISIBLE);
                    try {
                        view.setText(htmlContent);
                    } catch (Exception e) {

                    }
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void loadThumbnail(final Article article, ImageView imageView) {
        if (imageView == null) {
            return;
        }

        Image foundImage = findImage(article);
        if (foundImage != null) {
            String url = foundImage.getPreferredUrl(false);
            // The local path derived from the preferred URL decides whether the image is already
            // stored.
            File file = Storage.getInstance().getFile(foundImage.getLocalPath(url));
            if (file.exists()) {
                // When the file exists, the URL is replaced by the path formatted through
                // R.string.file_absolute_path.
                url = Application.getAppResources().getFormattedString(R.string.file_absolute_path, new Object[]{file.getAbsolutePath()});
            }
            if (!file.exists()) {
                // When the file is missing, the article's images are downloaded in the background
                // while Glide loads the preferred URL now.
                DownloadArticleImagesTask downloadArticleImagesTask = new DownloadArticleImagesTask();
                List<Article> articles = new ArrayList<Article>(1);
                articles.add(article);
                downloadArticleImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, articles);
            }
            imageView.setVisibility(View.VISIBLE);
            if (imageView instanceof AspectImageView) {
                ((AspectImageView) imageView).setAspectRatioFromSize(foundImage.getWidth(), foundImage.getHeight());
            }
            Glide.with(Application.getAppContext())
                    .load(url)
                    .into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
}
