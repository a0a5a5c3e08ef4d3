/*
 * Represents one item of the full RSS feed and manages its cached files: the feed XML, the content
 * of each item and its image. The feed XML is downloaded again only when the network is up and a
 * timestamp in preferences is older than a configured period. A parser is then built from the
 * stored file, or from a fresh download when no file is stored. saveItems stores content and
 * images for every parsed item and then deletes files in the "rss" directory older than the last
 * item's publish time. The read flag is cached on the instance and kept in sync through
 * RssStatusHelper.
 */
package com.velrotor.reader.model.content;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.exception.HttpException;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.NetworksUtility;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.fragments.helper.RssStatusHelper;
import com.velrotor.reader.model.content.parsers.FullRSSParser;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Response;

import org.apache.commons.io.FileUtils;

public class FullRSS extends RSSItem {

    private static final long serialVersionUID = 3828475597435178623L;

    private static final String TAG = FullRSS.class.getSimpleName();

    private final String guid;
    private final String source;

    private String description;
    private String image;

    /**
     * A flag if this rss has been read.
     */
    private boolean mRead;

    /**
     * <p>
     * The item's image width, updated each time the image size is read
     * from the stored image.
     * </p>
     * <p>
     * If value is still -1, it has not been calculated yet or we couldn't calculate.
     * </p>
     */
    private int mWidth = -1;

    /**
     * <p>
     * The item's image height, updated each time the image size is read
     * from the stored image.
     * </p>
     * <p>
     * If value is still -1, it has not been calculated yet or we couldn't calculate.
     * </p>
     */
    private int mHeight = -1;

    /**
     * The guid must be non-null, because equals and hashCode dereference it.
     */
    public FullRSS(String guid, String published, String category, String source, String title, String url, String description, String image) {

        super(published, title, url);

        this.guid = guid;
        this.category = category;
        this.source = source;
        this.description = description;
        this.image = image;
    }

    private final String category;

    @Override
    public String getSubtitle() {
        return this.category;
    }

    /**
     * The given string is a format pattern whose first placeholder receives this item's guid,
     * which gives each item its own local storage key.
     */
    public String buildLocalUrl(String url) {
        return String.format(url, this.getGuid());
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        // Compares the exact runtime class and the RSSItem state first, then the guid.
        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o)) return false;

        FullRSS rss = (FullRSS) o;

        return guid.equals(rss.guid);
    }

    public String getGuid() {
        return this.guid;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    public String getImage() {
        return this.image;
    }

    @Override
    public int hashCode() {

        int result = super.hashCode();

        result = 31 * result + guid.hashCode();

        return result;
    }

    /**
     * Only the bounds are decoded, so the image is not loaded into memory. When the file is
     * missing or has no valid size, the previous values are kept, which means the result is -1 by
     * -1 until a read succeeds.
     */
    public ImageSize getImageSize() {

        String path = this.buildImagePath(this.getImage());

        if (Storage.getInstance().fileExists(path)) {

            BitmapFactory.Options options = new BitmapFactory.Options();

            // only read the image bounds
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(Storage.getInstance().getFile(path).getAbsolutePath(), options);

            if (options.outWidth > 0 && options.outHeight > 0) {
                this.mWidth = options.outWidth;
                this.mHeight = options.outHeight;
            }
        }
        return new ImageSize(this.mWidth, this.mHeight);
    }

    public String getItemsContentUrl() {

        return this.buildLocalUrl(Application.getAppResources().getString(R.string.local_url_full_rss_items_content));
    }

    public String getReadStatusUrl() {

        return this.buildLocalUrl(Application.getAppResources().getString(R.string.local_url_full_rss_items_read_status));
    }

    /**
     * Returns the part of the published string from its first space onward, keeping that space: "X
     * Y" gives " Y".
     */
    public String getTimeText() {

        int startIndex = getPublished().indexOf(' ');

        return getPublished().substring(startIndex);
    }

    public String getSource() {
        return this.source;
    }

    /**
     * The helper is called only the first time on this instance, and later calls just keep the
     * flag set.
     */
    public void markRead() {
        if (!this.mRead) {
            RssStatusHelper.setRead(this);
        }

        this.mRead = true;
    }

    /**
     * A false result is checked against the helper again on every call. Once true, it is cached
     * and the helper is no longer consulted.
     */
    public boolean isRead() {
        if (!this.mRead) {
            this.mRead = RssStatusHelper.isRead(this);
        }

        return mRead;
    }

    /**
     * <p>
     * Reload the full RSS xml if it is stale.
     * </p>
     * <p>
     * Throws an {@link HttpException} if the download fails with anything but a 404.
     * <p/>
     */
    public static void refreshIfStale(String rssUrl) throws HttpException {

        if (Application.getAppResources().getBoolean(R.bool.rss_enabled) &&
                !"".equals(rssUrl)) {

            // The key includes the package name, so each app build keeps its own timestamp.
            long lastDownloadedKey = ReaderPreferenceUtilities
                    .getLong("com.velrotor.reader.full_rss_xml_last_downloaded_key"
                            + getPackageName());
            long rePeriod = Application.getAppResources().getInteger(R.integer.full_rss_xml_re_download_period);

            // rePeriod is subtracted from currentTimeMillis, so it is counted in milliseconds. A
            // download happens when the last one is older than that window.
            if (NetworksUtility.isNetworkAvailable() &&
                    lastDownloadedKey < System.currentTimeMillis() - rePeriod) {
                downloadFeed(rssUrl);
            }
        }
    }

    /**
     * Deletes the cached XML before saving the new stream, so the file is never appended to. A 404
     * also removes the file. Both that case and a successful download update the timestamp, which
     * postpones the next attempt for a full period. Any other HttpException is rethrown before the
     * timestamp is written, so the next call tries again.
     */
    private static void downloadFeed(String rssUrl) throws HttpException {

        Storage storage = Storage.getInstance();

        String appId = getPackageName();

        String storageKey = Application.getAppResources().getFormattedString(R.string.local_url_full_rss_xml, appId);

        L.debug(TAG, "Loading RSS feed from url: " + rssUrl);

        Response response = null;
        InputStream inputStream = null;

        try {
            response = URLHelper.getResponse(rssUrl);
            inputStream = response.body().byteStream();

            storage.deleteFile(storageKey);

            storage.saveStream(inputStream, storageKey);

        } catch (HttpException e) {
            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                storage.deleteFile(storageKey);
            } else {
                // Pass it on!
                throw e;
            }
        } finally {

            Utils.closeQuietly(inputStream);
            Utils.closeQuietly(response);
        }

        ReaderPreferenceUtilities.putLong(("com.velrotor.reader.full_rss_xml_last_downloaded_key" + appId),
                System.currentTimeMillis());
    }

    /**
     * Synchronized on the class, together with createParser and saveItems, so refreshing the file
     * and reading it do not overlap. HttpException is caught here as an IOException, so a failed
     * refresh is only logged and parsing falls back to whatever file is stored.
     */
    public static synchronized FullRSSParser fetchParser(String rssUrl) throws UnsupportedEncodingException {
        try {
            refreshIfStale(rssUrl);
        } catch (IOException e) {
            L.warn(TAG, e.getMessage(), e);
        }
        return createParser(rssUrl);
    }

    /**
     * When no file is stored and the URL is empty, the parser is constructed with a null stream.
     * The debug flag is passed to storage as the safe-mode argument.
     */
    public static synchronized FullRSSParser createParser(String rssUrl) throws UnsupportedEncodingException {

        String rssPath = Application.getAppResources().getFormattedString(R.string.local_url_full_rss_xml, FullRSS.getPackageName());

        Storage storage = Storage.getInstance();

        boolean safeMode = Application.getAppResources().getBoolean(R.bool.debug);

        FileInputStream inputStream = null;

        if (storage.fileExists(rssPath)) {

            inputStream = storage.getFileInputStream(rssPath, safeMode);

        } else if (rssUrl.length() > 0) {

            L.debug(TAG, "Loading RSS url: " + rssUrl);

            inputStream = storage.downloadAndOpen(rssUrl, rssPath, safeMode);
        }

        return new FullRSSParser(inputStream);

    }

    public static FullRSSParser fetchDefaultParser() throws UnsupportedEncodingException {

        // The rss_url resource is a template, and URLHelper fills in its common parameters before
        // the result is used as the feed URL.
        Replace replace = Replace.of((CharSequence) Application.getAppResources().getString(
                R.string.rss_url));

        URLHelper.addCommonParameters(replace);

        String rssUrl = replace.getResult().toString();

        return FullRSS.fetchParser(rssUrl);
    }

    public static String getPackageName() {
        return Application.getAppContext().getPackageName();
    }

    /**
     * The extension is taken from the image URL only when a dot comes after the first character
     * and within the last five characters, and "jpg" is used otherwise. Example: "photo.jpeg" has
     * its dot at index 5 of 10, 5 >= 5 holds, so the suffix is "jpeg". In "a.b/image" the dot is
     * at index 1, which is below 4, so the suffix is "jpg".
     */
    public String buildImagePath(String image) {
        String suffix = "jpg";
        if (image != null && image.length() > 0) {
            int index = image.lastIndexOf(".");
            if (index > 0 && index >= image.length() - 5 && index < image.length()) {
                suffix = image.substring(index + 1);
            }
        }
        return String.format(Application.getAppResources().getString(R.string.local_url_full_rss_items_image), getGuid(), suffix);
    }

    /**
     * The publish string is parsed as "yyyy-MM-dd HH:mm" in the Europe/Copenhagen zone. Every
     * direct entry of the "rss" directory whose modification time is earlier than that moment is
     * removed, and forceDelete also removes directories with their contents. A parse error or a
     * failed delete is logged and stops the cleanup.
     */
    private static void deleteOldFiles(String lastPublished) {

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
            final Date date = format.parse(lastPublished);

            File directory = Storage.getInstance().getFile("rss");
            if (directory.exists()) {
                File[] filesToDelete = directory.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return FileUtils.isFileOlder(file, date);
                    }
                });

                if (filesToDelete != null && filesToDelete.length > 0) {
                    for (File f : filesToDelete) {
                        FileUtils.forceDelete(f);
                    }
                }
            }
        } catch (ParseException | IOException e) {
            L.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Content is fetched only for items with a non-empty guid and source whose file is not stored
     * yet. An IOException is logged and the loop goes on with the next item.
     */
    public static synchronized void saveItems(FullRSSParser feed) {

        List<FullRSS> items = feed.getItems();

        for (FullRSS item : items) {
            if (null != item
                    && null != item.getGuid()
                    && item.getGuid().length() > 0
                    && null != item.getSource()
                    && item.getSource().length() > 0) {
                try {
                    String path = item.getItemsContentUrl();
                    Storage storage = Storage.getInstance();
                    if (!storage.fileExists(path)) {
                        InputStream inputStream = null;
                        Response response = null;

                        try {
                            response = URLHelper.getResponse(item.getSource(), false);
                            inputStream = response.body().byteStream();
                            storage.saveStream(inputStream, path);
                        } finally {
                            Utils.closeQuietly(inputStream);
                            Utils.closeQuietly(response);
                        }
                    }
                } catch (IOException ioe) {
                    L.error(TAG, "Unable to save RSS item: " + ioe.getMessage(), ioe);
                }
            }

            // Runs for every item, including ones skipped above, and only queues the work, so
            // images may still be downloading when this method returns.
            downloadImage(item);
        }

        if (items.size() > 0) {
            // The cutoff is the published value of the last item in the parser's list.
            String lastPublished = items.get(items.size() - 1).getPublished();
            deleteOldFiles(lastPublished);
        }
    }

    public String getDescription() {
        return this.description;
    }

    // A helper class for handling the width and height of images.
    public static class ImageSize {
        public int width;
        public int height;

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * AsyncTask.execute queues the runnable on the shared serial executor, so image downloads run
     * one after another off the calling thread. Images that are already stored are skipped.
     */
    private static void downloadImage(final FullRSS rss) {
        AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        InputStream inputStream = null;
                        Response response = null;
                        try {
                            // Try to find image and save out to a file
                            if (rss != null && rss.getImage() != null && rss.getImage().length() > 0) {
                                String path = rss.buildImagePath(rss.getImage());
                                Storage storage = Storage.getInstance();
                                if (!storage.fileExists(path)) {
                                    response = URLHelper.getResponse(rss.getImage(), false);
                                    inputStream = response.body().byteStream();
                                    storage.saveStream(inputStream, path);
                                }
                            }
                        } catch (IOException ioe) {
                            L.error(TAG, "Unable to download image for RSS item: " + ioe.getMessage(), ioe);
                        } finally {
                            Utils.closeQuietly(inputStream);
                            Utils.closeQuietly(response);
                        }
                    }
                });
    }
}
