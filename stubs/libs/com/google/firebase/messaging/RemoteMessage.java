// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging), which no registry
// here serves: it only carries a message's data map. The constructor is public so a test can build
// one; it has no notification part, sender, ids or Parcelable support.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = (data != null) ? data : new HashMap<>();
    }

    public Map<String, String> getData() {
        return data;
    }
}
