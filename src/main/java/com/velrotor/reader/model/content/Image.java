/*
 * Models one article image with medium and large URLs, a caption, dimensions and a type, and maps
 * it to a row of the "images" table. Downloaded files are stored under the paper path of the
 * article's catalog, named after the last path segment of the URL. saveToStorage, getLocalPath and
 * isCached all build that same path, so a file saved by one is found by the others. The article
 * must be set before any of these calls.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.net.Uri;

import com.velrotor.reader.base.model.Container;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.base.utils.storage.Storage;

import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;

import okhttp3.Response;

public class Image implements Container, Serializable {

    private static final String TAG = Image.class.getSimpleName();

    private static final long serialVersionUID = 3458646488138L;

    private final String medium;
    private final String large;
    private final String caption;
    private final int width;
    private final int height;
    private final String type;

    private Article article;

    public Image(Article article, String medium, String large, String caption, int width,
            int height, String type) {
        this.article = article;
        this.medium = medium;
        this.large = large;
        this.caption = caption;
        this.width = width;
        this.height = height;
        // A null or empty type falls back to "articleimage", so the stored type is never empty.
        if (type == null || type.length() <= 0) {
            this.type = "articleimage";
        } else {
            this.type = type;
        }
    }

    /**
     * Uri.getLastPathSegment can return null when the URL has no path segments.
     */
    private String getFileName(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    /**
     * Returns -1 when the request or save throws an IOException, otherwise the value reported by
     * saveStream. The response is closed in every case.
     */
    public long saveToStorage(String url) {
        long bytesDownloaded = -1;
        String path = this.getArticle().getCatalog().getPaperPath();
        String fileName = getFileName(url);
        Storage storage = Storage.getInstance();

        Response response = null;

        try {
            response = URLHelper.getResponse(url, false);
            // The directory and file name are joined by plain concatenation, so any separator must
            // already end the paper path.
            bytesDownloaded = storage.saveStream(response.body().byteStream(), path + fileName);
        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
        } finally {
            Utils.closeQuietly(response);
        }

        return bytesDownloaded;
    }

    public String getLocalPath(String url) {
        return this.getArticle().getCatalog().getPaperPath() + getFileName(url);
    }

    public Article getArticle() {
        return article;
    }

    public String getCaption() {
        // Gives an empty string for a null caption, which lets the comparator call compareTo
        // safely. getInsertValues still stores the raw value, which may be null.
        return caption != null ? caption : "";
    }

    public int getHeight() {
        return height;
    }

    @Override
    public ContentValues getInsertValues() {

        ContentValues values = new ContentValues();

        // The article must be set, through the constructor or setArticle, because its ID keys the
        // row.
        values.put("article_id", article.getArticleID());
        values.put("medium", medium);
        values.put("large", large);
        values.put("caption", caption);
        values.put("width", width);
        values.put("height", height);
        values.put("type", type);

        return values;
    }

    public String getLarge() {
        return large;
    }

    public String getMedium() {
        return medium;
    }

    public String getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public boolean isCached(String url) {

        String path = getArticle().getCatalog().getPaperPath();
        String fileName = getFileName(url);

        return Storage.getInstance().fileExists(path + fileName);
    }

    /**
     * Calls length() on the large URL only when extended is true, so it must be non-null in that
     * case. Example: extended true with an empty large URL returns the medium URL.
     */
    public String getPreferredUrl(boolean extended) {

        String defaultUrl = this.getMedium();

        // the large image is only used when requested and available
        return extended && this.getLarge().length() > 0 ? this.getLarge() : defaultUrl;
    }

    @Override
    public String getTableName() {
        return "images";
    }

    /**
     * Orders images by caption in descending order, because the arguments are swapped. A null on
     * either side counts as equal to anything.
     */
    public static class ImageSortComparator implements Comparator<Image> {
        @Override
        public int compare(Image image1, Image image2) {
            if (image1 == null || image2 == null) {
                return 0;
            } else {
                return image2.getCaption().compareTo(image1.getCaption());
            }
        }
    }
}
