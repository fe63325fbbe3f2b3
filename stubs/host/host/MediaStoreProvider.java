/*
 * Each query is answered from a fresh in-memory SQLite table, built by walking external storage,
 * so results reflect the disk at query time. Only jpg, jpeg, png, bmp, gif and mp4 files are
 * listed. Ids are handed out per path in first-seen order and last only while the process runs.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in for Android's media store (authority "media"): its image and video tables hold a
 * row for each media file on the device's external storage (the app-private Android folder and
 * hidden folders aside), read from disk when asked. A query runs with its projection, selection,
 * arguments and sort in SQLite. scanned() notifies the table's observers, as the media scanner
 * does.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final Map<String, Long> IDS = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the image or video table is chosen from the Uri. An id at its end is ignored, so
        // every row matching the selection comes back, where the real provider returns that single
        // row.
        boolean video = uri.getPathSegments().contains("video");
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE media (_id INTEGER, _data TEXT, _display_name TEXT, mime_type TEXT,"
                    + " _size INTEGER, date_modified INTEGER, orientation INTEGER, resolution TEXT, duration INTEGER)");
            List<File> files = new ArrayList<>();
            listFiles(Environment.getExternalStorageDirectory(), files);
            for (File file : files) {
                String mimeType = mimeType(file.getName());
                if (mimeType != null && video == mimeType.startsWith("video/")) {
                    db.insert("media", null, row(file, mimeType));
                }
            }
            try (Cursor rows = db.query("media", projection, selection, selectionArgs, null, null, sortOrder)) {
                MatrixCursor cursor = new MatrixCursor(rows.getColumnNames());
                while (rows.moveToNext()) {
                    Object[] values = new Object[rows.getColumnCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = rows.getType(i) == Cursor.FIELD_TYPE_INTEGER ? rows.getLong(i) : rows.getString(i);
                    }
                    cursor.addRow(values);
                }
                return cursor;
            }
        } finally {
            db.close();
        }
    }

    /** Adds a file to the store: returns its content Uri and notifies the table's observers. */
    public static Uri scanned(Context context, String path) {
        String mimeType = mimeType(path);
        Uri table = mimeType != null && mimeType.startsWith("video/")
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri uri = ContentUris.withAppendedId(table, id(path));
        context.getContentResolver().notifyChange(uri, null);
        return uri;
    }

    private static long id(String path) {
        return IDS.computeIfAbsent(path, p -> IDS.size() + 1L);
    }

    private static void listFiles(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".") || file.getParentFile().equals(Environment.getExternalStorageDirectory())
                    && file.getName().equals("Android")) {
                continue;
            }
            if (file.isDirectory()) {
                listFiles(file, out);
            } else {
                out.add(file);
            }
        }
    }

    private static String mimeType(String name) {
        switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "bmp":
                return "image/bmp";
            case "gif":
                return "image/gif";
            case "mp4":
                return "video/mp4";
            default:
                return null;
        }
    }

    private static ContentValues row(File file, String mimeType) {
        ContentValues values = new ContentValues();
        values.put("_id", id(file.getAbsolutePath()));
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        values.put("mime_type", mimeType);
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        if (mimeType.equals("video/mp4")) {
            Map<String, String> info = Ffprobe.probe(file.getAbsolutePath());
            values.put("resolution", info.get("width") + "x" + info.get("height"));
            values.put("duration", Long.parseLong(info.getOrDefault("duration", "0")));
        } else {
            values.put("orientation", orientation(file));
        }
        return values;
    }

    private static int orientation(File file) {
        if (!file.getName().toLowerCase(Locale.ROOT).matches(".*\\.jpe?g")) {
            return 0;
        }
        try {
            switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        // This always returns null, where the real media provider reports a MIME type for its
        // Uris.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writing is refused here, unlike the real store, which accepts inserts.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
