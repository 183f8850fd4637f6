/*
 * Turns incoming Firebase Cloud Messaging messages into local notifications that open MainActivity
 * when tapped. onMessageReceived first reads the stored login flag and drops the message while it
 * is false. Otherwise it posts one notification for a data payload, using its message entry, and
 * another for a notification payload's body. showNotification gives each notification a random id,
 * so separate messages stack instead of replacing each other.
 */
package com.mirivik.contractor.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mirivik.contractor.MainActivity;
import com.mirivik.contractor.R;
import com.mirivik.contractor.sync.PrefsUtils;

import java.util.UUID;

import org.json.JSONObject;

public class FirebaseMessageService extends FirebaseMessagingService {

    private void showNotification(String message) {
        // Hashing a random UUID gives a fresh int id on each call, so a new notification rarely
        // collides with an earlier one and does not overwrite it.
        int notifyId = UUID.randomUUID().hashCode();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every notification uses request code 0 and an equal intent, so they all resolve to one
        // PendingIntent that FLAG_UPDATE_CURRENT refreshes in place; CLEAR_TOP closes any
        // activities above an existing MainActivity.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // API 21 and above use the drawable versions of the app and message icons; older releases
        // fall back to the mipmap versions.
        int iconId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_launcher
                : R.mipmap.ic_launcher;
        int messageIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.message
                : R.mipmap.message;
        // setAutoCancel removes the notification when tapped, and DEFAULT_ALL applies the default
        // sound, vibration and lights.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(messageIcon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), iconId))
                .setContentTitle(getString(R.string.app_name)).setContentText(message)
                .setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_ALL).setContentIntent(pIntent);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notifyId, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("Firebase", "From: " + remoteMessage.getFrom());

        // The preference defaults to false, so a device that has never logged in shows nothing;
        // the cast requires the stored value to be a Boolean.
        Boolean isLogin = (Boolean) (PrefsUtils.getPref("user_has_logined", false));
        if (!isLogin) {
            return;
        }

        if (remoteMessage.getData().size() > 0) {
            Log.d("Firebase", "Message data payload: " + remoteMessage.getData());
            // optString returns an empty string when the data map has no message key, so such a
            // payload still posts a notification with empty text.
            String msg = new JSONObject(remoteMessage.getData()).optString("message");
            showNotification(msg);
        }

        // This check is independent of the data branch, so a message carrying both payloads posts
        // two notifications.
        if (remoteMessage.getNotification() != null) {
            Log.d("Firebase", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage.getNotification().getBody());
        }
    }
}
