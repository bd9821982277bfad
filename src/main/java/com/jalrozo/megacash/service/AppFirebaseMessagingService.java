/*
 * Turns incoming Firebase Cloud Messaging messages into a notification the user can tap to open
 * the app. onMessageReceived reads a type and an optional url from the data payload. Only if a
 * notification payload is also present does it pass that payload's title and body to
 * showNotification. showNotification builds an intent to SplashActivity carrying type, title, body
 * and url as extras, wraps it in a PendingIntent, and posts it on the default channel.
 */
package com.jalrozo.megacash.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalrozo.megacash.R;
import com.jalrozo.megacash.SplashActivity;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());


        // Both stay empty when the message has no data payload, so the splash screen then gets
        // empty type and url extras.
        String  type ="";
        String url = "";
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            if (remoteMessage.getData().get("type") != null) {
                type = remoteMessage.getData().get("type");
            } else {
                // A data payload without a type is handled as a jackpot update.
                type ="jackpot_update";
            }

            // Compared ignoring case, so type WINNER also gets a url; any other type keeps url
            // empty.
            if (type.equalsIgnoreCase("winner")) {
                if (remoteMessage.getData().get("url") != null) {
                    url = remoteMessage.getData().get("url");
                } else {
                    url = "https://lottery.example/winners/";
                }
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A data-only message posts nothing; the type and url read above are used only
            // together with a notification payload.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle(), type, url);
        }
    }

    private void showNotification(String body, String title, String type, String url) {

        // Open notification activity
        Intent intent = new Intent(this, SplashActivity.class);
        // Clears any activities above an existing SplashActivity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("url", url);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; FLAG_UPDATE_CURRENT gives an
        // unopened earlier one this message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder and the channel created below for Android O and later must use this same id.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_launcher);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(icon)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(body))
                        .setColor(ContextCompat.getColor(getApplicationContext(),
                                R.color.colorExtraDarkGreen))
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel that already exists with the same settings does nothing, so
            // repeating this for each message leaves the channel as it is.
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
