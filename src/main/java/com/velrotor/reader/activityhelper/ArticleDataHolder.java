/*
 * Process-wide cache of one catalog together with its template manifest, articles, sections and
 * categories. loadData fills each part in a fixed order under a lock on the class. It first tries
 * the cached value, then the copy kept by a RetainFragment, then the database or disk, and writes
 * the result back to the fragment. setCatalog clears the article, section and category lists, so
 * replacing the catalog forces those lists to be reloaded. clear() empties the cache under the
 * same lock.
 */
package com.velrotor.reader.activityhelper;

import android.os.NetworkOnMainThreadException;

import com.velrotor.reader.DynamicActivity;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton handling caching of catalog data
 */
public class ArticleDataHolder {

    private static final String TAG = ArticleDataHolder.class.getSimpleName();

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile ArticleDataHolder instance = null;
    public Catalog catalog;
    public TemplateManifest templateManifest;
    public List<Article> articles;
    public List<Section> sections;
    public List<Category> categories;
    /**
     * The filter the cached articles were loaded with. 0 keeps only articles with a non-empty
     * title, and any other value applies no filter.
     */
    private int filterMode = 0;

    private ArticleDataHolder() {
        // empty
    }

    /**
     * The unsynchronized first check avoids locking on every call. The second check inside the
     * lock stops two threads from both creating an instance.
     */
    public static ArticleDataHolder getInstance() {
        if(instance == null) {
            synchronized (ArticleDataHolder.class) {
                if(instance == null) {
                    instance = new ArticleDataHolder();
                }
            }
        }
        return instance;
    }

    /**
     * Pull all the relevant data. Link to the catalog is retrieved from the passed retainFragment
     * if ArticleHolder data is not present
     * @return true if data is available otherwise false
     */
    public boolean loadData(String customer, String folder, int catalogId, boolean loadTemplate,
                            int filterMode, boolean loadArticles, boolean loadSections,
                            boolean loadCategories, DynamicActivity.RetainFragment retainFragment) {
        // Holds the same class lock as clear() and getInstance(), which meets the setters'
        // requirement for external synchronization.
        synchronized (ArticleDataHolder.class) {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance();

            // Check that there is synchronized data
            if(getCatalog() == null && retainFragment != null) {
                // setCatalog clears the lists here, and the lists are refilled from the retain
                // fragment in the blocks below.
                setCatalog(retainFragment.getCatalog());
            }

            // The cache is reused only when customer and catalog id both match. Otherwise the
            // catalog is read from the database, which also drops the cached lists.
            if(getCatalog() == null || !getCatalog().getCustomer().equals(customer) ||
                    getCatalog().getCatalog() != catalogId) {
                setCatalog(dbHelper.getCatalog(customer, catalogId));
                L.debug(TAG, "After catalog DB");
            }
            // Check that this is valid at this point
            if(retainFragment != null) {
                // The fragment always gets the current catalog, null included, so it never keeps a
                // copy from a different catalog.
                retainFragment.setCatalog(getCatalog());
            }
            // With no catalog, the template manifest, articles, sections and categories are not
            // touched.
            if(getCatalog() == null) {
                return false;
            }

            if(loadTemplate) {
                TemplateManifest templateManifest = getTemplateManifest();
                // Check that there is synchronized data
                if(templateManifest == null && retainFragment != null) {
                    setTemplateManifest(retainFragment.getTemplateManifest());
                }

                // The manifest is reloaded from disk when it belongs to another customer or
                // folder, or when it has no template sets.
                if(templateManifest == null || !getCatalog().getCustomer().equals(templateManifest.getCustomer()) ||
                        !getCatalog().getFolderID().equals(templateManifest.getFolder()) || templateManifest.getTemplateSetCount() == 0) {
                    try {
                        setTemplateManifest(TemplateManifest.load(getCatalog().getCustomer(), getCatalog().getFolderID()));
                    } catch (FileNotFoundException e) {
                        // A missing manifest clears the cached one and fails the whole load. The
                        // IOException branch below only logs, so the current manifest is kept and
                        // loading continues.
                        L.warn(TAG, "FileNotFoundException: " + e.getMessage(), e);
                        this.templateManifest = null;
                        return false;
                    } catch (IOException e) {
                        L.error(TAG, "IOException: " + e.getMessage(), e);
                    }
                }

                if(retainFragment != null) {
                    retainFragment.setTemplateManifest(getTemplateManifest());
                }
            }

            if(loadArticles) {
                List<Article> articles = getArticles();
                // Check that there is synchronized data
                if(articles == null && retainFragment != null) {
                    articles = retainFragment.getArticles();
                    setArticles(articles);
                }
                // A change of filter mode also forces a reload. For example, articles cached with
                // mode 0 and requested with mode 1 are read again without the title condition.
                if(articles == null || filterMode != getFilterMode()) {
                    String where = null;
                    if(filterMode == 0) {
                        where = "title IS NOT NULL AND title <> '' ";
                    }
                    articles = new ArrayList<Article>(dbHelper.getArticlesSortedByRefId(getCatalog(), where));
                    // The database returns rows ordered by reference id. This re-sort orders them
                    // by page and priority.
                    Collections.sort(articles, new Article.PageAndPriorityComparator());
                    setArticles(articles);
                    setFilterMode(filterMode);
                }
                if(retainFragment != null) {
                    retainFragment.setArticles(getArticles());
                }

                // Try to fix the articles
                if(getCatalog() != null && getCatalog().getPages() > 0 && getArticles().size() == 0) {
                    try {
                        if(new DownloadManager().downloadXml(getCatalog())) {
                            String where = null;
                            if(filterMode == 0) {
                                where = "title IS NOT NULL AND title <> '' ";
                            }

                            // Re-reading the catalog clears sections and categories, so the blocks
                            // below fetch them from the database again.
                            setCatalog(dbHelper.getCatalog(customer, catalogId));

                            articles = new ArrayList<Article>(dbHelper.getArticlesSortedByRefId(getCatalog(), where));
                            Collections.sort(articles, new Article.PageAndPriorityComparator());
                            setArticles(articles);
                            if(retainFragment != null) {
                                retainFragment.setArticles(getArticles());
                            }
                        }
                    } catch (NetworkOnMainThreadException e) {
                        // Ignore
                    }
                }
            }

            if(loadSections) {
                List<Section> sections = getSections();
                // Check that there is synchronized data
                if(sections == null && retainFragment != null) {
                    sections = retainFragment.getSections();
                    setSections(sections);
                }
                // Unlike articles, sections and categories are reused whenever they are cached,
                // with no check for staleness.
                if(sections == null) {
                    setSections(dbHelper.getSections(getCatalog()));
                }
                if(retainFragment != null) {
                    retainFragment.setSections(getSections());
                }
            }

            if(loadCategories) {
                List<Category> categories = getCategories();
                // Check that there is synchronized data
                if(categories == null && retainFragment != null) {
                    categories = retainFragment.getCategories();
                    setCategories(categories);
                }

                if(categories == null) {
                    setCategories(dbHelper.getCategories(getCatalog(), null));
                }
                if(retainFragment != null) {
                    retainFragment.setCategories(getCategories());
                }
            }
        }
        // Returns true whenever a catalog exists, even if the template load above hit an
        // IOException.
        return true;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public List<Section> getSections() {
        return sections;
    }

    public TemplateManifest getTemplateManifest() {
        return templateManifest;
    }

    public int getFilterMode() {
        return filterMode;
    }

    /**
     * Need to be synchronized externally before call
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    /**
     * Need to be synchronized externally before call
     */
    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    /**
     * Need to be synchronized externally before call
     */
    public void setCatalog(Catalog catalog) {
        // Replacing the catalog drops articles, sections and categories, but the template manifest
        // is kept. loadData checks the manifest separately against customer and folder.
        L.info(TAG, "Setting catalog " + (catalog != null ? catalog.getCatalog() : "null"));
        this.catalog = catalog;
        setArticles((List<Article>) null);
        setSections((List<Section>) null);
        setCategories((List<Category>) null);
    }

    /**
     * Need to be synchronized externally before call
     */
    public void setTemplateManifest(TemplateManifest templateManifest) {
        this.templateManifest = templateManifest;
    }

    /**
     * Need to be synchronized externally before call
     */
    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }

    /**
     * Clear cache
     */
    public void clear() {
        // Runs only when a catalog is cached, and filterMode is left as it is.
        synchronized (ArticleDataHolder.class) {
            if(catalog != null) {
                L.info(TAG, "Clearing article data holder cache");
                catalog = null;
                templateManifest = null;
                articles = null;
                sections = null;
                categories = null;
            }
        }
    }

    /**
     * Set filterMode
     */
    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }
}
