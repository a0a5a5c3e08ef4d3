/*
 * Creates and migrates the reader's SQLite schema through Android's SQLiteOpenHelper. onCreate
 * builds the full current schema in one pass, and onUpgrade brings an older file forward by
 * running version steps in ascending order, each gated on the stored oldVersion. Most steps are
 * small private helpers that add a column, create a table, or drop and recreate a table. Several
 * steps only set a flag, so the full-text table is rebuilt once, at the end, after every column it
 * copies exists. Because new installs and upgraded installs take different paths, every CREATE
 * statement here appears in both onCreate and the matching upgrade step, and the two must be kept
 * in step.
 */
package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;

import java.util.ArrayList;
import java.util.List;

/**
 * Schema owner for the reader database; foreign-key cascades declared here depend on the
 * connection settings applied in onConfigure and onOpen.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = "DBOpenHelper";

    /**
     * Used only to format the upgrade log messages from string resources.
     */
    private final Context context;

    /**
     * Passes the name, factory and version straight to SQLiteOpenHelper; the version given here is
     * what onUpgrade later receives as newVersion.
     */
    public DBOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory cursorFactory, final int version) {
        super(context, name, cursorFactory, version);
        this.context = context;
    }

    /**
     * Runs on every connection before create, upgrade or open, so foreign keys are already on when
     * onCreate and onUpgrade run. The ON DELETE CASCADE clauses throughout the schema act only
     * while foreign keys are enabled.
     */
    @Override
    public void onConfigure(final SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
        db.enableWriteAheadLogging();
    }

    /**
     * Builds the final schema directly, so a new install never runs any upgrade step. Cascades
     * chain: deleting a catalog removes its articles, categories, hitzones, enrichments and
     * sections, and each removed article then takes its images, byline, video and audio rows with
     * it.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(Catalog.CREATE_TABLE_SQL);
        // UNIQUE (catalogID, refid) allows one article per reference id within a catalog; the same
        // refid may still occur in other catalogs.
        db.execSQL("CREATE TABLE IF NOT EXISTS articles (article_id INTEGER PRIMARY KEY AUTOINCREMENT, catalogID int, page int, refid text, title blurb, path text, blurb blurb, content blurb, byline text, extra text,subtitle blurb, supertitle text, z_position int, external_id varchar(64), priority int, type text, parent_article INTEGER, category_number int, category_name text, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid))");
        db.execSQL("CREATE TABLE IF NOT EXISTS images (article_id int, small text, medium text, large text, caption text, width int, height int, type text, FOREIGN KEY (article_id) REFERENCES articles(article_id) ON DELETE CASCADE)");
        db.execSQL("CREATE TABLE IF NOT EXISTS categories(catalogID int, first int, last int, name text, colors text, number int, FOREIGN KEY(catalogID) REFERENCES catalogs( catalogID) ON DELETE CASCADE)");
        db.execSQL("CREATE TABLE IF NOT EXISTS hitzones(catalogID int, refid text, path text, page int, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))");
        db.execSQL("CREATE TABLE IF NOT EXISTS enrichments(catalogID int, refid text, path text, page int, url text, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))");
        db.execSQL("CREATE TABLE IF NOT EXISTS sections (catalogID int, first int, last int, width int, height int, name text, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE)");
        db.execSQL("CREATE TABLE IF NOT EXISTS ads(ad_id INTEGER PRIMARY KEY AUTOINCREMENT, type int, folder text, pages text, catalogs text, date_from varchar(20), date_to varchar(20), name text, url text, timesShown int, tracking text, articles text, customer text);");
        db.execSQL("CREATE TABLE IF NOT EXISTS adsource(id int, source text, type text, resolution text, orientation text, width int, height int);");
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks(customer text, catalog int, page int, refid text UNIQUE, status text);");
        // FTS4 virtual table with a search column per text field, plus article_id and catalogID so
        // that matches can be traced back to their rows.
        db.execSQL("CREATE VIRTUAL TABLE fts_table USING FTS4 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);");
        db.execSQL("CREATE TABLE IF NOT EXISTS template_package(customer text, folderID text, hash text, path text);");
        db.execSQL("CREATE TABLE IF NOT EXISTS byline (article_id INTEGER, author text, email text, FOREIGN KEY(article_id) REFERENCES articles(article_id) ON DELETE CASCADE )");
        db.execSQL("CREATE TABLE IF NOT EXISTS video (article_id INTEGER, video_url text, poster_url text, FOREIGN KEY(article_id) REFERENCES articles(article_id) ON DELETE CASCADE )");
        db.execSQL("CREATE TABLE IF NOT EXISTS teasers(customer text, catalog int, page int, refid text UNIQUE, folder text, title text, blurb text, external_id text, image text, version int, published varchar(20), image_width int, image_height int, priority int, category text, section_name text, section_number int );");
        db.execSQL("CREATE TABLE IF NOT EXISTS downloads(id INTEGER PRIMARY KEY AUTOINCREMENT, customer text, catalog int, control int, status int, deleted int, auto_download int, prioritize_page int, current_bytes int, total_bytes int, numfailed int, errorMsg text, lastmod int );");
        // The audio table is keyed by a text media id rather than an autoincrement id, and its
        // rows cascade away with their article.
        db.execSQL("CREATE TABLE IF NOT EXISTS audio (audio_media_id text PRIMARY KEY, audio_customer text, audio_catalog INTEGER, article_id INTEGER, audio_url text, audio_duration INTEGER, audio_title_id text, audio_locale_path text, audio_album_art_locale_path text," +
                "audio_duration_unit text, audio_album_art_url text, audio_category text, audio_page INTEGER, audio_byline text, audio_date text, FOREIGN KEY(article_id) REFERENCES articles (article_id) ON DELETE CASCADE)");
    }

    /**
     * Turns foreign keys on again for writable connections; read-only connections are left
     * unchanged.
     */
    @Override
    public void onOpen(final SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys = ON;");
        }
    }

    /**
     * Runs every step whose version is above oldVersion, in ascending order, so later steps can
     * rely on the columns earlier ones added. For example, oldVersion 35 runs only addAdsArticles
     * (36) and createAudioTable (37), while oldVersion 1 runs every step. The FTS rebuild is
     * deferred to the end.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

        // Broadcast a update-ongoing-message
        final Intent intent = new Intent();
        // Sent on the application context before any schema change, so local receivers learn that
        // an upgrade has started.
        intent.setAction("com.velrotor.areader.database_is_updating_action");
        intent.putExtra("com.velrotor.areader.database_is_updating_key", true);
        LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);

        // Set by any step that changes the columns copied into fts_table (9, 10, 12, 17), so
        // several such steps still cost one rebuild.
        boolean fts_changed = false;

        // The version-2 step recreates fts_table empty. Any oldVersion below 2 is also below 9, so
        // fts_changed ends up true and the table is refilled at the end.
        if (oldVersion < 2) {
            addBylineAndRebuildFts(db);
        }

        if (oldVersion < 3) {
            addCatalogStar(db);
        }

        if (oldVersion < 5) {
            addCatalogBookmark(db);
        }

        if (oldVersion < 6) {
            addAdsTimesShown(db);
        }

        if (oldVersion < 7) {
            addAdsTracking(db);
        }

        if (oldVersion < 8) {
            addCategoryColors(db);
        }

        if (oldVersion < 9) {
            addArticleExtra(db);
            fts_changed = true;
        }

        if (oldVersion < 10) {
            addArticleTitleColumns(db);
            fts_changed = true;
        }

        if (oldVersion < 11) {
            addCatalogType(db);
        }

        // Versions 12 and 17 change no schema; they only request a fresh copy of the articles into
        // fts_table.
        if (oldVersion < 12) {
            fts_changed = true;
        }

        // Dropping ads discards all stored ads. The recreated table already has the date, customer
        // and articles columns, so the guarded steps 21, 27 and 36 skip those columns when they
        // run later in the same upgrade.
        if (oldVersion < 13) {
            db.execSQL("DROP TABLE ads");
            db.execSQL("CREATE TABLE IF NOT EXISTS ads(ad_id INTEGER PRIMARY KEY AUTOINCREMENT, type int, folder text, pages text, catalogs text, date_from varchar(20), date_to varchar(20), name text, url text, timesShown int, tracking text, articles text, customer text);");
            db.execSQL("CREATE TABLE IF NOT EXISTS adsource(id int, source text, type text, resolution text, orientation text, width int, height int);");
        }

        if (oldVersion < 14) {
            rebuildHitzonesTable(db);
        }

        if (oldVersion < 15) {
            createEnrichmentsTable(db);
        }

        // Receives oldVersion so it can skip tables that earlier steps of this same run have
        // already created with z_position.
        if (oldVersion < 16) {
            addZPositionColumns(db, oldVersion);
        }

        if (oldVersion < 17) {
            fts_changed = true;
        }

        // Uses isUpgradeNeeded instead of a plain comparison, so versions 18 and 19 can run again
        // on a database that is already newer when they are listed in the forced-update resource
        // array.
        if (isUpgradeNeeded(oldVersion, 18)) {
            createBookmarksTable(db);
        }

        if (isUpgradeNeeded(oldVersion, 19)) {
            createBookmarksIndex(db);
        }

        if (oldVersion < 20) {
            addArticleExternalId(db);
        }

        if (oldVersion < 21) {
            addAdsDateColumns(db);
        }

        if (oldVersion < 22) {
            upgradeNoOp(db);
        }

        // No step exists for version 23, so a database at 22 or 23 goes straight to the version-24
        // step.
        if (oldVersion < 24) {
            createTemplateAndBylineTables(db);
        }

        if (oldVersion < 25) {
            createVideoTable(db);
        }

        if (oldVersion < 26) {
            addCategoryColumns(db);
        }

        // Must stay after the version-24 step, because createTeasersTable writes to
        // articles.priority, which that step adds.
        if (oldVersion < 27) {
            createTeasersTable(db);
        }

        if (oldVersion < 28) {
            createDownloadsTable(db);
        }

        if (oldVersion < 29) {
            cleanupDatabase(db);
        }

        if (oldVersion < 30) {
            addTemplatePackageHash(db);
        }

        if (oldVersion < 31) {
            addCategoryNameColumns(db);
        }

        if (oldVersion < 32) {
            recreateTeasersTable(db);
        }

        if (oldVersion < 33) {
            addCatalogFilesVersion(db);
        }

        if (oldVersion < 34) {
            addCatalogDownloaded(db);
        }

        if (oldVersion < 35) {
            addImagesType(db);
        }

        if (oldVersion < 36) {
            addAdsArticles(db);
        }

        if (oldVersion < 37) {
            createAudioTable(db);
        }

        // Runs after all column steps, so the articles query reads the extra, subtitle and
        // supertitle columns that steps 9 and 10 may have just added.
        if (fts_changed) {
            rebuildFtsTable(db);
            L.debug(LOG_TAG, "FTS database updated to newest version (37).");
        }
    }

    /**
     * Discards the whole FTS index and rebuilds it from the articles table. Each row is turned
     * into an Article with DatabaseHelper.createArticle and written back through its own
     * content-values conversion.
     */
    private void rebuildFtsTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE fts_table");
        db.execSQL("CREATE VIRTUAL TABLE fts_table USING FTS4 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);");
        // Populate the new table from all articles
        final Cursor cursor = db.query("articles",
                DatabaseHelper.getArticleColumns(),
                null,
                null, null, null, null, null);
        while (cursor.moveToNext()) {
            final Article article = DatabaseHelper.createArticle(cursor, null);
            // The catalog id is read from cursor index 1, so this relies on
            // DatabaseHelper.getArticleColumns placing catalogID second.
            db.insert("fts_table", null, article.toContentValuesWithCatalogId(article.getArticleID(), cursor.getInt(1)));
        }
    }

    /**
     * True when the database is older than newVersion, or when newVersion appears in the
     * database_force_update integer resource. For example, oldVersion 30 and newVersion 18 give
     * false unless 18 is listed in that array.
     */
    private boolean isUpgradeNeeded(final int oldVersion, final int newVersion) {
        if (oldVersion < newVersion) {
            return true;
        }
        for (int version : Application.getAppResources().getIntArray(R.array.database_force_update)) {
            if (newVersion == version) {
                return true;
            }
        }
        return false;
    }

    private boolean isColumnMissing(final SQLiteDatabase db, final String tableName, final String columnName) {
        final Cursor cursor = db.rawQuery("PRAGMA table_info('" + tableName + "')", null);
        boolean isColumnMissing = true;
        if (cursor.moveToFirst()) {
            do {
                // The name comparison is case-sensitive and exact, so callers must spell each
                // column as it was declared.
                if (columnName.equals(cursor.getString(1))) {
                    isColumnMissing = false;
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return isColumnMissing;
    }

    /*
     * Methods that implements upgrade to the specified version
     */

    private void upgradeNoOp(final SQLiteDatabase db) {
        // Do nothing
    }

    /**
     * Makes no change to the schema; it only stores a true boolean preference under the version-29
     * key.
     */
    private void cleanupDatabase(final SQLiteDatabase db) {
        // Flags a database cleanup through the preferences
        final String key = "com.velrotor.areader.cleanup_database_29";
        ReaderPreferenceUtilities.putBoolean(key, true);
    }

    /**
     * Creates the audio table and, if the column is absent, adds catalogs.internal_version, then
     * sets it to 0 on every existing catalog. The quoted '0' is stored as the integer 0 because
     * the column has INT affinity.
     */
    private void createAudioTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS audio (audio_media_id text PRIMARY KEY, audio_customer text, audio_catalog INTEGER, article_id INTEGER, audio_url text, audio_duration INTEGER, audio_title_id text, audio_locale_path text, audio_album_art_locale_path text," +
                "audio_duration_unit text, audio_album_art_url text, audio_category text, audio_page INTEGER, audio_byline text, audio_date text, FOREIGN KEY(article_id) REFERENCES articles (article_id) ON DELETE CASCADE)");
        L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 37, "Created audio track table"));
        if (isColumnMissing(db, "catalogs", "internal_version")) {
            final String cmd = "ALTER TABLE catalogs ADD COLUMN internal_version INT";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 37, cmd));
            db.execSQL("UPDATE catalogs SET internal_version = '0'");
        }
    }

    private void addAdsArticles(final SQLiteDatabase db) {
        if (isColumnMissing(db, "ads", "articles")) {
            final String cmd = "ALTER TABLE ads ADD COLUMN articles text";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 36, cmd));
        }
    }

    private void addImagesType(final SQLiteDatabase db) {
        if (isColumnMissing(db, "images", "type")) {
            final String cmd = "ALTER TABLE images ADD COLUMN type text";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 35, cmd));
        }
    }

    /**
     * Existing catalogs are stamped with the current local time, so none keeps a null download
     * date after the upgrade.
     */
    private void addCatalogDownloaded(final SQLiteDatabase db) {
        if (isColumnMissing(db, "catalogs", "downloaded")) {
            final String cmd = "ALTER TABLE catalogs ADD COLUMN downloaded DATETIME";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 34, cmd));
            // Migrate existing catalogs.
            db.execSQL("UPDATE catalogs SET downloaded = DATETIME('now', 'localtime') ");
        }
    }

    private void addCatalogFilesVersion(final SQLiteDatabase db) {
        if (isColumnMissing(db, "catalogs", "filesversion")) {
            final String cmd = "ALTER TABLE catalogs ADD COLUMN filesversion int";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 33, cmd));
        }
    }

    /**
     * Dropping the table first discards all teaser rows, so that the version-32 column layout
     * applies even when an older teasers table is present.
     */
    private void recreateTeasersTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS teasers");
        db.execSQL("CREATE TABLE IF NOT EXISTS teasers(customer text, catalog int, page int, refid text UNIQUE, folder text, title text, blurb text, external_id text, image text, version int, " +
                "published varchar(20), image_width int, image_height int, priority int, category text, section_name text, section_number int );");
    }

    private void addCategoryNameColumns(final SQLiteDatabase db) {
        if (isColumnMissing(db, "teasers", "category")) {
            final String cmd = "ALTER TABLE teasers ADD COLUMN category text";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 31, cmd));
        }
        if (isColumnMissing(db, "articles", "category_name")) {
            final String cmd = "ALTER TABLE articles ADD COLUMN category_name text";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 31, cmd));
        }
    }

    private void addTemplatePackageHash(final SQLiteDatabase db) {
        if (isColumnMissing(db, "template_package", "hash")) {
            final String cmd = "ALTER TABLE template_package ADD COLUMN hash text";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 30, cmd));
        }
    }

    /**
     * Any existing downloads table and its rows are dropped before the current layout is created.
     */
    private void createDownloadsTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS downloads");
        db.execSQL("CREATE TABLE IF NOT EXISTS downloads(id INTEGER PRIMARY KEY AUTOINCREMENT, customer text, catalog int, control int, status int, deleted int, auto_download int, prioritize_page int, current_bytes int, total_bytes int, numfailed int, errorMsg text, lastmod int );");
    }

    private void createVideoTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS video (article_id INTEGER, video_url text, poster_url text, FOREIGN KEY(article_id) REFERENCES articles(article_id) ON DELETE CASCADE )");
    }

    /**
     * IF NOT EXISTS and the column checks make this step a no-op for anything already present, so
     * a partly migrated database can pass through it without error.
     */
    private void createTemplateAndBylineTables(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS template_package(customer text, folderID text, hash text, path text);");
        db.execSQL("CREATE TABLE IF NOT EXISTS byline (article_id INTEGER, author text, email text, FOREIGN KEY(article_id) REFERENCES articles(article_id) ON DELETE CASCADE )");
        if (isColumnMissing(db, "articles", "priority")) {
            final String cmd = "ALTER TABLE articles ADD COLUMN priority int";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 24, cmd));
        }
        if (isColumnMissing(db, "articles", "type")) {
            final String cmd = "ALTER TABLE articles ADD COLUMN type text";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 24, cmd));
        }
        if (isColumnMissing(db, "articles", "parent_article")) {
            final String cmd = "ALTER TABLE articles ADD COLUMN parent_article int";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 24, cmd));
        }
    }

    /**
     * Besides resetting teasers, this step adds ads.customer if it is missing and fills in article
     * priorities.
     */
    private void createTeasersTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS teasers");
        db.execSQL("CREATE TABLE IF NOT EXISTS teasers(customer text, catalog int, page int, refid text UNIQUE, folder text, title text, blurb text, external_id text, image text, version int, published varchar(20), image_width int, image_height int, priority int, category text, section_name text, section_number int );");
        if (isColumnMissing(db, "ads", "customer")) {
            final String cmd = "ALTER TABLE ads ADD COLUMN customer text";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 27, cmd));
        }
        // Articles stored before priority existed get 1; rows that already have a priority keep
        // it.
        db.execSQL("UPDATE articles SET priority = '1' WHERE priority IS NULL");
    }

    private void addCategoryColumns(final SQLiteDatabase db) {
        if (isColumnMissing(db, "articles", "category_number")) {
            final String cmd = "ALTER TABLE articles ADD COLUMN category_number int";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 26, cmd));
        }
        if (isColumnMissing(db, "categories", "number")) {
            final String cmd = "ALTER TABLE categories ADD COLUMN number int";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 26, cmd));
        }
    }

    private void addAdsDateColumns(final SQLiteDatabase db) {
        if (isColumnMissing(db, "ads", "date_from")) {
            final String cmd = "ALTER TABLE ads ADD COLUMN date_from varchar(20)";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 21, cmd));
        }
        if (isColumnMissing(db, "ads", "date_to")) {
            final String cmd = "ALTER TABLE ads ADD COLUMN date_to varchar(20)";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 21, cmd));
        }
    }

    private void addArticleExternalId(final SQLiteDatabase db) {
        if (isColumnMissing(db, "articles", "external_id")) {
            final String cmd = "ALTER TABLE articles ADD COLUMN external_id varchar(64)";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 20, cmd));
        }
    }

    private void createBookmarksIndex(final SQLiteDatabase db) {
        final String cmd = "CREATE UNIQUE INDEX bookmarks_refid ON bookmarks(refid)";
        db.execSQL(cmd);
        L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 19, cmd));
    }

    /**
     * IF NOT EXISTS and the column check make this step safe to repeat when isUpgradeNeeded forces
     * version 18 again.
     */
    private void createBookmarksTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks(customer text, catalog int, page int, refid text UNIQUE, status text);");
        if (isColumnMissing(db, "catalogs", "partialcontent")) {
            // Because the column has a DEFAULT, SQLite gives existing catalog rows the enum
            // constant's name, Full, as their partialcontent value.
            final String cmd = "ALTER TABLE catalogs ADD COLUMN partialcontent varchar(16) DEFAULT '" + AbstractCatalogData.PartialContent.Full.name() + "'";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 18, cmd));
        }
    }

    /**
     * The articles column is always added. The other two tables are altered only if they existed
     * before this run, because SQLite rejects adding a column that already exists.
     */
    private void addZPositionColumns(final SQLiteDatabase db, final int oldVersion) {
        String cmd = "ALTER TABLE articles ADD COLUMN z_position int";
        db.execSQL(cmd);
        L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 16, cmd));

        // When oldVersion is below 15, step 15 in this same run has already created enrichments
        // with z_position.
        if (oldVersion >= 15) {
            cmd = "ALTER TABLE enrichments ADD COLUMN z_position int";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 16, cmd));
        }

        // When oldVersion is below 14, rebuildHitzonesTable in this same run has already recreated
        // hitzones with z_position.
        if (oldVersion >= 14) {
            cmd = "ALTER TABLE hitzones ADD COLUMN z_position int";
            db.execSQL(cmd);
            L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 16, cmd));
        }
    }

    private void createEnrichmentsTable(final SQLiteDatabase db) {
        final String cmd = "CREATE TABLE IF NOT EXISTS enrichments(catalogID int, refid text, path text, page int, url text, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))";
        db.execSQL(cmd);
    }

    /**
     * Copies the four key columns into memory, drops the table, recreates it with z_position and
     * the UNIQUE constraint, and then reinserts the rows; z_position stays null for them.
     */
    private void rebuildHitzonesTable(final SQLiteDatabase db) {
        final String[] columns = new String[]{"catalogID", "refid", "path", "page"};
        Cursor cursor = null;
        try {
            cursor = db.query("hitzones", columns, null, null, null, null, null);
            final List<ContentValues> rows = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    final ContentValues values = new ContentValues();
                    values.put("catalogID", cursor.getInt(0));
                    values.put("refid", cursor.getString(1));
                    values.put("path", cursor.getString(2));
                    values.put("page", cursor.getInt(3));
                    rows.add(values);
                } while (cursor.moveToNext());
            }
            // The drop comes after every row has been read into the list, because the rows survive
            // only in memory from here on.
            db.execSQL("DROP TABLE hitzones");
            db.execSQL("CREATE TABLE IF NOT EXISTS hitzones(catalogID int, refid text, path text, page int, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))");

            // With the new UNIQUE (catalogID, refid, path, page) constraint, a duplicate of an
            // earlier row makes insert return -1 and is left out, rather than stopping the
            // upgrade.
            for (final ContentValues values : rows) {
                db.insert("hitzones", null, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Like the other early steps, this one has no column check; the oldVersion gate in onUpgrade
     * is what keeps it from running twice.
     */
    private void addAdsTimesShown(final SQLiteDatabase db) {
        final String cmd = "ALTER TABLE ads ADD COLUMN timesShown INT DEFAULT 0";
        db.execSQL(cmd);
        L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 6, cmd));
    }

    private void addAdsTracking(final SQLiteDatabase db) {
        final String cmd = "ALTER TABLE ads ADD COLUMN tracking text";
        db.execSQL(cmd);
        L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 7, cmd));
    }

    private void addCategoryColors(final SQLiteDatabase db) {
        final String cmd = "ALTER TABLE categories ADD COLUMN colors text";
        db.execSQL(cmd);
        L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 8, cmd));
    }

    private void addArticleExtra(final SQLiteDatabase db) {
        final String cmd = "ALTER TABLE articles ADD COLUMN extra TEXT";
        db.execSQL(cmd);
        L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 9, cmd));
    }

    private void addArticleTitleColumns(final SQLiteDatabase db) {
        String cmd = "ALTER TABLE articles ADD COLUMN subtitle BLURB";
        db.execSQL(cmd);
        L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 10, cmd));

        cmd = "ALTER TABLE articles ADD COLUMN supertitle TEXT";
        db.execSQL(cmd);
        L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 10, cmd));
    }

    private void addCatalogType(final SQLiteDatabase db) {
        final String cmd = "ALTER TABLE catalogs ADD COLUMN type VARCHAR(15)";
        db.execSQL(cmd);
        L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 11, cmd));
    }

    private void addCatalogBookmark(final SQLiteDatabase db) {
        final String cmd = "ALTER TABLE catalogs ADD COLUMN bookmark VARCHAR(60)";
        db.execSQL(cmd);
        L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 5, cmd));
    }

    private void addCatalogStar(final SQLiteDatabase db) {
        final String cmd = "ALTER TABLE catalogs ADD COLUMN star INT DEFAULT 0";
        db.execSQL(cmd);
        L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 3, cmd));
    }

    /**
     * Recreates the FTS table without rows; onUpgrade's final rebuild repopulates it, because the
     * same upgrade also passes the version-9 step, which sets fts_changed.
     */
    private void addBylineAndRebuildFts(final SQLiteDatabase db) {
        String cmd = "ALTER TABLE articles ADD COLUMN byline TEXT";
        db.execSQL(cmd);
        cmd = "DROP TABLE fts_table";
        db.execSQL(cmd);
        cmd = "CREATE VIRTUAL TABLE fts_table USING FTS4 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);";
        db.execSQL(cmd);
        L.debug(LOG_TAG, context.getString(R.string.log_debug_upgrade_to_version, 2, "ALTER TABLE articles ADD COLUMN byline TEXT"));
    }
}
