/*
 * Takes a file just produced and copies it into the public DCIM folder, then works only on the
 * copy: sharing, the preview and the media store scan all use mSavedPath. The copy is made
 * synchronously in onCreate, before the scan is requested, so the scanner and the preview see a
 * complete file.
 */
package com.android.subaili.gifmaketool.activity;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.subaili.gifmaketool.R;
import com.android.subaili.gifmaketool.service.MediaStoreUpdateService;
import com.android.subaili.gifmaketool.utils.Tools;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * Shows a made GIF (type 1) or video (type 3) with its resolution, size and, for a video, its
 * time; saves it into DCIM/gifmaketool, has it scanned and the lists refreshed, and shares it.
 */
public class FileShareActivity extends AppCompatActivity {
    /**
     * Absolute path of the copy; it is set in onCreate before either button can be pressed.
     */
    private String mSavedPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_share);

        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        // Only type 3 counts as video; every other value, including a missing one, is handled as a
        // GIF.
        boolean isVideo = intent.getIntExtra("type", 1) == 3;

        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        findViewById(R.id.tv_share).setOnClickListener(v ->
                Tools.shareFile(this, mSavedPath, isVideo ? "video/mp4" : "image/gif"));

        ((TextView) findViewById(R.id.tv_resolution)).setText(
                intent.getStringExtra("width") + "x" + intent.getStringExtra("height"));
        ((TextView) findViewById(R.id.tv_size)).setText(Tools.FormetFileSize(this, new File(path).length()));

        // Saved where the media store lists it: DCIM/gifmaketool/gif or DCIM/gifmaketool/video
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                isVideo ? "gifmaketool/video" : "gifmaketool/gif");
        // The result of mkdirs is ignored: it is false when the folder already exists, and only
        // the folder's existence matters here.
        dir.mkdirs();
        // The copy keeps the source file name, so out.gif becomes DCIM/gifmaketool/gif/out.gif,
        // and saving a file with the same name again overwrites the earlier copy.
        mSavedPath = new File(dir, Tools.getFileNameWithSuffix(path)).getAbsolutePath();
        Tools.copyFile(path, mSavedPath);
        // The scan adds the copy to the media store; the service then refreshes the video (2) or
        // GIF (4) list.
        MediaScannerConnection.scanFile(this, new String[]{mSavedPath}, null, (scannedPath, uri) -> {
            Intent service = new Intent(this, MediaStoreUpdateService.class);
            service.putExtra("mediastore_action", isVideo ? 2 : 4);
            startService(service);
        });

        if (isVideo) {
            TextView time = findViewById(R.id.tv_time);
            // The time extra is an int (0 if missing), shown followed by the text_sec_unit string.
            time.setText(intent.getIntExtra("time", 0) + getString(R.string.text_sec_unit));
            time.setVisibility(View.VISIBLE);
            VideoView videoView = findViewById(R.id.videoview_play);
            videoView.setVisibility(View.VISIBLE);
            videoView.setOnPreparedListener(mp -> {
                mp.start();
                mp.setLooping(true);
            });
            videoView.setVideoPath(mSavedPath);
        } else {
            Glide.with(this).load(mSavedPath).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into((ImageView) findViewById(R.id.iv_file));
        }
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
