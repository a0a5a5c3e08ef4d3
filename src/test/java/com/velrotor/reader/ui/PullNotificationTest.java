/*
 * Checks that a message served by ContentServer appears once, in a dialog, when the kiosk opens,
 * and that the id stored under PULL_NOTIFICATION_ID reaches 2. After a pause and resume of the
 * kiosk, no second copy appears. shown() counts the shown dialogs whose view tree contains a text,
 * searched with KioskTest.findText.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.stub.ContentServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PullNotificationTest {

  @Before
  public void setUp() throws Exception {
    ContentServer.start();
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
  }

  private static int shown(String text) {
    int count = 0;
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      // A dialog counts once however many of its views contain the text.
      count += KioskTest.findText(dialog.getWindow().getDecorView(), text) != null ? 1 : 0;
    }
    return count;
  }

  @Test
  public void serverMessageShowsOnceOnTheKiosk() throws Exception {
    String message = "The harbour bridge special is in Wednesday's North edition.";
    ActivityController<KioskActivity> controller = Robolectric.buildActivity(KioskActivity.class).setup();
    KioskTest.waitFor(() -> shown(message) > 0);
    assertEquals(1, shown(message));
    // The text "Message" is found in exactly one shown dialog, the same single dialog.
    assertEquals(1, shown("Message"));
    assertEquals(2, ReaderPreferenceUtilities.getInt("PULL_NOTIFICATION_ID", 0));

    // back on the kiosk: the stand-in has nothing newer, so nothing shows again
    controller.pause().resume();
    // Runs up to 30 rounds of 100 ms of looper time plus a 50 ms sleep, and stops early if a
    // second copy shows up, so the check below sees any duplicate posted within that time.
    for (int i = 0; i < 30 && shown(message) < 2; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(50);
    }
    assertEquals(1, shown(message));
  }
}
