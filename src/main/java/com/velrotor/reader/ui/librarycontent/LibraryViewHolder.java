/*
 * Holds the views of one library card together with the identity of the catalog it currently
 * shows. The adapter sets customerId and catalogId on each bind, and its async tasks compare
 * catalogId to skip results meant for an earlier catalog. The task fields are kept so
 * onViewRecycled can cancel unfinished work, and isDownloading decides which icon
 * updateDownloadIcon shows.
 */
package com.velrotor.reader.ui.librarycontent;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.L;

public class LibraryViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = LibraryViewHolder.class.getSimpleName();
    protected String customerId;
    protected int catalogId;
    /**
     * Changed through setDownloading or flipped by the adapter's toggle; the icon follows only
     * when updateDownloadIcon runs.
     */
    protected boolean isDownloading = false;
    protected RelativeLayout downloadProgressContainer;
    protected ProgressBar downloadProgressBar;
    protected LinearLayout imageButtonContainer;
    protected ProgressBar progressBar;
    /**
     * Kept to be cancelled when the holder is recycled.
     */
    protected AsyncTask<Void, Void, Integer> pageCountTask;
    protected AsyncTask<Void, Void, String> coverLoadTask;
    protected ImageButton autoDeleteButton;
    protected ImageButton downloadToggleButton;
    protected TextView titleView;
    protected TextView dateView;
    public FrameLayout frontPageOverlay;
    protected FrameLayout selectedOverlay;
    protected ViewStub selectedStub;

    public LibraryViewHolder(View view) {
        super(view);
        autoDeleteButton = view.findViewById(R.id.library_auto_delete_prevention);
        downloadToggleButton = view.findViewById(R.id.library_toggle_download_status);
        downloadProgressBar = view.findViewById(R.id.library_download_progress_bar);
        downloadProgressContainer = view.findViewById(R.id.library_download_progress_container);
        imageButtonContainer = view.findViewById(R.id.library_image_button_container);
        selectedStub = view.findViewById(R.id.stub_library_selected_drawable_for_delete);

        titleView = view.findViewById(R.id.library_item_title);
        dateView = view.findViewById(R.id.library_item_date);
        frontPageOverlay = (FrameLayout) view.findViewById(R.id.library_item_frontpage_feedback_overlay);
        selectedOverlay = view.findViewById(R.id.overlay_for_displaying_selected_to_delete);
    }

    public int getCatalogId() {
        return catalogId;
    }

    /**
     * Pause is shown while downloading, resume otherwise.
     */
    public void updateDownloadIcon() {
        if (isDownloading) {
            downloadToggleButton.setImageResource(R.drawable.ic_pause_library);
        } else {
            downloadToggleButton.setImageResource(R.drawable.ic_resume_library);
        }
    }

    public void setDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    public void setDownloadProgressVisible(boolean show) {
        downloadProgressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the progress container once downloaded equals total, e.g. 40 of 40; nothing happens if
     * this layout has no progress bar.
     */
    public void setDownloadProgress(int downloaded, int total) {
        if(downloadProgressBar != null) {
            L.debug(TAG, "Setting progress " + downloaded + " with total " + total + " for catalog" + getCatalogId());
            downloadProgressBar.setMax(total);
            downloadProgressBar.setProgress(downloaded);
            if(downloaded == total) {
                L.debug(TAG, "Removing download progress bar");
                setDownloadProgressVisible(false);
            }
        }

    }
}
