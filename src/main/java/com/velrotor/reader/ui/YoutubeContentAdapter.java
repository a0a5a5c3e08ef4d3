/*
 * Shows a list of video entries as cards in a RecyclerView. The first position uses a header
 * layout that also shows a shortened description, and every other position uses the regular card
 * layout without it. Each card loads its thumbnail with Glide. When tapped, a card opens
 * YoutubeDialogActivity for its video, with a shared-element transition on Lollipop and later.
 */
package com.velrotor.reader.ui;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.view.AspectImageView;

import java.util.ArrayList;

public class YoutubeContentAdapter extends RecyclerView.Adapter<YoutubeContentAdapter.YoutubeViewHolder> {

    private BaseActivity activity;
    /**
     * The constructor replaces this with the caller's list itself, not a copy.
     */
    private ArrayList<YoutubeContentItem> items = new ArrayList<YoutubeContentItem>();

    /**
     * Looks up the views of both layouts by the same ids. The description view is only written for
     * the header at position 0.
     */
    public class YoutubeViewHolder extends RecyclerView.ViewHolder  {
        private TextView titleView;
        private TextView descriptionView;
        private ImageView thumbnailView;
        private CardView cardView;

        public YoutubeViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.youtube_content_title);
            descriptionView = (TextView) view.findViewById(R.id.youtube_content_description);
            thumbnailView = (ImageView) view.findViewById(R.id.youtube_content_thumbnail);
            cardView = (CardView) view.findViewById(R.id.youtube_content_cardview);
        }
    }

    public YoutubeContentAdapter(
            BaseActivity activity,
            ArrayList<YoutubeContentItem> items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The view type check repeats getItemViewType, so only position 0 gets a description.
     */
    @Override
    public void onBindViewHolder(YoutubeViewHolder holder, int position) {
        YoutubeContentItem item = items.get(position);
        if (this.getItemViewType(position) == 0){
            bindItem(item, holder);
            // Nine line breaks are set first. setLimitedText then replaces them with the real
            // text, or hides the view when the description is empty.
            holder.descriptionView.setText("\n\n\n\n\n\n\n\n\n");
            setLimitedText(holder.descriptionView, item.getDescription());
        } else {
            bindItem(item, holder);
        }
    }

    /**
     * viewType 0 comes only from position 0 and inflates the header layout.
     */
    @Override
    public YoutubeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == 0) {
            itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.youtube_content_header_placeholder, parent, false);
        } else {
            itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.youtube_content_placeholder, parent, false);
        }

        return new YoutubeViewHolder(itemView);
    }

    /**
     * Binds the title, thumbnail and click action that both layouts share.
     */
    private void bindItem(final YoutubeContentItem item, final YoutubeViewHolder holder) {
        holder.titleView.setText(item.getTitle());

        if (holder.thumbnailView instanceof AspectImageView) {
            // Items without positive sizes fall back to a 16:9 ratio, so the view has a shape
            // before the image loads. The parsed default size is -1.
            if (item.getVideoImageWidth() > 0 && item.getVideoImageHeight() > 0) {
                ((AspectImageView) holder.thumbnailView).setAspectRatioFromSize(item.getVideoImageWidth(), item.getVideoImageHeight());
            } else {
                ((AspectImageView) holder.thumbnailView).setAspectRatioFromSize(16, 9);
            }
        }
        Glide
                .with(activity)
                .load(item.getThumbnailUrl())
                .transition(new DrawableTransitionOptions().crossFade(400))
                .into(holder.thumbnailView);

        // The listener is set again on each bind, so a recycled card opens the video of the item
        // currently bound to it.
        holder.cardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent youtubeIntent = new Intent();
                youtubeIntent.setClass(activity, YoutubeDialogActivity.class);
                youtubeIntent.putExtra("YOUTUBE_VIDEO_ID_DIALOG", item.getVideoId());

                // Starting with Build.VERSION_CODES.LOLLIPOP we can use a transition or crossfade animation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The transition name is set just before the start, so
                    // makeSceneTransitionAnimation has a name to pair the card with.
                    holder.cardView.setTransitionName(Application.getVolatileResources().getString(R.string.youtube_transition_name));
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
                            activity,
                            holder.cardView,
                            holder.cardView.getTransitionName());
                    activity.startActivity(youtubeIntent, options.toBundle());
                } else {
                    activity.startActivity(youtubeIntent);
                }
            }
        });
    }

    /**
     * Cuts descriptions over 400 characters to substring(0, 399), so a 500-character text keeps
     * 399 characters. Exceptions from setText are ignored.
     */
    private void setLimitedText(TextView descriptionTextView, String description) {
        int descriptionMaxLength = 400;
        if (description.length() > descriptionMaxLength) {
            description = description.substring(0, descriptionMaxLength-1);
        }

        if (description.length() > 0) {
            descriptionTextView.setVisibility(View.VISIBLE);
            try {
                descriptionTextView.setText(description);
            } catch (Exception e) {
            }
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Two view types: 0 for the first position and 1 for all others.
     */
    @Override
    public int getItemViewType(int position){
        if (position == 0) return 0;
        return 1;
    }

}
