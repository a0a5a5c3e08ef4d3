/*
 * Feeds a RecyclerView grid of issue cards, with an optional demo card after the first issue and
 * an optional loading footer as the last row. toItemIndex maps row positions to list indexes by
 * skipping the header rows and the demo slot. getItemViewType picks one of five numeric view
 * types, which onCreateViewHolder and onBindViewHolder both switch on. Removing the demo card
 * records a preference that the pager adapter checks before offering the demo again.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.VolatileResources;

import java.util.ArrayList;

public class KioskGridAdapter extends RecyclerView.Adapter<ViewHolder> implements DemoCardHelper.RemoveDemoCallback {


    protected BaseActivity activity;
    protected final VolatileResources resources;
    protected ArrayList<ProvisionalKt.ProvisionalItem> items = new ArrayList<ProvisionalKt.ProvisionalItem>();
    protected ProvisionalKt.ProvisionalItem demoItem;
    /**
     * Leading rows not taken from items. This class leaves it at 0, but every position mapping
     * subtracts it.
     */
    protected int headerCount = 0;
    protected boolean isLoadingMore = false;
    protected final boolean showSections;
    protected final boolean hasLoadingItem;
    /**
     * Created on the constructing thread, so posted work runs on that thread's looper.
     */
    private final Handler handler;

    public KioskGridAdapter(BaseActivity activity, ArrayList<ProvisionalKt.ProvisionalItem> items, ProvisionalKt.ProvisionalItem demoItem, boolean showSections, boolean hasLoadingItem) {
        this.activity = activity;
        resources = Application.getVolatileResources();
        this.items = items;
        this.demoItem = demoItem;
        this.showSections = showSections;
        this.hasLoadingItem = hasLoadingItem;
        handler = new Handler();
    }

    public void setLoadingMore(boolean isLoading) {
        this.isLoadingMore = isLoading;

        // The refresh is posted instead of run directly, so it happens on a later turn of the
        // handler's looper. It targets the last position, which is the footer when hasLoadingItem
        // is set.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(getItemCount() - 1);
            }
        });
    }

    /**
     * Returns type 5 for issues built from titles, 4 for issues with several front pages when
     * sections are shown, and 1 otherwise; the titles check wins over sections.
     */
    protected int getItemType(int position) {
        final ProvisionalKt.ProvisionalItem item = items.get(toItemIndex(position));

        if (item.isFromTitles()) {
            return 5;
        }

        if (showSections && item.getFrontPages().size() > 1) {
            return 4;
        }

        return 1;
    }

    protected int toItemIndex(int position) {
        // With a demo card, positions after the demo slot shift back by one. With headerCount 0,
        // position 0 is item 0, position 1 is the demo, and position 2 is item 1.
        int index = demoItem != null && position > (headerCount + 1) ? position - 1 : position;
        return index - headerCount;
    }

    @Override
    public int getItemCount() {
        return headerCount + items.size() + (hasLoadingItem ? 1 : 0) + (demoItem != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The demo takes the slot after the first item, or the first slot when items is empty. It
        // is checked before the footer, so with no items plus both extras, position 0 is the demo
        // and position 1 the footer.
        if (demoItem != null && position == (headerCount + (items.isEmpty() ? 0 : 1))) {
            return 3;
        }
        if (hasLoadingItem && position >= getItemCount() - 1) {
            return 2;
        }
        return getItemType(position);
    }

    @Override
    public void removeDemoFromAdapter() {
        // The relayout requested here happens after demoItem is already null, so the demo row
        // disappears. The stored preference stops the pager adapter from offering the demo again.
        notifyDataSetChanged();
        demoItem = null;
        ReaderPreferenceUtilities.putBoolean("has_demo_catalog_been_downloaded", true);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        switch (getItemViewType(position)) {
            case 5:
            // Types 5 and 1 differ only in the layout chosen in onCreateViewHolder; both bind the
            // plain front-page card.
            case 1: {
                int pos = toItemIndex(position);
                ProvisionalKt.ProvisionalItem item = items.get(pos);
                FrontPageCardHelper frontPageHelper = new FrontPageCardHelper(activity, item);
                frontPageHelper.bind((FrontPageCardViewHolder) holder, false);
                break;
            }
            case 4: {
                int pos = toItemIndex(position);
                ProvisionalKt.ProvisionalItem item = items.get(pos);
                FrontPageCardHelper frontPageHelper = new FrontPageCardHelper(activity, item);
                frontPageHelper.bind((FrontPageCardViewHolder) holder, false);
                SectionsCardHelper sectionHelper = new SectionsCardHelper(activity, item);
                sectionHelper.bindFrontPages((FrontPageCardViewHolder) holder);
                break;
            }
            case 2: {
                LoadingMoreViewHolder loadingMoreViewHolder = (LoadingMoreViewHolder) holder;
                // The footer row exists whenever hasLoadingItem is set; only its loadingMore
                // view's visibility follows isLoadingMore.
                loadingMoreViewHolder.loadingMore.setVisibility(this.isLoadingMore == true ? View.VISIBLE : View.GONE);
                break;
            }
            case 3: {
                DemoCardHelper demoCardHelper = new DemoCardHelper(activity);
                demoCardHelper.bind((DemoCardViewHolder) holder, this, demoItem);
                break;
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        Application.setVolatileResources(Application.getVolatileResources());
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {

            case 1: {
                int res = R.layout.kiosk_frontpage_with_text_item_frontpage_only;
                view = inflater.inflate(res, parent, false);
                return new FrontPageCardViewHolder(view);
            }
            case 3: {
                view = inflater.inflate(R.layout.demo_issue_card, parent, false);
                return new DemoCardViewHolder(view);
            }
            case 4: {
                view = inflater.inflate(R.layout.kiosk_frontpage_with_text_item_frontpage_and_sections, parent, false);
                return new FrontPageCardViewHolder(view);
            }
            case 5: {
                int res = R.layout.kiosk_frontpage_title;
                view = inflater.inflate(res, parent, false);
                return new FrontPageCardViewHolder(view);
            }
            case 2: {
                view = inflater.inflate(R.layout.kiosk_loading_more_item, parent, false);
                return new LoadingMoreViewHolder(view);
            }
            // Any unknown view type falls back to the loading footer layout and holder.
            default: {
                int res = R.layout.kiosk_loading_more_item;
                view = inflater.inflate(res, parent, false);
                return new LoadingMoreViewHolder(view);
            }
        }
    }
}
