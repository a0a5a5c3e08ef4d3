/*
 * Fills a card's horizontal strip with section front-page images of one publication item.
 * bindFrontPages sets the layout manager and a one-time divider, then attaches a SectionsAdapter
 * over the item's front pages. Each image is drawn at its highest resolution and opens that page
 * when tapped. The tap looks up the item's catalog in the database on a background task. If the
 * catalog is complete, the page opens in SpreadActivity; otherwise the page number goes to the
 * activity's openProvisional.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.base.model.ProvisionalImage;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.model.ProvisionalSectionFrontPage;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.android.SystemUtil;
import com.velrotor.reader.view.AspectImageView;
import com.velrotor.reader.view.DividerItemDecoration;

import java.util.List;

public class SectionsCardHelper {

    BaseActivity activity;

    ProvisionalKt.ProvisionalItem item;
    private LinearLayoutManager layoutManager;

    public SectionsCardHelper(BaseActivity activeActivity, ProvisionalKt.ProvisionalItem item) {
        this.activity = activeActivity;
        this.item = item;
    }

    public void bindFrontPages(FrontPageCardViewHolder holder) {
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        holder.sectionsRecycler.setLayoutManager(layoutManager);
        // The divider is added only while none exists, so rebinding a reused holder does not stack
        // dividers.
        if (holder.sectionsRecycler.getItemDecorationCount() == 0) {
            holder.sectionsRecycler.addItemDecoration(new DividerItemDecoration(Application.getAppContext(), LinearLayoutManager.HORIZONTAL));
        }
        holder.sectionsRecycler.setAdapter(new SectionsAdapter(item.getFrontPages()));
    }

    /**
     * Inner class that uses the outer activity and item when a page is tapped.
     */
    class SectionsAdapter extends RecyclerView.Adapter<SectionsAdapter.ViewHolder> {

        private final List<ProvisionalSectionFrontPage> pages;

        class ViewHolder extends RecyclerView.ViewHolder {
            public AspectImageView image;

            public ViewHolder(View itemView) {
                super(itemView);
                image = (AspectImageView) itemView.findViewById(R.id.front_page_image);
            }
        }

        public SectionsAdapter(List<ProvisionalSectionFrontPage> pages) {
            this.pages = pages;
            // Stable ids come from page numbers, which must be unique within the list for
            // RecyclerView to match rows.
            setHasStableIds(true);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final ProvisionalSectionFrontPage page = pages.get(position);
            // A page without an image gets no aspect ratio, picture or click handler; the reused
            // view keeps whatever it held before.
            ProvisionalImage image = page.findImageWithHighestResolution();
            if (image != null) {
                holder.image.setAspectRatioFromSize(image.getWidth(), image.getHeight());
                Glide.with(Application.getAppContext()).load(image.getUrl()).into(holder.image);

                // A single front page drops the image padding so it fills the strip.
                if (pages.size() == 1) {
                    holder.image.setPadding(0, 0, 0, 0);
                }

                holder.image.setOnClickListener(createClickListener(page));
            }
        }


        @Override
        public int getItemCount() {
            return pages.size();
        }

        @Override
        public long getItemId(int position) {
            return pages.get(position).getPageNumber();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_overview_image_layout, parent, false);
            return new ViewHolder(view);
        }


        private View.OnClickListener createClickListener(final ProvisionalSectionFrontPage page) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The null check guards the page that the listener captured at bind time.
                    if (page == null) {
                        return;
                    }

                    // Progress is shown before the database lookup starts in the background.
                    activity.setProgressVisible(true);
                    new AsyncTask<Void, Void, Catalog>() {

                        public boolean complete = false;

                        @Override
                        protected Catalog doInBackground(Void... voids) {
                            // The catalog lookup runs in doInBackground, off the main thread. Its
                            // completeness is stored in complete so onPostExecute can read it on
                            // the main thread.
                            Catalog catalog = DatabaseHelper.getInstance().getCatalog(item.getCustomer(), item.getCatalog());
                            complete = catalog != null && catalog.isComplete();
                            if (catalog != null && complete) {
                            }
                            return catalog;
                        }

                        @Override
                        protected void onPostExecute(Catalog catalog) {
                            // Only a catalog that exists and is complete opens directly; a missing
                            // or incomplete one goes to openProvisional.
                            if (complete) {
                                Intent intent = new Intent(activity, SpreadActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.putExtra("com.velrotor.reader.catalog", catalog);
                                intent.putExtra("com.velrotor.reader.provisional", item);
                                // The page number is passed so SpreadActivity starts on the tapped
                                // section.
                                intent.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", page.getPageNumber());
                                activity.startActivity(intent);

                                // Whether this activity also closes depends on
                                // SystemUtil.shouldFinishActivity.
                                if (SystemUtil.shouldFinishActivity()) {
                                    activity.finish();
                                }
                            } else {
                                activity.openProvisional(item, null, false, page.getPageNumber());
                            }

                        }
                    }.execute();

                }
            };
        }
    }

}
