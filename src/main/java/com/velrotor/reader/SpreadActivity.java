package com.velrotor.reader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem;
import com.velrotor.reader.base.utils.Screen;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.fragments.SpreadDetailFragment;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Spread;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.SpreadTrackerHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.image.SpreadCache;
import com.velrotor.reader.utilities.image.SpreadFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The replica reader: a downloaded issue page by page (two pages a spread in landscape), with a bar of page thumbnails
 * that hides while a spread is zoomed.
 */
public class SpreadActivity extends BaseActivity {

  public static final String EXTRA_CATALOG = "com.velrotor.reader.catalog";
  public static final String EXTRA_PROVISIONAL = "com.velrotor.reader.provisional";
  public static final String EXTRA_PAGE = "com.velrotor.reader.action.PAGE_TO_OPEN_ON_START";
  public static final String EXTRA_SEARCH_RESULT_SET = "com.velrotor.reader.search_result_set";
  public static final String EXTRA_CLASS_NAME = "com.velrotor.reader.class_name";

  private static final String ACTION = "com.velrotor.reader.action.";

  private Catalog catalog;
  private SearchResultSet searchResultSet;
  private List<Section> sections;
  private final List<Spread> spreads = new ArrayList<>();
  private ViewPager pager;
  private RecyclerView pageBar;
  private SpreadFetcher spreadFetcher;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction().substring(ACTION.length());
      int item = pager.getCurrentItem();
      if ("NEXT_SPREAD".equals(action)) {
        pager.setCurrentItem(item + 1, true);
      } else if ("PREVIOUS_SPREAD".equals(action)) {
        pager.setCurrentItem(item - 1, true);
      } else if ("SHOW_PAGE_BAR".equals(action)) {
        showPageBar(true);
      } else if ("HIDE_PAGE_BAR".equals(action)) {
        showPageBar(false);
      } else {
        int x0 = intent.getIntExtra("extra_top_left_x_percentage", 0);
        int y0 = intent.getIntExtra("extra_top_left_y_percentage", 0);
        int x1 = intent.getIntExtra("extra_bottom_right_x_percentage", 100);
        int y1 = intent.getIntExtra("extra_bottom_right_y_percentage", 100);
        TrackingUtilities.instance.trackZoom(catalog, intent.getBooleanExtra("extra_zoom_on_spread", false),
            spreads.get(item).pages.leftPage, x0, y0, x1, y1, (x0 + x1) / 2, (y0 + y1) / 2,
            intent.getIntExtra("extra_zoom_scale", 100),
            (AbstractTracker.ZoomMethod) intent.getSerializableExtra("extra_zoom_method"));
      }
    }
  };

  public static void open(Activity activity, Catalog catalog, int page, SearchResultSet searchResultSet) {
    activity.startActivity(createIntent(activity, catalog, page, searchResultSet)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
  }

  public static void start(Activity activity, Catalog catalog, int page, SearchResultSet searchResultSet) {
    activity.startActivity(createIntent(activity, catalog, page, searchResultSet));
  }

  public static void openForResult(Activity activity, Catalog catalog, ProvisionalItem provisional, int page, int requestCode) {
    activity.startActivityForResult(createIntent(activity, catalog, page, null).putExtra(EXTRA_PROVISIONAL, provisional),
        requestCode);
  }

  private static Intent createIntent(Activity activity, Catalog catalog, int page, SearchResultSet searchResultSet) {
    return new Intent(activity, SpreadActivity.class)
        .putExtra(EXTRA_CATALOG, catalog)
        .putExtra(EXTRA_PAGE, page)
        .putExtra(EXTRA_SEARCH_RESULT_SET, searchResultSet)
        .putExtra(EXTRA_CLASS_NAME, activity.getClass().toString());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_spread);
    pager = findViewById(R.id.spread_pager);
    pageBar = findViewById(R.id.spread_page_bar);
    pageBar.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    showPageBar(true);

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    spreadFetcher = new SpreadFetcher(this, metrics.widthPixels, metrics.heightPixels);
    spreadFetcher.addSpreadCache(new SpreadCache(new SpreadCache.ImageCacheParams(this, "spreads")));
    spreadFetcher.setGlyphCache(GlyphCache.getInstance(getFragmentManager(), new GlyphCache.GlyphCacheParams()));

    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        onSpreadSelected(position);
      }
    });
    showCatalog(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    showCatalog(intent);
  }

  private void showCatalog(Intent intent) {
    catalog = (Catalog) intent.getSerializableExtra(EXTRA_CATALOG);
    if (catalog == null) {
      finish();
      return;
    }
    searchResultSet = (SearchResultSet) intent.getSerializableExtra(EXTRA_SEARCH_RESULT_SET);
    sections = DatabaseHelper.getInstance().getSections(catalog);
    int page = intent.getIntExtra(EXTRA_PAGE, 0);
    if (page <= 0) {
      page = catalog.getBookmarkPage(Catalog.Bookmark.Page);
    }

    // Landscape shows the cover alone, then even pages on the left and odd ones on the right
    spreads.clear();
    boolean twoPages = Screen.isLandscape();
    for (int p = 1; p <= catalog.getPages(); p++) {
      boolean pair = twoPages && p % 2 == 0 && p < catalog.getPages();
      spreads.add(new Spread("page", p, pair ? p + 1 : 0));
      if (pair) {
        p++;
      }
    }
    pager.setAdapter(new SpreadPagerAdapter());
    pageBar.setAdapter(new PageBarAdapter());
    int item = getSpreadIndex(page);
    pager.setCurrentItem(item, false);
    onSpreadSelected(item);
  }

  private int getSpreadIndex(int page) {
    for (int i = spreads.size() - 1; i > 0; i--) {
      if (spreads.get(i).pages.leftPage <= page) {
        return i;
      }
    }
    return 0;
  }

  private void onSpreadSelected(int position) {
    int page = spreads.get(position).pages.leftPage;
    catalog.setBookmarkPage(page, Catalog.Bookmark.Page);
    DatabaseHelper.getInstance().updateBookmark(catalog);
    pageBar.scrollToPosition(page - 1);
  }

  private void showPageBar(boolean show) {
    pageBar.setVisibility(show && getResources().getBoolean(R.bool.use_page_bar) ? View.VISIBLE : View.GONE);
  }

  public SpreadFetcher getSpreadFetcher() {
    return spreadFetcher;
  }

  public List<Section> getSections() {
    return sections;
  }

  public SearchResultSet getSearchResultSet() {
    return searchResultSet;
  }

  @Override
  protected void onResume() {
    super.onResume();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[]{"NEXT_SPREAD", "PREVIOUS_SPREAD", "SHOW_PAGE_BAR", "HIDE_PAGE_BAR", "ZOOMED_SPREAD"}) {
      filter.addAction(ACTION + action);
    }
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    SpreadTrackerHelper.getInstance(catalog).startCatalogTracking();
  }

  @Override
  protected void onPause() {
    super.onPause();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    SpreadTrackerHelper.getInstance(catalog).stopCatalogTracking();
  }

  private class SpreadPagerAdapter extends FragmentStatePagerAdapter {
    SpreadPagerAdapter() {
      super(getSupportFragmentManager(), BEHAVIOR_SET_USER_VISIBLE_HINT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
      return SpreadDetailFragment.newInstance(catalog, spreads.get(position));
    }

    @Override
    public int getCount() {
      return spreads.size();
    }
  }

  private class PageBarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.spread_page_bar_item, parent, false)) {
      };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      final int page = position + 1;
      ImageView thumb = holder.itemView.findViewById(R.id.page_bar_thumb);
      Glide.with(thumb).load(Storage.getInstance().getFile(catalog.getThumbnailPath(page))).into(thumb);
      ((TextView) holder.itemView.findViewById(R.id.page_bar_number)).setText(String.valueOf(page));
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          pager.setCurrentItem(getSpreadIndex(page), true);
        }
      });
    }

    @Override
    public int getItemCount() {
      return catalog.getPages();
    }
  }
}
