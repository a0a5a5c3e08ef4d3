/*
 * Shows a library of catalogs as RecyclerView cards and handles selecting, deleting, downloading
 * and auto-delete locking for each card. The view type of each position depends on whether
 * topStoryCovers has an entry for that catalog and on the shape of its image. Binding a card
 * starts background AsyncTasks that load the thumbnail and count missing pages. Before applying a
 * result, each task checks that the holder still shows the same catalog, and recycling a holder
 * cancels its unfinished tasks. Selection state lives in selectedPositions and selectionMode, and
 * changes are reported through the callback, which must be set with setCallBack before any
 * selection or click handling runs.
 */
package com.velrotor.reader.ui.librarycontent;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.DateHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.LibraryCoverImageCardHelper;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.view.AspectImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LibraryItemAdapter extends RecyclerView.Adapter<LibraryViewHolder> {

    /**
     * Log tag passed with errors caught in downloadIfNeeded.
     */
    private final static String TAG = LibraryItemAdapter.class.getSimpleName();
    /**
     * Backing list that deleteSelected removes entries from, so the caller's list shrinks too.
     */
    protected final List<Catalog> catalogs;
    /**
     * Keyed by catalog ID; when it is null or empty every card uses the plain front page layout.
     */
    protected final HashMap<Long, TopStoryCoverData> topStoryCovers;
    protected Storage storage;
    /**
     * Holds adapter positions, not catalog IDs, so the entries only stay meaningful while the list
     * order is unchanged.
     */
    protected ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * While true, taps toggle selection instead of opening a catalog.
     */
    private boolean selectionMode;
    protected LibraryCallBackInterface callBack;
    /**
     * Written by downloadIfNeeded on a background thread and read, then cleared, by the download
     * toggle's onPostExecute.
     */
    String errorMessage;

    /**
     * Lets the hosting screen react to opening, mode changes and removals; the adapter calls it
     * without a null check.
     */
    public interface LibraryCallBackInterface {
        void onCoverClicked(Catalog catalog, ImageView frontPageImage);
        void setState(LibraryActivity.StateOfLibrary state);
        void onSelectionCleared();
        void onCatalogOpened(Catalog catalog, String editionId);
        void onCatalogsRemoved(ArrayList<Catalog> catalogs);
    }

    /**
     * The selected list is kept by reference, not copied, and a non-empty list starts the adapter
     * already in selection mode.
     */
    public LibraryItemAdapter(List<Catalog> catalogs, HashMap<Long, TopStoryCoverData> topStoryCovers,
                           ArrayList<Integer> selectedPositions) {
        this.catalogs = catalogs;
        this.topStoryCovers = topStoryCovers;
        this.storage = Storage.getInstance();
        this.selectedPositions = selectedPositions;
        this.selectionMode = selectedPositions.size() > 0;
        // Stable IDs come from getItemId, which lets RecyclerView keep track of a card across data
        // changes.
        setHasStableIds(true);
    }

    /**
     * cancel(false) does not interrupt running work, so each task's onPostExecute also checks
     * isCancelled() and the holder's catalogId before it touches the views.
     */
    @Override
    public void onViewRecycled(LibraryViewHolder holder) {
        if (holder.coverLoadTask != null &&
                holder.coverLoadTask.getStatus() != AsyncTask.Status.FINISHED && !holder.coverLoadTask.isCancelled()) {
            holder.coverLoadTask.cancel(false);
        }
        if (holder.pageCountTask != null &&
                holder.pageCountTask.getStatus() != AsyncTask.Status.FINISHED && !holder.pageCountTask.isCancelled()) {
            holder.pageCountTask.cancel(false);
        }
    }

    /**
     * A long press only starts selection mode and selects this card; once already in selection
     * mode it does nothing, but it still consumes the event.
     */
    void setupLongClick(final LibraryViewHolder holder) {
        holder.frontPageOverlay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(!selectionMode) {
                    enterDeleteMode(false);
                    toggleSelection(holder);
                }

                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return catalogs.size();
    }

    /**
     * Mixes the catalog number with the customer's hash so that equal catalog numbers from
     * different customers get different IDs, e.g. catalog 5 gives 155 plus the customer string's
     * hashCode().
     */
    @Override
    public long getItemId(int position) {
        AbstractCatalogData catalog = catalogs.get(position);
        String customerId = catalog.getCustomer();
        return catalog.getCatalog() * 31 + customerId.hashCode();
    }

    /**
     * Returns 1 for the front page card, 2 for a tall cover image and 3 for other cover images;
     * onCreateViewHolder maps each value to a layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (topStoryCovers == null || topStoryCovers.size() == 0) {
            return 1;
        }

        Catalog catalog = catalogs.get(position);
        TopStoryCoverData topStoryCover = topStoryCovers.get(catalog.getCatalogID());
        if (topStoryCover != null) {

            Image image = topStoryCover.getImage();

            //Tall images get the overlay card
            if (image.getHeight() > image.getWidth() * 1.2f) {
                return 2;
            }
            return 3;
        }
        return 1;
    }

    /**
     * setLockClose picks LOCKED_DELETING over DELETING; the host decides what each state means.
     */
    public void enterDeleteMode(boolean setLockClose) {
        selectionMode = true;
        callBack.setState(setLockClose ? LibraryActivity.StateOfLibrary.LOCKED_DELETING : LibraryActivity.StateOfLibrary.DELETING);
    }

    /**
     * Skips entries that are already selected, so no duplicates are added, and entries whose
     * listCatalogFiles() is true (those shown with the closed lock), so those can't be
     * bulk-selected.
     */
    public void selectAll() {
        for(int i = 0; i < catalogs.size(); i++) {
            boolean alreadySelected = selectedPositions.contains(i);
            boolean catalogLocked = catalogs.get(i).listCatalogFiles();
            if (!alreadySelected && !catalogLocked) {
                selectedPositions.add(i);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Cover layouts share one holder class and differ only in the inflated XML; any other view
     * type falls back to the front page card.
     */
    @Override
    public LibraryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LibraryViewHolder libraryViewHolder;
        View view;
        if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.library_cover_image_overlay_cardview, parent, false);

            libraryViewHolder = new LibraryCoverImageViewHolder(view);
        }

        else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.library_cover_image_top_bottom_cardview, parent, false);

            libraryViewHolder = new LibraryCoverImageViewHolder(view);
        }
        else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.library_front_page_cardview, parent, false);

            libraryViewHolder = new LibraryFrontPageViewHolder(view);
        }
        return libraryViewHolder;
    }

    /**
     * A holder that is no longer bound to a position has nothing to toggle.
     */
    void toggleSelection(LibraryViewHolder holder) {
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }
        if (!selectedPositions.contains(holder.getAdapterPosition())){
            selectedPositions.add(holder.getAdapterPosition());
        }else{
            // The cast makes remove match by value; with a bare int, List.remove would treat it as
            // an index.
            selectedPositions.remove((Integer)holder.getAdapterPosition());
        }

        updateSelectionOverlay(holder);

        // When the last item is deselected, selection mode is left through the callback, and
        // clearSelection swaps in a fresh list.
        if(selectedPositions.size() == 0) {
            callBack.onSelectionCleared();
            clearSelection();
        }
    }

    /**
     * Runs the pause or start on a background thread because both go through DownloadManager and
     * possibly authentication.
     */
    private void setupDownloadToggle(final LibraryViewHolder holder, final Catalog catalog) {
        holder.downloadToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        // If the holder is marked as downloading, the tap pauses; otherwise it
                        // restarts or starts a download.
                        if(holder.isDownloading) {
                            new DownloadManager().pauseDownload(catalog);
                            return true;
                        } else {
                            return downloadIfNeeded(catalog);
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean ok) {
                        if (ok) {
                            // The flag is flipped only after success, so a failed start leaves the
                            // icon unchanged.
                            holder.isDownloading = !holder.isDownloading;
                            holder.updateDownloadIcon();
                        } else {
                            // Prefers a message left by downloadIfNeeded and clears it, so it
                            // can't show up for a later failure.
                            String message = !TextUtils.isEmpty(errorMessage) ?
                                    errorMessage : ResourcesUtilities.getString(R.string.error_downloading);
                            errorMessage = null;
                            Toast.makeText(holder.downloadToggleButton.getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });
    }

    public void setCallBack(LibraryCallBackInterface libraryActivity) {
        this.callBack = libraryActivity;
    }

    /**
     * Every mutable part of a reused holder is reset here, because views and listeners left over
     * from the previous catalog stay in place otherwise.
     */
    @Override
    public void onBindViewHolder(final LibraryViewHolder holder, int position) {
        final Catalog catalog = catalogs.get(position);
        // Stored so that async callbacks can tell whether the holder has since been rebound to
        // another catalog.
        holder.customerId = catalog.getCustomer();
        holder.catalogId = catalog.getCatalog();
        // Hides stale download progress; bindDownloadStatus shows it again if pages are missing.
        setProgressVisible(holder, false);

        bindDownloadStatus(holder, catalog);

        String autoDeleteValue = ReaderPreferenceUtilities.getString(
                "auto_delete",
                Application.getInstance().getString(R.string.auto_delete_default_value));
        // A preference value of "0" hides the lock button; any other value shows it along with the
        // current lock state.
        if (!"0".equals(autoDeleteValue)) {
            holder.autoDeleteButton.setVisibility(View.VISIBLE);
            updateLockIcon(holder, catalog);
        } else {
            holder.autoDeleteButton.setVisibility(View.GONE);
        }

        if (holder.progressBar != null) {
            holder.progressBar.setMax(catalog.getPages());
            int bookmarkPage = catalog.getBookmarkPage(Catalog.Bookmark.Page);
            // Progress is set only for a bookmark past page 0.
            if(bookmarkPage > 0){
                holder.progressBar.setProgress(bookmarkPage);
            }
        }
        holder.titleView.setText(catalog.getCleanTitle());
        holder.dateView.setText(DateHelper.formatDate(catalog.getPublished(), Application.getInstance().getString(R.string.library_date)));

        setupLongClick(holder);
        setAutoDeleteListener(holder, catalog);
        updateSelectionOverlay(holder);

        if (holder instanceof LibraryFrontPageViewHolder) {
            final LibraryFrontPageViewHolder frontPageHolder = (LibraryFrontPageViewHolder) holder;
            loadFrontPage(frontPageHolder, catalog);
            holder.frontPageOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!selectionMode) {
                        callBack.onCoverClicked(catalog, frontPageHolder.frontPageImage);
                    } else {
                        toggleSelection(frontPageHolder);
                    }
                }
            });
        } else if (holder instanceof LibraryCoverImageViewHolder) {
            final LibraryCoverImageViewHolder coverHolder = (LibraryCoverImageViewHolder) holder;
            LibraryCoverImageCardHelper cardHelper = new LibraryCoverImageCardHelper(catalog);
            final TopStoryCoverData data = topStoryCovers.get(catalog.getCatalogID());
            cardHelper.bindCover(data, coverHolder);
            holder.frontPageOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!selectionMode) {
                        // Without cover data there is no edition ID to open, so the tap is
                        // ignored.
                        if(data != null) {
                            callBack.onCatalogOpened(catalog, data.getRefId());
                        }
                    } else {
                        toggleSelection(holder);
                    }
                }
            });

            if(coverHolder.frontPageImage != null) {
                coverHolder.frontPageImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!selectionMode) {
                            callBack.onCoverClicked(catalog, coverHolder.frontPageImage);
                        } else {
                            toggleSelection(holder);
                        }
                    }
                });

                // Unlike setupLongClick, this long press also toggles when already in selection
                // mode, so it can deselect.
                coverHolder.frontPageImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if(!selectionMode) {
                            enterDeleteMode(false);
                        }
                        toggleSelection(holder);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Sets the download flag from the stored download record; for any status other than 200, it
     * counts missing pages in the background to show partial progress.
     */
    public void bindDownloadStatus(LibraryViewHolder holder, Catalog catalog) {
        DownloadManager downloadManager = new DownloadManager();
        DownloadInfo downloadInfo = downloadManager.getDownloadInfo(catalog.getCustomer(), catalog.getCatalog());
        if (downloadInfo != null) {
            // Status 192 is treated as a running download.
            boolean isRunning = downloadInfo.status == 192;
            holder.setDownloading(isRunning);

            if (downloadInfo.status != 200) {
                holder.pageCountTask = new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... voids) {
                        return catalog.getMissingPages().size();
                    }

                    @Override
                    protected void onPostExecute(Integer missingPagesCount) {
                        // Progress appears only if pages are missing, e.g. 40 pages with 10
                        // missing gives a bar at 30 of 40.
                        if (!isCancelled() && holder.catalogId == catalog.getCatalog() && missingPagesCount > 0) {
                            int downloadedPages = catalog.getPages() - missingPagesCount;
                            setDownloadProgress(holder, downloadedPages, catalog.getPages());
                            setProgressVisible(holder, true);
                            holder.updateDownloadIcon();
                        }
                    }
                };
                // The serial executor runs these page counts one at a time, separate from the
                // cover loads on the thread pool.
                holder.pageCountTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        } else {
            holder.setDownloading(false);
            holder.updateDownloadIcon();
        }
        // The toggle listener is attached on every bind so it captures the current catalog.
        setupDownloadToggle(holder, catalog);
    }

    /**
     * Returns the live list; it is replaced after clearSelection or deleteSelected, so callers
     * should not keep it.
     */
    public ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    void updateLockIcon(LibraryViewHolder holder, Catalog catalog) {
        // A true listCatalogFiles() shows the closed lock, matching the toast in
        // setAutoDeleteListener.
        holder.autoDeleteButton.setImageResource(catalog.listCatalogFiles() ?
                R.drawable.ic_lock_white_24dp : R.drawable.ic_lock_open_white_24dp);
        UIHelper.applyAccentTint(holder.autoDeleteButton.getDrawable());
    }

    /**
     * The field is replaced before notifying, so the rebinds that follow find an empty selection
     * and remove the overlays.
     */
    public void clearSelection() {
        ArrayList<Integer> modifiedItems = selectedPositions;
        selectedPositions = new ArrayList<>();

        for (Integer modifiedItem : modifiedItems) {
            notifyItemChanged(modifiedItem);
        }
    }

    /**
     * Looks up by current adapter position, so it must run after the holder is bound to its
     * position.
     */
    protected void updateSelectionOverlay(LibraryViewHolder holder) {
        if (selectedPositions.contains(holder.getAdapterPosition())) {
            holder.selectedOverlay.setForeground(new ColorDrawable(Application.getInstance().getColor(R.color.light_grey_transparent)));

            holder.selectedStub.setVisibility(View.VISIBLE);

        } else {
            holder.selectedOverlay.setForeground(null);
            holder.selectedStub.setVisibility(View.GONE);
        }
    }


    private void setDownloadProgress(LibraryViewHolder holder, int value, int max) {
        holder.downloadProgressBar.setMax(max);
        holder.downloadProgressBar.setProgress(value);
    }

    private void setProgressVisible(LibraryViewHolder holder, boolean visible) {
        holder.downloadProgressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The aspect ratio and placeholder are set at once, so a reused card keeps its size and does
     * not flash the previous catalog's image while the path is resolved.
     */
    void loadFrontPage(final LibraryFrontPageViewHolder frontPageHolder, final Catalog catalog) {
        frontPageHolder.frontPageImage.setAspectRatioFromSize(catalog.getThumbWidth(),
                catalog.getThumbHeight());
        frontPageHolder.frontPageImage.setImageResource(R.drawable.card_front_page_placeholder);

        frontPageHolder.coverLoadTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                if (isCancelled())
                    return null;

                String relativePath = catalog.getThumbnailPath(1);
                // The absolute file path is passed through a format string resource to build the
                // location handed to Glide.
                return Application.getInstance().getString(R.string.file_absolute_path, storage.getFile(relativePath).getAbsolutePath());
            }

            @Override
            protected void onPostExecute(String path) {
                // Glide uses the application context, so the load isn't tied to the hosting
                // activity.
                if (!isCancelled() && frontPageHolder.catalogId == catalog.getCatalog()) {
                    Glide.with(Application.getAppContext())
                            .load(path)
                            .transition(new DrawableTransitionOptions().crossFade(400))
                            .into(frontPageHolder.frontPageImage);
                }
            }
        };
        frontPageHolder.coverLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Removes all selected items from the list and notifies the observers with the catalog data.
     * Does not delete files.
     */
    public void deleteSelected() {
        // Removes from the highest position down so lower indices stay valid: selected {4, 1}
        // sorts to [1, 4], then 4 is removed before 1; going upward would shift 4 to 3.
        ArrayList<Catalog> removedItems = new ArrayList<>();
        Collections.sort(selectedPositions);
        for(int i = selectedPositions.size() - 1; i >= 0; i--) {
            int selectedPosition = selectedPositions.get(i);
            removedItems.add(catalogs.remove(selectedPosition));
            notifyItemRemoved(selectedPosition);
        }

        // The removed catalogs are passed in descending position order.
        callBack.onCatalogsRemoved(removedItems);
        selectedPositions = new ArrayList<>();
    }

    /**
     * A stored record with any status other than 200 is restarted; with no record, or status 200,
     * the catalog is authenticated and a fresh download started.
     */
    private Boolean downloadIfNeeded(Catalog catalog) {
        DownloadManager downloadManager = new DownloadManager();
        DownloadInfo downloadInfo = downloadManager.getDownloadInfo(catalog.getCustomer(), catalog.getCatalog());
        if (downloadInfo != null && downloadInfo.status != 200) {
            return downloadManager.restartDownload(catalog);
        } else {
            try {
                AuthenticateResponse auth = Authenticate.authenticate(catalog);
                if (auth != null && auth.getError() == null) {
                    return downloadManager.startDownload(catalog, false, true);
                } else {
                    // A null response leaves an empty message, which the toggle treats as none and
                    // replaces with the default error text.
                    errorMessage = auth != null ? auth.getMessage() : "";
                    return false;
                }
            } catch (IOException exception) {
                L.error(TAG, exception.getMessage(), exception);
                return false;
            }
        }
    }

    /**
     * Flips the flag on the in-memory catalog right away, then saves it in the background; the
     * icon is refreshed only if the save reports success.
     */
    void setAutoDeleteListener(final LibraryViewHolder holder, final Catalog catalog) {
        holder.autoDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                catalog.setAutoDeletePrevention(!catalog.listCatalogFiles());

                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... args) {
                        return DatabaseHelper.getInstance().updateStar(catalog);
                    }

                    @Override
                    protected void onPostExecute(Boolean statusOk) {
                        super.onPostExecute(statusOk);
                        if (statusOk) {
                            updateLockIcon(holder, catalog);
                            // The toast appears only when the catalog ends up protected, not when
                            // protection is removed.
                            if(catalog.listCatalogFiles()){
                                Toast.makeText(view.getContext(), com.velrotor.reader.R.string.autoDeletePrevented, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Holder for the plain card, with the image that loadFrontPage fills.
     */
    public static class LibraryFrontPageViewHolder extends LibraryViewHolder {

        AspectImageView frontPageImage;

        public LibraryFrontPageViewHolder(View view) {
            super(view);
            frontPageImage = (AspectImageView) view.findViewById(R.id.library_item_frontpage);
        }

    }

    /**
     * Holder shared by both cover image layouts; bindCover fills these views.
     */
    public static class LibraryCoverImageViewHolder extends LibraryViewHolder {

        public final ImageView imageView;
        public final TextView headlineView;
        public final AspectImageView frontPageImage;

        public LibraryCoverImageViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.image);
            headlineView = (TextView) view.findViewById(R.id.headline);
            frontPageImage = (AspectImageView) view.findViewById(R.id.front_page_image);
        }

    }

    /**
     * Turning selection mode off also drops every selection.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if(!this.selectionMode) {
            clearSelection();
        }
    }
}
