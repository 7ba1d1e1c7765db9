/*
 * onCreate fills the header from preferences, parses classes.json once into alClasses and starts
 * alLeaves empty. applyForLeave opens LeaveApplication, and onActivityResult refills alLeaves from
 * the "Leaves" JSON it returns. Both adapters hold the activity's own lists rather than copies, so
 * changing a list and then calling notify refreshes its rows. Tab changes go through showTab,
 * which records selectedTab and shows one container. Each class row's two buttons open
 * StudentsList or StudentsHomework with extras built by classIntent.
 */
package com.zalmelix.eschoolforteachers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The teacher's home: a header from the "AppInfo" preferences and two tabs, "Classes" (0) from
 * classes.json and "Leaves" (1) with the leaves that LeaveApplication hands back.
 */
public class Home extends AppCompatActivity {

    /**
     * An inner class, so binding can call the activity's startActivity and classIntent.
     */
    public class ClassesAdapter extends RecyclerView.Adapter<ClassesAdapter.ViewHolder> {

        /**
         * The same list object as alClasses, as the constructor stores the reference it is given.
         */
        public List<JSONObject> items;

        /**
         * Looks up a row's views once, so rebinding a recycled row skips findViewById.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public CircularImageView civClass;
            public TextView tvLine1;
            public TextView tvLine2;
            public Button btnStudents;
            public Button btnHomework;

            public ViewHolder(View v) {
                super(v);

                civClass = v.findViewById(R.id.civClass);
                tvLine1 = v.findViewById(R.id.tvLine1);
                tvLine2 = v.findViewById(R.id.tvLine2);
                btnStudents = v.findViewById(R.id.btnStudents);
                btnHomework = v.findViewById(R.id.btnHomework);
            }
        }

        public ClassesAdapter(List<JSONObject> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View objView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_class, parent, false);

            return new ViewHolder(objView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject objItem = items.get(position);

            // Class "8" and Section "B" show "8 / B"; optString gives "" for a missing key,
            // leaving " / ".
            holder.tvLine1.setText(objItem.optString("Class") + " / " + objItem.optString("Section"));
            // A class teacher's class-wide entry (SubjectId 0) shows the school in place of a subject.
            if (objItem.optInt("SubjectId") > 0) {
                holder.tvLine2.setText(objItem.optString("Subject"));
                holder.civClass.setImageResource(R.mipmap.class_2);
            } else {
                holder.tvLine2.setText(objItem.optString("School"));
                holder.civClass.setImageResource(R.mipmap.class_1);
            }

            // Listeners are set again on every bind, so a recycled row always opens the entry it
            // now shows.
            holder.btnStudents.setOnClickListener(v -> startActivity(classIntent(StudentsList.class, objItem)));
            holder.btnHomework.setOnClickListener(v -> startActivity(classIntent(StudentsHomework.class, objItem)));
        }
    }

    /**
     * Rows of home_leave; optString shows an empty field for any missing key.
     */
    public class LeavesAdapter extends RecyclerView.Adapter<LeavesAdapter.ViewHolder> {

        public List<JSONObject> items;

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView tvType;
            public TextView tvFromDate;
            public TextView tvToDate;
            public TextView tvStatus;

            public ViewHolder(View v) {
                super(v);

                tvType = v.findViewById(R.id.tvType);
                tvFromDate = v.findViewById(R.id.tvFromDate);
                tvToDate = v.findViewById(R.id.tvToDate);
                tvStatus = v.findViewById(R.id.tvStatus);
            }
        }

        public LeavesAdapter(List<JSONObject> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View objView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_leave, parent, false);

            return new ViewHolder(objView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject objItem = items.get(position);

            holder.tvType.setText(objItem.optString("Type"));
            holder.tvFromDate.setText(objItem.optString("FromDate"));
            holder.tvToDate.setText(objItem.optString("ToDate"));
            holder.tvStatus.setText(objItem.optString("Status"));
        }
    }

    /**
     * 0 while Classes is shown, 1 while Leaves is shown; only showTab changes it after onCreate.
     */
    public int selectedTab = 0;
    public TabLayout tabLayout;
    public RecyclerView rvClasses, rvLeaves;
    public LinearLayout llLeaves;
    /**
     * alLeaves is cleared and refilled in place, never replaced, so LeavesAdapter keeps seeing the
     * current entries.
     */
    public ArrayList<JSONObject> alClasses, alLeaves;
    public ClassesAdapter objAdapter;
    public LeavesAdapter objLeavesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        SharedPreferences preferences = getSharedPreferences("AppInfo", MODE_PRIVATE);
        ((TextView) findViewById(R.id.tvName)).setText(preferences.getString("Name", ""));
        ((TextView) findViewById(R.id.tvDesignation)).setText(preferences.getString("Designation", ""));
        ((TextView) findViewById(R.id.tvDepartment)).setText(preferences.getString("Department", ""));
        CircularImageView civPicture = findViewById(R.id.civPicture);
        // The placeholder is shown until the stored picture has loaded.
        GlideApp.with(this).load(preferences.getString("Picture", "")).placeholder(R.mipmap.male_student).into(civPicture);

        // Classes: one row per entry of classes.json; a missing or unreadable file leaves the list empty.
        alClasses = new ArrayList<>();
        try {
            JSONArray jaClasses = new JSONArray(Common.readFile(this, "classes.json"));
            // getJSONObject throws on an element that is not an object, which ends the loop and
            // keeps the rows read before it.
            for (int i = 0; i < jaClasses.length(); i++) alClasses.add(jaClasses.getJSONObject(i));
        } catch (JSONException ignored) {}
        objAdapter = new ClassesAdapter(alClasses);
        rvClasses = findViewById(R.id.rvClasses);
        rvClasses.setAdapter(objAdapter);
        rvClasses.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Leaves: empty until LeaveApplication returns the teacher's leaves.
        alLeaves = new ArrayList<>();
        objLeavesAdapter = new LeavesAdapter(alLeaves);
        rvLeaves = findViewById(R.id.rvLeaves);
        rvLeaves.setAdapter(objLeavesAdapter);
        rvLeaves.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        llLeaves = findViewById(R.id.llLeaves);

        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("Classes"));
        tabLayout.addTab(tabLayout.newTab().setText("Leaves"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        selectedTab = getIntent().getIntExtra("Tab", 0);
        // The first tab is already selected once added, so selecting it again fires no event.
        tabLayout.getTabAt(selectedTab).select();
        // Called directly because selecting tab 0 raises no event. For tab 1 the listener has
        // already called it, and running it again changes nothing.
        showTab(selectedTab);
    }

    public void showTab(int tab) {
        selectedTab = tab;
        // Only 0 and 1 have a meaning here; any other value hides both the class list and
        // llLeaves.
        rvClasses.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        llLeaves.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * The extras that StudentsList and StudentsHomework read, with Subjects as the JSON text of the
     * entry's array.
     */
    public Intent classIntent(Class<?> screen, JSONObject objItem) {
        // optInt gives 0 for a missing id, so an entry without SubjectId is passed on like a
        // class-wide one.
        Intent objIntent = new Intent(Home.this, screen);
        objIntent.putExtra("SchoolId", objItem.optInt("SchoolId"));
        objIntent.putExtra("ClassId", objItem.optInt("ClassId"));
        objIntent.putExtra("SectionId", objItem.optInt("SectionId"));
        objIntent.putExtra("SubjectId", objItem.optInt("SubjectId"));
        objIntent.putExtra("School", objItem.optString("School"));
        objIntent.putExtra("Class", objItem.optString("Class"));
        objIntent.putExtra("Section", objItem.optString("Section"));
        objIntent.putExtra("Subject", objItem.optString("Subject"));
        JSONArray jaSubjects = objItem.optJSONArray("Subjects");
        // A missing or non-array Subjects is sent as "[]", so the receiving screen always gets
        // array text.
        objIntent.putExtra("Subjects", jaSubjects == null ? "[]" : jaSubjects.toString());

        return objIntent;
    }

    /**
     * Takes a View so it can serve as a click handler; the request code lets onActivityResult
     * recognise LeaveApplication's reply.
     */
    public void applyForLeave(View view) {
        startActivityForResult(new Intent(Home.this, LeaveApplication.class), App.LEAVE_APPLICATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent objIntent) {
        super.onActivityResult(requestCode, resultCode, objIntent);

        // Other request codes, or a result that is not RESULT_OK, leave the shown leaves as they
        // were.
        if (requestCode == App.LEAVE_APPLICATION && resultCode == Activity.RESULT_OK) {
            try {
                // The text is parsed before clear, so malformed JSON keeps the current leaves on
                // screen.
                JSONArray jaLeaves = new JSONArray(objIntent.getStringExtra("Leaves"));
                alLeaves.clear();
                for (int i = 0; i < jaLeaves.length(); i++) alLeaves.add(jaLeaves.getJSONObject(i));
                // A full refresh, since every entry may have changed.
                objLeavesAdapter.notifyDataSetChanged();
            } catch (JSONException ignored) {}
        }
    }
}
