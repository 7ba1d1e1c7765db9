/*
 * Shows one homework entry passed in the launching intent: its code, subject, HTML details, up to
 * three pictures and up to three attached files. onCreate fills the layout and stores each picture
 * or file URL in its view's content description. The two click listeners read the URL back from
 * there, so no other per-view state is kept. Picture taps open PictureViewer with that URL. File
 * taps open an already-downloaded copy or queue a download through Common. The download-complete
 * receiver is registered in onResume and removed in onPause, so completions reach it only while
 * the activity is in the foreground.
 */
package com.zalmelix.eschoolforteachers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zalmelix.eschoolforteachers.classes.Homework;

import java.io.File;

public class StudentsHomeworkDetail extends AppCompatActivity {

    /**
     * Reads the file URL that onCreate put in the tapped view's content description. The local
     * name comes from Common.getUrlFileName, so two URLs that yield the same name map to the same
     * file in Common.getDownloadsDir(). If that file exists, its absolute path is passed to
     * Common.openApp. Otherwise the URL goes to Common.addToDownloads, and completion is reported
     * later through brFileDownloaded.
     */
    public View.OnClickListener fileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String sFile = v.getContentDescription().toString();

            String sFileName = Common.getUrlFileName(sFile);
            File objDownloadFile = new File(Common.getDownloadsDir(), sFileName);

            if (objDownloadFile.exists()) {
                Common.openApp(StudentsHomeworkDetail.this, objDownloadFile.getAbsolutePath());
            } else {
                Common.addToDownloads(getApplicationContext(), sFile);
            }
        }
    };

    /**
     * Opens PictureViewer for the tapped image. The URL travels as the "Picture" extra, taken from
     * the content description set in onCreate.
     */
    public View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent objIntent = new Intent(getBaseContext(), PictureViewer.class);

            String sPic = v.getContentDescription().toString();
            objIntent.putExtra("Picture", sPic);
            startActivity(objIntent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.students_homework_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Homework");

        // The launching intent must carry a Homework under the key "Homework". Its code, subject,
        // details, picture and file fields must be non-null, because they are read and
        // equalsIgnoreCase is called on them with no checks.
        Homework objHomework = (Homework) getIntent().getSerializableExtra("Homework");

        TextView tvCode = (TextView) findViewById(R.id.tvCode);
        TextView tvSubject = (TextView) findViewById(R.id.tvSubject);
        TextView tvDetails = (TextView) findViewById(R.id.tvDetails);

        LinearLayout llOnePicture = (LinearLayout) findViewById(R.id.llOnePicture);
        LinearLayout llTwoPicture = (LinearLayout) findViewById(R.id.llTwoPicture);
        LinearLayout llThreePicture = (LinearLayout) findViewById(R.id.llThreePicture);
        ImageView ivOnePicture = (ImageView) findViewById(R.id.ivOnePicture);
        ImageView ivTwoPicture = (ImageView) findViewById(R.id.ivTwoPicture);
        ImageView ivThreePicture = (ImageView) findViewById(R.id.ivThreePicture);

        LinearLayout llFiles = (LinearLayout) findViewById(R.id.llFiles);
        LinearLayout llFile1 = (LinearLayout) findViewById(R.id.llFile1);
        LinearLayout llFile2 = (LinearLayout) findViewById(R.id.llFile2);
        LinearLayout llFile3 = (LinearLayout) findViewById(R.id.llFile3);
        ImageView ivFile1 = (ImageView) findViewById(R.id.ivFile1);
        ImageView ivFile2 = (ImageView) findViewById(R.id.ivFile2);
        ImageView ivFile3 = (ImageView) findViewById(R.id.ivFile3);
        TextView tvFile1 = (TextView) findViewById(R.id.tvFile1);
        TextView tvFile2 = (TextView) findViewById(R.id.tvFile2);
        TextView tvFile3 = (TextView) findViewById(R.id.tvFile3);

        tvCode.setText(objHomework.sCode);
        tvSubject.setText(objHomework.sSubject);
        // sDetails is treated as HTML, so tags in it become styled text instead of showing
        // literally.
        tvDetails.setText(Html.fromHtml(objHomework.sDetails));

        // An empty string marks an unused slot. equalsIgnoreCase("") is true only for "", so each
        // picture row becomes visible only when its own URL is non-empty. Rows left untouched keep
        // the visibility the layout gives them.
        if (!objHomework.sPicture1.equalsIgnoreCase("") || !objHomework.sPicture2.equalsIgnoreCase("") || !objHomework.sPicture3.equalsIgnoreCase("")) {

            if (!objHomework.sPicture1.equalsIgnoreCase("")) {

                llOnePicture.setVisibility(View.VISIBLE);

                ivOnePicture.setContentDescription(objHomework.sPicture1);
                // Glide also requests a thumbnail at 40% of the size and shows
                // R.mipmap.placeholder until an image arrives. The result then cross-fades in.
                GlideApp.with(StudentsHomeworkDetail.this)
                        .load(objHomework.sPicture1)
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivOnePicture);

                // The listener is attached only to filled slots, so this code gives an unused
                // picture view no click handling.
                ivOnePicture.setOnClickListener(pictureClickListener);
            }

            if (!objHomework.sPicture2.equalsIgnoreCase("")) {

                llTwoPicture.setVisibility(View.VISIBLE);

                ivTwoPicture.setContentDescription(objHomework.sPicture2);
                GlideApp.with(StudentsHomeworkDetail.this)
                        .load(objHomework.sPicture2)
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivTwoPicture);

                ivTwoPicture.setOnClickListener(pictureClickListener);
            }

            if (!objHomework.sPicture3.equalsIgnoreCase("")) {

                llThreePicture.setVisibility(View.VISIBLE);

                ivThreePicture.setContentDescription(objHomework.sPicture3);
                GlideApp.with(StudentsHomeworkDetail.this)
                        .load(objHomework.sPicture3)
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivThreePicture);

                ivThreePicture.setOnClickListener(pictureClickListener);
            }
        }

        // The file section is shown when at least one of the three file URLs is non-empty. All six
        // content descriptions are set, even for empty slots. Each row is made visible and
        // clickable only if its own URL is non-empty, so fileClickListener gets no empty URL from
        // these views.
        if (!objHomework.sFile1.equalsIgnoreCase("") || !objHomework.sFile2.equalsIgnoreCase("") || !objHomework.sFile3.equalsIgnoreCase("")) {

            llFiles.setVisibility(View.VISIBLE);

            ivFile1.setContentDescription(objHomework.sFile1);
            ivFile2.setContentDescription(objHomework.sFile2);
            ivFile3.setContentDescription(objHomework.sFile3);
            tvFile1.setContentDescription(objHomework.sFile1);
            tvFile2.setContentDescription(objHomework.sFile2);
            tvFile3.setContentDescription(objHomework.sFile3);

            if (!objHomework.sFile1.equalsIgnoreCase("")) {
                llFile1.setVisibility(View.VISIBLE);

                // The label is Common.getFileNameOnly of the URL's file name. The icon is chosen
                // from Common.getFileExtension of the same name. Comparison ignores case, so an
                // extension returned as "DOCX" picks R.mipmap.doc. An extension that matches no
                // branch leaves ivFile1 with whatever image the layout assigned.
                String sFileName = Common.getUrlFileName(objHomework.sFile1);
                String sFileExt = Common.getFileExtension(sFileName);
                tvFile1.setText(Common.getFileNameOnly(sFileName));

                if (sFileExt.equalsIgnoreCase("pdf")) {

                    ivFile1.setImageResource(R.mipmap.pdf);

                } else if (sFileExt.equalsIgnoreCase("doc") || sFileExt.equalsIgnoreCase("docx")) {

                    ivFile1.setImageResource(R.mipmap.doc);

                } else if (sFileExt.equalsIgnoreCase("xls") || sFileExt.equalsIgnoreCase("xlsx")) {

                    ivFile1.setImageResource(R.mipmap.xls);

                } else if (sFileExt.equalsIgnoreCase("zip") || sFileExt.equalsIgnoreCase("rar")) {

                    ivFile1.setImageResource(R.mipmap.zip);

                } else if (sFileExt.equalsIgnoreCase("ppt") || sFileExt.equalsIgnoreCase("pptx")) {

                    ivFile1.setImageResource(R.mipmap.pdf);

                } else if (sFileExt.equalsIgnoreCase("flv") || sFileExt.equalsIgnoreCase("swf") || sFileExt.equalsIgnoreCase("mpg") ||
                        sFileExt.equalsIgnoreCase("mp4") || sFileExt.equalsIgnoreCase("wmv") || sFileExt.equalsIgnoreCase("3gp")) {

                    ivFile1.setImageResource(R.mipmap.video);

                } else if (sFileExt.equalsIgnoreCase("wav") || sFileExt.equalsIgnoreCase("mp3")) {

                    ivFile1.setImageResource(R.mipmap.audio);
                }

                // Both the icon and the label respond to taps, and each carries the same URL in
                // its content description.
                ivFile1.setOnClickListener(fileClickListener);
                tvFile1.setOnClickListener(fileClickListener);
            }

            // Same steps as the first file, applied to the second slot.
            if (!objHomework.sFile2.equalsIgnoreCase("")) {
                llFile2.setVisibility(View.VISIBLE);

                String sFileName = Common.getUrlFileName(objHomework.sFile2);
                String sFileExt = Common.getFileExtension(sFileName);
                tvFile2.setText(Common.getFileNameOnly(sFileName));

                if (sFileExt.equalsIgnoreCase("pdf")) {

                    ivFile2.setImageResource(R.mipmap.pdf);

                } else if (sFileExt.equalsIgnoreCase("doc") || sFileExt.equalsIgnoreCase("docx")) {

                    ivFile2.setImageResource(R.mipmap.doc);

                } else if (sFileExt.equalsIgnoreCase("xls") || sFileExt.equalsIgnoreCase("xlsx")) {

                    ivFile2.setImageResource(R.mipmap.xls);

                } else if (sFileExt.equalsIgnoreCase("zip") || sFileExt.equalsIgnoreCase("rar")) {

                    ivFile2.setImageResource(R.mipmap.zip);

                } else if (sFileExt.equalsIgnoreCase("ppt") || sFileExt.equalsIgnoreCase("pptx")) {

                    ivFile2.setImageResource(R.mipmap.pdf);

                } else if (sFileExt.equalsIgnoreCase("flv") || sFileExt.equalsIgnoreCase("swf") || sFileExt.equalsIgnoreCase("mpg") ||
                        sFileExt.equalsIgnoreCase("mp4") || sFileExt.equalsIgnoreCase("wmv") || sFileExt.equalsIgnoreCase("3gp")) {

                    ivFile2.setImageResource(R.mipmap.video);

                } else if (sFileExt.equalsIgnoreCase("wav") || sFileExt.equalsIgnoreCase("mp3")) {

                    ivFile2.setImageResource(R.mipmap.audio);
                }

                ivFile2.setOnClickListener(fileClickListener);
                tvFile2.setOnClickListener(fileClickListener);
            }

            // Same steps again for the third slot.
            if (!objHomework.sFile3.equalsIgnoreCase("")) {
                llFile3.setVisibility(View.VISIBLE);

                String sFileName = Common.getUrlFileName(objHomework.sFile3);
                String sFileExt = Common.getFileExtension(sFileName);
                tvFile3.setText(Common.getFileNameOnly(sFileName));

                if (sFileExt.equalsIgnoreCase("pdf")) {

                    ivFile3.setImageResource(R.mipmap.pdf);

                } else if (sFileExt.equalsIgnoreCase("doc") || sFileExt.equalsIgnoreCase("docx")) {

                    ivFile3.setImageResource(R.mipmap.doc);

                } else if (sFileExt.equalsIgnoreCase("xls") || sFileExt.equalsIgnoreCase("xlsx")) {

                    ivFile3.setImageResource(R.mipmap.xls);

                } else if (sFileExt.equalsIgnoreCase("zip") || sFileExt.equalsIgnoreCase("rar")) {

                    ivFile3.setImageResource(R.mipmap.zip);

                } else if (sFileExt.equalsIgnoreCase("ppt") || sFileExt.equalsIgnoreCase("pptx")) {

                    ivFile3.setImageResource(R.mipmap.pdf);

                } else if (sFileExt.equalsIgnoreCase("flv") || sFileExt.equalsIgnoreCase("swf") || sFileExt.equalsIgnoreCase("mpg") ||
                        sFileExt.equalsIgnoreCase("mp4") || sFileExt.equalsIgnoreCase("wmv") || sFileExt.equalsIgnoreCase("3gp")) {

                    ivFile3.setImageResource(R.mipmap.video);

                } else if (sFileExt.equalsIgnoreCase("wav") || sFileExt.equalsIgnoreCase("mp3")) {

                    ivFile3.setImageResource(R.mipmap.audio);
                }

                ivFile3.setOnClickListener(fileClickListener);
                tvFile3.setOnClickListener(fileClickListener);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without inflating anything, so the toolbar gets an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow, enabled in onCreate, behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives DownloadManager completion broadcasts. The download id defaults to -1 when the
     * extra is missing. It is passed, together with this activity and the application context, to
     * Common.downloadCompleted.
     */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            long lDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            Common.downloadCompleted(StudentsHomeworkDetail.this, getApplicationContext(), lDownloadId);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume and paired with unregisterReceiver in onPause, so the
        // receiver is active only between these two callbacks.
        registerReceiver(brFileDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered.
        // The empty catch lets onPause finish either way.
        try {
            unregisterReceiver(brFileDownloaded);
        }
        catch (Exception e) {
        }
    }
}
