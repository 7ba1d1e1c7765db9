/*
 * Runs a teacher's first-time account setup as a four-panel wizard inside one screen. On start it
 * fetches the school list from the API and shows it in a two-column grid. Tapping a school either
 * opens a separate app or its store listing, shows a notice, or stores the school's server and
 * shows the identity form. From there the user requests a PIN, verifies it and chooses a password.
 * Each step posts to the API from a background task whose result switches the visible panel and
 * advances iStep. Identity values captured by the PIN request live in shared fields and are sent
 * again by the two later requests, so the steps must run in that order.
 */
package com.zalmelix.eschoolforteachers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.zalmelix.eschoolforteachers.classes.School;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the whole wizard. The panels llSchool, llSetup, llVerify and llAccount share one layout
 * and only their visibility changes between steps, so findViewById reaches every panel's views at
 * any step.
 */
public class Account extends Activity {

    // GUI Variables
    public ArrayList<School> alSchools;
    public RecyclerView rvSchools;
    /**
     * Built over alSchools itself, so inserts made through the adapter also change alSchools.
     */
    public SchoolsAdapter objAdapter;
    /**
     * Anchor view for the task error snackbars; the offline and attempt-limit notices in the
     * button handlers anchor to svContents instead.
     */
    public CoordinatorLayout contentLayout;

    //Data Field
    public int iStep = 1;
    /**
     * School chosen at step 1: server, name and logo URL. They are copied from App in the click
     * handler, then written back to preferences and App once the account is created.
     */
    public String sServer = "";
    public String sSchool = "";
    public String sLogo = "";
    public String sGender = "";
    /**
     * Identity values captured in GeneratePinTask's background method. VerifyPinTask and
     * CreateAccountTask post them again, so they stay empty strings until a PIN request has run.
     */
    public String sCnicNo = "";
    public String sMobileNo = "";
    /**
     * Value taken from a successful PIN response and sent back unchanged with the PIN to the
     * verify endpoint.
     */
    public String sCode = "";

    /**
     * Back walks the wizard one panel down: step 2 returns to the school grid and step 3 returns
     * to the form. At steps 1 and 4 the default handler runs and closes the screen, so a user on
     * the password panel cannot go back to the PIN panel.
     */
    @Override
    public void onBackPressed() {

        // If Step #2 then Return to Step 01
        // If Step #3 then Return to Step 02
        // Else call Default
        if (iStep == 2) {
            ((LinearLayout) findViewById(R.id.llSetup)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.llSchool)).setVisibility(View.VISIBLE);
            iStep = 1;
        }
        else
        if (iStep == 3) {
            ((LinearLayout) findViewById(R.id.llSetup)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.llVerify)).setVisibility(View.GONE);

            ((TextInputLayout) findViewById(R.id.tilPinCode)).setErrorEnabled(false);
            ((TextInputLayout) findViewById(R.id.tilPinCode)).setError("");
            ((TextView) findViewById(R.id.etPinCode)).setText("");
            ((Button) findViewById(R.id.btnGenerate)).setEnabled(true);

            // The PIN field and its error are cleared and btnGenerate is re-enabled because a
            // successful request leaves that button disabled from onPreExecute. Without this the
            // user could not ask for a new PIN after going back.
            iStep = 2;
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Firebase is initialised first, then the layout, then the connectivity check. Only when
     * online are the gender spinner, grid and adapter wired and the school list requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Firebase Initialize
        FirebaseApp.initializeApp(Account.this);

        // Layout
        setContentView(R.layout.account);

        // Check Internet Connection
        if(Common.isOffline(Account.this))
        {
            // When offline the screen closes at once. The return keeps the remaining setup and the
            // download task from running on a finishing activity.
            Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Keyboard Hide
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Craete Adapter of list [Genders]
        // Gender Data Items Gender
        String[] aGenders = { "Male", "Female" };
        // The selected item's text, "Male" or "Female", is what generatePin later sends as Gender.
        // The array order therefore sets both the default choice and the posted values.
        ArrayAdapter<String> aaGenders = new ArrayAdapter<>(Account.this, R.layout.spinner_home, aGenders);
        aaGenders.setDropDownViewResource(R.layout.spinner_item_home);

        // Spinner Select Gender Data Bind
        Spinner spnrGender = (Spinner) findViewById(R.id.spnrGender);
        spnrGender.setAdapter(aaGenders);

        // Layout
        contentLayout = (CoordinatorLayout) findViewById(R.id.clContent);

        // Recycler View
        rvSchools = (RecyclerView) findViewById(R.id.rvSchools);

        // Items in List
        alSchools = new ArrayList<School>();

        // Bind Items to Recycler View
        objAdapter = new SchoolsAdapter(alSchools);
        rvSchools.setHasFixedSize(false);
        rvSchools.setAdapter(objAdapter);

        // Recycler View Layout Manager
        GridLayoutManager objLayoutManager = new GridLayoutManager(Account.this, 2);
        objLayoutManager.scrollToPosition(0);
        rvSchools.setLayoutManager(objLayoutManager);

        // Load All Schools - Asynchronously
        new LoadSchoolsTask(Account.this).execute();
    }

    /*---------------------------------------------------------------------
        Load All Schools Data Asynchronous Class
    ----------------------------------------------------------------------*/
    public class LoadSchoolsTask extends AsyncTask<Void, Void, String> {

        // Class Data Variable(s)
        public final ProgressBox progressBox;

        // Constructor
        public LoadSchoolsTask(Context context) {
            // The box is built in the constructor, on the thread that creates the task.
            // onPreExecute and onPostExecute both run on the main thread and show and dismiss this
            // same box.
            progressBox = ProgressBox.setup(context);
        }

        /**
         * Runs off the main thread and returns the raw response body of the schools endpoint for
         * onPostExecute to parse.
         */
        @Override
        public String doInBackground(Void... params) {

            // API Call
            return API.GET("schools.php");
        }

        @Override
        public void onPostExecute(String sResult) {

            // Object
            JSONObject jObject;

            // The body must be a JSON object with a Status key. When Status is OK, Schools must be
            // an array of objects, each with Id, Name, Organization, Logo and Server. A missing
            // key or malformed body lands in the catch below.
            try {
                // Extract Data from JSON Object
                jObject = new JSONObject(sResult);

                // API Response Check
                if(jObject.getString("Status").equalsIgnoreCase("OK")) {

                    // Schools
                    JSONArray jArraySchools = jObject.getJSONArray("Schools");

                    // Items to Adapter
                    for (int i = 0; i < jArraySchools.length(); i++) {

                        // Item to Adapter
                        School objSchool = new School(
                                jArraySchools.getJSONObject(i).getInt("Id"),
                                jArraySchools.getJSONObject(i).getString("Name"),
                                jArraySchools.getJSONObject(i).getString("Organization"),
                                jArraySchools.getJSONObject(i).getString("Logo"),
                                jArraySchools.getJSONObject(i).getString("Server"));

                        // Inserting at index i into the initially empty list appends in response
                        // order, so array entry 0 becomes the first tile. If a later entry throws,
                        // the schools already added stay in the grid and the error snackbar shows
                        // as well.
                        objAdapter.add(i, objSchool);
                    }
                }
                else {

                    // Notice: Something went wrong!
                    Snackbar objSnackBar = Snackbar.make(contentLayout, jObject.getString("Message"), Snackbar.LENGTH_LONG);
                    // Every error snackbar in this screen uses the same styling: a red background,
                    // with the message turned white through the library's snackbar_text view. On a
                    // non-OK status the server's Message text is shown as it is.
                    objSnackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView tvMessage = (TextView) objSnackBar.getView().findViewById(R.id.snackbar_text);
                    tvMessage.setTextColor(Color.parseColor("#ffffff"));
                    objSnackBar.show();
                }
            } catch (JSONException ex) {
                // Parse failures and missing keys show a generic retry notice. No new load is
                // started from this screen, so loading again needs the screen to be reopened.
                Snackbar objSnackBar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                objSnackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView tvMessage = (TextView) objSnackBar.getView().findViewById(R.id.snackbar_text);
                tvMessage.setTextColor(Color.parseColor("#ffffff"));
                objSnackBar.show();
            }

            // Progress Box Hide
            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            // Shows the box before the background call starts. Both the success path and the
            // JSON-error path of onPostExecute dismiss it at the end.
            super.onPreExecute();

            // Progress Box Visible
            progressBox.show();
        }
    }

    /*---------------------------------------------------------------------
        Recycler View Adapter Class
    ----------------------------------------------------------------------*/
    public class SchoolsAdapter extends RecyclerView.Adapter<SchoolsAdapter.ViewHolder> {

        /**
         * Holds the three views of one account_school tile, so binding does not search the view
         * tree every time.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            // Class Variables
            public TextView tvName;
            public TextView tvOrganization;
            public ImageView ivLogo;

            public ViewHolder(View v) {
                super(v);

                // Controls Map
                tvName = (TextView) v.findViewById(R.id.tvName);
                tvOrganization = (TextView) v.findViewById(R.id.tvOrganization);
                ivLogo = (ImageView) v.findViewById(R.id.ivLogo);
            }
        }

        // Schools List
        public List<School> schools;

        // Adapter Constructor
        public SchoolsAdapter(List<School> alSchools) {
            // Keeps the caller's list rather than a copy, so alSchools and this adapter show the
            // same data. Changes should go through add or remove so that the matching notify call
            // runs.
            schools = alSchools;
        }

        // On Create View Holder
        @Override
        public SchoolsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Holder if not have values
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_school, parent, false);
            // attachToRoot is false because RecyclerView adds the tile to the parent itself.
            return new ViewHolder(v);
        }

        /**
         * Binds one school to its tile and stores the School on the tile's parent layout, which is
         * where the click listener looks it up.
         */
        @Override
        public void onBindViewHolder(SchoolsAdapter.ViewHolder holder, int iPos) {

            // School Data Bind
            School cSchool = schools.get(iPos);
            holder.tvName.setText(cSchool.sName);
            // The logo loads through Glide with the URL string as cache signature. A changed URL
            // therefore fetches again, while the same URL reuses the cached image. A half-size
            // thumbnail and the placeholder show until the image arrives.
            holder.tvOrganization.setText(cSchool.sOrganization);

            // Image Load
            GlideApp.with(getBaseContext())
                    .load(cSchool.sLogo)
                    .signature(new ObjectKey(cSchool.sLogo))
                    .thumbnail(0.5f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.ivLogo);

            // ON Click Listener
            holder.ivLogo.setOnClickListener(schoolClickListener);

            // Tag to Parent Layout
            LinearLayout llParent = (LinearLayout) holder.ivLogo.getParent();
            // The listener is attached to the logo only, so only the image is tappable. The tag
            // goes on the logo's direct parent, which must be a LinearLayout; the click handler
            // casts v.getParent() the same way, so changing that layout breaks both casts.
            llParent.setTag(cSchool);
        }

        @Override
        public int getItemCount() {
            // Count read straight from the shared list, so it always reflects the current contents
            // of alSchools.
            return schools.size();
        }

        // Insert a new item to the Recycler View on a predefined position
        public void add(int iPos, School cSchool) {
            // iPos must be between 0 and the current size inclusive, or List.add throws
            // IndexOutOfBoundsException. The list changes before the notify so that the count
            // already matches.
            schools.add(iPos, cSchool);
            notifyItemInserted(iPos);
        }

        // Insert a new item to the Recycler View on top
        public void add(School cSchool) {
            schools.add(0, cSchool);
            notifyItemInserted(0);
        }

        // Remove a Recycler View item at given position
        public void remove(int iCurPos) {
            // iCurPos must be a valid index. The item is removed before notifying, so getItemCount
            // already reflects the removal.
            schools.remove(iCurPos);
            notifyItemRemoved(iCurPos);
        }

        // Remove a Recycler View item using reference of it
        public void remove(School objSchool) {
            // The school must be in the list. indexOf compares with equals and gives -1 when there
            // is no match, and removing at -1 throws IndexOutOfBoundsException.
            int iCurPos = schools.indexOf(objSchool);
            schools.remove(iCurPos);
            notifyItemRemoved(iCurPos);
        }

        // For Dynamic Change in Controls on Item select
        @Override
        public long getItemId(int position) {
            // Ids equal the row index, so an id follows the position and not the school.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so a holder created for one row is never reused
            // for another row. Every row therefore inflates its own tile.
            return position;
        }

        // On Click Listener
        public View.OnClickListener schoolClickListener = new View.OnClickListener() {
            // The school's Server value picks one of three paths. A value starting with
            // "com.zalmelix." is treated as an app package and launched or opened in the
            // store. An empty value shows a "not linked" notice. Anything else is treated as the
            // school's server and opens the setup form.
            @Override
            public void onClick(View v) {

                // Selected School
                LinearLayout llParent = (LinearLayout) v.getParent();
                // v is the logo ImageView; this reads back the School that onBindViewHolder stored
                // on the logo's parent.
                School cSchool = (School) llParent.getTag();

                // If Package Name (Server)
                if (cSchool.sServer.startsWith("com.zalmelix.")) {

                    // Launch Intent
                    Intent objIntent = null;

                    // Check App installed
                    try {
                        // getLaunchIntentForPackage returns null, rather than throwing, when no
                        // launchable app has this package. A null intent makes startActivity below
                        // throw, and that catch then sends the user to the store listing.
                        objIntent = getPackageManager().getLaunchIntentForPackage(cSchool.sServer);
                    } catch (Exception ex) {
                        // App Not Installed
                        objIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + cSchool.sServer));
                        startActivity(objIntent);
                        return;
                    }

                    // Launch App
                    try {
                        startActivity(objIntent);
                    } catch (Exception ex) {
                        // App Not Installed
                        try {
                            // The market link needs an installed store app to handle it. Without
                            // one, startActivity throws and the web listing is tried next.
                            objIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + cSchool.sServer));
                            startActivity(objIntent);
                        }
                        catch (Exception exc) {
                            // No store app: the store's web page
                            try {
                                // If nothing can open the web address either, the failure is
                                // swallowed and the tap does nothing.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + cSchool.sServer)));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                else
                if (cSchool.sServer.equalsIgnoreCase("")) {

                    // Notice: School is not Linked Yet
                    Snackbar objSnackBar = Snackbar.make(contentLayout, "This School is not Linked with the App yet, contact your school.", Snackbar.LENGTH_LONG);
                    objSnackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView tvMessage = (TextView) objSnackBar.getView().findViewById(R.id.snackbar_text);
                    tvMessage.setTextColor(Color.parseColor("#ffffff"));
                    objSnackBar.show();
                }
                else {

                    // Step 1, School Select, Setup
                    ((LinearLayout) findViewById(R.id.llSetup)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.llSchool)).setVisibility(View.GONE);

                    // School Globalize
                    App.sServer = cSchool.sServer;
                    // App's static fields hold the chosen school for other screens. The activity
                    // fields below keep their own copies for the final save after account
                    // creation.
                    App.sSchool = cSchool.sName;
                    App.sLogo = cSchool.sLogo;

                    // School Activity Globalize
                    sServer = App.sServer;
                    sSchool = App.sSchool;
                    sLogo = App.sLogo;

                    // Step 2 means the form panel is showing; onBackPressed uses this value to
                    // return to the grid.
                    iStep = 2;

                    // The server text picks the length limits and hint for the ID and mobile
                    // fields: 9 and 10 characters with a National ID hint when it contains the
                    // checked domain, and 13 and 11 with a CNIC hint otherwise. setFilters
                    // replaces earlier filters, so picking another school resets the limits.
                    if (sServer.contains("eschoolghana.com")) {
                        ((EditText) findViewById(R.id.etCnicNo)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
                        ((TextInputLayout) findViewById(R.id.tilCnicNo)).setHint("National ID");
                        ((EditText) findViewById(R.id.etMobileNo)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                    }
                    else {
                        ((EditText) findViewById(R.id.etCnicNo)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
                        ((TextInputLayout) findViewById(R.id.tilCnicNo)).setHint("CNIC Number");
                        ((EditText) findViewById(R.id.etMobileNo)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                    }
                }
            }
        };
    }

    /**
     * Click handler for the form's generate button. It checks the ID, the mobile and then the
     * employee ID, and stops at the first bad field with its error shown and focus moved there. It
     * then checks connectivity and the daily attempt limit before starting GeneratePinTask.
     */
    public void generatePin(View v) {

        Spinner spnGender = (Spinner) findViewById(R.id.spnrGender);
        TextInputLayout tilCnicNo = (TextInputLayout) findViewById(R.id.tilCnicNo);
        EditText etCnicNo = (EditText) findViewById(R.id.etCnicNo);
        TextInputLayout tilMobileNo = (TextInputLayout) findViewById(R.id.tilMobileNo);
        EditText etMobileNo = (EditText) findViewById(R.id.etMobileNo);
        TextInputLayout tilEmployeeId = (TextInputLayout) findViewById(R.id.tilEmployeeId);
        EditText etEmployeeId = (EditText) findViewById(R.id.etEmployeeId);

        String sGender = spnGender.getSelectedItem().toString();
        String sCnicNo = etCnicNo.getText().toString().trim();
        String sMobileNo = etMobileNo.getText().toString().trim();
        String sEmployeeId = etEmployeeId.getText().toString().trim();

        // Values are trimmed first, so surrounding spaces do not count toward the minimum of 13
        // characters.
        if (sCnicNo.length() < 13) {
            tilCnicNo.setErrorEnabled(true);
            tilCnicNo.setError("Please enter your valid CNIC Number");
            etCnicNo.requestFocus();
            return;
        }
        else {
            tilCnicNo.setErrorEnabled(false);
            tilCnicNo.setError("");
        }

        // A valid mobile has at least 11 characters and starts with "03". For example, 03 followed
        // by nine digits passes, while 3 followed by ten digits fails the prefix test.
        if ((sMobileNo.length() < 11) || (sMobileNo.startsWith("03") == false)) {
            tilMobileNo.setErrorEnabled(true);
            tilMobileNo.setError("Please enter your valid Mobile Number");
            etMobileNo.requestFocus();
            return;
        }
        else {
            tilMobileNo.setErrorEnabled(false);
            tilMobileNo.setError("");
        }

        // Needs six characters or more. The employee ID is posted only with the PIN request and is
        // not kept for later steps.
        if (sEmployeeId.length() < 6) {
            tilEmployeeId.setErrorEnabled(true);
            tilEmployeeId.setError("Please enter your Employee ID");
            etEmployeeId.requestFocus();
            return;
        }
        else {
            tilEmployeeId.setErrorEnabled(false);
            tilEmployeeId.setError("");
        }

        // Hide Soft Keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only after every field passes, so after a field error it stays up
        // for the correction.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Check Internet Connection
        if(Common.isOffline(Account.this))
        {
            // Notice: Please connect to Internet
            Snackbar objSnackBar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            objSnackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            TextView tvMessage = (TextView) objSnackBar.getView().findViewById(R.id.snackbar_text);
            tvMessage.setTextColor(Color.parseColor("#ffffff"));
            objSnackBar.show();
            return;
        }

        // Get Today Date
        String sDate = new SimpleDateFormat("dd-MM-yyyyy").format(new Date());

        // Trials START
        SharedPreferences sharedPref = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
        // Attempt counts are stored per day and per mobile number, under a key made of today's
        // formatted date, a hyphen and the number. A new day or another number starts again from
        // 0. The date pattern must match the one in GeneratePinTask, which writes the count, or
        // reads and writes would use different keys.
        int iTrimCount = sharedPref.getInt(sDate + "-" + sMobileNo, 0);

        // The limit is five attempts per number per day. The fifth request reads 4 and is allowed,
        // the task then stores 5, and a sixth request reads 5 and stops here. This notice stays
        // until it is dismissed or replaced.
        if (iTrimCount >= 5) {

            // Notice: You cannot re-try more, contact school office
            Snackbar objSnackBar = Snackbar.make(findViewById(R.id.svContents), "You cannot re-try more, please contact school office or try again after 24 Hours.", Snackbar.LENGTH_INDEFINITE);
            objSnackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            TextView tvMessage = (TextView) objSnackBar.getView().findViewById(R.id.snackbar_text);
            tvMessage.setTextColor(Color.parseColor("#ffffff"));
            objSnackBar.show();
            return;
        }

        // Generate PIN Asynchronously
        new GeneratePinTask(Account.this).execute(sGender, sCnicNo, sMobileNo, sEmployeeId);
    }

    /*---------------------------------------------------------------------
        Genrate PIN Asynchronous Class
    ----------------------------------------------------------------------*/
    public class GeneratePinTask extends AsyncTask<String, Void, String> {

        // Class Data Variable(s)
        public final ProgressBox progressBox;

        // Constructor
        public GeneratePinTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        /**
         * The count is raised before the request is sent, so a request that fails or returns an
         * error still counts toward the daily limit. commit writes to disk synchronously on this
         * background thread.
         */
        @Override
        public String doInBackground(String... params) {

            // Get Today Date
            String sDate = new SimpleDateFormat("dd-MM-yyyyy").format(new Date());

            // Trials START
            SharedPreferences sharedPref = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            // params arrive as gender, ID, mobile and employee ID, in the order generatePin passes
            // them. Index 2 is the mobile number that keys the counter.
            int iTrimCount = sharedPref.getInt(sDate + "-" + params[2], 0);
            editor.putInt(sDate + "-" + params[2], (iTrimCount + 1)); // Increase by 1
            editor.commit();

            // POST Data
            ContentValues cvPost = new ContentValues();
            // Data Post
            cvPost.put("Gender", params[0]);
            cvPost.put("CnicNo", params[1]);
            cvPost.put("MobileNo", params[2]);
            cvPost.put("EmployeeId", params[3]);
            cvPost.put("TokenId", App.sTokenId);

            // Local Copy
            sGender = params[0];
            // These fields are written on the background thread and read later by VerifyPinTask
            // and CreateAccountTask. They are set before the request, so they hold the latest
            // attempt's values even when that request fails.
            sCnicNo = params[1];
            sMobileNo = params[2];

            // API Call
            return API.POST("generate-pin-code.php", cvPost);
        }

        @Override
        public void onPostExecute(String sResult) {

            // Object
            JSONObject jObject;

            // A non-OK status or malformed body re-enables btnGenerate, so the user can correct
            // the form and try again; the attempt has already been counted.
            try {
                // Extract Data from JSON Object
                jObject = new JSONObject(sResult);

                // API Response Check
                if(jObject.getString("Status").equalsIgnoreCase("OK")) {

                    // Local Copy
                    sCode = jObject.getString("Code");

                    // Step 2, PIN Code, Setup
                    ((LinearLayout) findViewById(R.id.llSetup)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llVerify)).setVisibility(View.VISIBLE);

                    // On OK the response Code is kept in sCode and the verify panel is shown.
                    // btnGenerate stays disabled until back returns to the form.
                    iStep = 3;
                }
                else {

                    // Notice: Something went wrong!
                    Snackbar objSnackBar = Snackbar.make(contentLayout, jObject.getString("Message"), Snackbar.LENGTH_LONG);
                    objSnackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView tvMessage = (TextView) objSnackBar.getView().findViewById(R.id.snackbar_text);
                    tvMessage.setTextColor(Color.parseColor("#ffffff"));
                    objSnackBar.show();

                    // Button Enable
                    ((Button) findViewById(R.id.btnGenerate)).setEnabled(true);
                    ((EditText) findViewById(R.id.etCnicNo)).requestFocus();
                }
            } catch (JSONException ex) {

                // Button Enable
                ((Button) findViewById(R.id.btnGenerate)).setEnabled(true);

                Snackbar objSnackBar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                objSnackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView tvMessage = (TextView) objSnackBar.getView().findViewById(R.id.snackbar_text);
                tvMessage.setTextColor(Color.parseColor("#ffffff"));
                objSnackBar.show();
            }

            // Progress Box Hide
            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            // btnGenerate is disabled while the request runs, so a second tap cannot start a
            // parallel request and count another attempt.
            super.onPreExecute();

            // Progress Box Visible
            progressBox.show();

            // Button Disable
            ((Button) findViewById(R.id.btnGenerate)).setEnabled(false);
        }
    }

    /**
     * Click handler for btnVerify. It requires a PIN of at least six characters after trimming,
     * then checks connectivity and starts VerifyPinTask with that PIN.
     */
    public void verifyPin(View v) {

        TextInputLayout tilPinCode = (TextInputLayout) findViewById(R.id.tilPinCode);
        EditText etPinCode = (EditText) findViewById(R.id.etPinCode);

        String sPinCode = etPinCode.getText().toString().trim();
        if (sPinCode.length() < 6) {
            tilPinCode.setErrorEnabled(true);
            tilPinCode.setError("Please enter the correct PIN Code");
            etPinCode.requestFocus();
            return;
        }
        else {
            tilPinCode.setErrorEnabled(false);
            tilPinCode.setError("");
        }

        // Hide Soft Keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Check Internet Connection
        if(Common.isOffline(Account.this))
        {
            // Notice: Please connect to Internet
            Snackbar objSnackBar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            objSnackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            TextView tvMessage = (TextView) objSnackBar.getView().findViewById(R.id.snackbar_text);
            tvMessage.setTextColor(Color.parseColor("#ffffff"));
            objSnackBar.show();
            return;
        }

        // Verify PIN Asynchronously
        new VerifyPinTask(Account.this).execute(sPinCode);
    }

    /*---------------------------------------------------------------------
        Verify PIN Asynchronous Class
    ----------------------------------------------------------------------*/
    public class VerifyPinTask extends AsyncTask<String, Void, String> {

        // Class Data Variable(s)
        public final ProgressBox progressBox;

        // Constructor
        public VerifyPinTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        /**
         * Clears the stored notification title and message before posting. The PIN is sent with
         * the mobile, ID, gender and sCode kept from the PIN request, so this task relies on
         * GeneratePinTask having succeeded first.
         */
        @Override
        public String doInBackground(String... params) {

            // Notification Reset
            SharedPreferences sharedPref = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("NotificationTitle", "");
            editor.putString("NotificationMessage", "");
            editor.commit();

            // POST Data
            ContentValues cvPost = new ContentValues();
            // Data Post
            cvPost.put("PinCode", params[0]);
            cvPost.put("MobileNo", sMobileNo);
            cvPost.put("CnicNo", sCnicNo);
            cvPost.put("Gender", sGender);
            cvPost.put("Code", sCode);

            // API Call
            return API.POST("verify-pin-code.php", cvPost);
        }

        @Override
        public void onPostExecute(String sResult) {

            // Object
            JSONObject jObject;

            // A rejected PIN or malformed body re-enables btnVerify and refocuses the PIN field,
            // and the wizard stays at step 3.
            try {
                // Extract Data from JSON Object
                jObject = new JSONObject(sResult);

                // PIN Check
                if(jObject.getString("Status").equalsIgnoreCase("OK")) {

                    // Step 4, Account, Setup
                    ((LinearLayout) findViewById(R.id.llSetup)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llVerify)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llAccount)).setVisibility(View.VISIBLE);

                    ((EditText) findViewById(R.id.etUsername)).setText(sMobileNo);

                    // The username field is prefilled with the mobile number, which is also what
                    // CreateAccountTask saves as Username. Step 4 is the last panel, and
                    // onBackPressed treats it like step 1 by closing the screen.
                    iStep = 4;
                }
                else {
                    // Notice: Something went wrong!
                    Snackbar objSnackBar = Snackbar.make(contentLayout, jObject.getString("Message"), Snackbar.LENGTH_LONG);
                    objSnackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView tvMessage = (TextView) objSnackBar.getView().findViewById(R.id.snackbar_text);
                    tvMessage.setTextColor(Color.parseColor("#ffffff"));
                    objSnackBar.show();

                    // Button Enable
                    ((Button) findViewById(R.id.btnVerify)).setEnabled(true);
                    ((EditText) findViewById(R.id.etPinCode)).requestFocus();
                }
            } catch (JSONException ex) {

                // Button Enable
                ((Button) findViewById(R.id.btnVerify)).setEnabled(true);

                Snackbar objSnackBar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                objSnackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView tvMessage = (TextView) objSnackBar.getView().findViewById(R.id.snackbar_text);
                tvMessage.setTextColor(Color.parseColor("#ffffff"));
                objSnackBar.show();
            }

            // Progress Box Hide
            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            // btnVerify is disabled during the request. It stays disabled on success, because the
            // verify panel is hidden then.
            super.onPreExecute();

            // Progress Box Visible
            progressBox.show();

            // Button Disable
            ((Button) findViewById(R.id.btnVerify)).setEnabled(false);
        }
    }

    /**
     * Click handler for btnAccount. Passwords are trimmed before the checks, so leading and
     * trailing spaces are dropped from what is sent. The minimum is five characters after
     * trimming.
     */
    public void setupAccount(View v) {

        TextInputLayout tilPassword = (TextInputLayout) findViewById(R.id.tilPassword);
        EditText etPassword = (EditText) findViewById(R.id.etPassword);
        TextInputLayout tilConfirmPassword = (TextInputLayout) findViewById(R.id.tilConfirmPassword);
        EditText etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);

        String sPassword = etPassword.getText().toString().trim();
        String sConfirmPassword = etConfirmPassword.getText().toString().trim();
        if (sPassword.length() < 5) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError("The Password length should be minimum 5 characters");
            etPassword.requestFocus();
            return;
        }
        else {
            tilPassword.setErrorEnabled(false);
            tilPassword.setError("");
        }

        // The confirmation must match exactly, letter case included. Only sPassword is sent.
        if ((sConfirmPassword.length() < 5) || (! sPassword.equals(sConfirmPassword))) {
            tilConfirmPassword.setErrorEnabled(true);
            tilConfirmPassword.setError("Invalid Password, please re-type your password to confirm");
            etConfirmPassword.requestFocus();
            return;
        }
        else {
            tilConfirmPassword.setErrorEnabled(false);
            tilConfirmPassword.setError("");
        }

        // Hide Soft Keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Check Internet Connection
        if(Common.isOffline(Account.this))
        {
            // Notice: Please connect to Internet
            Snackbar objSnackBar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            objSnackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            TextView tvMessage = (TextView) objSnackBar.getView().findViewById(R.id.snackbar_text);
            tvMessage.setTextColor(Color.parseColor("#ffffff"));
            objSnackBar.show();
            return;
        }

        // Create Account Asynchronously
        new CreateAccountTask(Account.this).execute(sPassword);
    }

    /*---------------------------------------------------------------------
        Create Account Asynchronous Class
    ----------------------------------------------------------------------*/
    public class CreateAccountTask extends AsyncTask<String, Void, String> {

        // Class Data Variable(s)
        public final ProgressBox progressBox;

        // Constructor
        public CreateAccountTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        /**
         * Posts the gender, ID and mobile kept from the PIN request together with the new password
         * from params[0].
         */
        @Override
        public String doInBackground(String... params) {

            // POST Data
            ContentValues cvPost = new ContentValues();
            // Data Post
            cvPost.put("Gender", sGender);
            cvPost.put("CnicNo", sCnicNo);
            cvPost.put("MobileNo", sMobileNo);
            cvPost.put("Password", params[0]);

            // API Call
            return API.POST("setup-account.php", cvPost);
        }

        @Override
        public void onPostExecute(String sResult) {

            // Object
            JSONObject jObject;

            // On OK the school and user details go to the AppInfo preferences and to App's static
            // fields, and then the activity finishes. The toast is still shown because finish only
            // schedules the close.
            try {
                // Extract Data from JSON Object
                jObject = new JSONObject(sResult);

                // Account Creation Check
                if(jObject.getString("Status").equalsIgnoreCase("OK")) {

                    // Save User Account Information - (Server, School, Logo, Gender and Username)
                    SharedPreferences sharedPref = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Data Save
                    editor.putString("Server", sServer);
                    editor.putString("School", sSchool);
                    editor.putString("Logo", sLogo);
                    editor.putString("Gender", sGender);
                    editor.putString("Username", sMobileNo);
                    // commit is synchronous, so the saved login is on disk before the screen
                    // closes.
                    editor.commit();

                    // Globalize
                    App.sServer = sServer;
                    App.sSchool = sSchool;
                    App.sLogo = sLogo;
                    App.sGender = sGender;
                    App.sUsername = sMobileNo;

                    // Clean Account Activity
                    finish();

                    // Notice: Account has been created successfully
                    Toast.makeText(getBaseContext(), "Your Account has been Created successfully", Toast.LENGTH_LONG).show();
                }
                else {
                    // Notice: Something went wrong!
                    Snackbar objSnackBar = Snackbar.make(contentLayout, jObject.getString("Message"), Snackbar.LENGTH_LONG);
                    objSnackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView tvMessage = (TextView) objSnackBar.getView().findViewById(R.id.snackbar_text);
                    tvMessage.setTextColor(Color.parseColor("#ffffff"));
                    objSnackBar.show();

                    // Button Enable
                    ((Button) findViewById(R.id.btnAccount)).setEnabled(true);
                    ((EditText) findViewById(R.id.etPassword)).requestFocus();
                }
            } catch (JSONException ex) {

                // Button Enable
                ((Button) findViewById(R.id.btnAccount)).setEnabled(true);

                Snackbar objSnackBar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                objSnackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView tvMessage = (TextView) objSnackBar.getView().findViewById(R.id.snackbar_text);
                tvMessage.setTextColor(Color.parseColor("#ffffff"));
                objSnackBar.show();
            }

            // Progress Box Hide
            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            // btnAccount is disabled while the request runs. It is re-enabled only on failure; on
            // success the activity finishes instead.
            super.onPreExecute();

            // Progress Box Visible
            progressBox.show();

            // Button Disable
            ((Button) findViewById(R.id.btnAccount)).setEnabled(false);
        }
    }
}
