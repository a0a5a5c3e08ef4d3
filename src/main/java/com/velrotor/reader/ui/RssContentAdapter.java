/*
 * Feeds a list of RSS items into a RecyclerView, choosing one of three card layouts per item, and
 * delegates view creation and binding to a card helper obtained from CustomClassOverrider.
 * getItemViewType picks the layout from the image size and whether an image exists,
 * onCreateViewHolder inflates that layout, and onBindViewHolder binds through the helper and
 * slides in cards further down than any animated so far. updateRssTeasers re-notifies read items
 * so their dimmed state is redrawn.
 */
package com.velrotor.reader.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.ui.kioskcontent.RssCardViewHolder;
import com.velrotor.reader.ui.rss.CustomClassOverrider;

import java.util.List;

public class RssContentAdapter extends RecyclerView.Adapter<RssCardViewHolder> {

    private final List<FullRSS> rssList;
    private final RssCardHelper cardHelper;
    /**
     * Holds the highest position animated so far; because it starts at 1, positions 0 and 1 appear
     * without animation.
     */
    private int lastAnimatedPosition = 1;
    private LayoutInflater inflater;

    public RssContentAdapter(BaseActivity activity, List<FullRSS> rssList) {
        inflater = activity.getLayoutInflater();
        // The helper comes from the factory rather than being constructed here, and it both
        // creates and binds every holder.
        cardHelper = CustomClassOverrider.instance.createRssCardHelper(activity);
        this.rssList = rssList;
    }

    @Override
    public void onBindViewHolder(RssCardViewHolder holder, final int position) {
        if (holder.cardView != null) {
            // A position past the end of the list binds a null item, and the helper then hides the
            // card.
            FullRSS rss = (holder.getItemPosition() < rssList.size())
                ? rssList.get(holder.getItemPosition())
                : null;

            cardHelper.bind(rss, rssList, null, holder, false);
        }

        // Animate cards that appear below the last animated one
        if (holder.getItemPosition() > lastAnimatedPosition) {
            final Animation animation = AnimationUtils.loadAnimation(Application.getAppContext(), R.anim.up_from_bottom);
            holder.cardView.startAnimation(animation);
            lastAnimatedPosition = holder.getItemPosition();
        }
    }

    @Override
    public int getItemCount() {
        return rssList.size();
    }

    @Override
    public int getItemViewType(int position) {
        FullRSS rssItem = rssList.get(position);

        FullRSS.ImageSize size = rssItem.getImageSize();
        // An image narrower than 1.1 times its height uses the left-image layout (type 2); for
        // example, 400x400 gives 400 < 440, so type 2. A wide image uses the top-image layout
        // (type 0), and an item without an image uses the text-only layout (type 1).
        if (size.width > 0 && size.height > 0 && size.width < (size.height * 1.1f)) {
            return 2;
        }
        else if (rssItem.getImage() != null && rssItem.getImage().length() > 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Notifies each read item's position with the item as payload. Because only the two-argument
     * onBindViewHolder is overridden, the default handling rebinds the whole card and ignores the
     * payload.
     */
    void updateRssTeasers() {
        for (int position = 0; position < getItemCount(); position++) {
            final FullRSS rssItem;
            if (position < rssList.size()) {
                rssItem = rssList.get(position);
            } else {
                rssItem = null;
            }

            if (rssItem != null && rssItem.isRead()) {
                notifyItemChanged(position, rssItem);
            }
        }
    }

    @Override
    public RssCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            View v = inflater.inflate(R.layout.rss_card_left_image, parent, false);
            return cardHelper.createViewHolder(v);
        } else if (viewType == 1) {
            View v = inflater.inflate(R.layout.rss_card_text_only, parent, false);
            return cardHelper.createViewHolder(v);
        } else {
            View v = inflater.inflate(R.layout.rss_card_top_image, parent, false);
            return cardHelper.createViewHolder(v);
        }
    }
}
