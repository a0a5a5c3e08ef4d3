/*
 * Fills a video card from a YoutubeContentItem: the title, an optional description, a thumbnail
 * sized to the item's aspect ratio and loaded with Glide, and a click handler. A click opens
 * YoutubeDialogActivity with the video id, using a shared-element transition from the card where
 * the platform supports one.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.ui.YoutubeDialogActivity;
import com.velrotor.reader.view.AspectImageView;

@SuppressWarnings("WeakerAccess")
public class YouTubeCardHelper {

    private BaseActivity activity;

    public YouTubeCardHelper(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Each call sets the description's visibility in both branches and replaces the click
     * listener, so nothing from an earlier bind on the same holder remains.
     */
    public void bind(final YoutubeContentItem item, final VideoCardViewHolder holder) {
        holder.titleText.setText(item.getTitle());
        // description may not be in layout
        if (holder.descriptionText != null) {
            String desc = item.getDescription();
            // A null or empty description hides the view with GONE, which also removes the space
            // it takes.
            if (desc != null && desc.length() > 0) {
                holder.descriptionText.setText(desc);
                holder.descriptionText.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionText.setVisibility(View.GONE);
            }
        }

        // use the item's image size for the aspect ratio when known, else 16:9
        if (holder.thumbnailImage instanceof AspectImageView) {
            // Example: a 480 by 360 image gives 4:3, while a zero width or height falls back to
            // 16:9.
            if (item.getVideoImageWidth() > 0 && item.getVideoImageHeight() > 0) {
                ((AspectImageView) holder.thumbnailImage).setAspectRatioFromSize(item.getVideoImageWidth(), item.getVideoImageHeight());
            } else {
                ((AspectImageView) holder.thumbnailImage).setAspectRatioFromSize(16, 9);
            }
        }
        // Glide is given the application context, so the load isn't tied to the activity's
        // lifecycle, and the image cross-fades in over 400 ms.
        Glide.with(Application.getAppContext()).load(item.getThumbnailUrl()).transition(new DrawableTransitionOptions().crossFade(400)).into(holder.thumbnailImage);

        holder.contentCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(activity, YoutubeDialogActivity.class);
                intent.putExtra("YOUTUBE_VIDEO_ID_DIALOG", item.getVideoId());

                // On Lollipop and newer the card gets the shared transition name just before
                // launch so it can animate into the dialog, while older versions start the
                // activity without a transition.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.contentCard.setTransitionName(Application.getVolatileResources().getString(R.string.youtube_transition_name));
                    final ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity, holder.contentCard, holder
                            .contentCard
                            .getTransitionName());
                    activity.startActivity(intent, options.toBundle());
                } else {
                    activity.startActivity(intent);
                }
            }
        });

    }

}
