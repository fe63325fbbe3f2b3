/*
 * Turns a GIF into an MP4 with a repeat count and frame rate chosen on two seek bars, then opens a
 * share screen for the result. onResume loads the GIF into the preview with Glide; once it is
 * ready, a background thread sums the frame delays to get the length and a default fps. It posts
 * them to CustomHandler, which fills the labels and moves the fps bar. The next button shows a
 * spinner and starts GifToVideoThread, which builds an ffmpeg command from mCurrentFps and
 * mCurrentRepeat. ffmpeg's exit code returns as a message; on success startToFileShare reads the
 * video's size and length and starts FileShareActivity.
 */
package com.android.subaili.gifmaketool.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import codepig.ffmpegcldemo.FFmpegKit;

import com.android.subaili.gifmaketool.R;
import com.android.subaili.gifmaketool.utils.Tools;
import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * gif转换成视频，并设置帧率然后分享
 */
public class GifToVideoActivity extends AppCompatActivity {

    /**
     * Created during construction, so it runs on the main thread; both the GIF-info thread and the
     * conversion thread post to it.
     */
    private final CustomHandler mHandler = new CustomHandler(this);
    private static final int MSG_GIFTOVIDEO_DONE = 0x100;
    private static final int MSG_GIFRESOURCE_READY = 0x200;
    /**
     * The initial repeat count, before the seek bar reports a value.
     */
    private static final int GIF_REPEAT_COUNT = 1;
    private Context mContext;
    private String mGifPath;
    /**
     * How many times the GIF appears in the video, always at least 1; written by the repeat bar's
     * listener.
     */
    private int mCurrentRepeat = GIF_REPEAT_COUNT;
    // The fps bar's value at progress 0, until the GIF's own rate is read.
    private int mCurrentFps = 1;
    /**
     * Frames per whole second of the GIF; written on the background thread and copied into
     * mCurrentFps by the handler.
     */
    private int mFpsDefault;
    /**
     * Set by doGifToVideo before ffmpeg runs; read by startToFileShare once the run succeeds.
     */
    private String mCurrentVideoPath;
    private ProgressDialog mProgressDialog;
    /**
     * The GIF's total length in seconds, from the summed frame delays.
     */
    private float mGifTime;
    private TextView mTime;
    private TextView mFps;
    private SeekBar mFpsSeekbar;
    private ImageView mGifImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giftovideo);
        mContext = this;

        mGifPath = getIntent().getStringExtra("path");

        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        findViewById(R.id.tv_next).setOnClickListener(v -> {
            showProgressDialog(getString(R.string.tip_generate));
            // Each tap starts a new conversion into a new file.
            new GifToVideoThread(GifToVideoActivity.this, mGifPath).start();
        });

        TextView tv_repeat = findViewById(R.id.tv_repeat);
        // Set from the constant here because setProgress on a bar already at 0 does not call the
        // listener, which would otherwise write the label.
        tv_repeat.setText(GIF_REPEAT_COUNT + getString(R.string.text_repeat_unit));

        SeekBar seekbar_repeat = findViewById(R.id.seekbar_repeat);
        seekbar_repeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Bar progress 0..max maps to 1..max+1, so progress 2 means 3 repeats.
                mCurrentRepeat = progress + 1;//最小为1
                String text = mCurrentRepeat + getString(R.string.text_repeat_unit);
                tv_repeat.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // With the default of 1 this is progress 0.
        seekbar_repeat.setProgress(mCurrentRepeat - 1);

        mFpsSeekbar = findViewById(R.id.seekbar_fps);
        mFpsSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping as the repeat bar: progress 9 gives 10 fps.
                mCurrentFps = progress + 1;//最小为1
                String text = mCurrentFps + getString(R.string.text_fps_unit);
                mFps.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // These views are looked up after the listeners are attached; the fps listener only uses
        // mFps when the bar later changes.
        mTime = findViewById(R.id.tv_time);
        mFps = findViewById(R.id.tv_fps);
        mGifImageView = findViewById(R.id.view_gifplay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Runs on every resume, so the GIF info is read again each time; SOURCE caching keeps the
        // original file for reloads.
        Glide.with(mContext).load(mGifPath).asGif()
                .listener(new RequestListener<String, GifDrawable>() {
                    @Override
                    public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Summing the frame delays runs on a new thread, off the main thread.
                        new Thread(() -> {
                            try {
                                final GifDecoder decoder = resource.getDecoder();
                                int delay = 0;
                                for (int i = 0; i < resource.getFrameCount(); i++) {
                                    // GifDecoder delays are in milliseconds, so frames of 100, 100
                                    // and 300 add up to 500.
                                    delay += decoder.getDelay(i);
                                }
                                mGifTime = delay / 1000f;
                                // For example, 20 frames with delays totalling 2500 ms give
                                // mGifTime 2.5. That is cast to 2, giving a default of 10 fps. A
                                // GIF shorter than a second counts as one second.
                                mFpsDefault = resource.getFrameCount() / Math.max(1, (int) mGifTime);
                                mHandler.obtainMessage(MSG_GIFRESOURCE_READY).sendToTarget();
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }).start();
                        // Returning false lets Glide still put the drawable into the preview.
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide; the time and fps
                        // labels then keep their initial values.
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(mGifImageView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Each call makes a new dialog and overwrites mProgressDialog; the handler dismisses whichever
     * is current.
     */
    private void showProgressDialog(String text) {
        mProgressDialog = new ProgressDialog(mContext, R.style.CustomDialog);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
        mProgressDialog.setContentView(R.layout.view_progress);
        TextView tv_message = mProgressDialog.findViewById(R.id.tv_message);
        tv_message.setText(text);
    }

    private void startToFileShare() {
        // Reads the finished MP4's own metadata rather than recomputing it from the chosen
        // settings.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(mCurrentVideoPath);
        } catch (RuntimeException e) {
            // A video that cannot be read has no time or size to share it with.
            e.printStackTrace();
            return;
        }
        String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Milliseconds to whole seconds, dropping the fraction: 2500 becomes 2.
        int seconds = Integer.parseInt(duration) / 1000;

        Intent i = new Intent(mContext, FileShareActivity.class);
        i.putExtra("path", mCurrentVideoPath);
        i.putExtra("type", 3);
        i.putExtra("time", seconds);
        i.putExtra("width", width);
        i.putExtra("height", height);
        mContext.startActivity(i);
    }

    private String[] gifToVideo(String inputFile, String outputFile, String fps, String loops) {
        // -stream_loop plays the input that many more times, so the GIF appears repeat times. -r
        // after the input sets the output frame rate, for example "10" for 10 fps. The container
        // follows the output file's .mp4 extension.
        return new String[]{"ffmpeg", "-stream_loop", loops, "-i", inputFile,
                "-r", fps, outputFile};
    }

    /**
     * Runs on GifToVideoThread and reads mCurrentFps and mCurrentRepeat at that moment, so bar
     * moves after the tap don't affect this run.
     */
    private void doGifToVideo(String inputFile) {
        File f = getExternalFilesDir("/gifmaketool/gif");
        // Tools.getFileName gives each conversion a new .mp4 name in the app-specific folder.
        mCurrentVideoPath = Tools.getFileName(Objects.requireNonNull(f).getAbsolutePath(), ".mp4");

        FFmpegKit.execute(gifToVideo(inputFile, mCurrentVideoPath,
                String.valueOf(mCurrentFps), String.valueOf(mCurrentRepeat - 1)), new FFmpegKit.KitInterface() {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(int result) {
                // The exit code rides in arg1 for the handler to check.
                mHandler.obtainMessage(MSG_GIFTOVIDEO_DONE, result, 0).sendToTarget();
            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    /**
     * Receives conversion results and GIF info on the main thread, holding the activity weakly.
     */
    private static class CustomHandler extends Handler {

        private WeakReference<GifToVideoActivity> mWeakReference;

        public CustomHandler(GifToVideoActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GifToVideoActivity activity = mWeakReference.get();
            // The activity is gone when the work ends after it was destroyed and collected.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GIFTOVIDEO_DONE: {
                    activity.mProgressDialog.dismiss();
                    // arg1 is ffmpeg's exit code: a failed run made no video to share.
                    if (msg.arg1 == 0) {
                        activity.startToFileShare();
                    }
                    break;
                }
                case MSG_GIFRESOURCE_READY: {
                    activity.mTime.setText(activity.mGifTime + activity.getString(R.string.text_sec_unit));
                    // mCurrentFps is set here directly because setProgress below calls the
                    // listener only when the bar's value actually changes.
                    activity.mCurrentFps = activity.mFpsDefault;
                    activity.mFps.setText(activity.mFpsDefault + activity.getString(R.string.text_fps_unit));
                    // A default of 10 fps puts the bar at progress 9.
                    activity.mFpsSeekbar.setProgress(activity.mFpsDefault - 1);
                    break;
                }
            }
        }
    }

    /**
     * Moves doGifToVideo off the main thread, carrying the GIF path.
     */
    private static class GifToVideoThread extends Thread {

        private WeakReference<GifToVideoActivity> mWeakReference;
        private String path;

        public GifToVideoThread(GifToVideoActivity activity,String path) {
            this.path = path;
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            mWeakReference.get().doGifToVideo(path);
        }
    }
}
