/*
 * Background service that keeps static lists of MP4 videos, JPEG/PNG/BMP photos and GIFs in
 * UtilData matched to the external MediaStore collections. Content observers on the image and
 * video collections start worker threads on each change, and start intents carrying
 * "mediastore_action" trigger a full reload or a single list. Every loader is a synchronized
 * method on the service, so only one runs at a time even when several threads are started. Each
 * loader clears its UtilData flag, queries newest-first, skips rows whose file check fails, swaps
 * in a freshly built list, sets the flag again and sends a broadcast.
 */
package com.android.subaili.gifmaketool.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.android.subaili.gifmaketool.model.AllPhotoModel;
import com.android.subaili.gifmaketool.model.AllVideoModel;
import com.android.subaili.gifmaketool.utils.Tools;
import com.android.subaili.gifmaketool.utils.UtilData;

import java.util.ArrayList;

public class MediaStoreUpdateService extends Service {
    private static final String TAG = "MediaStoreUpdateService";

    /**
     * Projection for the video query; every column here is looked up with getColumnIndexOrThrow,
     * so dropping one makes that lookup throw and ends the loop in the catch.
     */
    private static final String[] videoColumns = {
            MediaStore.Video.Media.DATA,               //视频路径
            MediaStore.Video.Media.DISPLAY_NAME,       //视频名称
            MediaStore.Video.Media.RESOLUTION,         //分辨率
            MediaStore.Video.Media.SIZE,               //文件大小
            MediaStore.Video.Media.DURATION,           //持续时间
            MediaStore.Video.Media.DATE_MODIFIED,      //修改时间
    };

    /**
     * Projection shared by the photo and GIF queries, which is why GIFs are also stored as
     * AllPhotoModel.
     */
    private static final String[] photoColumns = {
            MediaStore.Images.Media.DATA,               //图片路径
            MediaStore.Images.Media.DISPLAY_NAME,       //图片名称
            MediaStore.Images.Media.ORIENTATION,        //旋转角度
            MediaStore.Images.Media.SIZE,               //文件大小
            MediaStore.Images.Media.DATE_MODIFIED,      //修改时间
    };

    /**
     * Application context set in onCreate; each worker thread receives it and sends its broadcast
     * through it.
     */
    private Context mContext;
    private PhotoObserver mPhotoObserver;
    private VideoObserver mVideoObserver;

    /**
     * Returning null means the service cannot be bound, only started.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate...");

        this.mContext = getApplicationContext();

        // The Handler is built on the main thread in onCreate, so onChange runs there; the
        // observers only start threads, keeping the queries off that thread. Passing true also
        // fires for changes to individual item URIs under the collection.
        mPhotoObserver = new PhotoObserver(new Handler());
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mPhotoObserver);

        mVideoObserver = new VideoObserver(new Handler());
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mVideoObserver);

    }

    /**
     * Unregistering stops new reloads; threads already started still finish and broadcast.
     */
    public void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mPhotoObserver);
        getContentResolver().unregisterContentObserver(mVideoObserver);
    }

    class PhotoObserver extends ContentObserver {

        public PhotoObserver(Handler handler) {
            super(handler);
        }

        /**
         * Left empty; the reload lives in the two-argument overload, which receives the changed
         * URI.
         */
        @Override
        public void onChange(boolean selfChange) {
        }

        /**
         * The URI is not inspected, and photos and GIFs share the images collection, so any image
         * change reloads both lists; the two threads then wait on the service monitor in turn.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            new GetAllPhotoThread(mContext).start();
            new GetAllGifThread(mContext).start();
        }
    }

    class VideoObserver extends ContentObserver {

        public VideoObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
        }

        /**
         * Video changes reload only the video list.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            new GetAllVideoThread(mContext).start();
        }
    }

    /**
     * Action 1 reloads all three lists, 2 videos, 3 photos and 4 GIFs. A bundle without the extra
     * makes getInt return 0, which matches no case, so nothing runs. The default Service return
     * value can restart the service with a null intent, which the null check covers.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int action = bundle.getInt("mediastore_action");
                Log.d(TAG, "mediastore_action=" + action);
                switch (action) {
                    case 1:
                        new GetMediaStoreThread(mContext).start();
                        break;
                    case 2:
                        new GetAllVideoThread(mContext).start();
                        break;
                    case 3:
                        new GetAllPhotoThread(mContext).start();
                        break;
                    case 4:
                        new GetAllGifThread(mContext).start();
                        break;

                }

            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs the three loaders one after another in one thread; because each is synchronized
     * separately, another thread's loader may run between them.
     */
    private class GetMediaStoreThread extends Thread {
        private Context context;

        public GetMediaStoreThread(Context context) {
            this.context = context;
        }

        public void run() {

            getAllVideo(context);

            getAllPhoto(context);

            getAllGif(context);
        }
    }

    /**
     * Reloads only the video list on its own thread.
     */
    private class GetAllVideoThread extends Thread {
        private Context context;

        public GetAllVideoThread(Context context) {
            this.context = context;
        }

        public void run() {
            getAllVideo(context);
        }
    }

    /**
     * Reloads only the photo list on its own thread.
     */
    private class GetAllPhotoThread extends Thread {
        private Context context;

        public GetAllPhotoThread(Context context) {
            this.context = context;
        }

        public void run() {
            getAllPhoto(context);
        }
    }

    /**
     * Reloads only the GIF list on its own thread.
     */
    private class GetAllGifThread extends Thread {
        private Context context;

        public GetAllGifThread(Context context) {
            this.context = context;
        }

        public void run() {
            getAllGif(context);
        }
    }

    /**
     * Builds a new list instead of clearing the shared one, so code still holding the old list
     * keeps a complete copy. The flag is false while the reload runs and becomes true again even
     * when the query fails.
     */
    private synchronized void getAllVideo(Context context) {

        Log.d(TAG, "getAllVideo...");

        UtilData.UPDATE_VIDEO_FLAG = false;

        ArrayList<AllVideoModel> allVideoList = new ArrayList<>();

        // Newest modification first, so the list order is what readers display without sorting.
        String sort = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
        // Only video/mp4 rows are returned. If the query yields a null cursor, moveToNext throws a
        // NullPointerException that the catch handles, leaving the list empty.
        try (Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videoColumns,
                MediaStore.Video.VideoColumns.MIME_TYPE + "=?",
                new String[]{"video/mp4"},
                sort))
        {
            while (cursor.moveToNext()) {
                final AllVideoModel video = new AllVideoModel();

                //获取视频的Path
                video.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                //如果视频不存在，继续
                if (!Tools.isExists(video.path)) {
                    // Rows whose path fails Tools.isExists are dropped before any other column is
                    // read, so they never reach the list.
                    continue;
                }
                //获取视频的名称
                video.name =
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                //获取视频的分辨率
                video.resolution =
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                //获取视频的大小
                video.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                //获取视频的持续时间
                video.duration =
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

                //获取视频修改时间
                video.modified =
                        Tools.getDateTime(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)));

                //增加到相应的列表中
                allVideoList.add(video);
            }
        } catch (Exception exception) {
            // Any failure, such as a null cursor or a missing column, ends the loop here; rows
            // added before it are kept and still published.
            exception.printStackTrace();
        }

        // The list reference is replaced before the flag is set to true, so a reader that checks
        // the flag and then the list in that order gets the new list.
        UtilData.mAllVideoList = allVideoList;
        UtilData.UPDATE_VIDEO_FLAG = true;

        //读取完毕后发广播
        Log.d(TAG, "sendBroadcast ACTION_ALL_VIDEO_UPDATE");
        // The broadcast is sent even after a failed query, so receivers must cope with an empty
        // list.
        context.sendBroadcast(new Intent("android.intent.subaili.action.ALL_VIDEO_UPDATE"));
    }

    /**
     * Same flow as getAllVideo, for JPEG, PNG and BMP images.
     */
    private synchronized void getAllPhoto(Context context) {

        Log.d(TAG, "getAllPhoto...");

        UtilData.UPDATE_PHOTO_FLAG = false;

        ArrayList<AllPhotoModel> allPhotoList = new ArrayList<>();

        // Three placeholders match the three selectionArgs by position; adding a type needs both
        // another "or =?" clause and another argument, or the query fails and ends up in the
        // catch. GIFs are left out so they appear only in the GIF list.
        String selection = MediaStore.Images.ImageColumns.MIME_TYPE +
                "=? or " +
                MediaStore.Images.ImageColumns.MIME_TYPE +
                "=? or " +
                MediaStore.Images.ImageColumns.MIME_TYPE +
                "=?";

        String selectionArgs[] = new String[]{"image/jpeg", "image/png", "image/bmp"};
        String sort = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoColumns, selection, selectionArgs, sort))
        {
            while (cursor.moveToNext()) {
                final AllPhotoModel photo = new AllPhotoModel();

                //获取图片的Path
                photo.path =
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                //如果图片不存在，继续
                if (!Tools.isExists(photo.path)) {
                    continue;
                }
                //获取图片的名称
                photo.name =
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                //获取图片的orientation
                photo.orientation =
                        cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));
                //获取图片的大小
                photo.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));

                //获取图片修改时间
                photo.modified =
                        Tools.getDateTime(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)));

                //增加到相应的列表中
                allPhotoList.add(photo);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        UtilData.mAllPhotoList = allPhotoList;
        UtilData.UPDATE_PHOTO_FLAG = true;

        //读取完毕后发广播
        Log.d(TAG, "sendBroadcast ACTION_ALL_PHOTO_UPDATE");
        context.sendBroadcast(new Intent("android.intent.subaili.action.ALL_PHOTO_UPDATE"));
    }

    /**
     * Same flow as getAllPhoto, but selects only image/gif rows from the images collection.
     */
    private synchronized void getAllGif(Context context) {

        Log.d(TAG, "getAllGif...");

        UtilData.UPDATE_GIF_FLAG = false;

        ArrayList<AllPhotoModel> allGifList = new ArrayList<>();

        String sort = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoColumns, MediaStore.Images.ImageColumns.MIME_TYPE + "=?", new String[]{"image/gif"}, sort)) {

            while (cursor.moveToNext()) {
                final AllPhotoModel gif = new AllPhotoModel();

                //获取图片的Path
                gif.path =
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                //如果图片不存在，继续
                if (!Tools.isExists(gif.path)) {
                    continue;
                }
                //获取图片的名称
                gif.name =
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                //获取图片的orientation
                gif.orientation =
                        cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));
                //获取图片的大小
                gif.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));

                //获取图片修改时间
                gif.modified =
                        Tools.getDateTime(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)));

                //增加到相应的列表中
                allGifList.add(gif);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // The new GIF list is published before the flag is set back to true.
        UtilData.mAllGifList = allGifList;
        UtilData.UPDATE_GIF_FLAG = true;

        //读取完毕后发送广播
        Log.d(TAG, "sendBroadcast ACTION_ALL_GIF_UPDATE");
        // Sent whether the query succeeded or not, as in the other loaders.
        context.sendBroadcast(new Intent("android.intent.subaili.action.ALL_GIF_UPDATE"));
    }

}
