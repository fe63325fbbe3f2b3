package com.android.subaili.gifmaketool.utils;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.android.subaili.gifmaketool.model.AllPhotoModel;
import com.android.subaili.gifmaketool.model.AllVideoModel;

import java.util.ArrayList;
import java.util.Arrays;

public class UtilData {
    // Media store scans, filled by MediaStoreUpdateService
    public static ArrayList<AllPhotoModel> mAllGifList = new ArrayList<>();
    public static ArrayList<AllPhotoModel> mAllPhotoList = new ArrayList<>();
    public static ArrayList<AllVideoModel> mAllVideoList = new ArrayList<>();

    // True once the matching scan has finished
    public static boolean UPDATE_GIF_FLAG = false;
    public static boolean UPDATE_PHOTO_FLAG = false;
    public static boolean UPDATE_VIDEO_FLAG = false;

    // GIF frame rates as ffmpeg -r values; index 4 is the recommended default
    public static ArrayList<String> mListFps = new ArrayList<>(Arrays.asList(
            "1", "3", "5", "8", "10", "12", "15", "20", "25"));

    // Text sticker colours
    public static ArrayList<Integer> mListColor = new ArrayList<>(Arrays.asList(
            Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE,
            Color.CYAN, Color.MAGENTA, Color.GRAY, 0xFFFF9800, 0xFF9C27B0, 0xFF795548));

    // Text sticker typefaces; mListFont / mListFontSelect hold one picture each (plain / selected)
    public static ArrayList<Typeface> mListTypeface = new ArrayList<>(Arrays.asList(
            Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.SERIF, Typeface.MONOSPACE));

    // Pictures need a Context: MainActivity fills them
    public static ArrayList<Drawable> mListFont = new ArrayList<>();
    public static ArrayList<Drawable> mListFontSelect = new ArrayList<>();

    // Crop canvases: original, 1:1, 2:1, 3:2, 4:3, 16:9
    public static ArrayList<Drawable> mListCanvas = new ArrayList<>();
}
