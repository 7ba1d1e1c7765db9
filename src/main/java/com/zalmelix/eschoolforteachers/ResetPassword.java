/*
 * Runs a four-step password reset for a teacher account. The user picks a school from a grid
 * loaded from the server, enters gender, ID number and mobile number to request a PIN, enters that
 * PIN, and then sets a new password. Each step is a LinearLayout panel shown or hidden by hand,
 * and iStep records which panel is visible so the back button can step backwards. Network calls
 * run in AsyncTask subclasses that read a JSON reply: Status "OK" means success, otherwise a
 * Message is shown. Values from earlier steps are kept in the activity's fields and reused by
 * later requests, so the steps must run in order.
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

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.zalmelix.eschoolforteachers.classes.School;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task and adapter classes are inner (non-static) classes, so they call findViewById and read
 * and write this activity's fields directly.
 */
public class ResetPassword extends Activity {

    public CoordinatorLayout contentLayout;
    public RecyclerView rvSchools;
    public ArrayList<School> alSchools;
    public SchoolsAdapter objAdapter;
    /**
     * Visible panel: 1 is the school grid, 2 the account form, 3 PIN entry and 4 the new password.
     * It is set by the logo click and the task callbacks, and read by onBackPressed.
     */
    public int iStep = 1;
    /**
     * Values carried between steps. Server, school and logo come from the tapped school; gender,
     * ID and mobile are set by GeneratePinTask; sCode is set from the PIN reply. Each stays empty
     * until its step has run.
     */
    public String sServer = "", sSchool = "", sLogo = "", sGender = "", sCnicNo = "", sMobileNo = "", sCode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseApp.initializeApp(this);

        setContentView(R.layout.reset_password);

        // Checked after setContentView. When offline, the activity closes at once and no school
        // list is requested.
        if(Common.isOffline(this)){
            Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Keeps the keyboard closed on open, since the first panel is the school grid and has no
        // text input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The chosen text is sent as the Gender field exactly as shown, so the server receives
        // "Male" or "Female".
        String[] arraySpinner = new String[] {"Male", "Female"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_home, arraySpinner);
        adapter.setDropDownViewResource(R.layout.spinner_item_home);
        Spinner spnrGender = (Spinner) findViewById(R.id.spnrGender);
        spnrGender.setAdapter(adapter);

        contentLayout = findViewById(R.id.clContent);
        rvSchools = findViewById(R.id.rvSchools);
        alSchools = new ArrayList<>();
        objAdapter = new SchoolsAdapter(alSchools);
        rvSchools.setHasFixedSize(false);
        rvSchools.setAdapter(objAdapter);
        // Two schools per row.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 2);
        mLayoutManager.scrollToPosition(0);
        rvSchools.setLayoutManager(mLayoutManager);

        // The school list loads once per creation. The grid stays empty until the reply is handled
        // in onPostExecute.
        new ResetPassword.LoadSchoolsTask(this).execute();
    }

    @Override
    public void onBackPressed(){
        // Step 2 goes back to the school grid. The account form keeps its typed values and length
        // filters until another school is tapped.
        if(iStep == 2){
            LinearLayout llHeader = findViewById(R.id.llAccount);
            llHeader.setVisibility(View.GONE);
            llHeader = findViewById(R.id.llSchool);
            llHeader.setVisibility(View.VISIBLE);
            iStep = 1;
        }
        else if(iStep == 3){
            LinearLayout llHeader = findViewById(R.id.llAccount);
            llHeader.setVisibility(View.VISIBLE);
            llHeader = findViewById(R.id.llVerify);
            llHeader.setVisibility(View.GONE);
            TextInputLayout tilPinCode = findViewById(R.id.tilPinCode);
            tilPinCode.setErrorEnabled(false);
            tilPinCode.setError("");
            TextView etPinCode = findViewById(R.id.etPinCode);
            etPinCode.setText("");
            Button btnGenerate = findViewById(R.id.btnGenerate);
            btnGenerate.setEnabled(true);
            iStep = 2;
        }
        else{
            super.onBackPressed();
        }
    }

    /**
     * Fetches the school list and fills the adapter. A ProgressBox shows from onPreExecute until
     * the reply has been handled.
     */
    public class LoadSchoolsTask extends AsyncTask<Void, Void, String> {

        public final ProgressBox progressBox;

        public LoadSchoolsTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public String doInBackground(Void... voids) {
            // Runs off the main thread and only returns the raw reply; all parsing and UI work
            // happen in onPostExecute.
            return API.GET("schools.php");
        }

        @Override
        public void onPostExecute(String response) {

            try {
                JSONObject jResponse = new JSONObject(response);
                if (jResponse.getString("Status").equalsIgnoreCase("OK")) {
                    JSONArray jResults = jResponse.getJSONArray("Schools");
                    // Each school is inserted at its own index, so the grid keeps the server's
                    // order, and the adapter announces one insertion per row.
                    for (int iIndex = 0; iIndex < jResults.length(); iIndex++) {

                        // A missing key in any entry throws JSONException and ends the loop; rows
                        // already inserted stay in the grid.
                        School objSchool = new School(jResults.getJSONObject(iIndex).getInt("Id"),
                                jResults.getJSONObject(iIndex).getString("Name"),
                                jResults.getJSONObject(iIndex).getString("Organization"),
                                jResults.getJSONObject(iIndex).getString("Logo"),
                                jResults.getJSONObject(iIndex).getString("Server"));

                        objAdapter.add(iIndex, objSchool);
                    }
                } else {
                    // An error reply shows its Message in a red snackbar with white text, and the
                    // grid stays empty.
                    Snackbar snackbar = Snackbar.make(contentLayout, jResponse.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                }
            } catch (JSONException e) {
                Snackbar snackbar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }

            // Reached after both branches and after a JSONException, so the progress box closes in
            // each of those cases.
            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
        }
    }

    /**
     * Wraps the activity's alSchools list without copying it, so add and remove change the same
     * list the activity holds.
     */
    public class SchoolsAdapter extends RecyclerView.Adapter<SchoolsAdapter.ViewHolder> {

        public List<School> schools;

        public SchoolsAdapter(List<School> schools) {
            this.schools = schools;
        }

        @Override
        public SchoolsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.account_school, viewGroup, false);
            return new SchoolsAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {

            School objSchool = schools.get(i);

            viewHolder.tvName.setText(objSchool.sName);
            viewHolder.tvOrganization.setText(objSchool.sOrganization);

            // Keying the cache signature on the logo URL means a changed URL loads a fresh image
            // instead of a cached one.
            GlideApp.with(getBaseContext())
                    .load(objSchool.sLogo)
                    .signature(new ObjectKey(objSchool.sLogo))
                    .thumbnail(0.5f)
                    .placeholder(R.mipmap.placeholder)
                    .into(viewHolder.ivLogo);

            // The click handler finds the school by reading the tag of the logo's parent. The logo
            // must therefore stay a direct child of a LinearLayout in the row layout.
            viewHolder.ivLogo.setOnClickListener(logoClickListener);
            LinearLayout llDetails = (LinearLayout)viewHolder.ivLogo.getParent();
            llDetails.setTag(objSchool);
        }

        public void add(School school) {
            // Inserts at the top of the grid, unlike LoadSchoolsTask, which inserts at each row's
            // index.
            add(0, school);
        }

        public void add(int position, School item) {
            schools.add(position, item);
            notifyItemInserted(position);
        }

        public void remove(School item) {
            // The item must be in the list. An absent item gives index -1, and the list removal
            // then throws.
            int position = schools.indexOf(item);
            schools.remove(position);
            notifyItemRemoved(position);
        }

        public void remove(int position) {
            schools.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public long getItemId(int i) {
            // Item ids are positions, so an id follows the slot rather than the school.
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so a row's holder is only reused for that same
            // position.
            return position;
        }

        @Override
        public int getItemCount() {
            return schools.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView tvName;
            public TextView tvOrganization;
            public ImageView ivLogo;

            public ViewHolder(View v) {
                super(v);

                tvName = v.findViewById(R.id.tvName);
                tvOrganization = v.findViewById(R.id.tvOrganization);
                ivLogo = v.findViewById(R.id.ivLogo);
            }
        }

        /**
         * Decides what tapping a school does, based on the school's server string: open another
         * app, report that the school is unlinked, or move to the account form.
         */
        public View.OnClickListener logoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout llParent = (LinearLayout) v.getParent();

                final School objTag = (School) llParent.getTag();
                final String sServer = objTag.sServer;
                // A server value that starts with this package prefix names another app, not a
                // server. The value becomes the package to launch, or the store id to show.
                if(sServer.startsWith("com.zalmelix.")) {
                    // Open the linked app, or its store page when it cannot be launched, in the
                    // store app or else on the web
                    try {
                        // If the package is not installed, the launch intent is null and
                        // startActivity throws, which drops to the store fallbacks. If every
                        // fallback fails, nothing happens.
                        Intent i = getPackageManager().getLaunchIntentForPackage(sServer);
                        startActivity(i);
                    }
                    catch(Exception e) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + sServer));
                            startActivity(i);
                        }
                        catch(Exception ex) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + sServer)));
                            }
                            catch(Exception ignored) { }
                        }
                    }
                }
                else if(sServer.equalsIgnoreCase("")){
                    Snackbar snackbar = Snackbar.make(contentLayout, "This School is not Linked with the App yet, contact your school.", Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                }
                else{
                    LinearLayout llAccount = findViewById(R.id.llAccount);
                    llAccount.setVisibility(View.VISIBLE);
                    llAccount = findViewById(R.id.llSchool);
                    llAccount.setVisibility(View.GONE);

                    // Stored both in App, which generatePin reads, and in this activity's fields,
                    // which ResetPasswordTask saves on success.
                    App.sServer = objTag.sServer;
                    ResetPassword.this.sServer = objTag.sServer;
                    App.sSchool = objTag.sName;
                    sSchool = objTag.sName;
                    App.sLogo = objTag.sLogo;
                    sLogo = objTag.sLogo;
                    iStep = 2;

                    // The length caps set here match the minimum lengths checked in generatePin,
                    // so together they force exact lengths. For this server the ID is exactly 9
                    // characters and the mobile exactly 10; otherwise they are 13 and 11. For
                    // example, a 12-character CNIC is rejected, and a 14th character cannot be
                    // typed.
                    if(sServer.contains("eschoolghana.com")) {
                        EditText etCnicNo = findViewById(R.id.etCnicNo);
                        etCnicNo.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
                        TextInputLayout tilCnicNo = findViewById(R.id.tilCnicNo);
                        tilCnicNo.setHint("National ID");
                        EditText etMobileNo = findViewById(R.id.etMobileNo);
                        etMobileNo.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
                    }
                    else{
                        EditText etCnicNo = findViewById(R.id.etCnicNo);
                        etCnicNo.setFilters(new InputFilter[] { new InputFilter.LengthFilter(13) });
                        TextInputLayout tilCnicNo = findViewById(R.id.tilCnicNo);
                        tilCnicNo.setHint("CNIC Number");
                        EditText etMobileNo = findViewById(R.id.etMobileNo);
                        etMobileNo.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
                    }
                }
            }
        };
    }

    /**
     * Checks the account form and starts GeneratePinTask if the input is valid. It stops at the
     * first failing check, shows the error on that field and moves focus there.
     */
    public void generatePin(View view){

        Spinner spnrGender = findViewById(R.id.spnrGender);
        TextInputLayout tilCnicNo = findViewById(R.id.tilCnicNo);
        EditText etCnicNo = findViewById(R.id.etCnicNo);
        TextInputLayout tilMobileNo = findViewById(R.id.tilMobileNo);
        EditText etMobileNo = findViewById(R.id.etMobileNo);

        final String sGender = spnrGender.getSelectedItem().toString();
        final String sCnicNo = etCnicNo.getText().toString().trim();
        final String sMobileNo = etMobileNo.getText().toString().trim();

        // Uses the server chosen by the logo click to choose between the two sets of length rules.
        if(App.sServer.contains("eschoolghana.com")) {
            if (sCnicNo.length() < 9) {
                tilCnicNo.setErrorEnabled(true);
                tilCnicNo.setError("Please enter your valid National ID");
                etCnicNo.requestFocus();
                return;
            } else {
                tilCnicNo.setErrorEnabled(false);
                // Each passing check clears its field's old error, so fixing one field removes its
                // message before the next field is checked.
                tilCnicNo.setError("");
            }

            if (sMobileNo.length() < 10) {
                tilMobileNo.setErrorEnabled(true);
                tilMobileNo.setError("Please enter your valid Mobile Number");
                etMobileNo.requestFocus();
                return;
            } else {
                tilMobileNo.setErrorEnabled(false);
                tilMobileNo.setError("");
            }
        }
        else{
            if (sCnicNo.length() < 13) {
                tilCnicNo.setErrorEnabled(true);
                tilCnicNo.setError("Please enter your valid CNIC Number");
                etCnicNo.requestFocus();
                return;
            } else {
                tilCnicNo.setErrorEnabled(false);
                tilCnicNo.setError("");
            }

            // Needs 11 characters starting with "03". For example, "03001234567" passes, while
            // "92300123456" fills all 11 places but fails the prefix test.
            if (sMobileNo.length() < 11 || !sMobileNo.startsWith("03")) {
                tilMobileNo.setErrorEnabled(true);
                tilMobileNo.setError("Please enter your valid Mobile Number");
                etMobileNo.requestFocus();
                return;
            } else {
                tilMobileNo.setErrorEnabled(false);
                tilMobileNo.setError("");
            }
        }

        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed before the connectivity check, so an offline snackbar is not
        // hidden behind it.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if(Common.isOffline(this)){
            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }

        // The same pattern is used in GeneratePinTask, so both places build the same counter key
        // for a given day.
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyyy");
        Date date = new Date();
        String sCurrentDate = dateFormat.format(date);

        SharedPreferences sharedPreferences = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);

        // PIN requests are counted per day and mobile number
        int iCount = sharedPreferences.getInt(sCurrentDate + "-" + sMobileNo, 0);

        // Allows five requests per number per day. Stored counts 0 to 4 proceed, and
        // GeneratePinTask raises the count before posting, so a sixth attempt on the same date is
        // stopped here. The count rises whether or not the request succeeds.
        if(iCount >= 5){
            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "You cannot re-try more, please contact school office.", Snackbar.LENGTH_INDEFINITE);
            // This snackbar stays until dismissed, and uses the accent colour instead of red.
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorAccent));
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }

        // Arguments arrive in doInBackground as strings[0] gender, [1] ID and [2] mobile.
        new ResetPassword.GeneratePinTask(this).execute(sGender, sCnicNo, sMobileNo);
    }

    /**
     * Increments the daily counter, posts the account details, and on success stores the returned
     * code and moves to the PIN panel.
     */
    public class GeneratePinTask extends AsyncTask<String, Void, String> {

        public final ProgressBox progressBox;

        public GeneratePinTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public String doInBackground(String... strings) {

            DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyyy");
            Date date = new Date();
            String sCurrentDate = dateFormat.format(date);

            SharedPreferences sharedPreferences = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            int i = sharedPreferences.getInt(sCurrentDate + "-" + strings[2], 0);

            // commit writes synchronously, which is acceptable here because doInBackground is off
            // the main thread. The new count is on disk before the request is sent.
            editor.putInt(sCurrentDate + "-" + strings[2], ++i);
            editor.commit();

            ContentValues objValues = new ContentValues();
            objValues.put("Gender", strings[0]);
            objValues.put("CnicNo", strings[1]);
            objValues.put("MobileNo", strings[2]);
            // The device token set elsewhere in App goes with the request.
            objValues.put("TokenId", App.sTokenId);

            // These fields are set on the background thread. VerifyPinTask and ResetPasswordTask
            // later read them instead of re-reading the form.
            sGender = strings[0];
            sCnicNo = strings[1];
            sMobileNo = strings[2];

            return API.POST("generate-account-pin-code.php", objValues);
        }

        @Override
        public void onPostExecute(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if(jsonObject.getString("Status").equalsIgnoreCase("OK")){
                    // The returned code is kept and sent back unchanged with the PIN in
                    // VerifyPinTask.
                    sCode = jsonObject.getString("Code");

                    LinearLayout llHeader = findViewById(R.id.llAccount);
                    llHeader.setVisibility(View.GONE);
                    llHeader = findViewById(R.id.llVerify);
                    llHeader.setVisibility(View.VISIBLE);
                    // Generate stays disabled after success; onBackPressed re-enables it when the
                    // user returns to the form.
                    iStep = 3;
                }
                else{
                    Snackbar snackbar = Snackbar.make(contentLayout, jsonObject.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                    // On failure, Generate is re-enabled and focus returns to the ID field so the
                    // user can correct the details.
                    Button btnGenerate = findViewById(R.id.btnGenerate);
                    btnGenerate.setEnabled(true);
                    EditText etCnicNo = findViewById(R.id.etCnicNo);
                    etCnicNo.requestFocus();
                }
            } catch (JSONException e) {
                Button btnGenerate = findViewById(R.id.btnGenerate);
                btnGenerate.setEnabled(true);
                Snackbar snackbar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }

            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            Button btnGenerate = findViewById(R.id.btnGenerate);
            // Disabled while the request runs, so repeated taps cannot start overlapping requests
            // or raise the daily count twice.
            btnGenerate.setEnabled(false);
        }
    }

    /**
     * Needs at least 6 characters after trimming; no upper limit is checked. It then hides the
     * keyboard, checks connectivity and starts VerifyPinTask.
     */
    public void verifyPin(View view){

        TextInputLayout tilPinCode = findViewById(R.id.tilPinCode);
        EditText etPinCode = findViewById(R.id.etPinCode);

        final String sPinCode = etPinCode.getText().toString().trim();

        if (sPinCode.length() < 6) {
            tilPinCode.setErrorEnabled(true);
            tilPinCode.setError("Please enter the correct PIN Code");
            etPinCode.requestFocus();
            return;
        } else {
            tilPinCode.setErrorEnabled(false);
            tilPinCode.setError("");
        }

        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if(Common.isOffline(this)){
            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }

        new ResetPassword.VerifyPinTask(this).execute(sPinCode);
    }

    /**
     * Posts the PIN with the values saved in earlier steps. On success it replaces the PIN panel
     * with the password panel.
     */
    public class VerifyPinTask extends AsyncTask<String, Void, String> {

        public final ProgressBox progressBox;

        public VerifyPinTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public String doInBackground(String... strings) {

            // Clears any saved notification title and message in AppInfo before the PIN is
            // checked, whatever the result.
            SharedPreferences.Editor editorNotifications = getSharedPreferences("AppInfo", Context.MODE_PRIVATE).edit();
            editorNotifications.putString("NotificationTitle", "");
            editorNotifications.putString("NotificationMessage", "");
            editorNotifications.commit();

            ContentValues objValues = new ContentValues();
            objValues.put("PinCode", strings[0]);
            // Mobile number, gender and sCode come from GeneratePinTask; only the PIN is new
            // input.
            objValues.put("MobileNo", sMobileNo);
            objValues.put("Gender", sGender);
            objValues.put("Code", sCode);

            return API.POST("verify-account-pin-code.php", objValues);
        }

        @Override
        public void onPostExecute(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if(jsonObject.getString("Status").equalsIgnoreCase("OK")){
                    LinearLayout llHeader = findViewById(R.id.llAccount);
                    llHeader.setVisibility(View.GONE);
                    llHeader = findViewById(R.id.llVerify);
                    llHeader.setVisibility(View.GONE);
                    LinearLayout llContent = findViewById(R.id.llPassword);
                    llContent.setVisibility(View.VISIBLE);
                    EditText etUsername = findViewById(R.id.etUsername);
                    // The username field is filled with the mobile number, the same value
                    // ResetPasswordTask later saves as Username.
                    etUsername.setText(sMobileNo);

                    // At step 4 the back button falls through to the default and closes the
                    // activity.
                    iStep = 4;
                }
                else{
                    Snackbar snackbar = Snackbar.make(contentLayout, jsonObject.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                    // On failure, Verify is re-enabled and focus returns to the PIN so it can be
                    // retyped.
                    Button btnVerify = findViewById(R.id.btnVerify);
                    btnVerify.setEnabled(true);
                    EditText etPinCode = findViewById(R.id.etPinCode);
                    etPinCode.requestFocus();
                }
            } catch (JSONException e) {
                Button btnVerify = findViewById(R.id.btnVerify);
                btnVerify.setEnabled(true);
                Snackbar snackbar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }

            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            Button btnVerify = findViewById(R.id.btnVerify);
            btnVerify.setEnabled(false);
        }
    }

    /**
     * Checks the new password and its confirmation, then starts ResetPasswordTask. Both are
     * trimmed first, so " abcd " becomes "abcd", which has 4 characters and fails the 5-character
     * minimum.
     */
    public void setupPassword(View view){

        TextInputLayout tilPassword = findViewById(R.id.tilPassword);
        EditText etPassword = findViewById(R.id.etPassword);
        TextInputLayout tilConfirmPassword = findViewById(R.id.tilConfirmPassword);
        EditText etConfirmPassword = findViewById(R.id.etConfirmPassword);

        final String sPassword = etPassword.getText().toString().trim();
        final String sConfirmPassword = etConfirmPassword.getText().toString().trim();

        if (sPassword.length() < 5) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError("The Password length should be minimum 5 characters");
            etPassword.requestFocus();
            return;
        } else {
            tilPassword.setErrorEnabled(false);
            tilPassword.setError("");
        }

        // Confirmation fails when it is too short or differs from the password by any character,
        // including case.
        if (sConfirmPassword.length() < 5 || !sPassword.equals(sConfirmPassword)) {
            tilConfirmPassword.setErrorEnabled(true);
            tilConfirmPassword.setError("Invalid Password, please re-type your password to confirm");
            etConfirmPassword.requestFocus();
            return;
        } else {
            tilConfirmPassword.setErrorEnabled(false);
            tilConfirmPassword.setError("");
        }

        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // When offline, both a toast and a snackbar report it, and no request is sent.
        if(Common.isOffline(this)){

            Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();

            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }

        new ResetPassword.ResetPasswordTask(this).execute(sPassword);
    }

    /**
     * Sends the new password for the account found by gender and mobile number. On success it
     * saves the login details and closes the activity.
     */
    public class ResetPasswordTask extends AsyncTask<String, Void, String> {

        public final ProgressBox progressBox;

        public ResetPasswordTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public String doInBackground(String... strings) {

            ContentValues objValues = new ContentValues();
            objValues.put("Gender", sGender);
            objValues.put("MobileNo", sMobileNo);
            // The password is the only new value; gender and mobile come from GeneratePinTask.
            objValues.put("Password", strings[0]);

            return API.POST("reset-password.php", objValues);
        }

        @Override
        public void onPostExecute(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if(jsonObject.getString("Status").equalsIgnoreCase("OK")){

                    // AppInfo keeps the chosen school and the username, so the app can use them
                    // after this activity has closed.
                    SharedPreferences.Editor editorInfo = getSharedPreferences("AppInfo", Context.MODE_PRIVATE).edit();
                    editorInfo.putString("Server", sServer);
                    editorInfo.putString("School", sSchool);
                    editorInfo.putString("Logo", sLogo);
                    editorInfo.putString("Gender", sGender);
                    editorInfo.putString("Username", sMobileNo);
                    editorInfo.commit();

                    // The App fields are updated too, so code already running sees the new login
                    // without re-reading preferences.
                    App.sServer = sServer;
                    App.sSchool = sSchool;
                    App.sLogo = sLogo;
                    App.sGender = sGender;
                    App.sUsername = sMobileNo;

                    // The activity finishes before the toast is made. The toast uses the
                    // application-level base context, so it still shows.
                    finish();

                    Toast.makeText(getBaseContext(), "Your Account Password has been Reset successfully", Toast.LENGTH_LONG).show();
                }
                else{
                    Snackbar snackbar = Snackbar.make(contentLayout, jsonObject.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                    // On failure, the Password button is re-enabled and focus returns to the
                    // password field.
                    Button btnPassword = findViewById(R.id.btnPassword);
                    btnPassword.setEnabled(true);
                    EditText etPassword = findViewById(R.id.etPassword);
                    etPassword.requestFocus();
                }
            } catch (JSONException e) {
                Button btnPassword = findViewById(R.id.btnPassword);
                btnPassword.setEnabled(true);
                Snackbar snackbar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }

            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            Button btnPassword = findViewById(R.id.btnPassword);
            // Disabled until a reply arrives; each failure path re-enables it, while success
            // closes the activity.
            btnPassword.setEnabled(false);
        }
    }
}
