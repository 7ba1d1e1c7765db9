/*
 * Runs the screen where a teacher applies for leave by picking a leave type, a date range and
 * details, then sending them to the server. On open, LoadLeaveTypesTask fills the type spinner and
 * keeps Submit disabled until the list is in. The picker fragment reports the chosen range through
 * dateCallback into selectedDate, which buildPickerOptions reads back to preselect it and submit
 * reads to build the dates. submit checks the inputs and starts SubmitLeaveTask. On success that
 * task returns the updated leave list to the calling activity and closes this screen.
 */
package com.zalmelix.eschoolforteachers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.eschoolforteachers.classes.KeyValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveApplication extends AppCompatActivity {

    /**
     * Holds the rows of the type spinner. The placeholder with an empty key is added first in
     * onCreate and loaded types are appended after it, so position 0 is always the placeholder,
     * which submit treats as no type chosen.
     */
    public ArrayAdapter<KeyValue> aaType;

    /**
     * Range chosen in the picker, or null while none is chosen. It is set only by dateCallback,
     * read by buildPickerOptions to preselect the range, and read by submit to build the from and
     * to dates.
     */
    public SelectedDate selectedDate = null;
    /**
     * Anchor for the snackbars that report the server's reply. The validation messages in submit
     * anchor to svContents instead.
     */
    public LinearLayout contentsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leave_application);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // This is only a warning: the screen still loads the leave types, and submit checks
        // connectivity again before sending.
        if(Common.isOffline(LeaveApplication.this))
            Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();

        // Keeps the keyboard closed when the screen opens, even though etDetails is an editable
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        contentsLayout = findViewById(R.id.llContents);

        // Type == Spinner
        aaType = new ArrayAdapter<>(this,  R.layout.spinner);
        aaType.setDropDownViewResource(R.layout.spinner_item);
        aaType.add(new KeyValue("", "Select Type"));
        Spinner spnrType = findViewById(R.id.spnrType);
        spnrType.setAdapter(aaType);

        // Filling the spinner is asynchronous, and the task keeps Submit disabled until the types
        // are loaded.
        new LoadLeaveTypesTask(LeaveApplication.this).execute();
    }

    public SublimePickerFragment.Callback dateCallback = new SublimePickerFragment.Callback() {
        @Override
        public void onCancelled() {}

        @Override
        public void onDateTimeRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
            LeaveApplication.this.selectedDate = selectedDate;

            if(LeaveApplication.this.selectedDate == null) {
                Button btnDateRange = findViewById(R.id.btnDateRange);
                btnDateRange.setText("Select Date Range");
            } else {
                Button btnDateRange = findViewById(R.id.btnDateRange);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                btnDateRange.setText(sdf.format(selectedDate.getStartDate().getTime()) + "   /   " + sdf.format(selectedDate.getEndDate().getTime()));
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the options for a date-only picker that allows ranges. The Boolean in the pair is
     * always true, and selectDateRange reads only the options.
     */
    public Pair<Boolean,SublimeOptions> buildPickerOptions() {
        SublimeOptions options = new SublimeOptions();

        options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
        options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER);
        options.setCanPickDateRange(true);

        // Selectable range: 7 days back to 23 days ahead
        Calendar minCal = Calendar.getInstance();
        minCal.add(Calendar.DATE, -7);

        Date minDate = minCal.getTime();

        // minCal already sits 7 days before today, so adding 30 counts from that point and not
        // from today. Both bounds are passed as epoch milliseconds.
        minCal.add(Calendar.DATE, 30);
        Date maxDate = minCal.getTime();
        options.setDateRange(minDate.getTime(), maxDate.getTime());

        // Preselect the previously chosen range
        if(selectedDate != null) {
            options.setDateParams(selectedDate.getStartDate(),selectedDate.getEndDate());
        }

        return new Pair<>(true, options);
    }

    /**
     * Click handler for the date button. It passes the options to the fragment under the
     * SUBLIME_OPTIONS key and routes the result to dateCallback.
     */
    public void selectDateRange(View v) {
        SublimePickerFragment pickerFrag = new SublimePickerFragment();
        pickerFrag.setCallback(dateCallback);

        // Options
        Pair<Boolean, SublimeOptions> optionsPair = buildPickerOptions();

        Bundle bundle = new Bundle();
        bundle.putParcelable("SUBLIME_OPTIONS", optionsPair.second);
        pickerFrag.setArguments(bundle);

        pickerFrag.setStyle(SublimePickerFragment.STYLE_NO_TITLE, R.style.DatePickerDialog);
        pickerFrag.show(getSupportFragmentManager(), "SUBLIME_PICKER");
    }

    /**
     * Click handler for Submit. The checks run in a fixed order: leave type, dates, details, then
     * connectivity. The first one that fails shows a snackbar and returns without sending.
     */
    public void submit(View v) {
        Spinner spnrType = findViewById(R.id.spnrType);
        // Reads the key of the selected spinner row. The placeholder's empty key means no type was
        // chosen.
        String type = aaType.getItem(spnrType.getSelectedItemPosition()).getKey();

        if(type.equalsIgnoreCase("")) {
            Snackbar snackbar;
            TextView snackbarText;

            snackbar = Snackbar.make(findViewById(R.id.svContents), "Please select the Leave Type", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
            snackbarText.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            spnrType.requestFocus();

            return;
        }

        if(selectedDate == null) {
            Snackbar snackbar;
            TextView snackbarText;

            snackbar = Snackbar.make(findViewById(R.id.svContents), "Please select the Leave Date(s)", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
            snackbarText.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();

            return;
        }

        // Dates are formatted in the device's default time zone, in the same yyyy-MM-dd form shown
        // on the date button.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String fromDate = sdf.format(selectedDate.getStartDate().getTime());
        String toDate = sdf.format(selectedDate.getEndDate().getTime());

        EditText etDetails = findViewById(R.id.etDetails);
        // The text is trimmed, so details made only of spaces count as empty.
        String details = etDetails.getText().toString().trim();

        if(details.equalsIgnoreCase("")) {
            Snackbar snackbar;
            TextView snackbarText;

            snackbar = Snackbar.make(findViewById(R.id.svContents), "Please enter the Leave Details", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
            snackbarText.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();

            return;
        }

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard opened by the details field, using the clicked view's window token.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        if(Common.isOffline(LeaveApplication.this)) {
            Snackbar snackbar;
            TextView snackbarText;

            snackbar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
            snackbarText.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();

            return;
        }

        // Argument order matters: doInBackground reads type, from date, to date and details as
        // params 0 to 3.
        new SubmitLeaveTask(LeaveApplication.this).execute(type, fromDate, toDate, details);
    }

    /**
     * Loads the leave types into aaType while a progress dialog covers the screen. Submit stays
     * disabled unless the list parses.
     */
    public class LoadLeaveTypesTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;
        public Context context;

        public LoadLeaveTypesTask(Context context) {
            this.context = context;
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressBox.show();

            // Keep Submit disabled until the leave types are loaded
            Button btnSubmit = findViewById(R.id.btnSubmit);
            btnSubmit.setEnabled(false);
        }

        @Override
        public String doInBackground(String... params) {
            // Reads the types from the local leave-types.json through Common.readFile, not from
            // the network.
            return Common.readFile(context, "leave-types.json");
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // Expects an array of objects, each with string fields Id and Type. Id becomes the
                // key that is submitted, and Type becomes the label shown.
                JSONArray jArray = new JSONArray(result);
                ArrayList<KeyValue> list = new ArrayList<>();
                String key;
                String title;

                for (int i = 0; i < jArray.length(); i++) {
                    key = jArray.getJSONObject(i).getString("Id");
                    title = jArray.getJSONObject(i).getString("Type");

                    list.add(new KeyValue(key, title));
                }

                // The loaded types are sorted by KeyValue's natural ordering and then appended, so
                // the placeholder added in onCreate stays at position 0.
                Collections.sort(list);
                aaType.addAll(list);

                Button btnSubmit = findViewById(R.id.btnSubmit);
                btnSubmit.setEnabled(true);
            } catch (Exception ex) {
                Toast.makeText(context, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                onBackPressed();
            }

            // Runs on both paths, so the dialog is closed even when the screen is being left.
            progressBox.dismiss();
        }
    }

    /**
     * Posts the application to save-leave.php and, on success, returns the updated leave list to
     * the caller.
     */
    public class SubmitLeaveTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;

        public SubmitLeaveTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressBox.show();
            Button btnSubmit = findViewById(R.id.btnSubmit);
            btnSubmit.setEnabled(false);
        }

        @Override
        public String doInBackground(String... params) {
            // Sends the account id from App together with the four values from submit, in submit's
            // argument order.
            ContentValues values = new ContentValues();
            values.put("AccountId", App.sAccountId);
            values.put("LeaveType", params[0]);
            values.put("FromDate", params[1]);
            values.put("ToDate", params[2]);
            values.put("Details", params[3]);

            // The reply text from API.POST is parsed on the UI thread in onPostExecute.
            return API.POST("save-leave.php", values);
        }

        @Override
        public void onPostExecute(String result) {
            try {
                JSONObject jObject = new JSONObject(result);

                // Status is compared without regard to case, so both ok and OK count as success.
                if(jObject.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getApplicationContext(),"Your Application has been Submitted successfully", Toast.LENGTH_LONG).show();

                    Intent returnIntent = new Intent();
                    // The caller receives the server's Leaves array as a JSON string in the Leaves
                    // extra, along with RESULT_OK.
                    returnIntent.putExtra("Leaves",jObject.getJSONArray("Leaves").toString());
                    setResult(Activity.RESULT_OK,returnIntent);

                    finish();
                } else {
                    Snackbar snackbar;
                    TextView snackbarText;

                    // Shows the server's Message text and re-enables Submit so the user can
                    // correct the form and send again.
                    snackbar = Snackbar.make(contentsLayout, jObject.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
                    snackbarText.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();

                    Button btnSubmit = findViewById(R.id.btnSubmit);
                    btnSubmit.setEnabled(true);
                }
            } catch (JSONException ex) {
                Button btnSubmit = findViewById(R.id.btnSubmit);
                btnSubmit.setEnabled(true);

                Snackbar snackbar;
                TextView snackbarText;

                snackbar = Snackbar.make(contentsLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
                snackbarText.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }

            // Closes the dialog after every handled outcome, including the success path that has
            // already called finish.
            progressBox.dismiss();
        }
    }
}
