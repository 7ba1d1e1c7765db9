/*
 * Checks password reset. open reaches ResetPassword from App, picks the first school and fills in
 * the CNIC and mobile number. A full reset steps through PIN generation, PIN entry and a new
 * password, then logs in with that password on the same App instance. A 12-digit CNIC is rejected,
 * and a day's counter already at five blocks further PIN requests.
 */
package com.zalmelix.eschoolforteachers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Job 6: password reset (ResetPassword), its identity check and its PIN limit. */
public class ResetPasswordTest extends ServerTest {
    /**
     * Kept so the App under ResetPassword can be resumed and used after the reset.
     */
    ActivityController<App> app;

    ResetPassword open() {
        app = Robolectric.buildActivity(App.class).setup();
        ResetPassword r = schools(app, R.id.btnForgotPassword, ResetPassword.class);
        tapSchool(r, 0);
        assertEquals(View.VISIBLE, r.findViewById(R.id.llAccount).getVisibility());
        type(r, R.id.etCnicNo, "3520112345671");
        type(r, R.id.etMobileNo, TEACHER);
        return r;
    }

    @Test
    public void resetThenLogInWithNewPassword() {
        ResetPassword r = open();
        click(r, R.id.btnGenerate);
        // The screen's step becomes 3 once a PIN is issued; lastPin reads the PIN the server
        // issued for this number.
        waitFor(() -> r.iStep == 3);
        type(r, R.id.etPinCode, server.lastPin(TEACHER));
        click(r, R.id.btnVerify);
        // Step 4 shows the password section with the username filled in.
        waitFor(() -> r.iStep == 4);
        assertEquals(View.VISIBLE, r.findViewById(R.id.llPassword).getVisibility());
        assertEquals(TEACHER, ((TextView) r.findViewById(R.id.etUsername)).getText().toString());
        type(r, R.id.etPassword, "newpass1");
        type(r, R.id.etConfirmPassword, "newpass1");
        click(r, R.id.btnPassword);
        waitFor(r::isFinishing);
        assertEquals("Your Account Password has been Reset successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(TEACHER, prefs().getString("Username", ""));
        // Resuming App and logging in with the new password shows the server stored it.
        app.resume();
        App a = app.get();
        type(a, R.id.etUsername, TEACHER);
        type(a, R.id.etPassword, "newpass1");
        click(a, R.id.btnLogin);
        waitFor(a::isFinishing);
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void identityCheckAndFivePinRequestsADay() {
        // Presets the counter kept under today's date and the username to 5, so the daily limit is
        // already reached.
        prefs().edit().putInt(new SimpleDateFormat("dd-MM-yyyyy").format(new Date()) + "-" + TEACHER, 5).commit();
        ResetPassword r = open();
        // Twelve digits, one short of the number open typed, so it is rejected locally.
        type(r, R.id.etCnicNo, "352011234567");
        click(r, R.id.btnGenerate);
        assertEquals("Please enter your valid CNIC Number", ((TextInputLayout) r.findViewById(R.id.tilCnicNo)).getError().toString());
        type(r, R.id.etCnicNo, "3520112345671");
        click(r, R.id.btnGenerate);
        waitFor(() -> texts(r).contains("You cannot re-try more, please contact school office."));
        // The limit is enforced without calling the PIN page.
        assertEquals(0, count("generate-account-pin-code.php"));
    }
}
