package com.velrotor.reader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.content.Byline;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Video;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.content.templatepackage.TemplateSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.ShareDialog;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.template.evaluator.TemplateEvaluator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Shows the articles of an issue, one page each, rendered with the HTML templates of the issue's
 * template package; swiping shows the next article.
 */
public class DynamicArticleActivity extends DynamicActivity {

  private static final String TAG = DynamicArticleActivity.class.getSimpleName();
  private static final String PREF_TEXT_ZOOM = "dynamic_article_text_zoom";

  private ViewPager pager;
  private final SparseArray<WebView> pages = new SparseArray<>();
  private final Map<String, TemplateManifest> manifests = new HashMap<>();
  private List<Article> articles = new ArrayList<>();
  private DynamicActivityViewModel viewModel;
  private int textZoom;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dynamic_article);
    pager = findViewById(R.id.dynamic_article_pager);
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        showArticle(position);
      }
    });
    textZoom = PreferenceManager.getDefaultSharedPreferences(this).getInt(PREF_TEXT_ZOOM, 100);
    viewModel = createViewModel(DynamicActivityViewModel.class);
    loadArticles(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    loadArticles(intent);
  }

  @Override
  protected void onPause() {
    TrackingUtilities.instance.endCurrentEngagement();
    super.onPause();
  }

  @SuppressLint("StaticFieldLeak")
  @SuppressWarnings("unchecked")
  private void loadArticles(Intent intent) {
    final String customer = intent.getStringExtra("extra_customer");
    final int catalogId = intent.getIntExtra("extra_catalog_id", -1);
    final String articleRef = intent.getStringExtra("extra_article_ref");
    final List<Article> given = (List<Article>) intent.getSerializableExtra("extra_articles");
    final ArrayList<String> highlights = intent.getStringArrayListExtra("extra_highlights");
    final boolean toFront = intent.getBooleanExtra("extra_reorder_article_to_front", false);
    new AsyncTask<Void, Void, List<Article>>() {
      @Override
      protected List<Article> doInBackground(Void... params) {
        final ArticleDataHolder holder = ArticleDataHolder.getInstance();
        if (!holder.loadData(customer, null, catalogId, true, 0, given == null, false, false, retainFragment)
            && holder.getCatalog() != null) {
          // The template package is not installed yet: fetch it and load again
          new DownloadManager().downloadTemplatePackage(holder.getCatalog());
          holder.loadData(customer, null, catalogId, true, 0, given == null, false, false, retainFragment);
        }
        final List<Article> list = new ArrayList<>();
        if (given != null) {
          list.addAll(given);
        } else if (holder.getArticles() != null) {
          list.addAll(holder.getArticles());
        }
        for (Article article : list) {
          if (highlights != null) {
            article.setQuery(highlights.toArray(new String[0]));
          }
        }
        return list;
      }

      @Override
      protected void onPostExecute(List<Article> list) {
        int index = 0;
        for (int i = 0; i < list.size(); i++) {
          if (list.get(i).getRefId().equals(articleRef)) {
            index = i;
          }
        }
        if (toFront && index > 0) {
          list.add(0, list.remove(index));
          index = 0;
        }
        articles = list;
        pages.clear();
        pager.setAdapter(new ArticlePagerAdapter());
        if (index == pager.getCurrentItem()) {
          showArticle(index);
        } else {
          pager.setCurrentItem(index, false);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private Article currentArticle() {
    return articles.isEmpty() ? null : articles.get(pager.getCurrentItem());
  }

  private void showArticle(int position) {
    if (position >= articles.size()) {
      return;
    }
    final Article article = articles.get(position);
    article.markAsRead();
    TrackingUtilities.instance.endCurrentEngagement();
    TrackingUtilities.instance.trackEngagementStart(getIntent().getStringExtra("tagging_source"), article.getCatalog(), article,
        AbstractTracker.ZoomMethod.Click);
    invalidateOptionsMenu();
  }

  @Override
  protected void onTemplatePackageUpdated(String customer, String folderId) {
    manifests.clear();
    for (int i = 0; i < pages.size(); i++) {
      loadPage(pages.valueAt(i), articles.get(pages.keyAt(i)));
    }
  }

  private TemplateManifest manifestFor(Article article) throws IOException {
    final String key = article.getCustomer() + "/" + article.getCatalog().getFolderID();
    TemplateManifest manifest = manifests.get(key);
    if (manifest == null) {
      manifest = TemplateManifest.load(article.getCustomer(), article.getCatalog().getFolderID());
      manifests.put(key, manifest);
    }
    return manifest;
  }

  private void loadPage(WebView webView, Article article) {
    try {
      final HashMap<String, String> filter = new HashMap<>();
      filter.put("type", "article");
      final TemplateSet set = manifestFor(article).findBestTemplateSet(filter, Collections.singletonList(article));
      final String template = FileUtils.readFileToString(new File(set.getBasePath(), set.findRootTemplate().getValue()), "UTF-8");
      webView.loadDataWithBaseURL(Uri.fromFile(new File(set.getBasePath())) + "/", TemplateEvaluator.evaluate(template, values(article)),
          "text/html", "utf-8", null);
    } catch (IOException | RuntimeException e) {
      L.error(TAG, "No template for article " + article.getRefId(), e);
    }
  }

  /** The values of the template placeholders for the article. */
  private Map<String, String> values(Article article) {
    final Map<String, String> values = new HashMap<>();
    values.put("supertitle", article.getSupertitle());
    values.put("title", article.getTitle());
    values.put("subtitle", article.getSubtitle());
    values.put("blurb", article.getHighlightedBlurb());
    values.put("content", article.getHighlightedContent());
    final List<String> authors = new ArrayList<>();
    for (Byline byline : article.getBylines()) {
      authors.add(byline.getAuthor());
    }
    values.put("byline", authors.isEmpty() ? article.getByLine() : TextUtils.join(", ", authors));
    final StringBuilder images = new StringBuilder();
    for (Image image : article.getImagesOrEmpty()) {
      final String url = image.isCached(image.getMedium())
          ? Uri.fromFile(Storage.getInstance().getFile(image.getLocalPath(image.getMedium()))).toString() : image.getMedium();
      images.append("<figure><img src=\"").append(url).append("\"><figcaption>").append(image.getCaption()).append("</figcaption></figure>");
    }
    values.put("image", images.toString());
    final StringBuilder videos = new StringBuilder();
    for (Video video : article.getVideos()) {
      videos.append("<video controls src=\"").append(video.getVideoUrl()).append("\" poster=\"").append(video.getPosterUrl()).append("\"></video>");
    }
    values.put("video", videos.toString());
    return values;
  }

  private static boolean isBookmarked(Bookmark bookmark) {
    return bookmark != null && bookmark.getStatus() != Bookmark.BookmarkStatus.DELETE;
  }

  private void toggleBookmark(Article article) {
    final boolean sync = getResources().getBoolean(R.bool.use_cloud_bookmarks);
    final Bookmark bookmark = BookmarkUtility.getBookmark(article);
    if (isBookmarked(bookmark)) {
      BookmarkUtility.removeBookmark(article, sync);
    } else {
      final DatabaseHelper db = DatabaseHelper.getInstance();
      if (bookmark != null) {
        db.updateBookmarkStatus(bookmark, Bookmark.BookmarkStatus.NEW);
      } else {
        db.insertContainer(new Bookmark(article.getCustomer(), article.getCatalog().getCatalog(), article.getPage(), article.getRefId()));
      }
      TrackingUtilities.instance.trackBookmarkedArticle(article.getCatalog(), article, AbstractTracker.Type.Article, article.getTitle());
      if (sync) {
        BookmarkUtility.syncBookmarks(null);
      }
    }
    invalidateOptionsMenu();
  }

  private void setTextZoom(int zoom) {
    textZoom = Math.max(50, Math.min(200, zoom));
    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(PREF_TEXT_ZOOM, textZoom).apply();
    for (int i = 0; i < pages.size(); i++) {
      pages.valueAt(i).getSettings().setTextZoom(textZoom);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.dynamic_article_menu, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    final Article article = currentArticle();
    menu.findItem(R.id.menu_article_listen).setVisible(article != null && getResources().getBoolean(R.bool.enable_narrated_articles)
        && viewModel.hasAudio(article));
    menu.findItem(R.id.menu_article_share).setVisible(article != null && getResources().getBoolean(R.bool.enable_article_sharing));
    menu.findItem(R.id.menu_article_bookmark).setVisible(article != null)
        .setTitle(article != null && isBookmarked(BookmarkUtility.getBookmark(article))
            ? R.string.article_remove_bookmark : R.string.article_bookmark);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final Article article = currentArticle();
    final int id = item.getItemId();
    if (article == null) {
      return super.onOptionsItemSelected(item);
    } else if (id == R.id.menu_article_listen) {
      viewModel.listen(article);
    } else if (id == R.id.menu_article_bookmark) {
      toggleBookmark(article);
    } else if (id == R.id.menu_article_share) {
      new ShareDialog().shareArticle(this, article);
    } else if (id == R.id.menu_article_text_bigger) {
      setTextZoom(textZoom + 10);
    } else if (id == R.id.menu_article_text_smaller) {
      setTextZoom(textZoom - 10);
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  private class ArticlePagerAdapter extends PagerAdapter {

    @Override
    public int getCount() {
      return articles.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
      final WebView webView = new WebView(DynamicArticleActivity.this);
      webView.getSettings().setTextZoom(textZoom);
      loadPage(webView, articles.get(position));
      container.addView(webView);
      pages.put(position, webView);
      return webView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
      container.removeView((View) object);
      pages.remove(position);
      ((WebView) object).destroy();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
      return view == object;
    }
  }
}
