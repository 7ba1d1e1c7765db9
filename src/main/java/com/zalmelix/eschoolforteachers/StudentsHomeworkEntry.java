/*
 * Runs a form for creating or editing one homework entry for a class and section: a subject, a
 * details text and up to three attachments, posted through API.POST. Its state comes from the
 * launching intent or, after recreation, from the saved bundle. Each attachment slot keeps its
 * value (a local path, an http URL or an empty string) in its ImageView's content description, and
 * saving, state saving, display and deletion all read that store. attachment records the slot in
 * sIndex and starts a camera, gallery or file picker, onActivityResult then fills that slot, and
 * removeAttachment empties it. SaveHomeworkTask snapshots the date and slots on the UI thread,
 * encodes local files off it, posts them, and finishes with RESULT_OK when the reply's Status is
 * OK.
 */
package com.zalmelix.eschoolforteachers;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FileChooser;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.eschoolforteachers.classes.Homework;
import com.zalmelix.eschoolforteachers.classes.KeyValue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form's ids, display strings and pending-request state are public fields so the nested task
 * and listeners can read them directly. iSubject above zero puts the form in fixed-subject mode,
 * where the subject dropdown is hidden and the caller's subject is sent.
 */
public class StudentsHomeworkEntry extends AppCompatActivity {
    /**
     * These default to 0 when the intent or bundle has no value, and iSubject > 0 is the only
     * switch between the fixed-subject and choose-subject layouts.
     */
    public int iSchool, iClass, iSection, iSubject;
    /**
     * sSubjects is a JSON array of objects with Id and Name fields that feeds the dropdown.
     * sSubject is only the name shown in the header when the subject is fixed.
     */
    public String sSchool, sClass, sSection, sSubjects, sSubject;
    /**
     * Tag of the slot that a pending picker result belongs to. It is set by attachment, saved in
     * the state bundle so a result delivered after recreation still reaches the right slot, and
     * cleared after an OK result.
     */
    public String sIndex;
    /**
     * Holds only the file name of the camera's target file, not its path. onActivityResult
     * rebuilds the path from Common.getAppDir, and the name is kept in the bundle so a recreated
     * activity can still find the photo.
     */
    public String sPicture;
    /**
     * Position 0 always holds a placeholder with an empty key, which saveHomework reads as "no
     * subject chosen".
     */
    public ArrayAdapter<KeyValue> aaSubject;
    /**
     * Null for a new entry. When set, its iHomework is sent as HomeworkId, and its details,
     * subject and attachments prefill the form.
     */
    public Homework objHomework = null;
    /**
     * The task builds one snackbar in onPreExecute and reuses it in onPostExecute to show a
     * failure message.
     */
    public Snackbar objSnackbar;
    public DownloadManager dManager;

    /**
     * Builds the form either from the saved bundle (recreation) or from the launching intent. It
     * then fills the header, date and subject list, restores the field values, and shows any
     * attachments last, once the slots' click listeners exist.
     */
    @Override
    public void onCreate(Bundle objBundle) {
        super.onCreate(objBundle);
        setContentView(R.layout.students_homework_entry);

        // Set Toolbar as ActionBar
        Toolbar objToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(objToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Homework");

        // Values for the three slots. Each stays empty unless it is recovered from the bundle or
        // taken from the homework being edited.
        String sFile1 = "", sFile2 = "", sFile3 = "";

        // Recover OnSaveInstanceState Values
        if (objBundle != null) {
            // These are the same keys onSaveInstanceState writes. File1 to File3 carry the slots'
            // content descriptions as they were when the state was saved.
            iSchool = objBundle.getInt("SchoolId", 0);
            iClass = objBundle.getInt("ClassId", 0);
            iSection = objBundle.getInt("SectionId", 0);
            sSchool = objBundle.getString("School");
            sClass = objBundle.getString("Class");
            sSection = objBundle.getString("Section");
            sSubjects = objBundle.getString("Subjects");
            // getSerializable yields null when no homework was saved, so a new entry stays a new
            // entry after recreation.
            objHomework = (Homework) objBundle.getSerializable("Homework");
            iSubject = objBundle.getInt("SubjectId", 0);
            sSubject = objBundle.getString("Subject");
            sFile1 = objBundle.getString("File1");
            sFile2 = objBundle.getString("File2");
            sFile3 = objBundle.getString("File3");
            // Index and Picture tie a camera or picker request that was still open during
            // recreation to its slot and target file.
            sIndex = objBundle.getString("Index");
            sPicture = objBundle.getString("Picture");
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
            // For an edit, a picture wins over a file in the same slot. For example, sPicture1 =
            // "a.jpg" with sFile1 = "b.pdf" gives slot 1 "a.jpg", while an empty sPicture1 falls
            // back to "b.pdf".
            if (getIntent().hasExtra("Homework")) {
                objHomework = (Homework) getIntent().getSerializableExtra("Homework");
                sFile1 = (!objHomework.sPicture1.equalsIgnoreCase("")) ? objHomework.sPicture1 : objHomework.sFile1;
                sFile2 = (!objHomework.sPicture2.equalsIgnoreCase("")) ? objHomework.sPicture2 : objHomework.sFile2;
                sFile3 = (!objHomework.sPicture3.equalsIgnoreCase("")) ? objHomework.sPicture3 : objHomework.sFile3;
            } else {
                iSubject = getIntent().getIntExtra("SubjectId", 0);
                sSubject = getIntent().getStringExtra("Subject");
            }
        }

        // Display the Class / Subject and the Date
        if (iSubject > 0) {
            ((TextView) findViewById(R.id.tvLine1)).setText(sSubject);
            ((TextView) findViewById(R.id.tvLine2)).setText(sClass + " / " + sSection);
            ((CircularImageView) findViewById(R.id.civClass)).setImageResource(R.mipmap.class_2);
            ((LinearLayout) findViewById(R.id.llSubject)).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tvLine1)).setText(sClass + " / " + sSection);
            ((TextView) findViewById(R.id.tvLine2)).setText(sSchool);
            ((CircularImageView) findViewById(R.id.civClass)).setImageResource(R.mipmap.class_1);
        }

        // The date is the current moment in a fixed GMT+05:00 zone whatever the device's zone. It
        // is shown as day, abbreviated month and year in upper case, and the month name depends on
        // the default locale.
        SimpleDateFormat sdfDisplay = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        // The yyyy-MM-dd form goes into tvDate's content description, and SaveHomeworkTask reads
        // it from there and sends it as Date.
        SimpleDateFormat sdfStore = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        sdfDisplay.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
        sdfStore.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
        ((TextView) findViewById(R.id.tvDate)).setText(sdfDisplay.format(new Date()).toUpperCase());
        ((TextView) findViewById(R.id.tvDate)).setContentDescription(sdfStore.format(new Date()));

        // Setup Subjects Dropdown
        aaSubject = new ArrayAdapter<>(this, R.layout.spinner);
        // The placeholder is added before the parsed subjects, so sorting them never moves it from
        // position 0.
        aaSubject.setDropDownViewResource(R.layout.spinner_item);
        aaSubject.add(new KeyValue("", "Select Subject"));
        ((Spinner) findViewById(R.id.spnrSubject)).setAdapter(aaSubject);
        // Malformed JSON raises JSONException and leaves only the placeholder. Because arlSubjects
        // is added only after the loop, one bad entry at any index drops every subject.
        try {
            JSONArray jaRecords = new JSONArray(sSubjects);
            List<KeyValue> arlSubjects = new ArrayList<>();
            for (int i=0; i<jaRecords.length(); i++) {
                String sKey = jaRecords.getJSONObject(i).getString("Id");
                String sValue =jaRecords.getJSONObject(i).getString("Name");
                arlSubjects.add(new KeyValue(sKey, sValue));
            }
            // Sorting uses KeyValue's own compareTo. The saved spinner position stays valid only
            // because the list is rebuilt in this same order on every create.
            Collections.sort(arlSubjects);
            aaSubject.addAll(arlSubjects);
        } catch (JSONException ignored) {
        }

        // Setup Controls: Recovered Values
        if (objBundle != null) {
            ((Spinner) findViewById(R.id.spnrSubject)).setSelection(objBundle.getInt("HwSubject",0));
            ((EditText) findViewById(R.id.etDetails)).setText(objBundle.getString("HwDetails"));
        } else {
            // For an edit, the stored "<br />" breaks become newlines again for editing. The
            // homework's subject id is then matched as text against the dropdown keys, and if none
            // matches the placeholder stays selected.
            if (objHomework != null) {
                ((EditText) findViewById(R.id.etDetails)).setText((objHomework.sDetails).replace("<br />","\n"));
                for (int i=0; i<aaSubject.getCount(); i++) {
                    if (aaSubject.getItem(i).getKey().equalsIgnoreCase(String.valueOf(objHomework.iSubject))) {
                        ((Spinner) findViewById(R.id.spnrSubject)).setSelection(i);
                        break;
                    }
                }
            }
        }

        // Keep the Keyboard hidden
        Window window = getWindow();
        // Stops the soft keyboard from opening over the form when it appears, even though
        // etDetails can take focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Display Attachments
        showAttachments(sFile1,sFile2,sFile3);

        dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu objMenu) {
        // Nothing is inflated, so the options menu stays empty; only the Up arrow is acted on, in
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem objMenuItem) {
        switch (objMenuItem.getItemId()) {
            // Up behaves like Back, so the activity closes with the default cancelled result and
            // onDestroy then removes its app-directory files.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(objMenuItem);
        }
    }

    /**
     * Runs after onCreate on recreation and after the views have restored their own state.
     * Re-applying the saved spinner position and details text here makes the saved values win over
     * the views' own restored state.
     */
    @Override
    public void onRestoreInstanceState(Bundle objSavedInstanceState) {
        super.onRestoreInstanceState(objSavedInstanceState);
        iSchool = objSavedInstanceState.getInt("SchoolId", 0);
        iClass = objSavedInstanceState.getInt("ClassId", 0);
        iSection = objSavedInstanceState.getInt("SectionId", 0);
        sSchool = objSavedInstanceState.getString("School");
        sClass = objSavedInstanceState.getString("Class");
        sSection = objSavedInstanceState.getString("Section");
        sSubjects = objSavedInstanceState.getString("Subjects");
        objHomework = (Homework) objSavedInstanceState.getSerializable("Homework");
        iSubject = objSavedInstanceState.getInt("SubjectId", 0);
        sSubject = objSavedInstanceState.getString("Subject");
        sIndex = objSavedInstanceState.getString("Index");
        sPicture = objSavedInstanceState.getString("Picture");
        ((Spinner) findViewById(R.id.spnrSubject)).setSelection(objSavedInstanceState.getInt("HwSubject",0));
        ((EditText) findViewById(R.id.etDetails)).setText(objSavedInstanceState.getString("HwDetails"));
        showAttachments(objSavedInstanceState.getString("File1"),objSavedInstanceState.getString("File2"),objSavedInstanceState.getString("File3"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while the activity is in the foreground, so a download that completes
        // while it is paused is not reported here.
        registerReceiver(brFileDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws, and the empty catch absorbs that
        // case.
        try { unregisterReceiver(brFileDownloaded); } catch (Exception ignored) { }
    }

    /**
     * Writes every key that onCreate and onRestoreInstanceState read back, so a key added here
     * must be read in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle objSaveInstanceState) {
        objSaveInstanceState.putInt("SchoolId", iSchool);
        objSaveInstanceState.putInt("ClassId", iClass);
        objSaveInstanceState.putInt("SectionId", iSection);
        objSaveInstanceState.putString("School", sSchool);
        objSaveInstanceState.putString("Class", sClass);
        objSaveInstanceState.putString("Section", sSection);
        objSaveInstanceState.putString("Subjects", sSubjects);
        objSaveInstanceState.putSerializable("Homework", objHomework);
        objSaveInstanceState.putInt("SubjectId", iSubject);
        objSaveInstanceState.putString("Subject", sSubject);
        // The spinner is saved by position, not by key, so restoring relies on the subject list
        // being rebuilt in the same sorted order.
        objSaveInstanceState.putInt("HwSubject", ((Spinner) findViewById(R.id.spnrSubject)).getSelectedItemPosition());
        objSaveInstanceState.putString("HwDetails", ((EditText) findViewById(R.id.etDetails)).getText().toString());
        // Each attachment slot keeps its current value in its ImageView content description. This
        // is a local path, a server URL, or, for an empty slot, "". Saving it here lets
        // showAttachments rebuild the slots after the activity is recreated.
        objSaveInstanceState.putString("File1", ((ImageView) findViewById(R.id.ivFile1)).getContentDescription().toString());
        objSaveInstanceState.putString("File2", ((ImageView) findViewById(R.id.ivFile2)).getContentDescription().toString());
        objSaveInstanceState.putString("File3", ((ImageView) findViewById(R.id.ivFile3)).getContentDescription().toString());
        objSaveInstanceState.putString("Index", sIndex);
        objSaveInstanceState.putString("Picture", sPicture);
        super.onSaveInstanceState(objSaveInstanceState);
    }

    /**
     * When the activity is finishing, each slot file whose path contains the app directory segment
     * is deleted, such as a camera capture made by attachment. Gallery or file-manager picks
     * stored elsewhere on the device are left on disk.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recreated form keeps its attachments, so they are deleted only when it is left.
        if (!isFinishing()) return;

        // An empty content description means the slot was never filled or was removed, and such a
        // slot is skipped.
        String sSdPath1 = ((ImageView) findViewById(R.id.ivFile1)).getContentDescription().toString();
        String sSdPath2 = ((ImageView) findViewById(R.id.ivFile2)).getContentDescription().toString();
        String sSdPath3 = ((ImageView) findViewById(R.id.ivFile3)).getContentDescription().toString();

        if (!sSdPath1.equalsIgnoreCase("")) {
            if (sSdPath1.contains(File.separator + App.APP_DIR + File.separator)) (new File(sSdPath1)).delete();
        }
        if (!sSdPath2.equalsIgnoreCase("")) {
            if (sSdPath2.contains(File.separator + App.APP_DIR + File.separator)) (new File(sSdPath2)).delete();
        }
        if (!sSdPath3.equalsIgnoreCase("")) {
            if (sSdPath3.contains(File.separator + App.APP_DIR + File.separator)) (new File(sSdPath3)).delete();
        }
    }

    /**
     * Handler for a slot's add control and for objAttachClickListener. The clicked view's tag
     * names the slot and is kept in sIndex until onActivityResult. The dialog offers camera,
     * gallery or file manager, and each starts an activity for a result under its own request
     * code.
     */
    public void attachment(View objView) {
        sIndex = objView.getTag().toString();

        final CharSequence[] items = {"Take Picture","Photo Gallery","File Manager"};
        AlertDialog.Builder objBuilder = new AlertDialog.Builder(this);
        objBuilder.setTitle("Homework Attachment");
        objBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    try {
                        // Creates an empty, uniquely named HW-*.jpg in the app directory for the
                        // camera to write into. Only its name is kept in sPicture.
                        File fleSdPath = File.createTempFile("HW-", ".jpg", new File(Common.getAppDir(StudentsHomeworkEntry.this)));
                        // The camera receives a content URI from the FileProvider under this
                        // authority, which must match the app's declared provider. The grant flags
                        // let the camera write to it.
                        Uri uriPicture = FileProvider.getUriForFile(StudentsHomeworkEntry.this, "com.zalmelix.eschoolforteachers.provider", fleSdPath);
                        sPicture = fleSdPath.getName();

                        // Open Camera
                        Intent objCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        objCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriPicture);
                        objCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivityForResult(objCameraIntent,App.CAMERA_PHOTO);
                    } catch (Exception objException) {
                        objSnackbar = Snackbar.make(findViewById(R.id.rlContents), "Unable to Call Camera for Picture", Snackbar.LENGTH_LONG);
                        objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                        ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                        objSnackbar.show();
                    }
                } else if (item == 1) {
                    Intent objPictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    objPictureIntent.setType("image/*");
                    // Multiple selection is turned off, yet onActivityResult handles both a
                    // ClipData result and a plain data URI.
                    objPictureIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,false);
                    startActivityForResult(Intent.createChooser(objPictureIntent, "Select Picture"),App.GALLERY_PHOTO);
                } else if (item == 2) {
                    Intent objDocumentIntent = new Intent(StudentsHomeworkEntry.this, FileChooser.class);
                    // The chooser gets single-selection mode and a semicolon-separated extension
                    // filter. The chosen file comes back as the result's data URI, and its path is
                    // used directly.
                    objDocumentIntent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
                    objDocumentIntent.putExtra("ALLOWED_FILE_EXTENSIONS", "pdf;zip;docx;doc;xlsx;xls;png;jpg;jpeg;bmp;gif");
                    startActivityForResult(objDocumentIntent,App.DEVICE_FILE);
                }
            }
        }).show();
    }

    /**
     * Only RESULT_OK is handled; a cancelled pick leaves the slots, sIndex and sPicture unchanged.
     * The target slot's image and delete ids start at slot 1 and switch to slot 2 or 3 by sIndex.
     */
    @Override
    public void onActivityResult(int iRequestCode, int iResultCode, Intent objIntent) {
        super.onActivityResult(iRequestCode, iResultCode, objIntent);

        if (iResultCode == RESULT_OK) {
            // Any index other than "2" or "3", including "1", targets slot 1.
            int iFile = R.id.ivFile1;
            int iDelete = R.id.ivDelete1;
            if (sIndex.equalsIgnoreCase("2")) {
                iFile = R.id.ivFile2;
                iDelete = R.id.ivDelete2;
            } else if (sIndex.equalsIgnoreCase("3")) {
                iFile = R.id.ivFile3;
                iDelete = R.id.ivDelete3;
            }

            if (iRequestCode == App.CAMERA_PHOTO) {
                // sPicture was restored from the bundle if the activity was recreated while the
                // camera was open, so the photo is found even then.
                if (sPicture != null && !sPicture.equalsIgnoreCase("")) {
                    File appDir = new File(Common.getAppDir(this));
                    // mkdirs does nothing when the directory exists. If the target file is
                    // missing, the slot stays as it was and no message is shown.
                    appDir.mkdirs();
                    File file = new File(appDir, sPicture);
                    if (file.exists()) {
                        // resetPictureAngle runs on the file before it is shown, so both the
                        // preview and the later upload use whatever that call leaves on disk.
                        Common.resetPictureAngle(file);
                        // Adding the current time to the signature changes Glide's cache key on
                        // every load, so a reused path is read again rather than served from
                        // cache. thumbnail(0.2f) first shows a version at a fifth of the target
                        // size.
                        GlideApp.with(this).load(Uri.fromFile(file).toString()).signature(new ObjectKey(Uri.fromFile(file).toString() + "?t=" + System.currentTimeMillis())).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into((ImageView) findViewById(iFile));
                        ((ImageView) findViewById(iFile)).setContentDescription(file.getAbsolutePath());
                        ((ImageView) findViewById(iFile)).setOnClickListener(objPictureClickListener);
                        ((ImageView) findViewById(iDelete)).setVisibility(View.VISIBLE);
                    }
                } else {
                    objSnackbar = Snackbar.make(findViewById(R.id.rlContents), "Unable to Read the Camera Picture", Snackbar.LENGTH_LONG);
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    objSnackbar.show();
                }
            } else if (iRequestCode == App.GALLERY_PHOTO) {
                // Every ClipData item is written into the same slot, so when several arrive only
                // the last one that loads successfully remains.
                ClipData arlPictures = objIntent.getClipData();
                if (arlPictures != null) {
                    for (int i=0; i<arlPictures.getItemCount(); i++) {
                        ClipData.Item objPicture = arlPictures.getItemAt(i);

                        Cursor cursor = null;
                        try {
                            // Resolves the content URI to a file path through the MediaStore DATA
                            // column. A null cursor, a missing column or an empty result throws,
                            // and the catch shows a warning instead.
                            String[] proj = { MediaStore.Images.Media.DATA };
                            cursor = getContentResolver().query(objPicture.getUri(), proj, null, null, null);
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();

                            File file = new File(cursor.getString(column_index));
                            GlideApp.with(this).load(Uri.fromFile(file).toString()).signature(new ObjectKey(Uri.fromFile(file).toString() + "?t=" + System.currentTimeMillis())).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into((ImageView) findViewById(iFile));
                            ((ImageView) findViewById(iFile)).setContentDescription(file.getAbsolutePath());
                            ((ImageView) findViewById(iFile)).setOnClickListener(objPictureClickListener);
                            ((ImageView) findViewById(iDelete)).setVisibility(View.VISIBLE);
                        } catch (Exception objException) {
                            objSnackbar = Snackbar.make(findViewById(R.id.rlContents), "Unable to Read the selected Picture", Snackbar.LENGTH_LONG);
                            objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                            objSnackbar.show();
                        } finally {
                            // Closing in finally releases the cursor after both success and
                            // failure.
                            if (cursor != null) cursor.close();
                        }
                    }
                } else {
                    // This is the single-pick path, which does the same DATA lookup on the
                    // result's data URI.
                    Cursor cursor = null;
                    try {
                        String[] proj = { MediaStore.Images.Media.DATA };
                        cursor = getContentResolver().query(objIntent.getData(), proj, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();

                        File file = new File(cursor.getString(column_index));
                        GlideApp.with(this).load(Uri.fromFile(file).toString()).signature(new ObjectKey(Uri.fromFile(file).toString() + "?t=" + System.currentTimeMillis())).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into((ImageView) findViewById(iFile));
                        ((ImageView) findViewById(iFile)).setContentDescription(file.getAbsolutePath());
                        ((ImageView) findViewById(iFile)).setOnClickListener(objPictureClickListener);
                        ((ImageView) findViewById(iDelete)).setVisibility(View.VISIBLE);
                    } catch (Exception objException) {
                        objSnackbar = Snackbar.make(findViewById(R.id.rlContents), "Unable to Read the selected Picture", Snackbar.LENGTH_LONG);
                        objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                        ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                        objSnackbar.show();
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                }
            } else if (iRequestCode == App.DEVICE_FILE) {
                // Image extensions get a Glide preview that opens the picture viewer; anything
                // else gets the document icon and the file listener. For example, if
                // Common.getFileExtension returns "pdf" for report.pdf, the document branch is
                // taken.
                if (objIntent != null) {
                    File file = new File(objIntent.getData().getPath());
                    String sExtension = Common.getFileExtension(file.getName());
                    if (sExtension.equalsIgnoreCase("jpg") ||
                            sExtension.equalsIgnoreCase("jpeg") ||
                            sExtension.equalsIgnoreCase("png") ||
                            sExtension.equalsIgnoreCase("gif") ||
                            sExtension.equalsIgnoreCase("bmp")) {
                        GlideApp.with(this).load(Uri.fromFile(file).toString()).signature(new ObjectKey(Uri.fromFile(file).toString() + "?t=" + System.currentTimeMillis())).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into((ImageView) findViewById(iFile));
                        ((ImageView) findViewById(iFile)).setOnClickListener(objPictureClickListener);
                    } else {
                        ((ImageView) findViewById(iFile)).setImageResource(R.mipmap.document);
                        ((ImageView) findViewById(iFile)).setOnClickListener(objFileClickListener);
                    }
                    ((ImageView) findViewById(iFile)).setContentDescription(file.getAbsolutePath());
                    ((ImageView) findViewById(iDelete)).setVisibility(View.VISIBLE);
                }
            }
            // These are cleared after any OK result, including one whose request code matched no
            // branch, so a stale slot or file name never carries into the next request.
            sPicture = "";
            sIndex = "";
        }
    }

    /**
     * Resets the slot named by the delete control's tag. The file is deleted only when its path
     * lies under the app directory, the add icon returns, and a tap on the slot opens attachment
     * again. The local sIndex shadows the field, so a pending request's slot is not disturbed.
     */
    public void removeAttachment(View objView) {
        String sIndex = objView.getTag().toString();
        int iFile;
        int iDelete;
        if (sIndex.equalsIgnoreCase("2")) {
            iFile = R.id.ivFile2;
            iDelete = R.id.ivDelete2;
        } else if (sIndex.equalsIgnoreCase("3")) {
            iFile = R.id.ivFile3;
            iDelete = R.id.ivDelete3;
        } else {
            iFile = R.id.ivFile1;
            iDelete = R.id.ivDelete1;
        }
        // After a removal the content description is empty, so SaveHomeworkTask and
        // showAttachments skip the slot.
        String sSdPath = ((ImageView) findViewById(iFile)).getContentDescription().toString();
        if (sSdPath.contains(File.separator + App.APP_DIR + File.separator)) (new File(sSdPath)).delete();
        ((ImageView) findViewById(iFile)).setImageResource(R.mipmap.add_document);
        ((ImageView) findViewById(iFile)).setContentDescription("");
        ((ImageView) findViewById(iFile)).setOnClickListener(objAttachClickListener);
        ((ImageView) findViewById(iDelete)).setVisibility(View.GONE);
    }

    /**
     * Validates the form, then starts SaveHomeworkTask with the dropdown key as parameter 0 and
     * the trimmed details as parameter 1. When iSubject is set, the hidden dropdown's empty key is
     * accepted because the task sends iSubject instead.
     */
    public void saveHomework(View objView) {
        Spinner spnrSubject = findViewById(R.id.spnrSubject);
        String sSubject = aaSubject.getItem(spnrSubject.getSelectedItemPosition()).getKey();
        String sDetails = ((EditText) findViewById(R.id.etDetails)).getText().toString().trim();

        // Example: with iSubject 0 and the placeholder still selected, the key is "", so the user
        // is asked to pick a subject and nothing is sent.
        if (iSubject == 0 && sSubject.equalsIgnoreCase("")) {
            objSnackbar = Snackbar.make(findViewById(R.id.rlContents), "Please select the Subject", Snackbar.LENGTH_LONG);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            objSnackbar.show();
            spnrSubject.requestFocus();
        } else if (sDetails.equalsIgnoreCase("") || sDetails.length() == 0) {
            objSnackbar = Snackbar.make(findViewById(R.id.rlContents), "Please enter the Homework Details", Snackbar.LENGTH_LONG);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            objSnackbar.show();
            ((EditText) findViewById(R.id.etDetails)).requestFocus();
        } else {
            // An AsyncTask instance runs only once, so each tap creates a new one. onPreExecute
            // disables Save to block a second submit while this one is running.
            new SaveHomeworkTask().execute(sSubject, sDetails);
        }
    }

    /**
     * Reads the date and slot values on the UI thread in onPreExecute, builds and posts the
     * request in doInBackground, and handles the JSON reply on the UI thread. As an inner class it
     * reads the activity's ids and objHomework directly.
     */
    public class SaveHomeworkTask extends AsyncTask<String, Void, String> {
        public String date;
        public String file1Path, file2Path, file3Path;
        /**
         * Set up when the task is constructed in saveHomework on the UI thread, before
         * onPreExecute shows it.
         */
        public ProgressBox progressBox = ProgressBox.setup(StudentsHomeworkEntry.this);

        @Override
        public String doInBackground(String... parameters) {
            // Resized temporary copies are written to this external-storage app directory, which
            // is created if it is missing.
            String sAppDir = Environment.getExternalStorageDirectory().toString() + File.separator + App.APP_DIR + File.separator;
            (new File(sAppDir)).mkdirs();

            // Save Details
            ContentValues cvHomework = new ContentValues();
            cvHomework.put("AccountId", App.sAccountId);
            cvHomework.put("School",iSchool);
            cvHomework.put("Class",iClass);
            cvHomework.put("Section",iSection);
            // A fixed subject id wins over the dropdown key. For example, iSubject 7 sends "7"
            // whatever the dropdown shows.
            cvHomework.put("Subject", (iSubject > 0) ? String.valueOf(iSubject) : parameters[0]);
            cvHomework.put("Details", parameters[1]);
            cvHomework.put("Date", date);

            // Add the Files to the ContentValues (local files as data, URLs as they are)
            if (!file1Path.equalsIgnoreCase("")) {
                // An http or https value is sent unchanged as File1 with no File1Data. Any other
                // value is treated as a local path.
                if (!(file1Path.startsWith("http://") || file1Path.startsWith("https://"))) {
                    File file = new File(file1Path);
                    // A local path that no longer exists or cannot be read adds nothing for this
                    // slot, so the slot is sent as if empty.
                    if (file.exists() && file.canRead()) {
                        String sFileData;
                        String sExtension = Common.getFileExtension(file.getName());
                        // Only png, jpg and jpeg are resized; gif, bmp and documents are read as
                        // they are. If resizeImage returns false the original file is read
                        // instead, and the temporary copy is deleted either way.
                        if (sExtension.equalsIgnoreCase("png") || sExtension.equalsIgnoreCase("jpg") || sExtension.equalsIgnoreCase("jpeg")) {
                            File tmpFile = new File(sAppDir, "TMP-" + file.getName());
                            // The TMP- prefix keeps the resized copy apart from its source. For
                            // example, HW-123.jpg is resized into TMP-HW-123.jpg under sAppDir.
                            sFileData = Common.resizeImage(file, tmpFile, App.MAX_IMAGE_DIMENSION, App.MAX_IMAGE_QUALITY) ? Common.getFileData(tmpFile.getAbsolutePath()) : Common.getFileData(file.getAbsolutePath());
                            if (tmpFile.exists()) tmpFile.delete();
                        } else {
                            sFileData = Common.getFileData(file.getAbsolutePath());
                        }

                        // Only the file name goes in File1. The content goes in File1Data, in
                        // whatever form Common.getFileData produces.
                        cvHomework.put("File1", file.getName());
                        cvHomework.put("File1Data", sFileData);
                    }
                } else {
                    cvHomework.put("File1", file1Path);
                }
            }
            // Slots 2 and 3 repeat slot 1's steps under their own keys, so a change to one slot's
            // handling must be made in all three.
            if (!file2Path.equalsIgnoreCase("")) {
                if (!(file2Path.startsWith("http://") || file2Path.startsWith("https://"))) {
                    File file = new File(file2Path);
                    if (file.exists() && file.canRead()) {
                        String sFileData;
                        String sExtension = Common.getFileExtension(file.getName());
                        if (sExtension.equalsIgnoreCase("png") || sExtension.equalsIgnoreCase("jpg") || sExtension.equalsIgnoreCase("jpeg")) {
                            File tmpFile = new File(sAppDir, "TMP-" + file.getName());
                            sFileData = Common.resizeImage(file, tmpFile, App.MAX_IMAGE_DIMENSION, App.MAX_IMAGE_QUALITY) ? Common.getFileData(tmpFile.getAbsolutePath()) : Common.getFileData(file.getAbsolutePath());
                            if (tmpFile.exists()) tmpFile.delete();
                        } else {
                            sFileData = Common.getFileData(file.getAbsolutePath());
                        }

                        cvHomework.put("File2", file.getName());
                        cvHomework.put("File2Data", sFileData);
                    }
                } else {
                    cvHomework.put("File2", file2Path);
                }
            }
            if (!file3Path.equalsIgnoreCase("")) {
                if (!(file3Path.startsWith("http://") || file3Path.startsWith("https://"))) {
                    File file = new File(file3Path);
                    if (file.exists() && file.canRead()) {
                        String sFileData;
                        String sExtension = Common.getFileExtension(file.getName());
                        if (sExtension.equalsIgnoreCase("png") || sExtension.equalsIgnoreCase("jpg") || sExtension.equalsIgnoreCase("jpeg")) {
                            File tmpFile = new File(sAppDir, "TMP-" + file.getName());
                            sFileData = Common.resizeImage(file, tmpFile, App.MAX_IMAGE_DIMENSION, App.MAX_IMAGE_QUALITY) ? Common.getFileData(tmpFile.getAbsolutePath()) : Common.getFileData(file.getAbsolutePath());
                            if (tmpFile.exists()) tmpFile.delete();
                        } else {
                            sFileData = Common.getFileData(file.getAbsolutePath());
                        }

                        cvHomework.put("File3", file.getName());
                        cvHomework.put("File3Data", sFileData);
                    }
                } else {
                    cvHomework.put("File3", file3Path);
                }
            }
            // HomeworkId is added only when editing, so a new entry is posted without it.
            if (objHomework != null) cvHomework.put("HomeworkId", objHomework.iHomework);

            // Runs on the worker thread, and the string API.POST returns is handed to
            // onPostExecute as sResult.
            return API.POST("save-homework.php", cvHomework);
        }

        @Override
        public void onPreExecute(){
            super.onPreExecute();

            progressBox.show();

            ((Button) findViewById(R.id.btnSave)).setEnabled(false);
            // This is the yyyy-MM-dd form that onCreate stored in the content description.
            date = ((TextView) findViewById(R.id.tvDate)).getContentDescription().toString();
            file1Path = ((ImageView) findViewById(R.id.ivFile1)).getContentDescription().toString();
            file2Path = ((ImageView) findViewById(R.id.ivFile2)).getContentDescription().toString();
            file3Path = ((ImageView) findViewById(R.id.ivFile3)).getContentDescription().toString();

            // The snackbar is only prepared here. onPostExecute shows it, with new text and
            // colour, only when the save fails.
            objSnackbar = Snackbar.make(findViewById(R.id.rlContents), "Refreshing ...", Snackbar.LENGTH_LONG);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPostExecute(String sResult){
            try {
                JSONObject joResult = new JSONObject(sResult);
                if (joResult.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), joResult.getString("Message"), Toast.LENGTH_LONG).show();

                    // Return Intent
                    Intent intReturn = new Intent();
                    setResult(RESULT_OK, intReturn);
                    finish();
                } else {
                    objSnackbar.setText(joResult.getString("Message"));
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    objSnackbar.show();
                    ((Button) findViewById(R.id.btnSave)).setEnabled(true);
                }
            } catch (JSONException objException) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                objSnackbar.show();
                ((Button) findViewById(R.id.btnSave)).setEnabled(true);
            }
            // The progress box is dismissed on every path, including after finish.
            progressBox.dismiss();
        }
    }

    /**
     * Fills each non-empty slot from a path or URL and stores the value as the slot's content
     * description for saving, state saving and deletion to read. Images load through Glide and
     * open the viewer; other files show the document icon. A null or empty value leaves its slot
     * untouched, so this never clears a slot.
     */
    public void showAttachments(String sFile1, String sFile2, String sFile3) {
        if (sFile1 != null && !sFile1.equalsIgnoreCase("")) {
            String sExtension = Common.getFileExtension(sFile1);
            if (sExtension.equalsIgnoreCase("jpg") ||
                    sExtension.equalsIgnoreCase("jpeg") ||
                    sExtension.equalsIgnoreCase("png") ||
                    sExtension.equalsIgnoreCase("gif") ||
                    sExtension.equalsIgnoreCase("bmp")) {
                // Glide takes the string as given, so local paths and http URLs both work. The
                // time-stamped signature forces a fresh load, and thumbnail(0.4f) shows a
                // 0.4-scale version first.
                GlideApp.with(this).load(sFile1).signature(new ObjectKey(sFile1 + "?t=" + System.currentTimeMillis())).thumbnail(0.4f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into((ImageView) findViewById(R.id.ivFile1));
                ((ImageView) findViewById(R.id.ivFile1)).setOnClickListener(objPictureClickListener);
            } else {
                ((ImageView) findViewById(R.id.ivFile1)).setImageResource(R.mipmap.document);
                ((ImageView) findViewById(R.id.ivFile1)).setOnClickListener(objFileClickListener);
            }
            ((ImageView) findViewById(R.id.ivFile1)).setContentDescription(sFile1);
            ((ImageView) findViewById(R.id.ivDelete1)).setVisibility(View.VISIBLE);
        }
        // Slot 2 follows the same steps as slot 1, using its own views.
        if (sFile2 != null && !sFile2.equalsIgnoreCase("")) {
            String sExtension = Common.getFileExtension(sFile2);
            if (sExtension.equalsIgnoreCase("jpg") ||
                    sExtension.equalsIgnoreCase("jpeg") ||
                    sExtension.equalsIgnoreCase("png") ||
                    sExtension.equalsIgnoreCase("gif") ||
                    sExtension.equalsIgnoreCase("bmp")) {
                GlideApp.with(this).load(sFile2).signature(new ObjectKey(sFile2 + "?t=" + System.currentTimeMillis())).thumbnail(0.4f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into((ImageView) findViewById(R.id.ivFile2));
                ((ImageView) findViewById(R.id.ivFile2)).setOnClickListener(objPictureClickListener);
            } else {
                ((ImageView) findViewById(R.id.ivFile2)).setImageResource(R.mipmap.document);
                ((ImageView) findViewById(R.id.ivFile2)).setOnClickListener(objFileClickListener);
            }
            ((ImageView) findViewById(R.id.ivFile2)).setContentDescription(sFile2);
            ((ImageView) findViewById(R.id.ivDelete2)).setVisibility(View.VISIBLE);
        }
        // Slot 3 follows the same steps as slot 1, using its own views.
        if (sFile3 != null && !sFile3.equalsIgnoreCase("")) {
            String sExtension = Common.getFileExtension(sFile3);
            if (sExtension.equalsIgnoreCase("jpg") ||
                    sExtension.equalsIgnoreCase("jpeg") ||
                    sExtension.equalsIgnoreCase("png") ||
                    sExtension.equalsIgnoreCase("gif") ||
                    sExtension.equalsIgnoreCase("bmp")) {
                GlideApp.with(this).load(sFile3).signature(new ObjectKey(sFile3 + "?t=" + System.currentTimeMillis())).thumbnail(0.4f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into((ImageView) findViewById(R.id.ivFile3));
                ((ImageView) findViewById(R.id.ivFile3)).setOnClickListener(objPictureClickListener);
            } else {
                ((ImageView) findViewById(R.id.ivFile3)).setImageResource(R.mipmap.document);
                ((ImageView) findViewById(R.id.ivFile3)).setOnClickListener(objFileClickListener);
            }
            ((ImageView) findViewById(R.id.ivFile3)).setContentDescription(sFile3);
            ((ImageView) findViewById(R.id.ivDelete3)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens PictureViewer with the slot's value, which may be a local path or a URL. An empty
     * value does nothing.
     */
    public View.OnClickListener objPictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View objView) {
            // This local sPicture shadows the field, so the pending camera file name is left
            // alone.
            String sPicture = objView.getContentDescription().toString();
            if (!sPicture.equalsIgnoreCase("")) {
                Intent objIntent = new Intent(getBaseContext(), PictureViewer.class);
                objIntent.putExtra("Picture", sPicture);
                startActivity(objIntent);
            }
        }
    };

    /**
     * Looks in the downloads directory for a file with the name Common.getUrlFileName derives from
     * the slot value. If one exists it is opened; otherwise the value is queued for download, and
     * the completion is reported through brFileDownloaded. The match is by file name only.
     */
    public View.OnClickListener objFileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View objView) {
            String sPath = objView.getContentDescription().toString();
            if (!sPath.equalsIgnoreCase("")) {
                String sFileName = Common.getUrlFileName(sPath);

                // Open the downloaded file, or download it first
                File file = new File(Common.getDownloadsDir(), sFileName);
                if (file.exists()) {
                    Common.openApp(StudentsHomeworkEntry.this, file.getAbsolutePath());
                } else {
                    Common.addToDownloads(getApplicationContext(),sPath);
                }
            }
        }
    };

    /**
     * Receives DownloadManager's completion broadcast while registered and passes on the download
     * id, or -1 if the extra is missing, to Common.downloadCompleted.
     */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent objIntent) {
            Common.downloadCompleted(StudentsHomeworkEntry.this, getApplicationContext(), objIntent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1));
        }
    };

    /**
     * removeAttachment installs this on an emptied slot so that tapping it opens the attachment
     * dialog again. attachment reads the slot from the view's tag, so each slot image must carry
     * the same tag as its add control.
     */
    public View.OnClickListener objAttachClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View objView) {
            attachment(objView);
        }
    };
}
