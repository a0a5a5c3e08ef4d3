/*
 * Wraps one SQLite database, opened once and shared through a lazily created singleton, and maps
 * its rows to the reader's content model: catalogs, articles with their images, bylines, videos
 * and audio, layout data, ads, bookmarks, teasers, template packages and downloads. Readers build
 * a where clause, query with a fixed column array and build objects by cursor index, so each
 * array's order must match its reader. saveCatalogContent writes an article before its children,
 * so the generated id can be stamped on them; indexArticles then fills the full-text table that
 * searchArticles reads. cleanupDatabase removes orphaned rows and recreates that table empty.
 */
package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.upstream.cache.CacheUtil;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.audio.utils.AudioUtils;
import com.velrotor.reader.base.model.Container;
import com.velrotor.reader.base.model.Teaser;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.StringHelper;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.AudioTrack;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.content.Byline;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Pages;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Video;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.network.DownloadInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Singleton access to the app's SQLite database.
 * A single writable database is opened once and kept open.
 * Bulk inserts of catalog content are done in transactions.
 */
public final class DatabaseHelper {

    public static final String TAG = "DatabaseHelper";

    /**
     * Lazily created by initialize; after that every getInstance call returns this same object.
     */
    private static DatabaseHelper instance;

    /**
     * Opened once in the constructor and never closed here; all methods, including those reached
     * through getInstance(), work on this one connection.
     */
    private final SQLiteDatabase database;

    /**
     * Kept only so getDownloadInfo can hand a context to DownloadInfo.Reader.
     */
    private final Context context;

    /**
     * Order matters: readCatalog reads these by index, for example index 10 is star, 12 is type
     * and 14 is filesversion, so any change here must be mirrored there.
     */
    private static final String[] catalogColumns = new String[]{"catalogID", "customer", "published",
            "catalog", "pages", "version", "height", "width", "title", "folderID", "star", "bookmark", "type", "partialcontent", "filesversion","internal_version"};

    /**
     * createArticle and getArticleByRefId read these by index: 0 article_id, 2 page, 12
     * z_position, 14 priority, 16 parent_article, 17 category_number, 18 category_name.
     * getArticleColumns exposes the same array to other callers.
     */
    private static final String[] articleColumns = new String[]{"article_id", "catalogID", "page",
            "refid", "title", "path", "blurb", "content", "byline", "extra", "subtitle", "supertitle", "z_position",
            "external_id", "priority", "type",
            "parent_article", "category_number", "category_name"};

    /**
     * getSections reads these as first, last, width, height, name at indexes 0 to 4.
     */
    private static final String[] sectionColumns = new String[]{"first", "last", "width", "height", "name"};

    /**
     * getCategories reads these in this order; index 3 is colors and index 4 is number.
     */
    private static final String[] categoryColumns = new String[]{"first", "last", "name", "colors", "number"};

    /**
     * getHitZones passes page (index 3) before z_position (index 2) to the HitZone constructor, so
     * the indexes there differ from this order.
     */
    private static final String[] hitZoneColumns = new String[]{"refid", "path", "z_position", "page"};

    /**
     * getEnrichments reads these in this order: refid, path, page, url, z_position.
     */
    private static final String[] enrichmentColumns = new String[]{"refid", "path", "page", "url", "z_position"};

    /**
     * getImages passes medium (4), large (5), caption (0), width (1), height (2) and type (6) to
     * Image, in that constructor order.
     */
    private static final String[] imageColumns = new String[]{"caption", "width", "height", "small",
            "medium", "large", "type"};

    /**
     * getAds maps these by index; customer is index 11 and articles index 12, and both are passed
     * ahead of later columns in the Ad constructor.
     */
    private static final String[] adColumns = new String[]{"ad_id", "type", "name", "url",
            "timesShown", "tracking", "folder", "catalogs", "pages", "date_from", "date_to", "customer", "articles"};

    /**
     * getAdSources reads the seven columns in exactly this order.
     */
    private static final String[] adSourceColumns = new String[]{"id", "source", "type", "resolution", "orientation", "width", "height"};

    /**
     * Bookmark rows are read as customer, catalog, page, refid, status in getBookmarks,
     * getBookmarksByStatus and getBookmark.
     */
    private static final String[] bookmarkColumns = new String[]{"customer", "catalog", "page", "refid", "status"};

    /**
     * getArticleTeaser passes all seventeen columns, indexes 0 to 16, straight into the Teaser
     * constructor in this order.
     */
    private static final String[] teaserColumns = new String[]{"customer", "catalog", "page", "refid", "folder",
            "title", "blurb", "external_id", "image", "version", "published", "image_width", "image_height",
            "priority", "category", "section_name", "section_number"};

    /**
     * Chooses which open-helper call the constructor makes; initialize always asks for WRITABLE.
     */
    private enum DatabaseState {
        WRITABLE,
        READABLE
    }

    /**
     * Opens "data.db" with schema version 37 through DBOpenHelper, which handles creation and
     * upgrades when the version differs from the file on disk.
     */
    private DatabaseHelper(Context context, DatabaseState dbState) {
        this.context = context;
        SQLiteOpenHelper helper =
                new DBOpenHelper(context, "data.db", null, 37);
        // Any state other than READABLE falls through to the writable database.
        switch (dbState) {
            case READABLE:
                database = helper.getReadableDatabase();
                break;
            case WRITABLE:
            default:
                database = helper.getWritableDatabase();
        }
    }

    /**
     * Synchronized so two threads that both saw a null instance in getOrCreateInstance still build
     * only one helper; the second finds it set and does nothing.
     */
    private synchronized static void initialize(Context context) {
        if (null == instance)
            instance = new DatabaseHelper(context, DatabaseState.WRITABLE);
    }

    /**
     * The unsynchronized null check skips the lock once the instance exists; only the first calls
     * go through initialize.
     */
    private static DatabaseHelper getOrCreateInstance(Context context) {
        if (instance == null) initialize(context);
        return instance;
    }

    /**
     * Creates the singleton with the application context on first use.
     *
     * @return the singleton instance
     */
    public static DatabaseHelper getInstance() {
        // Uses the application context so the long-lived singleton does not hold on to a
        // shorter-lived one.
        return getOrCreateInstance(Application.getAppContext());
    }

    /**
     * Looks a catalog up by its catalog number and customer rather than by its catalogID row key;
     * returns null when no row matches or the query throws SQLException, which is logged.
     */
    public Catalog getCatalog(String customer, int catalogId) {
        Catalog catalog = null;
        Cursor cursor = null;
        // The customer is quoted by sqlEscapeString; the catalog number is an int, so it goes in
        // unquoted.
        final String selection = "catalog = " + catalogId + " AND customer = " + DatabaseUtils.sqlEscapeString(String.valueOf(customer));
        try {
            cursor = database.query("catalogs", catalogColumns, selection, null, null,
                    null, null);
            if (cursor.moveToFirst()) {
                catalog = readCatalog(cursor);
            }
        } catch (SQLException e) {
            L.warn(TAG, String.format(Application.getAppContext().getString(R.string.log_error_db_getting_catalog), selection), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return catalog;
    }

    /**
     * Get the article with a title and the highest priority among the articles with images in the specified catalog
     *
     * @param catalog
     * @return the article or null
     */
    public Article getTopStory(Catalog catalog) {
        // Only images are attached to the result; bylines and sub-articles are not loaded here.
        Cursor cursor = null;
        Article article = null;
        try {
            // The inner join keeps only articles having at least one image row; an article with
            // several images appears several times, but limit 1 still yields one row, the highest
            // priority with a non-empty title.
            String rawQuery = "select articles.* from articles " +
                    "inner join images on articles.article_id=images.article_id " +
                    "where catalogID=? and title != '' " +
                    "order by priority desc limit 1";
            cursor = database.rawQuery(rawQuery, new String[]{String.valueOf(catalog.getCatalogID())});
            if (cursor.moveToFirst()) {
                article = createArticle(cursor, catalog);
                List<Image> images = getImages(article);
                article.setImages(images);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return article;
    }

    /**
     * Rewrites version, title and thumbnail width and height of the row with this catalogID;
     * returns false and logs the SQL when execSQL throws.
     */
    public boolean updateCatalog(Catalog catalog) {
        // The version is placed inside single quotes as it is, while the title goes through
        // sqlEscapeString, which adds the quotes and doubles embedded quotes.
        final String sql = String.format(Locale.getDefault(), "UPDATE catalogs SET version = '%s', title = %s, width = %d, height = %d WHERE catalogID = %d",
                catalog.getContentVersion(), DatabaseUtils.sqlEscapeString(String.valueOf(catalog.getTitle())), catalog.getThumbWidth(), catalog.getThumbHeight(), catalog.getCatalogID());
        try {
            database.execSQL(sql);
            return true;
        } catch (SQLException e) {
            L.error(TAG, Application.getAppContext().getString(R.string.log_error_updating_catalog, sql), e);
            return false;
        }
    }

    /**
     * Stores the catalog's bookmark value as escaped text on its row; executeSql supplies the
     * logging and the true or false result.
     */
    public boolean updateBookmark(Catalog catalog) {
        final String sql = String.format(Locale.getDefault(), "UPDATE catalogs SET bookmark = %s WHERE catalogID = %d", DatabaseUtils.sqlEscapeString(String.valueOf(catalog.getBookmark())), catalog.getCatalogID());
        return executeSql(sql, R.string.log_error_updating_bookmark);
    }

    public boolean updateStar(Catalog catalog) {
        // Maps the boolean from catalog.listCatalogFiles() to 1 or 0; readCatalog turns star == 1
        // back into true.
        final int value = catalog.listCatalogFiles() ? 1 : 0;
        final String sql = String.format(Locale.getDefault(), "UPDATE catalogs SET star = %d WHERE catalogID = %d", value, catalog.getCatalogID());
        try {
            database.execSQL(sql);
            return true;
        } catch (SQLException e) {
            L.error(TAG, Application.getAppContext().getString(R.string.log_error_updating_star, sql), e);
            return false;
        }
    }

    /**
     * Removes every audio row with this media id; used after its cached file has been dropped in
     * removeAudioCache.
     */
    private void deleteAudio(String mediaId) {
        String[] mediaIdArgs = new String[]{mediaId};
        database.delete("audio", "audio_media_id = ?", mediaIdArgs);
    }

    /**
     * Inserts a Container in the database.
     *
     * @param container the Container to insert
     * @return the long Id of the created row or -1 if failed.
     */
    public synchronized long insertContainer(Container container) {
        // The container decides its own table and column values; insertOrThrow returns the new
        // rowid and throws instead of returning -1, so both failure paths below end at the final
        // return -1.
        try {
            return database.insertOrThrow(container.getTableName(), null, container.getInsertValues());
        } catch (SQLiteConstraintException e) {
            L.warn(TAG, Application.getAppContext().getString(R.string.log_warn_constrain_violated), e);
        } catch (SQLiteException sqe) {
            L.error(TAG, Application.getAppContext().getString(R.string.log_error_inserting_into_database), sqe);
        }
        return -1;
    }

    /**
     * Updates the files version of the specified catalog
     *
     * @param catalog      Catalog to be updated
     * @param filesversion file version to insert into files version
     * @return true if successful
     */
    public boolean updateFilesVersion(Catalog catalog, int filesversion) {
        // Sets only filesversion on the row with this catalogID; failures are logged with the
        // exception message and reported as false.
        String sql = String.format(Locale.getDefault(), "UPDATE catalogs SET filesversion = '%d' WHERE catalogID = %d", filesversion, catalog.getCatalogID());
        try {
            database.execSQL(sql);
            return true;
        } catch (SQLException sqe) {
            L.error(TAG, sqe.getMessage(), sqe);
            return false;
        }
    }

    /**
     * Returns the parent of the matched article, not the matched article: the row found by refid
     * in this catalog only supplies parent_article (index 16). A null catalog becomes catalogID
     * -1, which matches nothing.
     */
    public Article getArticleByRefId(Catalog catalog, String refId) {
        String filterString = "refid = " + DatabaseUtils.sqlEscapeString(String.valueOf(refId));
        final String WHERE = "catalogID = " + (catalog == null ? -1 : catalog.getCatalogID()) + " AND " + filterString;

        Cursor cursor = null;
        try {
            cursor = database.query("articles", articleColumns, WHERE, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                int parent_article = cursor.getInt(16);
                // With parent_article 12, queryArticles is run for article_id 12 and its first
                // result returned; a value of -1 or lower yields null.
                if (parent_article > -1) {
                    List<Article> articles = queryArticles(catalog, -1, "article_id = '" + parent_article + "'", null);

                    if (articles.size() > 0) {
                        return articles.get(0);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Shared by the update methods whose error strings take the SQL as an argument; the resource
     * id picks which message is logged.
     */
    private boolean executeSql(final String sql, final int errorLogKey) {
        try {
            database.execSQL(sql);
            return true;
        } catch (SQLException sqe) {
            L.error(TAG, Application.getAppContext().getString(errorLogKey, sql), sqe);
            return false;
        }
    }

    /**
     * Insert all containers in the database.
     *
     * @param containerList            the containers List to insert
     * @param startAndEndTransactional true if a transaction is started and finished in this method
     * @return true if no errors, false otherwise
     */
    private boolean insertAll(List<? extends Container> containerList,
                              boolean startAndEndTransactional) {
        // A null list counts as nothing to insert, so callers can pass optional collections
        // directly.
        if (containerList == null) return true;
        boolean success = true;
        try {
            if (startAndEndTransactional)
                database.beginTransaction();
            // Keeps going after a failed row, so the other rows are still inserted; the flag only
            // records that one failed.
            for (Container containerBase : containerList) {
                long id = insertContainer(containerBase);
                if (id == -1)
                    success = false;
            }
            // When this method owns the transaction, a single failed row means
            // setTransactionSuccessful is skipped and endTransaction rolls every row of the list
            // back. With false, the caller's transaction decides.
            if (success && startAndEndTransactional)
                database.setTransactionSuccessful();
        } finally {
            if (startAndEndTransactional)
                database.endTransaction();
        }
        return success;
    }

    /**
     * Check if there are any articles
     *
     * @param catalog which catalog to get the articles from
     * @param filter  additional filter except by catalog ID, can be null
     * @return true if there are any articles
     */
    public boolean hasArticles(Catalog catalog, String filter) {
        // Same lock as queryArticles, so a check never runs while another thread is reading
        // articles through that method.
        synchronized (Article.class) {
            Cursor cursor = null;
            // Unlike queryArticles, sub-articles are not excluded here; the filter is appended
            // raw, and limit "1" stops at the first hit.
            String whereClause = "catalogID = " + (catalog == null ? -1 : catalog.getCatalogID());
            if (null != filter) {
                whereClause += " AND " + filter;
            }
            try {
                cursor = database.query("articles", articleColumns, whereClause, null, null, null, null, "1");
                return cursor.moveToFirst();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Fetch all template packages from the database.
     *
     * @return list of template packages
     */
    public List<TemplatePackage> getTemplatePackages() {
        // Reads every row with TemplatePackage.COLUMNS, passing the first four columns to the
        // constructor in order; returns an empty list when the table is empty.
        List<TemplatePackage> templatePackages = new ArrayList<TemplatePackage>();
        Cursor cursor = null;
        try {
            cursor = database.query("template_package", TemplatePackage.COLUMNS,
                    null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    TemplatePackage tp = new TemplatePackage(cursor.getString(0), cursor.getString(1),
                            cursor.getString(2), cursor.getString(3));
                    templatePackages.add(tp);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return templatePackages;
    }

    /**
     * Updates the internal version of the specified catalog
     *
     * @param catalog          Catalog to be updated
     * @param internal_version value to insert into internal version
     * @return true if successful
     */
    public boolean updateInternalVersion(Catalog catalog, int internal_version) {
        // Same pattern as updateFilesVersion, for the internal_version column.
        String sql = String.format(Locale.getDefault(), "UPDATE catalogs SET internal_version = '%d' WHERE catalogID = %d", internal_version, catalog.getCatalogID());
        try {
            database.execSQL(sql);
            return true;
        } catch (SQLException sqe) {
            L.error(TAG, sqe.getMessage(), sqe);
            return false;
        }
    }

    /**
     * For each audio track of the catalog, drops the player's cached download, whose key comes
     * from the track URL, then deletes the track's row.
     */
    private void removeAudioCache(String customer, Integer catalog) {
        List<AudioTrack> catalogAudioTracks = getAudioTracksForCatalog(customer, catalog);

        for (AudioTrack audioTrack : catalogAudioTracks) {
            String cacheKey = CacheUtil.generateKey(Uri.parse(audioTrack.getUrl()));
            CacheUtil.remove(AudioUtils.getDownloadCache(), cacheKey);
            deleteAudio(audioTrack.getMediaId());
        }
    }

    /**
     * Each argument goes straight into the query; null means no limit, no ordering or no filter,
     * so getCatalogs(null, null, null) returns every catalog. On SQLException it logs and returns
     * what was read so far.
     */
    public List<Catalog> getCatalogs(String limit, String sort, String filter) {
        List<Catalog> catalogs = new ArrayList<Catalog>();
        Cursor cursor = null;
        try {
            cursor = database.query("catalogs", catalogColumns, filter, null, null, null, sort, limit);

            if (cursor.moveToFirst()) {
                do {
                    catalogs.add(readCatalog(cursor));
                } while (cursor.moveToNext());
            }

        } catch (SQLException e) {
            L.warn(TAG, String.format(Application.getAppContext().getString(R.string.log_error_db_getting_catalogs), limit, filter, sort), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return catalogs;
    }

    /**
     * Returns the catalog's categories ordered by first page; the optional filter is appended raw
     * after an AND.
     */
    public List<Category> getCategories(Catalog catalog,
                                        String filter) {
        List<Category> categories = new ArrayList<Category>();
        String whereClause = "catalogID = " + catalog.getCatalogID();
        if (null != filter) {
            whereClause += " AND " + filter;
        }
        Cursor cursor = null;
        try {
            cursor = database.query("categories", categoryColumns, whereClause, null, null, null, "first ASC");
            if (cursor.moveToFirst()) {
                do {
                    categories.add(new Category(catalog, cursor.getInt(0), cursor.getInt(1),
                            cursor.getString(2), cursor.getString(3), cursor.getInt(4)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return categories;
    }

    public List<Article> getArticles(Catalog catalog,
                                     String filter) {
        // Top-level articles ordered by page, and within a page from highest z_position down;
        // sub-articles are loaded with the same order.
        return queryArticles(catalog, -1, filter, "page ASC, z_position DESC");
    }

    /**
     * A null catalog yields an empty list; a catalog without section rows still yields one
     * section, built below.
     */
    public List<Section> getSections(Catalog catalog) {
        List<Section> sections = new ArrayList<Section>();
        if (null == catalog) return sections;
        try {
            String whereClause = "catalogID = "
                    + catalog.getCatalogID();
            Cursor cursor = null;
            try {
                cursor = database.query("sections", sectionColumns, whereClause, null, null, null, "first");
                if (cursor.moveToFirst()) {
                    // Sections are numbered 1, 2, 3 in the order of their first page, so numbering
                    // follows page order, not insertion order.
                    int n = 1;
                    do {
                        sections.add(new Section(catalog,
                                cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                                cursor.getInt(3), cursor.getString(4), n++));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            /* an empty catalog, contains an automatic section */
            if (sections.isEmpty()) {
                sections.add(new Section(catalog, 1, catalog.getPages(), catalog.getThumbWidth(), catalog.getThumbWidth(), catalog.getTitle(), 1));
            }
        } catch (NullPointerException e){
            L.error(TAG, e.getMessage(), e);
        }
        return sections;
    }

    /**
     * Looks a catalog up by its catalogID row key, which searchArticles gets from the full-text
     * table; null when absent.
     */
    private Catalog getCatalogById(long catalogId) {
        final String where = "catalogID = ?";
        final String[] whereArgs = new String[]{"" + catalogId};
        Catalog catalog = null;
        Cursor cursor = null;
        try {
            cursor = database.query("catalogs", catalogColumns, where, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                catalog = readCatalog(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return catalog;
    }

    /**
     * Returns every source row stored under this ad id; an empty order string adds no ORDER BY, so
     * rows come in the database's order.
     */
    private List<AdSource> getAdSources(final int adId) {
        List<AdSource> adSources = new ArrayList<>(1);

        final String selection = "id = " + adId;
        Cursor cursor = null;
        try {
            cursor = database.query("adsource", adSourceColumns, selection, null, null, null, "");

            if (cursor.moveToFirst()) {
                do {
                    adSources.add(new AdSource(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getInt(5),
                            cursor.getInt(6)
                    ));
                } while (cursor.moveToNext());
            }
        } finally {
            if (null != cursor) cursor.close();
        }

        return adSources;
    }

    /**
     * Turns the user's text into an FTS prefix query: "news" becomes "news*", matching words that
     * start with news. Text already ending with a double quote or an asterisk is returned as it
     * is.
     */
    private String buildFtsPattern(String pattern) {
        if (pattern.endsWith("\"") || pattern.endsWith("*")) {
            if (pattern.endsWith("%")){
                pattern = pattern.substring(0, pattern.length() - 1);
            }
        } else {
            pattern = pattern + "*";
        }
        return pattern;
    }

    /**
     * partialContent is formatted with %s, so its string form is what gets stored in quotes on the
     * row.
     */
    public boolean updatePartialContent(Catalog catalog, AbstractCatalogData.PartialContent partialContent) {
        String sql = String.format(Locale.getDefault(),"UPDATE catalogs SET partialcontent = '%s' WHERE catalogID = %d", partialContent, catalog.getCatalogID());
        return executeSql(sql, R.string.log_error_updating_catalog_partial_content);
    }

    /**
     * Matches bookmarks by catalog number only; the customer is not part of the filter.
     */
    public List<Bookmark> getBookmarks(Catalog catalog) {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        String[] args = new String[]{catalog.getCatalog() + ""};

        String whereClause = "catalog = ?";

        Cursor cursor = null;
        try {
            cursor = database.query("bookmarks", bookmarkColumns, whereClause,
                    args, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    bookmarks.add(new Bookmark(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return bookmarks;
    }

    /**
     * Builds "catalogID = 7 AND (page = 3 OR page = 4)" for a spread with pages 3 and 4; with no
     * pages given, buildPagesFilter removes the trailing AND and all hit zones of the catalog are
     * returned.
     */
    public List<HitZone> getHitZones(Catalog catalog, Pages pages) {
        List<HitZone> hitZones = new ArrayList<HitZone>();
        String whereClause = "catalogID = "
                + catalog.getCatalogID();
        whereClause += " AND ";
        whereClause = buildPagesFilter("page", pages, whereClause);

        Cursor cursor = null;
        try {
            cursor = database.query("hitzones", hitZoneColumns, whereClause, null,
                    null, null, "z_position DESC");
            if (cursor.moveToFirst()) {
                do {
                    hitZones.add(new HitZone(catalog,
                            cursor.getString(0), cursor.getString(1), cursor.getInt(3), cursor.getInt(2)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return hitZones;
    }

    /**
     * A catalog with bookmarks keeps its row and is marked PartialContent.Bookmarks; otherwise its
     * full-text rows and the catalog row are deleted, and only that case can report a deletion
     * count. In both cases its audio cache is removed first.
     */
    public boolean deleteCatalog(Catalog catalog) {
        int deletedRows = 0;
        boolean success = false;
        // getBookmarks is called before the try, so a failure there is not caught by the
        // SQLException handler below.
        final String CATALOGID = "" + catalog.getCatalogID();
        String[] catalogidArray = new String[]{CATALOGID};
        List<Bookmark> bookmarks = getBookmarks(catalog);
        try {
            removeAudioCache(catalog.getCustomer(), catalog.getCatalog());

            if (bookmarks != null && !bookmarks.isEmpty()) {
                success = updatePartialContent(catalog, AbstractCatalogData.PartialContent.Bookmarks);
            } else {
                // The CAST compares catalogID as a number with the bound id rather than as plain
                // text.
                database.delete("fts_table", "CAST(catalogID AS NUMERIC) = ?", catalogidArray);
                deletedRows = database.delete("catalogs", "catalogID = ?", catalogidArray);
                // Returns true only when exactly one catalog row went away; content rows in other
                // tables are not touched here and are removed by deleteCatalogContent or
                // cleanupDatabase.
                success = (deletedRows == 1);

            }
        } catch (SQLException e) {
            L.debug(TAG, Application.getAppContext().getString(R.string.log_error_deleting_catalogid), e);
        }
        L.debug(TAG, String.format(Application.getAppContext().getString(R.string.log_rows_affected_when_deleting), deletedRows));
        return success;
    }

    /**
     * Returns an open cursor over all download rows, newest id first; the caller owns it and must
     * close it.
     */
    public Cursor getDownloads() {
        return database.query("downloads", null, null, null, null, null, "id desc");
    }

    /**
     * Sets the deleted flag on every download row of this customer and catalog; the rows
     * themselves stay.
     */
    public boolean markDownloadDeleted(String customer, final int catalog) {
        final String selection = "customer = ? AND catalog = ?";
        String[] selectionArgs = new String[]{customer, "" + catalog};
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        int affectedRows = database.update("downloads", values, selection, selectionArgs);
        return affectedRows > 0;
    }

    /**
     * Maps each row with Video.COLUMNS into a Video by indexes 0 to 2; an article with no videos
     * yields an empty list.
     */
    public ArrayList<Video> getVideos(int articleId) {
        ArrayList<Video> videos = new ArrayList<>();

        String idString = String.valueOf(articleId);
        final String WHERE = "article_id = ?";
        final String[] args = new String[]{idString};
        Cursor cursor = null;
        try {
            cursor = database.query("video", Video.COLUMNS, WHERE, args, null, null, null);
            while (cursor.moveToNext()) {
                Video video = new Video(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                videos.add(video);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return videos;
    }

    /**
     * For each bookmark with status NEW or SYNCED, loads the article with that refid on the lowest
     * page, across all catalogs, with its images, bylines and sub-articles.
     */
    public List<Article> getBookmarkedArticles() {
        List<Article> articles = new ArrayList<Article>();
        List<Bookmark> bookmarks = getBookmarksByStatus(Bookmark.BookmarkStatus.NEW, Bookmark.BookmarkStatus.SYNCED);
        // All catalogs are loaded once so each bookmark can find its catalog by number and
        // customer without a query per bookmark.
        List<Catalog> catalogs = getCatalogs(null, null, null);

        Cursor cursor = null;
        try {
            for (Bookmark bookmark : bookmarks) {
                Catalog foundCatalog = null;
                String[] args = new String[]{bookmark.getRefID()};
                cursor = database.query("articles", articleColumns, "refid = ?",
                        args, null, null, "page ASC", "1");
                if (cursor.moveToFirst()) {
                    do {
                        for (Catalog catalog : catalogs) {
                            // When no catalog matches, foundCatalog stays null and the article and
                            // its sub-articles are built with a null catalog.
                            if (catalog.getCatalog() == bookmark.getCatalog() && catalog.getCustomer().equals(bookmark.getCustomer())) {
                                foundCatalog = catalog;
                                break;
                            }
                        }
                        Article article = createArticle(cursor, foundCatalog);
                        List<Image> images = getImages(article);
                        article.setImages(images);
                        List<Byline> bylines = getBylines(article.getArticleID());
                        article.setBylines(bylines);
                        article.setSubArticles(queryArticles(foundCatalog, article.getArticleID(), null, "page ASC"));
                        articles.add(article);
                    } while (cursor.moveToNext());
                } else { // no article for the bookmark: mark a synced bookmark for deletion, otherwise delete it
                    // A SYNCED bookmark is only flagged DELETE, so it stays in the table; any
                    // other bookmark without an article is removed at once.
                    if (bookmark.getStatus() == Bookmark.BookmarkStatus.SYNCED) {
                        updateBookmarkStatus(bookmark, Bookmark.BookmarkStatus.DELETE);
                    } else {
                        deleteBookmark(bookmark);
                    }
                }
                // Closed on each pass because the next bookmark opens a new cursor into the same
                // variable; the finally only covers the last one.
                cursor.close();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return articles;
    }

    public List<Article> getArticlesSortedByRefId(Catalog catalog, String filter) {
        // Same as getArticles but ordered by page, then refid; deleteCatalogContent and
        // searchArticles use this ordering.
        return queryArticles(catalog, -1, filter, "page ASC, refid ASC");
    }

    public boolean updateAd(Ad ad) {
        // Matches the row by name, customer and folder from ad.getWhereArgs and overwrites it with
        // getInsertValues; true if any row changed.
        return database.update("ads", ad.getInsertValues(), "name = ? AND customer = ? AND folder = ?", ad.getWhereArgs()) > 0;
    }

    /**
     * Builds one level of the article tree and recurses for each article's children. With catalog
     * 7, parentId -1 and filter "page = 2" the clause is "catalogID = 7 AND (parent_article IS
     * NULL OR parent_article = -1) AND page = 2"; a parentId of 0 or above selects only that
     * article's direct children.
     */
    public List<Article> queryArticles(Catalog catalog, int parentId, String filter, String order) {
        // Java monitors are reentrant, so the recursive call below can take this lock again on the
        // same thread.
        synchronized (Article.class) {
            List<Article> articles = new ArrayList<Article>();
            String whereClause = "catalogID = " + (catalog == null ? -1 : catalog.getCatalogID());
            if (parentId > -1) {
                whereClause += " AND parent_article = " + parentId;
            } else {
                whereClause += " AND (parent_article IS NULL OR parent_article = " + parentId + ")";
            }
            if (!TextUtils.isEmpty(filter)) {
                whereClause += " AND " + filter;
            }

            Cursor cursor = null;
            try {
                cursor = database.query("articles", articleColumns, whereClause, null, null, null, order, null);
                if (cursor.moveToFirst()) {
                    do {
                        Article article = createArticle(cursor, catalog);
                        List<Image> images = getImages(article);
                        article.setImages(images);
                        List<Byline> bylines = getBylines(article.getArticleID());
                        article.setBylines(bylines);
                        // Children receive no filter, only the parent id and the same order, so a
                        // filter applies to the top level alone.
                        article.setSubArticles(queryArticles(catalog, article.getArticleID(), null, order));

                        articles.add(article);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return articles;
        }
    }

    /**
     * Deletes child rows keyed by article_id first, while the articles still exist to supply those
     * ids, then every table keyed by catalogID. The catalog row itself is kept. Returns true when
     * at least one row in total was removed.
     */
    public boolean deleteCatalogContent(Catalog catalog) {
        boolean success = false;
        // remove relations and content (ordered by relation depth);
        String[] catalogidArray = new String[]{"" + catalog.getCatalogID()};
        int count = 0;
        for (Article article : getArticlesSortedByRefId(catalog, null)) {
            String[] articleIdArg = new String[]{"" + article.getArticleID()};
            count += database.delete("images", "article_id = ?", articleIdArg);
            count += database.delete("byline", "article_id = ?", articleIdArg);
            count += database.delete("video", "article_id = ?", articleIdArg);
        }
        count += database.delete("articles", "catalogID = ?", catalogidArray);
        count += database.delete("categories", "catalogID = ?", catalogidArray);
        count += database.delete("hitzones", "catalogID = ?", catalogidArray);
        count +=  database.delete("enrichments", "catalogID = ?", catalogidArray);
        count += database.delete("sections", "catalogID = ?", catalogidArray);
        L.debug(TAG, "Deleted " + count + " rows of content");
        if (count > 0) {
            success = true;
        }
        return success;
    }

    /**
     * Returns the id of the newest download row for this customer and catalog, as id desc puts it
     * first, or -1 when none exists.
     */
    public long getLatestDownloadId(String customer, int catalog) {
        final String selection = "customer = ? AND catalog = ?";
        String[] selectionArgs = new String[]{customer, "" + catalog};
        Cursor cursor = null;
        try {
            cursor = database.query("downloads", new String[]{"id"}, selection, selectionArgs, null, null, "id desc");
            if (cursor.moveToNext())
                return cursor.getInt(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return -1;
    }

    /**
     * Builds a Catalog from a row shaped by catalogColumns. The type column (12) becomes the
     * archive flag only when it equals "archive"; filesversion (14) is passed right after version
     * (5) to fit the constructor order.
     */
    private Catalog readCatalog(Cursor cursor) {
        boolean archiveFolder = "archive".equals(cursor.getString(12));
        final int star = cursor.getInt(10);
        return new Catalog(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(14),
                cursor.getInt(6), cursor.getInt(7), cursor.getString(8), cursor.getString(9),archiveFolder, (star == 1) ? true : false, cursor.getString(11), cursor.getString(13), cursor.getInt(15));
    }

    /**
     * Gives other classes the column order that createArticle expects, so they can query articles
     * and reuse it.
     */
    public static String[] getArticleColumns() {
        return articleColumns;
    }

    /**
     * Returns the version of one teaser row for this customer and catalog, which row being
     * unspecified since there is no ordering, or 0 when there is none.
     */
    public int getTeaserVersion(String customer, int catalog) {
        final String selection = "customer = ? AND catalog = ?";
        String[] selectionArgs = new String[]{customer, "" + catalog};
        Cursor cursor = null;
        try {
            cursor = database.query("teasers", new String[]{"version"}, selection, selectionArgs, null, null, null, "1");
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    /**
     * Loads an article's bylines with Byline.BYLINE_COLUMNS; the constructor takes indexes 0 to 2
     * in order.
     */
    public ArrayList<Byline> getBylines(int articleId) {
        ArrayList<Byline> bylines = new ArrayList<>();
        String idString = String.valueOf(articleId);
        final String WHERE = "article_id = ?";
        final String[] args = new String[]{idString};
        Cursor cursor = null;
        try {
            cursor = database.query("byline", Byline.BYLINE_COLUMNS, WHERE, args, null, null, null);
            while (cursor.moveToNext()) {
                Byline byline = new Byline(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                bylines.add(byline);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return bylines;
    }

    /**
     * Finds the category whose first to last page range contains the page; for page 5, a category
     * covering 4 to 8 matches. With overlapping ranges, the one with the lowest first page wins,
     * from getCategories' ordering.
     */
    public Category getCategory(Catalog catalog, int pageNumber) {
        List<Category> categories = DatabaseHelper.getInstance().getCategories(catalog, "first<=\"" + pageNumber + "\" AND last>=\"" + pageNumber + "\"");
        if (categories.size() > 0) {
            return categories.get(0);
        } else {
            return null;
        }
    }

    /**
     * Same page filtering and z_position DESC ordering as getHitZones, for enrichment rows.
     */
    public List<Enrichment> getEnrichments(Catalog catalog, Pages pages) {
        List<Enrichment> enrichments = new ArrayList<Enrichment>();
        String whereClause = "catalogID = "
                + catalog.getCatalogID();
        whereClause += " AND ";
        whereClause = buildPagesFilter("page", pages, whereClause);

        Cursor cursor = null;
        try {
            cursor = database.query("enrichments", enrichmentColumns, whereClause,
                    null, null, null, "z_position DESC");
            if (cursor.moveToFirst()) {
                do {
                    enrichments.add(new Enrichment(catalog, cursor.getString(0),
                            cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getInt(4)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return enrichments;
    }

    private String[] getBookmarkArgs(final Bookmark bookmark) {
        return getBookmarkArgs(bookmark.getCustomer(), bookmark.getCatalog(), bookmark.getPage(), bookmark.getRefID());
    }

    /**
     * Argument order matches the "customer = ? AND catalog = ? AND page = ? AND refid = ?"
     * selection used by the bookmark methods; numbers are turned into strings for binding.
     */
    private String[] getBookmarkArgs(final String customer, final int catalog, final int page, final String refId) {
        return new String[]{customer, "" + catalog, page + "", refId};
    }

    /**
     * Returns all audio tracks stored for one article, each built by createAudioTrack.
     */
    public ArrayList<AudioTrack> getAudioTracks(int articleId) {
        ArrayList<AudioTrack> audioTracks = new ArrayList<>();
        String idString = String.valueOf(articleId);
        final String WHERE = "article_id = ?";
        final String[] args = new String[]{idString};
        Cursor cursor = null;
        try {
            cursor = database.query("audio", AudioTrack.Companion.getColumns(), WHERE, args, null, null, null);
            while (cursor.moveToNext()) {
                audioTracks.add(createAudioTrack(cursor));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return audioTracks;
    }

    /**
     * Flattens the article tree depth first, each parent followed by its sub-articles, into one
     * list of values for the full-text table; null or empty input gives an empty list.
     */
    private ArrayList<ContentValues> collectFtsValues(List<Article> articles) {
        if (articles != null && articles.size() > 0) {
            ArrayList<ContentValues> ftsValues = new ArrayList<>(articles.size());
            for (Article article : articles) {
                ftsValues.add(article.toContentValuesWithArticleId(article.getArticleID()));
                List<Article> subArticles = article.getSubArticles();
                if (subArticles != null && subArticles.size() > 0) {
                    ftsValues.addAll(collectFtsValues(subArticles));
                }
            }
            return ftsValues;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Appends a page condition to whereClause. Field "page", left 3, right 4 and "catalogID = 7
     * AND " give "catalogID = 7 AND (page = 3 OR page = 4)"; left 0 and right 5 give "... (page =
     * 5)". Without pages, a trailing " AND " is cut off, and any other clause, including null,
     * becomes "".
     */
    public static String buildPagesFilter(String field, Pages p,
                                          String whereClause) {
        if (null != p && (p.leftPage > 0 || p.rightPage > 0)) {
            whereClause += "(";
            if (null != p && p.leftPage > 0)
                whereClause += field + " = " + p.leftPage;
            if (null != p && p.rightPage > 0) {
                if (p.leftPage > 0)
                    whereClause += " OR ";
                whereClause += field + " = " + p.rightPage;
            }
            whereClause += ")";
        } else {
            whereClause = whereClause != null && whereClause.endsWith(" AND ") ? whereClause.substring(0, whereClause.length() - 5) : "";
        }
        return whereClause;
    }

    /**
     * After loading, the images are sorted with Image.ImageSortComparator, so callers get that
     * order and not the table order.
     */
    public List<Image> getImages(Article article) {
        List<Image> images = new ArrayList<Image>();
        String whereClause = "article_id = " + article.getArticleID();
        Cursor cursor = null;
        try {
            cursor = database.query("images", imageColumns, whereClause, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    images.add(new Image(
                            article, cursor.getString(4), cursor.getString(5),
                            cursor.getString(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(6)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        Collections.sort(images, new Image.ImageSortComparator());
        return images;
    }

    /**
     * If several rows share the media id, the loop leaves the last one. Any exception is logged
     * and results in null, which saveAudioTracks reads as no existing track.
     */
    public AudioTrack getAudioTrack(String mediaId) {
        final String WHERE = "audio_media_id = ?";
        final String[] args = new String[]{mediaId};
        AudioTrack audioTrack = null;
        try (Cursor cursor = database.query(
                "audio",
                AudioTrack.Companion.getColumns(),
                WHERE,
                args,
                null,
                null,
                null)) {
            while (cursor.moveToNext()) {
                audioTrack = createAudioTrack(cursor);
            }
        } catch (Exception e) {
            L.error(TAG, "Error while looking for audio track with id : " + mediaId, e);
        }
        return audioTrack;
    }

    /**
     * Stamps the parent article id on each video and inserts them inside the caller's transaction;
     * failed inserts are not reported back.
     */
    private void saveVideos(int articleId, List<Video> videos) {
        if (videos.size() > 0) {
            for (Video video : videos)
                video.setArticleId(articleId);
            insertAll(videos, false);
        }
    }

    /**
     * Builds a DownloadInfo from the row with this id through DownloadInfo.Reader, or returns
     * null; the finally closes the cursor on both paths.
     */
    public DownloadInfo getDownloadInfo(long id) {
        final String WHERE = "id = ? ";
        final String[] args = new String[]{"" + id};
        Cursor cursor = null;
        try {
            cursor = database.query("downloads", null, WHERE, args, null, null, null);
            if (cursor.moveToNext())
                return new DownloadInfo.Reader(cursor).newDownloadInfo(context);
            else
                cursor.close();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * The customer is escaped and quoted; the catalog number goes in as it is, so a null catalog
     * produces "audio_catalog = null", which matches no row.
     */
    public List<AudioTrack> getAudioTracksForCatalog(String customer, Integer catalog) {
        List<AudioTrack> audioTracks = new ArrayList<>();
        String WHERE = "audio_customer = " + DatabaseUtils.sqlEscapeString(String.valueOf(customer)) +
                " AND audio_catalog = " + catalog;

        Cursor cursor = null;
        try {
            cursor = database.query("audio",
                    AudioTrack.Companion.getColumns(),
                    WHERE,
                    null,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                do {
                    AudioTrack audioTrack = createAudioTrack(cursor);
                    audioTracks.add(audioTrack);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return audioTracks;
    }

    /**
     * Sets a new status on one download row; true if the row existed.
     */
    public boolean updateDownloadStatus(long id, int newstatus) {
        String[] args = new String[]{"" + id};
        ContentValues values = new ContentValues();
        values.put("status", newstatus);
        return database.update("downloads", values, "id = ?", args) > 0;
    }

    /**
     * Builds the ad filter from each non-null argument, joined by AND, then returns distinct
     * matching ads, least shown first, each with its sources.
     */
    public List<Ad> getAds(AdTypes adType, String category, String article, String selectedProfile, String catalog, final Integer catalogId, Integer page, boolean ignorePages, boolean showAllAds) {

        List<Ad> result = new ArrayList<>();
        String whereClause = "";

        // The current time is formatted in a fixed time zone as "yyyy-MM-dd HH:mm:ss", the same
        // fixed-width shape the date columns are compared against as text.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        if (!showAllAds){
            // AND binds tighter than OR, so an ad passes when now lies inside its dates or when
            // both dates are empty.
            whereClause = "(('" + dateFormat.format(c.getTime()) + "' BETWEEN date_from AND date_to) OR date_from = '' AND date_to = '')";
        }
        if (adType != null) {
            if (whereClause.length() > 0) {
                whereClause += " AND ";
            }
            whereClause += "type = '" + adType.getTypeString() + "'";
        }
        if (category != null) {
            if (whereClause.length() > 0) {
                whereClause += " AND ";
            }
            whereClause += category;
        }
        String profiles = Application.getAppResources().getConfigString(R.string.customers_using_specific_ads);
        // contains is a substring test on the configured list; a profile found there limits ads to
        // those with no customer or exactly that customer.
        if (selectedProfile != null && profiles.contains(selectedProfile)) {
            if (whereClause.length() > 0) {
                whereClause += " AND ";
            }
            whereClause += "(customer IS NULL OR customer = " + DatabaseUtils.sqlEscapeString(selectedProfile) + ")";


        } else if (selectedProfile != null) {
            if (whereClause.length() > 0) {
                whereClause += " AND ";
            }
            // Otherwise the allowed customers are the profile, the configured prefix and each
            // extra customer. Profile "abc" and extras "x,y" give "customer IS NULL OR customer =
            // 'abc' OR customer = 'x' OR customer = 'y'" plus the prefix; empty entries are
            // skipped.
            StringBuilder clause = new StringBuilder();
            clause.append("customer IS NULL");
            appendCustomerClause(clause, selectedProfile);
            String customerPrefix = Application.getAppResources().getConfigString(R.string.customer_prefix);
            appendCustomerClause(clause,  customerPrefix);
            String[] profileExtras = StringHelper.getAdditionalCustomers().split(",");
            for (String profile : profileExtras) {
                appendCustomerClause(clause, profile);
            }
            whereClause += "(" + clause.toString() + ")";
        }
        // A catalog value of "0" is treated like null and adds no folder condition.
        if (catalog != null && !catalog.equals("0")) {
            if (whereClause.length() > 0) {
                whereClause += " AND ";
            }
            whereClause += "(folder ='' OR folder = " + DatabaseUtils.sqlEscapeString(catalog) + ")";
        }
        // Without ignorePages only ads with no page list are kept; with it and page 5, the pattern
        // '%,5,%' matches a stored list such as ",3,5,8,". With ignorePages and no page, pages are
        // not filtered.
        if (!ignorePages) {
            if (whereClause.length() > 0) {
                whereClause += " AND ";
            }
            whereClause += "pages = ''";
        } else if (page != null) {
            if (whereClause.length() > 0) {
                whereClause += " AND ";
            }
            whereClause += "pages LIKE '%," + page + ",%'";
        }
        if (catalogId != null) {
            if (whereClause.length() > 0) {
                whereClause += " AND ";
            }
            // The catalog id is matched as a substring of the catalogs column, or the column is
            // empty.
            whereClause += " (catalogs ='' OR catalogs LIKE '%" + catalogId + "%')";
        }
        if (article != null && !article.equals("")) {
            if (whereClause.length() > 0) {
                whereClause += " AND ";
            }
            whereClause += " (articles ='' OR articles LIKE " + DatabaseUtils.sqlEscapeString("%" + article + "%") + ")";
        }


        Cursor cursor = null;
        try {
            // distinct drops duplicate rows, and timesShown ASC puts the least-shown ads first.
            cursor = database.query(true, "ads", adColumns, whereClause, null, null, null, "timesShown ASC", null);
            if (cursor.moveToFirst()) {
                do {
                    final int adId = cursor.getInt(0);
                    List<AdSource> adSources = getAdSources(adId);
                    Ad newAd = new Ad(
                            adId,
                            AdTypes.fromTypeString(cursor.getString(1)),
                            cursor.getString(2),
                            cursor.getString(11),
                            cursor.getString(3),
                            cursor.getInt(4),
                            cursor.getString(5),
                            cursor.getString(12),
                            cursor.getString(6),
                            cursor.getString(7),
                            cursor.getString(8),
                            cursor.getString(9),
                            cursor.getString(10),
                            adSources
                    );
                    result.add(newAd);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Adds "customer = 'x'" with proper escaping, preceded by OR unless the builder is still
     * empty; null or empty customers add nothing.
     */
    private void appendCustomerClause(StringBuilder source, String customer) {
        if (null != customer && customer.length() > 0) {
            if (source.length() > 0) {
                source.append(" OR ");
            }
            source.append("customer");
            source.append(" = ");
            source.append(DatabaseUtils.sqlEscapeString(customer));
        }
    }

    /**
     * Source rows are removed by the ad id first, then the ad row by name, customer and folder;
     * the result reflects only the ad row.
     */
    public boolean deleteAd(Ad ad) {
        database.delete("adsource", "id = ?", new String[]{"" + ad.getAdId()});
        return database.delete("ads", "name = ? AND customer = ? AND folder = ?", ad.getWhereArgs()) > 0;
    }

    /**
     * Pass a null catalog to search every catalog. Each hit is turned back into articles through
     * getArticlesSortedByRefId, which keeps only top-level rows, so a hit on a sub-article adds
     * nothing.
     */
    public ArrayList<Article> searchArticles(
            final String pattern,
            final Catalog catalog) {
        ArrayList<Article> articles = new ArrayList<>();
        String ftsPattern = buildFtsPattern(pattern);
        Cursor cursor = null;
        try {
            cursor = database.query(
                    true,
                    "fts_table",
                    new String[]{"catalogID", "article_id"},
                    "fts_table" + " match ?",
                    new String[]{ftsPattern},
                    null,
                    null,
                    null,
                    null);
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // catalogID comes back from the full-text table as a string; a value that
                        // does not parse is logged and that hit skipped.
                        long catalogId = Long.parseLong(cursor.getString(0));
                        if (catalog == null || catalog.getCatalogID() == catalogId) {
                            // Without a given catalog, each hit looks its catalog up by id; hits
                            // whose catalog row is gone are skipped.
                            final Catalog useCatalog = catalog == null ? getCatalogById(catalogId) : catalog;
                            if (null != useCatalog) {
                                articles.addAll(getArticlesSortedByRefId(useCatalog, "article_id = "
                                        + cursor.getString(1)));
                            }
                        }
                    } catch (NumberFormatException e) {
                        L.error(TAG, e.getMessage(), e);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return articles;
    }

    /**
     * Maps an articleColumns row into an Article. Byline (8) is passed before content (7) to fit
     * the constructor's parameter order; the nulls fill constructor slots not stored in this
     * table.
     */
    public static Article createArticle(Cursor cursor, Catalog catalog) {
        return new Article(cursor.getInt(0), catalog, cursor.getInt(2), cursor.getString(3),
                cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(8),
                cursor.getString(7), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getInt(12),  cursor.getString(13), null, cursor.getInt(14), null, cursor.getString(15), cursor.getInt(16), null, null, cursor.getInt(17), cursor.getString(18), null);
    }

    /**
     * With NEW and SYNCED the clause is "status = ? OR status = ?" with args ["NEW", "SYNCED"]; no
     * statuses leaves both null, so all bookmarks are returned.
     */
    public List<Bookmark> getBookmarksByStatus(Bookmark.BookmarkStatus... bookmarkStatuses) {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        Cursor cursor = null;
        String whereClause = null;
        String[] whereArgs = null;

        if (bookmarkStatuses != null && bookmarkStatuses.length > 0) {
            StringBuilder whereClauseBuilder = new StringBuilder();
            List<String> whereArgsList = new ArrayList<String>();
            for (int i = 0; i < bookmarkStatuses.length; i++) {
                Bookmark.BookmarkStatus status = bookmarkStatuses[i];
                if (i > 0) {
                    whereClauseBuilder.append(" OR ");

                }
                whereClauseBuilder.append("status");
                whereClauseBuilder.append(" = ?");

                whereArgsList.add(status.name());

            }

            whereArgs = whereArgsList.toArray(new String[whereArgsList.size()]);
            whereClause = whereClauseBuilder.toString();

        }
        try {
            cursor = database.query("bookmarks", bookmarkColumns, whereClause, whereArgs, null,
                    null, null);
            if (cursor.moveToFirst()) {
                do {
                    bookmarks.add(new Bookmark(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return bookmarks;
    }

    /**
     * Returns all teasers of this customer and catalog, mapping the seventeen columns by index in
     * teaserColumns order.
     */
    public List<Teaser> getArticleTeaser(String customer, int catalog) {
        List<Teaser> list = new ArrayList<Teaser>();
        final String selection = "customer = ? AND catalog = ?";
        String[] selectionArgs = new String[]{customer, "" + catalog};
        Cursor cursor = null;
        try {
            cursor = database.query("teasers", teaserColumns, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    list.add(new Teaser(
                                    cursor.getString(0), cursor.getInt(1), cursor.getInt(2),
                                    cursor.getString(3), cursor.getString(4), cursor.getString(5),
                                    cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                    cursor.getInt(9), cursor.getString(10), cursor.getInt(11),
                                    cursor.getInt(12), cursor.getInt(13), cursor.getString(14),
                                    cursor.getString(15), cursor.getInt(16)
                            )
                    );
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Finds the one bookmark with this customer, catalog, page and refid, or null.
     */
    public Bookmark getBookmark(String customer, int catalog, int page, String refId) {
        final String selection = "customer = ? AND catalog = ? AND page = ? AND refid = ?";
        String[] selectionArgs = getBookmarkArgs(customer, catalog, page, refId);
        Bookmark bookmark = null;
        Cursor cursor = null;
        try {
            cursor = database.query("bookmarks", bookmarkColumns, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                bookmark = new Bookmark(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return bookmark;
    }

    /**
     * Sets the new status on the object as well, then rewrites the whole row from getInsertValues;
     * the key arguments are taken before the change, though status is not among them. A null
     * bookmark is ignored.
     */
    public void updateBookmarkStatus(Bookmark bookmark, Bookmark.BookmarkStatus newstatus) {
        if (bookmark != null) {
            String[] whereArgs = getBookmarkArgs(bookmark);
            bookmark.setStatus(newstatus);
            final String selection = "customer = ? AND catalog = ? AND page = ? AND refid = ?";
            database.update("bookmarks", bookmark.getInsertValues(), selection, whereArgs);
        }
    }

    /**
     * Deletes teasers by catalog number across all customers; true if any were removed.
     */
    public boolean deleteTeasers(int catalog) {
        String[] whereArgs = new String[]{"" + catalog};
        return database.delete("teasers", "catalog = ?", whereArgs) > 0;
    }

    /**
     * published is compared as text with the given value, so the date must use the same format as
     * the stored values for the order to hold. Returns the number of deleted rows.
     */
    public int deleteTeasersPublishedBefore(String publishedDate) {
        String[] whereArgs = new String[]{publishedDate + ""};
        return database.delete("teasers", "published < ?", whereArgs);
    }

    public void deleteBookmark(Bookmark bookmark) {
        String[] whereArgs = getBookmarkArgs(bookmark.getCustomer(), bookmark.getCatalog(), bookmark.getPage(), bookmark.getRefID());
        final String selection = "customer = ? AND catalog = ? AND page = ? AND refid = ?";
        database.delete("bookmarks", selection, whereArgs);
    }

    /**
     * Returns the package for this customer and folder, or null when none is stored.
     */
    public TemplatePackage getTemplatePackage(String customer, String folderId) {
        final String where = "customer = ? AND folderID = ?";
        final String[] whereArgs = new String[]{customer, folderId};
        TemplatePackage result = null;
        Cursor cursor = null;
        try {
            cursor = database.query("template_package", TemplatePackage.COLUMNS, where, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                result = new TemplatePackage(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public int deleteTemplatePackage(TemplatePackage tp) {
        final String where = "customer = ? AND folderID = ?";
        final String[] whereArgs = new String[]{tp.getCustomer(), tp.getFolderID()};
        return database.delete("template_package", where, whereArgs);
    }

    /**
     * Reads an audio row by the index order of AudioTrack.Companion.getColumns(). articleId stays
     * null when column 5 is NULL, instead of becoming 0.
     */
    private AudioTrack createAudioTrack(Cursor cursor) {
        String mediaId = cursor.getString(0);
        String customer = cursor.getString(1);
        int catalog = cursor.getInt(2);
        String audioUrl = cursor.getString(3);
        int duration = cursor.getInt(4);
        Integer articleId = cursor.isNull(5) ? null : cursor.getInt(5);
        String title = cursor.getString(6);
        String audioFileLocalPath = cursor.getString(7);
        String albumArtLocalePath = cursor.getString(8);
        String timeUnit = cursor.getString(9);
        String albumArtUrl = cursor.getString(10);
        String category = cursor.getString(11);
        int page = cursor.getInt(12);
        String byline = cursor.getString(13);
        String date = cursor.getString(14);

        // The stored unit is the name of a TimeUnit constant: "MILLISECONDS" gives
        // TimeUnit.MILLISECONDS, and a name that matches no constant leaves the default SECONDS.
        TimeUnit unit = TimeUnit.SECONDS;

        if (timeUnit.equals(TimeUnit.NANOSECONDS.name())) {
            unit = TimeUnit.NANOSECONDS;
        } else if (timeUnit.equals(TimeUnit.MICROSECONDS.name())) {
            unit = TimeUnit.MICROSECONDS;
        } else if (timeUnit.equals(TimeUnit.MILLISECONDS.name())) {
            unit = TimeUnit.MILLISECONDS;
        } else if (timeUnit.equals(TimeUnit.SECONDS.name())) {
            unit = TimeUnit.SECONDS;
        } else if (timeUnit.equals(TimeUnit.MINUTES.name())) {
            unit = TimeUnit.MINUTES;
        } else if (timeUnit.equals(TimeUnit.HOURS.name())) {
            unit = TimeUnit.HOURS;
        } else if (timeUnit.equals(TimeUnit.DAYS.name())) {
            unit = TimeUnit.DAYS;
        }

        return new AudioTrack(
                customer,
                catalog,
                audioUrl,
                duration,
                mediaId,
                title,
                albumArtUrl,
                albumArtLocalePath,
                audioFileLocalPath,
                category,
                page,
                byline,
                date,
                unit,
                articleId
                );
    }

    /**
     * Writes a whole catalog's content in one transaction under this object's lock: the article
     * tree first, then hit zones, categories, sections and enrichments, each stamped with the
     * catalog before insert. The transaction is committed whether or not every insert succeeded;
     * success only decides whether the success line is logged.
     */
    public void saveCatalogContent(Catalog catalog, List<Article> articles, List<Section> sections,
                                   List<Category> categories, List<Enrichment> enrichments,
                                   List<HitZone> hitZones) {
        synchronized (this) {
            L.info(TAG, Application.getAppContext().getString(R.string.log_info_begin_transaction));
            try {
                // getInstance() returns this same singleton, so this is the database field of this
                // object.
                getInstance().database.beginTransaction();
                L.info(TAG, Application.getAppContext().getString(R.string.log_info_insert_articles));
                boolean success = insertArticles(catalog, -1, articles);
                L.info(TAG, Application.getAppContext().getString(R.string.log_info_insert_hit_zones));
                if (null != hitZones && hitZones.size() > 0) {
                    for (HitZone hz : hitZones)
                        hz.setCatalogID(catalog);
                }
                // false keeps insertAll from opening its own transaction inside this one; the
                // failure flag is carried forward with && success.
                success = insertAll(hitZones, false) && success;
                L.info(TAG, Application.getAppContext().getString(R.string.log_info_insert_categories));
                if (null != categories && categories.size() > 0) {
                    for (Category category : categories)
                        category.setCatalog(catalog);
                }
                success = insertAll(categories, false) && success;
                L.info(TAG, Application.getAppContext().getString(R.string.log_info_insert_sections));
                if (null != sections && sections.size() > 0) {
                    for (Section s : sections)
                        s.setCatalog(catalog);
                }
                success = insertAll(sections, false) && success;
                L.info(TAG, Application.getAppContext().getString(R.string.log_info_insert_enrichments));
                if (null != enrichments && enrichments.size() > 0) {
                    for (Enrichment enrichment : enrichments)
                        enrichment.setCatalogID(catalog);
                }
                success = insertAll(enrichments, false) && success;

                if (success) {
                    L.info(TAG, Application.getAppContext().getString(R.string.log_info_transaction_success));
                }
                getInstance().database.setTransactionSuccessful();
            } finally {
                getInstance().database.endTransaction();
            }
            L.info(TAG, Application.getAppContext().getString(R.string.log_info_end_transaction));
        }
    }

    /**
     * Must run after the articles got their row ids, which insertArticles assigns during
     * saveCatalogContent, since each full-text row carries getArticleID(). A failed insert is
     * logged and the rest still commit.
     */
    public synchronized void indexArticles(List<Article> articles) {
        if (articles != null && articles.size() > 0) {
            ArrayList<ContentValues> ftsValues = collectFtsValues(articles);

            try {
                getInstance().database.beginTransaction();
                for (ContentValues values : ftsValues) {
                    long error = database.insert("fts_table", null, values);
                    if (error < 0){
                        L.error(TAG, "Error inserting FTS article data");
                    }
                }
                getInstance().database.setTransactionSuccessful();
            } finally {
                getInstance().database.endTransaction();
            }
        }
    }

    /**
     * Inserts each article before its images, bylines, videos, audio tracks and sub-articles,
     * since the new row id is what those children store; sub-articles recurse with that id as
     * parent. Top-level articles get parent -1, the value queryArticles treats as no parent.
     */
    private boolean insertArticles(Catalog catalog, int parentArticleId,
                                   List<Article> articles) {
        boolean success = true;
        if (articles != null) {
            for (Article article : articles) {
                article.setCatalog(catalog);
                article.setParentArticleId(parentArticleId);
                long id = insertContainer(article);
                // insertContainer's -1 on failure is stored here as well and passed on to the
                // children.
                article.setArticleID((int) id);
                if (null != article.getImagesOrEmpty()) {
                    for (Image image : article.getImagesOrEmpty()) {
                        if (null != image) {
                            image.setArticle(article);
                        }
                    }
                }
                success = insertAll(article.getImagesOrEmpty(), false) && success;
                saveBylines(article.getArticleID(), article.getBylines());
                saveVideos(article.getArticleID(), article.getVideos());
                saveArticleAudioTracks(article, article.getAudioTracks());
                List<Article> subArticles = article.getSubArticles();
                if (subArticles != null && subArticles.size() > 0) {
                    success = insertArticles(catalog, (int) id, subArticles) && success;
                }
            }
        }
        return success;
    }

    /**
     * Links each track to the article through withArticle and saves the resulting tracks with the
     * usual insert-or-update logic; an empty list does nothing.
     */
    private void saveArticleAudioTracks(Article article, List<AudioTrack> audioTracks) {
        if (!audioTracks.isEmpty()) {
            ArrayList<AudioTrack> audioTracksWithArticle = new ArrayList<>();
            for (AudioTrack audioTrack : audioTracks) {
                audioTracksWithArticle.add(audioTrack.withArticle(article));
            }
            saveAudioTracks(audioTracksWithArticle);
        }
    }

    /*
     * Assumes the track already exists in the database
     */
    private void updateAudioTrack(AudioTrack audioTrack) {
        String[] whereArgs = new String[]{audioTrack.getMediaId()};
        database.update(
                "audio",
                audioTrack.getInsertValues(),
                "audio_media_id = ?",
                whereArgs);
    }

    /**
     * Updates a track whose media id is already stored and inserts the others. When the stored
     * track has album art, its URL and local path are copied onto the incoming track first, so the
     * update keeps them.
     */
    public void saveAudioTracks(List<AudioTrack> tracks) {
        if (!tracks.isEmpty()) {
            for (AudioTrack audioTrack : tracks) {
                AudioTrack existingAudioTrack = getAudioTrack(audioTrack.getMediaId());

                if (existingAudioTrack != null) {
                    L.debug(TAG, "Found existing audio track for mediaId : " + audioTrack.getMediaId());
                    if (!existingAudioTrack.getAlbumArtUrl().isEmpty()) {
                        audioTrack.setAlbumArtUrl(existingAudioTrack.getAlbumArtUrl());
                        audioTrack.setAlbumArtLocalePath(existingAudioTrack.getAlbumArtLocalePath());
                    }
                    updateAudioTrack(audioTrack);
                } else {
                    L.debug(TAG, "Inserting new audioTrack with mediaId : " + audioTrack.getMediaId());
                    insertContainer(audioTrack);
                }
            }
        }
    }

    /**
     * Stamps the article id on each byline and inserts them inside the caller's transaction; an
     * empty list is skipped.
     */
    private void saveBylines(int articleId, List<Byline> bylines) {
        if (bylines.size() > 0) {
            for (Byline byline : bylines)
                byline.setArticleID(articleId);
            insertAll(bylines, false);
        }
    }

    /**
     * Adds a download row with status 190, zeroed counters and flags, auto_download as 1 or 0, and
     * lastmod in epoch milliseconds. insertOrThrow throws on failure rather than returning -1;
     * otherwise the new row id is returned.
     */
    public long queueDownload(Catalog catalog, boolean auto) {
        ContentValues values = new ContentValues();
        values.put("customer", catalog.getCustomer());
        values.put("catalog", catalog.getCatalog());
        values.put("status", 190);
        values.put("deleted", 0);
        values.put("auto_download", auto ? 1 : 0);
        values.put("numfailed", 0);
        values.put("current_bytes", 0);
        values.put("total_bytes", 0);
        values.put("lastmod", System.currentTimeMillis());
        values.put("errorMsg", "");
        return database.insertOrThrow("downloads", null, values);
    }

    public int deleteDownload(long id) {
        String[] whereArgs = new String[]{"" + id};
        return database.delete("downloads", "id = ?", whereArgs);
    }

    /**
     * The row is always picked by id; extraFilter is appended raw after an AND, letting the caller
     * add a condition such as a status check. Returns the number of changed rows.
     */
    public int updateDownload(long id, ContentValues values, String extraFilter) {
        String[] selectionArgs = new String[]{"" + id};
        String selection = "id = ?";
        if (extraFilter != null && extraFilter.length() > 0) {
            selection = "id = ? AND " + extraFilter;
        }
        return database.update("downloads", values, selection, selectionArgs);
    }

    public boolean updateDownloadControl(long id, int newControl) {
        String[] whereArgs = new String[]{"" + id};
        ContentValues values = new ContentValues();
        values.put("control", newControl);
        // Setting control to 0 also resets status to 190, the value queueDownload starts with.
        if (newControl == 0) {
            values.put("status", 190);
        }
        return database.update("downloads", values, "id = ?", whereArgs) > 0;
    }

    /**
     * Removes rows whose catalog or article no longer exists. Tables keyed by catalogID go first,
     * then those keyed by article_id, so children of articles removed in the same run go too. The
     * full-text table is then recreated empty, so searches find nothing until indexArticles runs
     * again.
     */
    public void cleanupDatabase() {
        L.debug(TAG, "Cleaning up database");
        int nRows = database.delete("categories", "catalogID not in ( select catalogID from catalogs )", null);
        L.debug(TAG, "Cleaned up " + nRows + " categories");
        nRows = database.delete("hitzones", "catalogID not in ( select catalogID from catalogs )", null);
        L.debug(TAG, "Cleaned up " + nRows + " hitzones");
        nRows = database.delete("enrichments", "catalogID not in ( select catalogID from catalogs )", null);
        L.debug(TAG, "Cleaned up " + nRows + " enrichments");
        nRows = database.delete("sections", "catalogID not in ( select catalogID from catalogs )", null);
        L.debug(TAG, "Cleaned up " + nRows + " sections");
        nRows = database.delete("articles", "catalogID not in ( select catalogID from catalogs )", null);
        L.debug(TAG, "Cleaned up " + nRows + " articles");
        nRows = database.delete("images", "article_id not in ( select article_id from articles )", null);
        L.debug(TAG, "Cleaned up " + nRows + " images");
        nRows = database.delete("byline", "article_id not in ( select article_id from articles )", null);
        L.debug(TAG, "Cleaned up " + nRows + " bylines");
        nRows = database.delete("video", "article_id not in ( select article_id from articles )", null);
        L.debug(TAG, "Cleaned up " + nRows + " videos");
        // DROP TABLE has no IF EXISTS, so this fails when fts_table is missing; the CREATE below
        // must list the columns the article values used by indexArticles put in.
        database.execSQL("DROP TABLE fts_table");
        database.execSQL("CREATE VIRTUAL TABLE fts_table USING FTS4 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);");
        L.debug(TAG, "Done with cleanup");
    }
}
