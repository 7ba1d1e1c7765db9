/*
 * Checks the leave application screen opened from Home's leaves tab. It covers a full application
 * that the server records and Home then lists, the form's checks on type, dates and details, and
 * the form closing when the stored leave types are gone. Each test first calls loggedIn, then
 * open, which starts Home on tab 1 and taps the apply button. open keeps Home and its outgoing
 * intent in fields so a test can hand LeaveApplication's result back to Home.
 */
package com.zalmelix.eschoolforteachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

/** Job 16: applying for leave from Home's Leaves tab. */
public class LeaveApplicationTest extends ServerTest {
    /**
     * Set by open and used afterwards to deliver LeaveApplication's result and to lay out Home's
     * leave list.
     */
    Home home;
    Intent request;

    /**
     * The intent is peeked rather than taken, so next can still consume it to build
     * LeaveApplication, while request keeps it for receiveResult.
     */
    LeaveApplication open() {
        home = Robolectric.buildActivity(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("Tab", 1)).setup().get();
        click(home, R.id.btnApplyLeave);
        request = shadowOf(home).peekNextStartedActivity();
        return next(home, LeaveApplication.class);
    }

    /**
     * Today shifted by a number of days, as yyyy-MM-dd; negative counts go back, so day(-7) is a
     * week ago.
     */
    static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * Formats the picker's millisecond bounds the same way, so they compare against day(int).
     */
    static String day(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd").format(ms);
    }

    /**
     * Idling after the tap lets the fragment show, so it can be found by its tag. Joining both
     * dates with a dash and splitting gives six parts. Months are passed minus one because
     * DatePicker counts them from zero, so month 03 becomes 2.
     */
    static SublimePickerFragment pick(LeaveApplication la, int from, int to) {
        click(la, R.id.btnDateRange);
        shadowOf(Looper.getMainLooper()).idle();
        SublimePickerFragment f = (SublimePickerFragment) la.getSupportFragmentManager().findFragmentByTag("SUBLIME_PICKER");
        String[] d = (day(from) + "-" + day(to)).split("-");
        f.dpStart.updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
        f.dpEnd.updateDate(Integer.parseInt(d[3]), Integer.parseInt(d[4]) - 1, Integer.parseInt(d[5]));
        ((AlertDialog) f.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the confirmed range reach the activity's text before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return f;
    }

    /**
     * The one second of looper time lets the message appear before the screen's texts are read.
     */
    static void submitShows(LeaveApplication la, String message) {
        click(la, R.id.btnSubmit);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(la).contains(message));
    }

    @Test
    public void appliesAndHomeListsTheLeave() throws Exception {
        loggedIn();
        LeaveApplication la = open();
        // The screen is only touched once submit is enabled.
        waitFor(() -> la.findViewById(R.id.btnSubmit).isEnabled());
        List<String> types = new ArrayList<>();
        for (int i = 0; i < la.aaType.getCount(); i++) types.add(la.aaType.getItem(i).toString());
        // Position 0 is a prompt, so the real types start at 1.
        assertEquals(Arrays.asList("Select Type", "Casual Leave", "Earned Leave", "Sick Leave"), types);
        ((Spinner) la.findViewById(R.id.spnrType)).setSelection(2);
        // Spinner position 2 is Earned Leave, yet the request below carries LeaveType=3, so the
        // value sent is not the position.
        SublimePickerFragment f = pick(la, 1, 3);
        // The picker allows from a week back to 23 days ahead.
        assertEquals(day(-7), day(f.dpStart.getMinDate()));
        assertEquals(day(23), day(f.dpStart.getMaxDate()));
        assertTrue(texts(la).contains(day(1) + "   /   " + day(3)));
        type(la, R.id.etDetails, "Family visit");
        click(la, R.id.btnSubmit);
        waitFor(la::isFinishing);
        // A TreeMap sorts the keys, so the printed request has a fixed order.
        assertEquals("{AccountId=101, Details=Family visit, FromDate=" + day(1) + ", LeaveType=3, ToDate=" + day(3) + "}",
                new TreeMap<>(server.lastRequest("save-leave.php")).toString());
        assertEquals(Activity.RESULT_OK, shadowOf(la).getResultCode());
        // Home's onActivityResult is driven by hand with the intent saved in open.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(la).getResultIntent());
        // The list has to be laid out before its rows exist for texts to read.
        layout(home.rvLeaves);
        assertEquals(Arrays.asList("Earned Leave", "Pending", day(1), "  /  ", day(3)), texts(home.rvLeaves));
    }

    @Test
    public void checksTypeDatesAndDetails() throws Exception {
        loggedIn();
        LeaveApplication la = open();
        waitFor(() -> la.findViewById(R.id.btnSubmit).isEnabled());
        // The checks run in order: type, then dates, then details.
        submitShows(la, "Please select the Leave Type");
        ((Spinner) la.findViewById(R.id.spnrType)).setSelection(1);
        submitShows(la, "Please select the Leave Date(s)");
        pick(la, 0, 0);
        // Spaces alone count as empty details.
        type(la, R.id.etDetails, "  ");
        submitShows(la, "Please enter the Leave Details");
        // None of the failed submits reached the server.
        assertEquals(0, count("save-leave.php"));
    }

    @Test
    public void missingTypesCloseTheForm() throws Exception {
        loggedIn();
        // Removes the file that loggedIn wrote, so the screen finds no leave types.
        RuntimeEnvironment.getApplication().deleteFile("leave-types.json");
        LeaveApplication la = open();
        waitFor(la::isFinishing);
        assertEquals("An ERROR occurred, please re-try", ShadowToast.getTextOfLatestToast());
    }
}
