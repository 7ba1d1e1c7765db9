/*
 * Covers the picture viewer and homework attachments, reaching them through HomeworkTest's helpers
 * that seed homework and open the list. touch builds multi-pointer events for a pinch, and scale
 * reads the image matrix to measure the zoom. downloads exposes Robolectric's record of
 * DownloadManager requests. The file test drives a download to success or failure by setting a
 * request's status and sending the completion broadcast by hand.
 */
package com.zalmelix.eschoolforteachers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Jobs 14-15: the picture viewer and opening or downloading a homework's file. */
public class FilesTest extends ServerTest {

    /**
     * Takes x, y pairs, one pair per pointer, so four floats make two pointers with ids 0 and 1.
     * Down time and event time are both 0, and the remaining fields are neutral values.
     */
    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static float scale(TouchImageView iv) {
        float[] m = new float[9];
        iv.getImageMatrix().getValues(m);
        // Index 0 of the matrix values is the horizontal scale factor.
        return m[0];
    }

    ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class));
    }

    @Test
    public void pictureViewerZoomsAndDownloadsARemotePicture() throws Exception {
        String url = server.baseUrl() + "files/9/a.png";
        HomeworkTest.hw(this, 9, "201", url, "");
        StudentsHomework a = HomeworkTest.open(this);
        HomeworkTest.row(a, 0).findViewById(R.id.ivOnePicture).performClick();
        PictureViewer v = next(a, PictureViewer.class);
        TouchImageView iv = v.findViewById(R.id.ivPicture);
        float s = scale(iv);
        iv.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 300));
        // Pointer index 1 is shifted into the action's pointer-index bits, so this event is the
        // second finger going down.
        iv.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 300, 300, 500, 500));
        // The fingers move apart in steps of 50, up to 200 on each axis. At the end they are 600
        // apart per axis against 200 at the start, three times the spread, so a zoom above 1.4
        // times is a loose bound.
        for (int d = 100; d <= 200; d += 50)
            iv.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300 - d, 300 - d, 500 + d, 500 + d));
        assertTrue(scale(iv) > 1.4f * s);

        Menu menu = ((Toolbar) v.findViewById(R.id.toolbar)).getMenu();
        // The first tap only asks for the storage permission and queues nothing. After the grant,
        // the same tap queues exactly one download of the picture's URL.
        menu.performIdentifierAction(R.id.iDownload, 0);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(v).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, downloads().getRequestCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu.performIdentifierAction(R.id.iDownload, 0);
        assertEquals(1, downloads().getRequestCount());
        assertEquals(Uri.parse(url), shadowOf(downloads().getRequest(0)).getUri());
        assertEquals("Downloading a.png", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks the view intent for a downloaded PDF: a content URI under the app's provider and
     * downloads path, the PDF type, and a read grant for the viewer.
     */
    static void opened(Intent i, String name) {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("content://com.zalmelix.eschoolforteachers.provider/downloads/" + name, i.getData().toString());
        assertEquals("application/pdf", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aFileInDownloadsOpensElseItIsDownloadedThenOpened() throws Exception {
        HomeworkTest.storage();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        String url = server.baseUrl() + "files/7/my%20notes.pdf";
        HomeworkTest.hw(this, 7, "201", "", url).put("File2", server.baseUrl() + "files/8/plan.docx");
        StudentsHomework a = HomeworkTest.open(this);
        // The row shows the file name URL-decoded and without its extension.
        assertEquals("my notes", ((TextView) HomeworkTest.row(a, 0).findViewById(R.id.tvFile1)).getText().toString());
        HomeworkTest.row(a, 0).findViewById(R.id.tvFile1).performClick();
        assertEquals("Downloading my notes.pdf", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request r = downloads().getRequest(0);
        assertEquals(Uri.parse(url), shadowOf(r).getUri());
        // No local copy exists yet, so the tap downloads the file instead of opening anything.
        assertNull(shadowOf(a).getNextStartedActivity());

        // Marks download 0 as done and writes the file where the app looks for downloads. The
        // completion broadcast that follows then makes the app open it.
        shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File f = new File(Common.getDownloadsDir(), "my notes.pdf");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1});
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        waitFor(() -> true);
        opened(shadowOf(a).getNextStartedActivity(), "my%20notes.pdf");

        // Now that the file is in downloads, tapping its icon opens it directly, and the request
        // count stays at 1.
        HomeworkTest.row(a, 0).findViewById(R.id.ivFile1).performClick();
        opened(shadowOf(a).getNextStartedActivity(), "my%20notes.pdf");
        assertEquals(1, downloads().getRequestCount());

        HomeworkTest.row(a, 0).findViewById(R.id.tvFile2).performClick();
        // Download 1 fails, so its completion broadcast gives a toast and nothing is opened.
        shadowOf(downloads().getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        waitFor(() -> true);
        assertEquals("Unable to Download plan.docx", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
