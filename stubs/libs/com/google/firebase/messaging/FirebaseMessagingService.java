// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging), which no
// registry here serves: a plain Service whose onMessageReceived subclasses override. Nothing
// delivers messages to it here; a test calls onMessageReceived itself. onBind returns null.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
