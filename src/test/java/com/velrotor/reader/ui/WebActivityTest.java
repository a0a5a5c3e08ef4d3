package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.stub.ContentServer;

import java.io.InputStream;
import java.time.Duration;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The drawer's web items and a kiosk web card's links, on the content stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
  private String base;

  @Before
  public void setUp() throws Exception {
    base = ContentServer.start();
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
  }

  private static String get(String url) throws Exception {
    try (InputStream in = new URL(url).openStream()) {
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
  }

  /**
   * Searches the view tree depth-first for the WebView described as "Kiosk web card". Each
   * RecyclerView on the way is scrolled to its last item, so cards further down get bound over
   * later polls.
   */
  private static WebView findWebCard(View view) {
    if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
      ((RecyclerView) view).scrollToPosition(((RecyclerView) view).getAdapter().getItemCount() - 1);
    }
    if (view instanceof WebView && "Kiosk web card".contentEquals(view.getContentDescription())) {
      return (WebView) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      WebView found = findWebCard(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Clicks the drawer view with that id and returns the intent it started, or null if none
   * started.
   */
  private static Intent tapDrawerItem(KioskActivity kiosk, int id) {
    kiosk.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(kiosk).getNextStartedActivity();
  }

  @Test
  public void drawerItemsOpenTheirPagesAndWebCardLinksSwitchTabOrOpenPage() throws Exception {
    KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();

    Intent help = tapDrawerItem(kiosk, R.id.nav_drawer_item_help);
    // Help opens as an ACTION_VIEW intent whose data is the server's help page.
    assertEquals(Intent.ACTION_VIEW, help.getAction());
    assertTrue(get(help.getDataString()).contains("Help"));

    Intent crosswords = tapDrawerItem(kiosk, R.id.nav_drawer_item_crosswords);
    assertEquals(CrosswordsWebActivity.class.getName(), crosswords.getComponent().getClassName());
    WebView page = Robolectric.buildActivity(CrosswordsWebActivity.class, crosswords).setup().get().findViewById(R.id.web_view);
    assertEquals(base + "web/crosswords.html", shadowOf(page).getLastLoadedUrl());

    // Info opens its page and keeps a copy for offline use
    Intent info = tapDrawerItem(kiosk, R.id.nav_drawer_item_info);
    assertEquals(base + "info/info.html", info.getDataString());
    String stored = RuntimeEnvironment.getApplication().getString(R.string.local_url_info_html);
    // The copy is written off the main thread, so only a sleep is needed: up to 100 rounds of 50
    // ms, with no looper idling.
    for (int i = 0; i < 100 && !Storage.getInstance().fileExists(stored); i++) {
      Thread.sleep(50);
    }
    // The stored file must match the server's page byte for byte as text.
    assertEquals(get(info.getDataString()), IOUtils.toString(Storage.getInstance().getFile(stored).toURI(), StandardCharsets.UTF_8));

    // the web card of the kiosk: its page is loaded, then its links are the app's
    WebView card = null;
    // The card appears only after the kiosk's content loads. Each of up to 400 rounds advances
    // looper time by 100 ms, sleeps 50 ms and searches again.
    for (int i = 0; i < 400 && card == null; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(50);
      card = findWebCard(kiosk.getWindow().getDecorView());
    }
    assertNotNull(card);
    assertEquals(base + "web/kiosk_card.html", shadowOf(card).getLastLoadedUrl());
    // The shadow WebView records the URL but runs no real load, so the client's onPageFinished is
    // called directly, as after a load.
    shadowOf(card).getWebViewClient().onPageFinished(card, base + "web/kiosk_card.html");
    WebViewClient links = shadowOf(card).getWebViewClient();
    ViewPager tabs = kiosk.findViewById(R.id.kiosk_view_pager);
    // The kiosk must not start on index 6, or the tab switch below could not be seen.
    assertNotEquals(6, tabs.getCurrentItem());
    // gototab=6 switches the kiosk pager to the tab whose title is "Titles".
    links.shouldOverrideUrlLoading(card, "vlinternal://?gototab=6");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Titles", tabs.getAdapter().getPageTitle(tabs.getCurrentItem()));

    // A url and title link opens WebActivity, with the decoded title "Summer festival" in its
    // title extra.
    links.shouldOverrideUrlLoading(card, "vlinternal://?url=" + base + "web/festival.html&title=Summer%20festival");
    Intent web = shadowOf(kiosk).getNextStartedActivity();
    assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
    assertEquals("Summer festival", web.getStringExtra("com.velrotor.reader.title"));
    page = Robolectric.buildActivity(WebActivity.class, web).setup().get().findViewById(R.id.web_view);
    assertEquals(base + "web/festival.html", shadowOf(page).getLastLoadedUrl());

    // a mail link of the page, with no mail app on the device, opens nothing
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@velrotor.example"));
  }
}
