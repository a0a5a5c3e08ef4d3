/*
 * Holds the app-wide state that the rest of the code reaches through static getters, which return
 * null until onCreate has run. onCreate stores the instance and builds the resources. It then
 * registers a started-activity counter, builds the dependency graph and creates the notification
 * channels. Depending on preferences and resource flags, it also adds the trackers and schedules
 * auto-download. A configuration change rebuilds both resource objects, so any reader that keeps a
 * reference across a rotation holds the old ones. Most feature flags are boolean resources read
 * through AppResources, so a build variant changes them by overriding resources rather than code.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.velrotor.reader.base.AppResources;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.comscore.ComScoreAnalyticsTracker;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.model.network.DownloadJobService;
import com.velrotor.reader.receivers.AutoDownloadReceiver;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.notification.NotificationHelper;
import com.velrotor.reader.utilities.statistic.FirebaseTracker;
import com.velrotor.reader.utilities.statistic.GoogleTagManagerTracker;

/**
 * The application: holds the app-wide Context and resources the rest of the code reaches statically,
 * builds the dependency graph, the notification channels, the trackers and the auto-download schedule.
 */
public class Application extends android.app.Application {
  private static final String TAG = "Application";
  /**
   * Set at the start of onCreate; getInstance, getAppContext, isTv and packageInfo all depend on
   * it.
   */
  private static Application instance;
  private static VolatileResources volatileResources;
  private static AppResources appResources;
  private static String currentScreen;
  /**
   * Raised and lowered by ForegroundCounter; it is only read by isInForeground.
   */
  private static int startedActivities;

  /** LeakCanary's watcher is not part of release builds: watching does nothing. */
  public static class RefWatcher {
    public void watch(Object watchedReference) {
    }
  }

  /**
   * Shared by every getRefWatcher call, whatever Context is passed.
   */
  private static final RefWatcher REF_WATCHER = new RefWatcher();

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    // VolatileResources must exist first, because the AppResources on the next line is built from
    // it.
    volatileResources = new VolatileResources(this);
    appResources = new AppResources(this, volatileResources);
    registerActivityLifecycleCallbacks(new ForegroundCounter());
    // Called for its side effect of building the graph up front, so activities later get the same
    // component.
    AppComponentWrapper.Companion.getComponent(this);
    NotificationHelper.createNotificationChannels();
    // The preference defaults to true, so all three trackers are added unless the user has turned
    // analytics off.
    if (ReaderPreferenceUtilities.getBoolean("com.velrotor.reader.google_analytics_enabled", true)) {
      TrackingUtilities.instance.addTracker(FirebaseTracker.getInstance());
      TrackingUtilities.instance.addTracker(GoogleTagManagerTracker.getInstance());
      TrackingUtilities.instance.addTracker(ComScoreAnalyticsTracker.getInstance());
    }
    // The resource flag gates both schedules: with it false, neither the receiver nor the job is
    // set up.
    if (getBooleanResource(R.bool.auto_download_enable)) {
      AutoDownloadReceiver.scheduleIfEnabled(this);
      // The job is scheduled only on API 21 or later and when the user preference is on. That
      // preference falls back to the auto_download_default_value resource.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ReaderPreferenceUtilities.getBoolean("com.velrotor.reader.use_auto_download", getBooleanResource(R.bool.auto_download_default_value))) {
        DownloadJobService.Companion.scheduleJob(this);
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Goes through the setter, so the static field is replaced before the new AppResources is
    // built from it on the next line.
    setVolatileResources(new VolatileResources(this));
    appResources = new AppResources(this, volatileResources);
  }

  public static Application getInstance() {
    return instance;
  }

  public static Context getAppContext() {
    return instance;
  }

  public static VolatileResources getVolatileResources() {
    return volatileResources;
  }

  public static void setVolatileResources(VolatileResources resources) {
    volatileResources = resources;
  }

  public static AppResources getAppResources() {
    return appResources;
  }

  public static void initialize(AppResources resources) {
    appResources = resources;
  }

  public static boolean isPhone() {
    return appResources.isPhone();
  }

  public static boolean isTv() {
    // A missing UiModeManager counts as not a TV.
    UiModeManager uiModeManager = (UiModeManager) instance.getSystemService(UI_MODE_SERVICE);
    return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
  }

  public static boolean isInForeground() {
    return startedActivities > 0;
  }

  /**
   * On NameNotFoundException this returns an empty PackageInfo, so getVersionName yields "" (its
   * null versionName is mapped) and getVersionCode yields 0.
   */
  private static PackageInfo packageInfo() {
    try {
      return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      L.error(TAG, e.getMessage(), e);
      return new PackageInfo();
    }
  }

  public static String getVersionName() {
    String name = packageInfo().versionName;
    return name != null ? name : "";
  }

  public static String getVersion() {
    return getVersionName();
  }

  @SuppressWarnings("deprecation")
  public static int getVersionCode() {
    return packageInfo().versionCode;
  }

  public static String getAppName() {
    return instance.getString(R.string.app_name);
  }

  public static boolean isPageBased() {
    return appResources.getBoolean(R.bool.page_based);
  }

  public static boolean isArticleBased() {
    return appResources.getBoolean(R.bool.article_based);
  }

  public static boolean isToolbarTitleAlwaysVisible() {
    return appResources.getBoolean(R.bool.toolbar_title_always_visible);
  }

  public static boolean isTopStoryCoverEnabled() {
    return appResources.getBoolean(R.bool.top_story_cover);
  }

  public static boolean isPurchaseTestMode() {
    return appResources.getBoolean(R.bool.purchase_test_mode);
  }

  public static boolean isManageTestMode() {
    return appResources.getBoolean(R.bool.manage_test_mode);
  }

  public static boolean isOpenAccessEnabled() {
    return appResources.getBoolean(R.bool.open_access);
  }

  public static boolean isOnlineReadingEnabled() {
    return appResources.getBoolean(R.bool.online_reading);
  }

  public static boolean isFeatureFlagEnabled() {
    return appResources.getBoolean(R.bool.feature_flag);
  }

  public static boolean isDevelopmentBuild() {
    // Comes from the manifest's debuggable flag, unlike isDebugMode, which reads a resource.
    return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  public static boolean isDebugMode() {
    return appResources.getBoolean(R.bool.debug);
  }

  public static boolean shouldClearWebCache() {
    return appResources.getBoolean(R.bool.clear_web_cache);
  }

  public static void setCurrentScreen(String screen) {
    currentScreen = screen;
  }

  public static RefWatcher getRefWatcher(Context context) {
    return REF_WATCHER;
  }

  public boolean getBooleanResource(int id) {
    return getResources().getBoolean(id);
  }

  public int getResourceInteger(int id) {
    return getResources().getInteger(id);
  }

  public String getFormattedString(int id, Object... args) {
    return getString(id, args);
  }

  /** Counts the started activities: the app is in the foreground while one is started. */
  private static class ForegroundCounter implements ActivityLifecycleCallbacks {
    @Override
    public void onActivityStarted(Activity activity) {
      // The count stays above zero while any activity sits between onStart and onStop. During a
      // handover it stays positive because the next activity starts before the previous one stops.
      startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
      startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
  }
}
