/*
 * Checks logging in to another school through ReConnect. open stores a username so the form starts
 * filled, then reaches ReConnect from App and waits for four school rows. A linked school swaps
 * the school grid for the account form. There the gender choice matters: a wrong one is refused,
 * and the right one saves the second school's details and opens Home. An unlinked school shows a
 * message, and another row sends the user to the store, before the local username check is tried.
 */
package com.zalmelix.eschoolforteachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** Job 4: logging in to another school through ReConnect. */
public class ReConnectTest extends ServerTest {

    ReConnect open() {
        // The saved username is what the form is expected to prefill.
        prefs().edit().putString("Username", TEACHER).commit();
        ReConnect r = schools(Robolectric.buildActivity(App.class).setup(), R.id.btnReConnect, ReConnect.class);
        assertEquals(TEACHER, ((EditText) r.findViewById(R.id.etUsername)).getText().toString());
        return r;
    }

    @Test
    public void linkedSchoolLogsInAndOpensHome() throws Exception {
        // Gives a second teacher a password and account id, so a login at the linked school can
        // succeed.
        server.teacher(null, "03339876543", null).put("Password", "bilal12").put("AccountId", "301");
        ReConnect r = open();
        JSONArray schools = server.seed.getJSONArray("Schools");
        for (int i = 0; i < 4; i++) {
            assertTrue(texts(r).contains(schools.getJSONObject(i).getString("Name")));
            assertTrue(texts(r).contains(schools.getJSONObject(i).getString("Organization")));
        }
        // Row 1 is a linked school.
        tapSchool(r, 1);
        assertEquals(View.VISIBLE, shown(r, R.id.llAccount));
        assertEquals(View.GONE, shown(r, R.id.llSchool));
        type(r, R.id.etUsername, "03339876543");
        type(r, R.id.etPassword, "bilal12");
        ((Spinner) r.findViewById(R.id.spnrGender)).setSelection(1);
        click(r, R.id.btnLogin);
        waitFor(() -> texts(r).contains("Invalid Username or Password"));
        assertTrue(r.findViewById(R.id.btnLogin).isEnabled());
        ((Spinner) r.findViewById(R.id.spnrGender)).setSelection(0);
        click(r, R.id.btnLogin);
        waitFor(r::isFinishing);
        Map<String, String> q = server.lastRequest("login.php");
        assertEquals("Male", q.get("Gender"));
        assertEquals("03339876543", q.get("Username"));
        assertEquals("bilal12", q.get("Password"));
        // The saved values now belong to the second school and teacher, replacing those set at
        // setup.
        String[][] saved = {{"Username", "03339876543"}, {"AccountId", "301"}, {"Gender", "Male"}, {"Server", server.baseUrl()},
                {"School", "Green Valley Public School"}, {"Logo", server.baseUrl() + "images/clients/2.png"}, {"Name", "Bilal Hussain"}};
        for (String[] s : saved) assertEquals(s[0], s[1], prefs().getString(s[0], null));
        assertEquals(server.teacher(null, "03339876543", null).getJSONArray("Classes").toString(), Common.readFile(r, "classes.json"));
        next(r, Home.class);
    }

    @Test
    public void unlinkedAndAppSchoolsAndInputCheck() {
        ReConnect r = open();
        // Row 2 is not linked, so the grid stays shown with a message.
        tapSchool(r, 2);
        waitFor(() -> texts(r).contains("This School is not Linked with the App yet, contact your school."));
        assertEquals(View.VISIBLE, shown(r, R.id.llSchool));
        // Row 3 starts a view intent for the student app's store page instead of a login.
        tapSchool(r, 3);
        Intent market = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.zalmelix.eschoolforstudents", market.getDataString());
        tapSchool(r, 0);
        // Starts with 1 instead of 03, so it fails locally and nothing is sent.
        type(r, R.id.etUsername, "1300123456");
        type(r, R.id.etPassword, PASSWORD);
        click(r, R.id.btnLogin);
        assertEquals("Please enter your valid Username", ((TextInputLayout) r.findViewById(R.id.tilUsername)).getError());
        assertEquals(0, count("login.php"));
    }
}
