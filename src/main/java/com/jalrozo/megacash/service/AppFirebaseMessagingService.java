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
import android.support.v4.app.t;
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
        Log.d(TAG, "From: " + remoteMessage.a());


        // Both stay empty when there is no data payload, and they are still passed on as empty
        // extras.
        String  type ="";
        String url = "";
        // Check if message contains a data payload.
        if (remoteMessage.b().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.b());
            // A data payload without "type" is treated as a jackpot update.
            if (remoteMessage.b().get("type") != null) {
                type = remoteMessage.b().get("type");
            } else {
                type ="jackpot_update";
            }

            // Only winner messages carry a URL. When the payload has none, the winners page is
            // used.
            if (type.equalsIgnoreCase("winner")) {
                if (remoteMessage.b().get("url") != null) {
                    url = remoteMessage.b().get("url");
                } else {
                    url = "https://lottery.example/winners/";
                }
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.c() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.c().b());
            showNotification(remoteMessage.c().b(), remoteMessage.c().a(), type, url);
        }
    }

    private void showNotification(String body, String title, String type, String url) {

        // Open notification activity
        Class<?> classToAdd = SplashActivity.class;
        Intent intent = new Intent(this, classToAdd);
        // If a SplashActivity already exists, the activities above it are cleared instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("url", url);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_launcher);

        t.c notificationBuilder =
                new t.c(this, channelId)
                        .a(R.mipmap.ic_launcher)
                        .a(icon)
                        .a(title)
                        .a(new t.b_2()
                                .a(body))
                        .b(ContextCompat.getColor(getApplicationContext(),
                                R.color.colorExtraDarkGreen))
                        .b(body)
                        .a(true)
                        .a(defaultSoundUri)
                        .a(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not create a second one, so this can
            // safely run on every message.
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed ID 0 makes each new notification replace the previous one instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.a());
    }
}
