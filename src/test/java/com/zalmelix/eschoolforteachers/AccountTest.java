/*
 * Drives the sign-up screen end to end under Robolectric against the test server. open reaches
 * Account through App's setup button and picks the first school. identity fills the identity form
 * and asks for a PIN. toPassword then goes on to the password step, using the PIN the server
 * issued for that mobile number. Each step waits on Account's iStep, which is 3 once a PIN is sent
 * and 4 once it is verified, so the helpers must run in that order.
 */
package com.zalmelix.eschoolforteachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Job 5: sign-up (Account) and its rules. */
public class AccountTest extends ServerTest {
    /**
     * Kept in a field so signUpSavesAccountAndSchool can resume App afterwards and read the school
     * it shows.
     */
    ActivityController<App> app;

    Account open() {
        app = Robolectric.buildActivity(App.class).setup();
        Account a = schools(app, R.id.btnSetupAccount, Account.class);
        tapSchool(a, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.llSetup).getVisibility());
        return a;
    }

    /**
     * Gender position 1 is the choice the sign-up test later reads back from the preferences as
     * "Female".
     */
    void identity(Account a, String cnic, String mobile, String employee) {
        ((Spinner) a.findViewById(R.id.spnrGender)).setSelection(1);
        type(a, R.id.etCnicNo, cnic);
        type(a, R.id.etMobileNo, mobile);
        type(a, R.id.etEmployeeId, employee);
        click(a, R.id.btnGenerate);
    }

    void toPassword(Account a) {
        identity(a, NEW_CNIC, NEW_TEACHER, NEW_EMPLOYEE);
        waitFor(() -> a.iStep == 3);
        type(a, R.id.etPinCode, server.lastPin(NEW_TEACHER));
        click(a, R.id.btnVerify);
        waitFor(() -> a.iStep == 4);
    }

    /**
     * Returns null while the layout shows no error, which is what the rule checks test against.
     */
    static CharSequence error(Account a, int til) {
        return ((TextInputLayout) a.findViewById(til)).getError();
    }

    /**
     * Builds the per-day PIN counter key: today's date in this pattern, a dash, then the mobile
     * number. fivePinRequestsADay shows it matches the key Account writes, since one request moves
     * the count from 4 to 5.
     */
    static String key() {
        return new SimpleDateFormat("dd-MM-yyyyy").format(new Date()) + "-" + NEW_TEACHER;
    }

    @Test
    public void signUpSavesAccountAndSchool() {
        // A different school is stored first, so the check below shows that sign-up overwrites it
        // with the chosen school.
        prefs().edit().putString("School", "Old School").commit();
        Account a = open();
        toPassword(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.llAccount).getVisibility());
        assertEquals(NEW_TEACHER, ((TextView) a.findViewById(R.id.etUsername)).getText().toString());
        type(a, R.id.etPassword, "Secret1");
        type(a, R.id.etConfirmPassword, "Secret1");
        click(a, R.id.btnAccount);
        waitFor(a::isFinishing);
        assertEquals("Your Account has been Created successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Female", prefs().getString("Gender", ""));
        assertEquals(NEW_TEACHER, prefs().getString("Username", ""));
        assertEquals(SCHOOL, prefs().getString("School", ""));
        assertEquals(server.baseUrl(), prefs().getString("Server", ""));
        assertEquals(server.baseUrl() + "images/clients/1.png", prefs().getString("Logo", ""));
        // Resuming App makes its header show the newly saved school name.
        app.resume();
        assertEquals(SCHOOL, ((TextView) app.get().findViewById(R.id.tvSchool)).getText().toString());
        assertFalse(server.accountId(NEW_TEACHER).isEmpty());
    }

    @Test
    public void identityPinAndPasswordRules() {
        Account a = open();
        identity(a, "352019876543", NEW_TEACHER, NEW_EMPLOYEE);
        assertTrue(error(a, R.id.tilCnicNo) != null);
        identity(a, NEW_CNIC, "04217654321", NEW_EMPLOYEE);
        assertTrue(error(a, R.id.tilMobileNo) != null);
        identity(a, NEW_CNIC, "0321765432", NEW_EMPLOYEE);
        assertTrue(error(a, R.id.tilMobileNo) != null);
        identity(a, NEW_CNIC, NEW_TEACHER, "EMP-1");
        assertTrue(error(a, R.id.tilEmployeeId) != null);
        // None of the four bad inputs above reached the server; each was stopped by a field error
        // before a PIN was requested.
        assertEquals(0, count("generate-pin-code.php"));
        App.sTokenId = "token-1";
        identity(a, NEW_CNIC, NEW_TEACHER, NEW_EMPLOYEE);
        waitFor(() -> a.iStep == 3);
        assertEquals("token-1", server.lastRequest("generate-pin-code.php").get("TokenId"));
        // A five-digit PIN is refused on the form, while the seven-digit one below passes that
        // check and is refused by the server instead.
        type(a, R.id.etPinCode, "12345");
        click(a, R.id.btnVerify);
        assertTrue(error(a, R.id.tilPinCode) != null);
        type(a, R.id.etPinCode, "1234567");
        click(a, R.id.btnVerify);
        waitFor(() -> texts(a).contains("Invalid PIN Code"));
        type(a, R.id.etPinCode, server.lastPin(NEW_TEACHER));
        click(a, R.id.btnVerify);
        waitFor(() -> a.iStep == 4);
        type(a, R.id.etPassword, "abcd");
        click(a, R.id.btnAccount);
        assertTrue(error(a, R.id.tilPassword) != null);
        type(a, R.id.etPassword, "Secret1");
        type(a, R.id.etConfirmPassword, "Secret2");
        click(a, R.id.btnAccount);
        assertTrue(error(a, R.id.tilConfirmPassword) != null);
        // A confirmation that differs only in letter case still counts as a mismatch.
        type(a, R.id.etConfirmPassword, "secret1");
        click(a, R.id.btnAccount);
        assertTrue(error(a, R.id.tilConfirmPassword) != null);
        assertEquals(0, count("setup-account.php"));
    }

    @Test
    public void fivePinRequestsADay() {
        // Four PINs are already counted for today, so this request is the fifth and last allowed.
        // The next one is refused on the device, and the server sees one request in all.
        prefs().edit().putInt(key(), 4).commit();
        Account a = open();
        identity(a, NEW_CNIC, NEW_TEACHER, NEW_EMPLOYEE);
        waitFor(() -> a.iStep == 3);
        assertEquals(5, prefs().getInt(key(), 0));
        a.onBackPressed();
        identity(a, NEW_CNIC, NEW_TEACHER, NEW_EMPLOYEE);
        waitFor(() -> texts(a).contains("You cannot re-try more, please contact school office or try again after 24 Hours."));
        assertEquals(1, count("generate-pin-code.php"));
    }
}
