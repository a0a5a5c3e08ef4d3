package com.velrotor.areader.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrotor.reader.R;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.ui.KioskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppWebActivityTest {

  @Test
  public void theWebLoginStoresTheTokenOfTheRedirectAndOpensTheKiosk() {
    AppWebActivity activity = Robolectric.buildActivity(AppWebActivity.class).setup().get();
    // Runs the work posted to the main looper, so the page load has happened before the URL is
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    WebView web = activity.findViewById(R.id.web_view);
    String page = String.format(activity.getString(R.string.aid_url_authenticate_oauth), "velrotor", User.getDeviceId());
    assertEquals(page, shadowOf(web).getLastLoadedUrl());

    // the page's link "Log in as Ada Reader"
    WebViewClient client = shadowOf(web).getWebViewClient();
    // True means the client handled the URL itself, so the web view will not load it.
    assertTrue(client.shouldOverrideUrlLoading(web, "vlinternal://oauth?client_token=velrotor-demo-token"));
    assertEquals("velrotor-demo-token", ReaderPreferenceUtilities.getString("client_token"));
    // The shadow records the started intent without launching the activity.
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(KioskActivity.class.getName(), next.getComponent().getClassName());

    // "Log out" forgets the token and shows the login page again
    assertTrue(client.shouldOverrideUrlLoading(web, "vlinternal://oauth?logout"));
    // The "" default makes a removed token read as empty.
    assertEquals("", ReaderPreferenceUtilities.getString("client_token", ""));
    assertEquals(page, shadowOf(web).getLastLoadedUrl());
  }
}
