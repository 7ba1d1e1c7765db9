/*
 * Launches App under Robolectric in different states and checks what it starts next. Logged out,
 * it shows the login form after the splash; logged in, it opens Home or a pushed notice. The tests
 * also cover the permission request and its outcomes, the version line, the store and website
 * buttons, and the tab kept across recreation. Helpers from the base class log in, wait out the
 * splash and return the next started activity. All three permissions are granted before every
 * test, so only the permission test meets the request.
 */
package com.zalmelix.eschoolforteachers;

import static android.content.Intent.ACTION_VIEW;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** App, the launcher: start, version check, pushed notices, store links, tab kept on recreate. */
public class AppTest extends ServerTest {
    static final String[] PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA};

    @Before
    public void grant() {
        shadowOf(getApplication()).grantPermissions(PERMS);
    }

    /**
     * A null intent starts App the way the launcher would, with no extras.
     */
    static App app(Intent i) {
        return Robolectric.buildActivity(App.class, i).setup().get();
    }

    /**
     * The version text is read only once its progress bar is gone, that is after the server reply
     * has been applied.
     */
    static TextView version(App a) {
        waitFor(() -> a.findViewById(R.id.pbVersion).getVisibility() == View.GONE);
        return a.findViewById(R.id.tvVersion);
    }

    /**
     * Carries the same three extras a pushed notice has, so App opens the notice instead of Home.
     */
    static Intent notice() {
        return new Intent(getApplication(), App.class).putExtra("Title", "Exam").putExtra("Message", "Monday").putExtra("DateTime", "2024-05-01 09:00");
    }

    @Test
    public void loggedOutFadesInLoginForm() {
        App a = app(null);
        // The login fields stay disabled until the splash ends and the form has faded in.
        assertFalse(a.findViewById(R.id.etUsername).isEnabled());
        splash();
        assertEquals(1f, a.findViewById(R.id.rlLogin).getAlpha(), 0.01);
        assertTrue(a.findViewById(R.id.etUsername).isEnabled() && a.findViewById(R.id.etPassword).isEnabled());
        assertEquals(SCHOOL, ((TextView) a.findViewById(R.id.tvSchool)).getText().toString());
        // After the splash, App asks the server for images/1.png.
        waitFor(() -> server.requests().contains("images/1.png"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void loggedInOpensHomeOrTappedNotice() throws Exception {
        loggedIn();
        App a = app(null);
        splash();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Home.class.getName(), i.getComponent().getClassName());
        // Tab 0 is passed on when the launch intent carries no Tab extra.
        assertEquals(0, i.getIntExtra("Tab", -1));
        assertTrue(a.isFinishing());
        App b = app(notice());
        splash();
        assertTrue(texts(next(b, FcmNotification.class)).containsAll(Arrays.asList("Exam", "Monday", "2024-05-01 09:00")));
        assertTrue(b.isFinishing());
    }

    @Test
    public void permissionsAskedGrantRelaunchesRefusalCloses() {
        // With all three denied, App asks for the same three in the same order.
        shadowOf(getApplication()).denyPermissions(PERMS);
        App a = app(null);
        assertArrayEquals(PERMS, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Granting everything finishes App and starts it again.
        a.onRequestPermissionsResult(App.PERMISSIONS_DIALOG_BOX, PERMS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(a.isFinishing());
        Intent relaunch = shadowOf(a).getNextStartedActivity();
        assertEquals(new ComponentName(getApplication(), App.class), relaunch.getComponent());
        shadowOf(getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Here only the storage permission is granted, yet the relaunched App asks for nothing.
        assertNull(shadowOf(app(relaunch)).getLastRequestedPermission());
        App b = app(null);
        // A refusal closes App with a toast, and the next started intent carries the permission
        // request action.
        b.onRequestPermissionsResult(App.PERMISSIONS_DIALOG_BOX, PERMS, new int[]{PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED});
        assertTrue(b.isFinishing());
        assertEquals("Requested Permissions are required for this App to Operate.", ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(b).getNextStartedActivity().getAction());
        shadowOf(getApplication()).grantPermissions(PERMS);
        assertNull(shadowOf(app(null)).getLastRequestedPermission());
    }

    @Test
    public void versionCurrentGreenOlderRed() throws Exception {
        server.seed.put("Version", "2.1");
        App a = app(null);
        // The installed versionCode is 31. With the seeded server Code, the line shows the
        // server's Version in green and stays still. Once the server reports Code 32, above 31,
        // the line shows the installed version name in red and animates.
        assertEquals(31, a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode);
        TextView v = version(a);
        assertEquals("Version: 2.1", v.getText().toString());
        assertEquals(Color.parseColor("#006600"), v.getCurrentTextColor());
        assertNull(v.getAnimation());
        server.seed.put("Code", "32");
        v = version(app(null));
        assertEquals("Version: 1.0.04.05.2022", v.getText().toString());
        assertEquals(Color.parseColor("#d60000"), v.getCurrentTextColor());
        assertNotNull(v.getAnimation());
    }

    @Test
    public void pushedNoticeOpensOnceOnResumeAndFromItsNotification() throws Exception {
        ActivityController<App> c = Robolectric.buildActivity(App.class).setup();
        splash();
        Map<String, String> m = new HashMap<>();
        m.put("Title", "Exam");
        m.put("Message", "Monday");
        m.put("DateTime", "2024-05-01 09:00");
        Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(m));
        c.pause().resume();
        FcmNotification f = next(c.get(), FcmNotification.class);
        assertTrue(texts(f).containsAll(m.values()));
        // Opening the notice clears the stored title to "", which is why the second resume below
        // starts nothing.
        assertEquals("", prefs().getString("NotificationTitle", null));
        c.pause().resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        // The same push also posts a system notification under the id held in App.aiNotification.
        // Once the user is logged in, that notification's content intent opens the notice through
        // App as well.
        Notification n = shadowOf(getApplication().getSystemService(NotificationManager.class)).getNotification(App.aiNotification.get());
        assertEquals("Exam", shadowOf(n).getContentTitle().toString());
        assertEquals("Monday", shadowOf(n).getContentText().toString());
        loggedIn();
        App b = app(shadowOf(n.contentIntent).getSavedIntent());
        splash();
        assertTrue(texts(next(b, FcmNotification.class)).containsAll(m.values()));
    }

    @Test
    public void storeAndWebsiteLinks() {
        App a = app(null);
        click(a, R.id.btnPlayStore);
        // Until the splash ends, the Play Store button starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        splash();
        click(a, R.id.btnWebsite);
        assertEquals(Uri.parse(App.SW3_SOLUTIONS), shadowOf(a).getNextStartedActivity().getData());
        click(a, R.id.btnPlayStore);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=com.zalmelix.eschoolforteachers", i.getDataString());
        String web = "https://play.google.com/store/apps/details?id=com.zalmelix.eschoolforteachers";
        // With activity checks on, the market: link has no handler, so the button falls back to
        // the web store page, which is given one here. Only that single intent is started.
        shadowOf(getApplication()).checkActivities(true);
        shadowOf(getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(ACTION_VIEW, Uri.parse(web)), ShadowResolveInfo.newResolveInfo("Web", "b", "b.B"));
        click(a, R.id.btnPlayStore);
        assertEquals(web, shadowOf(a).getNextStartedActivity().getDataString());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void recreatedAppKeepsTab() throws Exception {
        loggedIn();
        ActivityController<App> c = Robolectric.buildActivity(App.class, new Intent(getApplication(), App.class).putExtra("Tab", 1)).setup();
        // Recreating before the splash must not start Home twice. The loop counts every started
        // intent and expects exactly one, carrying Tab 1.
        c.recreate();
        splash();
        Intent i;
        int n = 0;
        while ((i = shadowOf(c.get()).getNextStartedActivity()) != null) {
            assertEquals(1, i.getIntExtra("Tab", -1));
            n++;
        }
        assertEquals(1, n);
    }
}
