/*
 * Robolectric test of the ad feed. In the kiosk the user picks the South region, and the test then
 * waits until the ads are in the database and their images are in Storage. It checks the stored
 * ads by type and checks that downloading the feed again keeps the same counts. It also checks
 * that a newly started splash screen shows its ad.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.SplashScreenActivity;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.stub.ContentServer;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

  @Before
  public void setUp() throws Exception {
    ContentServer.start();
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
  }

  /**
   * Depth-first search in child order for a TextView whose text equals the string exactly; returns
   * the first match, or null. A view that is not a group skips the child loop.
   */
  static View findText(View view, String text) {
    if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
      return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = findText(((ViewGroup) view).getChildAt(i), text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static List<Ad> ads(AdTypes type) {
    // With a null type, the test expects all three stored ads back.
    return DatabaseHelper.getInstance().getAds(type, null, null, "velrotor", null, null, null, true, false);
  }

  @Test
  public void regionChangeStoresTheAdsFeedWithItsImages() throws Exception {
    KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
    View south = null;
    // Up to 300 rounds, each 100 ms of looper time plus a 20 ms sleep, ending as soon as the label
    // appears.
    for (int i = 0; i < 300 && south == null; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
      south = findText(kiosk.getWindow().getDecorView(), "South");
    }
    // The label may not be clickable itself, so the click goes to the nearest ancestor that has a
    // listener.
    while (!south.hasOnClickListeners()) {
      south = (View) south.getParent();
    }
    south.performClick();
    Storage storage = Storage.getInstance();
    // Waits for the square image and the landscape splash image; the portrait image is only
    // asserted afterwards.
    for (int i = 0; i < 300 && !(storage.fileExists("ads/square.png") && storage.fileExists("ads/splash_landscape.png")); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
    List<Ad> splash = ads(AdTypes.SPLASH);
    assertEquals(1, splash.size());
    assertEquals(2, splash.get(0).getSources().size());
    assertTrue(storage.fileExists("ads/splash_portrait.png"));
    assertTrue(storage.fileExists("ads/splash_landscape.png"));
    List<Ad> square = ads(AdTypes.KIOSK_SQUARE);
    assertEquals(1, square.size());
    assertTrue(square.get(0).getUrl().endsWith("web/help.html"));
    assertTrue(storage.fileExists("ads/square.png"));
    assertEquals(3, ads(null).size());

    // a new download replaces the stored ads and their sources
    AdUtility.downloadAds(AdUtility.getAdConfig());
    assertEquals(3, ads(null).size());
    assertEquals(2, ads(AdTypes.SPLASH).get(0).getSources().size());

    // the next start shows the splash ad
    SplashScreenActivity splashScreen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    assertEquals(View.VISIBLE, splashScreen.findViewById(R.id.splash_ad).getVisibility());
  }
}
