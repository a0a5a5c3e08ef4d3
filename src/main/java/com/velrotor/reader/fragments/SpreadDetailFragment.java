/*
 * Shows one spread of a catalog as a zoomable image and turns taps on it into actions. onCreate
 * reads the catalog and spread that newInstance put in the arguments. onCreateView builds the
 * image view, registers a local receiver for downloaded pages, loads the page images, starts a
 * background zone query and marks archive search hits. The zones and articles from that query are
 * the state that onTap reads: it picks the topmost zone under the tap and opens an enrichment's
 * URL or an article. onVisibilityChanged starts or stops page tracking for each page that has a
 * section.
 */
package com.velrotor.reader.fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Spread;
import com.velrotor.reader.model.content.Word;
import com.velrotor.reader.model.content.Zone;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.SpreadTrackerHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.SpreadAsyncTask;
import com.velrotor.reader.utilities.image.SpreadRecyclingImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One spread of the replica: its page images with their vectors, and the zones on them. A tap on an enrichment opens
 * its link, a tap on an article or a hit zone opens the article.
 */
public class SpreadDetailFragment extends AbstractSpreadFragment {

  private Catalog catalog;
  private Spread spread;
  private SpreadRecyclingImageView imageView;
  /**
   * This list is empty until loadZones posts its result, so taps before then hit nothing.
   */
  private List<Zone> zones = new ArrayList<>();
  private final List<Article> articles = new ArrayList<>();
  /**
   * showPages sets this and pageReceiver reads it; while it is false, download broadcasts are
   * ignored.
   */
  private boolean pagesMissing;

  private final BroadcastReceiver pageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // getIntExtra yields -1 when the intent has no "catalog" extra.
      if (pagesMissing && intent.getIntExtra("catalog", -1) == catalog.getCatalog()
          && catalog.getCustomer().equals(intent.getStringExtra("customer"))) {
        showPages();
      }
    }
  };

  public static SpreadDetailFragment newInstance(Catalog catalog, Spread spread) {
    SpreadDetailFragment fragment = new SpreadDetailFragment();
    Bundle args = new Bundle();
    args.putSerializable("extra_catalog", catalog);
    args.putParcelable("extra_spread", spread);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    catalog = (Catalog) getArguments().getSerializable("extra_catalog");
    spread = getArguments().getParcelable("extra_spread");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    imageView = (SpreadRecyclingImageView) inflater.inflate(R.layout.spread_detail_fragment, container, false);
    imageView.setEngagementListener(imageView.getOnEngagementListener(), this);
    imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
      @Override
      public void onViewTap(View view, float x, float y) {
        onTap(x, y);
      }
    });
    // The receiver is registered on the application context and removed in onDestroyView. The two
    // calls must stay paired, or broadcasts would keep reaching showPages after the view is gone.
    LocalBroadcastManager.getInstance(Application.getAppContext())
        .registerReceiver(pageReceiver, new IntentFilter("com.velrotor.reader.action.PAGE_DOWNLOADED"));
    showPages();
    loadZones();
    showSearchHits();
    return imageView;
  }

  @Override
  public void onDestroyView() {
    LocalBroadcastManager.getInstance(Application.getAppContext()).unregisterReceiver(pageReceiver);
    super.onDestroyView();
  }

  /** Loads the spread's page files; while some are still missing, each page the download brings picks them again. */
  private void showPages() {
    // The pages' files joined by '+': jpg, webp or archive image; archive pages have no vectors
    StringBuilder images = new StringBuilder();
    StringBuilder vectors = new StringBuilder();
    boolean allVectors = true;
    pagesMissing = false;
    // Each page starts with the jpg name. Before trying each later format the loop checks whether
    // the current file exists, so the first existing file wins. For example, if only the webp is
    // present, jpg is missing, webp is picked and kept. If none exists, the archive path remains.
    for (int page : getPages()) {
      String image = getPageFile(R.string.local_no_text_page, page);
      for (int format : new int[]{R.string.local_no_text_page_webp, R.string.local_archive_large}) {
        if (!Storage.getInstance().fileExists(image)) {
          image = getPageFile(format, page);
        }
      }
      String vector = getPageFile(R.string.local_vector_format, page);
      // One missing vector drops vectors for the whole spread: null goes to the loader and "" to
      // the view.
      allVectors &= Storage.getInstance().fileExists(vector);
      pagesMissing |= !Storage.getInstance().fileExists(image);
      // Pages 2 and 3 give "path2+path3"; a single page gives just its path.
      images.append(images.length() > 0 ? "+" : "").append(image);
      vectors.append(vectors.length() > 0 ? "+" : "").append(vector);
    }
    ((SpreadActivity) requireActivity()).getSpreadFetcher()
        .loadImage(images.toString(), allVectors ? vectors.toString() : null, imageView);
    imageView.setImageSources(images.toString(), allVectors ? vectors.toString() : "");
  }

  private List<Integer> getPages() {
    List<Integer> pages = new ArrayList<>(2);
    for (int page : new int[]{spread.pages.leftPage, spread.pages.rightPage}) {
      // A leftPage or rightPage of 0 or less is skipped, so a single-page spread yields one entry.
      if (page > 0) {
        pages.add(page);
      }
    }
    return pages;
  }

  private String getPageFile(int format, int page) {
    return catalog.getPaperPath() + getString(format, page);
  }

  /** Highlights the words of the archive search the reader was opened from, on this spread's pages. */
  private void showSearchHits() {
    SearchResultSet resultSet = ((SpreadActivity) requireActivity()).getSearchResultSet();
    HashMap<Integer, List<Word>> words = new HashMap<>();
    // A null result set is treated as empty.
    for (SearchResult result : resultSet != null ? resultSet.getResults() : new ArrayList<SearchResult>()) {
      if (result instanceof ArchiveSearchResult && result.getArticleId() == catalog.getCatalog()
          && getPages().contains(result.getPage())) {
        // A later result for the same page replaces an earlier one in the map.
        words.put(result.getPage(), ((ArchiveSearchResult) result).getWords());
      }
    }
    // Search results reach the view only when at least one page matched.
    if (!words.isEmpty()) {
      imageView.setSearchResults(words);
    }
  }

  /** The spread's enrichments, articles and hit zones, with the articles the hit zones lead to. */
  private void loadZones() {
    new SpreadAsyncTask<Void, Void, List<Zone>>() {
      // Filled in doInBackground2 and handed over in onPostExecute2, so articles stays empty until
      // then.
      private final List<Article> found = new ArrayList<>();

      @Override
      protected List<Zone> doInBackground2(Void... params) {
        DatabaseHelper db = DatabaseHelper.getInstance();
        // Zones are listed as enrichments, then articles, then hit zones. This order matters for
        // ties in onTap.
        List<Zone> result = new ArrayList<Zone>(db.getEnrichments(catalog, spread.pages));
        found.addAll(db.getArticles(catalog, DatabaseHelper.buildPagesFilter("page", spread.pages, "")));
        result.addAll(found);
        for (HitZone hitZone : db.getHitZones(catalog, spread.pages)) {
          result.add(hitZone);
          // sqlEscapeString quotes the ref id so it is matched as a literal. Articles found here
          // are not checked against those already added.
          found.addAll(db.getArticles(catalog, "refid = " + DatabaseUtils.sqlEscapeString(hitZone.getRefId())));
        }
        return result;
      }

      @Override
      protected void onPostExecute2(List<Zone> result) {
        // zones is replaced as a whole, while articles is appended to.
        zones = result;
        articles.addAll(found);
        imageView.setZones(zones, catalog.getThumbWidth(), catalog.getThumbHeight());
        imageView.blinkIfShowing();
      }
    }.execute();
  }

  private void onTap(float x, float y) {
    Zone hit = null;
    for (Zone zone : zones) {
      // The strict > keeps the earlier zone on equal z positions. For example, an enrichment and
      // an article at z 1 both containing the tap resolve to the enrichment.
      if ((hit == null || zone.getZPosition() > hit.getZPosition()) && isPointInPolygon(x, y, toViewPoints(zone))) {
        hit = zone;
      }
    }
    // This call is made even when hit is null.
    imageView.setHighlightZone(hit);
    if (hit instanceof Enrichment) {
      TrackingUtilities.instance.trackHotspotClicked(catalog, (Enrichment) hit);
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((Enrichment) hit).getUrl())));
      } catch (ActivityNotFoundException e) {
        // No installed app handles this address; nothing to open.
      }
      return;
    }
    // A hit zone is resolved through articles by ref id. Any other hit is cast to Article, and
    // null passes through unchanged.
    Article article = hit instanceof HitZone ? getArticleForHitZone((HitZone) hit) : (Article) hit;
    if (article != null) {
      Intent intent = new Intent(getActivity(), DynamicArticleActivity.class);
      intent.putExtra("extra_customer", catalog.getCustomer());
      intent.putExtra("extra_catalog_id", catalog.getCatalog());
      intent.putExtra("extra_type", 1);
      intent.putExtra("extra_article_ref", article.getRefId());
      intent.putExtra("tagging_source", "PDF");
      startActivity(intent);
    }
  }

  /** The zone's outline in view coordinates; on a two-page spread the odd pages are the right-hand ones. */
  private List<PointF> toViewPoints(Zone zone) {
    // On a two-page spread, a zone on an odd page is shifted right by one thumb width. For
    // example, with a width of 400, a point at x 50 on page 3 becomes 450 before conversion.
    float dx = (spread.getPageCount() > 1 && zone.getPage() % 2 == 1) ? catalog.getThumbWidth() : 0;
    List<PointF> points = new ArrayList<>();
    for (PointF point : zone.getPoints()) {
      points.add(imageView.convertToViewPoint(point.x + dx, point.y, imageView.getZoneScale()));
    }
    return points;
  }

  /** Even-odd rule: a ray from the point crosses the outline an odd number of times when it is inside. */
  public boolean isPointInPolygon(float x, float y, List<PointF> polygon) {
    boolean inside = false;
    // j trails i, so each vertex pairs with the one before it, and the first pass closes the edge
    // from last to first. An empty list skips the loop and returns false.
    for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
      PointF a = polygon.get(i);
      PointF b = polygon.get(j);
      // The division runs only when the y test differs, so b.y - a.y is never zero there. For
      // example, the square (0,0) to (10,10) with point (5,5) crosses one edge, so the point is
      // inside.
      if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
        inside = !inside;
      }
    }
    return inside;
  }

  public Article getArticleForHitZone(HitZone hitZone) {
    for (Article article : articles) {
      // The first article with an equal ref id is returned.
      if (article.getRefId().equals(hitZone.getRefId())) {
        return article;
      }
    }
    return null;
  }

  @Override
  public int getItemId() {
    // Spreads with equal hash codes get the same item id.
    return spread.hashCode();
  }

  @Override
  protected void onVisibilityChanged(boolean visible) {
    imageView.setIsShowing(visible);
    if (visible) {
      imageView.requestFocus();
      imageView.reportEngagement();
    }
    SpreadTrackerHelper tracker = SpreadTrackerHelper.getInstance(catalog);
    for (int page : getPages()) {
      Section section = Section.findByPage(((SpreadActivity) requireActivity()).getSections(), page);
      // A page without a matching section is not tracked.
      if (section == null) {
        continue;
      }
      if (visible) {
        tracker.startPageTracking(section, page);
      } else {
        tracker.stopPageTracking(section, page);
      }
    }
  }
}
