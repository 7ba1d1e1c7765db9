/*
 * Shows one picture, passed in the Picture extra, in a zoomable image view and lets the user save
 * it to the downloads folder. Glide loads the picture with a placeholder and a cross-fade. The
 * download menu appears only for http or https sources. A download first needs write permission
 * and is skipped when a file with the URL's file name already exists. Otherwise it is queued
 * through Common.addToDownloads. A receiver that is registered while the screen is in the
 * foreground passes each completed download id to Common.downloadCompleted.
 */
package com.zalmelix.eschoolforteachers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.File;

public class PictureViewer extends AppCompatActivity {

    public String sPicture;
    public DownloadManager dManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_viewer);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        sPicture = intent.getStringExtra("Picture");

        TouchImageView ivPicture = findViewById(R.id.ivPicture);

        // Glide shows the placeholder until the image loads and then cross-fades to it.
        GlideApp.with(this).load(sPicture).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(ivPicture);

        dManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only on Online resources
        if(sPicture.startsWith("http://") || sPicture.startsWith("https://"))
            getMenuInflater().inflate(R.menu.picture, menu);

        // Returning true shows the menu even when nothing was inflated, which leaves only the Up
        // button for local pictures.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.iDownload) {
            // When write permission has not been granted, the click is not consumed and nothing is
            // downloaded.
            if(!Common.checkWritePermission(PictureViewer.this, PictureViewer.this)) {
                return false;
            } else {

                String fileName = Common.getUrlFileName(sPicture);
                // The target name comes from the URL, so any existing file with that name in the
                // downloads folder blocks a new download.
                File file = new File(Common.getDownloadsDir(),fileName);

                if(file.exists()) {
                    Toast.makeText(this, "This Picture is already Downloaded on Phone", Toast.LENGTH_LONG).show();
                } else {
                    Common.addToDownloads(getApplicationContext(), sPicture);
                }
            }
        } else if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Downloads BroadcastReceiver
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback value when the broadcast carries no download id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Common.downloadCompleted(PictureViewer.this, getApplicationContext(), downloadId);
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws if the receiver is not registered. The exception is
            // ignored so that onPause always completes.
            unregisterReceiver(brFileDownloaded);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered only while the screen is in the foreground, paired with the
        // unregister in onPause.
        registerReceiver(brFileDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
