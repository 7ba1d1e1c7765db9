// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), which no registry here
// serves: initializeApp only hands back the one FirebaseApp object. It reads no google-services
// config, keeps no options and talks to no Google service.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
