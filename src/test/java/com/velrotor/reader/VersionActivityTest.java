/*
 * Walks the version screen in a single test, from a plain start to the debug page. It checks the
 * app id, version and device id fields, then taps the logo and looks up the dialog fragment it
 * opens by tag. Next it writes a log file and sends three taps to the overlay, which must start a
 * send intent that attaches the file as a FileProvider content URI. Finally it builds a second
 * activity with the debug extra and reads the HTML loaded into its WebView.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.stub.ContentServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The about screen: app id, version, device id, the logo's easter egg, the log mail and the debug page. */
@RunWith(RobolectricTestRunner.class)
public class VersionActivityTest {

  @Test
  public void opensVersionScreenWithEasterEggLogMailAndDebugPage() throws Exception {
    ContentServer.start();
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
    // as Settings' app summary opens it (SettingsFragmentTest taps that)
    Intent open = new Intent(RuntimeEnvironment.getApplication(), VersionActivity.class);
    VersionActivity version = Robolectric.buildActivity(VersionActivity.class, open).setup().get();
    assertEquals("com.velrotor.reader", ((TextView) version.findViewById(R.id.app_id)).getText().toString());
    assertEquals("Version 1.0 (1) 2.19.03.10-1-gc25422c56", ((TextView) version.findViewById(R.id.version)).getText().toString());
    // The screen must show the same value that User.getDeviceId() returns.
    assertEquals(User.getDeviceId(), ((TextView) version.findViewById(R.id.device_id)).getText().toString());

    ((ImageView) version.findViewById(R.id.velrotor_logo)).performClick();
    // Idling runs the posted fragment work, so the dialog fragment can be found by its tag.
    shadowOf(Looper.getMainLooper()).idle();
    Dialog egg = ((DialogFragment) version.getFragmentManager().findFragmentByTag("dialog_velrotor")).getDialog();
    assertNotNull(egg);
    assertTrue(egg.isShowing());

    // three taps mail the log files through the FileProvider
    File log = new File(version.getExternalFilesDir(null), "current.log");
    Files.write(log.toPath(), "log".getBytes(StandardCharsets.UTF_8));
    View overlay = version.findViewById(R.id.internal_overlay);
    for (int i = 0; i < 3; i++) {
      long down = SystemClock.uptimeMillis();
      // Each tap is a down and an up at the same point, 50 ms apart; the 500 ms of looper time
      // after each tap lets its handlers run before the next one.
      overlay.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
      overlay.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
    // The started activity's intent carries the mail intent in EXTRA_INTENT, as a chooser intent
    // does.
    Intent mail = shadowOf(version).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
    assertEquals("support@velrotor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    Uri attached = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
    // The attachment is exposed under the provider's logs path as a content URI, not as a file
    // path.
    assertEquals("content://com.velrotor.reader.fileprovider/logs/current.log", attached.toString());

    // the debug page: configuration, trackers and addresses instead of the app info
    VersionActivity debug = Robolectric.buildActivity(VersionActivity.class,
        new Intent(open).putExtra("com.velrotor.reader.debug_show_info", true)).setup().get();
    // The debug extra hides the app info panel, and the page is checked through the data last
    // loaded into the WebView.
    assertEquals(View.GONE, debug.findViewById(R.id.internal_app_info).getVisibility());
    String html = shadowOf((WebView) debug.findViewById(R.id.webview)).getLastLoadData().data;
    assertTrue(html, html.contains("Tracker classes:</b><br/>") && html.contains("TagManager GoogleAnalytics-365 (UA-000000-1)"));
    assertTrue(html, html.contains(debug.getString(R.string.url_kiosk)));
  }
}
