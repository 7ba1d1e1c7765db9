/*
 * Checks login on App's form. A correct login sends the credentials, stores the teacher's details
 * in preferences and the classes and leave types as files, then opens Home. The local username and
 * password checks, and a missing network, stop the request before it is sent. A refusal or an
 * unusable reply leaves the form open and usable. login waits out the splash before typing, and
 * each test then waits for its own outcome.
 */
package com.zalmelix.eschoolforteachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** Job 3: logging in on App's form. */
public class LoginTest extends ServerTest {

    /**
     * Returns right after the tap, without waiting for the request.
     */
    App login(String user, String password) {
        App a = Robolectric.buildActivity(App.class).setup().get();
        splash();
        type(a, R.id.etUsername, user);
        type(a, R.id.etPassword, password);
        click(a, R.id.btnLogin);
        return a;
    }

    @Test
    public void logsInSavesStateAndOpensHome() throws Exception {
        App a = login(TEACHER, PASSWORD);
        waitFor(a::isFinishing);
        Map<String, String> r = server.lastRequest("login.php");
        assertEquals(TEACHER, r.get("Username"));
        assertEquals(PASSWORD, r.get("Password"));
        // TokenId goes out empty because setup clears App.sTokenId.
        assertEquals("", r.get("TokenId"));
        // The server's record for this teacher; Picture and Classes are compared against it rather
        // than written out.
        JSONObject t = server.teacher(null, TEACHER, null);
        String[][] saved = {{"Username", TEACHER}, {"AccountId", ACCOUNT_ID}, {"Gender", "Male"}, {"Server", server.baseUrl()},
                {"School", SCHOOL}, {"Logo", server.baseUrl() + "images/1.png"}, {"Name", "Imran Ahmed"}, {"EmployeeId", "EMP-1001"},
                {"Designation", "Senior Teacher"}, {"Department", "Science"}, {"Picture", t.getString("Picture")},
                {"Blog", server.seed.getString("Blog")}, {"Edit", "N"}};
        // The key is the assertion message, so a failure names the preference.
        for (String[] s : saved) assertEquals(s[0], s[1], prefs().getString(s[0], null));
        // Both files hold the server's JSON arrays as text.
        assertEquals(t.getJSONArray("Classes").toString(), Common.readFile(a, "classes.json"));
        assertEquals(server.seed.getJSONArray("LeaveTypes").toString(), Common.readFile(a, "leave-types.json"));
        next(a, Home.class);
    }

    @Test
    public void checksInputAndNetworkBeforeSending() {
        // One digit short of an 11-digit number, so it fails the local check.
        App a = login("0300123456", PASSWORD);
        TextInputLayout user = a.findViewById(R.id.tilUsername), pass = a.findViewById(R.id.tilPassword);
        assertEquals("Please enter your correct Username", user.getError());
        type(a, R.id.etUsername, TEACHER);
        type(a, R.id.etPassword, "abcd");
        click(a, R.id.btnLogin);
        // A valid username clears its error, and only the password error remains.
        assertNull(user.getError());
        assertEquals("Please enter your correct Password", pass.getError());
        // Dropping the active network makes the app report no connection; count shows login.php
        // was never called.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(a, R.id.etPassword, PASSWORD);
        click(a, R.id.btnLogin);
        waitFor(() -> texts(a).contains("No internet connection found"));
        assertEquals(0, count("login.php"));
    }

    @Test
    public void refusalAndBadReplyShowASnackbar() {
        App a = login(TEACHER, "wrong1");
        waitFor(() -> texts(a).contains("Invalid Username or Password"));
        assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(a.isFinishing());
        // A refused login leaves AccountId unsaved.
        assertEquals("", prefs().getString("AccountId", ""));
        // Moving App's server address under files/ gives the login request a reply the app cannot
        // use, which shows the general error.
        App.sServer = server.baseUrl() + "files/";
        type(a, R.id.etPassword, PASSWORD);
        click(a, R.id.btnLogin);
        waitFor(() -> texts(a).contains("An ERROR occurred, please re-try"));
        assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(a.isFinishing());
    }
}
