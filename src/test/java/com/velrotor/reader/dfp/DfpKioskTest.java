/*
 * Checks the kiosk's ad card against the ad loader: a loaded custom-template ad fills the card
 * with its text and tags the ad view SUCCESS, and a failed request hides the card. Both tests open
 * the kiosk with fresh database and storage singletons. They then use awaitAd to scroll the card
 * into view and poll until the ad arrives.
 */
package com.velrotor.reader.dfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.stub.ContentServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DfpKioskTest {

  @Before
  public void setUp() throws Exception {
    ContentServer.start();
    // Reset so each test's kiosk reads a fresh database and storage rather than those of an
    // earlier test.
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
  }

  @Test
  public void kioskShowsTheCustomTemplateAdCard() throws Exception {
    KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
    View adView = awaitAd(kiosk);
    assertEquals("SUCCESS", adView.getTag());
    assertTrue(kiosk.findViewById(R.id.dfp_card).isShown());
    assertEquals("Harbour days: free ferry on Sunday", ((TextView) adView.findViewById(R.id.text)).getText().toString());
  }

  @Test
  public void adCardIsHiddenWhenTheAdFailsToLoad() throws Exception {
    KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
    awaitAd(kiosk);
    // the network goes down; the card is bound again and its ad request fails
    ConnectivityManager connectivity = (ConnectivityManager) kiosk.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, the loader posts its failure straight to the main looper, so the
    // single idle() below runs it.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    RecyclerView list = kiosk.findViewById(R.id.kiosk_content_recycler_view);
    // Rebinding the card's position makes it request an ad again.
    list.getAdapter().notifyItemChanged(list.getChildAdapterPosition(kiosk.findViewById(R.id.dfp_card)));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, kiosk.findViewById(R.id.dfp_card).getVisibility());
  }

  /** Scrolls the first kiosk tab to its ad card until the ad has loaded into it; returns the ad view. */
  private static View awaitAd(KioskActivity kiosk) throws Exception {
    View adView = null;
    // Up to 300 rounds, each moving the main looper clock on by 100 ms and sleeping 20 ms for the
    // loader's thread, until the ad view carries the SUCCESS tag.
    for (int i = 0; i < 300 && (adView == null || !"SUCCESS".equals(adView.getTag())); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
      // the card follows the cover card of the first kiosk tab
      RecyclerView list = kiosk.findViewById(R.id.kiosk_content_recycler_view);
      for (int p = 0; list != null && list.getAdapter() != null && p < list.getAdapter().getItemCount(); p++) {
        // Scrolls to each position of that view type, so the last one is left in view and gets
        // bound.
        if (list.getAdapter().getItemViewType(p) == 19) {
          list.scrollToPosition(p);
        }
      }
      adView = kiosk.findViewById(R.id.dfp_kiosk_view);
    }
    // May be null or untagged when the rounds run out; the callers' assertions then fail.
    return adView;
  }
}
