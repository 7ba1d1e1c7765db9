/*
 * Lets a teacher pick a school from a downloaded grid and then sign in to it. onCreate starts a
 * background fetch of the school list, which fills the grid. Tapping a school does one of three
 * things: it opens a separate app, it shows a notice, or it swaps the school panel for the account
 * panel and records the school in App's static fields. login validates the form and runs a
 * background POST. On success it stores the account and the chosen school in preferences and
 * files, then opens Home. The back button returns from the account panel to the school panel
 * before it leaves the screen.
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
import android.widget.ScrollView;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The school panel (llSchool) and the account panel (llAccount) share one layout. Only one is
 * visible at a time, and that is what decides how back and a school tap behave.
 */
public class ReConnect extends Activity {

    //Main Layout Variables
    public CoordinatorLayout contentLayout;

    //Schools Layout Variables
    public RecyclerView rvSchools;
    /**
     * Wraps alSchools. Items must be added through the adapter so the grid is told about each
     * insertion.
     */
    public SchoolsAdapter objAdapter;
    public ArrayList<School> alSchools;

    //Account Layout Variables
    public String sUsername = "";
    /**
     * Written by LoginTask on its background thread and read in onPostExecute. login's own locals
     * of the same names shadow these fields.
     */
    public String sPassword = "";

    /**
     * Called from the login button. Both checks run before any network work, and each failing
     * check returns early with focus on the bad field.
     */
    public void login (View view) {
        Spinner spinner = (Spinner) findViewById(R.id.spnrGender);
        TextInputLayout tilUsername = (TextInputLayout) findViewById(R.id.tilUsername);
        EditText etUsername = (EditText) findViewById(R.id.etUsername);
        TextInputLayout tilPassword = (TextInputLayout) findViewById(R.id.tilPassword);
        EditText etPassword = (EditText) findViewById(R.id.etPassword);

        // The gender comes from the spinner and is sent to the server exactly as shown ("Male" or
        // "Female").
        String sGender = spinner.getSelectedItem().toString();
        String sUsername = etUsername.getText().toString().trim();
        String sPassword = etPassword.getText().toString().trim();

        // The username must have at least 11 characters and start with "03". For example,
        // "0300123456" (10 characters) is rejected, while "03001234567" passes.
        if(sUsername.length() < 11 || !sUsername.startsWith("03")) {
            tilUsername.setErrorEnabled(true);
            tilUsername.setError("Please enter your valid Username");
            etUsername.requestFocus();
            return;
        } else {
            tilUsername.setErrorEnabled(false);
            tilUsername.setError("");
        }
        // Passwords shorter than 5 characters are rejected. Both inputs are trimmed first, so
        // surrounding spaces do not count.
        if(sPassword.length() < 5) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError("Please enter your correct Password");
            etPassword.requestFocus();
            return;
        } else {
            tilPassword.setErrorEnabled(false);
            tilPassword.setError("");
        }

        //Hide the Keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden with the token of the view that was clicked, so view must be
        // attached to this window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        //Check if Device is Offline
        if(Common.isOffline(ReConnect.this)) {
            // The offline notice is anchored to the scroll view and not to contentLayout. Like
            // every error bar in this screen, it uses a red background with white text.
            ScrollView svContents = (ScrollView) findViewById(R.id.svContents);
            Snackbar snackbar = Snackbar.make(svContents, "Please connect to Internet first", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            TextView tvSnackBar = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackBar.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
        } else {
            // The argument order matters: LoginTask reads gender, username and password from
            // args[0], args[1] and args[2].
            new LoginTask(this).execute(sGender, sUsername, sPassword);
        }
    }

    /**
     * This walks the two panels backwards: from the account panel back to the school panel, and
     * from the school panel out of the activity.
     */
    @Override
    public void onBackPressed() {
        LinearLayout llSchool = (LinearLayout) findViewById(R.id.llSchool);
        // The account panel is showing, so return to the school list. Its fields, error states and
        // the login button are reset so the next school starts from a clean form.
        if(llSchool.getVisibility() == View.GONE) {
            llSchool.setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.llAccount)).setVisibility(View.GONE);

            ((TextInputLayout) findViewById(R.id.tilUsername)).setErrorEnabled(false);
            ((TextInputLayout) findViewById(R.id.tilUsername)).setError("");
            ((TextView) findViewById(R.id.etUsername)).setText("");
            ((TextInputLayout) findViewById(R.id.tilPassword)).setErrorEnabled(false);
            ((TextInputLayout) findViewById(R.id.tilPassword)).setError("");
            ((TextView) findViewById(R.id.etPassword)).setText("");
            ((Button) findViewById(R.id.btnLogin)).setEnabled(true);
        } else {
            // The school panel is already showing, so leave the screen in the normal way.
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase is initialised before anything else, even if the offline check below ends the
        // activity right away.
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.re_connect);

        //Check if device is offline
        if(Common.isOffline(ReConnect.this)) {
            // With no connection the school list cannot load, so the activity closes instead of
            // showing an empty grid.
            Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // This keeps the keyboard from opening on its own when the username field is prefilled
        // below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Fill the Username from passed Intent
        ((EditText) findViewById(R.id.etUsername)).setText(getIntent().getStringExtra("Username"));

        //Setup the Spinner
        String[] aGenders = {"Male", "Female"};
        // The spinner has two fixed entries. Its layout resources differ for the closed view and
        // the drop-down list.
        ArrayAdapter<String> aaGenders = new ArrayAdapter<>(this, R.layout.spinner_home, aGenders);
        aaGenders.setDropDownViewResource(R.layout.spinner_item_home);
        ((Spinner) findViewById(R.id.spnrGender)).setAdapter(aaGenders);

        //Setup view variables
        contentLayout = (CoordinatorLayout)findViewById(R.id.clContent);

        //Schools Layout setup
        rvSchools = (RecyclerView) findViewById(R.id.rvSchools);
        // The adapter holds this same list object, so changes made through objAdapter.add also
        // show up in alSchools.
        alSchools = new ArrayList<>();
        objAdapter = new SchoolsAdapter(alSchools);
        rvSchools.setHasFixedSize(false);
        rvSchools.setAdapter(objAdapter);
        // Two columns. The task started below fills the grid after onCreate returns.
        RecyclerView.LayoutManager objLayout = new GridLayoutManager(ReConnect.this, 2);
        objLayout.scrollToPosition(0);
        rvSchools.setLayoutManager(objLayout);

        //Load the Schools
        new SchoolsLoadTask(this).execute();
    }

    /**
     * Sends the credentials to login.php and, on success, saves everything the rest of the app
     * reads at startup. The login button stays disabled from onPreExecute until a failure
     * re-enables it.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;

        public LoginTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public String doInBackground(String... args) {
            // The fields are saved here because onPostExecute has no access to args.
            sUsername  = args[1];
            sPassword = args[2];

            ContentValues params = new ContentValues();
            params.put("Gender", args[0]);
            params.put("Username", args[1]);
            params.put("Password", args[2]);
            // The token id is read from App on the background thread at the moment the request is
            // built.
            params.put("TokenId", App.sTokenId);
            // The response string is handed unchanged to onPostExecute, which expects a JSON
            // object with a Status field.
            return API.POST("login.php" , params);
        }

        @Override
        public void onPostExecute(String result) {
            // Any JSON field that is missing, or a body that is not JSON, lands in the catch: the
            // button comes back on and a generic error is shown.
            try {
                JSONObject jsonParser = new JSONObject(result);
                String sStatus = jsonParser.getString("Status");
                // "OK" is matched without regard to case. Any other status shows the server's
                // Message text.
                if(sStatus.equalsIgnoreCase("OK")) {
                    App.sUsername = sUsername;
                    App.sGender = jsonParser.getString("Gender");
                    App.sAccountId = jsonParser.getString("AccountId");
                    App.sBlog = jsonParser.getString("Blog");
                    App.sEvents = jsonParser.getString("Events");
                    // Edit is optional. If it is absent, App.sEdit keeps whatever value it had
                    // before, and that value is also the one saved below.
                    if(jsonParser.has("Edit")) App.sEdit = jsonParser.getString("Edit");

                    //Save Data on SharedPreference
                    SharedPreferences.Editor objEditor = getSharedPreferences("AppInfo", MODE_PRIVATE).edit();
                    // Server, School and Logo come from the school tap, which runs before the
                    // account panel is shown. That tap must therefore have happened before login.
                    objEditor.putString("Username", sUsername);
                    objEditor.putString("Server", App.sServer);
                    objEditor.putString("School", App.sSchool);
                    objEditor.putString("Logo", App.sLogo);
                    objEditor.putString("Gender", jsonParser.getString("Gender"));
                    objEditor.putString("AccountId", jsonParser.getString("AccountId"));
                    objEditor.putString("Blog", App.sBlog);
                    objEditor.putString("Events", App.sEvents);
                    objEditor.putString("Edit", App.sEdit);
                    objEditor.putString("Name", jsonParser.getString("Name"));
                    objEditor.putString("EmployeeId", jsonParser.getString("EmployeeId"));
                    objEditor.putString("Department", jsonParser.getString("Department"));
                    objEditor.putString("Designation", jsonParser.getString("Designation"));
                    objEditor.putString("Picture", jsonParser.getString("Picture"));
                    // commit writes synchronously, so the values are stored before Home is started
                    // a few lines below.
                    objEditor.commit();

                    //Save the Data in Files
                    if(jsonParser.has("LeaveTypes")) {
                        // The leave-types file is only written when the response carries
                        // LeaveTypes. If it is absent, any earlier file is left as it was.
                        Common.writeFile(getBaseContext(), "leave-types.json", jsonParser.getJSONArray("LeaveTypes").toString());
                    }
                    // Classes is required. If it is absent, a JSONException sends control to the
                    // catch after the preferences above were already committed.
                    Common.writeFile(getBaseContext(), "classes.json", jsonParser.getJSONArray("Classes").toString());

                    // Home is started and this screen is finished, so back from Home does not
                    // return to the school picker.
                    Intent intent = new Intent(getApplicationContext(), Home.class);
                    startActivity(intent);
                    finish();
                } else {
                    // A failure status keeps the account panel open and focuses the username so
                    // the user can correct it.
                    Snackbar snackbar = Snackbar.make(contentLayout, jsonParser.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView tvSnackBar = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    tvSnackBar.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();

                    ((Button) findViewById(R.id.btnLogin)).setEnabled(true);
                    ((EditText) findViewById(R.id.etUsername)).requestFocus();
                }
            } catch (JSONException e) {
                ((Button) findViewById(R.id.btnLogin)).setEnabled(true);

                // This covers a malformed or incomplete reply to login.
                Snackbar snackbar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView tvSnackBar = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                tvSnackBar.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }
            // This runs on every path after the try/catch, so the progress box never stays open.
            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The button is disabled before the request starts, so repeated taps cannot start a
            // second LoginTask.
            progressBox.show();
            ((Button) findViewById(R.id.btnLogin)).setEnabled(false);
        }
    }

    /**
     * Downloads the school list once and inserts each entry into the grid in server order.
     */
    public class SchoolsLoadTask extends AsyncTask<Void, Void, String> {
        public final ProgressBox progressBox;

        public SchoolsLoadTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public String doInBackground(Void... args) {
            // No parameters are sent. The reply must be a JSON object with Status and, when OK, a
            // Schools array.
            return API.GET("schools.php");
        }

        @Override
        public void onPostExecute(String result) {
            try {
                JSONObject jsonParser = new JSONObject(result);
                String sStatus = jsonParser.getString("Status");
                if(sStatus.equalsIgnoreCase("OK")) {
                    // Each entry needs Id, Name, Organization, Logo and Server. One missing field
                    // aborts the whole loop through the catch, and the schools already added stay
                    // in the grid.
                    JSONArray jsonSchools = jsonParser.getJSONArray("Schools");
                    for(int i = 0; i < jsonSchools.length(); i++){
                        School objSchool = new School(jsonSchools.getJSONObject(i).getInt("Id"), jsonSchools.getJSONObject(i).getString("Name"),
                                jsonSchools.getJSONObject(i).getString("Organization"), jsonSchools.getJSONObject(i).getString("Logo"),
                                jsonSchools.getJSONObject(i).getString("Server"));
                        // The list starts empty, so index i always equals the current size and
                        // each school is appended. Three schools end up at positions 0, 1 and 2.
                        objAdapter.add(i, objSchool);
                    }
                } else {
                    // A non-OK status leaves the grid empty and shows the server's message.
                    Snackbar snackbar = Snackbar.make(contentLayout, jsonParser.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView tvSnackBar = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    tvSnackBar.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                }
            } catch (JSONException e) {
                Snackbar snackbar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView tvSnackBar = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                tvSnackBar.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }
            // The progress box closes whether or not the list loaded.
            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
        }
    }

    /**
     * Binds School objects to account_school cells. Each cell passes its School to
     * schoolClickListener through the tag of the logo's parent view.
     */
    public class SchoolsAdapter extends RecyclerView.Adapter<ReConnect.SchoolsAdapter.ViewHolder> {
        /**
         * This is the same list instance passed to the constructor, not a copy.
         */
        public List<School> schools;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView ivLogo;
            public TextView tvName, tvOrganization;
            /**
             * The three views are looked up once per holder, which assumes account_school contains
             * all three ids.
             */
            public ViewHolder(View view) {
                super(view);
                tvName = (TextView)view.findViewById(R.id.tvName);
                tvOrganization = (TextView)view.findViewById(R.id.tvOrganization);
                ivLogo = (ImageView) view.findViewById(R.id.ivLogo);
            }
        }

        public SchoolsAdapter(List<School> aSchools) {
            this.schools = aSchools;
        }

        @Override
        public ReConnect.SchoolsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the cell itself.
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_school, parent, false);
            return new ReConnect.SchoolsAdapter.ViewHolder(layoutView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Views are rebound from the list at this position, so the text and logo always match
            // the current School.
            School school = schools.get(position);
            holder.tvName.setText(school.sName);
            holder.tvOrganization.setText(school.sOrganization);

            // The logo URL doubles as the cache signature, so a changed URL is fetched fresh. A
            // half-size thumbnail and a placeholder show while it loads.
            GlideApp.with(ReConnect.this.getBaseContext()).load(school.sLogo)
                    .signature(new ObjectKey(school.sLogo)).thumbnail(0.5f)
                    .placeholder(R.mipmap.placeholder).into(holder.ivLogo);

            // The click lands on the logo. The listener reads the School from the tag on the
            // logo's parent, which must therefore be a LinearLayout.
            holder.ivLogo.setOnClickListener(schoolClickListener);
            ((LinearLayout) holder.ivLogo.getParent()).setTag(school);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an item's id changes after an insert or removal before it.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets its own view type, so holders are never reused across positions.
            return position;
        }

        @Override
        public int getItemCount() {
            return schools.size();
        }

        /**
         * The insert is reported to the grid so only the new cell is added, not the whole list.
         */
        public void add(int position, School school) {
            schools.add(position, school);
            notifyItemInserted(position);
        }

        /**
         * Inserts at the top rather than the end.
         */
        public void add(School school) {
            schools.add(0, school);
            notifyItemInserted(0);
        }

        public void remove(int position) {
            schools.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * The item is found with indexOf, which uses School's equals. The notified position
         * matches the removed index.
         */
        public void remove(School school) {
            int position = schools.indexOf(school);
            schools.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Decides the outcome of a tap from school.sServer. A value starting with "com.zalmelix."
         * is an app package to launch. An empty value means the school is not linked. Anything
         * else is a server to sign in to.
         */
        public View.OnClickListener schoolClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag was set in onBindViewHolder on the same parent the view sits in.
                School school = (School) ((LinearLayout) view.getParent()).getTag();
                // This branch never reaches the login form: it either opens the other app or falls
                // back to its store listing.
                if(school.sServer.startsWith("com.zalmelix.")) {
                    Intent launchIntent = null;
                    try {
                        // getLaunchIntentForPackage returns null when the package is not
                        // installed. Any exception from resolving or starting the app falls
                        // through to the store page, and with no store app to its web page.
                        launchIntent = getPackageManager().getLaunchIntentForPackage(school.sServer);
                    } catch (Exception ex) {
                        try {
                            launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + school.sServer));
                            startActivity(launchIntent);
                        } catch (Exception ignored) {

                        }
                        // After the store attempt the tap is finished, whether or not the store
                        // opened.
                        return;
                    }
                    // The launch intent is null when the package is not installed, so
                    // startActivity throws and control moves to the store fallbacks below.
                    try {
                        startActivity(launchIntent);
                    } catch (Exception ex) {
                        try {
                            launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + school.sServer));
                            startActivity(launchIntent);
                        } catch (Exception ignored) {
                            try {
                                // This is the last fallback: the store's web page in a browser. If
                                // that also fails, the tap does nothing.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + school.sServer)));
                            } catch (Exception ignoredToo) {
                            }
                        }
                    }
                } else if(school.sServer.equalsIgnoreCase("")){
                    // An empty server string means the school has no endpoint to sign in to, so
                    // the panels stay as they are.
                    Snackbar snackbar = Snackbar.make(contentLayout, "This School is not Linked with the App yet, contact your school.", Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView tvSnackBar = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    tvSnackBar.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                } else {
                    ((LinearLayout) findViewById(R.id.llAccount)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.llSchool)).setVisibility(View.GONE);

                    // These static fields tell the API which server to use. LoginTask later saves
                    // them to preferences.
                    App.sServer = school.sServer;
                    App.sSchool = school.sName;
                    App.sLogo = school.sLogo;

                    // The username length limit depends on the server: 10 characters when the
                    // address contains the named host, and 11 otherwise.
                    if(App.sServer.contains("eschoolghana.com")) {
                        ((EditText) findViewById(R.id.etUsername)).setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
                    } else {
                        ((EditText) findViewById(R.id.etUsername)).setFilters(new InputFilter[] {new InputFilter.LengthFilter(11)});
                    }
                }
            }
        };
    }
}
