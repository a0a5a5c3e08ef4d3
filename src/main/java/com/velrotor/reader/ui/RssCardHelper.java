/*
 * Binds RSS items to card views and decides what a tap on a card opens. bind must run before a
 * card's listener can fire: it reloads the dimming flag that updateReadState reads, fills the
 * title, date, image and description, and attaches a listener that holds the item, the whole list
 * and the holder. On a tap, if the validation resource flag is set, a user check runs on the
 * thread pool and its response leads to opening the item, a login dialog or a toast. Otherwise the
 * item opens at once, either as its URL in an external viewer or as the detail screen, with the
 * list passed along as a Serializable extra.
 */
package com.velrotor.reader.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.DateHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.ui.kioskcontent.RssCardViewHolder;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.view.AspectImageView;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One helper instance serves one activity, and it caches both the dimming flag and the grayscale
 * filter for every card it binds.
 */
public class RssCardHelper<viewHolder extends RssCardViewHolder> {

    public static final String TAG = "RssCardHelper";

    private final BaseActivity activity;
    /**
     * Reloaded from resources on each bind call, so updateReadState dims nothing until the first
     * bind has run.
     */
    private boolean dimReadArticles;
    /**
     * Created lazily by getGrayscaleFilter and then reused for every dimmed image.
     */
    private ColorMatrixColorFilter grayscaleFilter;

    public RssCardHelper(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Wraps the inflated card view in a plain RssCardViewHolder and returns it as the type
     * parameter through an unchecked cast.
     */
    public viewHolder createViewHolder(View view) {
        return (viewHolder) new RssCardViewHolder(view);
    }

    /**
     * rssList is passed to the click listener so that the login or detail screen receives the full
     * list; provisionalItem and hideDate only affect the date text.
     */
    public void bind(FullRSS rss, List<FullRSS> rssList, ProvisionalKt.ProvisionalItem provisionalItem, final viewHolder viewHolder, boolean hideDate) {
        dimReadArticles = Application.getAppResources().getBoolean(R.bool.should_dim_read_articles);
        bindCard(viewHolder, rss, provisionalItem, hideDate);
        // A new listener is set on every bind, so a recycled holder always opens the item it
        // currently shows.
        viewHolder.cardView.setOnClickListener(new RssClickListener(activity, rss, rssList, viewHolder));
    }

    /**
     * Captures one card's item, the list and its holder at bind time; the holder is needed to
     * redraw the read state after a link opens.
     */
    private class RssClickListener implements View.OnClickListener {

        private final BaseActivity activity;
        private final FullRSS rss;
        private final List<FullRSS> rssList;
        private final RssCardViewHolder holder;

        public RssClickListener(BaseActivity activity, FullRSS rss, List<FullRSS> rssList, RssCardViewHolder holder) {
            this.activity = activity;
            this.rss = rss;
            this.rssList = rssList;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {

            // bindCard hides cards whose item is null, and a tap on such a card does nothing.
            if (rss == null) {
                return;
            }

            // With validation on, the progress indicator stays visible until the asynchronous
            // response arrives, and handleValidation runs before the indicator is hidden.
            if (Application.getAppResources().getBoolean(R.bool.rss_should_validate)) {

                activity.setProgressVisible(true);
                // The stored credentials and token are checked on the shared thread pool, so the
                // check runs alongside other AsyncTasks instead of waiting on the serial executor.
                new ValidateUser(User.getUsername(), User.getPassword(), User.getSubscriptionNumber(), User.getUserToken(), new ValidateUser.ValidateUserResponse() {
                    @Override
                    public void onResponse(ValidationResponse response) {
                        handleValidation(response);
                        activity.setProgressVisible(false);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                openLink();
            }
        }

        /**
         * The dialog cannot be cancelled, so OK is the only way out; it opens the login screen
         * with this item's guid and the list, and the result comes back under request code 9001.
         */
        private void showLoginDialog() {
            new AlertDialog.Builder(activity)
                    .setIcon(R.drawable.ic_error_24dp)
                    .setTitle(R.string.login_message_title)
                    .setMessage(R.string.you_are_not_logged_in)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent loginIntent = new Intent(activity, LoginBuyActivity.class);
                            loginIntent.putExtra("extra_rss_guid", rss.getGuid());
                            // This cast requires the list passed to bind to be a Serializable
                            // implementation such as ArrayList; any other list throws
                            // ClassCastException.
                            loginIntent.putExtra("extra_rss_list", (Serializable) rssList);
                            activity.startActivityForResult(loginIntent, 9001);
                        }
                    })
                    .setCancelable(false)
                    .show();

        }

        private void openDetailActivity() {

            Intent intent = new Intent(activity, RssDetailActivity.class);

            // The tracking source depends on the host screen: KioskActivity, RssActivity, or any
            // other activity.
            if (activity instanceof KioskActivity) {
                intent.putExtra("tracking_source", "RSS Frontpage");
            } else if (activity instanceof RssActivity) {
                intent.putExtra("tracking_source", "RSS Menu");
            } else {
                intent.putExtra("tracking_source", "RSS");
            }

            intent.putExtra("extra_rss_guid", rss.getGuid());

            intent.putExtra("extra_rss_list", (Serializable) rssList);
            // Together, SINGLE_TOP and CLEAR_TOP reuse an existing RssDetailActivity in the task
            // and remove the activities above it, instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivityForResult(intent, 1003);
        }

        /**
         * A valid response opens the item, status NONE shows the login dialog, and any other
         * failure shows the response's message as a long toast.
         */
        private void handleValidation(ValidationResponse response) {
            if (response.isValid()) {
                openLink();
            } else if (response.getStatus() == ValidationResponse.ValidationStatus.NONE) {
                showLoginDialog();
            } else {
                Toast.makeText(activity, response.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * The URL opens in an external app only when the resource flag allows it and
         * URLHelper.isValidUrl accepts the URL; otherwise the detail screen is used.
         */
        protected void openLink() {
            if (Application.getAppResources().getBoolean(R.bool.rss_cards_in_kiosk_opens_link) && URLHelper.isValidUrl(rss.getUrl())) {
                try {
                    final Intent rssIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rss.getUrl()));
                    TrackingUtilities.instance.trackRSS(rss);
                    activity.startActivity(rssIntent);
                } catch (final ActivityNotFoundException e) {
                    // If no installed app can handle the URL, the detail screen is the fallback,
                    // and the item is still marked read below in either case.
                    openDetailActivity();
                }
                // The item is marked read on the external-link path and the card is dimmed in
                // place, without rebinding.
                rss.markRead();
                updateReadState(rss, holder);
            } else {
                // The detail screen opens only if the item is found in the list by equals, so an
                // item that is not in the list opens nothing.
                for (int i = 0; i < rssList.size(); i++) {
                    if (rssList.get(i).equals(rss)) {
                        openDetailActivity();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Read items get their title, date and, where the layout has them, description at 0.5 alpha
     * and a grayscale image, and unread items return to full opacity and color. Nothing changes
     * when the item is null or dimming is off.
     */
    public void updateReadState(FullRSS rss, RssCardViewHolder holder) {
        if (rss != null) {
            boolean isRead = rss.isRead();
            if (dimReadArticles) {
                holder.titleView.setAlpha(isRead ? 0.5f : 1.0f);
                holder.dateView.setAlpha(isRead ? 0.5f : 1.0f);
                holder.dateView.setAlpha(isRead ? 0.5f : 1.0f);
                if(holder.imageView != null) setImageDimmed(holder.imageView, isRead);
                if(holder.descriptionView != null) holder.descriptionView.setAlpha(isRead ? 0.5f : 1.0f);
            }
        }
    }

    /**
     * Read images are turned gray rather than faded, and clearing the filter restores color on a
     * recycled holder.
     */
    private void setImageDimmed(ImageView image, boolean dimmed) {
        if (dimmed) {
            image.setColorFilter(getGrayscaleFilter());
        } else {
            image.setColorFilter(null);
        }
    }

    private ColorMatrixColorFilter getGrayscaleFilter() {
        if (grayscaleFilter == null) {
            final ColorMatrix matrix = new ColorMatrix();
            // A saturation of 0 maps each pixel to its gray equivalent.
            matrix.setSaturation(0);

            grayscaleFilter = new ColorMatrixColorFilter(matrix);
        }
        return grayscaleFilter;
    }

    private void bindCard(RssCardViewHolder holder, final FullRSS rss, ProvisionalKt.ProvisionalItem nestedProvisionalItem, boolean hideDate) {

        // A null item hides the whole card, which is how the adapter handles positions past the
        // end of the list.
        if (rss != null) {
            holder.cardView.setVisibility(View.VISIBLE);
            holder.titleView.setText(rss.getTitle());

            // Only the time is shown when hideDate is set and either there is no provisional item
            // or the item's date equals the provisional item's publication date. With a differing
            // date, the date format is used unless the item is from today.
            boolean timeOnly = hideDate;
            if(hideDate && nestedProvisionalItem != null) {
                timeOnly = rss.getDate().equals(nestedProvisionalItem.getPublicationDate());

            }
            String date = formatDate(rss, timeOnly);

            holder.dateView.setText(date);
            // hideDate forces the date view visible; otherwise its visibility is left as the
            // layout or an earlier bind set it.
            if (hideDate) {
                holder.dateView.setVisibility(View.VISIBLE);
            }

            // Not every card layout has an image view
            if (holder.imageView != null) {
                if (rss.getImage() != null && rss.getImage().length() > 0) {
                    // An AspectImageView is given the source size first so it can size itself; a
                    // width or height of 0 or less is only logged.
                    if (holder.imageView instanceof AspectImageView) {
                        final FullRSS.ImageSize size = rss.getImageSize();
                        if (size.width > 0 && size.height > 0) {
                            ((AspectImageView)holder.imageView).setAspectRatioFromSize(size.width, size.height);
                        } else {
                            L.error(TAG, "Unknown RSS image size " + size.width + "x" + size.height + " on rss " + rss.getTitle());
                        }
                    }
                    final String relativePath = rss.buildImagePath(rss.getImage());
                    if (Storage.getInstance().fileExists(relativePath)) {
                        loadImage("file://" + Storage.getInstance().getFile(relativePath).getAbsolutePath(), holder.imageView);
                    } else {
                        loadImage(rss.getImage(), holder.imageView);
                    }

                    holder.imageView.setVisibility(View.VISIBLE);
                } else {
                    // The drawable is cleared before hiding, so a recycled holder does not keep
                    // the previous item's picture.
                    holder.imageView.setImageDrawable(null);
                    holder.imageView.setVisibility(View.GONE);
                }
            }
            if (holder.descriptionView != null) {
                final String description = rss.getDescription();
                if (description != null && description.length() > 0) {
                    holder.descriptionView.setVisibility(View.VISIBLE);
                    setHtmlText(holder.descriptionView, description);
                } else {
                    holder.descriptionView.setVisibility(View.GONE);
                }
            }
            updateReadState(rss, holder);
        } else {
            holder.cardView.setVisibility(View.GONE);
        }
    }

    /**
     * getTimeText is the fallback and is returned unchanged if getPublished does not parse. Items
     * dated today, or with hideDate set, use the time format from resources; an item from an
     * earlier day with hideDate false uses the date format.
     */
    private String formatDate(FullRSS rss, boolean hideDate) {
        String date = rss.getTimeText();
        // Locale.US keeps the parsing of this fixed pattern independent of the device language.
        final SimpleDateFormat toFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        try {
            final Date parsedDate = toFormat.parse(rss.getPublished());
            String today = DateHelper.getToday();
            String rssDate = rss.getDate();
            if (hideDate || today.equals(rssDate)) {
                date = new SimpleDateFormat(Application.getAppResources().getString(R.string.rssTimeFormat), Locale.getDefault()).format(parsedDate);
            } else {
                date = new SimpleDateFormat(Application.getAppResources().getString(R.string.rssDateFormat), Locale.getDefault()).format(parsedDate);
            }
        } catch (ParseException e) {
            L.error(TAG, "ParseException: " + e.getMessage(), e);
        }
        return date;
    }

    private void setHtmlText(final TextView textView, final String htmlString) {
        // The description's HTML markup is rendered into styled text before it is shown.
        Spanned renderedHtml = Html.fromHtml(htmlString);

        // Truncate the text when it is longer than 1200 characters
        if (renderedHtml.length() > 1200) {
            // Keeps indices 0 through 1198, which is 1199 characters.
            renderedHtml = (Spanned) renderedHtml.subSequence(0, 1200 - 1);
        }

        // Set the text
        textView.setText(renderedHtml);
    }

    /**
     * A null or empty path or a missing view is skipped, leaving the current image in place; Glide
     * is bound to the application context, so the load is not tied to an activity's lifecycle.
     */
    private void loadImage(String imagePath, ImageView imageView) {
        if (imageView != null && imagePath != null && imagePath.length() > 0) {
            Glide.with(Application.getAppContext()).load(imagePath).into(imageView);
        }
    }

}
