package com.velrotor.reader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.velrotor.reader.audio.utils.AudioPlayerHelper;
import com.velrotor.reader.base.AppResources;
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem;
import com.velrotor.reader.base.model.ProvisionalRepository;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.AppConfig;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.NetworksUtility;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.core.di.app.AppComponent;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.layout.NavDrawerItemLayout;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.AuthenticationFactory;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.repository.KioskRepository;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ApplicationTrackerHelper;
import com.velrotor.reader.view.HackyViewPager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

/**
 * The base of the app's screens: toolbar, navigation drawer, header bar auto-hide, progress, login state,
 * opening and downloading issues, deep links and the connectivity/tracking hooks.
 */
public abstract class BaseActivity extends BaseKtActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
  /**
   * Request code for the login screen that downloadAndOpen starts when authentication fails.
   */
  private static final String TAG = "BaseActivity";
  public static final int RC_LOGIN = 9001;

  /**
   * Filled in onCreate through getVolatileResources, which also publishes the object to
   * Application.
   */
  public VolatileResources volatileResources;
  public AppResources appResources;
  public boolean headerbarAutoHideEnabled = true;
  /**
   * Read from the loginbuy_show_* boolean resources in onCreate; they say which login/buy tabs
   * this build offers.
   */
  public boolean supportsLogin, supportsSubscriptionNumber, supportsBuy, supportsVoucher;
  public boolean useUpNavigation;
  public GoogleApiClient googleApiClient;
  public KioskRepository kioskRepository;
  public ProvisionalRepository provisionalRepository = ProvisionalRepository.INSTANCE;

  private Toolbar toolbar;
  private DrawerLayout drawerLayout;
  private View headerbar;
  /**
   * The visibility last requested, so showToolbar animates only when it actually changes.
   */
  private boolean toolbarVisible = true;
  private boolean shuttingDown;
  /**
   * Makes sure the launch deep link is followed at most once per activity instance.
   */
  private boolean schemeIntentHandled;
  /**
   * Null until the first onResume. The receiver reports only a change from this value, never the
   * first reading.
   */
  private Boolean lastOnline;
  private DownloadManager downloadManager;
  private AudioPlayerHelper audioPlayerHelper;

  private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean online = NetworksUtility.isNetworkAvailable();
      // The null check comes first because comparing with a primitive unboxes lastOnline. A
      // broadcast that matches the stored value, such as one delivered right after registration,
      // triggers no callback.
      if (lastOnline != null && lastOnline != online) {
        onNetworkStatusChanged(online);
      }
      lastOnline = online;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate, so injected members are already set when super.onCreate restores
    // fragments that may use them.
    injectDependencies();
    super.onCreate(savedInstanceState);
    volatileResources = getVolatileResources();
    appResources = Application.getAppResources();
    supportsLogin = appResources.getBoolean(R.bool.loginbuy_show_login_tab);
    supportsSubscriptionNumber = appResources.getBoolean(R.bool.loginbuy_show_subscription_tab);
    supportsBuy = appResources.getBoolean(R.bool.loginbuy_show_buy_tab);
    supportsVoucher = appResources.getBoolean(R.bool.loginbuy_show_voucher_tab);
    // The component is the app-wide graph that Application built at startup; the repository and
    // audio helper both come from it.
    AppComponent component = AppComponentWrapper.Companion.getComponent(getApplication());
    kioskRepository = component.getKioskRepository();
    audioPlayerHelper = component.getAudioPlayerHelper();
    // The client gets callbacks and the Credentials API here, but nothing in this class calls
    // connect().
    googleApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(Auth.CREDENTIALS_API)
        .build();
  }

  /** Injects the graph's members; subclasses that have some override it. */
  public void injectDependencies() {
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Subclasses may have set these up in onCreate already. Otherwise they are built here, after
    // the content view exists. setupToolbar first sets the back arrow (drawerLayout is still
    // null), and setupNavigationDrawer then swaps in the drawer icon.
    if (toolbar == null) {
      setupToolbar();
    }
    if (drawerLayout == null) {
      setupNavigationDrawer();
    }
    Intent intent = getIntent();
    // A restored instance (non-null state) does not follow the link again, so a rotation cannot
    // reopen the issue.
    if (!schemeIntentHandled && savedInstanceState == null && isSchemeIntent(intent)) {
      schemeIntentHandled = true;
      handleSchemeIntent(intent);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The current state is read before registering, so the connectivity broadcast delivered on
    // registration does not count as a change.
    lastOnline = NetworksUtility.isNetworkAvailable();
    registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    ApplicationTrackerHelper.getInstance().startTracking(getStartingMethod(getIntent()));
    refreshNavigationDrawer();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Paired with the registration in onResume; the receiver is only live while the screen is
    // resumed.
    unregisterReceiver(connectivityReceiver);
    ApplicationTrackerHelper.getInstance().pauseTracking();
  }

  @Override
  protected void onDestroy() {
    // Set before super.onDestroy, so isShuttingDown is already true for code that runs during
    // teardown.
    shuttingDown = true;
    super.onDestroy();
  }

  /** How this screen was started: from a deep link, a push message or by the user. */
  public static AbstractTracker.StartingMethods getStartingMethod(Intent intent) {
    // A deep link takes precedence over a push extra. A null intent falls through to User.
    if (isSchemeIntent(intent)) {
      return AbstractTracker.StartingMethods.DeepLinking;
    }
    if (intent != null && intent.hasExtra("com.velrotor.reader.push_notification_message")) {
      return AbstractTracker.StartingMethods.Push;
    }
    return AbstractTracker.StartingMethods.User;
  }

  static boolean isSchemeIntent(Intent intent) {
    Uri data = intent != null ? intent.getData() : null;
    // A link without a scheme, or one that differs from the app's scheme resource, is not a scheme
    // intent.
    return data != null && Application.getAppResources().getString(R.string.scheme).equals(data.getScheme());
  }

  protected void onNetworkStatusChanged(boolean online) {
  }

  public VolatileResources getVolatileResources() {
    if (volatileResources == null) {
      volatileResources = new VolatileResources(this);
      Application.setVolatileResources(volatileResources);
    }
    return volatileResources;
  }

  // Toolbar and navigation drawer

  public Toolbar getToolbar() {
    // Built on first use if onPostCreate has not run yet. It returns null when the layout has no
    // toolbar_actionbar view.
    if (toolbar == null) {
      setupToolbar();
    }
    return toolbar;
  }

  public Toolbar setupToolbar() {
    toolbar = findViewById(R.id.toolbar_actionbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      applyNavigationIcon();
    }
    return toolbar;
  }

  /** Whether this screen offers the navigation drawer. */
  public boolean isNavigationEnabled() {
    return true;
  }

  protected int getNavigationIconRes() {
    return R.drawable.ic_arrow_back;
  }

  /** The id name of this screen's item in the navigation drawer, highlighted there. */
  protected String getNavigationDrawerItemKey() {
    return null;
  }

  private boolean hasDrawer() {
    // The drawer needs all three: a drawer layout in the view, a screen that enables navigation,
    // and up navigation not requested.
    return drawerLayout != null && isNavigationEnabled() && !useUpNavigation;
  }

  private void applyNavigationIcon() {
    if (toolbar == null) {
      return;
    }
    toolbar.setNavigationIcon(hasDrawer() ? R.drawable.ic_drawer : getNavigationIconRes());
    // The listener checks hasDrawer again at click time, so a later change of useUpNavigation
    // changes what a click does, though not the icon.
    toolbar.setNavigationOnClickListener(v -> {
      if (hasDrawer()) {
        drawerLayout.openDrawer(GravityCompat.START);
      } else {
        onBackPressed();
      }
    });
  }

  public void setupNavigationDrawer() {
    drawerLayout = findViewById(R.id.drawer_layout);
    // Screens without a drawer layout keep their toolbar icon unchanged and attach no item
    // listeners.
    if (drawerLayout == null) {
      return;
    }
    if (toolbar == null) {
      setupToolbar();
    }
    // Applied again because drawerLayout has only just been found, so hasDrawer can now be true.
    applyNavigationIcon();
    ViewGroup items = findViewById(R.id.navdrawer_items_list);
    for (int i = 0; items != null && i < items.getChildCount(); i++) {
      View child = items.getChildAt(i);
      if (child instanceof NavDrawerItemLayout) {
        final NavDrawerItemLayout item = (NavDrawerItemLayout) child;
        item.setOnClickListener(v -> {
          drawerLayout.closeDrawers();
          // A click on the selected item (this screen's own) only closes the drawer.
          if (!v.isSelected()) {
            item.open(BaseActivity.this);
          }
        });
      }
    }
    refreshNavigationDrawer();
  }

  private void refreshNavigationDrawer() {
    ViewGroup items = findViewById(R.id.navdrawer_items_list);
    boolean online = NetworksUtility.isNetworkAvailable();
    // A null key leaves every item unselected.
    String key = getNavigationDrawerItemKey();
    for (int i = 0; items != null && i < items.getChildCount(); i++) {
      View child = items.getChildAt(i);
      if (child instanceof NavDrawerItemLayout) {
        NavDrawerItemLayout item = (NavDrawerItemLayout) child;
        item.setSelected(key != null && key.equals(item.getItemId()));
        // Offline, only the items marked available offline stay enabled. The others are dimmed to
        // 0.4 alpha and ignore clicks.
        item.setEnabled(online || item.isAvailableOffline());
        item.setAlpha(item.isEnabled() ? 1f : .4f);
      }
    }
  }

  // Header bar auto-hide

  public void registerHeaderbar(View headerbar) {
    this.headerbar = headerbar;
  }

  public void registerScrollingView(RecyclerView recyclerView) {
    if (recyclerView == null) {
      return;
    }
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
        // A RecyclerView without an adapter counts as empty, which leaves the header bar as it is.
        updateHeaderbarOnScroll(view.getAdapter() != null ? view.getAdapter().getItemCount() : 0, dy);
      }
    });
  }

  public void updateHeaderbarOnScroll(int totalItems, int dy) {
    // An empty list never hides the header bar. Otherwise dy decides: for example, dy = 12
    // (content moving up) hides it, dy = -5 shows it, and dy = 0 changes nothing.
    if (!headerbarAutoHideEnabled || totalItems == 0) {
      return;
    }
    if (dy > 0) {
      showToolbar(false);
    } else if (dy < 0) {
      showToolbar(true);
    }
  }

  public void showToolbar(boolean visible) {
    if (visible != toolbarVisible) {
      toolbarVisible = visible;
      animateToolbar(visible);
    }
  }

  protected void animateToolbar(boolean shouldBeVisible) {
    View header = headerbar != null ? headerbar : toolbar;
    if (header != null) {
      // A hidden header moves up by its own bottom edge, leaving the screen. For example, a bottom
      // of 168 px gives translationY -168, animated over 300 ms.
      header.animate().translationY(shouldBeVisible ? 0 : -header.getBottom()).setDuration(300).setInterpolator(new DecelerateInterpolator());
    }
  }

  // Progress, messages and blocking

  public void setProgressVisible(boolean visible) {
    // Screens without a progress_bar view ignore this call.
    View progress = findViewById(R.id.progress_bar);
    if (progress != null) {
      progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  public void beginBlockingOperation() {
    // Until endBlockingOperation clears the flag, the window takes no touches, so each begin needs
    // a matching end, including on error paths.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  public void endBlockingOperation() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  public void showMessage(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  public void showError() {
    showMessage(getString(R.string.network_error));
  }

  public void showDownloadError() {
    setProgressVisible(false);
    showMessage(getString(R.string.error_downloading));
  }

  public void showActionDialogResId(int messageResId) {
    new AlertDialog.Builder(this).setMessage(messageResId).setPositiveButton(R.string.ok, null).show();
  }

  // User and login

  public String getCustomerId() {
    return AppConfig.getInstance().getKiosks().getKiosk(getIntent().getStringExtra("extra_nav_drawer_item_id")).optString("id");
  }

  public String getScreenName() {
    return getClass().getSimpleName();
  }

  public void setLoginPending(boolean pending) {
    setProgressVisible(pending);
  }

  /** The login state changed: refresh what shows it. */
  public void refreshUser() {
    refreshNavigationDrawer();
    invalidateOptionsMenu();
  }

  public void signOut() {
    AuthenticationFactory.create().logout();
    User.logout();
    // Only the password is blanked; the stored username is kept.
    User.saveCredentials(User.getUsername(), ""); // access goes with the password, subscription number and voucher
    User.setSubscriptionNumber("");
    User.setVoucherCode("");
    refreshUser();
  }

  @Override
  public void onConnected(Bundle bundle) {
  }

  @Override
  public void onConnectionSuspended(int cause) {
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult result) {
    L.debug(TAG, "Google API client connection failed: " + result.getErrorCode());
  }

  // Audio playback

  public boolean isPlaying() {
    return audioPlayerHelper.isPlaying();
  }

  /** Resumes what is queued; with nothing queued there is nothing to play. */
  public void startPlayback() {
    // With no current track, nothing is queued, so the call does nothing.
    if (audioPlayerHelper.currentTrack() != null) {
      audioPlayerHelper.resume();
    }
  }

  public void stopPlayback() {
    audioPlayerHelper.pause();
  }

  public boolean isShuttingDown() {
    // True once the activity is finishing or has entered onDestroy.
    return shuttingDown || isFinishing();
  }

  // Issues

  public DownloadManager getDownloadManager() {
    // Each activity keeps one DownloadManager, created on first use.
    if (downloadManager == null) {
      downloadManager = new DownloadManager();
    }
    return downloadManager;
  }

  /** Opens the issue (or the article refId in it) when it is stored, otherwise gets it first. */
  public void openProvisional(final ProvisionalItem item, final String refId, final boolean reorderToFront, final int page) {
    // The progress bar stays visible until one of the branches below hides it.
    setProgressVisible(true);
    // The catalog is looked up on an IO thread. A complete stored catalog is opened; a missing or
    // incomplete one, or a failed lookup, goes to showDownloadDialog.
    Single.fromCallable(() -> {
      Catalog catalog = DatabaseHelper.getInstance().getCatalog(item.getCustomer(), item.getCatalog());
      return catalog != null && catalog.isComplete();
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle()).subscribe(complete -> {
      if (complete) {
        openStoredCatalog(item, refId, reorderToFront, page);
      } else {
        showDownloadDialog(item, refId, reorderToFront, page);
      }
    }, throwable -> showDownloadDialog(item, refId, reorderToFront, page));
  }

  /** Gets the issue: asks first on a mobile network, then authenticates, downloads and opens it. */
  public void showDownloadDialog(final ProvisionalItem item, final String refId, final boolean reorderToFront, final int page) {
    // Four cases: offline shows a toast; non-mobile networks, or mobile with downloads allowed,
    // start the download; mobile with the dialog enabled asks first; mobile with the dialog off
    // refuses with a toast.
    if (!NetworksUtility.isNetworkAvailable()) {
      Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
      setProgressVisible(false);
    } else if (NetworksUtility.getNetworkType() != ConnectivityManager.TYPE_MOBILE || ReaderPreferenceUtilities.getBoolean("download_on_mobile_network", false)) {
      downloadAndOpen(item, refId, reorderToFront, page);
    } else if (ReaderPreferenceUtilities.getBoolean("see_mobile_network_dialog", true)) {
      new AlertDialog.Builder(this)
          .setIcon(R.drawable.ic_error_24dp)
          .setTitle(R.string.allow_download_question)
          .setMessage(R.string.warning_download_on_mobile_network)
          .setPositiveButton(R.string.ok, (dialog, which) -> downloadAndOpen(item, refId, reorderToFront, page))
          .setNeutralButton(R.string.always, (dialog, which) -> {
            // "Always" stores the permission, so later calls on a mobile network take the second
            // branch without asking.
            ReaderPreferenceUtilities.putBoolean("download_on_mobile_network", true);
            downloadAndOpen(item, refId, reorderToFront, page);
          })
          .setNegativeButton(R.string.cancel, (dialog, which) -> setProgressVisible(false))
          .show();
    } else {
      Toast.makeText(this, R.string.download_not_start_on_mobile_network, Toast.LENGTH_SHORT).show();
      setProgressVisible(false);
    }
  }

  private void downloadAndOpen(final ProvisionalItem item, final String refId, final boolean reorderToFront, final int page) {
    setProgressVisible(true);
    // Authentication and the download start run on an IO thread and return a code. 1 means ready
    // to open, -1 means no response or an auth error, -2 an IOException and -3 a download that did
    // not start.
    Single.fromCallable(() -> {
      try {
        AuthenticateResponse response = Authenticate.authenticate(item.getCustomer(), item.getCatalog());
        if (response == null || response.getError() != null) {
          return -1;
        }
        return getDownloadManager().startProvisionalDownload(item, false, true) ? 1 : -3;
      } catch (IOException e) {
        L.error(TAG, e.getMessage(), e);
        return -2;
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle()).subscribe(result -> {
      if (result == 1) {
        openStoredCatalog(item, refId, reorderToFront, page);
      } else if (result == -1) {
        setProgressVisible(false);
        Intent login = new Intent(this, LoginBuyActivity.class);
        login.putExtra("catalog_id_key", item);
        login.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", page);
        login.putExtra("extra_reorder_article_to_front", reorderToFront);
        if (refId != null) {
          login.putExtra("refid", refId);
        }
        startActivityForResult(login, RC_LOGIN);
      } else {
        showDownloadError();
      }
    }, throwable -> showDownloadError());
  }

  private void openStoredCatalog(ProvisionalItem item, String refId, boolean reorderToFront, int page) {
    // This lookup runs on the calling thread; both of its callers are on the main thread at this
    // point.
    Catalog catalog = DatabaseHelper.getInstance().getCatalog(item.getCustomer(), item.getCatalog());
    setProgressVisible(false);
    if (catalog == null) {
      showDownloadError();
    } else if (!TextUtils.isEmpty(refId)) {
      Intent intent = new Intent(this, DynamicArticleActivity.class);
      intent.putExtra("extra_customer", item.getCustomer());
      intent.putExtra("extra_catalog_id", item.getCatalog());
      intent.putExtra("extra_type", 1);
      intent.putExtra("extra_article_ref", refId);
      intent.putExtra("extra_reorder_article_to_front", reorderToFront);
      intent.putExtra("tagging_source", "Frontpage");
      startActivity(intent);
    } else {
      SpreadActivity.openForResult(this, catalog, item, page, 1003);
    }
  }

  /** Opens the library; its one caller (the kiosk's L key) passes no issue, so the other parameters are unused. */
  public void openLibrary(Catalog catalog, int page, String refId, SearchResultSet resultSet) {
    startActivity(new Intent(this, LibraryActivity.class));
  }

  // Deep links

  /** Shows kiosk tab index: in this kiosk, or in the kiosk opened for it. */
  public void goToTab(int index) {
    ViewPager pager = findViewById(R.id.kiosk_view_pager);
    // A HackyViewPager is given the index even before its adapter is set. A plain ViewPager
    // scrolls there smoothly.
    if (pager instanceof HackyViewPager) {
      ((HackyViewPager) pager).setCurrentItemWhenAdapterIsNull(index);
    } else if (pager != null) {
      pager.setCurrentItem(index, true);
    } else {
      // Without a pager on this screen, the kiosk is started with a link to the tab, for example
      // "<scheme>://tab/2" for index 2. CLEAR_TOP brings back an existing kiosk rather than
      // stacking a new one.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.scheme) + "://tab/" + index));
      intent.setClassName(this, "com.velrotor.reader.ui.KioskActivity");
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }
  }

  /**
   * Follows a {@code <scheme>://} link: {@code tab/<index>} shows a kiosk tab;
   * {@code issue/<customer>/<catalog>[?page=<n>][&article=<refid>]} opens that issue at the page or article.
   */
  public void handleSchemeIntent(Intent intent) {
    Uri uri = intent.getData();
    // A link with no path segment, such as "<scheme>://tab", is ignored.
    if (uri == null || uri.getPathSegments().isEmpty()) {
      return;
    }
    // The host picks the action and the path carries its arguments.
    // "<scheme>://issue/cust/42?page=3&article=a7" gives first "cust", catalog 42, page 3 and
    // refId "a7". "<scheme>://tab/2" gives goToTab(2).
    String target = uri.getHost();
    String first = uri.getPathSegments().get(0);
    try {
      if ("tab".equals(target)) {
        goToTab(Integer.parseInt(first));
      } else if ("issue".equals(target) && uri.getPathSegments().size() > 1) {
        final int catalog = Integer.parseInt(uri.getPathSegments().get(1));
        String pageParam = uri.getQueryParameter("page");
        // Without a page parameter, the issue opens at page 1.
        final int page = pageParam != null ? Integer.parseInt(pageParam) : 1;
        final String refId = uri.getQueryParameter("article");
        setProgressVisible(true);
        provisionalRepository.getProvisionals(first, catalog).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle()).subscribe(provisional -> {
          if (provisional.getProvisionalItems().isEmpty()) {
            setProgressVisible(false);
            showMessage(getString(R.string.publication_not_found, first + "/" + catalog));
          } else {
            // Only the first provisional item is opened. The article is moved to the front only
            // when the link names one.
            openProvisional(provisional.getProvisionalItems().get(0), refId, refId != null, page);
          }
        }, throwable -> {
          setProgressVisible(false);
          showError();
        });
      }
    } catch (NumberFormatException e) {
      L.error(TAG, "Bad link " + uri, e);
    }
  }
}
