/*
 * Tests the push-notification flow against ContentServer, whose static pushTokens map records
 * which titles each token is registered for. The first two tests hand MessagingService a token and
 * then read that map after starting the kiosk, changing region, or unticking push in settings. The
 * third feeds it a data message, follows the posted notification's intent through the splash
 * screen to the kiosk, and checks the kiosk's dialog.
 */
package com.velrotor.reader.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.velrotor.reader.R;
import com.velrotor.reader.SplashScreenActivity;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.SettingsActivity;
import com.velrotor.stub.ContentServer;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

  @Before
  public void setUp() throws Exception {
    ContentServer.start();
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
  }

  /**
   * Polls up to 300 times; each round advances the main looper's clock by 100 ms and sleeps 20 ms
   * of real time so background threads can progress, about six seconds at most. It never fails by
   * itself: after the loop, whether or not the condition was met, it idles a further 500 ms so
   * callbacks triggered by the condition run, and the caller's assertions decide.
   */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  /**
   * Depth-first search for the first TextView whose whole text equals the given string, checking
   * the view itself before its children. Returns null when nothing matches.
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

  /**
   * The live map inside ContentServer from token to registered titles, so clearing it changes what
   * the server holds.
   */
  private static Map<String, List<String>> registered() {
    return ReflectionHelpers.getStaticField(ContentServer.class, "pushTokens");
  }

  @Test
  public void tokenRegisteredWithTheRegionsTitlesOnFirstStartAndRegionChange() throws Exception {
    // the messaging service gets its token as the app starts
    Robolectric.buildService(MessagingService.class).create().get().onNewToken("push-token-1");
    // The token is handed over before the kiosk starts, and the wait below covers both the
    // registration and the region list being shown.
    KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
    waitFor(() -> registered().get("push-token-1") != null && findText(kiosk.getWindow().getDecorView(), "South") != null);
    // The token must be registered with exactly these two titles, in this order.
    assertEquals(List.of("velrotor/101", "velrotor/102"), registered().get("push-token-1"));

    View south = findText(kiosk.getWindow().getDecorView(), "South");
    // Walks up from the matched text to the nearest ancestor with a click listener, the view that
    // responds to the region choice.
    while (!south.hasOnClickListeners()) {
      south = (View) south.getParent();
    }
    // the stand-in forgets the token: the region change registers it anew
    registered().clear();
    south.performClick();
    waitFor(() -> registered().get("push-token-1") != null);
    assertEquals(List.of("velrotor/101", "velrotor/102"), registered().get("push-token-1"));
  }

  @Test
  public void turningPushOffInSettingsUnregistersTheToken() throws Exception {
    // With push titles already in the preferences, onNewToken has registered them by the time it
    // returns, so this assertion needs no wait.
    ReaderPreferenceUtilities.putString("push_titles", "velrotor/101");
    Robolectric.buildService(MessagingService.class).create().get().onNewToken("push-token-2");
    assertEquals(List.of("velrotor/101"), registered().get("push-token-2"));

    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // The checkbox is unticked through the fragment's own preference, and the wait below expects
    // the token to disappear from the server as a result.
    PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
    ((CheckBoxPreference) fragment.findPreference("com.velrotor.reader.google_cloud_messaging_enabled")).setChecked(false);
    waitFor(() -> registered().get("push-token-2") == null);
    assertNull(registered().get("push-token-2"));
  }

  @Test
  public void messagePostsNotificationThatShowsItOnTheKiosk() throws Exception {
    MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
    service.onMessageReceived(new RemoteMessage.Builder("velrotor@fcm.googleapis.com")
        .addData("title", "Ferry news").addData("message", "The night ferries sail again.").build());
    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification is looked up by id 1337; the same id is checked to be gone at the end.
    Notification notification = shadowOf(manager).getNotification(1337);
    assertNotNull(notification);
    assertEquals("Ferry news", shadowOf(notification).getContentTitle().toString());

    // Sending the PendingIntent only records the activity start; the splash screen is then built
    // from that exact intent, so its extras carry on.
    notification.contentIntent.send();
    Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
    SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, open).setup().get();
    // A one-element array holds the captured intent because the lambda can only capture
    // effectively final variables.
    Intent[] kioskIntent = new Intent[1];
    waitFor(() -> (kioskIntent[0] = shadowOf(splash).getNextStartedActivity()) != null);
    KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class, kioskIntent[0]).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // (the pull notification's dialog may show as well)
    boolean shown = false;
    // Any one showing dialog has to carry both the message body and its title.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      shown |= dialog.isShowing() && findText(dialog.getWindow().getDecorView(), "The night ferries sail again.") != null
          && findText(dialog.getWindow().getDecorView(), "Ferry news") != null;
    }
    assertTrue(shown);
    // Once the kiosk has shown the message, notification 1337 is no longer posted.
    assertNull(shadowOf(manager).getNotification(1337));
  }
}
