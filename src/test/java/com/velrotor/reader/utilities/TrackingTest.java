/*
 * Robolectric test that checks the app's tracker list, reads issue 1013 in SpreadActivity, and
 * checks which events reach the Tag Manager data layer. The test counts the pushes before each
 * reading and takes the events as the slice after that count. It then unticks the statistics
 * option in Settings and repeats the reading. openAndRead runs the main looper for a fixed time
 * instead of waiting for a condition.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.comscore.ComScoreAnalyticsTracker;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadXml;
import com.velrotor.reader.ui.SettingsActivity;
import com.velrotor.reader.utilities.statistic.FirebaseTracker;
import com.velrotor.reader.utilities.statistic.GoogleTagManagerTracker;
import com.velrotor.stub.ContentServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The app's trackers get what the user does in the reader; after the opt-out in Settings, nothing. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
  private Catalog catalog;

  @Before
  public void setUp() throws Exception {
    ContentServer.start();
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
    // The tracker helper is reset as well, so no tracker state survives from an earlier test.
    ReflectionHelpers.setStaticField(ApplicationTrackerHelper.class, "instance", null);
    // Loads the issue's articles into the database before the catalog is read back from it.
    new DownloadXml(RuntimeEnvironment.getApplication(), "velrotor", 1013, "lock", -1, false).loadArticles();
    catalog = DatabaseHelper.getInstance().getCatalog("velrotor", 1013);
  }

  /** The events Tag Manager's data layer got since the first from, for publication 1013. */
  private static List<String> events(int from) {
    List<Map<String, Object>> pushes = TagManager.getInstance(RuntimeEnvironment.getApplication()).getDataLayer().getPushes();
    List<String> events = new ArrayList<>();
    // Only pushes with an event key count. A push that also has vl_value_page gets that map's
    // number appended, so event vl_event_page with page number 1 becomes "vl_event_page 1".
    for (Map<String, Object> push : pushes.subList(from, pushes.size())) {
      if (push.get("event") != null) {
        events.add(push.get("event") + (push.containsKey("vl_value_page") ? " " + ((Map<?, ?>) push.get("vl_value_page")).get("number") : ""));
      }
    }
    return events;
  }

  private static int pushCount() {
    return TagManager.getInstance(RuntimeEnvironment.getApplication()).getDataLayer().getPushes().size();
  }

  private ActivityController<SpreadActivity> openAndRead() throws InterruptedException {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpreadActivity.class)
        .putExtra("com.velrotor.reader.catalog", catalog)
        .putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 0);
    ActivityController<SpreadActivity> spread = Robolectric.buildActivity(SpreadActivity.class, intent).setup();
    // 30 rounds of 200 ms looper time, each followed by a 50 ms sleep, give about 6 s of looper
    // time for the reader to send its events.
    for (int i = 0; i < 30; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      Thread.sleep(50);
    }
    return spread;
  }

  @Test
  public void openingAnIssueAndItsPageReachesEveryTrackerUntilTheUserOptsOut() throws Exception {
    List<AbstractTracker> trackers = TrackingUtilities.instance.getTrackers();
    assertTrue(trackers.contains(FirebaseTracker.getInstance()));
    assertTrue(trackers.contains(GoogleTagManagerTracker.getInstance()));
    assertTrue(trackers.contains(ComScoreAnalyticsTracker.getInstance()));

    int before = pushCount();
    ActivityController<SpreadActivity> spread = openAndRead();
    List<String> sent = events(before);
    // The events list is the failure message, so a miss shows what was actually sent.
    assertTrue(sent.toString(), sent.contains("vl_event_app"));
    assertTrue(sent.toString(), sent.contains("vl_event_publication"));
    assertTrue(sent.toString(), sent.contains("vl_event_page 1"));
    // Tearing the first reader down before the opt-out count is taken keeps its later callbacks
    // out of the second slice.
    spread.pause().stop().destroy();

    // the user unticks the statistics in Settings: no tracker is left, and reading sends nothing
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    ListView list = settings.findViewById(android.R.id.list);
    // The position stays -1 unless a row holds the analytics preference; if several rows match,
    // the last one wins.
    int position = -1;
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof android.preference.Preference && "com.velrotor.reader.google_analytics_enabled".equals(((android.preference.Preference) item).getKey())) {
        position = i;
      }
    }
    // The row view comes from the adapter because ListView.performItemClick takes the clicked view
    // together with the position and id.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(ReaderPreferenceUtilities.getBoolean("com.velrotor.reader.google_analytics_enabled", true));
    // This one opt-out empties the whole tracker list, including the Firebase and comScore
    // trackers, not only Tag Manager.
    assertTrue(TrackingUtilities.instance.getTrackers().isEmpty());
    int optedOut = pushCount();
    openAndRead();
    // Pushes without an event key are ignored, so only event-free pushes may follow the opt-out.
    assertEquals(List.of(), events(optedOut));
  }
}
