/*
 * Holds the views of a video card: it finds the card in the item view, then finds the thumbnail,
 * title and description inside that card, once when the holder is built.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velrotor.reader.R;

public class VideoCardViewHolder extends ViewHolder {

    public final CardView contentCard;
    public final ImageView thumbnailImage;
    public final TextView titleText;
    public final TextView descriptionText;

    public VideoCardViewHolder(View itemView) {
        super(itemView);

        contentCard = this.itemView.findViewById(R.id.youtube_content_cardview);
        thumbnailImage = contentCard.findViewById(R.id.youtube_content_thumbnail);
        titleText = contentCard.findViewById(R.id.youtube_content_title);
        // findViewById returns null when the layout has no view with this id, so callers must
        // check descriptionText before using it.
        descriptionText = contentCard.findViewById(R.id.video_description_text);

    }

}
