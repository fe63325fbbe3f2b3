/*
 * Entry screen that sends each button to its screen and prepares state shared with the other
 * screens. On first creation it fills the UtilData picture lists, which need a Context. It starts
 * MediaStoreUpdateService with action 1, at once when storage writing is already allowed,
 * otherwise after the permission dialog returns.
 */
package com.android.subaili.gifmaketool.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.subaili.gifmaketool.R;
import com.android.subaili.gifmaketool.service.MediaStoreUpdateService;
import com.android.subaili.gifmaketool.utils.UtilData;
import com.umeng.analytics.MobclickAgent;

/**
 * The start screen: one entry per job. It fills the picture lists that need a Context and has
 * MediaStoreUpdateService scan the media store once storage may be read.
 */
public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_STORAGE = 1;

    /**
     * FONT_PICTURES and FONT_SELECT_PICTURES are read with the same index, so they must keep the
     * same length and follow UtilData.mListTypeface's order: default, bold, serif, monospace.
     */
    private static final int[] FONT_PICTURES = {R.drawable.font_sans, R.drawable.font_sans_bold,
            R.drawable.font_serif, R.drawable.font_mono};
    private static final int[] FONT_SELECT_PICTURES = {R.drawable.font_sans_select,
            R.drawable.font_sans_bold_select, R.drawable.font_serif_select, R.drawable.font_mono_select};
    private static final int[] CANVAS_PICTURES = {R.drawable.canvas_original, R.drawable.canvas_1_1,
            R.drawable.canvas_2_1, R.drawable.canvas_3_2, R.drawable.canvas_4_3, R.drawable.canvas_16_9};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The static lists outlive this activity, so an empty mListCanvas marks the first fill; a
        // recreated MainActivity then adds no duplicates to any of the three lists.
        if (UtilData.mListCanvas.isEmpty()) {
            for (int i = 0; i < FONT_PICTURES.length; i++) {
                UtilData.mListFont.add(ContextCompat.getDrawable(this, FONT_PICTURES[i]));
                UtilData.mListFontSelect.add(ContextCompat.getDrawable(this, FONT_SELECT_PICTURES[i]));
            }
            for (int id : CANVAS_PICTURES) {
                UtilData.mListCanvas.add(ContextCompat.getDrawable(this, id));
            }
        }

        findViewById(R.id.tv_video_to_gif).setOnClickListener(v ->
                startActivity(new Intent(this, VideoActivity.class)));
        findViewById(R.id.tv_photo_to_gif).setOnClickListener(v ->
                startActivity(new Intent(this, PhotoActivity.class)));
        findViewById(R.id.tv_gif_to_video).setOnClickListener(v -> startGifActivity(1));
        findViewById(R.id.tv_gif_to_photo).setOnClickListener(v -> startGifActivity(2));
        findViewById(R.id.tv_gif_compress).setOnClickListener(v -> startGifActivity(3));
        findViewById(R.id.tv_my_file).setOnClickListener(v ->
                startActivity(new Intent(this, MyFileActivity.class)));

        // Only the write permission is checked; without it, read and write are requested together
        // in one dialog under REQUEST_STORAGE.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            startUpdateService();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The service is started whatever the answer and for any requestCode, so the scan is also
        // requested after a denial.
        startUpdateService();
    }

    // function: 1 GIF to video, 2 GIF to photos, 3 compress
    private void startGifActivity(int function) {
        Intent intent = new Intent(this, GifActivity.class);
        intent.putExtra("function", function);
        startActivity(intent);
    }

    private void startUpdateService() {
        Intent intent = new Intent(this, MediaStoreUpdateService.class);
        // Action 1 is sent only from here; FileEditActivity and FileShareActivity send 2, 3 or 4
        // to refresh the video, photo or GIF list.
        intent.putExtra("mediastore_action", 1);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
