package com.zalmelix.eschoolforteachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalmelix.eschoolforteachers.stubs.SchoolServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs each test against a fresh school server stand-in, with the "Server" preference pointed at
 * it as a sign-up would leave it. Helpers wait for the app's AsyncTasks and read what a person
 * would see.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    public static final String TEACHER = "03001234567", PASSWORD = "teach123", ACCOUNT_ID = "101";
    public static final String NEW_TEACHER = "03217654321", NEW_CNIC = "3520198765432", NEW_EMPLOYEE = "EMP-1002";
    public static final String SCHOOL = "Model High School";

    public SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = SchoolServer.start();
        App.sServer = server.baseUrl();
        App.sAccountId = App.sUsername = App.sGender = App.sTokenId = "";
        App.sSchool = SCHOOL;
        App.sLogo = server.baseUrl() + "images/1.png";
        prefs().edit().clear().putString("Server", App.sServer).putString("School", SCHOOL).putString("Logo", App.sLogo).commit();
        // Material's SnackbarManager outlives each test, but Robolectric drops the looper's messages
        // between tests, so a snackbar still showing at a test's end would never time out, and the
        // next test's first snackbar would queue behind it, held only by a weak reference that a GC
        // may clear. Both of its slots are emptied here. Snackbars also show and hide without
        // animation, as with an accessibility service on, so that no snackbar waits in the queue
        // while another one slides out.
        Class<?> manager = Class.forName("com.google.android.material.snackbar.SnackbarManager");
        Method instance = manager.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        for (String slot : new String[]{"currentSnackbar", "nextSnackbar"}) {
            Field field = manager.getDeclaredField(slot);
            field.setAccessible(true);
            field.set(instance.invoke(null), null);
        }
        shadowOf((AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(List.of(new AccessibilityServiceInfo()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppInfo", 0);
    }

    /** The state that a login leaves: preferences, App's values and classes.json. */
    public void loggedIn() throws Exception {
        JSONObject teacher = server.teacher(null, TEACHER, null);
        prefs().edit().putString("Username", TEACHER).putString("AccountId", ACCOUNT_ID).putString("Gender", "Male")
                .putString("Name", teacher.getString("Name")).commit();
        App.sUsername = TEACHER;
        App.sAccountId = ACCOUNT_ID;
        Common.writeFile(RuntimeEnvironment.getApplication(), "classes.json", teacher.getJSONArray("Classes").toString());
        Common.writeFile(RuntimeEnvironment.getApplication(), "leave-types.json", server.seed.getJSONArray("LeaveTypes").toString());
    }

    /** Lets the main looper run until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public int count(String page) {
        int n = 0;
        for (String request : server.requests()) if (request.equals(page)) n++;
        return n;
    }

    /** The activity that the given one started last, created and resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The texts of the shown TextViews below the view, the snackbar's among them. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Lets App's splash run its 12 seconds. */
    public static void splash() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
    }

    /** Lays a list out as a screen would, so that its rows exist. */
    public static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
    }

    /** After the splash, App's button opens the screen, whose school grid is then laid out. */
    public static <T extends Activity> T schools(ActivityController<App> app, int button, Class<T> screen) {
        splash();
        click(app.get(), button);
        app.pause();
        T t = next(app.get(), screen);
        RecyclerView rv = t.findViewById(R.id.rvSchools);
        waitFor(() -> {
            layout(rv);
            return rv.getChildCount() == 4;
        });
        return t;
    }

    /** The visibility of a screen's view. */
    public static int shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    public static void tapSchool(Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.rvSchools)).getChildAt(row).findViewById(R.id.ivLogo).performClick();
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
