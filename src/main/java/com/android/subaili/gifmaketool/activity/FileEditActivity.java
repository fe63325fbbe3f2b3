/*
 * Shows one saved file, given by path and type, and acts on it. The type chooses the MIME type
 * used for sharing, the refresh action sent to MediaStoreUpdateService after a delete, and whether
 * Glide or a looping VideoView shows the file.
 */
package com.android.subaili.gifmaketool.activity;

import android.content.Intent;
import android.os.Bundle;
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
 * Shows one of my files, a GIF (type 1), photo (type 2) or video (type 3), with its name and
 * size; shares it, or deletes it and has its list refreshed.
 */
public class FileEditActivity extends AppCompatActivity {
    private static final String[] MIME_TYPES = {null, "image/gif", "image/*", "video/mp4"};
    // MediaStoreUpdateService actions that rescan the GIF (4), photo (3) and video (2) lists
    private static final int[] UPDATE_ACTIONS = {0, 4, 3, 2};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_edit);

        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        // A missing type counts as a GIF (1); a missing path makes new File throw
        // NullPointerException.
        int type = intent.getIntExtra("type", 1);
        File file = new File(path);

        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        findViewById(R.id.tv_share).setOnClickListener(v -> Tools.shareFile(this, path, MIME_TYPES[type]));
        findViewById(R.id.tv_delete).setOnClickListener(v -> {
            // The result of delete is not checked: the refresh service starts and the screen
            // closes either way.
            file.delete();
            Intent service = new Intent(this, MediaStoreUpdateService.class);
            service.putExtra("mediastore_action", UPDATE_ACTIONS[type]);
            startService(service);
            finish();
        });

        ((TextView) findViewById(R.id.tv_name)).setText(file.getName());
        ((TextView) findViewById(R.id.tv_size)).setText(Tools.FormetFileSize(this, file.length()));

        ImageView imageView = findViewById(R.id.iv_file);
        if (type == 1) {
            Glide.with(this).load(path).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
        } else if (type == 2) {
            Glide.with(this).load(path).into(imageView);
        } else {
            // Any type other than 1 or 2 is played as a video, which starts once prepared and then
            // loops.
            VideoView videoView = findViewById(R.id.videoview_play);
            videoView.setVisibility(View.VISIBLE);
            videoView.setOnPreparedListener(mp -> {
                mp.start();
                mp.setLooping(true);
            });
            videoView.setVideoPath(path);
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
