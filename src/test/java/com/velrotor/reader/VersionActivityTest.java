package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.SettingsActivity;
import com.velrotor.stub.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The about screen as Settings opens it: app id, version, device id, the logo's easter egg and the debug page. */
@RunWith(RobolectricTestRunner.class)
public class VersionActivityTest {

  @Test
  public void settingsAppSummaryOpensVersionScreenWithEasterEggAndDebugPage() throws Exception {
    ContentServer.start();
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    ListView list = settings.findViewById(android.R.id.list);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof Preference && "app_summary".equals(((Preference) item).getKey())) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
      }
    }
    Intent open = shadowOf(settings).getNextStartedActivity();
    assertEquals(VersionActivity.class.getName(), open.getComponent().getClassName());

    VersionActivity version = Robolectric.buildActivity(VersionActivity.class, open).setup().get();
    assertEquals("com.velrotor.reader", ((TextView) version.findViewById(R.id.app_id)).getText().toString());
    assertEquals("Version 1.0 (1) 2.19.03.10-1-gc25422c56", ((TextView) version.findViewById(R.id.version)).getText().toString());
    assertEquals(User.getDeviceId(), ((TextView) version.findViewById(R.id.device_id)).getText().toString());

    ((ImageView) version.findViewById(R.id.velrotor_logo)).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Dialog egg = ((DialogFragment) version.getFragmentManager().findFragmentByTag("dialog_velrotor")).getDialog();
    assertNotNull(egg);
    assertTrue(egg.isShowing());

    // the debug page: configuration, trackers and addresses instead of the app info
    VersionActivity debug = Robolectric.buildActivity(VersionActivity.class,
        new Intent(open).putExtra("com.velrotor.reader.debug_show_info", true)).setup().get();
    assertEquals(View.GONE, debug.findViewById(R.id.internal_app_info).getVisibility());
    String html = shadowOf((WebView) debug.findViewById(R.id.webview)).getLastLoadData().data;
    assertTrue(html, html.contains("Tracker classes:</b><br/>") && html.contains("TagManager GoogleAnalytics-365 (UA-000000-1)"));
    assertTrue(html, html.contains(debug.getString(R.string.url_kiosk)));
  }
}
