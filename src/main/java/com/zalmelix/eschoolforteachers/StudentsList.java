/*
 * Shows the students of one class section, or of one subject in it, fetched from students.php.
 * onCreate reads the ids and names from the intent, fills the header and attaches an adapter
 * backed by alStudents. It then starts LoadStudentsTask, which posts the ids in the background. On
 * the UI thread the task parses the reply, adds each student, orders the list by id and reports
 * failures in a snackbar. When nothing was added, it inserts one Student with id 0, and both
 * adapter callbacks treat that entry as the empty-list marker.
 */
package com.zalmelix.eschoolforteachers;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentsList extends AppCompatActivity {

    /**
     * Holds one row's data. The no-argument constructor gives id 0 and empty strings, which the
     * list uses as its empty placeholder.
     */
    public class Student implements Comparable<Student> {

        public int iStudent;
        public String sStudent;
        public String sRegistrationNo;
        public String sPicture;

        public Student() {

            this.iStudent = 0;
            this.sStudent = "";
            this.sRegistrationNo = "";
            this.sPicture = "";
        }

        public Student(int iStudent, String sStudent, String sRegistrationNo, String sPicture) {

            this.iStudent = iStudent;
            this.sStudent = sStudent;
            this.sRegistrationNo = sRegistrationNo;
            this.sPicture = sPicture;
        }

        public String getStudent() {
            return sStudent;
        }

        /**
         * Orders by descending iStudent: a larger id compares as smaller, so Collections.sort puts
         * it first. Comparing ids 5 and 2 gives -1 for 5, 1 for 2, and 0 when the ids are equal.
         */
        @Override
        public int compareTo(Student obj) {

            return (this.iStudent > obj.iStudent ? -1 : (this.iStudent == obj.iStudent ? 0 : 1));
        }
    }

    /**
     * Keeps the list it is given. onCreate passes alStudents itself, so the adapter and the
     * activity work on one list.
     */
    public class StudentsAdapter extends RecyclerView.Adapter<StudentsAdapter.ViewHolder> {

        public List<Student> items;

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView tvStudent;
            public TextView tvRegistrationNo;
            public CircularImageView civPicture;
            public TextView tvSerial;

            public ViewHolder(View v) {
                super(v);

                tvStudent = (TextView) v.findViewById(R.id.tvStudent);
                tvRegistrationNo = (TextView) v.findViewById(R.id.tvRegistrationNo);
                civPicture = (CircularImageView) v.findViewById(R.id.civPicture);
                tvSerial = (TextView) v.findViewById(R.id.tvSerial);
            }
        }

        public StudentsAdapter(List<Student> items) {
            this.items = items;
        }

        public void add(int position, Student item) {
            items.add(position, item);

            notifyItemInserted(position);
        }

        public void add(Student item) {
            items.add(0, item);

            notifyItemInserted(0);
        }

        public void remove(int position) {
            items.remove(position);

            notifyItemRemoved(position);
        }

        /**
         * The item must be present: indexOf returns -1 for a missing item, and remove(-1) throws
         * IndexOutOfBoundsException. Student does not override equals, so only the same instance
         * matches.
         */
        public void remove(Student item) {
            int iPosition = items.indexOf(item);

            items.remove(iPosition);

            notifyItemRemoved(iPosition);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returning the position makes every row its own view type, so RecyclerView never binds a
         * holder made for one position to another. onCreateViewHolder runs once for each position.
         */
        @Override
        public int getItemViewType(int position) {

            return position;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater objInflater = LayoutInflater.from(parent.getContext());
            View objView = objInflater.inflate(R.layout.students_list_item, parent, false);

            // A single placeholder student marks an empty list
            if (alStudents.size() == 1 && alStudents.get(0).iStudent == 0)
                objView = objInflater.inflate(R.layout.students_list_empty, parent, false);

            return new ViewHolder(objView);
        }

        @Override
        public void onBindViewHolder(StudentsAdapter.ViewHolder holder, int position) {

            Student objItem = items.get(position);

            // Skipping the id-0 placeholder leaves the empty layout as inflated.
            if (objItem.iStudent != 0 && holder != null) {

                holder.tvStudent.setText(objItem.sStudent);
                holder.tvRegistrationNo.setText(objItem.sRegistrationNo);
                // The serial column shows the student's Id, not the row position.
                holder.tvSerial.setText(String.valueOf(objItem.iStudent));

                // The ObjectKey built from the picture URL becomes part of Glide's cache key for
                // this load. R.mipmap.male_student shows until the image arrives.
                GlideApp.with(StudentsList.this)
                        .load(objItem.sPicture)
                        .signature(new ObjectKey(objItem.sPicture))
                        .thumbnail(0.2f)
                        .placeholder(R.mipmap.male_student)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.civPicture);
            }
        }
    }

    public RecyclerView rvStudents;
    public ArrayList<Student> alStudents;
    public StudentsAdapter objAdapter;
    public Snackbar objSnackbar;

    public int iSchool, iClass, iSection, iSubject;
    public String sSchool, sClass, sSection, sSubject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.students_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Class List");

        // Missing ids default to 0 and missing names are null. Concatenating a null name gives the
        // text "null".
        iSchool = getIntent().getIntExtra("SchoolId", 0);
        iClass = getIntent().getIntExtra("ClassId", 0);
        iSection = getIntent().getIntExtra("SectionId", 0);
        iSubject = getIntent().getIntExtra("SubjectId", 0);
        sSchool = getIntent().getStringExtra("School");
        sClass = getIntent().getStringExtra("Class");
        sSection = getIntent().getStringExtra("Section");
        sSubject = getIntent().getStringExtra("Subject");

        // A positive subject id gives a subject-first header with class_2. Otherwise the header
        // shows class and section over the school name, with class_1.
        if (iSubject > 0) {
            TextView tvLine1 = (TextView) findViewById(R.id.tvLine1);
            TextView tvLine2 = (TextView) findViewById(R.id.tvLine2);
            CircularImageView civClass = (CircularImageView) findViewById(R.id.civClass);

            tvLine1.setText(sSubject);
            tvLine2.setText(sClass + " / " + sSection);
            civClass.setImageResource(R.mipmap.class_2);
        } else {
            TextView tvLine1 = (TextView) findViewById(R.id.tvLine1);
            TextView tvLine2 = (TextView) findViewById(R.id.tvLine2);
            CircularImageView civClass = (CircularImageView) findViewById(R.id.civClass);

            tvLine1.setText(sClass + " / " + sSection);
            tvLine2.setText(sSchool);
            civClass.setImageResource(R.mipmap.class_1);
        }

        rvStudents = (RecyclerView) findViewById(R.id.rvStudents);

        alStudents = new ArrayList<>();
        objAdapter = new StudentsAdapter(alStudents);

        rvStudents.setHasFixedSize(false);
        rvStudents.setAdapter(objAdapter);

        LinearLayoutManager objLayoutManager = new LinearLayoutManager(StudentsList.this, LinearLayoutManager.VERTICAL, false);
        objLayoutManager.scrollToPosition(0);
        rvStudents.setLayoutManager(objLayoutManager);

        new LoadStudentsTask().execute();
    }

    /**
     * The constructor runs on the creating thread, here the UI thread in onCreate. It prepares the
     * progress box and a styled snackbar that later reports errors.
     */
    public class LoadStudentsTask extends AsyncTask<Void, Void, String> {

        public ProgressBox progressBox;

        public LoadStudentsTask() {

            progressBox = ProgressBox.setup(StudentsList.this);

            objSnackbar = Snackbar.make(findViewById(R.id.rlContents), "Refreshing ...", Snackbar.LENGTH_LONG);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView textView = (TextView) objSnackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressBox.show();
        }

        @Override
        public String doInBackground(Void... params) {

            // Sends the account from App.sAccountId, the school id, the section id under the
            // "Class" key, the subject id and an empty date. API.POST runs on the background
            // thread, and its string result goes to onPostExecute.
            ContentValues objContent = new ContentValues();
            objContent.put("AccountId", App.sAccountId);
            objContent.put("School", iSchool);
            objContent.put("Class", iSection);
            objContent.put("Subject", iSubject);
            objContent.put("Date", "");

            return API.POST("students.php", objContent);
        }

        @Override
        public void onPostExecute(String sJSON) {

            try {
                JSONObject jsonRoot = new JSONObject(sJSON);

                // Any Status other than OK (compared ignoring case) shows the error snackbar and
                // adds nothing.
                if (jsonRoot.getString("Status").equalsIgnoreCase("OK")) {

                    JSONArray jsonArray = jsonRoot.getJSONArray("Students");

                    // Every element needs Id, Student, RegistrationNo and Picture. A missing key
                    // throws JSONException into the catch below, and students added before that
                    // element stay in the list.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        int iId = jsonArray.getJSONObject(i).getInt("Id");
                        String sStudent = jsonArray.getJSONObject(i).getString("Student");
                        String sRegistrationNo = jsonArray.getJSONObject(i).getString("RegistrationNo");
                        String sPicture = jsonArray.getJSONObject(i).getString("Picture");

                        Student objStudent = new Student(iId, sStudent, sRegistrationNo, sPicture);

                        objAdapter.add(objStudent);
                    }

                    // compareTo sorts by descending id, and the reverse makes the order ascending.
                    // Ids arriving as 3, 1, 2 are stored by add as 2, 1, 3, then sorted to 3, 2, 1
                    // and reversed to 1, 2, 3.
                    Collections.sort(alStudents);
                    Collections.reverse(alStudents);

                    rvStudents.scrollToPosition(0);

                } else {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            }
            catch (Exception e) {
                // Any exception in parsing ends here, including a reply that is not JSON.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Runs after both success and failure, so a load that added nothing ends with the
            // single placeholder that switches the adapter to the empty layout.
            if (objAdapter.getItemCount() == 0)
                objAdapter.add(new Student());

            // The progress box is dismissed only if it is still showing.
            if (progressBox != null && progressBox.isShowing())
                progressBox.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in onCreate acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
