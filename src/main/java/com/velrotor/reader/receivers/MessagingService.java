/*
 * Receives Firebase messaging callbacks. A new token is stored under CloudMessagingUtilities'
 * preference key and sent to the server. Each incoming message with text becomes a notification;
 * tapping it starts SplashScreenActivity with the title and message as extras.
 */
package com.velrotor.reader.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velrotor.reader.R;
import com.velrotor.reader.SplashScreenActivity;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.utilities.notification.NotificationHelper;

import java.util.Map;

/**
 * Receives push messages: keeps the device's token registered and shows each message as a notification
 * that opens the app, which then shows the message.
 */
public class MessagingService extends FirebaseMessagingService {

  @Override
  public void onNewToken(String token) {
    // The token is stored before it is registered, so getPushToken and later re-registrations see
    // the new value. registerToken blocks on the network, and Firebase runs onNewToken on a worker
    // thread, not the main thread.
    ReaderPreferenceUtilities.putString(CloudMessagingUtilities.PREF_TOKEN, token);
    CloudMessagingUtilities.registerToken(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    RemoteMessage.Notification notification = remoteMessage.getNotification();
    // Data payload keys win over the notification block. For example, a data title "A" with a
    // notification title "B" gives "A".
    String title = data.get("title") != null ? data.get("title") : notification != null ? notification.getTitle() : null;
    String message = data.get("message") != null ? data.get("message") : notification != null ? notification.getBody() : null;
    // A message without text shows nothing. A missing title falls back to the app name.
    if (message == null) {
      return;
    }
    if (title == null) {
      title = getString(R.string.app_name);
    }
    Intent intent = new Intent(this, SplashScreenActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("com.velrotor.reader.push_notification_title", title);
    intent.putExtra("com.velrotor.reader.push_notification_message", message);
    // Request code 0 with FLAG_UPDATE_CURRENT gives every push the same PendingIntent, with its
    // extras replaced by the newest message.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The notification is posted below under the fixed id 1337, so a new push replaces the
    // previous notification instead of adding another.
    NotificationCompat.Builder builder = NotificationHelper.buildNotification(this, R.drawable.ic_stat_logo, title, message, message,
        remoteMessage.getSentTime(), pendingIntent, "push_notification_channel");
    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1337, builder.build());
  }
}
