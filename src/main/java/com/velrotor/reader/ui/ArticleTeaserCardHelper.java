/*
 * Fills a TeaserCardViewHolder from a Teaser of one provisional item and wires up its click
 * handling. bindTeaser sets text, image and HTML content, dims a read teaser, then installs the
 * click listener. HTML parsing and the catalog lookup run on AsyncTask threads and apply their
 * results on the main thread. A click opens the article from a locally accessible catalog, or
 * otherwise hands off to the activity's openProvisional with the same provisionalItem.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem;
import com.velrotor.reader.base.model.Teaser;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.kioskcontent.TeaserCardViewHolder;
import com.velrotor.reader.view.AspectImageView;
import com.velrotor.reader.view.TopCropImageView;
import com.velrotor.reader.view.images.GlideHelper;

public class ArticleTeaserCardHelper {

    final BaseActivity activity;
    final ProvisionalItem provisionalItem;
    private final int textLayoutHeight;
    private boolean showCategory = true;

    /**
     * Created lazily by getGrayFilter and shared by every image this helper dims.
     */
    private ColorMatrixColorFilter grayFilter;


    public ArticleTeaserCardHelper(BaseActivity activity, ProvisionalItem provisionalItem) {
        this.activity = activity;
        this.provisionalItem = provisionalItem;
        int dimen = Application.getAppResources().getDimensionPixelSize(R.dimen.teaser_card_text_layout_height);
        // A non-positive dimension falls back to MATCH_PARENT for the text layout's height.
        this.textLayoutHeight = dimen <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : dimen;
        // The resource overrides the field's initial true; setShowCategory can change it again for
        // later binds.
        showCategory = Application.getAppResources().getBoolean(R.bool.show_kiosk_teaser_category);
    }

    private void bindTeaserText(Teaser teaser, TeaserCardViewHolder viewHolder) {
        if (teaser != null) {
            if (viewHolder.categoryView != null) {
                viewHolder.categoryView.setVisibility(showCategory ? View.VISIBLE : View.GONE);
                // A null or empty category falls back to the generic R.string.article label.
                if (!TextUtils.isEmpty(teaser.getCategory())) {
                    viewHolder.categoryView.setText(
                            teaser.getCategory()
                    );
                } else {
                    viewHolder.categoryView.setText(
                            Application.getAppResources().getString(R.string.article)
                    );
                }
            }
            viewHolder.titleView.setText(teaser.getTitle());
            if (viewHolder.pageView != null) {
                viewHolder.pageView.setText(
                        Application.getAppResources().getFormattedString(R.string.page, new Object[]{teaser.getPage()})
                );
            }
            if (viewHolder.imageView != null) {
                if (teaser.getImageUrl() != null && teaser.getImageUrl().length() > 0) {
                    viewHolder.imageView.setVisibility(View.VISIBLE);
                    if (viewHolder.textLayout != null) {
                        // Width 0 makes the text layout's width come from its weight: 6 here, and
                        // 10 in the no-image branch below.
                        LinearLayout.LayoutParams teaserLayoutParams = new LinearLayout.LayoutParams(
                                0, textLayoutHeight, 6.0f);
                        viewHolder.textLayout.setLayoutParams(teaserLayoutParams);
                    }
                    // Any non-null imageFit selects FIT_CENTER. Otherwise only a TopCropImageView
                    // is switched to MATRIX, and other views keep their current scale type.
                    if (teaser.getImageFit() != null) {
                        viewHolder.imageView.setScaleType(ScaleType.FIT_CENTER);
                    } else if (viewHolder.imageView instanceof TopCropImageView) {
                        viewHolder.imageView.setScaleType(ScaleType.MATRIX);
                    }
                    if (viewHolder.imageView instanceof AspectImageView) {
                        ((AspectImageView) viewHolder.imageView).setAspectRatioFromSize(teaser.getImageWidth(), teaser.getImageHeight());
                    }
                    loadImage(teaser.getImageUrl(), viewHolder.imageView);
                } else {
                    viewHolder.imageView.setVisibility(View.GONE);
                    if (viewHolder.textLayout != null) {
                        LinearLayout.LayoutParams teaserLayoutParams = new LinearLayout.LayoutParams(
                                0, textLayoutHeight, 10.0f);
                        viewHolder.textLayout.setLayoutParams(teaserLayoutParams);
                    }
                }
            }
            if (viewHolder.secondaryTextView != null) {
                viewHolder.secondaryTextView.setVisibility(View.GONE);
            }
            if (viewHolder.contentView != null) {
                String content = teaser.getContent();
                // The literal string "null" is treated like missing content.
                if (content != null && content.length() > 0 && !content.equals("null")) {
                    viewHolder.contentView.setVisibility(View.VISIBLE);
                    setHtmlText(viewHolder.contentView, content);
                } else {
                    // Clearing the tag makes any HTML task still running for this recycled view
                    // drop its result, since its token no longer matches.
                    viewHolder.contentView.setTag(null);
                    viewHolder.contentView.setVisibility(View.GONE);
                }
            }
        }
        // Runs even for a null teaser; applyReadDimming returns early in that case.
        applyReadDimming(teaser, viewHolder);
    }

    private void setClickListener(final Teaser teaser, TeaserCardViewHolder viewHolder) {
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A null teaser makes the click do nothing.
                if (teaser != null) {
                    activity.setProgressVisible(true);
                    // The database lookup runs off the main thread. catalogExists is written in
                    // doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
                    // the main thread. It is true only when the catalog exists and reports the
                    // article as accessible.
                    AsyncTask<Void, Void, Catalog> checkLocalCatalogTask = new AsyncTask<Void, Void, Catalog>() {
                        public boolean catalogExists;

                        @Override
                        protected Catalog doInBackground(Void... params) {
                            Catalog catalog = DatabaseHelper.getInstance().getCatalog(teaser.getCustomer(), teaser.getCatalogId());
                            catalogExists = catalog != null && catalog.isAccessible(teaser.getArticleRef());
                            return catalog;
                        }

                        @Override
                        protected void onPostExecute(Catalog catalog) {
                            if (catalogExists) {
                                Intent articleIntent = createArticleIntent(teaser.getCustomer(), teaser.getCatalogId(), teaser.getArticleRef());
                                activity.startActivityForResult(articleIntent, 1002);
                                activity.setProgressVisible(false);
                            } else {
                                // Without an accessible local article, the provisional item is
                                // opened at this teaser's article reference.
                                activity.openProvisional(provisionalItem, teaser.getArticleRef(), false, 0);
                            }
                        }
                    };
                    checkLocalCatalogTask.execute();
                }
            }
        });
    }


    public void applyReadDimming(Teaser teaser, TeaserCardViewHolder viewHolder) {

        // Dimming is off unless the should_dim_read_articles resource is set.
        if (teaser == null || !Application.getAppResources().getBoolean(R.bool.should_dim_read_articles)) {
            return;
        }

        boolean isTeaserRead = teaser.isRead();

        // A read teaser's views drop to alpha 0.5. Unread ones are reset to 1, so a recycled view
        // does not keep the dimming of a read teaser.
        if (viewHolder.categoryView != null) {
            viewHolder.categoryView.setAlpha(isTeaserRead ? 0.5f : 1f);
        }
        if (viewHolder.titleView != null) {
            viewHolder.titleView.setAlpha(isTeaserRead ? 0.5f : 1f);
        }
        if (viewHolder.pageView != null) {
            viewHolder.pageView.setAlpha(isTeaserRead ? 0.5f : 1f);
        }
        // The color filter changes only when the teaser has an image URL, matching bindTeaserText,
        // which hides the image otherwise.
        if (viewHolder.imageView != null && teaser.getImageUrl() != null && teaser.getImageUrl().length() > 0) {
            setDimmed(viewHolder.imageView, isTeaserRead);
        }
        if (viewHolder.contentView != null) {
            viewHolder.contentView.setAlpha(isTeaserRead ? 0.5f : 1f);
        }
    }

    public void bindTeaser(Teaser teaser, TeaserCardViewHolder viewHolder) {
        bindTeaserText(teaser, viewHolder);
        setClickListener(teaser, viewHolder);
    }

    private void setHtmlText(final TextView view, final String html) {
        // Each call tags the view with a fresh object. onPostExecute applies its result only if
        // the tag is still that object, so the newest bind wins when views are recycled.
        final Object token = new Object();
        view.setTag(token);
        // Tasks run on the shared thread pool, so several cards can parse in parallel; the token
        // check decides which result is applied.
        new AsyncTask<Void, Void, Spanned>() {
            @Override
            protected Spanned doInBackground(Void... params) {
                return Html.fromHtml(html);
            }

            @Override
            protected void onPostExecute(Spanned htmlContent) {
                if (view.getTag() != token) {
                    return;
                }
                // Longer results are cut to their first 1199 characters: a 1500-character result
                // keeps indices 0 to 1198.
                if (htmlContent.length() > 1200) {
                    htmlContent = (Spanned) htmlContent.subSequence(0, 1199);
                }
                // Parsed HTML with no characters hides the view.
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
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadImage(String url, ImageView imageView) {
        // A null image view or an empty URL loads nothing.
        if (imageView == null || url == null || url.length() <= 0) {
            return;
        }
        // Glide gets the application context, so the request is not tied to this activity's
        // lifecycle. The placeholder shows until the image cross-fades in over 400 ms.
        Glide.with(Application.getAppContext())
                .load(url)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.missing_image_landscape))
                .transition(new DrawableTransitionOptions().crossFade(400))
                .listener(GlideHelper.getRequestListener())
                .into(imageView);

    }

    private void setDimmed(ImageView imageView, boolean dim) {
        if (dim) {
            imageView.setColorFilter(getGrayFilter());
        } else {
            imageView.setColorFilter(null);
        }
    }

    private ColorMatrixColorFilter getGrayFilter() {
        if (grayFilter == null) {
            ColorMatrix colorMatrix = new ColorMatrix();
            // Saturation 0 turns the image grayscale.
            colorMatrix.setSaturation(0);
            grayFilter = new ColorMatrixColorFilter(colorMatrix);
        }
        return grayFilter;
    }

    /**
     * Builds the intent for DynamicArticleActivity. extra_type 1, the from-teaser flag and the
     * Frontpage tagging source are the same for every teaser.
     */
    final Intent createArticleIntent(String customer, int catalogId, String articleRef) {
        final Intent intent = new Intent(activity, DynamicArticleActivity.class);
        intent.putExtra("extra_customer", customer);
        intent.putExtra("extra_catalog_id", catalogId);
        intent.putExtra("extra_type", 1);
        intent.putExtra("extra_article_ref", articleRef);
        intent.putExtra("extra_from_teaser_or_library", true);
        intent.putExtra("tagging_source", "Frontpage");
        return intent;
    }

    /**
     * Takes effect at the next bindTeaser call, since category visibility is only set while
     * binding.
     */
    public void setShowCategory(boolean showCategory) {
        this.showCategory = showCategory;
    }

}
