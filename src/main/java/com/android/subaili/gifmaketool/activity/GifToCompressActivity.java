/*
 * Compresses one GIF, taken from the "path" extra, by re-encoding it at a chosen scaled resolution
 * and frame rate. On create a worker thread runs FFmpeg to split the GIF into numbered JPEG frames
 * in the preview directory; the first frame gives the width and height. On resume Glide plays the
 * GIF, and its decoder supplies the duration, frame count and a frame rate capped at 30.
 * Confirming the settings dialog starts a second thread that reassembles the preview frames into a
 * new GIF. This step needs the split to have finished, and CustomHandler carries every result back
 * to the UI. Return code 0 opens FileShareActivity and finishes this screen.
 */
package com.android.subaili.gifmaketool.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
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
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

public class GifToCompressActivity extends AppCompatActivity {

    /**
     * Message codes for CustomHandler; the compress-done message carries the FFmpeg return code in
     * arg1.
     */
    private static final int MSG_GIFTOPHOTO_DONE = 256;
    private static final int MSG_GIFRESOURCE_READY = 512;
    private static final int MSG_GIFCOMPRESS_DONE = 768;

    private TextView mSize;
    private TextView mResolution;
    private TextView mTime;
    private TextView mAllFps;
    private TextView mPath;
    private ImageView mImageView;
    private ProgressDialog mProgressDialog;

    /**
     * Set just before the compress run and read by the handler to pass the new file on for
     * sharing.
     */
    private String mCurrentPath;//当前生成的GIF文件路径
    private String mGifPath;//源文件GIF路径
    /**
     * Kept as strings because they are joined into the "WxH" argument for -s and sent as intent
     * extras.
     */
    private String mCurrentWidth;//当前生成的GIF宽度
    private String mCurrentHeight;//当前生成的GIF高度

    private int mAllFpsCount;//总帧数
    /**
     * Estimated frames per second, capped at 30; it is the fps seek bar's top value and the
     * default rate.
     */
    private int mFpsCount;
    private float mGifTime;//GIF时间
    private int mGifWidth;//原GIF宽度
    private int mGifHeight;//原GIF高度
    /**
     * Scale in twentieths of the original size, from 1 to 20.
     */
    private int mCurrentResolution;//当前压缩分辨率
    private int mCurrentFps;//当前压缩fps

    private Context mContext;
    private File mFile;

    /**
     * Frames decoded from the preview directory after the split; only the first frame's size is
     * read.
     */
    private ArrayList<Bitmap> mPhotoList = new ArrayList<>();

    private final CustomHandler mHandler = new CustomHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giftocompress);
        mContext = this;

        mGifPath = getIntent().getStringExtra("path");

        TextView tv_back = findViewById(R.id.tv_back);
        tv_back.setOnClickListener((v) -> finish());

        TextView tv_ok = findViewById(R.id.tv_next);
        tv_ok.setOnClickListener((v) -> showSetDialog());

        mTime = findViewById(R.id.tv_time);
        mAllFps = findViewById(R.id.tv_fps);
        mSize = findViewById(R.id.tv_size);
        mResolution = findViewById(R.id.tv_resolution);
        mImageView = findViewById(R.id.view_gifplay);
        mPath = findViewById(R.id.tv_name);

        // Stays up until the frame split posts MSG_GIFTOPHOTO_DONE.
        showProgressDialog(getString(R.string.tip_extract));

        //新建线程读取GIF每帧截图
        new GifToPhotoThread(this, mGifPath).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        //显示GIF文件
        Glide.with(mContext).load(mGifPath).asGif().listener(new RequestListener<String, GifDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target,
                                           boolean isFirstResource, boolean isFromMemoryCache) {
                // Frame delays are summed off the main thread, and the results reach the UI
                // through MSG_GIFRESOURCE_READY.
                new Thread(() -> {
                    try {
                        GifDecoder decoder = resource.getDecoder();
                        int delay = 0;
                        for (int j = 0; j < resource.getFrameCount(); j++) {
                            delay += decoder.getDelay(j);    //解码、获取总时长
                        }

                        // Delays are in milliseconds, so 1500 becomes 1.5 seconds.
                        mGifTime = (float) delay / 1000;//gif时长
                        mAllFpsCount = resource.getFrameCount();
                        // Divides by whole seconds, at least 1. For example, 45 frames over 1.5 s
                        // gives 45 / 1 = 45, capped to 30, while 50 frames over 2.5 s gives 50 / 2
                        // = 25.
                        int gifFps = mAllFpsCount / Math.max(1, (int) mGifTime);
                        mFpsCount = gifFps > 30 ? 30 : gifFps;
                        mHandler.obtainMessage(MSG_GIFRESOURCE_READY).sendToTarget();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }).start();
                return false;
            }
        })
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(mImageView);

        mFile = new File(mGifPath);
        // Name and size are shown only when the file exists.
        if (mFile.exists()) {
            long size = mFile.length();
            mPath.setText(mFile.getName());//设置文件名
            String length = Tools.FormetFileSize(mContext, size);
            mSize.setText(length);//设置大小
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    //设置压缩参数
    private void showSetDialog() {
        // The dialog is shown before its window content is set. Each opening resets the chosen
        // size and rate to the originals.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.view_setdialog);

        TextView tv_resolution = window.findViewById(R.id.tv_resolution);
        tv_resolution.setText(mGifWidth + "x" + mGifHeight);
        TextView tv_fps = window.findViewById(R.id.tv_fps);
        tv_fps.setText(String.valueOf(mFpsCount));

        //初始值与显示的参数一致
        mCurrentWidth = String.valueOf(mGifWidth);
        mCurrentHeight = String.valueOf(mGifHeight);
        mCurrentFps = mFpsCount;

        SeekBar seekBar_resolution = window.findViewById(R.id.seekbar_resolution);
        // Progress 19 means a factor of 20/20, the full size. It is set before the listener, so no
        // callback fires here.
        seekBar_resolution.setProgress(19);
        seekBar_resolution.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // With a width of 400, progress 9 gives factor 10 and 400 * 10 / 20 = 200; integer
                // division truncates odd results.
                mCurrentResolution = progress + 1;
                mCurrentWidth = String.valueOf(mGifWidth * mCurrentResolution / 20);
                mCurrentHeight = String.valueOf(mGifHeight * mCurrentResolution / 20);
                String str = mCurrentWidth + "x" + mCurrentHeight;
                tv_resolution.setText(str);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar seekBar_fps = window.findViewById(R.id.seekbar_fps);
        // The bar spans rates 1 to mFpsCount and starts at the highest.
        seekBar_fps.setMax(mFpsCount - 1);
        seekBar_fps.setProgress(mFpsCount - 1);
        seekBar_fps.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mCurrentFps = progress + 1;
                tv_fps.setText(String.valueOf(mCurrentFps));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        TextView tv_ok = window.findViewById(R.id.tv_ok);
        TextView tv_no = window.findViewById(R.id.tv_no);

        // Compression runs on its own thread, and the progress dialog stays up until
        // MSG_GIFCOMPRESS_DONE.
        tv_ok.setOnClickListener((View v) -> {
            dialog.dismiss();

            showProgressDialog(getString(R.string.tip_compress));
            new GifToFileShareThread(this).start();
        });

        tv_no.setOnClickListener((View v) -> {
            dialog.dismiss();
        });
    }

    private void showProgressDialog(String msg) {
        mProgressDialog = new ProgressDialog(mContext, R.style.CustomDialog);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
        mProgressDialog.setContentView(R.layout.view_progress);
        TextView message = mProgressDialog.findViewById(R.id.tv_message);

        message.setText(msg);
    }

    private void doGifToFileShare() {
        // Reads the numbered frames the split wrote into the preview directory through the
        // image%d.jpg pattern.
        File cacheDir = this.getExternalFilesDir("/gifmaketool/preview");
        String path = cacheDir.getAbsolutePath() + "/image%d.jpg";

        // requireNonNull throws at once if the external files directory is unavailable.
        File dir = Objects.requireNonNull(this.getExternalFilesDir("/gifmaketool/gif"));
        // Output file name from Tools.getFileName in the gif directory; stored so the handler can
        // share it.
        mCurrentPath = Tools.getFileName(dir.getAbsolutePath(), ".gif");
        String resolution = mCurrentWidth + "x" + mCurrentHeight;

        FFmpegKit.execute(photoToGif(path, mCurrentPath, resolution, String.valueOf(mCurrentFps)),
                new FFmpegKit.KitInterface() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onEnd(int rc) {
                        // Posts the return code whatever it is; the handler decides whether to
                        // share.
                        mHandler.obtainMessage(MSG_GIFCOMPRESS_DONE, rc, 0).sendToTarget();
                    }
                });
    }

    /**
     * Passes the file path, type 1 and the chosen width and height to FileShareActivity.
     */
    private void startToFileShare(String path, String width, String height) {
        Intent intent = new Intent(mContext, FileShareActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("type", 1);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        mContext.startActivity(intent);
    }

    private void doGifToPhoto(String gifPath) {
        File cacheDir = mContext.getExternalFilesDir("/gifmaketool/preview");
        // Clears the preview directory first, so frames from an earlier GIF are not mixed into
        // this one's sequence.
        Tools.deleteAllFilesOfDir(cacheDir);

        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        String path = cacheDir.getAbsolutePath() + "/image%d.jpg";

        FFmpegKit.execute(gifToPhoto(gifPath, path), new FFmpegKit.KitInterface() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onEnd(int rc) {
                mPhotoList.clear();
                // Replaces the list with bitmaps loaded from the fresh frames.
                mPhotoList = Tools.GetPhotoFileBitmap(cacheDir.getAbsolutePath());
                //没有帧(文件不是可读的GIF)时宽高保持为0
                if (!mPhotoList.isEmpty()) {
                    mGifWidth = mPhotoList.get(0).getWidth();
                    mGifHeight = mPhotoList.get(0).getHeight();
                }
                // Without frames both become "0" and the resolution label shows 0x0.
                mCurrentWidth = String.valueOf(mGifWidth);
                mCurrentHeight = String.valueOf(mGifHeight);

                mHandler.obtainMessage(MSG_GIFTOPHOTO_DONE).sendToTarget();
            }
        });
    }

    /**
     * With the image%d.jpg output pattern, FFmpeg writes one numbered JPEG per frame.
     */
    private String[] gifToPhoto(String gifPath, String photoPath) {
        //-y=覆盖
        return new String[]{"ffmpeg", "-i", gifPath, "-y", photoPath};
    }

    /**
     * The %d input pattern reads the numbered sequence back in order; -s scales each frame and -r
     * sets the output rate.
     */
    private String[] photoToGif(String photoPath, String gifPath, String resolution, String frameRate) {
        //-s=分辨率 -r=帧率
        return new String[]{"ffmpeg", "-i", photoPath, "-s", resolution, "-r", frameRate, "-y", gifPath};
    }

    /**
     * Runs the frame split through a weak reference to the activity.
     */
    private static class GifToPhotoThread extends Thread {
        private String path;
        private WeakReference<GifToCompressActivity> mWeakReference;

        public GifToPhotoThread(GifToCompressActivity activity, String path) {
            this.path = path;
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            GifToCompressActivity activity = mWeakReference.get();
            activity.doGifToPhoto(path);
        }
    }

    /**
     * Runs the compress step through a weak reference to the activity.
     */
    private static class GifToFileShareThread extends Thread {
        private WeakReference<GifToCompressActivity> mWeakReference;

        public GifToFileShareThread(GifToCompressActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            GifToCompressActivity activity = mWeakReference.get();
            activity.doGifToFileShare();
        }
    }

    private static class CustomHandler extends Handler {
        private WeakReference<GifToCompressActivity> mWeakReference;

        public CustomHandler(GifToCompressActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GifToCompressActivity activity = mWeakReference.get();
            //任务在界面销毁并被回收后才结束
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_GIFTOPHOTO_DONE: {
                    // Shows the dimensions taken from the first extracted frame.
                    activity.mProgressDialog.dismiss();
                    activity.mResolution.setText(activity.mGifWidth + "x" + activity.mGifHeight);
                }
                break;
                case MSG_GIFRESOURCE_READY: {
                    // Displays the duration in seconds (for example 1.5) and the total frame
                    // count, each with its unit string.
                    activity.mTime.setText(activity.mGifTime + activity.getString(R.string.text_sec_unit));
                    activity.mAllFps.setText(activity.mAllFpsCount + activity.getString(R.string.text_fps_unit));
                }
                break;
                case MSG_GIFCOMPRESS_DONE: {
                    activity.mProgressDialog.dismiss();
                    //arg1为ffmpeg的返回码, 失败时没有生成文件可分享
                    if (msg.arg1 == 0) {
                        activity.startToFileShare(activity.mCurrentPath, activity.mCurrentWidth, activity.mCurrentHeight);
                        activity.finish();
                    }
                }
                break;
            }
        }
    }
}
