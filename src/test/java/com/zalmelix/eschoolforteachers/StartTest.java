package com.zalmelix.eschoolforteachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class StartTest extends ServerTest {

    @Test
    public void loggedOutStartFadesInTheLoginFormWithTheSavedSchool() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        assertTrue(!app.findViewById(R.id.etUsername).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        waitFor(() -> app.findViewById(R.id.pbVersion).getVisibility() == android.view.View.GONE);
        assertEquals(1f, app.findViewById(R.id.rlLogin).getAlpha(), 0.01);
        assertTrue(((EditText) app.findViewById(R.id.etUsername)).isEnabled());
        assertTrue(texts(app).contains(SCHOOL));
    }
}
