/*
 * Lets the user share an RSS feed or an article through another installed app. shareRss or
 * shareArticle first store what is being shared in static fields. showChooser then lists the apps
 * that handle mailto links or plain-text sends, plus an in-app copy-to-clipboard entry, and
 * shareWith builds the send intent for the one picked. For articles, the share text is a URL built
 * from a token fetched on a background thread, and mail targets get a subject and HTML body built
 * after a second background fetch, which also starts the intent. Every share is reported to the
 * tracking utilities.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.DateHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.NetworksUtility;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Response;

public class ShareDialog {

    private static final String TAG = ShareDialog.class.getSimpleName();
    /**
     * These fields are static, so all instances share them and the last shareRss or shareArticle
     * call wins. shareWith and the email helpers read them when the user picks a target, not when
     * sharing starts.
     */
    private static String sharedText;
    private static FullRSS sharedRss;
    private static Article sharedArticle;
    private static AbstractTracker.Type shareType;
    /**
     * Per instance, so the guard in showChooser only prevents a second dialog from this same
     * ShareDialog object.
     */
    private AlertDialog chooserDialog;

    /**
     * Builds an explicit ACTION_SEND intent for the chosen provider. Email providers get text/html
     * plus subject and body extras, and other providers get sharedText as the plain extra text.
     * Tracking is called in both branches before the intent is started.
     */
    private static void shareWith(final Activity activity, ShareProvider sp) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(sp.packageName, sp.activityName));
        intent.setAction(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if (sp.isEmail) {
            intent.setType("text/html");
            if (sharedRss != null) {
                // RSS mail extras are filled synchronously, so the intent can still be started
                // below.
                putRssExtras(intent);
            } else if (sharedArticle != null) {
                // Article mail extras need a network fetch, so putArticleExtras fills them and
                // starts the intent itself when done.
                putArticleExtras(activity, sp, intent);
            }
            TrackingUtilities.instance.trackSharing(sharedArticle != null ? sharedArticle.getCatalog() : null,
                    sharedArticle,
                    sharedRss,
                    shareType,
                    AbstractTracker.SharingTarget.Mail);
        } else {
            intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
            TrackingUtilities.instance.trackSharing(sharedArticle != null ? sharedArticle.getCatalog() : null,
                    sharedArticle,
                    sharedRss,
                    shareType,
                    targetForPackage(sp.packageName));
        }
        intent.setPackage(sp.packageName);
        // Skips the start only for the case handled asynchronously: an email provider with an
        // article and no RSS. Starting here as well would open the mail app without its subject
        // and body.
        if (!sp.isEmail || sharedRss != null || sharedArticle == null) {
            activity.startActivity(intent);
        }
    }

    /**
     * The feed URL is the share text and is known at once, so the chooser opens without any
     * network call.
     */
    public void shareRss(final Activity activity, FullRSS fullRss) {
        shareType = AbstractTracker.Type.RSS;
        sharedText = fullRss.getUrl();
        sharedRss = fullRss;
        sharedArticle = null;
        this.showChooser(activity);
    }

    /**
     * Clearing sharedRss makes shareWith take the article branch. sharedText is only set in
     * onPostExecute, so the chooser opens once the share URL has been built.
     */
    public void shareArticle(final Activity activity, final Article article) {
        shareType = AbstractTracker.Type.Article;
        sharedRss = null;
        sharedArticle = article;

        AsyncTask<Void, Void, String> textFetchTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // Returned unchanged when offline, so the chooser then opens with empty share
                // text.
                String result = "";

                if (NetworksUtility.isOffline()) {
                    return result;
                }

                final VolatileResources resources = Application.getVolatileResources();

                String urlString = resources.getString(R.string.url_social_sharing_generate_token);

                // First request: fills the token-generation URL template with the common
                // parameters, customer and article reference, and reads the token from the
                // response body.
                Replace r = Replace.of(urlString);
                URLHelper.addCommonParameters(r);
                r.put("CUSTOMER", article.getCustomer());
                r.put("ARTICLE_REF", article.getRefId());

                String url = r.getResult().toString();
                Response response = null;

                try {
                    response = URLHelper.getResponse(url);
                    result = response.body().string();
                } catch (IOException e) {
                    // A failed request leaves a null token, which is still passed to the
                    // send-token template below.
                    result = null;
                    L.error(TAG, resources.getFormattedString(R.string.log_error_fetching_sharing_token, url));
                } finally {
                    // Runs on success and on failure, so the response is released even when
                    // reading the body throws.
                    Utils.closeQuietly(response);
                }

                String hostname = resources.getString(R.string.share_hostname);

                // Second template, the share link itself, carrying hostname, customer, article id
                // as CATALOG, reference, external id and token. This URL is only built, never
                // requested.
                urlString = resources.getString(R.string.url_social_sharing_send_token);

                r = Replace.of(urlString);
                URLHelper.addCommonParameters(r);
                r.put("HOSTNAME", hostname);
                r.put("CUSTOMER", article.getCustomer());
                r.put("CATALOG", article.getArticleId());
                r.put("ARTICLE_REF", article.getRefId());
                r.put("EXTERNAL_ID", article.getExternalId());
                r.put("TOKEN", result);

                result = r.getResult().toString();

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread, so the dialog can be shown from here.
                sharedText = result;
                showChooser(activity);
            }
        };

        // THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        textFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void showChooser(final Activity activity) {
        Context context = Application.getAppContext();
        final PackageManager pm = context.getPackageManager();
        // Mail apps are found with a mailto ACTION_SENDTO query and added first with isEmail true.
        // Because ShareProvider equality is package plus label, an app that also answers the text
        // query below keeps its email entry.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        List<ResolveInfo> resInfo = pm.queryIntentActivities(emailIntent, 0);

        final List<ShareProvider> providers = new ArrayList<ShareProvider>();
        for (ResolveInfo r : resInfo) {
            ShareProvider sp = createProvider(r, true);

            // Skip providers already in the list
            if (sp != null && !providers.contains(sp)) {
                providers.add(sp);
            }
        }

        Intent txtIntent = new Intent();
        txtIntent.setAction(android.content.Intent.ACTION_SEND);
        txtIntent.setType("text/plain");
        // Apps that accept a plain-text ACTION_SEND. Entries equal to a mail app or to each other
        // are dropped by the contains check.
        resInfo = pm.queryIntentActivities(txtIntent, 0);
        for (ResolveInfo r : resInfo) {
            ShareProvider sp = createProvider(r, false);

            // Skip providers already in the list
            if (sp != null && !providers.contains(sp)) {
                providers.add(sp);
            }
        }

        // Add the copy to clipboard to the list
        providers.add(new ShareProvider(Application.getAppContext().getPackageName(), Application.getVolatileResources().getString(R.string.copy_to_clipboard), "com.velrotor.reader.ui.ShareToClipboardActivity", Application.getVolatileResources().getDrawable(R.drawable.icon), false));

        //Show chooser or if there is only 1 item directly show that
        if (providers.size() > 1) {
            // The clipboard entry is always added, so the list is never empty. A single item means
            // no other app was found, and it is then used directly below. Labels are sorted with
            // case-sensitive String.compareTo, so for example "Zebra" sorts before "apple".
            Collections.sort(providers, new Comparator<ShareProvider>() {
                @Override
                public int compare(ShareProvider p1, ShareProvider p2) {
                    return p1.label.compareTo(p2.label);
                }
            });
            ChooserArrayAdapter arrayAdapter = new ChooserArrayAdapter(Application.getAppContext(), R.layout.share_dialog_item, providers);


            // No dialog is shown for a missing or finishing activity, or while this instance's
            // dialog is still showing.
            if (activity != null && !activity.isFinishing() &&
                    (chooserDialog == null || !chooserDialog.isShowing())) {
                chooserDialog = new AlertDialog.Builder(activity)
                        .setTitle(Application.getVolatileResources().getString(R.string.rss_share_intentpicker_title))
                        .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the adapter position. It matches providers because the
                                // adapter was built from the same sorted list.
                                shareWith(activity, providers.get(which));
                            }
                        }).create();
                chooserDialog.show();
            }
        } else if (providers.size() == 1) {
            // With only the clipboard entry there is nothing to choose, so it is used without a
            // dialog.
            shareWith(activity, providers.get(0));
        }

    }

    /**
     * Maps a few known app package names to tracking targets. Any other package, including this
     * app's own clipboard entry, is tracked as Unknown.
     */
    private static AbstractTracker.SharingTarget targetForPackage(String packageName) {
        switch (packageName) {
            case "com.twitter.android":
                return AbstractTracker.SharingTarget.Twitter;
            case "com.facebook.katana":
                return AbstractTracker.SharingTarget.Facebook;
            case "com.google.android.apps.plus":
                return AbstractTracker.SharingTarget.GooglePlus;
            case "com.linkedin.android":
                return AbstractTracker.SharingTarget.LinkedIn;
            case "com.android.mms":
                return AbstractTracker.SharingTarget.SMS;
            default:
                return AbstractTracker.SharingTarget.Unknown;
        }
    }

    /**
     * Uses the application's label and icon rather than the resolved activity's, so two activities
     * of one app get the same label and count as duplicates. Returns null when the package cannot
     * be found, and callers skip null.
     */
    private ShareProvider createProvider(ResolveInfo r, boolean isEmail) {
        PackageManager pm = Application.getAppContext().getPackageManager();
        String packageName = r.activityInfo.packageName;
        String activityName = r.activityInfo.name;

        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            CharSequence label = pm.getApplicationLabel(info);
            Drawable icon = pm.getApplicationIcon(packageName);
            ShareProvider sp = new ShareProvider(packageName, label, activityName, icon, isEmail);
            return sp;

        } catch (final NameNotFoundException e) {
            L.error(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Fetches a fresh token on a background thread, then fills the intent and starts it from
     * onPostExecute. There is no offline check here. A failed request leaves the token empty,
     * which putArticleText treats as no share URL.
     */
    private static void putArticleExtras(final Activity activity, final ShareProvider sp, final Intent intent) {
        final VolatileResources resources = Application.getVolatileResources();
        AsyncTask<Void, Void, String> textFetchTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String result = "";

                String urlString = resources.getString(R.string.url_social_sharing_generate_token);

                Replace r = Replace.of(urlString);
                URLHelper.addCommonParameters(r);
                r.put("CUSTOMER", sharedArticle.getCustomer());
                r.put("ARTICLE_REF", sharedArticle.getRefId());

                String url = r.getResult().toString();
                Response response = null;

                try {
                    response = URLHelper.getResponse(url);
                    result = response.body().string();
                } catch (IOException e) {
                    L.error(TAG, resources.getFormattedString(R.string.log_error_fetching_sharing_token, url));

                } finally {
                    Utils.closeQuietly(response);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // The intent is started here, after its extras are set, which is why shareWith
                // does not start it for this case.
                putArticleText(activity, sp, intent, result);
                activity.startActivity(intent);
            }
        };

        textFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the subject, HTML body and plain-text body for an article email. Each template gets
     * the app name, title, publication title and publication date, and the header and footer also
     * get the share URL.
     */
    private static void putArticleText(final Activity activity, ShareProvider sp, Intent intent, String result) {
        final VolatileResources resources = Application.getVolatileResources();
        String hostname = resources.getString(R.string.share_hostname);

        // If the result from the text fetch task is empty do not create a share URL
        if (TextUtils.isEmpty(result)) {
            // hostname is reused to hold the full share URL. Empty means the URL placeholders are
            // filled with an empty string.
            hostname = "";
        } else {
            String urlString = resources.getString(R.string.url_social_sharing_send_token);
            Replace replace = Replace.of(urlString);
            URLHelper.addCommonParameters(replace);
            replace.put("HOSTNAME", hostname);
            replace.put("CUSTOMER", sharedArticle.getCustomer());
            replace.put("CATALOG", sharedArticle.getArticleId());
            replace.put("ARTICLE_REF", sharedArticle.getRefId());
            replace.put("EXTERNAL_ID", sharedArticle.getExternalId());
            replace.put("TOKEN", result);

            hostname = replace.getResult().toString();
        }

        // Both catalog values stay empty for an article with no catalog.
        String catalogName = "";
        if (sharedArticle.getCatalog() != null) {
            catalogName = sharedArticle.getCatalog().getCleanTitle();
        }

        String catalogDate = "";
        if (sharedArticle.getCatalog() != null) {
            catalogDate = DateHelper.formatDate(sharedArticle.getCatalog().getPublished(), Application.getVolatileResources().getString(R.string.email_date_format));
        }


        Replace replace = Replace.ofResource(R.string.email_sharing_subject);
        URLHelper.addCommonParameters(replace);
        replace.put("APP_NAME", resources.getText(R.string.app_name));
        replace.put("TITLE", sharedArticle.getTitle());

        replace.put("PUBLICATION_TITLE", catalogName);
        replace.put("PUBLICATION_DATE", catalogDate);

        String subject = replace.getResult().toString();

        replace = Replace.ofResource(R.string.email_sharing_header);
        URLHelper.addCommonParameters(replace);
        replace.put("APP_NAME", resources.getText(R.string.app_name));
        replace.put("TITLE", sharedArticle.getTitle());
        replace.put("PUBLICATION_TITLE", catalogName);
        replace.put("PUBLICATION_DATE", catalogDate);
        replace.put("URL", hostname);

        String bodyHeader = replace.getResult().toString();

        replace = Replace.ofResource(R.string.email_sharing_footer);
        URLHelper.addCommonParameters(replace);
        replace.put("APP_NAME", resources.getText(R.string.app_name));
        replace.put("TITLE", sharedArticle.getTitle());
        replace.put("PUBLICATION_TITLE", catalogName);
        replace.put("PUBLICATION_DATE", catalogDate);
        replace.put("URL", hostname);

        String bodyFooter = replace.getResult().toString();

        // Hard cap on the article HTML. With limit -1 and 70000 characters, the first check is
        // skipped, and the second cuts the content to 60000 and appends the ellipsis and the
        // uppercase too-large notice.
        int maxContentLength = 60000;

        StringBuilder articleContent = new StringBuilder(sharedArticle.getHighlightedContent());

        // Send short mail, if configured
        int limit = resources.getInteger(R.integer.email_content_limit);
        // A limit of -1, or one at or above the cap, turns the short mail off. With limit 500 and
        // 2000 characters, the content is cut to 500 and ends in an ellipsis and two line breaks,
        // and the cap check below then no longer applies.
        if (limit > -1 && limit < maxContentLength && articleContent.length() > limit) {
            articleContent.delete(limit, articleContent.length());
            articleContent.append("...<br><br>");
        }

        if (articleContent.length() > maxContentLength) {
            articleContent.delete(maxContentLength, articleContent.length());

            articleContent.append("...<br><br>");
            articleContent.append(resources.getString(R.string.article_is_too_large).toUpperCase());
            // The user is also told by a toast that the mail content was cut.
            Toast.makeText(activity, R.string.article_is_too_large, Toast.LENGTH_LONG).show();
        }

        StringBuilder body = new StringBuilder();
        body.append("<html><body>");
        body.append("<p>").append(bodyHeader).append("</p>");

        if (sharedArticle.getSupertitle().length() > 0) {
            body.append("<p><h1>").append(sharedArticle.getSupertitle()).append("</h1></p>");
        }

        body.append("<p><h2><large>").append(sharedArticle.getTitle()).append("</large></h2></p>");

        if (sharedArticle.getSubtitle().length() > 0) {
            body.append("<p><b><medium>").append(sharedArticle.getSubtitle()).append("</medium></b></p>");
        }

        body.append("<small>").append(articleContent.toString()).append("</small>");
        body.append("<br>").append(bodyFooter).append("<br>");
        body.append("</body></html>");


        // The plain-text fallback is the same HTML, rendered and stripped of markup by
        // Html.fromHtml.
        String bodyText = Html.fromHtml(body.toString()).toString();

        // Gmail and Inbox get the share URL appended to the plain text
        if (resources
                .getString(R.string.email_sharing_footer)
                .contains("[URL]")
                && (sp.packageName.equals("com.google.android.gm") || sp.packageName.equals("com.google.android.apps.inbox"))) {
            // For the two listed mail packages, when the footer template contains the [URL]
            // placeholder, the share URL is also appended to the plain text.
            bodyText += hostname;
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Both forms are sent, and the receiving app chooses which extra to use.
        intent.putExtra(Intent.EXTRA_HTML_TEXT, body.toString());
        intent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);
    }

    /**
     * Sets the type back to text/plain, replacing the text/html set in shareWith, because RSS mail
     * has only plain text. The subject comes from a template, and the body is an intro line, the
     * feed title and the feed URL.
     */
    private static void putRssExtras(Intent intent) {
        String appName = Application.getVolatileResources().getString(R.string.app_name);

        Replace replace = Replace.ofResource(R.string.rss_share_subject);
        replace.put("NEWS_FROM", Application.getVolatileResources().getString(R.string.rss_news_from));
        replace.put("APP_NAME", appName);
        replace.put("TITLE", sharedRss.getTitle());

        intent.putExtra(Intent.EXTRA_SUBJECT, replace.getResult().toString());
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, Application.getVolatileResources().getFormattedString(R.string.rss_body_text, appName) + "\n\n" + sharedRss.getTitle() + "\n" + sharedRss.getUrl());
    }


    /**
     * One share target: the explicit component to launch, its label and icon for the chooser row,
     * and whether it came from the mail query.
     */
    public class ShareProvider {
        String packageName, activityName, label;
        Drawable icon;
        boolean isEmail;

        public ShareProvider(String packageName, CharSequence label, String activityName, Drawable icon, boolean isEmail) {
            this.packageName = packageName;
            // A null label becomes empty, so equals, hashCode and sorting never see null.
            this.label = label != null ? label.toString() : "";
            this.activityName = activityName;
            this.icon = icon;
            this.isEmail = isEmail;
        }

        /**
         * Equality is package name plus label only, ignoring activity name and isEmail. The
         * duplicate checks in showChooser depend on this.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ShareProvider that = (ShareProvider) o;

            if (!packageName.equals(that.packageName))
                return false;
            return label.equals(that.label);
        }

        @Override
        public int hashCode() {
            // Consistent with equals: it combines the same two fields with the usual multiplier of
            // 31.
            return packageName.hashCode() * 31 + label.hashCode();
        }
    }
}
