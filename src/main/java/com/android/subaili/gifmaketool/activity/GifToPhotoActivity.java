/*
 * Extracts the frames of the GIF named by the "path" extra into JPEG files, shows them in a
 * three-column grid, and copies the frames the user picks into a public DCIM folder. Each long job
 * runs on its own thread (GifToPhotoThread, then CopyFileThread) that reaches the activity through
 * a weak reference. Each job reports back to the main thread by sending a message to
 * CustomHandler, which dismisses the spinner opened before the job started. The grid's click
 * listener fills mPhotoCheckList, which the copy job then reads. A save finishes only when the
 * last media scan reports back; the activity then opens MyFileActivity and closes.
 */
package com.android.subaili.gifmaketool.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import codepig.ffmpegcldemo.FFmpegKit;

import com.android.subaili.gifmaketool.R;
import com.android.subaili.gifmaketool.adapter.GifToPhotoAdapter;
import com.android.subaili.gifmaketool.service.MediaStoreUpdateService;
import com.android.subaili.gifmaketool.utils.Tools;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 从gif中提取图片并选择保存
 */
public class GifToPhotoActivity extends AppCompatActivity {

    /**
     * Built while the activity is constructed, so the default Handler constructor binds it to the
     * main thread's looper; worker threads send their results through it so views are only touched
     * on that thread.
     */
    private final CustomHandler mHandler = new CustomHandler(this);
    /**
     * The what codes CustomHandler switches on: one for frames ready, one for the save finished.
     */
    private static final int MSG_GIFTOPHOTO_DONE = 0x100;
    private static final int MSG_COPYFILE_DONE = 0x200;
    private Context mContext;
    /**
     * Replaced, not just refilled, when extraction ends; the adapter only sees the new list once
     * updateData is called with it.
     */
    private ArrayList<String> mPhotoList = new ArrayList<>();
    private GifToPhotoAdapter mPhotoAdapter;
    /**
     * Paths the user has selected, in click order; doCopyFile copies them in this order and counts
     * its scans against this list's size.
     */
    private ArrayList<String> mPhotoCheckList = new ArrayList<>();
    private ProgressDialog mProgressDialog;
    /**
     * Counts finished media scans for the current save; reset to zero at the start of each save.
     */
    private final AtomicInteger mCheckCount = new AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giftophoto);
        mContext = this;

        // Handed unchanged to ffmpeg as its input file.
        String path = getIntent().getStringExtra("path");

        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        findViewById(R.id.tv_next).setOnClickListener(v -> {
            // With no frame picked no scan would call back to close the dialog, so nothing starts.
            if (mPhotoCheckList.isEmpty()) {
                return;
            }
            showProgressDialog(getString(R.string.tip_save));
            new CopyFileThread(GifToPhotoActivity.this).start();
        });

        RecyclerView rv_allphoto = findViewById(R.id.rv_allphoto);
        rv_allphoto.setLayoutManager(new GridLayoutManager(mContext, 3));
        mPhotoList.clear();
        mPhotoAdapter = new GifToPhotoAdapter(mContext, mPhotoList);
        // Selecting a frame appends its path and deselecting removes the first equal entry, so the
        // list mirrors the grid's checked state.
        mPhotoAdapter.setOnItemClickListener((photoPath, isSelected) -> {
            if (isSelected) {
                mPhotoCheckList.add(photoPath);
            } else {
                mPhotoCheckList.remove(photoPath);
            }
        });
        rv_allphoto.setAdapter(mPhotoAdapter);

        // The spinner can't be cancelled, so the grid stays covered until MSG_GIFTOPHOTO_DONE
        // dismisses it.
        showProgressDialog(getString(R.string.tip_extract));
        new GifToPhotoThread(GifToPhotoActivity.this, path).start();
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
        // Drops messages still queued for a destroyed activity; the worker threads themselves keep
        // running.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Each call makes a new dialog and overwrites mProgressDialog, so the handler dismisses only
     * the most recent one; the custom layout is set after show() and the message is written into
     * its tv_message.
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

    private void startUpdateService() {
        Intent intent = new Intent(this, MediaStoreUpdateService.class);
        intent.putExtra("mediastore_action", 3);
        startService(intent);
    }

    /**
     * Runs on CopyFileThread: copies every checked frame into the public DCIM folder and asks the
     * media scanner to index each copy, and the scan callbacks decide when the save is finished.
     */
    private void doCopyFile() {
        mCheckCount.set(0);
        final String dir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath() + "/gifmaketool/gif";
        File f = new File(dir);
        if (!f.exists()) {
            // The result of mkdirs is not checked.
            f.mkdirs();
        }
        // This save's millisecond, as Tools.getFileName names made files, goes before each
        // frame's name (for example 1700000000000_image2.jpg), so frames saved from another GIF
        // do not overwrite these.
        final String saveName = Tools.getFileName(dir, "_");
        for (int i = 0; i < mPhotoCheckList.size(); i++) {
            String sourceFile = mPhotoCheckList.get(i);
            // Prefix plus the source's name with its extension, so image3.jpg becomes the save's
            // prefix followed by image3.jpg.
            final String targetFile = saveName +
                    Tools.getFileNameWithSuffix(sourceFile);
            Tools.copyFile(sourceFile, targetFile);
            MediaScannerConnection.scanFile(mContext, new String[]{
                            targetFile},
                    new String[]{"image/jpeg"},
                    new MediaScannerConnection.MediaScannerConnectionClient() {
                        public void onMediaScannerConnected() {
                        }

                        // Scan callbacks arrive one per file, on the scanner's threads, so the
                        // count goes up atomically. Only the callback that brings it up to the
                        // number of checked paths refreshes the media store and reports completion.
                        public void onScanCompleted(String path, Uri uri) {
                            if (mCheckCount.incrementAndGet() == mPhotoCheckList.size()) {
                                startUpdateService();
                                mHandler.obtainMessage(MSG_COPYFILE_DONE).sendToTarget();
                            }
                        }
                    }
            );
        }
    }

    /**
     * Builds the ffmpeg argument list: the GIF as input, -y to overwrite existing files, and the
     * numbered output pattern.
     */
    private String[] gifToPhoto(String inputFile, String outputFile) {
        return new String[]{"ffmpeg", "-i", inputFile,
                "-y", outputFile};
    }

    private void doGifToPhoto(String path) {
        // App-specific external folder; it is emptied first so the grid shows only this GIF's
        // frames, then created again if missing.
        File f = getExternalFilesDir("/gifmaketool/preview");
        Tools.deleteAllFilesOfDir(f);
        if (!f.exists()) {
            f.mkdir();
        }
        // The %d pattern makes ffmpeg write one numbered JPEG per frame, starting at image1.jpg,
        // image2.jpg and so on.
        FFmpegKit.execute(gifToPhoto(path, f.getAbsolutePath() + "/image%d.jpg"), new FFmpegKit.KitInterface() {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(int result) {
                // The exit code is not checked: the list is whatever files ffmpeg left in the
                // folder, and the message is sent either way.
                mPhotoList.clear();
                mPhotoList = Tools.GetPhotoFilePath(f.getAbsolutePath());
                mHandler.obtainMessage(MSG_GIFTOPHOTO_DONE).sendToTarget();
            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    /**
     * Receives both job-done messages on the main thread; it holds the activity weakly so queued
     * messages don't keep it alive.
     */
    private static class CustomHandler extends Handler {

        private WeakReference<GifToPhotoActivity> mWeakReference;

        public CustomHandler(GifToPhotoActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GifToPhotoActivity activity = mWeakReference.get();
            // The activity is gone when the work ends after it was destroyed and collected.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GIFTOPHOTO_DONE: {
                    // Closes the extraction spinner and hands the freshly read frame list to the
                    // grid.
                    activity.mProgressDialog.dismiss();
                    activity.mPhotoAdapter.updateData(activity.mPhotoList);
                    break;
                }
                case MSG_COPYFILE_DONE: {
                    // After a save, closes the spinner, opens MyFileActivity and finishes this
                    // screen.
                    activity.mProgressDialog.dismiss();
                    activity.startActivity(new Intent(activity.mContext, MyFileActivity.class));
                    activity.finish();
                    break;
                }
            }
        }
    }

    /**
     * Moves doCopyFile off the main thread, since it copies files.
     */
    private static class CopyFileThread extends Thread {

        private WeakReference<GifToPhotoActivity> mWeakReference;

        public CopyFileThread(GifToPhotoActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            mWeakReference.get().doCopyFile();
        }
    }

    /**
     * Moves doGifToPhoto off the main thread, carrying the GIF path.
     */
    private static class GifToPhotoThread extends Thread {

        private WeakReference<GifToPhotoActivity> mWeakReference;
        private String path;

        public GifToPhotoThread(GifToPhotoActivity activity, String path) {
            this.path = path;
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            mWeakReference.get().doGifToPhoto(path);
        }
    }
}
