/*
 * Models a catalog in the reader's library as a row of the "catalogs" table, on top of the shared
 * fields in AbstractCatalogData. It resolves storage paths for pages and thumbnails. It keeps
 * three bookmark slots in one '$'-separated string, indexed by the nested Bookmark enum. The
 * static delete removes the database row first, then the template package if one is no longer
 * needed, the spread cache, read status, the held current catalog and the catalog directories.
 * Identity for equals and hashCode rests on catalogID alone, while ordering uses the publication
 * value.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.base.utils.DateHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.image.SpreadCache;
import com.velrotor.reader.utilities.network.RemoveTemplatePackageTask;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Describes a KioskCatalog
 */
public class Catalog extends AbstractCatalogData implements Serializable, Comparable {

    private static final long serialVersionUID = 2081107821570649724L;

    private static final String TAG = Catalog.class.getSimpleName();

    /**
     * Stays -1 until the constructor or setCatalogID sets it. Because equals and hashCode use only
     * this field, two catalogs that both still hold -1 compare equal.
     */
    private long catalogID = -1;

    /**
     * The dollar sign is escaped because an unescaped "$" is the regex end-of-input anchor, and
     * the split must happen on the literal character.
     */
    private static final Pattern BOOKMARK_SEPARATOR_PATTERN = Pattern.compile("\\$");

    /**
     * The UNIQUE constraint allows only one row per catalog number and customer. The
     * partialcontent default is the name of PartialContent.Full, which matches the field's default
     * here.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS catalogs ("
            + "catalogID INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "catalog INT, "
            + "customer VARCHAR(20), "
            + "height INT, "
            + "pages INT, "
            + "published DATE, "
            + "downloaded DATETIME, "
            + "title VARCHAR(40), "
            + "version INT, "
            + "width INT, "
            + "folderID VARCHAR(40), "
            + "star INT default 0, "
            + "bookmark VARCHAR(60), "
            + "type VARCHAR(15), "
            + "partialcontent VARCHAR(16) DEFAULT '" + PartialContent.Full.name() + "', "
            + "filesversion INT, "
            + "internal_version INT, "
            + "CONSTRAINT cc UNIQUE (catalog, customer));";
    /**
     * Returned by listCatalogFiles and changed only through setAutoDeletePrevention.
     */
    private boolean mAutoDeletePrevention = false;

    /**
     * An empty or null value is replaced with "$$" the first time getBookmark runs.
     */
    private String bookmark = "";

    /** How much the paged content differs from the full paper version. */
    private PartialContent partialContent = PartialContent.Full;

    /**
     * Starts true and is cleared by getThumbnailPath the first time no small or large thumbnail
     * file is found.
     */
    private boolean mThumbnailCompatibilityMode = true;

    /**
     * @param catalogID             The id of the catalog
     * @param customer              The customer the catalog belongs to
     * @param published             The publicationdate of the catalog
     * @param catalog               The catalog number of the catalog
     * @param pages                 The amount of pages in the catalog
     * @param contentVersion        The version of the catalog data and content
     * @param spreadVersion         The version of the catalog spreads
     * @param width                 The width of the thumbs in the catalog
     * @param height                The height of the thumbs in the catalog
     * @param title                 The title of the catalog
     * @param folderID              The folder id the catalog belongs to
     * @param archive               If the catalog is and archive catalog or not
     * @param autoDeletePrevention  Indicates if this catalog shall be auto deleted or not
     * @param bookmark              The bookmark
     * @param partial               The partial content of the catalog
     */
    public Catalog(long catalogID,
                   String customer, String published, int catalog, int pages, int contentVersion, int spreadVersion, int width, int height,
                   String title, String folderID, boolean archive, boolean autoDeletePrevention, String bookmark, String partial,
                   int paperVersion) {
        super(customer, published, catalog, pages, contentVersion, spreadVersion, height, width, folderID, archive, paperVersion);
        this.catalogID = catalogID;
        this.title = title;
        this.mAutoDeletePrevention = autoDeletePrevention;
        this.bookmark = bookmark;
        // A null partial keeps Full. A string that is not an exact constant name makes valueOf
        // throw IllegalArgumentException.
        if (null != partial)
            this.partialContent = PartialContent.valueOf(partial);
    }

    public void setCatalogID(final long catalogID) {
        this.catalogID = catalogID;
    }

    public String getThumbnailPath(int page) {
        // Tries the small thumbnail file, then the large one, then falls back to the
        // THUMBNAIL_PAGE path. After the first miss the flag stays false, so for this instance
        // later pages skip the file checks even if their small or large files exist.
        if (mThumbnailCompatibilityMode) {
            String path = getFilePath(FileType.SMALL_THUMBNAIL_PAGE, page);
            if (Storage.getInstance().fileExists(path))
                return path;
            path = getFilePath(FileType.LARGE_THUMBNAIL_PAGE, page);
            if (Storage.getInstance().fileExists(path))
                return path;
            mThumbnailCompatibilityMode = false;
        }
        return getFilePath(FileType.THUMBNAIL_PAGE, page);
    }

    /**
     * Returns mAutoDeletePrevention unchanged.
     */
    public boolean listCatalogFiles() {
        return mAutoDeletePrevention;
    }

    public String getBookmark() {
        // "$$" splits, with limit -1, into three empty slots, one for each Bookmark constant. The
        // replacement is written back to the field, not only returned.
        if (bookmark == null || bookmark.length() <= 0) {
            bookmark = "$$";
        }
        return bookmark;
    }

    public long getCatalogID() {
        return catalogID;
    }

    public String getDisplayTitle() {
        // Emptiness is tested on the trimmed clean title, but the untrimmed clean title is what
        // gets shown. For example, "Weekly 2020-01-01" might become "Weekly - " followed by the
        // formatted date, while a title that is only a date shows the date alone.
        if (!TextUtils.isEmpty(getCleanTitle().trim())) {
            return getCleanTitle() + " - " + DateHelper.formatDate(getPublished(), Application.getInstance().getString(R.string.library_date));
        } else {
            return DateHelper.formatDate(getPublished(), Application.getInstance().getString(R.string.library_date));
        }
    }


    public int getThumbHeight() {
        // A height of zero or below falls back to the default from the resources; getThumbWidth
        // does the same for width.
        if (height <= 0) {
            return Application.getInstance().getResourceInteger(R.integer.default_catalog_thumb_height);
        }
        return height;
    }

    public String getLockFileName() {
        return "kiosk_" + getCustomer() + "_" + getCatalog() + ".lck";
    }

    public String getCleanTitle() {
        String clean = title;
        if (!TextUtils.isEmpty(title)) {
            // Removes every match of Provisional.DATE_PATTERN. A null or empty title is returned
            // as it is.
            clean = Provisional.DATE_PATTERN.matcher(title).replaceAll("");
        }
        return clean;
    }

    /**
     * Indicates how much paper content exists in the paged view.
     */
    public PartialContent getPartialContent() {
        return partialContent;
    }

    public int getThumbWidth() {
        if (width <= 0) {
            return Application.getInstance().getResourceInteger(R.integer.default_catalog_thumb_width);
        }
        return width;
    }

    public boolean isPortrait() {
        // Uses the fallback dimensions, and equal width and height count as not portrait.
        return getThumbWidth() < getThumbHeight();
    }

    @Override
    public ContentValues getInsertValues() {
        // catalogID is left out so that AUTOINCREMENT assigns it. contentVersion goes into
        // "version", and archive is stored as "archive" or an empty string. The bookmark, star and
        // spread version are not written.
        final ContentValues values = new ContentValues();
        values.put("customer", customer);
        values.put("published", published);
        values.put("catalog", catalog);
        values.put("pages", pages);
        values.put("version", contentVersion);
        values.put("height", height);
        values.put("width", width);
        values.put("title", title);
        values.put("folderID", folderID);
        values.put("type", archive ? "archive" : "");
        values.put("partialcontent", partialContent.name());
        return values;
    }

    public void setAutoDeletePrevention(final boolean autoDeletePrevention) {
        this.mAutoDeletePrevention = autoDeletePrevention;
    }

    public void setBookmarkPage(final int page, final Bookmark bookmark) {
        // getBookmark is called first so the field is never null and splits into at least three
        // slots. Limit -1 keeps trailing empty strings; without it "12$$" would split into just
        // ["12"]. For example, "12$$" with page 7 and Article gives ["12","",""] and becomes
        // "12$7$".
        getBookmark();
        final String[] parts = BOOKMARK_SEPARATOR_PATTERN.split(this.bookmark, -1);
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (bookmark.getIndex() == i) {
                builder.append(page);
            } else {
                builder.append(parts[i]);
            }
            // The separator goes between parts but not after the last one, so the number of slots
            // is kept.
            if (i != (parts.length -1)) {
                builder.append("$");
            }
        }
        this.bookmark = builder.toString();
    }

    /**
     * Reads the slot at the constant's index. For example, with "12$7$", Page returns 12 and
     * ScrollTo finds "" and returns -1. A slot that is not numeric makes Integer.valueOf throw
     * NumberFormatException.
     */
    public int getBookmarkPage(final Bookmark bookmark) {
        getBookmark();
        final String[] parts = BOOKMARK_SEPARATOR_PATTERN.split(this.bookmark, -1);

        for (int i = 0; i < parts.length; i++) {
            if (bookmark.getIndex() == i) {
                if (parts[i].length() == 0) {
                    return -1;
                }
                return Integer.valueOf(parts[i]);
            }
        }
        // Reached when the bookmark string has fewer slots than the requested index.
        return -1;
    }

    public void setPartialContent(final PartialContent partialContent) {
        this.partialContent = partialContent;
    }

    public String getFilePath(final FileType path, final int pageNumber) {
        // The page number is formatted into the path resource of the file type and appended to the
        // paper path.
        String storagePath = Application.getInstance().getFormattedString(path.getPathResource(), new Object[]{pageNumber});
        return getPaperPath() + storagePath;
    }

    /**
     * Returns false without touching files if the database delete fails. Otherwise the cleanup
     * runs in order, and the result depends only on the directory removal.
     */
    public static boolean delete(Catalog catalog) {
        L.debug(TAG, "Deleting catalog " + catalog);

        if (DatabaseHelper.getInstance().deleteCatalog(catalog)) {

            removeEmptyPackage(catalog.getCustomer(), catalog.getFolderID());

            // Clears the whole "spreads" disk cache, not only the entries for this catalog, and
            // then closes it.
            final SpreadCache.ImageCacheParams cacheParams =
                    new SpreadCache.ImageCacheParams(Application.getAppContext(), "spreads");
            cacheParams.initDiskCacheOnCreate = true;
            final SpreadCache cache = new SpreadCache(cacheParams);
            cache.clearCache();
            cache.close();

            ArticleStatusHelper.clearRead(catalog.getCatalog());

            final Catalog currentCatalog = ArticleDataHolder.getInstance().getCatalog();
            // equals compares catalogID, so the held catalog is cleared when it has the same id as
            // the deleted one.
            if (currentCatalog != null && currentCatalog.equals(catalog)) {
                ArticleDataHolder.getInstance().clear();
            }

            final Storage storage = Storage.getInstance();
            final File catalogDir = storage.getFile(catalog.getPaperPath());
            // A directory that is already gone still counts as a successful delete.
            if (catalogDir == null || !catalogDir.exists()) {
                L.debug(TAG, "Catalog path doesn't exist " + catalogDir);
                return true;
            }

            final boolean deleted = storage.delete(catalogDir);

            if (deleted) {
                L.debug(TAG, "Deleted path " + catalogDir);
                // After the paper path is removed, the customer/catalog directory is deleted too
                // if no files remain in it. A failure there is not logged and does not change the
                // result.
                final int customerDirFileCount = storage.getFileCount(catalog.getCustomer() + "/" + catalog.getCatalog());
                if (customerDirFileCount == 0) {
                    final File customerDir = storage.getFile(catalog.getCustomer() + "/" + catalog.getCatalog());
                    if (storage.delete(customerDir)) {
                        L.debug(TAG, "Deleted empty catalog path " + customerDir);
                    }
                }
            } else {
                L.error(TAG, "Error deleting path " + catalogDir);
                // Returns false here even though the database row and caches are already removed.
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Delete template package if no catalogs left
     */
    private static void removeEmptyPackage(final String customer, final String folderID) {
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        // Values are escaped with sqlEscapeString. An empty folderID filters by customer alone.
        String where = "customer = " + DatabaseUtils.sqlEscapeString(customer);

        if (folderID.length() > 0) {
            where += " AND folderID = " + DatabaseUtils.sqlEscapeString(folderID);
        }

        final List<Catalog> catalogs = databaseHelper.getCatalogs("1", null, where);

        // If there are no catalogs left for this customer, delete template package:
        if (catalogs != null && catalogs.size() == 0) {
            RemoveTemplatePackageTask.deleteTemplatePackage(customer, folderID);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Catalog catalog = (Catalog) o;

        if (catalogID != catalog.catalogID) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves, the same fold that
        // Long.hashCode uses.
        return (int) (catalogID ^ (catalogID >>> 32));
    }

    @Override
    public int compareTo(final Object another) {
        Catalog c = (Catalog) another;
        // Orders catalogs by the ordering of getPublished. Passing anything other than a Catalog
        // throws ClassCastException.
        return getPublished().compareTo(c.getPublished());
    }

    /**
     * The different bookmark for a catalog.
     */
    public enum Bookmark {
        /**
         * Each index is a slot position in the bookmark string: Page is 0, Article is 1 and
         * ScrollTo is 2.
         */
        Page(0),
        Article(1),
        ScrollTo(2);

        private final int index;

        Bookmark(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

}
