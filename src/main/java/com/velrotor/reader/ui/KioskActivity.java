/*
 * Runs the kiosk start screen: it reads the kiosk's JSON config, loads the issue list (provisional
 * items), and shows it either as a grid fragment, a title-picker fragment or a tabbed pager whose
 * first page is a region picker when the kiosk has regions. onCreate sets up views and config,
 * then loadKioskData fetches provisionals and merges optional YouTube, RSS and demo-catalog loads
 * that each emit a change mask (4, 8, or 0). A non-empty mask, a changed issue list or a missing
 * adapter leads to refreshKiosk, which loads the top photo and builds a fresh pager adapter from a
 * snapshot of the activity's data fields. Otherwise a snackbar offers the refresh. Scroll
 * callbacks from the content fragments drive the header height, its offset, the toolbar and
 * status-bar opacity, and the pause or resume of the panning top-photo animation.
 */
package com.velrotor.reader.ui;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.facebook.device.yearclass.YearClass;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.material.snackbar.Snackbar;
import com.trello.rxlifecycle3.android.RxLifecycleAndroid;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.audio.network.AudioRepository;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem;
import com.velrotor.reader.base.model.ProvisionalRepository;
import com.velrotor.reader.base.model.config.JSONHelper;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.AppConfig;
import com.velrotor.reader.base.utils.DateHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.NetworksUtility;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.Screen;
import com.velrotor.reader.base.utils.StringHelper;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.UserConfig;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.layout.SlidingTabLayout;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.AudioTrack;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.TeaserRepository;
import com.velrotor.reader.model.network.UpdateTeasersAndCatalogTask;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.ui.kioskcontent.IKioskContentFragment;
import com.velrotor.reader.ui.kioskcontent.KioskContentFragment;
import com.velrotor.reader.ui.kioskcontent.KioskFragment;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentAdapter;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentPagerAdapter;
import com.velrotor.reader.ui.kioskcontent.KioskGridFragment;
import com.velrotor.reader.ui.kioskcontent.KioskTitleFragment;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.view.HackyViewPager;

import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.disposables.Disposable;
import io.reactivex.Single;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives three kinds of callbacks: region choices from the region picker page, horizontal page
 * offsets from the sliding tab strip (these pan the top photo), and vertical scrolls from the
 * kiosk fragments (these collapse or restore the header).
 */
public class KioskActivity extends BaseActivity implements RegionPickerFragment.RegionPickerCallBack,
    SlidingTabLayout.SlidingTabLayoutPageOffsetListener, KioskFragment.OnScrolledListener {

  /**
   * An inner, non-static class, so each instance reads the enclosing activity's fields at the
   * moment it is built. It holds the same list references, not copies. A later reassignment such
   * as rssItems = newItems is therefore not seen by an adapter that was already created, which is
   * why the adapter is rebuilt after new data arrives.
   */
  public class KioskFragmentPagerAdapterArguments {

    public final JSONObject config;
    public final List<ProvisionalItem> provisionalItems;
    public final boolean hasTeaserCards;
    public final List<FullRSS> rssItems;
    public final List<YoutubeContentItem> youtubeItems;
    public final boolean hasRegions;
    public final int topMargin;
    public final int currentPage;
    public final ProvisionalItem demoItem;
    public final boolean sectionsUnderCoverCard;
    public final boolean narrationEnabled;

    /**
     * createPagerAdapter builds a snapshot with this constructor, so it must run only after
     * provisionalItems, rssItems, youtubeItems, demoItem, showTeaserCards and narrationEnabled
     * hold their final values for this load.
     */
    public KioskFragmentPagerAdapterArguments() {
      config = KioskActivity.this.kioskConfig;
      provisionalItems = KioskActivity.this.provisionalItems;
      hasTeaserCards = KioskActivity.this.showTeaserCards;
      rssItems = KioskActivity.this.rssItems;
      youtubeItems = KioskActivity.this.youtubeItems;
      hasRegions = KioskActivity.this.hasRegions;
      topMargin = KioskActivity.this.contentTopMargin;
      currentPage = KioskActivity.this.currentPage;
      demoItem = KioskActivity.this.demoItem;
      sectionsUnderCoverCard = KioskActivity.this.sectionsUnderCoverCard;
      narrationEnabled = KioskActivity.this.narrationEnabled;
    }
  }

  /**
   * Static, so the value is shared by all instances. initViews fills it from the display size, and
   * the empty-state padding and the region-swipe photo pan read it.
   */
  private static int screenWidth;
  private static int screenHeight;

  /**
   * Pans the top photo. On each frame the matrix is scaled by the fixed factor, then moved
   * horizontally by the animated X value and vertically by the fixed offset.
   */
  private static class TopPhotoAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final Matrix matrix;
    private final ImageView imageView;
    private final float scale;
    private float translationY;

    public TopPhotoAnimatorUpdateListener(Matrix matrix, ImageView imageView, float scale, float translationY) {
      this.matrix = matrix;
      this.imageView = imageView;
      this.scale = scale;
      this.translationY = translationY;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
      // The post* calls add to what the matrix already holds, so it has to be reset first. Without
      // the reset, each frame would compound the previous scale and translation.
      matrix.reset();
      matrix.postScale(scale, scale);
      matrix.postTranslate((float) animation.getAnimatedValue(), translationY);
      imageView.setImageMatrix(matrix);
    }
  }

  private static final String TAG = "KioskActivity";
  /**
   * Static. initViews sets it from the resource duration times its float adjustment, and
   * animateTopPhotoToRightEdgeStart uses it as the length of one pan sweep.
   */
  protected static int topPhotoAnimationDuration;

  /**
   * Tag under which the grid or title fragment is placed in the placeholder. Its presence in the
   * FragmentManager prevents a second fragment being added after recreation.
   */
  protected static final String KIOSK_FRAGMENT_TAG = "com.velrotor.areader.KIOSK_FRAGMENT_TAG";
  protected static final String TITLE_KEY = "com.velrotor.areader.titles_in_grid_kiosk_fragment";
  protected static final String ENABLE_ARCHIVE_KEY = "com.velrotor.areader.enable_archive";
  protected static final String DEMO_PROVISIONAL = "com.velrotor.areader.kiosk_demo_provisional";

  // request codes we use when invoking an external activity
  private static final int RC_OPEN_LOGIN_PICKER = 9001;
  /**
   * onActivityResult handles each of these request codes. RC_CRED_REQUEST also comes back from the
   * credential resolution that handleCredentialStatus starts.
   */
  private static final int RC_OPEN_SETTINGS = 7001;
  private static final int RC_CRED_REQUEST = 1001;
  private static final int RC_RSS_ITEM = 1002;
  private static final int RC_RSS_DETAIL = 1003;

  /**
   * When true, pager page 0 is the region picker and the first content page is 1. The code relies
   * on this in onCurrentRegionClicked, in isFirstProvisionalShown, in the "Tomorrow" check and in
   * onScrollChanged, which ignores page 0.
   */
  protected boolean hasRegions;
  protected boolean gridLayout;
  protected boolean sectionsUnderCoverCard;
  protected boolean narrationEnabled;
  protected boolean showTeaserCards;
  protected SlidingTabLayout tabLayout;
  protected RelativeLayout headerContainer;
  private ProgressBar progressBar;
  protected Toolbar toolbar;
  protected Snackbar snackbar;
  private HackyViewPager viewPager;
  protected KioskFragmentAdapter pagerAdapter;

  /**
   * Pager position to show. It can be restored from saved state, read from UserConfig's selected
   * tab, forced by region selection, and updated by the page-change listener.
   */
  protected int currentPage = 0;
  /**
   * Largest header height, in pixels, from a dimension resource. setHeaderHeight clamps to it. The
   * grid and title-picker modes replace it with getTopOffset().
   */
  protected int contentTopMargin;

  // settings for top photo animation
  private FrameLayout topPhotoContainer;
  protected int statusBarHeight;
  private RectF topPhotoRect = new RectF();
  private String topPhotoUrl;
  private ImageView topPhotoView;
  private Matrix topPhotoMatrix;
  private float topPhotoOffset;
  /**
   * The initial 2.0 is replaced in initViews by getTopPhotoScale(). It is the uniform matrix scale
   * applied to the top photo.
   */
  private float animateHeaderHeight = 2.0f;
  /**
   * Full top-photo height, equal to screenHeight divided by an integer resource. For example, 1920
   * / 3 = 640 px. It also bounds how far the photo translation is clamped in animateHeaderState.
   */
  private int headerMaxHeight;
  private ValueAnimator topPhotoAnimator;
  /**
   * Kept so that a new ad download or push-title registration can cancel the previous one.
   * cancel(false) only sets the flag, which the tasks check themselves.
   */
  private AsyncTask adDownloadTask;
  private AsyncTask pushTitlesTask;

  // demo issue: tasks etc.
  protected AsyncTask<Void, Void, Integer> demoIssueTask;

  // load or refresh data: tasks etc.
  protected ExecutorService executor;
  /**
   * Filled by buildRefreshTasks. Within this class its size only sets the executor's thread count.
   */
  protected List<Callable<Integer>> refreshTasks;

  // some booleans
  private boolean animationsEnabled;
  /**
   * Set in onSaveInstanceState and cleared in onDestroy. It lets onDestroy tell a destroy with
   * saved state apart from one without.
   */
  private boolean stateSaved;
  /**
   * Set before the API client connects, so onConnected knows a credential request is wanted. The
   * request callback clears it.
   */
  private boolean credentialRequestPending;
  /**
   * True only when restored state is under 10 seconds old. setupPagerAdapter then lets the adapter
   * restore its fragments once and clears the flag.
   */
  private boolean keepAdapterState;

  // kiosk configuration
  protected JSONObject kioskConfig;
  protected String kioskId;
  protected String[] titles;

  // data
  protected List<ProvisionalItem> provisionalItems = Collections.emptyList();
  protected ProvisionalItem demoItem = null;
  protected List<FullRSS> rssItems = Collections.emptyList();
  protected List<YoutubeContentItem> youtubeItems = Collections.emptyList();
  /**
   * Tracks whether the header background is see-through. fadeInToolbarBackground,
   * updateHeaderOffset and hideToolbarBackground flip it, and onPostCreate restores it.
   */
  protected boolean toolbarTransparent = true;
  private boolean statusBarTransparent = true;
  /**
   * Vertical translation of the header container, always kept at 0 or below. updateHeaderOffset
   * clamps it to between minus the header height and zero.
   */
  protected int headerOffset = 0;
  /**
   * When true, the toolbar title text starts visible. onCreate sets it when the app wants the
   * toolbar title always shown.
   */
  protected boolean tabsHidden = false;
  private BroadcastReceiver powerSaveReceiver;
  protected ValueAnimator toolbarAnimator;

  /**
   * Created with the activity, so its posts run on the main thread. It is used for the delayed ad
   * download, the delayed header expansion and the title update from loadKioskData.
   */
  protected final Handler mHandler = new Handler();
  /**
   * Top-photo translation in pixels, 0 or negative. The container is moved by 0.8 of it, which
   * gives the photo a slower parallax than the content.
   */
  private int topPhotoTranslation = 0;
  /**
   * When true, the top photo starts at full screen height and shrinks to headerMaxHeight 300 ms
   * after its first drawable arrives.
   */
  private boolean animateTopPhoto = false;

  @Inject
  TeaserRepository teaserRepository;

  @Inject
  AudioRepository audioRepository;
  /**
   * The subscription of the latest loadKioskData call. Each new call disposes it, so only one load
   * chain is live at a time.
   */
  private Disposable loadDisposable;

  @Override
  public void injectDependencies() {
    AppComponentWrapper.Companion.getComponent(getApplication()).inject(this);
  }

  /**
   * Tapping the current region in the picker moves to page 1, the first content page after the
   * picker, with a smooth scroll.
   */
  @Override
  public void onCurrentRegionClicked() {
    currentPage = 1;
    viewPager.setCurrentItem(currentPage, true);
  }

  @Override
  protected String getNavigationDrawerItemKey() {
    return "nav_drawer_item_start";
  }

  /**
   * Going offline sends the user to the library with a no-network message in the intent extra, and
   * closes the kiosk.
   */
  @Override
  protected void onNetworkStatusChanged(boolean online) {
    if (!online) {
      Intent intent = new Intent(this, LibraryActivity.class);
      intent.putExtra("com.velrotor.areader.info.message.to.display.in.kiosk", volatileResources.getString(R.string.no_network));
      startActivity(intent);
      finish();
    }
  }

  /**
   * Each flag is taken from the kiosk JSON when present, otherwise from the matching boolean
   * resource. The title prefers "toolbar_title" and falls back to "title". hasRegions depends only
   * on whether a "regions" key exists, not on its contents.
   */
  private void applyKioskConfig() {
    setTitle(kioskConfig.optString("toolbar_title", kioskConfig.optString("title")));
    hasRegions = kioskConfig.has("regions");
    gridLayout = kioskConfig.optBoolean("grid_layout");
    sectionsUnderCoverCard = kioskConfig.optBoolean("show_sections_under_cover_card", volatileResources.getBoolean(R.bool.show_sections_under_cover_card));
    supportsLogin = kioskConfig.optBoolean("supports_login", volatileResources.getBoolean(R.bool.loginbuy_show_login_tab));
    supportsSubscriptionNumber = kioskConfig.optBoolean("supports_subscription_number", volatileResources.getBoolean(R.bool.loginbuy_show_subscription_tab));
    supportsBuy = kioskConfig.optBoolean("supports_buy", volatileResources.getBoolean(R.bool.loginbuy_show_buy_tab));
    supportsVoucher = kioskConfig.optBoolean("supports_voucher", volatileResources.getBoolean(R.bool.loginbuy_show_voucher_tab));
  }

  /**
   * Must run after setContentView, because it looks up views. It also loads kioskConfig, which
   * applyKioskConfig and most later methods read without a null check.
   */
  protected void initViews() {
    kioskConfig = AppConfig.getInstance().getKiosks().getKiosk(getCustomerId());
    kioskId = kioskConfig.optString("id");
    animateHeaderHeight = getTopPhotoScale();
    topPhotoOffset = getTopPhotoTranslationY();
    toolbar = getToolbar();
    toolbar.setBackgroundColor(volatileResources.getColor(R.color.invincible));
    headerContainer = (RelativeLayout) findViewById(R.id.kiosk_header_container);
    tabLayout = (SlidingTabLayout) findViewById(R.id.kiosk_sliding_tabs);
    tabLayout.setCustomTabView(R.layout.kiosk_tab_indicator, android.R.id.text1);
    contentTopMargin = volatileResources.getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content);
    tabLayout.setSelectedIndicatorColors(volatileResources.getColor(R.color.kiosk_tab_selected_strip));
    tabLayout.setPageOffsetListener(this);
    topPhotoView = (ImageView) findViewById(R.id.header_image);
    topPhotoContainer = (FrameLayout) findViewById(R.id.header_image_container);
    topPhotoAnimationDuration = computeTopPhotoAnimationDuration();
    // keep more pages in memory on devices with at least 128 MB heap
    int offscreenPageLimit = Runtime.getRuntime().maxMemory() / 1024L / 1024L >= 128L ? 2 : 1;
    viewPager = (HackyViewPager) findViewById(R.id.kiosk_view_pager);
    // maxMemory is in bytes, so dividing twice by 1024 gives MB. For example, a 192 MB heap keeps
    // 2 pages on each side, and a 96 MB heap keeps 1.
    viewPager.setOffscreenPageLimit(offscreenPageLimit);
    progressBar = (ProgressBar) findViewById(R.id.kiosk_download_progress_bar);
    Point size = new Point();
    getWindowManager().getDefaultDisplay().getSize(size);
    screenHeight = size.y;
    screenWidth = size.x;
    statusBarHeight = ResourcesUtilities.getStatusBarHeight();
    // Runs after statusBarHeight is known, because the header's top padding equals the status bar
    // height. The layout is drawn behind the status bar.
    applyHeaderPadding();
  }

  public String getKioskId() {
    return kioskId;
  }

  /**
   * Emits 0 in every branch, so the later filter(t > 0) drops it and a demo catalog never counts
   * as new data by itself. It only sets demoItem as a side effect, when the demo-title query
   * returns at least one item. An empty demo title skips the query.
   */
  private Single<Integer> loadDemoCatalog() {
    if (!ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded", false)) {
      String demoTitle = kioskConfig.optString("demo_title", volatileResources.getString(R.string.demo_title));
      if (demoTitle.isEmpty())
        return Single.just(0);
      else {
        KioskActivity activity = this;
        // demoItem is written from the reactive thread that runs the map. It is read later, when
        // the pager adapter snapshot or the grid arguments are built.
        return ProvisionalRepository.getDemoProvisionals(demoTitle).map(items -> {
          List<ProvisionalItem> result = items.getProvisionalItems();
          if (result.size() > 0) {
            activity.demoItem = result.get(0);
          }
          return 0;
        });
      }
    } else
      return Single.just(0);
  }

  /**
   * With "related_only" the query is driven by the configured tag strings. Otherwise the "count"
   * value, 0 when absent, is passed with the literal "tomorrow" to the plain provisional query.
   */
  private Single<ProvisionalKt> loadProvisionals() {
    if (kioskConfig.optBoolean("related_only")) {
      return ProvisionalRepository.getRelatedProvisionals(titles, kioskConfig.optString("related_tags"), kioskConfig.optString("related_match_tags"), kioskConfig.optString("related_tags_mode"));
    }
    else {
      int count = kioskConfig.optInt("count");
      return ProvisionalRepository.getProvisionals(titles, "tomorrow", count);
    }
  }

  /**
   * Returns null when the kiosk has no regions, when no region id above 0 is stored for this
   * kiosk, or when the stored id matches no entry. For example, stored id 5 with regions
   * [{id:3},{id:5}] returns the second object.
   */
  private JSONObject findSelectedRegion() {
    JSONArray regions = kioskConfig.optJSONArray("regions");
    if (regions != null && regions.length() > 0) {
      int regionId = UserConfig.getRegionId(kioskConfig.optString("id"));
      if (regionId > 0) {
        // find selected region
        for (int i = 0; i < regions.length(); i++) {
          JSONObject region = regions.optJSONObject(i);
          if (region != null && regionId == region.optInt("id"))
            return region;
        }
      }
    }
    return null;
  }

  /**
   * True as soon as any tab object has "show_rss" true. Missing, empty or non-object entries count
   * as no RSS.
   */
  private boolean hasRssTab(JSONObject config) {
    JSONArray tabs = config.optJSONArray("tabs");
    if (tabs != null && tabs.length() > 0) {
      for (int i = 0; i < tabs.length(); i++) {
        JSONObject tab = tabs.optJSONObject(i);
        if (tab != null && tab.optBoolean("show_rss")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The checks run in order: the kiosk-level flag (or its resource default), then the kiosk's
   * tabs, then the tabs of the selected region. Any one of them turns RSS loading on.
   */
  private boolean hasRssContent() {
    if (kioskConfig.optBoolean("show_rss", volatileResources.getBoolean(R.bool.show_rss_cards_in_kiosk)))
      return true;
    if (hasRssTab(kioskConfig))
      return true;
    JSONObject region = findSelectedRegion();
    return region != null && hasRssTab(region);
  }

  /**
   * The receiver object is created on every API level but only registered from Lollipop on.
   * onDestroy unregisters it under the same version check, and the two checks must stay the same.
   */
  private void registerPowerSaveReceiver() {
    powerSaveReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        L.debug(TAG, "Power save mode changed");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
          if (!powerManager.isPowerSaveMode())
            resumeTopPhotoAnimation();
          else
            pauseTopPhotoAnimation();
        }
      }
    };

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      registerReceiver(powerSaveReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
    }
  }

  /**
   * The flag has to be set before connect(), because onConnected reads it. An already connected
   * client does not connect again, so onConnected is called directly with a null bundle.
   */
  private void connectCredentialsClient() {
    credentialRequestPending = true;
    if (!googleApiClient.isConnected()) {
      googleApiClient.connect();
    }
    else {
      onConnected(null);
    }
  }

  /**
   * The title falls back to the capitalized, lower-cased push-messaging string. An empty message
   * shows nothing.
   */
  private void showPendingPushMessage() {
    String title = "", message = "";
    Intent intent = getIntent();

    if (intent != null && intent.getExtras() != null
        && intent.getExtras().getString("com.velrotor.reader.push_notification_message") != null) {
      title = intent.getExtras().getString("com.velrotor.reader.push_notification_title",
          StringHelper.capitalize(volatileResources.getString(R.string.google_push_messaging).toLowerCase()));
      message = intent.getExtras().getString("com.velrotor.reader.push_notification_message", "");

      // Removing the extra means later onResume calls, which all come here, do not show the same
      // push dialog again for this intent.
      intent.removeExtra("com.velrotor.reader.push_notification_message");
    }

    if (message.length() > 0) {
      new AlertDialog.Builder(this)
          .setTitle(title)
          .setMessage(message)
          .setPositiveButton(R.string.ok, null).show();

      // cancel the notification
      NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(
          Context.NOTIFICATION_SERVICE);
      // Clears the posted notification with this fixed id once its text has been shown in the
      // dialog.
      mNotificationManager.cancel(1337);
    }
  }

  /**
   * Saves the region and resets showTeaserCards, because loadKioskData only ever sets it to true.
   * It also schedules the ad download and targets page 1. The progress bar is hidden by
   * loadKioskData's doFinally.
   */
  @Override
  public void onRegionSelected(int regionId, String title) {
    setProgressVisible(true);
    UserConfig.setRegionId(regionId, getKioskId());
    showTeaserCards = false;
    setTitle(title);

    // The ad download waits 3 s and runs after the region id has been stored.
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        downloadAds();
      }
    }, 3000);

    currentPage = 1;

    // When the configured RSS URL contains "customer" or a format placeholder, the stored
    // last-download key for the RSS feed is removed.
    String rssUrl = volatileResources.getString(R.string.rss_url);
    if (rssUrl.contains("customer") || rssUrl.contains("%s") || rssUrl.contains("%1$s"))
      ReaderPreferenceUtilities.remove("com.velrotor.reader.full_rss_xml_last_downloaded_key" + FullRSS.getPackageName());

    // "submit" new push titles
    sendPushTitles();
    // isRefresh true forces refreshKiosk even when no side load reports new data.
    // showOrHideRegions false skips resetRegionIfNeeded, because a valid region was just stored.
    loadKioskData(false, true, false);
  }

  @Override
  public void onPageOffsetChanged(float offset) {
    translateTopPhotoForOffset(offset);
  }

  /**
   * The comma-joined titles are stored before the token check, so the preference is filled even
   * without a push token. Token registration then happens on a background task.
   */
  protected void sendPushTitles() {
    ReaderPreferenceUtilities.putString("push_titles", getPushTitles());
    final String token = CloudMessagingUtilities.getPushToken();
    if (!TextUtils.isEmpty(token)) {
      // cancel(false) does not interrupt the running task, which is why doInBackground checks
      // isCancelled() itself.
      if (pushTitlesTask != null)
        pushTitlesTask.cancel(false);

      pushTitlesTask = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
          if (!isCancelled() && !isShuttingDown())
            CloudMessagingUtilities.registerToken(token);

          return null;
        }
      }.execute();
    }
  }

  /**
   * Keyboard shortcuts: Space opens the first issue at page 0, L opens the library, S opens
   * settings, and M toggles playback. Space with no issues falls through to the default handling.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (KeyEvent.KEYCODE_SPACE == keyCode) {
      if (provisionalItems.size() > 0) {
        setProgressVisible(true);
        openProvisional(provisionalItems.get(0), null, false, 0);
        return true;
      }
    }
    else if (KeyEvent.KEYCODE_L == keyCode) {
      openLibrary(null, 0, null, null);
      return true;
    }
    else if (KeyEvent.KEYCODE_S == keyCode) {
      startActivityForResult(new Intent(KioskActivity.this, SettingsActivity.class), RC_OPEN_SETTINGS);
      return true;
    }
    else if (KeyEvent.KEYCODE_M == keyCode) {
      if (isPlaying())
        stopPlayback();
      else
        startPlayback();

      return true;
    }

    return super.onKeyUp(keyCode, event);
  }

  /**
   * Keeps the existing left, right and bottom padding and sets only the top padding to the status
   * bar height.
   */
  protected void applyHeaderPadding() {
    headerContainer.setPadding(headerContainer.getPaddingLeft(),
        statusBarHeight,
        headerContainer.getPaddingRight(),
        headerContainer.getPaddingBottom());
  }

  /**
   * The flag makes repeated calls do nothing. Lollipop and later animate the status-bar color.
   * KitKat clears the translucent flag. Below KitKat nothing changes and the flag stays true.
   */
  protected void makeStatusBarOpaque() {
    if (statusBarTransparent) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        UIHelper.animateStatusBarColor(getWindow(), R.color.invincible, R.color.theme_primary_dark);
        statusBarTransparent = false;
      }
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        Window window = getWindow();
        if (window != null) {
          window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
          statusBarTransparent = false;
        }
      }
    }
  }

  /**
   * The reverse of makeStatusBarOpaque. It acts only when the status bar is currently opaque, and
   * uses the same version split.
   */
  protected void makeStatusBarTranslucent() {
    if (!statusBarTransparent) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        UIHelper.animateStatusBarColor(getWindow(), R.color.theme_primary_dark, R.color.invincible);
        statusBarTransparent = true;
      }
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        Window window = getWindow();
        if (window != null) {
          window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
              WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
          statusBarTransparent = true;
        }
      }
    }
  }

  /**
   * Order matters here: initViews loads kioskConfig and kioskId, the region is validated before
   * its titles are read, applyKioskConfig sets hasRegions and gridLayout before the header and
   * page setup use them, and buildRefreshTasks runs before the executor is sized.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // finish() in the offline branch only schedules the close. The rest of this method still runs
    // in the same call.
    Application.initialize(Application.getAppResources());

    if (NetworksUtility.isOffline()) {
      L.debug(TAG, getString(R.string.no_network));
      startActivity(new Intent(this, LibraryActivity.class));
      finish();
    }

    // Lets the content draw behind the status bar, which applyHeaderPadding and statusBarHeight
    // account for in the header height.
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

    setContentView(R.layout.activity_kiosk);
    overridePendingTransition(0, 0);
    initViews();
    // use only a valid region
    UserConfig.validateRegion(kioskId);

    // load titles of the selected region, if any
    titles = UserConfig.getTitles(kioskId);

    // Must come after initViews, which set kioskConfig. setHeaderHeight below depends on the
    // gridLayout value set here.
    applyKioskConfig();

    if (Application.isToolbarTitleAlwaysVisible()) {
      tabsHidden = true;
    }

    setToolbarTextVisible(tabsHidden);

    // Example: with screenHeight 1920 and a divider of 3, headerMaxHeight is 640. The top photo
    // starts at that height unless animateTopPhoto asks for full screen height.
    int scale = volatileResources.getInteger(R.integer.top_photo_height_divider);
    headerMaxHeight = screenHeight / scale;

    setTopPhotoHeight(animateTopPhoto ? screenHeight : headerMaxHeight);

    // initial header color
    int themePrimary = UIHelper.scaleBackgroundColor(volatileResources.getColor(R.color.theme_primary));
    topPhotoView.setColorFilter(UIHelper.createAlphaScrimFilter(themePrimary));

    // After recreation, either the solid toolbar is restored (saved while on the region picker
    // page) or the header height is rebuilt from the saved values. onPostCreate then adds the
    // saved header translation.
    if (savedInstanceState != null) {
      // restore which toolbar is displayed
      if (savedInstanceState.getBoolean("com.velrotor.areader.show.solid.toolbar", false)) {
        fadeInToolbarBackground();
        animateHeaderState(false);
      }
      else {
        // restore the toolbar heights before the rotation
        int firstItemOffset = savedInstanceState.getInt("kiosk_first_item_offset");
        // Example: a saved height of 300, contentTopMargin 400 and a missing first-item offset (0)
        // give 700. setHeaderHeight then clamps that to 400.
        int headerContainerHeight = savedInstanceState.getInt("kiosk_header_container_height")
            + (contentTopMargin - firstItemOffset);

        // If the rebuilt height is under the minimum toolbar height, the header is set to the
        // minimum and moved up by the shortfall. For example, a minimum of 408 and a height of 350
        // give headerOffset -58.
        int topOffset = getTopOffset();
        if (headerContainerHeight < topOffset) {
          setHeaderHeight(topOffset);
          headerOffset -= topOffset - headerContainerHeight;
          headerContainer.setTranslationY(headerOffset);
        }
        else {
          setHeaderHeight(headerContainerHeight);
        }
      }

      // The saved page wins over the default. The adapter-state flag is only taken from a save
      // made within the last 10 seconds, so an old saved state leads to a fresh adapter.
      currentPage = savedInstanceState.getInt("kiosk_view_pager_position", currentPage);

      // 10 sec valid state
      if (savedInstanceState.getLong("kiosk_save_state_time", 0) > System.currentTimeMillis() - 10 * 1000)
        keepAdapterState = savedInstanceState.getBoolean("kiosk_keep_adapter_state", keepAdapterState);
    }
    else {
      // A fresh start shows the full-height header.
      setHeaderHeight(contentTopMargin);

      // With regions, the start page is the stored tab, defaulting to 1, the first content page.
      // On the very first start of the first kiosk, page 0 (the picker) is shown instead, and the
      // preference is cleared so this happens only once.
      if (hasRegions) {
        currentPage = UserConfig.getSelectedTab(getKioskId(), 1);

        if (isFirstKiosk() && ReaderPreferenceUtilities.getBoolean("com.velrotor.areader.show.region.picker.first.start", true)) {
          currentPage = 0;
          showHeader();
          ReaderPreferenceUtilities.putBoolean("com.velrotor.areader.show.region.picker.first.start", false);
        }
      }
    }

    // show progress
    setProgressVisible(true);

    // prepare background tasks
    buildRefreshTasks();

    // Example: 2 refresh tasks give a 2-thread pool. With no tasks, 1 thread is used, because
    // newFixedThreadPool rejects a count of 0.
    executor = Executors.newFixedThreadPool(refreshTasks.size() > 0 ? refreshTasks.size() : 1);

    // Exactly one content mode is chosen: the grid fragment, the title-picker fragment, or the
    // tabbed pager filled by loadKioskData.
    if (gridLayout) {
      loadGridKiosk();
    }
    else if (kioskConfig.optBoolean("title_picker")) {
      loadTitlePicker();
    }
    else {
      loadKioskData(true, true, true);
    }

    registerPowerSaveReceiver();

    // Read once here. Both the start and the resume of the top-photo pan check it.
    animationsEnabled = UIHelper.isAnimationEnabled(getContentResolver());

    // if no-one is logged in, try to get user credentials
    if (!User.isLoggedIn()) {
      connectCredentialsClient();
    }

    // Push titles are sent here only when none were ever stored. Later changes go through
    // onRegionSelected and resetRegionIfNeeded.
    if (ReaderPreferenceUtilities.getString("push_titles") == null) {
      sendPushTitles();
    }

    // When the config lists web views, a WebView is constructed and dropped. Any Throwable, errors
    // included, is swallowed so the kiosk still opens.
    if (kioskConfig.has("web_views")) {
      try {
        new WebView(this);
      }
      catch (Throwable t) {
        // ignore WebView initialization failures
      }
    }
  }

  /**
   * Only a KioskContentFragment on the current page is told that its adapter changed. Other
   * fragment types are left alone.
   */
  protected void onCurrentFragmentResumed() {
    if (pagerAdapter != null) {
      int currentPage = viewPager.getCurrentItem();
      Fragment fragment = pagerAdapter.getRegisteredFragment(currentPage);
      if (fragment != null) {
        if (fragment instanceof KioskContentFragment)
          ((KioskContentFragment) fragment).notifyAdapterChanged();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    Application.setCurrentScreen(getScreenName());
    // The tracked screen name comes from the kiosk's "tracking" value, defaulting to "Coverflow".
    TrackingUtilities.instance.trackScreenOpening(kioskConfig.optString("tracking", "Coverflow"));

    showPendingPushMessage();
    showPullNotification();

    Glide.with(this).resumeRequests();
    resumeTopPhotoAnimation();

    // should demo issue be loaded?
    AsyncTask.Status status_demo_issue = (demoIssueTask != null) ? demoIssueTask.getStatus()
        : AsyncTask.Status.FINISHED;

    // A missing demo task counts as FINISHED. Data is reloaded when titles exist and no demo task
    // is busy, or when no adapter exists and no demo task is running, never in grid mode. This
    // reload disposes any load still running from onCreate, because loadKioskData drops the
    // previous subscription.
    L.debug(TAG, "Load data task status: " + status_demo_issue);
    L.debug(TAG, "mPagerAdapter exists " + (pagerAdapter != null));

    // download is done or we're not yet downloading anything (run on init)
    if (((titles != null && status_demo_issue == AsyncTask.Status.FINISHED)
        || ((status_demo_issue != AsyncTask.Status.RUNNING) && pagerAdapter == null))
        && !gridLayout)
      loadKioskData(false, false, false);

    onCurrentFragmentResumed();
  }

  /**
   * Loads the issues on the IO scheduler and switches to the main thread for the fragment work.
   * The progress bar is hidden on success or error. An empty list or a failed load shows the empty
   * state instead of the grid.
   */
  protected void loadGridKiosk() {
    KioskActivity activity = this;
    loadProvisionals().compose(bindToLifecycle()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(() -> activity.setProgressVisible(false))
        .subscribe(result -> {
          List<ProvisionalItem> list = result.getProvisionalItems();
          if (list.size() > 0) {
            try {
              View fragmentPlaceholderView = activity.findViewById(R.id.kiosk_fragment_placeholder);
              if (fragmentPlaceholderView != null) {
                fragmentPlaceholderView.setVisibility(View.VISIBLE);
              }
              activity.viewPager.setVisibility(View.GONE);
              activity.tabLayout.setVisibility(View.GONE);
              activity.contentTopMargin = activity.getTopOffset();
              // A fragment already registered under the tag survives recreation through the
              // FragmentManager, so a second one is not added.
              if (activity.getSupportFragmentManager().findFragmentByTag(KIOSK_FRAGMENT_TAG) == null) {
                KioskGridFragment fragment = activity.createGridFragment(activity.createGridFragmentArgs(activity.titles, list,
                    activity.kioskConfig.optBoolean("archive", activity.volatileResources.getBoolean(R.bool.archive)), activity.demoItem,
                    activity.sectionsUnderCoverCard, 0));
                FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.kiosk_fragment_placeholder, fragment, KIOSK_FRAGMENT_TAG);
                fragmentTransaction.commit();
              }
            }
            catch (IllegalStateException e) {
              // commit() throws IllegalStateException after the activity state has been saved. The
              // failure is logged and the grid is not added.
              L.warn(TAG, e.getMessage(), e);
            }
          }
          else {
            activity.showEmptyState();
          }
        }, e -> activity.showEmptyState());
  }

  /**
   * Same view switch as the grid mode but synchronous: the title fragment loads its own data from
   * the title list in its arguments.
   */
  protected void loadTitlePicker() {
    View fragmentPlaceholderView = findViewById(R.id.kiosk_fragment_placeholder);
    if (fragmentPlaceholderView != null) {
      fragmentPlaceholderView.setVisibility(View.VISIBLE);
    }
    viewPager.setVisibility(View.GONE);
    tabLayout.setVisibility(View.GONE);
    contentTopMargin = getTopOffset();
    if (getSupportFragmentManager().findFragmentByTag(KIOSK_FRAGMENT_TAG) == null) {
      KioskTitleFragment fragment = createTitleFragment(createTitleFragmentArgs(titles, sectionsUnderCoverCard, 0));
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.replace(R.id.kiosk_fragment_placeholder, fragment, KIOSK_FRAGMENT_TAG);
      fragmentTransaction.commit();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    Glide.with(this).onStart();
  }

  /**
   * Stores the page, the header geometry and a timestamped keep-adapter flag. onCreate only
   * honours the flag within 10 seconds.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putInt("kiosk_view_pager_position", currentPage);
    outState.putBoolean("kiosk_keep_adapter_state", true);
    outState.putLong("kiosk_save_state_time", System.currentTimeMillis());

    // adapter support FragmentManager state, don't save it
    boolean rotation = !isChangingConfigurations();
    // rotation is true when the save is not for a configuration change. The FragmentManager and
    // view-hierarchy state are dropped unless an adapter exists and the activity is changing
    // configuration.
    if (pagerAdapter == null || rotation) {
      outState.remove("android:support:fragments");
      outState.remove("android:viewHierarchyState");
    }

    outState.putBoolean("kiosk_header_container_transparent", toolbarTransparent);
    outState.putInt("kiosk_header_container_translation", headerOffset);
    outState.putInt("kiosk_header_container_height", headerContainer.getHeight());
    outState.putInt("kiosk_top_photo_translation", topPhotoTranslation);

    // return to solid toolbar view
    if (hasRegions && viewPager.getCurrentItem() == 0) {
      // When the region picker page is showing, recreation restores the solid toolbar instead of
      // the collapsing header.
      outState.putBoolean("com.velrotor.areader.show.solid.toolbar", true);
    }

    // Marks that state was saved. onDestroy then keeps the shared article data.
    stateSaved = true;
  }

  /**
   * Compares this activity's customer id with the id of kiosk 0 in the app config.
   */
  public boolean isFirstKiosk() {
    return getCustomerId().equals(AppConfig.getInstance().getKiosks().getKioskAt(0).optString("id"));
  }

  /**
   * Stopping cancels a pending demo task and hides the spinner. The onResume condition decides
   * whether loading starts again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    Glide.with(this).onStop();
    cancelLoadDataTask();
    setProgressVisible(false);
  }

  /**
   * Cancels only a task that is still active. cancel(false) sets the flag without interrupting the
   * thread.
   */
  protected void cancelLoadDataTask() {
    if (demoIssueTask != null &&
        demoIssueTask.getStatus() != AsyncTask.Status.FINISHED &&
        !demoIssueTask.isCancelled()) {
      demoIssueTask.cancel(false);
    }
  }

  /**
   * Posted with runOnUiThread because it is also called from reactive callbacks that may not be on
   * the main thread. The top padding equals headerMaxHeight, so the message sits below the header
   * photo.
   */
  protected void showEmptyState() {
    KioskActivity activity = this;
    runOnUiThread(() -> {
      View emptyStateLayout = activity.findViewById(R.id.kiosk_empty_state_layout);
      if (emptyStateLayout != null) {
        emptyStateLayout.setVisibility(View.VISIBLE);

        int headerHeightDivider = activity.volatileResources.getInteger(R.integer.top_photo_height_divider);

        // Example: 1920 / 3 puts the empty-state text 640 px down.
        emptyStateLayout.setPadding(0, (screenHeight / headerHeightDivider), 0, 0);

        TextView noKioskItemsTextView = (TextView) activity.findViewById(R.id.no_kiosk_items_text);
        if (noKioskItemsTextView != null) {
          noKioskItemsTextView.setText(ResourcesUtilities.getString(R.string.no_publications));
        }
      }
    });
  }

  /**
   * The URL template's ID placeholder gets the last stored notification id, or an empty string
   * when none was stored. The request runs on the thread pool and returns the message text, or ""
   * when there is nothing new or the request fails.
   */
  protected void showPullNotification() {
    int id = ReaderPreferenceUtilities.getInt("PULL_NOTIFICATION_ID", 0);
    String apiCall = volatileResources.getString(R.string.url_pull_notification);
    Replace rep = Replace.of((CharSequence) apiCall);
    rep.put("ID", (id > 0 ? "" + id : ""));
    URLHelper.addCommonParameters(rep);
    StringBuilder sb = rep.getResult();
    final String url = sb.toString();

    L.debug(TAG, "showPullNotification url=" + url);

    new AsyncTask<Void, Void, String>() {

      @Override
      protected String doInBackground(Void... params) {
        String error = "";
        Response response = null;
        try {
          response = URLHelper.getResponse(url);
          String body = response.body().string();

          L.debug(TAG, "showPullNotification response=" + body);

          if (body != null && body.length() > 0) {
            JSONObject resultObject = new JSONObject(body);

            // A missing id and the literal text "null" are handled the same way: no dialog and no
            // stored id.
            String messageId = resultObject.optString("id", "null");
            if ("null".equalsIgnoreCase(messageId))
              return error;

            // A non-numeric id throws, the exception is logged, and the result stays empty. The id
            // is stored before the message is read, so a response without "message" advances the
            // id but shows no dialog.
            ReaderPreferenceUtilities.putInt("PULL_NOTIFICATION_ID", Integer.parseInt(messageId));
            error = resultObject.getString("message");
          }
        }
        catch (Exception ex) {
          L.debug(TAG, ex.getMessage() + ", url=" + url, ex);
        }
        finally {
          Utils.closeQuietly(response);
        }
        return error;
      }

      @Override
      protected void onPostExecute(String result) {
        // The dialog is skipped for an empty result or while the activity is shutting down.
        if (result.length() > 0 && !isShuttingDown()) {
          new AlertDialog.Builder(KioskActivity.this)
              .setTitle(R.string.notification_headline)
              .setMessage(result)
              .setPositiveButton(R.string.ok, null).show();
        }
      }

    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Stops the photo pan and pauses this activity's Glide requests, which onResume undoes.
   */
  @Override
  protected void onPause() {
    super.onPause();
    pauseTopPhotoAnimation();
    Glide.with(this).pauseRequests();
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    L.verbose(TAG, "onTrimMemory: " + level);
    Glide.get((Context) this).onTrimMemory(level);
    // At TRIM_MEMORY_MODERATE and the higher levels, the shared article data is dropped as well as
    // Glide's caches.
    if (level >= TRIM_MEMORY_MODERATE)
      ArticleDataHolder.getInstance().clear();
  }

  /**
   * Releases the article data only when the activity is destroyed without saved state and is not
   * finishing.
   */
  @Override
  protected void onDestroy() {
    if (!stateSaved && !isFinishing()) {
      // ensure we release all Article data for next article to be happy
      ArticleDataHolder.getInstance().clear();
    }
    stateSaved = false;
    // Removing the listeners means the pan animator stops calling into the photo view and matrix
    // after destruction.
    if (topPhotoAnimator != null) {
      topPhotoAnimator.removeAllListeners();
      topPhotoAnimator.removeAllUpdateListeners();
    }
    // Same version check as the registration in registerPowerSaveReceiver. Unregistering a
    // receiver that was never registered would throw.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      unregisterReceiver(powerSaveReceiver);
    }
    if (googleApiClient != null && googleApiClient.isConnected()) {
      googleApiClient.disconnect();
    }
    // shutdownNow interrupts the pool threads. The refresh callables check the interrupt flag
    // first and return 0.
    executor.shutdownNow();

    L.debug(TAG, "onDestroy called");
    super.onDestroy();
  }

  /**
   * Runs after onCreate has already adjusted headerOffset for a short header. The saved
   * translation is therefore added to it, not assigned.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if (savedInstanceState != null) {
      topPhotoTranslation = savedInstanceState.getInt("kiosk_top_photo_translation");
      // Uses the same 0.8 parallax factor as scrollHeader.
      topPhotoContainer.setTranslationY(topPhotoTranslation * .8f);
      toolbarTransparent = savedInstanceState.getBoolean("kiosk_header_container_transparent");
      // A header saved with a solid toolbar gets its opaque background and visible title back.
      headerOffset += savedInstanceState.getInt("kiosk_header_container_translation");
      headerContainer.setTranslationY(headerOffset);
      if (!toolbarTransparent) {
        headerContainer.setBackgroundColor(volatileResources.getColor(R.color.theme_primary));
        setToolbarTextVisible(true);
      }
    }
  }

  /**
   * A successful login reopens whatever the login screen was asked for: an issue at a page, or an
   * RSS item found by guid in the returned list. It then checks the demo download. Cancelling the
   * login just hides the spinner.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == RC_OPEN_LOGIN_PICKER) {
      setProgressVisible(true);
      if (resultCode == RESULT_OK) {
        refreshUser();

        if (data != null) {
          ProvisionalItem provisionalItem = (ProvisionalItem) data
              .getSerializableExtra("catalog_id_key");
          String refid = data.getStringExtra("refid");
          // Defaults to page 1 when the extra is absent.
          int pageToOpen = data.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 1);
          boolean reorderArticleToFront = data.getBooleanExtra("extra_reorder_article_to_front", false);

          String rssGuid = data.getStringExtra("extra_rss_guid");
          @SuppressWarnings("unchecked")
          ArrayList<FullRSS> rssList = (ArrayList<FullRSS>) data.getSerializableExtra("extra_rss_list");

          if (provisionalItem != null) {
            openProvisional(provisionalItem, refid, reorderArticleToFront, pageToOpen);
          }
          else if (rssList != null) {
            // Every list entry whose guid equals the requested one is opened.
            for (FullRSS rss : rssList) {
              if (rss.getGuid().equals(rssGuid))
                openRssItem(rss, rssList);
            }

            setProgressVisible(false);
          }
          else {
            setProgressVisible(false);
          }
        }

        // Runs for every successful login result, whatever was reopened.
        downloadDemoIssueIfNeeded();
      }
      else {
        setProgressVisible(false);
      }
    }

    // After settings, the demo check runs only when the user is now logged in.
    if (requestCode == RC_OPEN_SETTINGS) {
      if (resultCode == RESULT_OK) {
        if (User.isLoggedIn()) {
          downloadDemoIssueIfNeeded();
        }
      }
    }

    if (requestCode == RC_CRED_REQUEST) {
      if (resultCode == RESULT_OK) {
        // The data intent is expected on RESULT_OK. The credential returned by the chooser is
        // handled like one from the automatic request.
        Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
        handleCredential(credential);
        downloadDemoIssueIfNeeded();
      }
    }

    // Both RSS request codes call reloadContent on the current fragment. The detail screen's
    // result also calls refreshContent afterwards, in that order.
    if (requestCode == RC_RSS_ITEM || requestCode == RC_RSS_DETAIL) {
      pauseCurrentFragment();
    }

    if (requestCode == RC_RSS_DETAIL) {
      resumeCurrentFragment();
    }

    // The base class sees every result after the kiosk-specific handling.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(0, 0);
  }

  /**
   * Only requests credentials when connectCredentialsClient asked for them, so other connection
   * events of the shared client are ignored. Success stores the credential and checks the demo
   * issue. Failure goes to handleCredentialStatus. The pending flag is cleared in both cases.
   */
  @Override
  public void onConnected(Bundle bundle) {
    super.onConnected(bundle);
    if (credentialRequestPending) {
      CredentialRequest request = new CredentialRequest.Builder()
          .setPasswordLoginSupported(true)
          .setAccountTypes("http://www.kiosk.example")
          .build();

      // The request asks for password credentials of a single account type.
      Auth.CredentialsApi.request(googleApiClient, request).setResultCallback(
          new ResultCallback<CredentialRequestResult>() {
            @Override
            public void onResult(CredentialRequestResult credentialRequestResult) {
              if (credentialRequestResult.getStatus().isSuccess()) {
                Credential credential = credentialRequestResult.getCredential();
                handleCredential(credential);
                downloadDemoIssueIfNeeded();
              }
              else {
                handleCredentialStatus(credentialRequestResult.getStatus());
              }

              credentialRequestPending = false;
            }
          });
    }
  }

  /**
   * The "downloaded" flag is written before the refresh, so this runs at most once. Later loads
   * then skip the demo loader and clear demoItem. Refresh errors are dropped by onErrorComplete.
   */
  protected void downloadDemoIssueIfNeeded() {
    if (kioskConfig.optBoolean("demo_issue", volatileResources.getBoolean(R.bool.demo_issue)) &&
        !ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded")) {
      ReaderPreferenceUtilities.putBoolean("has_demo_catalog_been_downloaded", true);

      refreshKiosk(false).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
          .subscribeOn(io.reactivex.schedulers.Schedulers.io()).onErrorComplete().subscribe();
    }
  }

  /**
   * A credential with both id and password is saved as a login. One with only an id becomes a
   * subscription number when the subscription tab is enabled. The broadcast and refreshUser happen
   * in every case, even when neither branch matched.
   */
  private void handleCredential(Credential credential) {
    if (credential.getId() != null &&
        credential.getId().length() > 0 &&
        credential.getPassword() != null &&
        credential.getPassword().length() > 0) {
      User.saveCredentials(credential.getId(), credential.getPassword());
      User.setLoggedIn(true);
      TrackingUtilities.instance.trackLogin(null, AbstractTracker.LoginMethod.Subscription, true);
    }
    else if (credential.getId() != null &&
        credential.getId().length() > 0 &&
        volatileResources.getBoolean(R.bool.loginbuy_show_subscription_tab)) {
      User.setSubscriptionNumber(credential.getId());
      User.setLoggedIn(true);
      TrackingUtilities.instance.trackLogin(null, AbstractTracker.LoginMethod.Subscription, true);
    }

    // Other components listening on the local broadcast manager learn that the credential lookup
    // finished.
    Intent intent = new Intent("com.velrotor.reader.action.CREDENTIALS_RETRIEVED");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    refreshUser();
  }

  private void handleCredentialStatus(Status status) {
    // Only status code 6 starts a resolution. Its result comes back to onActivityResult under
    // RC_CRED_REQUEST. Any other status is just logged.
    if (status.getStatusCode() == 6) {
      try {
        // Prompt the user to choose a saved credential
        status.startResolutionForResult(this, RC_CRED_REQUEST);
      }
      catch (IntentSender.SendIntentException e) {
        L.error(TAG, "STATUS: Failed to send resolution.", e);
      }
    }
    else {
      L.debug(TAG, "STATUS: Unsuccessful credential request.");
    }
  }

  /**
   * The argument snapshot is taken at this call, so the current field values go into the adapter.
   */
  protected KioskFragmentAdapter createPagerAdapter() {
    return new KioskFragmentPagerAdapter(getSupportFragmentManager(), new KioskFragmentPagerAdapterArguments(), this);
  }

  protected Bundle createTitleFragmentArgs(String[] titles, boolean sectionsUnderCoverCard, int currentPage) {
    Bundle args = new Bundle();
    args.putStringArray(TITLE_KEY, titles);
    args.putBoolean("extra_load_cover_image_on_tab_selection", kioskConfig.optBoolean("load_cover_image_on_tab_selection"));
    args.putBoolean("com.velrotor.areader.sections_under_cover_card", sectionsUnderCoverCard);
    args.putInt("extra_position", currentPage);
    return args;
  }

  /**
   * The archive flag, the demo item and the current position are passed through unchanged.
   */
  protected Bundle createGridFragmentArgs(String[] titles, List<ProvisionalItem> provisionalItems, boolean enableArchive,
                                          ProvisionalItem demoItem, boolean sectionsUnderCoverCard, int currentPage) {
    Bundle args = new Bundle();
    args.putStringArray(KioskActivity.TITLE_KEY, titles);
    args.putSerializable(DEMO_PROVISIONAL, demoItem);
    args.putBoolean(KioskActivity.ENABLE_ARCHIVE_KEY, enableArchive);
    // When "load_cover_image_on_tab_selection" is absent, its value falls back to the kiosk's
    // "grid_layout" flag.
    args.putBoolean("extra_load_cover_image_on_tab_selection", kioskConfig.optBoolean("load_cover_image_on_tab_selection", kioskConfig.optBoolean("grid_layout")));
    args.putBoolean("com.velrotor.areader.sections_under_cover_card", sectionsUnderCoverCard);
    args.putInt("extra_position", currentPage);
    // The list is copied into an ArrayList so it can be stored as Serializable. A null list leaves
    // the key out.
    if (provisionalItems != null) {
      args.putSerializable("com.velrotor.reader.archive_kiosk_fragment_provisional_list",
          new ArrayList<>(provisionalItems));
    }
    return args;
  }

  /**
   * Only the first issue is checked, and only when teaser cards are on and its articles are
   * imported. A positive mask from the update task shows the refresh snackbar. The subscription
   * ends with the activity lifecycle.
   */
  @SuppressLint("CheckResult")
  protected void checkForTeaserUpdates() {
    if (provisionalItems.size() > 0) {
      // Kiosk will start with the first ProvisionalItem in its list
      ProvisionalItem provisionalItem = provisionalItems.get(0);
      if (showTeaserCards && provisionalItem.isArticlesImported()) {
        KioskActivity activity = this;
        // First, check for teaser updates, and also update the catalog data with fresh data
        new UpdateTeasersAndCatalogTask(provisionalItem, teaserRepository)
            .execute()
            .compose(RxLifecycleAndroid.bindActivity(lifecycle()))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(newDataMask -> {
              L.debug(TAG, "Has new data mask is " + String.valueOf(newDataMask));
              if (newDataMask > 0) {
                activity.showNewContentSnackbar(false, Collections.singletonList(newDataMask));
              }
            }, e -> L.error(TAG, "Error while trying to get updates", e));
      }
    }
  }

  protected boolean isFirstProvisionalShown(List<ProvisionalItem> newProvisionals) {
    // The first content page is at index 1 when the region picker occupies page 0.
    Fragment fragment = pagerAdapter.getRegisteredFragment(hasRegions ? 1 : 0);
    if (fragment != null && fragment instanceof IKioskContentFragment) {
      ProvisionalItem fragmentProvisional = ((IKioskContentFragment) fragment).getProvisionalItem();
      // With a missing fragment, a fragment of another type, or an empty new list, the method
      // returns true, meaning no recreation is needed on this ground.
      if (newProvisionals != null && newProvisionals.size() > 0) {
        // only the first provisional is compared
        if (newProvisionals.get(0).getCatalog() != fragmentProvisional.getCatalog()) {
          L.debug(TAG, "First fragment did not have first provisional");
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Emits 8 when the fetched feed differs from the held one: more items than before, or a
   * different first guid. Example: 10 held items starting with guid "a" and 10 fetched starting
   * with "b" emit 8. Nine fetched with the same first guid do not. With RSS turned off the list is
   * cleared and 0 is emitted.
   */
  protected Single<Integer> loadRssItems() {
    KioskActivity activity = this;
    return Single.create((SingleOnSubscribe<Integer>) emitter -> {
      if (activity.hasRssContent()) {
        try {
          FullRSSParser parser = FullRSS.fetchDefaultParser();
          List<FullRSS> newItems = parser.getItems();
          // A shorter list whose first guid is unchanged is not treated as new. rssItems then
          // keeps the old items.
          if ((activity.rssItems.size() < newItems.size()) ||
              ((newItems.size() > 0) && (activity.rssItems.size() > 0) &&
                  !newItems.get(0).getGuid().equals(activity.rssItems.get(0).getGuid()))) {
            L.debug(TAG, "Found new RSS items, was: " + activity.rssItems.size() + ", now: " + newItems.size());
            if (newItems.size() > 0 && activity.rssItems.size() > 0) {
              L.debug(TAG, "Found new RSS items, first item was: " + activity.rssItems.get(0).getGuid() +
                  ", now: " + newItems.get(0).getGuid());
            }
            activity.rssItems = newItems;
            activity.saveRssItems(parser);
            emitter.onSuccess(8);
          }
        }
        catch (IOException e) {
          // The error ends the merged load in loadKioskData, which then shows the network-error
          // dialog.
          L.debug(TAG, "IOException: " + e.getMessage(), e);
          emitter.onError(e);
        }
      }
      else {
        // Clearing the list makes the next adapter snapshot hold no RSS cards.
        activity.rssItems = Collections.emptyList();
        emitter.onSuccess(0);
      }
      emitter.onSuccess(0);
    });
  }

  /**
   * Uses the same three conditions as the merged side loads in loadKioskData, so the task list and
   * the reactive loads stay in step.
   */
  protected void buildRefreshTasks() {
    refreshTasks = new ArrayList<Callable<Integer>>();

    // Video loading defaults to on when a YouTube playlist id resource is set, unless the kiosk's
    // "show_video" says otherwise.
    if (kioskConfig.optBoolean("show_video", !TextUtils.isEmpty(volatileResources.getString(R.string.youtube_playlist_id)))) {
      refreshTasks.add(createYoutubeTask());
    }

    if (volatileResources.getBoolean(R.bool.rss_enabled)) {
      refreshTasks.add(createRssTask());
    }

    // The demo is dropped when it is disabled or was already downloaded. Its loader is only queued
    // when the demo is wanted and no demoItem is held yet.
    if (!kioskConfig.optBoolean("demo_issue", volatileResources.getBoolean(R.bool.demo_issue))
        || ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded", false)) {
      demoItem = null;
    } else if (demoItem == null) {
      refreshTasks.add(createDemoIssueTask());
    }
  }

  /**
   * Callable form of loadRssItems for the executor. It returns 8 for new items and 0 otherwise,
   * and checks the interrupt flag first so shutdownNow makes it return at once.
   */
  protected Callable<Integer> createRssTask() {
    return new Callable<Integer>() {

      @Override
      public Integer call() throws UnsupportedEncodingException {
        if (Thread.currentThread().isInterrupted())
          return 0;
        if (hasRssContent()) {
          try {
            FullRSSParser parser = FullRSS.fetchDefaultParser();
            List<FullRSS> newItems = parser.getItems();
            // Uses the same rule as loadRssItems: more items, or a different first guid.
            if ((rssItems.size() < newItems.size()) ||
                ((newItems.size() > 0) && (rssItems.size() > 0) &&
                    !newItems.get(0).getGuid().equals(rssItems.get(0).getGuid()))) {
              L.debug(TAG, "Found new RSS items, was: " + rssItems.size() + ", now: " + newItems.size());
              if (newItems.size() > 0 && rssItems.size() > 0) {
                L.debug(TAG, "Found new RSS items, first item was: " + rssItems.get(0).getGuid() +
                    ", now: " + newItems.get(0).getGuid());
              }
              rssItems = newItems;
              saveRssItems(parser);
              return 8;
            }
          }
          catch (IOException e) {
            L.debug(TAG, "IOException: " + e.getMessage(), e);
            // The exception is rethrown after logging, so the caller of call() sees the failure.
            throw e;
          }
        }
        else {
          rssItems = Collections.emptyList();
        }
        return 0;
      }
    };
  }

  /**
   * With the "opens link" resource on and a valid URL, the item opens in an external viewer and
   * falls back to the in-app detail screen when no app can handle the link. Otherwise the detail
   * screen opens only for items found in rssItems.
   */
  protected void openRssItem(FullRSS item, ArrayList<FullRSS> items) {
    if (volatileResources.getBoolean(R.bool.rss_cards_in_kiosk_opens_link) && URLHelper.isValidUrl(item.getUrl())) {
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
        TrackingUtilities.instance.trackRSS(item);
        startActivity(intent);
      }
      catch (ActivityNotFoundException ignored) {
        // The fallback still continues with markRead and the fragment refresh below.
        openRssDetail(item, items);
      }

      // Marking read and refreshing the current page happen only in the link branch.
      item.markRead();
      resumeCurrentFragment();
    }
    else {
      // equals() decides membership. An item missing from the current list opens nothing.
      for (int i = 0; i < rssItems.size(); i++) {
        if (rssItems.get(i).equals(item)) {
          openRssDetail(item, items);
          return;
        }
      }
    }
  }

  /**
   * Saves the parsed feed on the thread pool so the caller's thread is not held up. An IOException
   * is logged and not passed on.
   */
  private void saveRssItems(final FullRSSParser parser) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        try {
          if (false) {
            throw (IOException) null;
          }
          FullRSS.saveItems(parser);
        }
        catch (IOException e) {
          L.error(TAG, e.getMessage(), e);
        }
        return null;
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Calls refreshContent on the current page's content fragment. Nothing happens without an
   * adapter or with another fragment type.
   */
  protected void resumeCurrentFragment() {
    if (pagerAdapter != null) {
      int currentPage = viewPager.getCurrentItem();
      Fragment fragment = pagerAdapter.getRegisteredFragment(currentPage);
      if (fragment != null) {
        if (fragment instanceof IKioskContentFragment)
          ((IKioskContentFragment) fragment).refreshContent();
      }
    }
  }

  /**
   * Calls reloadContent on the current page's content fragment, with the same guards as
   * resumeCurrentFragment.
   */
  protected void pauseCurrentFragment() {
    if (pagerAdapter != null) {
      int currentPage = viewPager.getCurrentItem();
      Fragment fragment = pagerAdapter.getRegisteredFragment(currentPage);
      if (fragment != null) {
        if (fragment instanceof IKioskContentFragment)
          ((IKioskContentFragment) fragment).reloadContent();
      }
    }
  }

  /**
   * Returns 4 only when the loaded list is non-empty and either nothing was held or the first
   * video id changed. Example: none held and 5 loaded gives 4. An empty load returns 0 and keeps
   * the old list.
   */
  protected Callable<Integer> createYoutubeTask() {
    return new Callable<Integer>() {

      private YoutubeContentLoader loader;

      {
        // Each callable creates its own loader once, in the instance initializer, and reuses it on
        // later calls.
        loader = new YoutubeContentLoader();
      }

      @Override
      public Integer call() {
        if (Thread.currentThread().isInterrupted())
          return 0;
        ArrayList<YoutubeContentItem> items = loader.loadItems(null);

        if (items.size() > 0 &&
            (youtubeItems.size() == 0 ||
                !items.get(0).getVideoId().equals(youtubeItems.get(0).getVideoId()))) {
          L.debug(TAG, "Found new YouTube items, was: " + youtubeItems.size() + ", now: " + items.size());
          youtubeItems = items;
          return 4;
        }

        return 0;
      }
    };
  }

  /**
   * When no valid region is selected, the picker page and header are shown and the first
   * configured region is stored as the selection. loadKioskData then reads the stored tab with
   * currentPage 0 only as its default.
   */
  protected void resetRegionIfNeeded() {
    JSONObject region = findSelectedRegion();
    if (region == null) {
      currentPage = 0;
      // runOnUiThread runs at once when already on the main thread, and posts otherwise.
      runOnUiThread(this::showHeader);

      JSONArray regions = kioskConfig.optJSONArray("regions");
      if (regions != null && regions.length() > 0) {
        // Storing the first region means findSelectedRegion succeeds on the next call, so the
        // region's titles are used.
        JSONObject firstRegion = regions.optJSONObject(0);
        if (firstRegion != null)
          UserConfig.setRegionId(firstRegion.optInt("id"), kioskConfig.optString("id"));
      }

      // "submit" new push titles
      sendPushTitles();
    }
  }

  /**
   * Animates the header from its current height back to contentTopMargin over 250 ms. Each step
   * goes through setHeaderHeight, so the grid-mode and clamp rules still apply.
   */
  protected void animateToolbarHeight() {
    int startHeight = headerContainer.getHeight();
    int endHeight = contentTopMargin;
    if (startHeight != endHeight) {
      ValueAnimator shrinkToolbarAnimator = ValueAnimator.ofInt(startHeight, endHeight);
      shrinkToolbarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          int height = (int) animation.getAnimatedValue();
          setHeaderHeight(height);
        }
      });
      shrinkToolbarAnimator.setDuration(250);
      shrinkToolbarAnimator.setInterpolator(new DecelerateInterpolator());
      shrinkToolbarAnimator.start();
    }
  }

  /**
   * The null check covers calls made before initViews has found the progress bar.
   */
  @Override
  public void setProgressVisible(boolean visible) {
    if (progressBar != null)
      progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * smoothScrollToCurrentItem reaches refreshKiosk, which inverts it. isRefresh forces an adapter
   * rebuild. showOrHideRegions allows a reset of an invalid region.
   */
  protected void loadKioskData(final boolean smoothScrollToCurrentItem, boolean isRefresh, final boolean showOrHideRegions) {
    // Disposing the previous chain means a slower, older load cannot finish after a newer one and
    // overwrite its state.
    if (loadDisposable != null && !loadDisposable.isDisposed()) {
      loadDisposable.dispose();
    }
    L.debug(TAG, "executeLoadKioskData, smoothScrollToCurrentItem=" + smoothScrollToCurrentItem
        + ", autoRefresh=" + isRefresh + ", refreshRegionContent=" + showOrHideRegions);

    if (hasRegions && showOrHideRegions)
      resetRegionIfNeeded();

    // The stored tab wins. currentPage, as set by the caller or the region reset, is only the
    // default.
    currentPage = UserConfig.getSelectedTab(getKioskId(), currentPage);

    try {
      // A selected region replaces the kiosk titles with the region's titles and sets the toolbar
      // title through the main-thread handler. Any exception here shows the network-error dialog
      // and ends the load.
      JSONObject region = findSelectedRegion();
      if (region != null) {
        titles = JSONHelper.toStringArray(region.optJSONArray("titles"));
        final String title = region.optString("title");
        mHandler.post(() -> KioskActivity.this.setTitle(title));
      }
    }
    catch (Exception e) {
      L.debug(TAG, "IOException: " + e.getMessage(), e);
      showActionDialogResId(R.string.network_error);
      return;
    }

    KioskActivity activity = this;
    // Provisionals are fetched first. The side loads then run merged, each emitting one mask
    // value, and only positive values are collected into a list. The lambdas run on the IO
    // scheduler, which is why refreshKiosk and setupPagerAdapter post their view work themselves.
    loadDisposable = loadProvisionals()
        .compose(bindToLifecycle())
        // Load YouTube and RSS if configured
        .flatMapPublisher(provisions -> {
          // Replaces the held issue list before any side load runs. shouldRecreateAdapter below
          // receives this same list object.
          activity.provisionalItems = provisions.getProvisionalItems();
          if (!activity.provisionalItems.isEmpty()) {
            ProvisionalItem firstIssue = activity.provisionalItems.get(0);

            // Teaser cards are turned on when either of the first two issues has imported
            // articles. This code never turns them off.
            if (activity.kioskConfig.optBoolean("show_teaser_cards", activity.volatileResources.getBoolean(R.bool.use_teaser_cards_in_kiosk))) {
              // Enable teaser cards if the first issue has imported its teasers
              if (firstIssue.isArticlesImported()) {
                activity.showTeaserCards = true;
              }
              else if (activity.provisionalItems.size() > 1 && activity.provisionalItems.get(1).isArticlesImported()) {
                // otherwise enable them if the second issue has imported its teasers
                activity.showTeaserCards = true;
              }
            }
          }
          // An empty Flowable with no side loads configured still completes, and toList then
          // yields an empty list.
          io.reactivex.Flowable<Integer> result = io.reactivex.Flowable.empty();

          if (activity.kioskConfig.optBoolean("show_video",
              !TextUtils.isEmpty(activity.volatileResources.getString(R.string.youtube_playlist_id)))) {
            result = result.mergeWith(activity.loadYoutubeItems());
          }
          if (activity.volatileResources.getBoolean(R.bool.rss_enabled)) {
            result = result.mergeWith(activity.loadRssItems());
          }
          // Same demo rule as buildRefreshTasks. The demo loader always emits 0, so it never adds
          // to the mask.
          if (!activity.kioskConfig.optBoolean("demo_issue", activity.volatileResources.getBoolean(R.bool.demo_issue))
              || ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded",
              false)) {
            activity.demoItem = null;
          } else if (activity.demoItem == null) {
            result = result.mergeWith(activity.loadDemoCatalog());
          }
          return result;
        })
        .filter((Predicate<Integer>) t -> t > 0)
        .toList()
        .flatMapCompletable(list -> {
          // Needs issues or a configured "tabs" entry. Without either, the empty state is shown
          // and the chain completes.
          if ((activity.provisionalItems != null && activity.provisionalItems.size() > 0) || activity.kioskConfig.has("tabs")) {
            // Adds mask 1, meaning "new issue list", so the code below always recreates the
            // adapter for it.
            if (activity.shouldRecreateAdapter(activity.provisionalItems)) {
              list.add(1);
            }
            // Example: no side load changed and the issue list is unchanged, so the list is empty.
            // With an existing adapter nothing is rebuilt and the chain goes on to the "Tomorrow"
            // check.
            if (list.isEmpty() && activity.pagerAdapter != null) {
              // Auto-refresh with no new data
              L.debug(TAG, "No new data");
            }
            else {
              boolean newDate = list.contains(1);

              // Rebuilds when forced, when the issue list changed, or when no adapter exists yet.
              if (isRefresh || newDate || (activity.pagerAdapter == null))
                return activity.refreshKiosk(smoothScrollToCurrentItem);

              // Example: a mask of [4] with an existing adapter and no forced refresh shows the
              // "new video" snackbar instead of rebuilding.
              activity.showNewContentSnackbar(smoothScrollToCurrentItem, list);
            }

            // The first content page's tab title is checked. If it still says the "tomorrow"
            // string while the first issue's publication date equals today, the adapter is rebuilt
            // so the tab label is created again.
            KioskFragment f = activity.pagerAdapter != null ? (KioskFragment) activity.pagerAdapter
                .getRegisteredFragment(activity.hasRegions ? 1 : 0) : null;
            if (f != null && activity.volatileResources.getString(R.string.tomorrow).equals(f.getTitle())
                && DateHelper.getToday().equals(activity.provisionalItems.get(0).getPublicationDate())) {
              L.debug(TAG, "Recreating adapter due to wrong Tomorrow title in tab");
              return activity.refreshKiosk(smoothScrollToCurrentItem);
            }
          } else {
            L.info(TAG, "Unable to load provisionals");
            activity.showEmptyState();
          }
          return io.reactivex.Completable.complete();
        })
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .compose(activity.bindToLifecycle())
        .doFinally(() -> activity.setProgressVisible(false))
        .subscribe(() -> {
          // These follow-ups run on the main thread only after a successful chain. Errors go to
          // the network-error dialog instead. Either way, doFinally hides the progress bar.
          L.debug(TAG, "Done loading kiosk data");
          activity.loadTemplateManifest();
          activity.checkForTeaserUpdates();
          activity.showAutoDeleteSuggestion();
        }, e -> {
          L.error(TAG, "IOException: " + e.getMessage(), e);
          activity.showActionDialogResId(R.string.network_error);
        });
  }

  /**
   * The message reflects the highest-priority mask present: video (4), then article data (2), then
   * RSS (8), then a generic text. Example: [8, 4] shows the video message. The action runs
   * refreshKiosk and drops any errors.
   */
  protected void showNewContentSnackbar(final boolean smoothScrollToCurrentItem, List<Integer> mask) {
    String message = volatileResources.getString(R.string.new_content_available);
    if (mask.contains(4))
      message = volatileResources.getString(R.string.new_video_available);
    else if (mask.contains(2))
      message = volatileResources.getString(R.string.new_article_data_available);
    else if (mask.contains(8))
      message = volatileResources.getString(R.string.new_rss_available);

    Snackbar snackbar = Snackbar.make(findViewById(R.id.main_content), message, -2);
    snackbar.setAction(R.string.refresh,
        view -> refreshKiosk(smoothScrollToCurrentItem).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io()).onErrorComplete().subscribe());

    // The stored reference lets onScrollChanged hide and re-show the snackbar and dismissSnackbar
    // remove it.
    this.snackbar = snackbar;
    this.snackbar.show();
  }

  /**
   * Prepares the shared article data for the first issue on the thread pool. When the issue's
   * catalog is in the database, its data is loaded. Otherwise only the template manifest is read
   * from disk.
   */
  protected void loadTemplateManifest() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        ProvisionalItem firstProvisionalItem = null;
        AbstractCatalogData data = null;
        if (provisionalItems != null && provisionalItems.size() > 0) {
          firstProvisionalItem = provisionalItems.get(0);
          data = DatabaseHelper.getInstance().getCatalog(firstProvisionalItem.getCustomer(), firstProvisionalItem.getCatalog());
        }
        // A missing catalog with no issues leaves the shared holder untouched.
        if (data != null) {
          ArticleDataHolder.getInstance().loadData(
              data.getCustomer(),
              data.getFolderID(),
              data.getCatalog(),
              true,
              1,
              true,
              true,
              true,
              null);
        }
        else if (firstProvisionalItem != null) {
          // The manifest is reloaded only when none is held or the held one belongs to another
          // customer or folder. A missing file is expected and only logged.
          ArticleDataHolder holder = ArticleDataHolder.getInstance();
          // Load from disk if not loaded already
          if (holder.getTemplateManifest() == null ||
              !firstProvisionalItem.getCustomer().equals(holder.getTemplateManifest().getCustomer()) ||
              !Long.toString(firstProvisionalItem.getFolderId()).equals(holder.getTemplateManifest().getFolder())) {
            try {
              holder.setTemplateManifest(TemplateManifest.load(firstProvisionalItem.getCustomer(), Long.toString(firstProvisionalItem.getFolderId())));
              L.debug(TAG, "Loaded template manifest to ArticleDataHolder");
            }
            catch (FileNotFoundException e) {
              L.debug(TAG, "Template manifest file not found");
            }
            catch (IOException e) {
              L.error(TAG, "IOException: " + e.getMessage(), e);
            }
          }
        }
        return null;
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Runs the ad download on the thread pool. A previous task is cancelled without interrupt, so it
   * only stops if it has not yet reached its cancel check.
   */
  protected void downloadAds() {
    if (adDownloadTask != null) {
      adDownloadTask.cancel(false);
    }

    adDownloadTask = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        try {
          if (false) {
            throw (IOException) null;
          }
          // The class lock serialises ad downloads. Cancellation is checked after getting the
          // lock, so a task cancelled while waiting skips the download.
          synchronized (AdUtility.class) {
            if (!isCancelled()) {
              AdUtility.downloadAds(AdUtility.getAdConfig());
            }
          }
        }

        catch (IOException e) {
          L.error(TAG, "Error downloading: " + e.getMessage(), e);
        }

        return null;
      }

    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * The demo callable is the KioskActivityClosure6 class, bound to this activity.
   */
  protected Callable<Integer> createDemoIssueTask() {
    return new KioskActivityClosure6(this);
  }

  /**
   * Keeps currentPage in step with the pager and tells the adapter about each selection. With
   * "save_tab_selection" the tab is persisted, and loadKioskData reads it on later loads.
   */
  protected ViewPager.OnPageChangeListener createPageChangeListener() {
    return new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        currentPage = position;
        pagerAdapter.onPageSelected(position);
        if (kioskConfig.optBoolean("save_tab_selection")) {
          UserConfig.setSelectedTab(position, getKioskId());
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        // Refreshing the adapter only when scrolling is idle avoids updates in the middle of a
        // swipe.
        if (state == ViewPager.SCROLL_STATE_IDLE)
          pagerAdapter.refresh();
      }

      @Override
      public void onPageScrolled(int position, float offset, int offsetPx) {
      }
    };
  }

  /** The archive grid takes the whole screen below the tabs: bring the header back if it was scrolled away. */
  public void onArchiveTabSelected() {
    // The header comes back only when the top photo has been translated by its full height or
    // more.
    showHeaderIfTopPhotoHidden();
  }

  /**
   * Treats a switch to a non-archive tab like a resume of the current content fragment.
   */
  public void onNonArchiveTabSelected() {
    onCurrentFragmentResumed();
  }

  /**
   * Builds the adapter once narration is known. Narration is enabled when the first issue has
   * audio tracks and the resource allows it. An empty issue list builds the adapter at once with
   * narration off.
   */
  public io.reactivex.Completable createPagerAdapterAsync(final boolean smoothScrollToCurrentItem) {
    L.verbose(TAG, "Creating new adapter");
    if (provisionalItems.isEmpty()) {
      KioskActivity activity = this;
      return io.reactivex.Completable.complete().doOnComplete(() -> {
        activity.narrationEnabled = false;
        activity.pagerAdapter = activity.createPagerAdapter();
        activity.setupPagerAdapter(smoothScrollToCurrentItem);
      });
    } else {
      ProvisionalItem provisionalItem = provisionalItems.get(0);
      KioskActivity activity = this;
      return audioRepository.getAudioTracks(provisionalItem.getCustomer(), provisionalItem.getCatalog())
          .doOnNext((Consumer<List<AudioTrack>>) tracks -> {
            // Each emitted track list recomputes the flag, so the last emission wins.
            activity.narrationEnabled = !tracks.isEmpty() && activity.volatileResources.getBoolean(R.bool.enable_narrated_articles);
          })
          .doOnError(t -> {
            activity.narrationEnabled = false;
          })
          // not when cancelled: a load that a newer one cancels (onResume loads again) must not leave its adapter, made
          // from the track list before the teasers came, for the newer load to keep as current
          .doOnTerminate(() -> {
            // Runs after completion or after an error, so an adapter is built even when the track
            // fetch fails. The error still reaches the subscriber afterwards.
            activity.pagerAdapter = activity.createPagerAdapter();
            activity.setupPagerAdapter(smoothScrollToCurrentItem);
          }).ignoreElements();
    }
  }

  /**
   * Posted to the main thread because callers can be on the IO scheduler. A fresh adapter normally
   * drops its saved fragment state and resets the photo translation. Only the first build after a
   * recent restore keeps that state.
   */
  private void setupPagerAdapter(final boolean smoothScrollToCurrentItem) {
    this.runOnUiThread(() -> {
      // scrollHeader(0, 0) sets the photo translation to 0 and puts the header photo back in
      // place.
      if (!keepAdapterState) {
        L.debug(TAG, "Avoid adapter restore");
        // First, reset the adapter to avoid state restore
        pagerAdapter.resetState();
        scrollHeader(0, 0);
      } else {
        L.debug(TAG, "Use adapter restore, due to orientation change");
        // Only the first time (due to orientation change) use default restore options
        keepAdapterState = false;
      }

      // Set new data to view pager
      viewPager.setAdapter(pagerAdapter);
      viewPager.setCurrentItem(currentPage, smoothScrollToCurrentItem);
      // A single page hides the tab strip. getTopOffset then drops the tab-row height from the
      // minimum header height.
      if (pagerAdapter.getCount() > 1) {
        tabLayout.setViewPager(viewPager);
        tabLayout.setTabAdapter(pagerAdapter);
        tabLayout.setOnPageChangeListener(createPageChangeListener());
      } else {
        tabLayout.setVisibility(View.GONE);
      }

      setProgressVisible(false);
    });
  }

  /**
   * Sends the title to the support action bar. Without an action bar the call does nothing.
   */
  @Override
  public void setTitle(CharSequence title) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(title);
    }
  }

  /**
   * Recreation is needed for any non-empty list, except when the same non-empty list object is
   * still held and the adapter either does not exist yet or shows an equal list with the same
   * first issue. An empty list never forces recreation.
   */
  private boolean shouldRecreateAdapter(List<ProvisionalItem> list) {
    if (list.size() > 0) {
      // loadKioskData passes provisionalItems itself, so the reference check holds there. A
      // different list object always recreates.
      if (provisionalItems.size() != 0 && list == provisionalItems) {
        if ((pagerAdapter == null || pagerAdapter.getProvisionalItems().equals(provisionalItems))
            && (pagerAdapter == null || isFirstProvisionalShown(list))) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Tab row (one action-bar height, when tabs are visible), plus toolbar, plus status bar.
   * Example: 168 px bars and a 72 px status bar give 408 with tabs and 240 without.
   */
  public int getTopOffset() {
    return (tabLayout.getVisibility() == View.VISIBLE ? ResourcesUtilities.getActionBarHeight() : 0) + ResourcesUtilities.getActionBarHeight() + statusBarHeight;
  }

  /**
   * Example: a 20000 ms base times an adjustment of 1.5 gives 30000 ms. The cast to int drops any
   * fraction.
   */
  protected int computeTopPhotoAnimationDuration() {
    TypedValue typedValue = new TypedValue();
    volatileResources.getValue(R.dimen.top_photo_animation_duration_adjustment, typedValue, true);
    float duration = volatileResources.getInteger(R.integer.top_photo_animation_duration) * typedValue.getFloat();
    L.verbose(TAG, "Top photo animation duration " + duration);
    return (int) duration;
  }

  /**
   * Product of two float dimension resources. For example, a scale of 1.2 with an adjustment of
   * 1.5 gives 1.8.
   */
  protected float getTopPhotoScale() {
    TypedValue typedValue = new TypedValue();
    volatileResources.getValue(R.dimen.top_photo_scale_adjustment, typedValue, true);
    float scaleAdjustment = typedValue.getFloat();
    volatileResources.getValue(R.dimen.top_photo_scale, typedValue, true);
    float scale = typedValue.getFloat() * scaleAdjustment;
    L.verbose(TAG, "Top photo scaled by " + scale);
    return scale;
  }

  /**
   * Sum of the base and extra Y translation dimensions, in pixels. It is used as the fixed
   * vertical offset in the photo matrix.
   */
  protected float getTopPhotoTranslationY() {
    return volatileResources.getDimension(R.dimen.top_photo_translation_y) + volatileResources.getDimension(R.dimen.top_photo_extra_translation);
  }

  /**
   * Brings the header back to full height at zero offset, then animates the photo translation back
   * to 0 over 250 ms. With translucentToolbar true and a solid toolbar, it also fades the
   * background and the tab titles out.
   */
  public void animateHeaderState(boolean translucentToolbar) {
    animateToolbarHeight();
    resetHeaderOffset();
    // Before animating, a solid toolbar snaps the photo to where it meets the header. An
    // overscroll is limited to the photo height. Example: headerMaxHeight 640 and header height
    // 408 give -232. With a transparent toolbar, -900 becomes -640.
    if (topPhotoTranslation != 0) {
      // in case we have been scrolled off screen, reset topPhotoTranslation to end position at top of screen
      if (!toolbarTransparent) {
        topPhotoTranslation = -(headerMaxHeight - headerContainer.getHeight());
        topPhotoContainer.setTranslationY(topPhotoTranslation * .8f);
      }
      // in case we have been overscrolled, reset topPhotoTranslation to end position at bottom of top photo view
      else if (topPhotoTranslation < -headerMaxHeight) {
        topPhotoTranslation = -headerMaxHeight;
        topPhotoContainer.setTranslationY(topPhotoTranslation * .8f);
      }

      ValueAnimator animator = ValueAnimator.ofInt(topPhotoTranslation, 0);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          topPhotoTranslation = (int) animation.getAnimatedValue();
          topPhotoContainer.setTranslationY(topPhotoTranslation * .8f);
        }
      });
      animator.setDuration(250);
      animator.setInterpolator(new DecelerateInterpolator());
      animator.start();
    }
    if (!toolbarTransparent && translucentToolbar) {
      hideToolbarBackground();
      fadeOutTabTitles();
    }
  }

  // ************************* toolbar and top view show/hide etc *********************************

  public void loadTopPhoto(String topPhotoUrl) {
    // Skips work when the URL is unchanged. With a scrim alpha of 0, no photo is loaded at all.
    // While loading, the old image is cleared and a scaled theme color fills the background.
    if (this.topPhotoUrl == null || !this.topPhotoUrl.equals(topPhotoUrl)) {
      if (ResourcesUtilities.getFloat(R.dimen.top_photo_scrim_alpha) > 0) {
        this.topPhotoUrl = topPhotoUrl;
        L.debug(TAG, "Loading top photo: " + this.topPhotoUrl);
        topPhotoView.setImageDrawable(null);
        topPhotoView.setBackgroundColor(UIHelper.scaleBackgroundColor(volatileResources.getColor(R.color.theme_primary)));
        // The request uses the application context, so it is not tied to this activity's request
        // manager, which onPause and onStop pause and stop.
        Glide.with(Application.getAppContext())
            .load(this.topPhotoUrl)
            .into(new SimpleTarget<Drawable>() {
              @Override
              public void onResourceReady(Drawable bitmap, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                setTopPhotoDrawable(bitmap);
              }
            });
      }
    }
  }

  /**
   * Overridable factory, so a subclass can supply its own grid fragment for the same arguments.
   */
  protected KioskGridFragment createGridFragment(Bundle args) {
    return KioskGridFragment.newInstance(args);
  }

  protected KioskTitleFragment createTitleFragment(Bundle args) {
    return KioskTitleFragment.newInstance(args);
  }

  /**
   * The first drawable sets up the matrix (scale, then the Y offset). The pan starts only on
   * devices with a year class above 2010 that are not in power-save mode, or on any such device
   * before Lollipop. Later drawables reuse the matrix and resume the pan.
   */
  protected void setTopPhotoDrawable(Drawable newDrawable) {
    topPhotoView.setImageDrawable(newDrawable);
    // setImageDrawable must run before this, because alignTopPhotoToRightEdge reads the drawable's
    // size.
    if (topPhotoMatrix == null) {
      topPhotoMatrix = new Matrix();
      topPhotoMatrix.postScale(animateHeaderHeight, animateHeaderHeight);
      topPhotoMatrix.postTranslate(0, topPhotoOffset);
      topPhotoView.setScaleType(ImageView.ScaleType.MATRIX);
      topPhotoView.setImageMatrix(topPhotoMatrix);
      // When this check fails, the matrix stays static and no pan animator is ever created. The
      // pause and resume calls then do nothing.
      if (YearClass.get(Application.getAppContext()) > 2010 &&
          (
              (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !((PowerManager) getSystemService(Context.POWER_SERVICE)).isPowerSaveMode())
                  || (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
          )) {
        pauseTopPhotoAnimation();
        alignTopPhotoToRightEdge();
      }
    }
    else {
      resumeTopPhotoAnimation();
    }

    // fade in colored header
    int themePrimary = UIHelper.scaleBackgroundColor(volatileResources.getColor(R.color.theme_primary));
    // Fades the theme-colored scrim from 0 to the configured alpha over 1 s, for both first and
    // later photos.
    ValueAnimator colorAnimator = ValueAnimator.ofFloat(0, (float) ResourcesUtilities.getFloat(R.dimen.top_photo_scrim_alpha));
    colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        topPhotoView.setColorFilter(UIHelper.createScrimFilter(themePrimary, (float) animation.getAnimatedValue()));
      }
    });
    colorAnimator.setDuration(1000);
    colorAnimator.start();

    if (animateTopPhoto) {
      // expand header height
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          animateTopPhotoHeight();
        }
      }, 300);
    }
  }

  /**
   * Reactive form of the YouTube callable with the same rule: emits 4 when the first video id
   * changed or nothing was held, else 0. The loader call blocks on the subscribing thread, which
   * loadKioskData puts on the IO scheduler.
   */
  protected Single<Integer> loadYoutubeItems() {
    KioskActivity activity = this;
    return Single.create((SingleOnSubscribe<Integer>) emitter -> {
      YoutubeContentLoader contentLoader = new YoutubeContentLoader();
      ArrayList<YoutubeContentItem> newItems = contentLoader.loadItems(null);
      if (newItems.size() > 0 &&
          (activity.youtubeItems.size() == 0 ||
              !newItems.get(0).getVideoId().equals(activity.youtubeItems.get(0).getVideoId()))) {
        L.debug(TAG, "Found new YouTube items, was: " + activity.youtubeItems.size() + ", now: " + newItems.size());
        activity.youtubeItems = newItems;
        emitter.onSuccess(4);
      }
      emitter.onSuccess(0);
    });
  }

  /**
   * Reloads the top photo and recreates the pager adapter.
   */
  protected io.reactivex.Completable refreshKiosk(final boolean smoothScrollToCurrentItem) {
    // A destroyed activity completes at once, without building an adapter. The top photo prefers
    // the static image resource and falls back to the first issue's cover. An
    // IllegalStateException also completes without an adapter.
    if (isDestroyed()) {
      return io.reactivex.Completable.complete();
    }
    try {
      String topPhotoUrl = volatileResources.getString(R.string.top_photo_static_image);
      if (TextUtils.isEmpty(topPhotoUrl) && provisionalItems.size() > 0) {
        topPhotoUrl = provisionalItems.get(0).getCoverImageUrl();
      }
      String finalTopPhotoUrl = topPhotoUrl;
      runOnUiThread(() -> {
        loadTopPhoto(finalTopPhotoUrl);
        dismissSnackbar();
      });

      // The flag is inverted: refreshKiosk(true), as from onCreate, jumps to the page, and false
      // scrolls to it smoothly.
      return createPagerAdapterAsync(!smoothScrollToCurrentItem);
    }
    catch (IllegalStateException e) {
      L.warn(TAG, e.getMessage(), e);
      return io.reactivex.Completable.complete();
    }
  }

  /**
   * Only a snackbar that is on screen is dismissed and forgotten. A hidden one stays referenced,
   * and onScrollChanged can show it again.
   */
  protected void dismissSnackbar() {
    if (snackbar != null && snackbar.isShown()) {
      snackbar.dismiss();
      snackbar = null;
    }
  }

  /**
   * Offscreen pages are kept alive and also report scrolls. Only the fragment whose position
   * equals currentPage moves the header.
   */
  @Override
  public void onScrolled(int i, int oldScrollY, int scrollY) {
    if (i == currentPage) {
      onScrollChanged(oldScrollY, scrollY);
    }
    else {
      L.verbose(TAG, "Ignoring scroll from fragment at position " + i);
    }
  }

  /**
   * The region picker page (0 with regions) never moves the header. Any downward scroll hides the
   * snackbar, and returning to the top shows it again.
   */
  public void onScrollChanged(int oldScrollY, int scrollY) {
    if (!hasRegions || viewPager.getCurrentItem() != 0) {

      if (snackbar != null) {
        if (scrollY > 0)
          snackbar.dismiss();
        else
          snackbar.show();
      }

      scrollHeader(oldScrollY, scrollY);

      updateHeaderOffset(oldScrollY, scrollY);
    }
  }

  /**
   * Uses the previous scroll position and never lets the photo move down. Example: oldScrollY 100
   * gives translation -100, so the container moves -80.
   */
  protected void scrollHeader(int oldScrollY, int scrollY) {
    topPhotoTranslation = -oldScrollY;
    if (topPhotoTranslation > 0)
      topPhotoTranslation = 0;
    topPhotoContainer.setTranslationY(topPhotoTranslation * .8f);
  }

  /**
   * The grid header is fixed at toolbar plus status bar. Other modes clamp to contentTopMargin.
   * Example: a margin of 600 turns a request for 700 into 600. Smaller values pass through.
   */
  protected void setHeaderHeight(int headerHeight) {
    if (headerContainer != null) {
      if (gridLayout)
        headerHeight = ResourcesUtilities.getActionBarHeight() + statusBarHeight;
      else if (headerHeight > contentTopMargin)
        headerHeight = contentTopMargin;
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) headerContainer.getLayoutParams();
      layoutParams.height = headerHeight;
      headerContainer.setLayoutParams(layoutParams);
      L.verbose(TAG, "Header height set to " + headerHeight);
    }
  }

  /**
   * All titles the user selected, joined with commas. This is the value stored under
   * "push_titles".
   */
  protected String getPushTitles() {
    return StringHelper.join(UserConfig.getAllTitles(), ",");
  }

  /**
   * INVISIBLE keeps the title's layout space, so toggling it does not move the other toolbar
   * views.
   */
  public void setToolbarTextVisible(boolean visible) {
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof TextView) {
        toolbar.getChildAt(i).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
      }
    }
  }

  /**
   * One AlphaAnimation is shared by every title view. An animation does not keep its end state by
   * default, so the end listener sets the views invisible to keep them hidden.
   */
  protected void fadeOutTabTitles() {
    if (!Application.isToolbarTitleAlwaysVisible()) {
      Animation animation = new AlphaAnimation(1.0f, 0.0f);
      animation.setDuration(400);
      animation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          setToolbarTextVisible(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
      });
      for (int i = 0; i < toolbar.getChildCount(); i++) {
        if (toolbar.getChildAt(i) instanceof TextView) {
          toolbar.getChildAt(i).startAnimation(animation);
        }
      }
    }
  }

  /**
   * Pans the photo sideways while swiping off the region picker. The shift is (1 - offset) ×
   * screenWidth, a third of that on tablets, and values under 2 px snap to 0. Example: width 1080
   * and offset 0.5 give 540 on a phone and 178.2 on a tablet.
   */
  public void translateTopPhotoForOffset(float offset) {
    if (hasRegions) {
      float snapToDrawerTranslation;
      if (Screen.isTablet())
        snapToDrawerTranslation = (screenWidth - offset * screenWidth) * .33f;
      else
        snapToDrawerTranslation = screenWidth - offset * screenWidth;
      topPhotoContainer.setTranslationX(snapToDrawerTranslation < 2 ? 0 : snapToDrawerTranslation);
    }
  }

  /**
   * Makes the toolbar background solid and animates the header back to offset 0.
   */
  public void showHeader() {
    fadeInToolbarBackground();
    resetHeaderOffset();
  }

  /**
   * Only acts when the photo has been translated by its full height or more, that is, when it is
   * fully out of view.
   */
  public void showHeaderIfTopPhotoHidden() {
    if (topPhotoTranslation <= -headerMaxHeight) {
      showHeader();
    }
  }

  /**
   * Two regimes. While the first item is below the minimum toolbar height, the header follows the
   * content down and the transparent look returns. Once it passes that height, the header is
   * pinned at the minimum height and slides up with further scrolling, clamped between its full
   * height and 0.
   */
  public void updateHeaderOffset(int oldScrollY, int newScrollY) {
    // Example: margin 600 and oldScrollY 100 give 500, which is at least the 408 minimum, so the
    // header becomes 500 high.
    int availableHeight = contentTopMargin - oldScrollY;
    int minimumHeight = getTopOffset();
    if (availableHeight >= minimumHeight) {
      L.verbose(TAG, "First item is still further down than the standard toolbar + tab height");
      if (!toolbarTransparent) {
        hideToolbarBackground();
        fadeOutTabTitles();
        makeStatusBarTranslucent();
        resumeTopPhotoAnimation();
      }
      setHeaderHeight(availableHeight >= minimumHeight ? availableHeight : minimumHeight);
      headerOffset = 0;
    }
    else {
      // The toolbar turns solid only when the space left drops below the tab row plus status bar
      // (240 in the earlier example). Between that and the minimum it stays transparent.
      int firstPaintMinimum = (tabLayout.getVisibility() == View.VISIBLE ? ResourcesUtilities.getActionBarHeight() : 0) + statusBarHeight;
      if (availableHeight < firstPaintMinimum) {
        makeStatusBarOpaque();
        if (toolbarTransparent) {
          if (toolbarAnimator != null && toolbarAnimator.isRunning()) {
            toolbarAnimator.cancel();
          }
          headerContainer.setBackgroundColor(volatileResources.getColor(R.color.theme_primary));
          setToolbarTextVisible(true);
          toolbarTransparent = false;
          pauseTopPhotoAnimation();
        }
      }
      // Shrinking to the minimum height shifts the offset by the size change, but only while space
      // remains, so the visible edge does not jump.
      int startHeight = headerContainer.getHeight();
      if (startHeight != minimumHeight) {
        setHeaderHeight(minimumHeight);
        if (availableHeight > 0) {
          //noinspection SuspiciousNameCombination
          headerOffset -= minimumHeight - startHeight;
        }
      }
      // Example: offset -20 with newScrollY 30 gives -50. A result above 0 becomes 0, and one
      // below -408 (for a 408 px header) becomes -408.
      headerOffset -= newScrollY;
      if (headerOffset > 0) {
        headerOffset = 0;
      }
      if (-headerOffset > headerContainer.getHeight()) {
        headerOffset = -headerContainer.getHeight();
      }
    }
    headerContainer.setTranslationY(headerOffset);
  }

  /**
   * Animates headerOffset back to 0 over 250 ms, writing the translation on every frame so the
   * field and the view stay equal.
   */
  public void resetHeaderOffset() {
    // animate header position offset
    if (headerOffset != 0) {
      ValueAnimator translateHeaderAnimator = ValueAnimator.ofInt(headerOffset, 0);
      translateHeaderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          headerOffset = (int) animation.getAnimatedValue();
          headerContainer.setTranslationY(headerOffset);
        }
      });
      translateHeaderAnimator.setDuration(250);
      translateHeaderAnimator.setInterpolator(new DecelerateInterpolator());
      translateHeaderAnimator.start();
    }
  }

  /**
   * Acts only on a transparent toolbar. A running fade is cancelled first, so the two fades never
   * fight over the alpha. The flag and the title visibility change at once, not when the fade
   * ends.
   */
  public void fadeInToolbarBackground() {
    if (toolbarTransparent) {
      if (toolbarAnimator != null && toolbarAnimator.isRunning()) {
        toolbarAnimator.cancel();
      }
      // The color is set before the alpha is changed, because the alpha applies to the background
      // drawable this call creates.
      headerContainer.setBackgroundColor(volatileResources.getColor(R.color.theme_primary));
      headerContainer.getBackground().setAlpha(0);
      toolbarAnimator = ValueAnimator.ofInt(0, 255);
      toolbarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          int val = (int) animation.getAnimatedValue();
          headerContainer.getBackground().setAlpha(val);
        }
      });
      toolbarAnimator.setDuration(250);
      toolbarAnimator.start();
      toolbarTransparent = false;
      setToolbarTextVisible(true);
    }
  }

  /**
   * Animates the photo container from its current height to headerMaxHeight over 200 ms.
   */
  protected void animateTopPhotoHeight() {
    int startHeight = topPhotoContainer.getHeight();
    int endHeight = headerMaxHeight;
    if (startHeight != endHeight) {
      ValueAnimator expandToolbarAnimator = ValueAnimator.ofInt(startHeight, endHeight);
      expandToolbarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          int height = (int) animation.getAnimatedValue();
          setTopPhotoHeight(height);
        }
      });
      expandToolbarAnimator.setDuration(200);
      expandToolbarAnimator.setInterpolator(new DecelerateInterpolator());
      expandToolbarAnimator.start();
    }
  }

  /**
   * Layout is requested only when the height actually changes, which saves relayouts on animation
   * frames with the same value.
   */
  protected void setTopPhotoHeight(int topPhotoHeight) {
    FrameLayout.LayoutParams topPhotoContainerLayoutParams = (FrameLayout.LayoutParams) topPhotoContainer
        .getLayoutParams();
    if (topPhotoContainerLayoutParams.height != topPhotoHeight) {
      topPhotoContainerLayoutParams.height = topPhotoHeight;
      topPhotoContainer.setLayoutParams(topPhotoContainerLayoutParams);
    }
  }

  /**
   * Always fades from 255, even when a fade-in was interrupted partway. It also turns the status
   * bar translucent.
   */
  protected void hideToolbarBackground() {
    if (toolbarAnimator != null && toolbarAnimator.isRunning()) {
      toolbarAnimator.cancel();
    }

    toolbarAnimator = ValueAnimator.ofInt(255, 0);
    toolbarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int val = (int) animation.getAnimatedValue();
        headerContainer.getBackground().setAlpha(val);
      }
    });
    toolbarAnimator.setDuration(250);
    toolbarAnimator.start();
    toolbarTransparent = true;
    makeStatusBarTranslucent();
  }

  /**
   * Computes how far the scaled photo must move left for its right edge to meet the screen's right
   * edge. Example: left 0, right 1800 and width 1080 give an end X of -720.
   */
  protected void alignTopPhotoToRightEdge() {
    updateTopPhotoRect();
    animateTopPhotoToRightEdgeStart(topPhotoRect.left, topPhotoRect.left - (topPhotoRect.right - Application.getAppResources().getDisplayMetrics().widthPixels));
  }

  /**
   * The pan repeats forever, reversing each time. Each sweep lasts the computed duration.
   */
  private void animateTopPhotoToRightEdgeStart(float startX, float endX) {
    topPhotoAnimator = ValueAnimator.ofFloat(startX, endX);
    topPhotoAnimator.setInterpolator(new LinearInterpolator());
    topPhotoAnimator.addUpdateListener(
        new KioskActivity.TopPhotoAnimatorUpdateListener(topPhotoMatrix, topPhotoView, animateHeaderHeight, topPhotoOffset)
    );
    topPhotoAnimator.setDuration(topPhotoAnimationDuration);
    topPhotoAnimator.setRepeatCount(ValueAnimator.INFINITE);
    topPhotoAnimator.setRepeatMode(ValueAnimator.REVERSE);
    // only animate if system animations are enabled
    if (animationsEnabled && volatileResources.getInteger(R.integer.top_photo_animation_duration) > 0) {
      // With animations off or a duration resource of 0, the animator is created but not started.
      // resumeTopPhotoAnimation checks the same conditions.
      topPhotoAnimator.start();
    }
  }

  /**
   * Maps the drawable's bounds through the current matrix into screen coordinates. It needs both a
   * drawable and topPhotoMatrix.
   */
  private void updateTopPhotoRect() {
    topPhotoRect.set(0, 0, topPhotoView.getDrawable()
        .getIntrinsicWidth(), topPhotoView.getDrawable()
        .getIntrinsicHeight());
    topPhotoMatrix.mapRect(topPhotoRect);
  }

  protected void pauseTopPhotoAnimation() {
    if (topPhotoAnimator != null) {
      // Animator.pause exists only from KitKat on. Older versions cancel instead, and resume then
      // starts again from the beginning.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        topPhotoAnimator.cancel();
      }
      else {
        topPhotoAnimator.pause();
      }
    }
  }

  /**
   * Does nothing without an animator, with animations off, or with a duration resource of 0.
   */
  protected void resumeTopPhotoAnimation() {
    if (topPhotoAnimator != null &&
        animationsEnabled &&
        volatileResources.getInteger(R.integer.top_photo_animation_duration) > 0) {
      // An animator that is not running starts from the beginning. One that is running is resumed
      // on KitKat and later.
      if (!topPhotoAnimator.isRunning()) {
        topPhotoAnimator.start();
      }
      else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          topPhotoAnimator.resume();
        }
      }
    }
  }

  /**
   * Passes the guid and the whole list, so the detail screen can show the item among its siblings.
   * Its result returns under RC_RSS_DETAIL.
   */
  protected void openRssDetail(FullRSS item, ArrayList<FullRSS> rssList) {
    Intent intent = new Intent(this, RssDetailActivity.class);
    intent.putExtra("extra_rss_guid", item.getGuid());
    intent.putExtra("extra_rss_list", rssList);
    startActivityForResult(intent, RC_RSS_DETAIL);
  }

  /**
   * Shown once per trigger: the trigger preference is removed before the dialog appears. Both
   * buttons record that the message was shown, and the positive one opens settings at the
   * auto-delete option.
   */
  protected void showAutoDeleteSuggestion() {
    KioskActivity activity = this;
    // The preference is set elsewhere. This method only reads it and clears it.
    if (ReaderPreferenceUtilities.getBoolean("auto_delete_suggestion_display_message", false)) {
      ReaderPreferenceUtilities.remove("auto_delete_suggestion_display_message");

      AlertDialog dialog = new AlertDialog.Builder(this).create();
      dialog.setTitle(StringHelper.capitalize(
          volatileResources.getFormattedString(
              R.string.warning_on_number_of_downloads_title, volatileResources.getString(R.string.defaultPublicationsTerm))
      ));

      dialog.setCanceledOnTouchOutside(false);

      String defaultPublicationTerm = volatileResources.getString(R.string.defaultPublicationsTerm);

      int number = volatileResources.getInteger(R.integer.auto_delete_suggestion_message_catalog_count);
      dialog.setMessage(volatileResources.getFormattedString(R.string.warning_on_number_of_downloads, number, defaultPublicationTerm,
          defaultPublicationTerm));

      dialog.setButton(DialogInterface.BUTTON_POSITIVE, volatileResources.getString(R.string.show_me).trim(),
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              ReaderPreferenceUtilities.putBoolean("auto_delete_suggestion_message_shown", true);
              Intent intent = new Intent(activity, SettingsActivity.class);
              intent.putExtra("extra_open_auto_delete", true);
              activity.startActivity(intent);
            }
          });

      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, volatileResources.getString(R.string.cancel),
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              ReaderPreferenceUtilities.putBoolean("auto_delete_suggestion_message_shown", true);

            }
          });

      dialog.show();
    }
  }
}
