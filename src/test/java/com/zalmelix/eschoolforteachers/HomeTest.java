/*
 * Opens Home logged in, with a given Tab extra and designation and department preferences. It then
 * checks the header, the two class rows and the screens their buttons lead to. homework taps a
 * row's Homework button and returns the two header lines of the homework screen that opens.
 */
package com.zalmelix.eschoolforteachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Job 7: Home's header, classes tab with its buttons, and the "Tab" extra. */
public class HomeTest extends ServerTest {

    Home home(int tab) throws Exception {
        loggedIn();
        // These two values are expected in the header next to the teacher's name.
        prefs().edit().putString("Designation", "Senior Teacher").putString("Department", "Science").commit();
        return Robolectric.buildActivity(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("Tab", tab)).setup().get();
    }

    static String tx(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    String[] homework(Home h, int row) {
        h.rvClasses.getChildAt(row).findViewById(R.id.btnHomework).performClick();
        StudentsHomework s = next(h, StudentsHomework.class);
        return new String[]{tx(s, R.id.tvLine1), tx(s, R.id.tvLine2)};
    }

    @Test
    public void headerAndClassesOpenTheirScreens() throws Exception {
        Home h = home(0);
        waitFor(() -> h.rvClasses.getChildCount() == 2);
        assertTrue(texts(h).containsAll(Arrays.asList("Imran Ahmed", "Senior Teacher", "Science")));
        assertEquals(Arrays.asList("Class 5 / A", SCHOOL, "Students", "Homework"), texts(h.rvClasses.getChildAt(0)));
        assertEquals(Arrays.asList("Class 6 / B", "Science", "Students", "Homework"), texts(h.rvClasses.getChildAt(1)));
        h.rvClasses.getChildAt(1).findViewById(R.id.btnStudents).performClick();
        Intent i = shadowOf(h).getNextStartedActivity();
        assertEquals(StudentsList.class.getName(), i.getComponent().getClassName());
        assertEquals(12, i.getIntExtra("SectionId", 0));
        // The header lines differ between rows: row 0 gives the class, then the school, while row
        // 1 gives Science, then the class.
        assertEquals(Arrays.asList("Class 5 / A", SCHOOL), Arrays.asList(homework(h, 0)));
        assertEquals(Arrays.asList("Science", "Class 6 / B"), Arrays.asList(homework(h, 1)));
    }

    @Test
    public void tabExtraPicksTheTab() throws Exception {
        Home h = home(1);
        // Tab 1 shows the leaves panel and hides the class list, and picking tab 0 swaps them
        // back.
        assertEquals(1, h.tabLayout.getSelectedTabPosition());
        assertEquals(View.VISIBLE, h.llLeaves.getVisibility());
        assertEquals(View.GONE, h.rvClasses.getVisibility());
        h.tabLayout.getTabAt(0).select();
        assertEquals(View.GONE, h.llLeaves.getVisibility());
        assertEquals(View.VISIBLE, h.rvClasses.getVisibility());
    }
}
