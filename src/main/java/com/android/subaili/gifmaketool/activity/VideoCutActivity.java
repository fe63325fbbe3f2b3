/*
 * Lets the user trim a video to a range of whole seconds before it goes on to VideoEditActivity.
 * On start a worker thread copies the chosen file into the app's video directory and reads one
 * thumbnail per second into a static list; the handler then shows the strip and plays the copy.
 * Scrolling the thumbnail strip slides both the RangeSeekBar's range and its selection. Next
 * passes the copy on unchanged when the full length is selected, or else runs ffmpeg on another
 * thread and passes the cut file on once that succeeds.
 */
package com.android.subaili.gifmaketool.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import codepig.ffmpegcldemo.FFmpegKit;

import com.android.subaili.gifmaketool.R;
import com.android.subaili.gifmaketool.adapter.VideoCutAdapter;
import com.android.subaili.gifmaketool.utils.Tools;
import com.android.subaili.gifmaketool.view.RangeSeekBar;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

public class VideoCutActivity extends AppCompatActivity {
    /**
     * Start of the selection in seconds, and the start value that Next treats as the beginning of
     * the video.
     */
    private static final int VIDEO_DEFAULT_MIN = 0;

    private Context mContext;
    private RangeSeekBar mRangeSeekBar;
    private VideoView mVideoView;
    private VideoCutAdapter mVideoCutAdapter;
    /**
     * Static, so it outlives one instance; onCreate clears it before each extraction. It is filled
     * on the worker thread, and the adapter is only notified once the handler gets
     * MSG_VIDEOTOPIC_DONE.
     */
    private static ArrayList<Bitmap> mBitmapList = new ArrayList<>();
    /**
     * First visible thumbnail position at the last scroll-state change, used to measure how far
     * the strip moved.
     */
    private int mPrefirstVisibleItem;
    private int mSeekBarMaxValue;
    private int mSeekBarMinValue;
    /**
     * Length in whole seconds, taken from the millisecond "time" extra.
     */
    private int mVideoLengthTime;
    /**
     * The copy in the app's video directory, replaced by the cut file after a successful ffmpeg
     * run; VideoEditActivity receives this path.
     */
    private String mCurrentVideoPath;
    private ProgressDialog mProgressDialog;

    private static final int MSG_VIDEOTOPIC_DONE = 256;
    private static final int MSG_CUTVIDEO_DONE = 512;

    private final CustomHandler mHandler = new CustomHandler(this);

    private static class CustomHandler extends Handler {
        private WeakReference<VideoCutActivity> mWeakReference;

        public CustomHandler(VideoCutActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VideoCutActivity activity = mWeakReference.get();
            switch (msg.what) {
                // Extraction finished: show the strip and start the copy playing; the prepared
                // listener makes it loop.
                case MSG_VIDEOTOPIC_DONE: {
                    activity.mProgressDialog.dismiss();
                    activity.mVideoCutAdapter.notifyDataSetChanged();
                    activity.mVideoView.setVideoPath(activity.mCurrentVideoPath);
                    activity.mVideoView.start();
                } break;

                case MSG_CUTVIDEO_DONE: {
                    activity.mProgressDialog.dismiss();
                    // A failed cut (arg1 is ffmpeg's result) stays here on the whole video
                    if (msg.arg1 == 0) {
                        activity.startToVideoEdit();
                    }
                } break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cut);
        mContext = VideoCutActivity.this;
        Intent intent = getIntent();
        String video_path = intent.getStringExtra("path");
        // The cast applies before the division, so the long is narrowed and then divided: 12500 ms
        // gives 12 s, with the fraction dropped.
        mVideoLengthTime = (int) intent.getLongExtra("time", 0) / 1000;

        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        // Seek-bar values are seconds, turned into ffmpeg time strings for the start and the
        // length of the cut.
        findViewById(R.id.tv_next).setOnClickListener(v -> {
            int startValue = mRangeSeekBar.getSelectedMinValue();
            int endValue = mRangeSeekBar.getSelectedMaxValue();
            String timeStart = getFormatTime(startValue);
            String duration = getFormatTime(endValue - startValue);
            // With the whole length still selected there is nothing to cut, so the copy goes
            // straight to editing.
            if (startValue == VIDEO_DEFAULT_MIN && endValue == mVideoLengthTime) {
                startToVideoEdit();
            } else {
                showProgressDialog(getString(R.string.tip_crop));
                new VideoCutThread(this, timeStart, duration).start();
            }
        });

        mVideoView = findViewById(R.id.videoview_play);
        mVideoView.setOnPreparedListener(mp -> {
            mp.start();
            mp.setLooping(true);
        });

        mRangeSeekBar = findViewById(R.id.seekbar);
        // Keeps the scroll listener's base values in step with drags on the bar.
        mRangeSeekBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> {
            mSeekBarMinValue = minValue;
            mSeekBarMaxValue = maxValue;
        });

        mSeekBarMinValue = VIDEO_DEFAULT_MIN;
        mSeekBarMaxValue = 15;
        mPrefirstVisibleItem = VIDEO_DEFAULT_MIN;
        mRangeSeekBar.setSelectedMinValue(VIDEO_DEFAULT_MIN);
        mRangeSeekBar.setSelectedMaxValue(mVideoLengthTime);
        // The bar covers zero to the full length at first; scrolling the strip later replaces its
        // range.
        mRangeSeekBar.setCustomMaxValue(mVideoLengthTime);

        RecyclerView recyclerCutVideo = findViewById(R.id.rv_cutvideo);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(VideoCutActivity.this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerCutVideo.setLayoutManager(linearLayoutManager);
        mVideoCutAdapter = new VideoCutAdapter(mBitmapList);
        recyclerCutVideo.setAdapter(mVideoCutAdapter);
        // Shift the selected range along with the scrolled thumbnail strip
        recyclerCutVideo.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Runs on every scroll-state change. The shift in first visible position moves
                // both ends: going from 2 to 5 with selection 3–10 gives 6–13, and the bar's range
                // becomes 5–20.
                int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                int minValue, maxValue;
                if (mPrefirstVisibleItem > firstVisibleItem) {
                    minValue = mSeekBarMinValue - (mPrefirstVisibleItem - firstVisibleItem);
                    maxValue = mSeekBarMaxValue - (mPrefirstVisibleItem - firstVisibleItem);
                } else {
                    minValue = mSeekBarMinValue + (firstVisibleItem - mPrefirstVisibleItem);
                    maxValue = mSeekBarMaxValue + (firstVisibleItem - mPrefirstVisibleItem);
                }
                // Stored before the bar is updated so the next change measures from this position.
                mPrefirstVisibleItem = firstVisibleItem;
                mRangeSeekBar.setRangeValues(firstVisibleItem, firstVisibleItem + 15);
                mRangeSeekBar.setSelectedMinValue(minValue);
                mRangeSeekBar.setSelectedMaxValue(maxValue);
                mSeekBarMinValue = minValue;
                mSeekBarMaxValue = maxValue;
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Clears thumbnails left in the static list by an earlier instance.
        mBitmapList.clear();
        showProgressDialog(getString(R.string.tip_extract));
        // Extraction runs off the main thread; the spinner stays until the handler's done message.
        new VideoToPicThread(this, video_path).start();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        mProgressDialog.dismiss();
    }

    /**
     * Passes mCurrentVideoPath: the copy, or the cut file once a cut has succeeded.
     */
    private void startToVideoEdit() {
        Intent intent = new Intent(mContext, VideoEditActivity.class);
        intent.putExtra("path", mCurrentVideoPath);
        mContext.startActivity(intent);
    }

    /**
     * Formats whole seconds as HH:MM:SS: 3725 gives hour 1, minute 62 % 60 = 2, second 5, so
     * "01:02:05".
     */
    private String getFormatTime(int time) {
        int second = time % 60;
        int minute = (time / 60) % 60;
        int hour = time / 3600;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Writes a new timestamp-named .mp4 in the same video directory. onEnd updates the path only
     * on result 0, and it always reports the result through the handler as arg1, so the spinner
     * closes on failure too.
     */
    private void doVideoCut(String startTime, String duration) {
        String outputPath = Objects.requireNonNull(getExternalFilesDir("/gifmaketool/video")).getAbsolutePath()
                + "/" + System.currentTimeMillis() + ".mp4";
        String[] cmd = cutVideo(mCurrentVideoPath, outputPath, startTime, duration);
        FFmpegKit.execute(cmd, new FFmpegKit.KitInterface() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(int result) {
                // The cut file becomes the path handed to the edit screen, where the cut worked.
                if (result == 0) {
                    mCurrentVideoPath = outputPath;
                }
                mHandler.obtainMessage(MSG_CUTVIDEO_DONE, result, 0).sendToTarget();
            }

            @Override
            public void onProgress(int progress) {
            }
        });
    }

    /**
     * Builds ffmpeg arguments: -ss seeks to the start before -i, -t limits the length, and both
     * streams are copied rather than re-encoded.
     */
    private String[] cutVideo(String inputFilePath, String outputFilePath, String start, String duration) {
        return new String[]{"ffmpeg", "-ss", start, "-t", duration, "-i", inputFilePath,
                "-vcodec", "copy", "-acodec", "copy", outputFilePath};
    }

    private void showProgressDialog(String msg) {
        mProgressDialog = new ProgressDialog(mContext, R.style.CustomDialog);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
        mProgressDialog.setContentView(R.layout.view_progress);
        TextView textView = mProgressDialog.findViewById(R.id.tv_message);
        textView.setText(msg);
    }

    /**
     * Worker-thread body. A missing file or any exception finishes the activity through the
     * handler. Otherwise the video directory is cleared, the source is copied into it under a
     * timestamp name with the same suffix, and, only if the copy succeeds, one frame per second is
     * read from the source: for 12 s, frames at 1 s through 12 s. MSG_VIDEOTOPIC_DONE is sent in
     * both cases.
     */
    private void doVideoToPic(String videoPath) {
        try {
            if (!Tools.isExists(videoPath)) {
                // Nothing to cut: the screen closes, and its dialog with it
                mHandler.post(this::finish);
                return;
            }

            File videoDir = mContext.getExternalFilesDir("/gifmaketool/video");
            // This also removes cut files from earlier runs, since doVideoCut writes into this
            // same directory.
            Tools.deleteAllFilesOfDir(videoDir);
            if (!videoDir.exists()) {
                videoDir.mkdir();
            }

            String suffix = Tools.getFormatName(videoPath);
            String name = System.currentTimeMillis() + "." + suffix;
            mCurrentVideoPath = videoDir + "/" + name;

            if (Tools.copyFile(videoPath, mCurrentVideoPath)) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);

                for (int i = 1; i <= mVideoLengthTime; i++) {
                    // getFrameAtTime takes microseconds, hence i * 1000 * 1000; OPTION_CLOSEST
                    // picks the frame nearest that time rather than a sync frame.
                    Bitmap bitmap = retriever.getFrameAtTime(i * 1000L * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                    mBitmapList.add(bitmap);
                }
                retriever.release();
            }
            mHandler.obtainMessage(MSG_VIDEOTOPIC_DONE).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.post(this::finish);
        }
    }

    /**
     * Holds the activity weakly and runs doVideoToPic on its own thread.
     */
    private static class VideoToPicThread extends Thread {
        private String path;
        private WeakReference<VideoCutActivity> mWeakReference;

        public VideoToPicThread(VideoCutActivity activity, String path) {
            this.path = path;
            mWeakReference = new WeakReference<>(activity);
        }

        public void run() {
            mWeakReference.get().doVideoToPic(path);
        }
    }

    /**
     * Holds the activity weakly and runs doVideoCut on its own thread with the formatted start and
     * duration.
     */
    private static class VideoCutThread extends Thread {
        private String start;
        private String duration;
        private WeakReference<VideoCutActivity> mWeakReference;

        public VideoCutThread(VideoCutActivity activity, String start, String duration) {
            this.start = start;
            this.duration = duration;
            mWeakReference = new WeakReference<>(activity);
        }

        public void run() {
            mWeakReference.get().doVideoCut(start, duration);
        }
    }
}
