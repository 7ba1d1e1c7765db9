package com.zalmelix.eschoolforteachers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows a pushed notice: the one in the intent extras (a tapped notice, passed on by App), or else
 * the one that FcmMessagingService saved. The saved notice is then cleared, so App.onResume stops
 * reopening this screen.
 */
public class FcmNotification extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcm_notification);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Notification");

        SharedPreferences preferences = getSharedPreferences("AppInfo", MODE_PRIVATE);
        String sTitle, sMessage, sDateTime;
        if (getIntent().hasExtra("Title") && getIntent().hasExtra("Message")) {
            sTitle = getIntent().getStringExtra("Title");
            sMessage = getIntent().getStringExtra("Message");
            sDateTime = getIntent().getStringExtra("DateTime");
        } else {
            sTitle = preferences.getString("NotificationTitle", "");
            sMessage = preferences.getString("NotificationMessage", "");
            sDateTime = preferences.getString("NotificationDateTime", "");
        }

        ((TextView) findViewById(R.id.tvTitle)).setText(sTitle);
        ((TextView) findViewById(R.id.tvMessage)).setText(sMessage);
        ((TextView) findViewById(R.id.tvDateTime)).setText(sDateTime);

        SharedPreferences.Editor prefsE = preferences.edit();
        prefsE.putString("NotificationTitle", "");
        prefsE.putString("NotificationMessage", "");
        prefsE.putString("NotificationDateTime", "");
        prefsE.commit();
    }
}
