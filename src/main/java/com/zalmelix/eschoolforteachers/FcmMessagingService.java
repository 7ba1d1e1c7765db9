package com.zalmelix.eschoolforteachers;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Saves an incoming notice's Title, Message and DateTime in the "AppInfo" preferences, where
 * App.onResume and FcmNotification read them, and posts it as a notification whose tap starts App
 * with the same values, so that App opens FcmNotification.
 */
public class FcmMessagingService extends FirebaseMessagingService {
    public static final String CHANNEL_ID = "Notices";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        SharedPreferences.Editor prefsE = getSharedPreferences("AppInfo", MODE_PRIVATE).edit();
        prefsE.putString("NotificationTitle", data.get("Title"));
        prefsE.putString("NotificationMessage", data.get("Message"));
        prefsE.putString("NotificationDateTime", data.get("DateTime"));
        prefsE.commit();

        int iNotification = App.aiNotification.incrementAndGet();
        Intent intent = new Intent(this, App.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Title", data.get("Title"));
        intent.putExtra("Message", data.get("Message"));
        intent.putExtra("DateTime", data.get("DateTime"));
        // The notification id is also the request code, so each notice keeps its own extras
        PendingIntent piNotice = PendingIntent.getActivity(this, iNotification, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManagerCompat objManager = NotificationManagerCompat.from(this);
        // Android 8+ needs a channel; making one that exists changes nothing, so it is made once
        objManager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Notices").build());
        objManager.notify(iNotification, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(data.get("Title"))
                .setContentText(data.get("Message"))
                .setContentIntent(piNotice)
                .setAutoCancel(true)
                .build());
    }
}
