/*
 * Tracks one catalog issue and checks, on local storage, whether the per-page files needed to read
 * it are present. A page counts as downloaded in one of two layouts. The regular layout needs a
 * non-empty vector file, a text-free image in one of two formats and a thumbnail. The archive
 * layout needs a non-empty large archive image and a thumbnail. isComplete, hasPage and
 * getMissingPages build on these checks, deleteEmptyPages removes undersized page files, and
 * getInsertValues turns the issue into a row for the catalogs table. Every path is resolved
 * against the folder that getPaperPath derives from customer and catalog.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.Container;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Issue and the file system that needs to exist for its reading. Base class that manages the file system.
 */
public abstract class AbstractCatalogData implements Serializable, Container {
    private static final String logTag = "AbstractCatalogData";
    private static final long serialVersionUID = 5504326990419481146L;
    protected final String customer;
    protected final String published;
    protected final int catalog;
    protected final int pages;
    protected final int contentVersion;
    protected final int spreadVersion;
    protected final String folderID;
    protected final boolean archive;
    protected final int internalVersion;
    /**
     * Width, height and title are not final. The constructor sets width and height,
     * getInsertValues stores all three, and equals and hashCode ignore them.
     */
    protected int height = 0;
    protected int width = 0;
    protected String title = "";

    /**
     * Read here only by toString, which prints null until something assigns it.
     */
    protected AuthenticateResponse authenticateResponse = null;

    protected AbstractCatalogData(final String _customer, final String _published, final int _catalog, final int _pages, final int _contentVersion, final int _spreadVersion, final int _width, final int _height,
                                  final String _folderId, final boolean _archive, final int _internalVersion) {
        customer = _customer;
        published = _published;
        catalog = _catalog;
        pages = _pages;
        contentVersion = _contentVersion;
        spreadVersion = _spreadVersion;
        width = _width;
        height = _height;
        folderID = _folderId;
        archive = _archive;
        internalVersion = _internalVersion;
    }

    /**
     * A regular-layout page needs all three checks to pass: a non-empty vector file, either format
     * of the text-free image, and any of the three thumbnail variants named by FileType. Each file
     * name is the resource string formatted with the page number and appended to catalogPath.
     */
    private boolean isPageDownloaded(int page, String catalogPath) {
        final int[] onlineVersionPossibilities = {FileType.THUMBNAIL_PAGE.getResourceId(),
                FileType.LARGE_THUMBNAIL_PAGE.getResourceId(),
                FileType.SMALL_THUMBNAIL_PAGE.getResourceId(),
        };
        final int[] pairOfTextAndImage = {R.string.local_no_text_page,
                R.string.local_no_text_page_webp,
        };

        return hasNonEmptyFiles(new int[]{R.string.local_vector_format}, page, catalogPath)
                && hasAnyFile(pairOfTextAndImage, page, catalogPath)
                && hasAnyCachedFile(onlineVersionPossibilities, page, catalogPath);
    }

    /**
     * Returns true at the first name that exists on storage, so the order of stringIds only
     * affects how many lookups run. An empty array gives false.
     */
    private boolean hasAnyCachedFile(int[] stringIds, int page, String catalogPath) {
        for (int file : stringIds) {
            String localName = catalogPath + (Application.getAppResources().getString(file, page));
            if (Storage.getInstance().fileExists(localName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns bare file names without the folder prefix, which is the form containsPageFile
     * matches against. Null means the paper folder is missing or cannot be listed, and callers
     * treat that as nothing downloaded.
     */
    private Set<String> listCatalogFiles() {
        String localPath = getPaperPath();
        final File paper = Storage.getInstance().getFile(localPath);
        if (paper == null || paper.list() == null) {
            return null;
        }
        Set<String> fileSet = new HashSet<String>();
        Collections.addAll(fileSet, paper.list());
        return fileSet;
    }

    public final String getPublished() {
        return published;
    }

    /**
     * Walks pages 1 to getPages() and checks each against the layout that the archive flag
     * selects. It also requires a normal or small thumbnail in the folder listing, and stops at
     * the first failing page. With zero pages it returns true as long as the folder can be listed.
     */
    public boolean isComplete() {
        Set<String> allFiles = listCatalogFiles();
        if (allFiles == null) {
            return false;
        }
        String localPath = getPaperPath();
        for (int page = 1; page <= getPages(); page++) {
            if (archive) {
                if (!hasArchivePage(page, localPath)) {
                    return false;
                }
            } else {
                if (!isPageDownloaded(page, localPath)) {
                    return false;
                }
            }

            // Either the normal or the small thumbnail is enough.
            if (containsPageFile(allFiles, R.string.local_thumbnail_page, page) || containsPageFile(allFiles, R.string.local_thumbnail_page_small, page)) {
                continue;
            }

            return false;
        }
        return true;
    }

    /**
     * Identity rests on customer, published, catalog, both versions and folderID. Size, title,
     * page count, archive flag and internal version play no part. This object's customer,
     * published and folderID are dereferenced directly, so they must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AbstractCatalogData that = (AbstractCatalogData) o;

        if (catalog != that.catalog) return false;
        if (contentVersion != that.contentVersion) return false;
        if (spreadVersion != that.spreadVersion) return false;
        if (!customer.equals(that.customer)) return false;
        if (!published.equals(that.published)) return false;

        return folderID.equals(that.folderID);

    }

    /**
     * Removes at most one undersized page per call and returns true as soon as it does, so
     * clearing several pages takes repeated calls until it returns false. In archive layout the
     * large archive image goes when it is under 20000 bytes. In regular layout the vector file
     * must be under 20 bytes and the text-free image under 20000 bytes; then both are deleted,
     * along with any normal or small thumbnail.
     */
    public boolean deleteEmptyPages() {
        Set<String> allFiles = listCatalogFiles();
        if (allFiles == null) {
            return false;
        }
        for (int page = 1; page < getPages(); page++) {
            File wrongPage = null;
            if (archive) {
                if (containsPageFile(allFiles, R.string.local_archive_large, page)) {
                    String filename = getPaperPath() + Application.getAppResources().getString(R.string.local_archive_large, page);
                    wrongPage = Storage.getInstance().getFile(filename);
                    if (wrongPage.length() < 20000) {
                        L.debug(logTag, "Deleting empty page " + page);
                        wrongPage.delete();
                        return true;
                    }
                }
            } else {
                // The first image format wins when both exist. text stays null when neither
                // exists, and that rules out deletion below.
                File text = null;
                if (containsPageFile(allFiles, R.string.local_no_text_page, page)) {
                    String filename = getPaperPath() + Application.getAppResources().getString(R.string.local_no_text_page, page);
                    text = Storage.getInstance().getFile(filename);
                } else if (containsPageFile(allFiles, R.string.local_no_text_page_webp, page)) {
                    String filename = getPaperPath() + Application.getAppResources().getString(R.string.local_no_text_page_webp, page);
                    text = Storage.getInstance().getFile(filename);
                }
                if (containsPageFile(allFiles, R.string.local_vector_format, page)) {
                    String filename = getPaperPath() + Application.getAppResources().getString(R.string.local_vector_format, page);
                    wrongPage = Storage.getInstance().getFile(filename);
                    // Example: a 12-byte vector file with a 15000-byte text image qualifies. The
                    // same vector file with no text image, or with a 25000-byte one, does not.
                    if ((wrongPage.length() < 20) && (text != null && text.length() < 20000)) {
                        L.debug(logTag, "Deleting empty page " + page);
                        wrongPage.delete();
                        text.delete();

                        if (containsPageFile(allFiles, R.string.local_thumbnail_page, page)) {
                            File thumbnail = Storage.getInstance().getFile(getPaperPath() + Application.getAppResources().getString(R.string.local_thumbnail_page, page));
                            if (thumbnail != null) {
                                thumbnail.delete();
                            }
                        }
                        if (containsPageFile(allFiles, R.string.local_thumbnail_page_small, page)) {
                            File thumbnail = Storage.getInstance().getFile(getPaperPath() + Application.getAppResources().getString(R.string.local_thumbnail_page_small, page));
                            if (thumbnail != null) {
                                thumbnail.delete();
                            }
                        }
                        return true;
                    }
                }

            }
        }
        return false;
    }

    public final int getCatalog() {
        return catalog;
    }

    public final String getCustomer() {
        return customer;
    }

    /**
     * downloaded is stamped with the current time as yyyy-MM-dd HH:mm:ss in the default locale, so
     * each call can yield a different value. type is "archive" or an empty string, and
     * partialcontent is always Full.
     */
    @Override
    public ContentValues getInsertValues() {
        ContentValues contentValues = new ContentValues();
        Locale systemLocale = Locale.getDefault();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", systemLocale);
        String dateStr = sdf.format(Calendar.getInstance().getTime());

        contentValues.put("catalog", catalog);
        contentValues.put("customer", customer);
        contentValues.put("width", width);
        contentValues.put("height", height);
        contentValues.put("pages", pages);
        contentValues.put("published", published);
        contentValues.put("title", title);
        contentValues.put("version", contentVersion);
        contentValues.put("filesversion", spreadVersion);
        contentValues.put("folderID", folderID);
        contentValues.put("type", archive ? "archive" : "");
        contentValues.put("partialcontent", PartialContent.Full.name());
        contentValues.put("downloaded", dateStr);
        contentValues.put("internal_version", internalVersion);

        return contentValues;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    public final int getContentVersion() {
        return contentVersion;
    }

    /**
     * Mixes the same six fields that equals compares, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        int result = customer.hashCode();
        result = 31 * result + published.hashCode();
        result = 31 * result + catalog;
        result = 31 * result + contentVersion;
        result = 31 * result + spreadVersion;
        result = 31 * result + folderID.hashCode();
        return result;
    }

    /**
     * Folder for this issue, formatted from a resource template with customer and catalog. Every
     * page check either prefixes names with this path or lists it.
     */
    public final String getPaperPath() {
        return Application.getAppResources().getString(R.string.local_url_paper, customer, catalog);
    }

    public final String getFolderID() {
        return folderID;
    }

    public final int getInternalVersion() {
        return internalVersion;
    }

    /**
     * Counts entries in the paper folder whose names do not start with "a". A missing or
     * unlistable folder yields 0.
     */
    public int countFiles() {
        final File paper = Storage.getInstance().getFile(getPaperPath());
        if (paper == null) return 0;
        final String[] allFilesInList = paper.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename != null && !filename.startsWith("a");
            }
        }
        );
        return allFilesInList != null ? allFilesInList.length : 0;
    }

    public final int getPages() {
        return pages;
    }

    /**
     * Joins customer and catalog with a slash, e.g. customer "demo" and catalog 42 give "demo/42".
     */
    public String getCatalogKey() {
        return customer + '/' + catalog;
    }

    public final int getSpreadVersion() {
        return spreadVersion;
    }

    @Override
    public final String getTableName() {
        return "catalogs";
    }

    /**
     * Collects, in ascending order, the 1-based page numbers that hasPage rejects; e.g. with pages
     * = 3 and only page 2 present, the result is [1, 3].
     */
    public List<Integer> getMissingPages() {
        List<Integer> missingPages = new ArrayList<Integer>();
        for (int page = 1; page <= pages; page++) {
            if (!hasPage(page)) {
                missingPages.add(page);
            }
        }
        return missingPages;
    }

    @Override
    public String toString() {
        return "AbstractCatalogData{" +
                "authenticateResponse=" + authenticateResponse +
                ", customer='" + customer + '\'' +
                ", published='" + published + '\'' +
                ", catalog=" + catalog +
                ", pages=" + pages +
                ", contentVersion=" + contentVersion +
                ", spreadVersion=" + spreadVersion +
                ", folderID='" + folderID + '\'' +
                ", archive='" + (archive ? "true" : "false") + '\'' +
                ", internalVersion =' " + internalVersion + '\'' +
                '}';
    }

    /**
     * Accepts a page in either layout, whatever the archive flag says. It tries the regular layout
     * first and the archive layout only when that fails.
     */
    public final boolean hasPage(final int page) {
        final String localPath = getPaperPath();
        boolean isPageDownloaded = isPageDownloaded(page, localPath);
        if (!isPageDownloaded) {
            isPageDownloaded = hasArchivePage(page, localPath);
        }
        return isPageDownloaded;
    }

    private boolean hasAnyFile(int[] stringIds, int page, String catalogPath) {
        for (int file : stringIds) {
            String localName = catalogPath + (Application.getAppResources().getString(file, page));
            if (Storage.getInstance().fileExists(localName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when catalogPath is non-empty and online reading or open access is enabled. Otherwise
     * it falls back to isComplete, so a fully downloaded issue stays accessible with both switches
     * off.
     */
    public boolean isAccessible(String catalogPath) {
        return !(TextUtils.isEmpty(catalogPath) ||
                !(Application.isOnlineReadingEnabled() || Application.isOpenAccessEnabled())) || isComplete();
    }

    /**
     * Matches by bare name against a listing taken once by the caller, so no storage lookup
     * happens per call.
     */
    private boolean containsPageFile(final Set<String> allFiles, final int identifier, final int page) {
        String localName = Application.getAppResources().getString(identifier, page);
        return allFiles.contains(localName);
    }

    /**
     * An archive-layout page needs a non-empty large archive image plus any of the three thumbnail
     * variants.
     */
    private boolean hasArchivePage(int page, String catalogPath) {
        // Any of the thumbnail variants counts
        final int[] onlineVersionPossibilities = {
                FileType.THUMBNAIL_PAGE.getResourceId(),
                FileType.LARGE_THUMBNAIL_PAGE.getResourceId(),
                FileType.SMALL_THUMBNAIL_PAGE.getResourceId(),
        };
        final int[] files = {R.string.local_archive_large};
        return hasNonEmptyFiles(files, page, catalogPath) && hasAnyCachedFile(onlineVersionPossibilities, page, catalogPath);
    }

    /**
     * Every listed file must exist and have a non-zero length. The first missing or empty one
     * returns false, and an empty array returns true.
     */
    private boolean hasNonEmptyFiles(int[] stringIds, int page, String catalogPath) {
        for (int file : stringIds) {
            final Storage instance = Storage.getInstance();
            final String localName = catalogPath + (Application.getAppResources().getString(file, page));

            if (!instance.fileExists(localName)) {
                return false;
            }

            final File f = instance.getFile(localName);
            final long fileSize = f.length();
            if (fileSize == 0) {
                L.debug(logTag, " Check file exists: File " + localName + "was empty");
                return false;
            }
        }
        return true;
    }

    /**
     * getInsertValues here only ever writes Full.
     */
    public enum PartialContent {Full, Limited, Bookmarks}

}
