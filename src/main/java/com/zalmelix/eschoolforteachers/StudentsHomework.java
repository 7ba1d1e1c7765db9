/*
 * Shows the homework posted for one school section, and optionally one subject, on the current
 * day, and lets the signed-in teacher add, edit and delete their own entries. onCreate takes the
 * selection from saved state or the intent, writes the day into tvDate's content description and
 * starts LoadHomeworkTask, which posts it to homework.php and rebuilds HomeworkAdapter from the
 * JSON reply. The adapter binds text, up to three pictures and up to three files per row, and
 * sends taps to the viewer, detail, download or entry screens. Delete goes through a confirmation
 * dialog to DeleteHomeworkTask, which removes the row at the index the server returns. Both tasks
 * share the activity's snackbar and adapter, and an item with id 0 stands for the empty list.
 */
package com.zalmelix.eschoolforteachers;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.eschoolforteachers.classes.Homework;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the school, class, section and subject selection as both ids and display names. These come
 * from saved state or the launching intent and are passed unchanged to the entry screen for add
 * and edit.
 */
public class StudentsHomework extends AppCompatActivity {

    /**
     * iSubject 0 means no single subject is selected. That case switches the heading in onCreate
     * and adds an extra rule for the add button in LoadHomeworkTask.
     */
    public int iSchool, iClass, iSection, iSubject;
    /**
     * sSubjects is kept as a JSON array string. This class only checks whether it parses to an
     * empty array.
     */
    public String sSchool, sClass, sSection, sSubjects, sSubject;
    public SwipeRefreshLayout srLayout;
    /**
     * Each task's constructor replaces this, so the most recently created task owns the snackbar
     * that both tasks' result handlers write to.
     */
    public Snackbar objSnackbar;
    public RecyclerView rvHomework;
    public HomeworkAdapter objAdapter;

    /**
     * Fetches the homework list for the date held in tvDate and rebuilds the adapter from it. It
     * is created and executed on the UI thread from onCreate, pull-to-refresh and a successful
     * entry result.
     */
    public class LoadHomeworkTask extends AsyncTask<Void, Void, String> {
        public boolean showProgress;
        public ProgressBox progressBox;
        public String date;

        /**
         * showProgress false is used for swipe refresh, where the SwipeRefreshLayout spinner
         * already shows progress. The snackbar is built here but shown only on error.
         */
        public LoadHomeworkTask(boolean showProgress) {
            this.showProgress = showProgress;
            this.progressBox = ProgressBox.setup(StudentsHomework.this);

            objSnackbar = Snackbar.make(findViewById(R.id.rlContents), "Refreshing ...", Snackbar.LENGTH_LONG);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            // snackbar_text is the Material library's id for the message view. Its colour is set
            // here so the white text stays readable on the dark custom background.
            TextView tv = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The date is read in onPreExecute on the UI thread, not in doInBackground, because
            // views must not be touched off the main thread. tvDate's content description holds
            // the yyyy-MM-dd form set in onCreate.
            if(showProgress) progressBox.show();
            // Read the selected date
            date = ((TextView) findViewById(R.id.tvDate)).getContentDescription().toString();
        }

        @Override
        public String doInBackground(Void... unused) {
            // Runs off the UI thread and only reads fields that were fixed before execute. The
            // Class key carries iSection, not iClass, and Subject is 0 when no single subject is
            // selected.
            ContentValues postData = new ContentValues();
            postData.put("AccountId", App.sAccountId);
            postData.put("School", iSchool);
            postData.put("Class", iSection);
            postData.put("Subject", iSubject);
            postData.put("Date", date);
            // The string from API.POST is passed unchanged to onPostExecute.
            return(API.POST("homework.php", postData));
        }

        @Override
        public void onPostExecute(String response) {
            try {
                // Any parse failure, any missing key, or a response that is not a JSON object
                // falls through to the catch below, which shows the generic error.
                JSONObject data = new JSONObject(response); //  parsing the JSON data
                if (data.getString("Status").equalsIgnoreCase("OK")) {
                    // The list is cleared only on OK, so on an error status the previously shown
                    // items stay on screen.
                    objAdapter.clear();
                    JSONArray jaHomework = data.getJSONArray("Homework");
                    for (int i = 0; i < jaHomework.length(); i++) {
                        // Inside this loop iSubject and sSubject are locals that shadow the
                        // activity fields. They only feed the Homework built below.
                        int iHomework = jaHomework.getJSONObject(i).getInt("Id");
                        int iSubject = jaHomework.getJSONObject(i).getInt("SubjectId");
                        String sUser = jaHomework.getJSONObject(i).getString("UserId");
                        String sSubject = jaHomework.getJSONObject(i).getString("Subject");
                        String sCode = jaHomework.getJSONObject(i).getString("Code");
                        String sDetails = jaHomework.getJSONObject(i).getString("Details");
                        String sPicture1 = jaHomework.getJSONObject(i).getString("Picture1");
                        String sPicture2 = jaHomework.getJSONObject(i).getString("Picture2");
                        String sPicture3 = jaHomework.getJSONObject(i).getString("Picture3");
                        String sFile1 = jaHomework.getJSONObject(i).getString("File1");
                        String sFile2 = jaHomework.getJSONObject(i).getString("File2");
                        String sFile3 = jaHomework.getJSONObject(i).getString("File3");
                        String sStatus = jaHomework.getJSONObject(i).getString("Status");
                        Homework objHomework = new Homework(iHomework, iSubject, sUser, sSubject, sCode, sDetails, sPicture1, sPicture2, sPicture3, sFile1, sFile2, sFile3, sStatus);
                        // add inserts at position 0, so the loop leaves items in reverse server
                        // order until sort reorders them.
                        objAdapter.add(objHomework);
                    }
                    // sort orders the items descending by Homework's own comparison, and scrolling
                    // to 0 brings the first of that order into view.
                    objAdapter.sort();
                    rvHomework.scrollToPosition(0);
                } else {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }

                // If a Holiday is found, the Add Button must be hidden
                Boolean blShowAdd = true;
                // Holiday is read whether Status was OK or not. A response without this key throws
                // and lands in the catch, which shows the error snackbar.
                if(data.getString("Holiday").equalsIgnoreCase("Y")) blShowAdd = false;
                // This iSubject is the activity field again, not the loop local. With no single
                // subject, an empty subjects array also blocks the button, while a null or
                // unparsable sSubjects is ignored and leaves it allowed.
                if(iSubject == 0) {
                    try {
                        if(new JSONArray(sSubjects).length() == 0) blShowAdd = false;
                    } catch (Exception ignored) { }
                }
                // The button is only ever made visible here. When blShowAdd is false, it keeps
                // whatever visibility it already had.
                if(blShowAdd) ((FloatingActionButton) findViewById(R.id.fabHomework)).setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
            // getItemViewType maps an item with iHomework 0 to the empty layout, so this
            // placeholder makes an empty result show the blank view instead of nothing.
            if(objAdapter.getItemCount() == 0) objAdapter.add(new Homework());   // As we are using Blank Item View so need one Empty Record
            // The null and showing checks let this line run whether or not the box was shown, as
            // in the showProgress false case.
            if (progressBox != null && progressBox.isShowing()) progressBox.dismiss();
            // Stops the pull-to-refresh spinner on every path, success or error.
            srLayout.setRefreshing(false);
        }
    }

    /**
     * Deletes one homework on the server, then removes the row at the index the server echoes
     * back. execute takes two strings: the homework id and its adapter position.
     */
    public class DeleteHomeworkTask extends AsyncTask<String, Void, String> {
        public ProgressBox progressBox;
        public String date;

        public DeleteHomeworkTask() {
            this.progressBox = ProgressBox.setup(StudentsHomework.this);

            objSnackbar = Snackbar.make(findViewById(R.id.rlContents), "Refreshing ...", Snackbar.LENGTH_LONG);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView tv = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Unlike the load task, this task always shows the progress box. The date is read on
            // the UI thread in onPreExecute and sent with the request.
            progressBox.show();
            // Read the selected date
            date = ((TextView) findViewById(R.id.tvDate)).getContentDescription().toString();
        }

        @Override
        public String doInBackground(String... params) {
            ContentValues postData = new ContentValues();
            postData.put("AccountId", App.sAccountId);
            // params[1] is the list position captured when the user confirmed. The server returns
            // it as Index, and onPostExecute removes that row.
            postData.put("HomeworkId", params[0]);
            postData.put("Index", params[1]);
            postData.put("Date", date);
            return(API.POST("delete-homework.php", postData));
        }

        @Override
        public void onPostExecute(String response) {
            try {
                JSONObject data = new JSONObject(response); //  parsing the JSON data
                if (data.getString("Status").equalsIgnoreCase("OK")) {
                    // The row index comes from the response, not from params, and an out-of-range
                    // value throws and reaches the catch. The success text shown is the server's
                    // Message.
                    objAdapter.remove(data.getInt("Index"));

                    objSnackbar.setText(data.getString("Message"));
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#00aa00"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                } else {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            } catch (Exception ignored) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
            // If the deleted row was the last one, the blank placeholder is put back so the empty
            // view shows.
            if(objAdapter.getItemCount() == 0) objAdapter.add(new Homework());    // As we are using Blank Item View so need one Empty Record
            if (progressBox != null && progressBox.isShowing()) progressBox.dismiss();
            // A full refresh follows the single-item notification and rebinds every row, because
            // positions shift after a removal.
            objAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the entry screen for a new homework, passing the same context extras this screen was
     * started with. Request code HOMEWORK_ENTRY is shared with editing, so both trigger a refresh on
     * success.
     */
    public void addHomework(View v) {
        Intent objIntent = new Intent(StudentsHomework.this, StudentsHomeworkEntry.class);
        objIntent.putExtra("SchoolId", iSchool);
        objIntent.putExtra("ClassId", iClass);
        objIntent.putExtra("SectionId", iSection);
        objIntent.putExtra("SubjectId", iSubject);
        objIntent.putExtra("School", sSchool);
        objIntent.putExtra("Class", sClass);
        objIntent.putExtra("Section", sSection);
        objIntent.putExtra("Subject", sSubject);
        objIntent.putExtra("Subjects", sSubjects);
        startActivityForResult(objIntent, App.HOMEWORK_ENTRY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent objIntent) {
        // Any other result code leaves the list as it is. Only RESULT_OK for HOMEWORK_ENTRY
        // reloads the list, and it shows the progress box while doing so.
        if (resultCode == Activity.RESULT_OK) {
            // Entry Successful, Refresh Data
            if(requestCode == App.HOMEWORK_ENTRY) new LoadHomeworkTask(true).execute();
        }
        super.onActivityResult(requestCode, resultCode, objIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.students_homework);

        // Setup A Custom Action bar.
        Toolbar objToolbar = findViewById(R.id.toolbar);
        // The toolbar is installed as the action bar first, so that the getSupportActionBar calls
        // below configure this toolbar.
        setSupportActionBar(objToolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Homework");
        
        // Saved state takes priority over the intent, so a recreated activity keeps its selection.
        // Both sources use the same keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            iSchool = savedInstanceState.getInt("SchoolId", 0);
            iClass = savedInstanceState.getInt("ClassId", 0);
            iSection = savedInstanceState.getInt("SectionId", 0);

            sSchool = savedInstanceState.getString("School");
            sClass = savedInstanceState.getString("Class");
            sSection = savedInstanceState.getString("Section");
            sSubjects = savedInstanceState.getString("Subjects");
        
            iSubject = savedInstanceState.getInt("SubjectId", 0);
            sSubject = savedInstanceState.getString("Subject");
        } else {
            iSchool = getIntent().getIntExtra("SchoolId", 0);
            iClass = getIntent().getIntExtra("ClassId", 0);
            iSection = getIntent().getIntExtra("SectionId", 0);
            iSubject = getIntent().getIntExtra("SubjectId", 0);

            sSchool = getIntent().getStringExtra("School");
            sClass = getIntent().getStringExtra("Class");
            sSection = getIntent().getStringExtra("Section");
            sSubject = getIntent().getStringExtra("Subject");
            sSubjects = getIntent().getStringExtra("Subjects");
        }
        
        // For Subject Homework Show Subject as heading
        if(iSubject > 0) {
            ((TextView) findViewById(R.id.tvLine1)).setText(sSubject);
            ((TextView) findViewById(R.id.tvLine2)).setText(sClass + " / " + sSection);

            ((CircularImageView) findViewById(R.id.civClass)).setImageResource(R.mipmap.class_2);
        }
        else {
            ((TextView) findViewById(R.id.tvLine1)).setText(sClass + " / " + sSection);
            ((TextView) findViewById(R.id.tvLine2)).setText(sSchool);

            ((CircularImageView) findViewById(R.id.civClass)).setImageResource(R.mipmap.class_1);
        }
        
        // Setup Date
        SimpleDateFormat sdfDisplay = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        SimpleDateFormat sdfFull = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Both formats use a fixed GMT+05:00 zone instead of the device zone. The displayed text
        // is day, month abbreviation and year in upper case, and the yyyy-MM-dd form goes into the
        // content description that both tasks send as Date.
        sdfDisplay.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
        sdfFull.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
        ((TextView) findViewById(R.id.tvDate)).setText(sdfDisplay.format(new Date()).toUpperCase());
        ((TextView) findViewById(R.id.tvDate)).setContentDescription(sdfFull.format(new Date()));
        
        // Add Swipe Refresh Functionality
        srLayout = findViewById(R.id.srlContents);
        srLayout.setColorSchemeColors(Color.parseColor("#bb0000"), Color.parseColor("#ff9900"), Color.parseColor("#00bb00"), Color.parseColor("#0000bb"));
        srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipe refresh reloads without the progress box, and the spinner is stopped at
                // the end of onPostExecute.
                new LoadHomeworkTask(false).execute();
            }
        });

        // To display the Recycler View Items
        rvHomework = findViewById(R.id.rvHomework);
        objAdapter = new HomeworkAdapter();
        rvHomework.setHasFixedSize(false);
        rvHomework.setAdapter(objAdapter);
        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        // Starts at the top; the load task scrolls to position 0 again after each sort.
        manager.scrollToPosition(0);
        rvHomework.setLayoutManager(manager);

        // The first load shows the progress box, and the adapter stays empty until the load
        // returns.
        new LoadHomeworkTask(true).execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones read in onCreate and onRestoreInstanceState, and they are the
        // same keys used for the intent extras.
        outState.putInt("SchoolId", iSchool);
        outState.putInt("ClassId", iClass);
        outState.putInt("SectionId", iSection);

        outState.putString("School", sSchool);
        outState.putString("Class", sClass);
        outState.putString("Section", sSection);
        outState.putString("Subjects", sSubjects);
    
        outState.putInt("SubjectId", iSubject);
        outState.putString("Subject", sSubject);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // On recreation this runs after onCreate and assigns the same values that onCreate already
        // read from the bundle.
        iSchool = savedInstanceState.getInt("SchoolId", 0);
        iClass = savedInstanceState.getInt("ClassId", 0);
        iSection = savedInstanceState.getInt("SectionId", 0);

        sSchool = savedInstanceState.getString("School");
        sClass = savedInstanceState.getString("Class");
        sSection = savedInstanceState.getString("Section");
        sSubjects = savedInstanceState.getString("Subjects");
    
        iSubject = savedInstanceState.getInt("SubjectId", 0);
        sSubject = savedInstanceState.getString("Subject");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem objMenuItem) {
        switch (objMenuItem.getItemId()) {
        case android.R.id.home:
            // The toolbar's Up arrow behaves like the Back button.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(objMenuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu objMenu) {
        // No menu items are inflated; returning true still lets the options menu be displayed.
        return(true);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Unregister the Download Complete intent that was registered
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, and this catch absorbs that exception.
            unregisterReceiver(brFileDownloaded);
        } catch (Exception ignored) { }
    }

    @Override
    public void onResume() {
        // The receiver is registered in onResume and removed in onPause, so download completions
        // are handled only while this screen is in front.
        super.onResume();
        // Setup Broadcast Receiver to Know when a File Download is Completed
        registerReceiver(brFileDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    // Defines a Broadcast Receiver to receive After File Download Completion
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the broadcast carries no download id. It is passed on to
            // Common.downloadCompleted as it is.
            long iDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Common.downloadCompleted(StudentsHomework.this, getApplicationContext(), iDownloadId);
        }
    };

    /**
     * Adapter over items, where a Homework with iHomework 0 is a placeholder drawn with the empty
     * layout. add, remove and clear each send the matching notification for their change.
     */
    public class HomeworkAdapter extends RecyclerView.Adapter<HomeworkAdapter.ViewHolder> {

        /**
         * A row's position in this list is also the Index sent with a delete request.
         */
        public List<Homework> items = new ArrayList<>();

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tvCode, tvSubject, tvStatus, tvDetails;
            public ImageView ivOnePicture, ivTwoPicture1, ivTwoPicture2, ivThreePicture1, ivThreePicture2, ivThreePicture3;
            public ImageView ivFile1, ivFile2, ivFile3, ivDelete, ivEdit;
            public TextView tvFile1, tvFile2, tvFile3;
            public LinearLayout llOnePicture, llTwoPicture, llThreePicture, llFiles, llFile1, llFile2, llFile3;

            /**
             * Lookups run for both layouts, and views missing from the inflated layout come back
             * null. onBindViewHolder checks tvCode before using any of them.
             */
            public ViewHolder(View view) {
                super(view);
                tvSubject = view.findViewById(R.id.tvSubject);
                tvCode = view.findViewById(R.id.tvCode);
                tvStatus = view.findViewById(R.id.tvStatus);

                tvDetails = view.findViewById(R.id.tvDetails);

                llOnePicture = view.findViewById(R.id.llOnePicture);
                llTwoPicture = view.findViewById(R.id.llTwoPicture);
                llThreePicture = view.findViewById(R.id.llThreePicture);
                
                ivOnePicture = view.findViewById(R.id.ivOnePicture);
                ivTwoPicture1 = view.findViewById(R.id.ivTwoPicture1);
                ivTwoPicture2 = view.findViewById(R.id.ivTwoPicture2);
                ivThreePicture1 = view.findViewById(R.id.ivThreePicture1);
                ivThreePicture2 = view.findViewById(R.id.ivThreePicture2);
                ivThreePicture3 = view.findViewById(R.id.ivThreePicture3);
                
                llFiles = view.findViewById(R.id.llFiles);
                llFile1 = view.findViewById(R.id.llFile1);
                llFile2 = view.findViewById(R.id.llFile2);
                llFile3 = view.findViewById(R.id.llFile3);
                
                ivFile1 = view.findViewById(R.id.ivFile1);
                ivFile2 = view.findViewById(R.id.ivFile2);
                ivFile3 = view.findViewById(R.id.ivFile3);
                
                tvFile1 = view.findViewById(R.id.tvFile1);
                tvFile2 = view.findViewById(R.id.tvFile2);
                tvFile3 = view.findViewById(R.id.tvFile3);
                
                ivDelete = view.findViewById(R.id.ivDelete);
                ivEdit = view.findViewById(R.id.ivEdit);
            }
        }

        /**
         * Type 0 selects the empty layout in onCreateViewHolder, and type 1 selects the normal
         * item.
         */
        @Override
        public int getItemViewType(int position) {
            // Homework with id = 0 means a blank entry
            return(items.get(position).iHomework == 0 ? 0 : 1);
        }

        @Override
        public HomeworkAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater objInflater = LayoutInflater.from(parent.getContext());
            // The item layout is inflated first and then replaced by the empty layout for type 0.
            View objView = objInflater.inflate(R.layout.students_homework_item, parent, false);
            
            if (viewType == 0) objView = objInflater.inflate(R.layout.students_homework_empty, parent, false);
            return(new HomeworkAdapter.ViewHolder(objView));
        }

        @Override
        public void onBindViewHolder(HomeworkAdapter.ViewHolder holder, final int position) {
            final Homework objHomework = items.get(position);
            if (objHomework.iHomework == 0 || holder == null || holder.tvCode == null) return;  // this is a blank view so dont initialize any of its components
            
            // Holders are recycled, so every view whose state depends on the item is set again on
            // each bind, including the visibility resets below.
            holder.tvCode.setText(objHomework.sCode);
            holder.tvSubject.setText(objHomework.sSubject);
            // Details are stored as HTML. The Homework is kept as the tag so the click handler can
            // pass it to the detail screen.
            holder.tvDetails.setText(Html.fromHtml(objHomework.sDetails));
            holder.tvDetails.setTag(objHomework);
            holder.tvDetails.setOnClickListener(onDetailsClickListener);

            // Show whether the Homework is Active or Inactive
            if(objHomework.sStatus.equalsIgnoreCase("A"))
                holder.tvStatus.setBackground(getResources().getDrawable(R.drawable.status_active));
            else
                holder.tvStatus.setBackground(getResources().getDrawable(R.drawable.status_inactive));

            // All picture and file blocks start hidden, and the checks below reveal only what this
            // item has. This way a recycled holder never shows a previous item's attachments.
            holder.llOnePicture.setVisibility(View.GONE);
            holder.llTwoPicture.setVisibility(View.GONE);
            holder.llThreePicture.setVisibility(View.GONE);
            holder.llFiles.setVisibility(View.GONE);
            holder.llFile1.setVisibility(View.GONE);
            holder.llFile2.setVisibility(View.GONE);
            holder.llFile3.setVisibility(View.GONE);
            // Check for the Images. A slot holds a picture or a file, so the non-empty pictures are
            // taken in slot order and their count picks the one-, two- or three-picture layout.
            String[] sPictures = {"", "", ""};
            int iPictures = 0;
            for (String sPicture : new String[]{objHomework.sPicture1, objHomework.sPicture2, objHomework.sPicture3})
                if (!sPicture.equalsIgnoreCase("")) sPictures[iPictures++] = sPicture;
            if (iPictures > 0) {
                if (iPictures == 3) {
                    // There are Three attached Pictures
                    holder.llThreePicture.setVisibility(View.VISIBLE);

                    // Now Show Pictures one by one
                    holder.ivThreePicture1.setContentDescription(sPictures[0]);
                    holder.ivThreePicture2.setContentDescription(sPictures[1]);
                    holder.ivThreePicture3.setContentDescription(sPictures[2]);
                    // Each URL goes into its view's content description for the click handler. The
                    // ObjectKey signature is the URL itself. thumbnail first loads a preview at
                    // that fraction of full size: 0.2 for three pictures, 0.3 for two and 0.4 for
                    // one.
                    GlideApp.with(StudentsHomework.this).load(sPictures[0])
                            .signature(new ObjectKey(sPictures[0]))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivThreePicture1);
                    GlideApp.with(StudentsHomework.this).load(sPictures[1])
                            .signature(new ObjectKey(sPictures[1]))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivThreePicture2);
                    GlideApp.with(StudentsHomework.this).load(sPictures[2])
                            .signature(new ObjectKey(sPictures[2]))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivThreePicture3);
                } else if (iPictures == 2) {
                    // There are Two attached Pictures
                    holder.llTwoPicture.setVisibility(View.VISIBLE);

                    // Now Show Pictures one by one
                    holder.ivTwoPicture1.setContentDescription(sPictures[0]);
                    holder.ivTwoPicture2.setContentDescription(sPictures[1]);
                    GlideApp.with(StudentsHomework.this).load(sPictures[0])
                            .signature(new ObjectKey(sPictures[0]))
                            .thumbnail(0.3f)
                            .placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivTwoPicture1);
                    GlideApp.with(StudentsHomework.this).load(sPictures[1])
                            .signature(new ObjectKey(sPictures[1]))
                            .thumbnail(0.3f)
                            .placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivTwoPicture2);
                } else {
                    // There is One attached Picture
                    holder.llOnePicture.setVisibility(View.VISIBLE);

                    // Now Show Pictures one by one
                    holder.ivOnePicture.setContentDescription(sPictures[0]);
                    GlideApp.with(StudentsHomework.this).load(sPictures[0])
                            .signature(new ObjectKey(sPictures[0]))
                            .thumbnail(0.4f)
                            .placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivOnePicture);
                }
                // All six picture views get the listener even though only one layout is visible.
                // Hidden views cannot be tapped.
                holder.ivOnePicture.setOnClickListener(onPictureClickListener);
                holder.ivTwoPicture1.setOnClickListener(onPictureClickListener);
                holder.ivTwoPicture2.setOnClickListener(onPictureClickListener);
                holder.ivThreePicture1.setOnClickListener(onPictureClickListener);
                holder.ivThreePicture2.setOnClickListener(onPictureClickListener);
                holder.ivThreePicture3.setOnClickListener(onPictureClickListener);
            }

            // Check if Homework has any File attached
            if (!objHomework.sFile1.equalsIgnoreCase("") || !objHomework.sFile2.equalsIgnoreCase("") || !objHomework.sFile3.equalsIgnoreCase("")) {
                holder.llFiles.setVisibility(View.VISIBLE);

                // Store the File URL so that the File Icon can open it
                holder.ivFile1.setContentDescription(objHomework.sFile1);
                holder.ivFile2.setContentDescription(objHomework.sFile2);
                holder.ivFile3.setContentDescription(objHomework.sFile3);

                // Add the File Names to the File TextViews so that user can Open them individually
                holder.tvFile1.setContentDescription(objHomework.sFile1);
                holder.tvFile2.setContentDescription(objHomework.sFile2);
                holder.tvFile3.setContentDescription(objHomework.sFile3);

                // First Check if we have One or More than One File
                if (!objHomework.sFile1.equalsIgnoreCase("")) {
                    holder.llFile1.setVisibility(View.VISIBLE);

                    // The file name is taken from the URL, and its extension chooses the icon. ppt
                    // and pptx reuse the pdf icon.
                    String sFileName = Common.getUrlFileName(objHomework.sFile1);
                    String sExtension = Common.getFileExtension(sFileName);

                    // Show File Name without extension
                    holder.tvFile1.setText(Common.getFileNameOnly(sFileName));

                    if (sExtension.equalsIgnoreCase("pdf")) holder.ivFile1.setImageResource(R.mipmap.pdf);
                    else if (sExtension.equalsIgnoreCase("doc") || sExtension.equalsIgnoreCase("docx")) holder.ivFile1.setImageResource(R.mipmap.doc);
                    else if (sExtension.equalsIgnoreCase("xls") || sExtension.equalsIgnoreCase("xlsx")) holder.ivFile1.setImageResource(R.mipmap.xls);
                    else if (sExtension.equalsIgnoreCase("zip") || sExtension.equalsIgnoreCase("rar")) holder.ivFile1.setImageResource(R.mipmap.zip);
                    else if (sExtension.equalsIgnoreCase("ppt") || sExtension.equalsIgnoreCase("pptx")) holder.ivFile1.setImageResource(R.mipmap.pdf);
                    else if (sExtension.equalsIgnoreCase("flv") || sExtension.equalsIgnoreCase("swf") || sExtension.equalsIgnoreCase("mpg") ||
                            sExtension.equalsIgnoreCase("mp4") || sExtension.equalsIgnoreCase("wmv") || sExtension.equalsIgnoreCase("3gp"))
                        holder.ivFile1.setImageResource(R.mipmap.video);
                    else if (sExtension.equalsIgnoreCase("wav") || sExtension.equalsIgnoreCase("mp3")) holder.ivFile1.setImageResource(R.mipmap.audio);

                    // Implement Click Listener of File Name, that Shows File Content on Click
                    holder.ivFile1.setOnClickListener(onFileClickListener);
                    holder.tvFile1.setOnClickListener(onFileClickListener);
                }
                // Same steps as the first slot, applied to File2 and its row.
                if (!objHomework.sFile2.equalsIgnoreCase("")) {
                    holder.llFile2.setVisibility(View.VISIBLE);

                    String sFileName = Common.getUrlFileName(objHomework.sFile2);
                    String sExtension = Common.getFileExtension(sFileName);

                    // Show File Name without extension
                    holder.tvFile2.setText(Common.getFileNameOnly(sFileName));

                    if (sExtension.equalsIgnoreCase("pdf")) holder.ivFile2.setImageResource(R.mipmap.pdf);
                    else if (sExtension.equalsIgnoreCase("doc") || sExtension.equalsIgnoreCase("docx")) holder.ivFile2.setImageResource(R.mipmap.doc);
                    else if (sExtension.equalsIgnoreCase("xls") || sExtension.equalsIgnoreCase("xlsx")) holder.ivFile2.setImageResource(R.mipmap.xls);
                    else if (sExtension.equalsIgnoreCase("zip") || sExtension.equalsIgnoreCase("rar")) holder.ivFile2.setImageResource(R.mipmap.zip);
                    else if (sExtension.equalsIgnoreCase("ppt") || sExtension.equalsIgnoreCase("pptx")) holder.ivFile2.setImageResource(R.mipmap.pdf);
                    else if (sExtension.equalsIgnoreCase("flv") || sExtension.equalsIgnoreCase("swf") || sExtension.equalsIgnoreCase("mpg") ||
                            sExtension.equalsIgnoreCase("mp4") || sExtension.equalsIgnoreCase("wmv") || sExtension.equalsIgnoreCase("3gp"))
                        holder.ivFile2.setImageResource(R.mipmap.video);
                    else if (sExtension.equalsIgnoreCase("wav") || sExtension.equalsIgnoreCase("mp3")) holder.ivFile2.setImageResource(R.mipmap.audio);

                    // Implement Click Listener of File Name, that Shows File Content on Click
                    holder.ivFile2.setOnClickListener(onFileClickListener);
                    holder.tvFile2.setOnClickListener(onFileClickListener);
                }
                // Same steps as the first slot, applied to File3 and its row.
                if (!objHomework.sFile3.equalsIgnoreCase("")) {
                    holder.llFile3.setVisibility(View.VISIBLE);

                    String sFileName = Common.getUrlFileName(objHomework.sFile3);
                    String sExtension = Common.getFileExtension(sFileName);

                    // Show File Name without extension
                    holder.tvFile3.setText(Common.getFileNameOnly(sFileName));

                    if (sExtension.equalsIgnoreCase("pdf")) holder.ivFile3.setImageResource(R.mipmap.pdf);
                    else if (sExtension.equalsIgnoreCase("doc") || sExtension.equalsIgnoreCase("docx")) holder.ivFile3.setImageResource(R.mipmap.doc);
                    else if (sExtension.equalsIgnoreCase("xls") || sExtension.equalsIgnoreCase("xlsx")) holder.ivFile3.setImageResource(R.mipmap.xls);
                    else if (sExtension.equalsIgnoreCase("zip") || sExtension.equalsIgnoreCase("rar")) holder.ivFile3.setImageResource(R.mipmap.zip);
                    else if (sExtension.equalsIgnoreCase("ppt") || sExtension.equalsIgnoreCase("pptx")) holder.ivFile3.setImageResource(R.mipmap.pdf);
                    else if (sExtension.equalsIgnoreCase("flv") || sExtension.equalsIgnoreCase("swf") || sExtension.equalsIgnoreCase("mpg") ||
                            sExtension.equalsIgnoreCase("mp4") || sExtension.equalsIgnoreCase("wmv") || sExtension.equalsIgnoreCase("3gp"))
                        holder.ivFile3.setImageResource(R.mipmap.video);
                    else if (sExtension.equalsIgnoreCase("wav") || sExtension.equalsIgnoreCase("mp3")) holder.ivFile3.setImageResource(R.mipmap.audio);

                    // Implement Click Listener of File Name, that Shows File Content on Click
                    holder.ivFile3.setOnClickListener(onFileClickListener);
                    holder.tvFile3.setOnClickListener(onFileClickListener);
                }
            }
            
            // If the Current user is the Owner of the Homework then Show Edit and Delete Buttons
            if(App.sAccountId.equalsIgnoreCase(objHomework.sUser)) {
                // Edit and delete appear only when the homework's UserId equals the signed-in
                // account id, ignoring case. The else branch hides them again on recycled holders.
                holder.ivDelete.setVisibility(View.VISIBLE);
                holder.ivEdit.setVisibility(View.VISIBLE);
                
                // The tag carries the Homework to the delete and edit handlers.
                holder.ivDelete.setTag(objHomework);
                holder.ivEdit.setTag(objHomework);

                holder.ivDelete.setOnClickListener(onDeleteClickListener);
                holder.ivEdit.setOnClickListener(onEditClickListener);
            }
            else {
                holder.ivDelete.setVisibility(View.GONE);
                holder.ivEdit.setVisibility(View.GONE);
            }
        }
        
        /**
         * Opens the picture whose URL was stored in the tapped view's content description during
         * binding.
         */
        public View.OnClickListener onPictureClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open this picture in new Activity Window
                Intent objIntent = new Intent(StudentsHomework.this, PictureViewer.class);
                objIntent.putExtra("Picture", v.getContentDescription().toString());
                startActivity(objIntent);
            }
        };
        
        public View.OnClickListener onDetailsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag was set in onBindViewHolder. Passing it as an extra compiles only
                // because Homework is Parcelable or Serializable.
                Homework objHomework = (Homework) v.getTag();
                // Show the Detail of this Homework
                Intent objIntent = new Intent(StudentsHomework.this, StudentsHomeworkDetail.class);
                objIntent.putExtra("Homework", objHomework);
                startActivity(objIntent);
            }
        };

        public View.OnClickListener onFileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local path is the downloads directory plus the URL's file name. Any URL
                // ending in a name that is already there opens the existing file instead of
                // downloading again.
                String sFileUrl = v.getContentDescription().toString();
                String sFile = Common.getUrlFileName(sFileUrl);
                sFile = new File(Common.getDownloadsDir(), sFile).getAbsolutePath();
                
                // Now check if the required file had already been downloaded
                File objFile = new File(sFile);
                // If the file exists it is opened at once. Otherwise a download is queued, and its
                // completion is reported through brFileDownloaded.
                if(objFile.exists())
                    Common.openApp(StudentsHomework.this, sFile);
                else {
                    // File Does not exists, so download it
                    Common.addToDownloads(getApplicationContext(), sFileUrl);
                }
            }
        };

        public View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declared final so the dialog callback can read it after this method returns.
                final Homework objHomework = (Homework) v.getTag();
                
                // Ask For Confirmation to Delete the selected Homework
                new AlertDialog.Builder(StudentsHomework.this)
                        .setMessage("Are you sure, You want to Delete this Homework?")
                        .setCancelable(false)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The position is looked up when Yes is pressed, not when
                                        // the row was bound. indexOf uses Homework's equals and
                                        // returns -1 if the item is gone.
                                        new DeleteHomeworkTask().execute(String.valueOf(objHomework.iHomework), String.valueOf(position(objHomework)));
                                    }
                                })
                        .setNegativeButton("No", null)
                        .show();
            }
        };

        public View.OnClickListener onEditClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the same extras as addHomework plus the Homework itself. The shared
                // request code makes a successful edit reload the list.
                Homework objHomework = (Homework) v.getTag();
                
                // Edit the Current Homework
                Intent objIntent = new Intent(StudentsHomework.this, StudentsHomeworkEntry.class);
                objIntent.putExtra("Homework", objHomework);
                objIntent.putExtra("SchoolId", iSchool);
                objIntent.putExtra("ClassId", iClass);
                objIntent.putExtra("SectionId", iSection);
                objIntent.putExtra("SubjectId", iSubject);
                objIntent.putExtra("School", sSchool);
                objIntent.putExtra("Class", sClass);
                objIntent.putExtra("Section", sSection);
                objIntent.putExtra("Subject", sSubject);
                objIntent.putExtra("Subjects", sSubjects);
                startActivityForResult(objIntent, App.HOMEWORK_ENTRY);
            }
        };

        public void add(Homework objHomework) {
            // Always inserts at the top; the load loop relies on sort afterwards for the final
            // order.
            items.add(0, objHomework);
            notifyItemInserted(0);
        }

        public void add(int position, Homework objHomework) {
            // position must be between 0 and the current size, inclusive.
            items.add(position, objHomework);
            notifyItemInserted(position);
        }

        public void remove(Homework objHomework) {
            // The item must be in the list, because indexOf returns -1 otherwise and
            // List.remove(-1) throws.
            int position = items.indexOf(objHomework);
            items.remove(position);
            notifyItemRemoved(position);
        }

        public int position(Homework objHomework) {
            // Returns -1 when no item matches by Homework's equals.
            return(items.indexOf(objHomework));
        }

        public void remove(int position) {
            // Throws IndexOutOfBoundsException for positions outside 0 to size-1; when this
            // happens in DeleteHomeworkTask, its catch handles it.
            items.remove(position);
            notifyItemRemoved(position);
        }

        public void clear() {
            // Remove from the end so that every item is removed
            for (int i = items.size() - 1; i >= 0; i--) {
                remove(i);
            }
            // Each removal has already sent its own notification; the final full refresh also
            // rebinds anything still attached.
            notifyDataSetChanged();
        }

        public void sort() {
            // Sorts ascending by Homework's compareTo and then reverses the list for descending
            // order. This method sends no change notification itself.
            Collections.sort(items);
            Collections.reverse(items);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever rows shift.
            return(position);
        }

        @Override
        public int getItemCount() {
            // The count includes the blank placeholder when it is present, so a count of 1 can
            // mean an empty list.
            return(items.size());
        }
    }
}
