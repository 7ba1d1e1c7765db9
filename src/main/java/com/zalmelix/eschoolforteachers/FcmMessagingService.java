package com.zalmelix.eschoolforteachers;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Saves an incoming notice's Title, Message and DateTime in the "AppInfo" preferences, where
 * App.onResume and FcmNotification read them.
 */
public class FcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        SharedPreferences.Editor prefsE = getSharedPreferences("AppInfo", MODE_PRIVATE).edit();
        prefsE.putString("NotificationTitle", data.get("Title"));
        prefsE.putString("NotificationMessage", data.get("Message"));
        prefsE.putString("NotificationDateTime", data.get("DateTime"));
        prefsE.commit();
    }
}
