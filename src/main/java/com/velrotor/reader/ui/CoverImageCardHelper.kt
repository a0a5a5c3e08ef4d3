/*
 * Fills a CoverImageCardViewHolder from a teaser plus an optional provisional item's front page,
 * then wires its clicks. bind fills the views before attaching listeners. A card click checks on
 * the IO dispatcher whether the teaser's catalog exists and allows the article. If it does,
 * DynamicArticleActivity opens directly; otherwise control passes to the activity's
 * openProvisional. A front page image click is handled by FrontPageCardHelper.CoverClickListener.
 */
package com.velrotor.reader.ui

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.velrotor.reader.Application
import com.velrotor.reader.BaseActivity
import com.velrotor.reader.DynamicArticleActivity
import com.velrotor.reader.R
import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.model.ProvisionalSectionFrontPage
import com.velrotor.reader.base.model.Teaser
import com.velrotor.reader.base.utils.DateHelper
import com.velrotor.reader.base.utils.StringHelper
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.ui.kioskcontent.CoverImageCardViewHolder
import com.velrotor.reader.ui.kioskcontent.FrontPageCardHelper
import com.velrotor.reader.view.AspectImageView
import com.velrotor.reader.view.TopCropImageView
import com.velrotor.reader.view.images.GlideHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Helper that configures the cover-image card shown in the kiosk.
 */
class CoverImageCardHelper(
    private val activity: BaseActivity,
    private val provisional: ProvisionalKt.ProvisionalItem?
) {

    private fun setupOnClickListeners(
        teaser: Teaser,
        holder: CoverImageCardViewHolder
    ) {
        // Progress is shown before the lookup but hidden here only on the direct-open branch; the
        // openProvisional branch leaves it as is.
        holder.rootLayout.setOnClickListener {
            activity.setProgressVisible(true)
            // Launched on Main so the activity calls after the lookup run on the UI thread.
            GlobalScope.launch(Dispatchers.Main) {
                // Look up the catalog away from the UI dispatcher
                val catalogReady = withContext(Dispatchers.IO) {
                    // A missing catalog counts the same as an inaccessible article.
                    val catalog = DatabaseHelper.getInstance().getCatalog(teaser.customer, teaser.catalogId)
                    catalog != null && catalog.isAccessible(teaser.articleRef)
                }
                if (catalogReady) {
                    val articleIntent = createArticleIntent(teaser.customer, teaser.catalogId, teaser.articleRef)
                    // Results come back to the activity under request code 1002.
                    activity.startActivityForResult(articleIntent, 1002)
                    activity.setProgressVisible(false)
                } else {
                    // Passes the card's provisional, which may be null.
                    activity.openProvisional(provisional, teaser.articleRef, true, 0)
                }
            }
        }

        holder.frontPageImage.setOnClickListener(
            FrontPageCardHelper.CoverClickListener(activity, provisional, null)
        )
    }
    /**
     * setOnClickListener replaces earlier listeners, so a recycled holder ends up with this
     * teaser's handlers.
     */
    fun bind(teaser: Teaser, holder: CoverImageCardViewHolder) {
        bindTeaser(teaser, holder)
        setupOnClickListeners(teaser, holder)
    }

    private fun bindTeaser(teaser: Teaser, holder: CoverImageCardViewHolder) {
        val date = DateHelper.formatDate(
            teaser.published,
            Application.getVolatileResources().getString(R.string.kiosk_date)
        )
        // The published time is formatted with the kiosk_date resource pattern.
        holder.date.text = StringHelper.toDisplayText(date)

        // INVISIBLE keeps the title's layout space on days other than today.
        holder.title.visibility = if (DateHelper.getToday() == teaser.date) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        holder.headline.text = teaser.title

        // Set image for teaser
        if (teaser.imageUrl != null) {
            holder.image.visibility = View.VISIBLE
            // Without imageFit, only a TopCropImageView gets MATRIX; other views keep their
            // earlier scale type, which a recycled holder may carry over.
            if (teaser.imageFit != null) {
                holder.image.scaleType = ImageView.ScaleType.FIT_CENTER
            } else if (holder.image is TopCropImageView) {
                holder.image.scaleType = ImageView.ScaleType.MATRIX
            }
            // The ratio is set from the teaser's size before loading, so the view is sized before
            // the image arrives.
            if (holder.image is AspectImageView) {
                (holder.image as AspectImageView).setAspectRatioFromSize(teaser.imageWidth, teaser.imageHeight)
            }
            loadImage(teaser.imageUrl, holder.image)
        } else {
            // GONE collapses the image space entirely.
            holder.image.visibility = View.GONE
        }

        // Set image for provisional cover image
        if (provisional != null) {
            // A missing largest front page passes 0 for both width and height.
            holder.frontPageImage.setAspectRatioFromSize(
                    provisional.largestFrontPage?.width ?: 0,
                    provisional.largestFrontPage?.height ?: 0
            )

            // With more than one front page, the second one's highest-resolution image is
            // preferred, and that entry is cast to ProvisionalSectionFrontPage. Otherwise, or if
            // it has no url, coverImageUrl is used.
            val imagePath = if (provisional.frontPages.size > 1) {
                (provisional.frontPages[1] as ProvisionalSectionFrontPage)
                        .findImageWithHighestResolution()
                        ?.url
            } else {
                null
            }

            // Int.MIN_VALUE is Glide's original-size value, so the cover is not downscaled to the
            // view. The load uses the application context, a placeholder, high priority and a 400
            // ms crossfade.
            Glide.with(Application.getAppContext())
                    .load(imagePath ?: provisional.coverImageUrl)
                    .apply(
                            RequestOptions()
                                    .placeholder(R.drawable.card_front_page_placeholder)
                                    .override(Int.MIN_VALUE, Int.MIN_VALUE)
                                    .priority(Priority.HIGH)
                    )
                    .transition(DrawableTransitionOptions().crossFade(400))
                    .listener(GlideHelper.getDefault())
                    .into(holder.frontPageImage)
        }
    }

    private fun loadImage(url: String?, view: ImageView) {
        // A null or empty url skips loading, so the view keeps whatever it showed before.
        if (!url.isNullOrEmpty()) {
            Glide.with(Application.getAppContext()).load(url).into(view)
        }
    }

    private fun createArticleIntent(customer: String?, catalogId: Int, articleRef: String?): Intent {
        // The extras mark the article as opened from a teaser and tag the source as "Frontpage".
        return Intent(activity, DynamicArticleActivity::class.java).apply {
            putExtra("extra_customer", customer)
            putExtra("extra_catalog_id", catalogId)
            putExtra("extra_type", 1)
            putExtra("extra_article_ref", articleRef)
            putExtra("extra_from_teaser_or_library", true)
            putExtra("extra_reorder_article_to_front", true)
            putExtra("tagging_source", "Frontpage")
        }
    }
}
