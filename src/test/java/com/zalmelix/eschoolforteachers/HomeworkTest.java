/*
 * Drives the homework list, the entry form and the detail screen against the test server. hw seeds
 * a homework dated today into the server's list and returns its JSON so a test can change fields.
 * open logs in and goes from Home's first class to the list, and row lays out the list before
 * reading a row, which lets codes read every row's code in order. attach and choose take the entry
 * form through its attachment dialog, with choose running the file browser and handing its result
 * back. Server requests are read back afterwards to check what the app sent.
 */
package com.zalmelix.eschoolforteachers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.aditya.filebrowser.FileChooser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/** Jobs 9-13: the homework list, adding, editing, deleting and the detail screen. */
public class HomeworkTest extends ServerTest {

    /**
     * A fresh folder per run, named from the nano clock, so each run starts with its own external
     * storage.
     */
    static final File EXT = new File(System.getProperty("java.io.tmpdir"), "eschool-" + System.nanoTime());

    static void storage() {
        EXT.mkdirs();
        // Points both the external storage root and the public directories at that same folder.
        ShadowEnvironment.setExternalStorageDirectory(EXT.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(EXT.toPath());
    }

    /**
     * Today's date in GMT+05:00, whatever the default zone is; the list test relies on this date
     * differing from the device's.
     */
    static String today() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
        return f.format(new Date());
    }

    /**
     * Picture1 and File1 take the given values and the other slots stay empty. Details holds an
     * HTML line break, which the edit and detail tests expect to appear as a newline.
     */
    static JSONObject hw(ServerTest t, int id, String user, String pic, String file) throws Exception {
        JSONObject h = new JSONObject().put("Id", id).put("SubjectId", 3).put("UserId", user).put("Subject", "Science")
                .put("Code", "HW-" + id).put("Details", "Read<br />Write").put("Status", "A").put("School", 1)
                .put("Section", 11).put("Date", today()).put("Picture1", pic).put("File1", file);
        for (String k : new String[]{"Picture2", "Picture3", "File2", "File3"}) h.put(k, "");
        t.server.homework.add(h);
        return h;
    }

    JSONObject hw(int id, String user, String pic, String file) throws Exception {
        return hw(this, id, user, pic, file);
    }

    static StudentsHomework open(ServerTest t) throws Exception {
        t.loggedIn();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.rvClasses.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnHomework).performClick();
        StudentsHomework a = next(home, StudentsHomework.class);
        // Waits for at least one row. An empty list still has its single "No Homework found" row,
        // so this also returns when there is no homework.
        waitFor(() -> a.objAdapter.getItemCount() > 0);
        return a;
    }

    static View row(StudentsHomework a, int i) {
        RecyclerView rv = a.rvHomework;
        // View holders exist only after layout, so without it the lookup below would find none.
        layout(rv);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    static List<String> codes(StudentsHomework a) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.objAdapter.getItemCount(); i++) {
            View r = row(a, i), c = r.findViewById(R.id.tvCode);
            // The empty-list row has no tvCode, so the row itself is read as the text view.
            l.add(((TextView) (c == null ? r : c)).getText().toString());
        }
        return l;
    }

    static int shown(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    @Test
    public void listShowsTodaysHomeworkNewestFirstAndRefreshesOnSwipe() throws Exception {
        TimeZone tz = TimeZone.getDefault();
        // GMT-12:00 is 17 hours behind the zone today() uses, so for 17 hours of each day the
        // device date is a day earlier. The rows still show only if the list goes by the same date
        // as today().
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
        try {
            hw(5, ACCOUNT_ID, "", "");
            hw(9, "201", "", server.baseUrl() + "files/9/b.pdf").put("Picture2", server.baseUrl() + "files/9/a.png");
            hw(7, ACCOUNT_ID, "", "").put("Date", "2020-01-01");
            hw(6, ACCOUNT_ID, "", "");
            StudentsHomework a = open(this);
            // Id 7 is dated 2020 and left out, and the rest sort by id with the highest first,
            // giving 9, 6, 5.
            assertEquals(List.of("HW-9", "HW-6", "HW-5"), codes(a));
            assertEquals(View.VISIBLE, shown(a, R.id.fabHomework));
            // Row 0 belongs to user 201, not the logged-in account, so it has no edit or delete
            // buttons, while the account's own rows have both.
            assertEquals(View.GONE, shown(row(a, 0), R.id.ivEdit));
            assertEquals(View.GONE, shown(row(a, 0), R.id.ivDelete));
            assertEquals(View.VISIBLE, shown(row(a, 1), R.id.ivEdit));
            assertEquals(View.VISIBLE, shown(row(a, 1), R.id.ivDelete));

            assertEquals(View.VISIBLE, shown(row(a, 0), R.id.llOnePicture));
            row(a, 0).findViewById(R.id.ivOnePicture).performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(PictureViewer.class.getName(), i.getComponent().getClassName());
            assertEquals(server.baseUrl() + "files/9/a.png", i.getStringExtra("Picture"));

            hw(8, ACCOUNT_ID, "", "");
            long t = SystemClock.uptimeMillis();
            // Down at y 100, moves to 300 and 900, then up, each event 50 ms after the last. This
            // is a downward drag long enough to start a refresh.
            int[][] swipe = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}};
            for (int[] s : swipe) a.srLayout.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, s[0], 500, s[1], 0));
            assertTrue(a.srLayout.isRefreshing());
            // The layout holds two children, the list and the refresh indicator, so the other
            // index is the indicator. Its onAnimationEnd is called by reflection to end its
            // animation.
            View spinner = a.srLayout.getChildAt(1 - a.srLayout.indexOfChild(a.rvHomework));
            java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(spinner);
            waitFor(() -> !a.srLayout.isRefreshing());
            // The new id 8 slots in between 9 and 6 by id.
            assertEquals(List.of("HW-9", "HW-8", "HW-6", "HW-5"), codes(a));
        } finally {
            TimeZone.setDefault(tz);
        }
    }

    @Test
    public void addIsHiddenOnAHolidayOrWithoutSubjectsAndAnEmptyListShowsTheEmptyRow() throws Exception {
        server.holidays.add(today());
        StudentsHomework a = open(this);
        assertEquals(View.GONE, shown(a, R.id.fabHomework));
        // A holiday hides the add button, and with no homework the list shows only the empty row.
        assertEquals(List.of("No Homework found"), codes(a));
        server.holidays.clear();
        // Emptying the first class's subjects also hides the add button when the list is opened
        // again.
        server.teacher(null, TEACHER, null).getJSONArray("Classes").getJSONObject(0).put("Subjects", new JSONArray());
        assertEquals(View.GONE, shown(open(this), R.id.fabHomework));
    }

    static StudentsHomeworkEntry entry(StudentsHomework a) {
        click(a, R.id.fabHomework);
        return next(a, StudentsHomeworkEntry.class);
    }

    /**
     * Taps an attachment slot, picks an item from the dialog it opens, and returns the activity
     * started for it. In the tests below, item 0 starts the camera and item 2 the file browser.
     */
    static Intent attach(StudentsHomeworkEntry e, int slot, int choice) {
        click(e, slot);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        waitFor(() -> true);
        return shadowOf(e).getNextStartedActivity();
    }

    static void choose(StudentsHomeworkEntry e, int slot, String name) {
        Intent i = attach(e, slot, 2);
        FileChooser c = Robolectric.buildActivity(FileChooser.class, i).setup().get();
        ListView lv = c.lvFiles;
        // Clicking the entry that matches the name finishes the browser with a result, which is
        // then handed back to the entry form as its activity result.
        for (int p = 0; p < lv.getCount(); p++)
            if (lv.getItemAtPosition(p).equals(name)) lv.performItemClick(null, p, p);
        assertTrue(c.isFinishing());
        shadowOf(e).receiveResult(i, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
    }

    @Test
    public void addChecksTheFormSendsAttachmentsInBase64AndTheListRefreshes() throws Exception {
        File ext = Environment.getExternalStorageDirectory(), xlsx = new File(ext, "marks.xlsx"), png = new File(ext, "photo.png");
        Files.write(xlsx.toPath(), new byte[]{1, 2, 3});
        // 2400 by 1200 pixels, large enough that the upload is scaled down.
        ImageIO.write(new BufferedImage(2400, 1200, BufferedImage.TYPE_INT_RGB), "png", png);
        StudentsHomework a = open(this);
        StudentsHomeworkEntry e = entry(a);

        // Saving an empty form stops at the subject first. Once spinner position 2 is chosen, it
        // stops at the details instead, and that position is later sent as subject 2.
        click(e, R.id.btnSave);
        waitFor(() -> texts(e).contains("Please select the Subject"));
        ((Spinner) e.findViewById(R.id.spnrSubject)).setSelection(2);
        click(e, R.id.btnSave);
        waitFor(() -> texts(e).contains("Please enter the Homework Details"));
        // Leading and trailing spaces are trimmed before sending, so the server gets "Page 5\nQ1".
        type(e, R.id.etDetails, " Page 5\nQ1 ");

        choose(e, R.id.ivFile1, "marks.xlsx");
        assertEquals(xlsx.getAbsolutePath(), e.findViewById(R.id.ivFile1).getContentDescription());
        // A non-picture file shows the document icon, and the slot's content description holds the
        // chosen file's full path.
        assertEquals(R.mipmap.document, shadowOf(((ImageView) e.findViewById(R.id.ivFile1)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, shown(e, R.id.ivDelete1));
        choose(e, R.id.ivFile2, "photo.png");
        assertEquals(png.getAbsolutePath(), e.findViewById(R.id.ivFile2).getContentDescription());

        click(e, R.id.ivFile2);
        PictureViewer v = next(e, PictureViewer.class);
        assertEquals(png.getAbsolutePath(), v.sPicture);
        // A local picture opens in the viewer without the download item.
        assertNull(((Toolbar) v.findViewById(R.id.toolbar)).getMenu().findItem(R.id.iDownload));

        click(e, R.id.btnSave);
        waitFor(e::isFinishing);
        Map<String, String> f = server.lastRequest("save-homework.php");
        assertEquals("2", f.get("Subject"));
        assertEquals("Page 5\nQ1", f.get("Details"));
        assertEquals("11", f.get("Section"));
        assertEquals(today(), f.get("Date"));
        assertEquals("marks.xlsx", f.get("File1"));
        // Each attachment is sent as its name plus a Base64 field with its bytes, and the
        // spreadsheet's bytes arrive unchanged.
        assertArrayEquals(new byte[]{1, 2, 3}, Base64.decode(f.get("File1Data"), 0));
        assertEquals("photo.png", f.get("File2"));
        byte[] b = Base64.decode(f.get("File2Data"), 0);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(b, 0, b.length, o);
        // 2400 x 1200 scaled by two thirds gives 1600 x 800, which keeps the 2:1 shape.
        assertEquals(1600, o.outWidth);
        assertEquals(800, o.outHeight);
        // Slot 3 was left empty, and a new homework sends no HomeworkId.
        assertNull(f.get("File3"));
        assertNull(f.get("HomeworkId"));

        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        shadowOf(a).receiveResult(e.getIntent(), Activity.RESULT_OK, shadowOf(e).getResultIntent());
        waitFor(() -> codes(a).contains("HW-201"));
        // Two homework.php requests: the first load, and the reload after the form returns
        // RESULT_OK.
        assertEquals(2, count("homework.php"));
    }

    @Test
    public void cameraPictureBecomesAnAttachmentKeptOnRecreateAndIsDeletedWithIt() throws Exception {
        storage();
        Robolectric.buildActivity(App.class).create();
        StudentsHomework a = open(this);
        click(a, R.id.fabHomework);
        ActivityController<StudentsHomeworkEntry> c = Robolectric.buildActivity(StudentsHomeworkEntry.class, shadowOf(a).getNextStartedActivity()).setup();
        StudentsHomeworkEntry e = c.get();
        Intent cam = attach(e, R.id.ivFile1, 0);
        assertFalse(texts(e).contains("Unable to Call Camera for Picture"));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write into the app's folder through the provider, under the file
        // name the form keeps in sPicture.
        assertEquals("content://com.zalmelix.eschoolforteachers.provider/eschool/" + e.sPicture, out.toString());
        File shot = new File(Common.getAppDir(e), e.sPicture);
        // The test writes the photo itself, a 300 x 200 JPEG, at the path the camera was given.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        shadowOf(e).receiveResult(cam, Activity.RESULT_OK, null);
        // After recreation the picture is still in slot 1, and only slot 1 shows its delete icon.
        e = c.recreate().get();
        assertTrue(shot.exists());
        assertEquals(shot.getAbsolutePath(), e.findViewById(R.id.ivFile1).getContentDescription());
        assertEquals(View.VISIBLE, shown(e, R.id.ivDelete1));
        assertEquals(View.GONE, shown(e, R.id.ivDelete2));
        // Deleting the attachment also removes the file from disk, and a later recreation shows
        // the slot empty.
        click(e, R.id.ivDelete1);
        assertFalse(shot.exists());
        assertEquals(View.GONE, shown(c.recreate().get(), R.id.ivDelete1));
    }

    @Test
    public void editFillsTheFormAndSendsTheHomeworkId() throws Exception {
        String pic = server.baseUrl() + "files/1/a.png", doc = server.baseUrl() + "files/2/notes.pdf";
        // The account's own homework, with a remote picture in slot 1 and a remote document in
        // slot 2.
        hw(5, ACCOUNT_ID, pic, "").put("File2", doc);
        StudentsHomework a = open(this);
        row(a, 0).findViewById(R.id.ivEdit).performClick();
        StudentsHomeworkEntry e = next(a, StudentsHomeworkEntry.class);
        // The form is filled from the row: subject Science, the details with the line break turned
        // into a newline, and the picture URL as slot 1's description.
        assertEquals("Science", ((Spinner) e.findViewById(R.id.spnrSubject)).getSelectedItem().toString());
        assertEquals("Read\nWrite", ((TextView) e.findViewById(R.id.etDetails)).getText().toString());
        assertEquals(pic, e.findViewById(R.id.ivFile1).getContentDescription());
        type(e, R.id.etDetails, "Read again");
        click(e, R.id.btnSave);
        waitFor(e::isFinishing);
        Map<String, String> f = server.lastRequest("save-homework.php");
        // Editing sends the homework's id and keeps subject 3.
        assertEquals("5", f.get("HomeworkId"));
        assertEquals("3", f.get("Subject"));
        // Remote attachments go back as their URLs, and the server's copy keeps the document in
        // File2.
        assertEquals(pic, f.get("File1"));
        assertEquals("Read again", server.homework.get(0).getString("Details"));
        assertEquals(doc, e.findViewById(R.id.ivFile2).getContentDescription());
        assertEquals(doc, server.homework.get(0).getString("File2"));
    }

    @Test
    public void deleteAsksAndRemovesTheRow() throws Exception {
        hw(5, ACCOUNT_ID, "", "");
        hw(6, ACCOUNT_ID, "", "");
        hw(7, ACCOUNT_ID, "", "");
        StudentsHomework a = open(this);
        // Rows show 7, 6, 5, so row 1 is homework 6.
        row(a, 1).findViewById(R.id.ivDelete).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure, You want to Delete this Homework?", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> codes(a).size() == 2);
        assertEquals(List.of("HW-7", "HW-5"), codes(a));
        assertEquals("6", server.lastRequest("delete-homework.php").get("HomeworkId"));
        // Index is the row's position in the list, sent along with the id.
        assertEquals("1", server.lastRequest("delete-homework.php").get("Index"));
        assertEquals(2, server.homework.size());
        assertTrue(texts(a).contains("Homework has been Deleted successfully"));
    }

    @Test
    public void detailShowsCodeSubjectDetailsPicturesAndFileIcons() throws Exception {
        String pic = server.baseUrl() + "files/1/a.png";
        hw(5, "201", pic, server.baseUrl() + "files/2/notes.pdf").put("File2", server.baseUrl() + "files/3/plan.docx");
        StudentsHomework a = open(this);
        row(a, 0).findViewById(R.id.tvDetails).performClick();
        StudentsHomeworkDetail d = next(a, StudentsHomeworkDetail.class);
        assertTrue(texts(d).containsAll(List.of("HW-5", "Science", "Read\nWrite", "notes", "plan")));
        // Each file icon is chosen by extension, so the pdf and docx files get different icons.
        // File names show without their extension, and the empty third slot is hidden.
        assertEquals(R.mipmap.pdf, shadowOf(((ImageView) d.findViewById(R.id.ivFile1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.doc, shadowOf(((ImageView) d.findViewById(R.id.ivFile2)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, shown(d, R.id.llFile3));
        assertEquals(View.VISIBLE, shown(d, R.id.llOnePicture));
        click(d, R.id.ivOnePicture);
        assertEquals(pic, next(d, PictureViewer.class).sPicture);
    }
}
