/*
 * Binds top-story data into a cover holder from LibraryItemAdapter. It shows an HTML headline, a
 * main image that prefers local files over remote URLs, and the catalog's front-page thumbnail
 * when that thumbnail is stored locally. The catalog passed to the constructor supplies only the
 * thumbnail. A static helper builds the intent that opens an article in DynamicArticleActivity.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.NetworksUtility;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.ui.librarycontent.LibraryItemAdapter;
import com.velrotor.reader.ui.librarycontent.TopStoryCoverData;
import com.velrotor.reader.view.AspectImageView;
import com.velrotor.reader.view.TopCropImageView;

import java.io.File;

/**
 * Helps display cards containing image and text
 */
public class LibraryCoverImageCardHelper {
    /**
     * Supplies the thumbnail size and path for the front-page image.
     */
    private final Catalog catalog;

    public LibraryCoverImageCardHelper(Catalog catalog) {
        this.catalog = catalog;
    }

    public void bindCover(TopStoryCoverData data, LibraryItemAdapter.LibraryCoverImageViewHolder holder) {
        // With null data the holder is left as it was, still showing any earlier binding.
        if (data == null) {
            return;
        }

        holder.headlineView.setText(Html.fromHtml(data.getTitle()));

        if (holder.imageView != null) {
            if (data.getImage() != null) {
                final Image image = data.getImage();
                holder.imageView.setVisibility(View.VISIBLE);

                // TopCropImageView gets the MATRIX scale type, which leaves the scaling to the
                // matrix that view sets.
                if (holder.imageView instanceof TopCropImageView) {
                    holder.imageView.setScaleType(ImageView.ScaleType.MATRIX);
                }

                if (holder.imageView instanceof AspectImageView) {
                    ((AspectImageView) holder.imageView).setAspectRatioFromSize(image.getWidth(), image.getHeight());
                }

                String imageUrl = "";
                String imagePath = image.getMedium();
                if (imagePath != null) {
                    String localUrl = image.getLocalPath(imagePath);
                    File mediumFile = Storage.getInstance().getFile(localUrl);
                    imageUrl = mediumFile.exists() ? "file://" + mediumFile.getAbsolutePath() : imagePath;
                }

                // The large image replaces the medium one when stored locally or when the network is available
                imagePath = image.getLarge();
                if (imagePath != null) {
                    String localUrl = image.getLocalPath(imagePath);
                    File largeFile = Storage.getInstance().getFile(localUrl);
                    if (largeFile.exists()) {
                        imageUrl = "file://" + largeFile.getAbsolutePath();
                    } else if (NetworksUtility.isNetworkAvailable()) {
                        imageUrl = imagePath;
                    }
                }

                loadImage(imageUrl, holder.imageView);
            } else {
                holder.imageView.setVisibility(View.GONE);
            }
        }

        if (holder.frontPageImage != null) {
            holder.frontPageImage.setAspectRatioFromSize(catalog.getThumbWidth(), catalog.getThumbHeight());
            // The thumbnail at index 1 is shown only when it exists in storage; there is no
            // network fallback. It loads at original size, with a placeholder during loading and a
            // 400 ms crossfade.
            String thumbnailPath = catalog.getThumbnailPath(1);
            File file = Storage.getInstance().getFile(thumbnailPath);
            if (file.exists()) {
                String path = Application.getVolatileResources().getString(R.string.file_absolute_path, file.getAbsolutePath());
                holder.frontPageImage.setVisibility(View.VISIBLE);
                Glide
                        .with(Application.getAppContext())
                        .load(path)
                        .apply(
                                new RequestOptions()
                                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                        .placeholder(R.drawable.card_front_page_placeholder)
                        )
                        .transition(new DrawableTransitionOptions().crossFade(400))
                        .into(holder.frontPageImage);
            } else {
                holder.frontPageImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty URLs are skipped, so the view keeps whatever it showed before.
     */
    private void loadImage(String imageUrl, ImageView imageView) {
        if(imageView != null && imageUrl != null && imageUrl.length() > 0){
            Glide.with(Application.getAppContext()).load(imageUrl).into(imageView);
        }
    }

    /**
     * Carries the same extras as the search adapter's click intent, but with no article list or
     * highlights and with extra_reorder_article_to_front set to true. The catalogId argument goes
     * into extra_catalog_id.
     */
    public static Intent createArticleIntent(Context context, String customer, int catalogId, String articleRef) {
        Intent intent = new Intent(context, DynamicArticleActivity.class);
        intent.putExtra("extra_customer", customer);
        intent.putExtra("extra_catalog_id", catalogId);
        intent.putExtra("extra_type", 1);
        intent.putExtra("extra_article_ref", articleRef);
        intent.putExtra("extra_from_teaser_or_library", true);
        intent.putExtra("extra_reorder_article_to_front", true);
        intent.putExtra("tagging_source", "Library");
        return intent;
    }
}
