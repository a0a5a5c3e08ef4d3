/*
 * Loads a catalog's articles for one customer and catalog id, either from the local database or by
 * downloading and parsing the catalog XML. loadArticles decides which: when no catalog is stored,
 * the stored one has no articles, or a forced download was asked for, it creates an empty lock
 * file and runs downloadAndParse. downloadAndParse fetches and parses the XML, saves the catalog
 * and its content, and returns the parsed articles. catalogRowId is shared state:
 * storeCatalogRecord overwrites it on insert, and saveCatalog then stamps it onto the catalog
 * before updating. The lock file is deleted when loadArticles finishes, whether it returned or
 * threw.
 */
package com.velrotor.reader.model.network;

import android.content.Context;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.Container;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.parsers.CatalogXmlParser;
import com.velrotor.reader.model.database.DatabaseHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

public class DownloadXml {

    private static final String logTag = "DownloadXml";
    private final Context context;
    private final String customer;
    private final int catalogId;
    /**
     * Name of the private app file created while a download runs and removed when loadArticles
     * ends.
     */
    private final String lockFileName;
    /**
     * When true, loadArticles downloads even if the database already holds the catalog and its
     * articles.
     */
    private final boolean forceDownload;
    /**
     * When true, the saved catalog is marked with the Bookmarks partial-content value.
     */
    private final boolean includeBookmarks;
    /**
     * Row id of the catalog. Set when a new catalog record is inserted.
     */
    private long catalogRowId;

    /**
     * Same as the full constructor with forceDownload false, so stored data is reused when
     * present.
     */
    public DownloadXml(Context context, String customer, int catalogId, String lockFileName,
            long catalogRowId, boolean includeBookmarks) {
        this(context, customer, catalogId, lockFileName, catalogRowId, includeBookmarks, false);
    }

    public DownloadXml(Context context, String customer, int catalogId, String lockFileName,
                       long catalogRowId,
                       boolean includeBookmarks, boolean forceDownload) {
        this.context = context;
        this.customer = customer;
        this.catalogId = catalogId;
        this.lockFileName = lockFileName;
        this.catalogRowId = catalogRowId;
        this.forceDownload = forceDownload;
        this.includeBookmarks = includeBookmarks;
    }

    /**
     * Loads catalog data from the remote location or fetches data from the local database.
     * @return A list of the catalog's articles.
     * @throws IOException if the download or parsing fails
     */
    public List<Article> loadArticles() throws IOException {
        try {
            // Check database for data
            Catalog catalog = DatabaseHelper.getInstance().getCatalog(customer,catalogId);
            List<Article> folders = DatabaseHelper.getInstance().getArticlesSortedByRefId(catalog,null);
            // Any one of the three conditions triggers a download; for example, a stored catalog
            // with zero articles still gets one.
            if (catalog == null || folders.size() == 0 || forceDownload) {
                createLockFile();
                return downloadAndParse();
            } else {
                return folders;
            }
        } finally {
            // Runs on every exit, including the stored-data path where no lock was created;
            // deleteFile then reports false, and that result is only logged.
            boolean deleted = context.deleteFile(lockFileName);
            L.debug(logTag, context.getString(R.string.log_debug_deleting_lock_file, deleted));
        }
    }

    private void createLockFile() {
        try {
            // Opening and closing at once leaves an empty file whose presence is the lock;
            // failures are only logged, so the download goes ahead without it.
            context.openFileOutput(lockFileName, Context.MODE_PRIVATE).close();
        } catch (FileNotFoundException e) {
            L.error(logTag, context.getString(R.string.log_debug_creating_lock_file, lockFileName));
        } catch (IOException e) {
            L.warn(logTag, context.getString(R.string.log_warn_closing_stream));
        }
    }

    private List<Article> downloadAndParse() throws IOException {
        // Download file
        CatalogXmlParser catalogXmlParser = fetchCatalogParser();
        // Saving happens before returning, so the database holds the new content by the time
        // callers get the list.
        saveCatalog(catalogXmlParser);
        return catalogXmlParser.getArticles();
    }

    /**
     * @param catalogXmlParser The parser holding the parsed catalog data
     * @return The saved catalog.
     */
    private Catalog saveCatalog(final CatalogXmlParser catalogXmlParser) {
        // Holding the Article class lock serializes this save with any other code locking the same
        // object, so two saves cannot interleave the record insert and the content writes.
        synchronized (Article.class) {
            final DatabaseHelper helper = DatabaseHelper.getInstance();
            Catalog catalog = catalogXmlParser.getCatalog();
            if (includeBookmarks) {
                catalog.setPartialContent(AbstractCatalogData.PartialContent.Bookmarks);
            }

            // Must run before setCatalogID because it may replace catalogRowId with the id of a
            // newly inserted row.
            storeCatalogRecord(helper, catalog);
            catalog.setCatalogID(catalogRowId);
            helper.updateCatalog(catalog);
            helper.saveCatalogContent(catalog, catalogXmlParser.getArticles(), catalogXmlParser.getSections(), catalogXmlParser.getCategories(), catalogXmlParser.getEnrichments(), catalogXmlParser.getHitZones());
            // Index the articles for full-text search on a background thread
            new Thread("FTS insert thread") {
                @Override
                public void run() {
                    try {
                        // Indexing is not awaited: the articles may be returned before they are
                        // searchable, and any failure is only logged.
                        helper.indexArticles(catalogXmlParser.getArticles());
                    } catch(Exception e) {
                        L.error(logTag, "Unable to insert articles in FTS table", e);
                    }
                }
            }.start();
            return catalog;
        }
    }

    private CatalogXmlParser fetchCatalogParser() throws IOException {
        // Load url
        Replace replaceUrl =Replace.of((CharSequence) Application.getInstance().getString(R.string.url_content));
        URLHelper.addCommonParameters(replaceUrl);
        replaceUrl.put("CUSTOMER", customer);
        replaceUrl.put("CATALOG", catalogId);
        String url = replaceUrl.getResult().toString();

        L.debug(logTag, "Url: " + url);

        // Download and parse
        CatalogXmlParser folderListParser = new CatalogXmlParser();

        Response response = null;
        InputStream inputStream = null;
        try {
            response = URLHelper.getResponse(url, false);
            inputStream = response.body().byteStream();
            folderListParser.parse(inputStream);
            return folderListParser;
        } catch (XmlPullParserException e) {
            L.error(logTag, "XmlPullParserException: " + e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        } finally {
            // Closes the body stream before the response, on success and failure alike.
            Utils.closeQuietly(inputStream);
            Utils.closeQuietly(response);
        }
    }

    private void storeCatalogRecord(DatabaseHelper dbhelper, Catalog loaded) {
            Catalog oldCatalog = dbhelper.getCatalog(customer, catalogId);
            // With no stored catalog, the parsed one is inserted and catalogRowId takes the new
            // row id. Otherwise the stored row is kept and only its content is deleted, so
            // catalogRowId keeps the value given to the constructor.
            if (oldCatalog == null) {
                // Insert loaded catalog and get its row id.
                catalogRowId = dbhelper.insertContainer((Container) loaded);
            } else {
                // Delete the stored catalog's content and keep its row.
                L.debug(logTag, "Deleting catalog content for stored " + loaded
                        .getCustomer() + ", " + loaded.getFolderID());
                dbhelper.deleteCatalogContent(oldCatalog);
            }
    }
}
