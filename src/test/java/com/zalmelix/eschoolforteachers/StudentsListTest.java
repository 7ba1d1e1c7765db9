/*
 * Drives the students list through the Home screen against the local test server: open starts
 * Home, taps the students button of one class row and returns the StudentsList it starts, once
 * that list holds entries. The two tests then read the shown rows, the texts on screen and the
 * form fields sent to students.php.
 */
package com.zalmelix.eschoolforteachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/** Job 8: the class list opened from Home. */
public class StudentsListTest extends ServerTest {

    /**
     * row counts from zero, so waiting for more than row children makes sure that row's view
     * exists before its button is clicked.
     */
    StudentsList open(int row) {
        Home h = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(() -> h.rvClasses.getChildCount() > row);
        h.rvClasses.getChildAt(row).findViewById(R.id.btnStudents).performClick();
        StudentsList s = next(h, StudentsList.class);
        waitFor(() -> !s.alStudents.isEmpty());
        RecyclerView rv = s.rvStudents;
        layout(rv);
        return s;
    }

    @Test
    public void listsStudentsByAscendingId() throws Exception {
        loggedIn();
        StudentsList s = open(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < s.rvStudents.getChildCount(); i++) {
            View r = s.rvStudents.getChildAt(i);
            rows.add(((TextView) r.findViewById(R.id.tvSerial)).getText() + " " + ((TextView) r.findViewById(R.id.tvStudent)).getText());
        }
        assertEquals(Arrays.asList("3 Sara Malik", "5 Zainab Raza", "7 Hamza Ali", "12 Usman Tariq"), rows);
        // The TreeMap orders the fields by name, so the check does not depend on the order the app
        // added them.
        assertEquals("{AccountId=101, Class=11, Date=, School=1, Subject=0}", new TreeMap<>(server.lastRequest("students.php")).toString());
    }

    @Test
    public void emptyOrFailedLoadShowsTheEmptyRow() throws Exception {
        loggedIn();
        // Replaces the stored class list with that teacher's classes, which puts class 22 in row
        // 1, as the next assertion checks.
        Common.writeFile(RuntimeEnvironment.getApplication(), "classes.json", server.teacher(null, "03339876543", null).getJSONArray("Classes").toString());
        StudentsList s = open(1);
        assertEquals("22", server.lastRequest("students.php").get("Class"));
        assertEquals(Arrays.asList("No Students found"), texts(s.rvStudents));
        // With the server stopped, loading row 0 fails: the new screen shows the empty row and
        // later the error text, while the earlier screen s never shows it.
        server.stop();
        StudentsList f = open(0);
        assertEquals(Arrays.asList("No Students found"), texts(f.rvStudents));
        waitFor(() -> texts(f).contains("An ERROR occurred, please re-try"));
        assertTrue(!texts(s).contains("An ERROR occurred, please re-try"));
    }
}
