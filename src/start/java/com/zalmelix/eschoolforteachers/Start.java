package com.zalmelix.eschoolforteachers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmelix.eschoolforteachers.stubs.SchoolServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would, under Robolectric, against the school server stand-in: saves a
 * seeded school as a sign-up would, launches App from the launcher intent, lets the splash run,
 * and prints the screen's texts and writes it to target/app.png. With -Dusername and -Dpassword it
 * then logs in there and shows the screen that opens. Run: mvn -q test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        SchoolServer server = SchoolServer.start();
        JSONObject school = server.seed.getJSONArray("Schools").getJSONObject(0);
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("AppInfo", 0).edit()
                .putString("Server", school.getString("Server")).putString("School", school.getString("Name"))
                .putString("Logo", school.getString("Logo")).commit();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity app = Robolectric.buildActivity(App.class, launcher).setup().get();
        idle(13);
        show(app, "app");

        String username = System.getProperty("username"), password = System.getProperty("password");
        if (username != null && password != null) {
            ((EditText) app.findViewById(R.id.etUsername)).setText(username);
            ((EditText) app.findViewById(R.id.etPassword)).setText(password);
            app.findViewById(R.id.btnLogin).performClick();
            idle(3);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(screen, next).setup().get();
                idle(2);
                show(activity, screen.getSimpleName().toLowerCase());
            } else {
                show(app, "app");
            }
        }
        server.stop();
    }

    /** Runs the main looper for that many seconds of app time, letting requests finish meanwhile. */
    public static void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    public static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("---- " + activity.getClass().getSimpleName() + " ----");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screen written to target/" + name + ".png");
    }

    public static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
