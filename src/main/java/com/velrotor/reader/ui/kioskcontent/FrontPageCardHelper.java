/*
 * Binds a front-page card for one provisional issue and decides what a tap on it does. bind fills
 * the cover, title, date and new badge, and attaches two listeners. CoverClickListener either
 * opens a title's issue grid or runs a background database check that leads to the stored catalog,
 * a version prompt or the download dialog. ArticlesClickListener opens the article view for a
 * complete catalog and the download dialog otherwise. The download and delete paths call
 * onClick(null) again, so the same check decides what opens next.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.base.model.ProvisionalImage;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.model.ProvisionalReplace;
import com.velrotor.reader.base.utils.DateHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.ArticlesActivity;
import com.velrotor.reader.ui.GridActivity;
import com.velrotor.reader.utilities.android.SystemUtil;
import com.velrotor.reader.view.images.GlideHelper;

import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.util.List;

public class FrontPageCardHelper {
    private BaseActivity activity;
    private ProvisionalKt.ProvisionalItem provisionalItem;

    /**
     * activity and provisionalItem are fixed at construction, so one helper serves a single item
     * across repeated binds.
     */
    public FrontPageCardHelper(BaseActivity activity, ProvisionalKt.ProvisionalItem provisionalItem) {
        this.activity = activity;
        this.provisionalItem = provisionalItem;
    }

    /**
     * Badge, date and articles-button visibility are set on every call, because a recycled holder
     * may still show another item's state. titleText, dateText and articlesButton are
     * null-checked, since findViewById returns null when the inflated layout lacks them.
     */
    public void bind(FrontPageCardViewHolder mViewHolder, boolean isArticleModeEnabled) {
        ProvisionalImage provisionalImage = provisionalItem.getLargestFrontPage();
        // Without a front-page size, the image keeps whatever aspect ratio it already had.
        if (provisionalImage != null) {
            mViewHolder.image.setAspectRatioFromSize(provisionalImage.getWidth(), provisionalImage.getHeight());
        }
        if (mViewHolder.titleText != null) {
            mViewHolder.titleText.setText(provisionalItem.getTitleWithNoDate());
        }
        if (mViewHolder.dateText != null) {
            // The date pattern comes from the cover_card_date string. Items from title lists hide
            // the date, because a tap on them opens a grid of issues rather than one issue.
            mViewHolder.dateText.setText(DateHelper.formatDate(provisionalItem.getPublicationDate(), Application.getVolatileResources().getString(R.string.cover_card_date)));
            mViewHolder.dateText.setVisibility(provisionalItem.isFromTitles() ? View.GONE : View.VISIBLE);
        }

        // Recent issues get high priority when loading the cover.
        final boolean needHighPriorityLoading = (!provisionalItem.getPublicationDate().equals(DateHelper.getToday()) && !provisionalItem.getPublicationDate().equals(DateHelper.getYesterday())) ? false : true;

        // The application context keeps the load off the activity lifecycle. An override of
        // Integer.MIN_VALUE in both dimensions is Glide's original-size value, so the cover is not
        // downscaled to the view. The 400 ms cross-fade replaces the placeholder.
        Glide.with(Application.getAppContext())
                .load(provisionalItem.getCoverImageUrl())
                .apply(new RequestOptions()
                        .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                        .placeholder(R.drawable.card_front_page_placeholder)
                        .priority(needHighPriorityLoading ? Priority.HIGH : Priority.NORMAL))
                .transition(new DrawableTransitionOptions().crossFade(400))
                .listener(GlideHelper.getRequestListener())
                .into(mViewHolder.image);

        // Show the new badge if the item is flagged as new or can replace an existing catalog.
        if (provisionalItem.getShowNewBadge() || provisionalItem.getCanThisReplaceAnExistingCatalog()) {
            // The same badge view is handed to CoverClickListener, which hides it after a
            // replacement download or after the user chooses the new version.
            mViewHolder.newBadge.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.newBadge.setVisibility(View.GONE);
        }

        // A new listener on each bind captures this helper's item, so a recycled card never opens
        // a previous item.
        mViewHolder.cardView.setOnClickListener(new CoverClickListener(activity, provisionalItem, mViewHolder.newBadge));

        if (mViewHolder.articlesButton != null) {
            mViewHolder.articlesButton.setOnClickListener(new ArticlesClickListener(activity, provisionalItem));
            // The listener is set even when the button is hidden; only visibility follows
            // isArticleModeEnabled.
            mViewHolder.articlesButton.setVisibility(isArticleModeEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the article list for a fully stored catalog and the download dialog otherwise. The
     * database read runs off the main thread in an AsyncTask.
     */
    private static class ArticlesClickListener implements View.OnClickListener {
        private BaseActivity activity;
        private ProvisionalKt.ProvisionalItem provisionalItem;

        public ArticlesClickListener(BaseActivity activity, ProvisionalKt.ProvisionalItem provisionalItem) {
            this.activity = activity;
            this.provisionalItem = provisionalItem;
        }

        @Override
        public void onClick(View v) {
            activity.setProgressVisible(true);
            new AsyncTask<Void, Void, Catalog>() {
                // Set in doInBackground and read in onPostExecute; AsyncTask makes the background
                // write visible on the main thread.
                public boolean complete;

                @Override
                protected Catalog doInBackground(Void... voids) {
                    Catalog catalog = DatabaseHelper.getInstance().getCatalog(provisionalItem.getCustomer(), provisionalItem.getCatalog());
                    // A missing catalog and an incomplete one both count as incomplete, so
                    // onPostExecute uses the catalog only when it exists.
                    complete = ((catalog == null) || !catalog.isComplete()) ? false : true;
                    return catalog;
                }

                @Override
                protected void onPostExecute(Catalog catalog) {
                    if (complete) {
                        Intent i = new Intent(activity, ArticlesActivity.class);
                        i.putExtra("extra_customer", catalog.getCustomer());
                        i.putExtra("extra_catalog_id", catalog.getCatalog());
                        // Request code 1002 lets the activity recognise the article screen's
                        // result.
                        activity.startActivityForResult(i, 1002);
                        activity.setProgressVisible(false);
                    } else {
                        activity.showDownloadDialog(provisionalItem, "", false, 0);
                    }
                }

            }.execute();
        }
    }

    /**
     * Routes a cover tap: title-list items open an issue grid, and single issues go through
     * createCheckTask. view is the badge view from bind, and both places that use it check it for
     * null.
     */
    public static class CoverClickListener implements View.OnClickListener {
        private final ProvisionalKt.ProvisionalItem provisionalItem;
        private final BaseActivity activity;
        private final View view;

        public CoverClickListener(BaseActivity activity, ProvisionalKt.ProvisionalItem provisionalItem, View view) {
            this.provisionalItem = provisionalItem;
            this.activity = activity;
            this.view = view;
        }

        @Override
        public void onClick(View cardView) {
            // If it is a provisional list we open the title (list of issues related to one title)
            if (provisionalItem.isFromTitles()) {
                Intent i = new Intent(activity, GridActivity.class);
                i.putExtra("extra_title", provisionalItem.getTitle());
                // The grid receives a single customer/folderId path; customer "c1" with folder 7
                // gives "c1/7".
                i.putExtra("extra_titles", new String[]{provisionalItem.getCustomer() + "/" + provisionalItem.getFolderId()});
                activity.startActivityForResult(i, 7001);
            }
            // Otherwise check whether the catalog is already stored
            else {
                createCheckTask().execute();
            }
        }

        /**
         * Shown when no complete catalog is stored under the item's own id but the item can
         * replace one. Download new runs startDownload. Keep opens the first replace-list entry
         * that still exists in the database, and opens nothing if none does. Cancelling only hides
         * the progress indicator.
         */
        private void showVersionPrompt() {
            final VolatileResources r = Application.getVolatileResources();
            AlertDialog prompt = new AlertDialog.Builder(activity).create();
            prompt.setTitle(r.getString(R.string.new_version_download_prompt_title));
            prompt.setMessage(r.getString(R.string.new_version_download_prompt_message));
            // Tapping outside cancels the dialog, which fires the cancel listener below.
            prompt.setCanceledOnTouchOutside(true);

            prompt.setButton(DialogInterface.BUTTON_POSITIVE, r.getString(R.string.download_new), (dialog, which) -> {
                dialog.dismiss();
                startDownload();
            });

            prompt.setButton(DialogInterface.BUTTON_NEGATIVE, r.getString(R.string.keep), (dialog, which) -> {
                // Open the first older version that is still stored
                List<ProvisionalReplace> replaceList = provisionalItem.getReplaceList();
                if (replaceList != null) {
                    // List order decides which old version opens: the first stored entry wins and
                    // the loop stops.
                    for (ProvisionalReplace provisionalReplace : replaceList) {
                        Catalog oldCatalog = DatabaseHelper.getInstance().getCatalog(provisionalReplace.getCustomer(), provisionalReplace.getCatalog());
                        if (oldCatalog != null) {
                            SpreadActivity.open(activity, oldCatalog, 0, null);
                            break;
                        }
                    }
                }
                activity.setProgressVisible(false);
                dialog.dismiss();
            });
            prompt.setOnCancelListener(dialog -> activity.setProgressVisible(false));
            prompt.show();
        }

        /**
         * A stored version of 0 or below never counts as outdated. Otherwise the catalog is
         * outdated when its version is lower than the item's: stored 2 against offered 3 is
         * outdated, while 3 against 3 is not.
         */
        private boolean isOutdated(Catalog catalog) {
            int catalogVersion = catalog.getSpreadVersion();
            return catalogVersion > 0 && catalogVersion < provisionalItem.getSpreadVersion();
        }

        /**
         * protected, so a subclass can override it. The task shows progress first, reads the
         * catalog off the main thread, then chooses on the main thread between opening it, a
         * prompt and the download dialog.
         */
        protected AsyncTask<Void, Void, Catalog> createCheckTask() {
            return new AsyncTask<Void, Void, Catalog>() {
                public boolean complete;

                @Override
                protected void onPreExecute() {
                    activity.setProgressVisible(true);
                }

                @Override
                protected Catalog doInBackground(Void... voids) {
                    Catalog catalog = DatabaseHelper.getInstance().getCatalog(provisionalItem.getCustomer(), provisionalItem.getCatalog());
                    complete = ((catalog == null) || !catalog.isComplete()) ? false : true;
                    return catalog;
                }

                @Override
                protected void onPostExecute(Catalog catalog) {
                    // If it is complete we open it and close the loading dialog
                    if (complete) {

                        // The update prompt appears only when the use_new_version_download_prompt
                        // resource is true and the stored spread version is older than the item's.
                        if (Application.getVolatileResources().getBoolean(R.bool.use_new_version_download_prompt) && isOutdated(catalog)) {
                            showUpdatePrompt(catalog);
                        } else {
                            // Passes a request code down to SpreadActivity
                            SpreadActivity.openForResult(activity, catalog, provisionalItem, 0, 1003);
                            // SystemUtil.shouldFinishActivity decides whether the calling activity
                            // closes behind the reader.
                            if (SystemUtil.shouldFinishActivity()) {
                                activity.finish();
                            }
                            activity.setProgressVisible(false);
                        }
                    }
                    // If the existing provisional item can replace an existing catalog already in the database we show one of the prompts
                    else if (provisionalItem.getCanThisReplaceAnExistingCatalog()) {
                        // Reached when no complete catalog is stored but the item is flagged as
                        // able to replace one.
                        showVersionPrompt();
                    } else {
                        // Let's open a download dialog with options
                        activity.showDownloadDialog(provisionalItem, null, false, 0);
                    }
                }
            };
        }

        /**
         * Downloads the item on an io thread. When the download reports true, it then deletes
         * every stored catalog named in the replace list, still on that thread, because
         * doOnSuccess comes before observeOn. Results arrive on the main thread, where the handler
         * clears the replace flag, hides the badge and runs onClick again so createCheckTask picks
         * the next screen.
         */
        private void startDownload() {
            activity.setProgressVisible(true);
            DownloadManager dm = new DownloadManager();

            Single.create((SingleOnSubscribe<Boolean>) observableEmitter -> {
                boolean result = dm.startProvisionalDownload(provisionalItem, false, true, true);
                observableEmitter.onSuccess(result);
            })
                    // clean up old version if new was downloaded
                    .doOnSuccess((Boolean success) -> {
                        // Old versions are removed only when the download reported true, so a
                        // failed download leaves the existing copy in place.
                        if (success) {
                            List<ProvisionalReplace> replaceList = provisionalItem.getReplaceList();
                            if (replaceList != null) {
                                for (ProvisionalReplace provisionalItem1 : replaceList) {
                                    Catalog oldCat = null;
                                    DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
                                    oldCat = databaseHelper.getCatalog(provisionalItem1.getCustomer(), provisionalItem1.getCatalog());
                                    if (oldCat != null) {
                                        dm.deleteCatalog(oldCat);
                                    }
                                }
                            }
                        }
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> activity.setProgressVisible(false))
                    // If download suceeds open it
                    .subscribe(result -> {
                                provisionalItem.setCanThisReplaceAnExistingCatalog(false);
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                                onClick(null);
                            }
                            // If it fails we present the user with an error
                            , throwable -> {
                                        // Any exception thrown by the download or by the
                                        // old-version cleanup ends up here.
                                        activity.showDownloadError();
                                        L.error("FrontPageCardHelper", throwable.getMessage(), throwable);
                                    }
                    );
        }

        /**
         * Shown when a complete but outdated catalog is stored. Download new clears the new-badge
         * flag, hides the badge view and deletes the stored catalog. Keep and cancel both fall
         * back to the download dialog.
         */
        protected void showUpdatePrompt(Catalog catalog) {
            final VolatileResources r = Application.getVolatileResources();
            AlertDialog prompt = new AlertDialog.Builder(activity).create();
            prompt.setTitle(r.getString(R.string.new_version_download_prompt_title));
            prompt.setMessage(r.getString(R.string.new_version_download_prompt_message));
            prompt.setCanceledOnTouchOutside(true);
            prompt.setButton(DialogInterface.BUTTON_POSITIVE, r.getString(R.string.download_new), (dialog, which) -> {
                dialog.dismiss();
                provisionalItem.setShowNewBadge(false);
                if (view != null) {
                    // With the flag just cleared, this evaluates to GONE.
                    view.setVisibility(!provisionalItem.getShowNewBadge() ? View.GONE : View.VISIBLE);
                }
                download(catalog);
            });
            prompt.setButton(DialogInterface.BUTTON_NEGATIVE, r.getString(R.string.keep), (dialog, which) -> {
                dialog.dismiss();
                activity.showDownloadDialog(provisionalItem, null, false, 0);
            });
            prompt.setOnCancelListener(dialog -> activity.showDownloadDialog(provisionalItem, null, false, 0));
            prompt.show();
        }

        /**
         * Deletes the stored catalog on a background thread. On success, onClick(null) runs the
         * check again; it now finds no complete catalog and moves on to the version prompt or the
         * download dialog. On failure, a short toast names the catalog.
         */
        protected void download(Catalog catalog) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... voids) {
                    DownloadManager dm = new DownloadManager();
                    return dm.deleteCatalog(catalog);
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (success) {
                        onClick(null);
                        return;
                    }
                    Toast.makeText(activity, Application.getVolatileResources().getFormattedString(R.string.error_deleting_catalog, catalog.getDisplayTitle()), Toast.LENGTH_SHORT).show();
                }

            }.execute();
        }


    }
}
