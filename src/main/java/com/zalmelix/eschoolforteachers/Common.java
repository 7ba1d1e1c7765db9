/*
 * The only shared state is mDownloads, which links addToDownloads to downloadCompleted. A queued
 * download is recorded by its id, and when its finish is reported the entry is removed, its status
 * is read and a successful file is opened through openApp. The file helpers swallow errors and
 * return "", false or nothing, so an empty result is the only sign of failure. The picture helpers
 * decode a file into a bitmap and write it out again compressed, either scaled down or turned
 * upright.
 */
package com.zalmelix.eschoolforteachers;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers shared by the screens: connectivity, app-private files, the app folder and Downloads,
 * file names, permissions, downloads, opening files, and picture handling.
 */
public class Common {

    /**
     * The downloads that this app queued, by DownloadManager id, with the file each one writes.
     */
    public static Map<Long, File> mDownloads = new HashMap<>();

    /**
     * getActiveNetworkInfo is null when there is no default network, which counts as offline just
     * like a network that is not connected.
     */
    public static boolean isOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    /**
     * MODE_PRIVATE without append replaces any existing file of that name; a failed write is
     * dropped with no signal.
     */
    public static void writeFile(Context context, String name, String text) {
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing or unreadable file gives "", which Home's JSONArray parse rejects, leaving its
     * class list empty.
     */
    public static String readFile(Context context, String name) {
        try {
            return new String(Files.readAllBytes(context.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppDir(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), App.APP_FOLDER);
        // mkdirs returns false when the folder already exists; that result is ignored, so the path
        // comes back either way.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static File getDownloadsDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public static String getUrlFileName(String url) {
        // Keeps the text after the last '/' and decodes it: ".../files/Home%20Work.pdf" gives
        // "Home Work.pdf". Without a '/', lastIndexOf gives -1, so the whole string is decoded.
        return Uri.decode(url.substring(url.lastIndexOf('/') + 1));
    }

    public static String getFileExtension(String name) {
        // The extension is what follows the last dot: "report.v2.pdf" gives "pdf" and "README"
        // gives "".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String getFileNameOnly(String name) {
        int dot = name.lastIndexOf('.');
        // The counterpart of getFileExtension: "report.v2.pdf" gives "report.v2" and a name with
        // no dot is returned whole.
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Returns true only if permission is already granted. Otherwise it opens the system prompt and
     * returns false; the answer arrives later in the activity's onRequestPermissionsResult under
     * App.STORAGE_PERMISSIONS.
     */
    public static boolean checkWritePermission(Activity activity, Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, App.STORAGE_PERMISSIONS);
        return false;
    }

    public static void addToDownloads(Context context, String url) {
        String fileName = getUrlFileName(url);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the id that the completion report will carry, and the expected file in
        // Downloads is stored under it.
        mDownloads.put(manager.enqueue(request), new File(getDownloadsDir(), fileName));
        Toast.makeText(context, "Downloading " + fileName, Toast.LENGTH_SHORT).show();
    }

    public static void downloadCompleted(Activity activity, Context context, long id) {
        // The entry is removed before anything else, so ids this app did not queue, or a second
        // report for the same id, do nothing.
        File file = mDownloads.remove(id);
        if (file == null) return;
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            // Only a row whose status is successful opens the file; no row or any other status
            // falls through to the failure toast.
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                openApp(activity, file.getAbsolutePath());
                return;
            }
        }
        Toast.makeText(context, "Unable to Download " + file.getName(), Toast.LENGTH_LONG).show();
    }

    public static void openApp(Activity activity, String path) {
        File file = new File(path);
        // FileProvider turns the path into a content URI under this authority; a file outside the
        // provider's configured paths makes this call throw.
        Uri uri = FileProvider.getUriForFile(activity, "com.zalmelix.eschoolforteachers.provider", file);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(file.getName()).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        // Lets the receiving app read the content URI for this request.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No App found to open " + file.getName(), Toast.LENGTH_LONG).show();
        }
    }

    public static boolean resizeImage(File in, File out, int maxSide, int quality) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(in.getAbsolutePath());
            // Scales so the longer side is at most maxSide and never enlarges: 4000x3000 with
            // maxSide 1000 gives scale 0.25, so 1000x750, while 800x600 keeps scale 1.
            float scale = Math.min(1f, (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            // A ".png" output name gives PNG, which ignores quality; any other name is written as
            // JPEG at that quality.
            Bitmap.CompressFormat format = getFileExtension(out.getName()).equalsIgnoreCase("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            try (OutputStream stream = new FileOutputStream(out)) {
                return scaled.compress(format, quality, stream);
            }
        } catch (Exception e) {
            // An unreadable image makes decodeFile return null, and the resulting exception ends
            // here as false, as does a failed write.
            return false;
        }
    }

    public static String getFileData(String path) {
        try {
            // NO_WRAP keeps the Base64 on one line; the whole file is held in memory at once.
            return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public static void resetPictureAngle(File file) {
        try {
            int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are handled; normal, missing and mirrored
            // orientations become 0 and leave the file untouched.
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees == 0) return;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The rotated picture overwrites the same file as JPEG. Bitmap.compress writes no EXIF
            // data, so the orientation tag is gone and viewers will not turn the picture again.
            try (OutputStream stream = new FileOutputStream(file)) {
                upright.compress(Bitmap.CompressFormat.JPEG, App.MAX_IMAGE_QUALITY, stream);
            }
        } catch (Exception ignored) {
        }
    }
}
