/*
 * Static helpers shared by the screens: naming, listing, copying and deleting files, size and date
 * text, integer preferences and sharing through a FileProvider. They keep no state of their own;
 * the preferences live in the private file named by PREFERENCES_NAME.
 */
package com.android.subaili.gifmaketool.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class Tools {
    private static final String PREFERENCES_NAME = "gifmaketool";

    // File size for display, for example 1.2 MB
    public static String FormetFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    // Root of the external storage; files lying directly in it are listed as "other"
    public static String getRootDir(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // A new file in dir, named after the current millisecond
    public static String getFileName(String dir, String suffix) {
        // Names are unique only per millisecond, so two calls in the same millisecond with the
        // same dir and suffix return the same path.
        return dir + "/" + System.currentTimeMillis() + suffix;
    }

    // Deletes everything inside dir; dir itself stays
    public static void deleteAllFilesOfDir(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Subfolders are emptied first because File.delete removes only an empty folder.
            if (file.isDirectory()) {
                deleteAllFilesOfDir(file);
            }
            file.delete();
        }
    }

    // The files of dir in the order of the number in their names: image2 before image10
    public static ArrayList<String> GetPhotoFilePath(String dir) {
        ArrayList<String> list = new ArrayList<>();
        File[] files = new File(dir).listFiles(File::isFile);
        if (files == null) {
            return list;
        }
        // Sorts by the number formed from all digits in the name, then by full name to break ties;
        // frame2.jpg (2) comes before frame10.jpg (10), and a name without digits sorts as 0.
        Arrays.sort(files, Comparator.comparingLong((File file) -> getNumber(file.getName()))
                .thenComparing(File::getName));
        for (File file : files) {
            list.add(file.getAbsolutePath());
        }
        return list;
    }

    public static ArrayList<Bitmap> GetPhotoFileBitmap(String dir) {
        ArrayList<Bitmap> list = new ArrayList<>();
        for (String path : GetPhotoFilePath(dir)) {
            // decodeFile gives null for a file it cannot decode, and that null is added too, so
            // the list keeps the length and order of GetPhotoFilePath.
            list.add(BitmapFactory.decodeFile(path));
        }
        return list;
    }

    private static long getNumber(String name) {
        // All digits are joined, so a1b2.jpg gives 12; a digit string too large for a long makes
        // parseLong throw.
        String digits = name.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    // Name with suffix, for example image1.jpg
    public static String getFileNameWithSuffix(String path) {
        return new File(path).getName();
    }

    // Suffix without the dot, for example mp4
    public static String getFormatName(String path) {
        // With no dot, lastIndexOf returns -1 and the whole path comes back.
        return path.substring(path.lastIndexOf('.') + 1);
    }

    public static boolean isExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean copyFile(String source, String target) {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read reports the end; opening the target creates it or
            // truncates it.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            // Always writes JPEG at quality 100, whatever extension path has.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int getCustomData(Context context, String key, int defValue) {
        return preferences(context).getInt(key, defValue);
    }

    public static void saveCustomData(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // The media store gives modification times in seconds
    public static String getDateTime(String seconds) {
        // The seconds are multiplied by 1000 for Date, so "90" becomes 90000 ms; text that is not
        // a number makes parseLong throw.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(Long.parseLong(seconds) * 1000));
    }

    // Offers the file to other apps with ACTION_SEND
    public static void shareFile(Context context, String path, String mimeType) {
        // The authority is the package name plus .fileprovider and must match a provider the app
        // declares; the read grant lets the receiving app open the URI.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
