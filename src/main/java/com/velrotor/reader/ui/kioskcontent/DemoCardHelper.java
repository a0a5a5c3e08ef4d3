/*
 * Fills and wires the demo-issue card that offers a download of one provisional item. bind stores
 * the item, the callback and a fresh Handler in fields, attaches listeners that read those fields,
 * then calls populate to set the texts, the accent-based colours and the cover image. A tap on the
 * card or on the open button records a preference flag, shows progress, opens the download dialog
 * and, one second later, asks the callback to remove the card. Because this state lives in fields,
 * binding another holder with the same helper changes what the earlier card's listeners use.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.graphics.ColorFilter;
import android.os.Handler;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

public class DemoCardHelper {

    private BaseActivity activity;
    private ProvisionalKt.ProvisionalItem provisionalItem;
    private Handler handler;
    private RemoveDemoCallback callback;

    public DemoCardHelper(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Text and button colours follow the darkness of theme_accent_1 itself. The download icon and
     * its label follow the scaled accent used for the image scrim, so the two choices can differ
     * under the same theme.
     */
    private void applyColors(DemoCardViewHolder holder) {
        final VolatileResources r = Application.getVolatileResources();
        int textColorWhite = r.getColor(R.color.White);
        int textColorBlack = r.getColor(R.color.Black);
        int onBackgroundGuessColor = UIHelper.isDarkColor(r.getColor(R.color.theme_accent_1)) ? textColorWhite : textColorBlack;

        // Set text colours that work on the accent colour
        holder.cardText.setTextColor(onBackgroundGuessColor);
        holder.openButton.setTextColor(onBackgroundGuessColor);
        holder.closeButton.setTextColor(onBackgroundGuessColor);

        // Set image scrim based on the accent colour
        int theme_accent_1_scaled = UIHelper.scaleBackgroundColor(r.getColor(R.color.theme_accent_1));
        ColorFilter filter = UIHelper.createScrimColorFilter(theme_accent_1_scaled, 0.25f, 0.20f);
        // The scrim filter darkens or tints the cover, so the icon and label drawn over it are
        // chosen against the scaled colour below.
        holder.image.setColorFilter(filter);

        // If the image scrim is dark set some other colours
        if (UIHelper.isDarkColor(theme_accent_1_scaled)) {
            holder.downloadIcon.setImageResource(R.drawable.ic_file_download_white_24dp);
            holder.downloadText.setTextColor(textColorWhite);
        }
        else {
            holder.downloadIcon.setImageResource(R.drawable.ic_file_download_black_24dp);
            holder.downloadText.setTextColor(textColorBlack);
        }
    }

    public void bind(DemoCardViewHolder holder, RemoveDemoCallback callback, ProvisionalKt.ProvisionalItem provisional) {
        provisionalItem = provisional;
        // Handler() binds to the calling thread's looper, which is the main thread when bind is
        // called from an adapter. The delayed removal below is posted there.
        handler = new Handler();
        this.callback = callback;

        // A null item skips sizing here, and populate skips all content. The card then keeps its
        // layout defaults, while the listeners are still attached.
        if (provisionalItem != null) {
            holder.image.setAspectRatioFromSize(provisionalItem.getLargestFrontPage().getWidth(), provisionalItem.getLargestFrontPage().getHeight());
        }

        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the field at click time, so the callback from the latest bind is used.
                DemoCardHelper.this.callback.removeDemoFromAdapter();
            }
        });

        holder.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The open button reuses the card's listener, so both buttons run the same
                // download steps.
                holder.cardView.callOnClick();
            }
        });
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set that the demo card has opened at least once
                ReaderPreferenceUtilities.putBoolean("has_demo_catalog_been_downloaded", true);

                activity.setProgressVisible(true);

                // The last argument is 1 here, while the front-page cards pass 0.
                activity.showDownloadDialog(provisionalItem, null, false, 1);

                // Remove the card after a short delay if it is still shown
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (DemoCardHelper.this.callback != null) {
                            DemoCardHelper.this.callback.removeDemoFromAdapter();
                        }
                    }
                }, 1000);
            }
        });
        populate(holder);
    }

    /**
     * Loads through Glide tied to the activity, so the cover request follows that activity's
     * lifecycle.
     */
    private void populate(DemoCardViewHolder mViewHolder) {
        // Avoiding possible NPE.
        if (provisionalItem != null) {
            // Set texts
            String myPublicationsTitle = ResourcesUtilities.getString(R.string.navdrawer_item_my_publications);
            // The demo_card_text format receives the item's title without its date and the
            // navdrawer_item_my_publications string, in that order.
            mViewHolder.cardText.setText(Application.getVolatileResources().getFormattedString(R.string.demo_card_text, provisionalItem.getTitleWithNoDate(), myPublicationsTitle));
            mViewHolder.downloadText.setText(Application.getVolatileResources().getString(R.string.title_demo_card));
            mViewHolder.closeButton.setText(Application.getVolatileResources().getString(R.string.demo_card_got_it));
            mViewHolder.openButton.setText(Application.getVolatileResources().getString(R.string.open));

            applyColors(mViewHolder);

            // Cover URL and aspect ratio
            mViewHolder.image.setAspectRatioFromSize(provisionalItem.getLargestFrontPage().getWidth(), provisionalItem.getLargestFrontPage().getHeight());

            Glide.with(activity)
                    .load(provisionalItem.getCoverImageUrl())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.card_front_page_placeholder))
                    .into(mViewHolder.image);
        }
    }

    public interface RemoveDemoCallback {
        void removeDemoFromAdapter();
    }
}
