/*
 * Exercises the issue download path from queueing to files in storage, against ContentServer, with
 * a fresh database and storage for each test. A test queues a catalog through DownloadManager;
 * runDownloadService then hands the recorded service starts to one DownloadService instance and
 * waits for its worker thread. After that the test checks the status kept by DownloadManager, the
 * catalog's pages and the files in Storage, while the local broadcasts the download sends are
 * collected in order. Other cases cover access refusal, pause, resume and delete, and parsing a
 * catalog XML straight into the database tables.
 */
package com.velrotor.reader.model.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.parsers.CatalogXmlParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.stub.ContentServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Filled by the receiver registered in setUp with every page-downloaded and download-status
     * broadcast, in arrival order. Local broadcasts are delivered through the main looper, so they
     * land here only once runDownloadService idles it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(Storage.class, "instance", null);
        // One filter holds both actions, so the single receiver sees page and status broadcasts in
        // one combined order.
        IntentFilter filter = new IntentFilter("com.velrotor.reader.action.PAGE_DOWNLOADED");
        filter.addAction("com.velrotor.reader.action.DOWNLOAD_STATUS");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Asks the kiosk repository for the provisional items of one title, blocking on the returned
     * single, and picks the item with the given catalog number. With no match it throws an
     * AssertionError naming the number, so the calling test fails at that point.
     */
    static ProvisionalItem issue(String title, int catalog) {
        Application app = (Application) RuntimeEnvironment.getApplication();
        for (ProvisionalItem item : AppComponentWrapper.Companion.getComponent(app).getKioskRepository()
                .fetchProvisionalForTitles(new String[]{title}, "tomorrow").blockingGet().getProvisionalItems()) {
            if (item.getCatalog() == catalog) {
                return item;
            }
        }
        throw new AssertionError("no issue " + catalog);
    }

    /** Runs the DownloadService for each start the app asked for, until its worker has worked off the queue. */
    static void runDownloadService() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class).create();
        DownloadService service = controller.get();
        // Registering the service's binder under its component name makes any bindService call the
        // app makes for DownloadService connect to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        // Drains every service start the shadow application recorded, including ones queued during
        // earlier steps of the test. Starts for other services are taken off the queue and
        // ignored; each DownloadService start is delivered with flags 0 and start id 1.
        for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService()) {
            if (DownloadService.class.getName().equals(start.getComponent().getClassName())) {
                service.onStartCommand(start, 0, 1);
            }
        }
        ExecutorService worker = ReflectionHelpers.getField(service, "worker");
        // The empty task is submitted after the work the starts queued, and get blocks up to 60
        // seconds for it, throwing TimeoutException if it hasn't finished by then.
        worker.submit(() -> { }).get(60, TimeUnit.SECONDS);
        // Results the worker posts to the main thread, such as the local broadcasts, run only when
        // the paused main looper is idled, so this step comes before the service is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    /**
     * Returns the status of the download record, or -1 when DownloadManager has none. The tests
     * expect 190 for a queued download, 200 for a finished one and 403 for one refused for lack of
     * access.
     */
    private static int downloadStatus(String customer, int catalog) {
        DownloadInfo info = new DownloadManager().getDownloadInfo(customer, catalog);
        return info == null ? -1 : info.status;
    }

    @Test
    public void downloadsTheIssueAndEveryPageIntoStorage() throws Exception {
        User.saveCredentials("reader@velrotor.example", "north2024");
        ProvisionalItem item = issue("velrotor/101", 1013);
        assertTrue(Authenticate.authenticate("velrotor", 1013).isOk());

        assertTrue(new DownloadManager().startProvisionalDownload(item, false, true));
        // Queueing alone already stores the catalog and its articles and leaves the status at 190;
        // only the service run fetches pages.
        Catalog catalog = DatabaseHelper.getInstance().getCatalog("velrotor", 1013);
        assertFalse(DatabaseHelper.getInstance().getArticlesSortedByRefId(catalog, null).isEmpty());
        assertEquals(190, downloadStatus("velrotor", 1013));

        runDownloadService();
        assertEquals(200, downloadStatus("velrotor", 1013));
        assertTrue(catalog.isComplete());
        assertTrue(Storage.getInstance().fileExists(catalog.getPaperPath() + "page_4.vec"));
        // The last broadcast received must be the completion notice for catalog 1013; earlier
        // entries may be page or status broadcasts from the same run.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertTrue(last.getBooleanExtra("download_complete", false));
        assertEquals(1013, last.getIntExtra("catalog", 0));
    }

    @Test
    public void withoutAccessThePagesAreNotFetched() throws Exception {
        User.saveCredentials("guest@velrotor.example", "guest2024");
        // The same issue is refused in two ways: guest credentials get no_access, and empty
        // credentials get login_required.
        assertEquals("no_access", Authenticate.authenticate("velrotor", 2022).getError());
        User.saveCredentials("", "");
        assertEquals("login_required", Authenticate.authenticate("velrotor", 2022).getError());

        // a download queued before the access ended gets no page either
        ProvisionalItem item = issue("velrotor/102", 2022);
        // Credentials are still empty when the download is queued, so the service gets a refusal:
        // the record ends at 403, all four pages stay missing and no file is written for the
        // catalog.
        assertTrue(new DownloadManager().startProvisionalDownload(item, false, true));
        runDownloadService();
        assertEquals(403, downloadStatus("velrotor", 2022));
        Catalog catalog = DatabaseHelper.getInstance().getCatalog("velrotor", 2022);
        assertEquals(4, catalog.getMissingPages().size());
        assertEquals(0, catalog.countFiles());
    }

    @Test
    public void pausedDownloadWaitsUntilResumedAndDeletedOneIsRemoved() throws Exception {
        User.saveCredentials("reader@velrotor.example", "north2024");
        ProvisionalItem item = issue("velrotor/102", 2021);
        DownloadManager manager = new DownloadManager();
        assertTrue(manager.startProvisionalDownload(item, false, true));
        Catalog catalog = DatabaseHelper.getInstance().getCatalog("velrotor", 2021);
        // Pausing before the service runs keeps the queued work from fetching anything: the status
        // stays 190 and all four pages remain missing after the run.
        manager.pauseDownload(catalog);
        runDownloadService();
        assertEquals(190, downloadStatus("velrotor", 2021));
        assertEquals(4, catalog.getMissingPages().size());

        // After resuming with the same provisional item, the next run completes the download with
        // status 200.
        assertTrue(manager.resumeDownload(item));
        runDownloadService();
        assertEquals(200, downloadStatus("velrotor", 2021));
        assertTrue(catalog.isComplete());

        // deleting marks the row; the service then removes the files and the rows
        assertTrue(manager.deleteCatalog(catalog));
        runDownloadService();
        assertNull(DatabaseHelper.getInstance().getCatalog("velrotor", 2021));
        assertEquals(-1, downloadStatus("velrotor", 2021));
        // The catalog object read before the delete still gives its paper path, which is used to
        // check that the folder itself is gone from storage.
        assertFalse(Storage.getInstance().getFile(catalog.getPaperPath()).exists());
    }

    @Test
    public void catalogXmlGoesIntoTheTables() throws Exception {
        // The XML covers each element group the parser fills, plus an unknown element with a
        // nested child that must be skipped without breaking the elements after it. The article
        // carries one sub-article, and the category spans page 2 only.
        String xml = "<paper><title>T 1.2.2024</title><published>2024-02-01</published><pages>2</pages><customer>c</customer>"
                + "<catalog>7</catalog><folder>9</folder><width>800</width><height>1100</height><content_version>2</content_version>"
                + "<unknown><deep>x</deep></unknown>"
                + "<articles><article path=\"1,1,5,5\" z-position=\"2\" type=\"article\"><page>2</page><refid>a1</refid><priority>3</priority>"
                + "<titles><supertitle>S</supertitle><title>Main</title></titles><blurb>B</blurb><content><![CDATA[<p>x</p>]]></content>"
                + "<images><image width=\"3\" height=\"2\"><medium>http://h/m.jpg</medium><caption>C</caption></image></images>"
                + "<bylines><byline><author>A</author><email>a@h</email></byline></bylines>"
                + "<subarticles><article><page>2</page><refid>a2</refid><titles><title>Sub</title></titles></article></subarticles>"
                + "</article></articles>"
                + "<hitzones><hitzone path=\"0,0,9,9\" z-position=\"1\"><page>1</page><refid>a1</refid></hitzone></hitzones>"
                + "<sections><section first=\"1\" last=\"2\" width=\"800\" height=\"1100\">Front</section></sections>"
                + "<categories><category first=\"2\" last=\"2\" number=\"4\" colors=\"#fff\">News</category></categories>"
                + "<enrichments><enrichment path=\"1,1,2,2\" z-position=\"1\"><page>2</page><url>http://h/e</url></enrichment></enrichments>"
                + "</paper>";
        CatalogXmlParser parser = new CatalogXmlParser();
        parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Catalog parsed = parser.getCatalog();
        assertEquals(7, parsed.getCatalog());
        assertEquals(2, parsed.getPages());

        DatabaseHelper db = DatabaseHelper.getInstance();
        // The value insertContainer returns becomes the catalog id that saveCatalogContent writes
        // with the content rows; the count helper below filters on that same catalogID column.
        parsed.setCatalogID(db.insertContainer(parsed));
        db.saveCatalogContent(parsed, parser.getArticles(), parser.getSections(), parser.getCategories(), parser.getEnrichments(), parser.getHitZones());
        Catalog stored = db.getCatalog("c", 7);
        assertEquals("9", stored.getFolderID());
        List<Article> articles = db.getArticlesSortedByRefId(stored, null);
        // The sub-article must not count as a second top-level article; it is reached only through
        // its parent below.
        assertEquals(1, articles.size());
        Article article = articles.get(0);
        assertEquals("Main", article.getTitle());
        assertEquals("Sub", article.getSubArticles().get(0).getTitle());
        assertEquals("http://h/m.jpg", article.getImagesOrEmpty().get(0).getMedium());
        assertEquals("A", article.getBylines().get(0).getAuthor());
        assertEquals("Front", db.getSections(stored).get(0).getName());
        // getCategory is called with 2, which is not the category's number (4) but lies in its
        // first..last range of 2 to 2.
        assertEquals("News", db.getCategory(stored, 2).getName());
        // Hit zones and enrichments have no getter used here, so their rows are counted straight
        // in their tables.
        assertEquals(1, count(db, "hitzones", stored));
        assertEquals(1, count(db, "enrichments", stored));
    }

    /**
     * Reads the helper's private SQLiteDatabase field and counts one catalog's rows in a table.
     * The table name and the numeric id are joined into the SQL text, so table must be one of the
     * fixed names the test passes. COUNT(*) always yields exactly one row, so moveToFirst lands on
     * it, and try-with-resources closes the cursor.
     */
    private static int count(DatabaseHelper db, String table, Catalog catalog) {
        SQLiteDatabase database = ReflectionHelpers.getField(db, "database");
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE catalogID = " + catalog.getCatalogID(), null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
