/*
 * Lets the user pick photos from the shared UtilData.mAllPhotoList and turns the picks into a
 * video. One tab shows all photos in a grid; the other lists folders and opens any folder into its
 * own grid. Each model's number field holds its pick order, with 0 meaning not picked. Next copies
 * the picks on a background thread into a preview directory as numbered JPEG names and runs ffmpeg
 * to build an MP4. CustomHandler then dismisses the progress dialog on the main thread and opens
 * VideoEditActivity with the video path and its duration. A broadcast refreshes the grid after a
 * photo scan, and onStop clears every pick.
 */
package com.android.subaili.gifmaketool.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import codepig.ffmpegcldemo.FFmpegKit;

import com.android.subaili.gifmaketool.R;
import com.android.subaili.gifmaketool.adapter.AllPhotoAdapter;
import com.android.subaili.gifmaketool.adapter.FolderListAdapter;
import com.android.subaili.gifmaketool.model.AllPhotoModel;
import com.android.subaili.gifmaketool.model.FolderListModel;
import com.android.subaili.gifmaketool.utils.Tools;
import com.android.subaili.gifmaketool.utils.UtilData;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends AppCompatActivity {
    private Context mContext;
    private AllPhotoAdapter mAllPhotoAdapter;
    private FolderListAdapter mFolderListAdapter;
    /**
     * Null until a folder is first opened; each folder click replaces it with a new adapter
     * limited to mFolderPhotoPath.
     */
    private AllPhotoAdapter mFolderPhotoAdapter;
    private RecyclerView mRecyclerFolderPhoto;
    /**
     * Both layout managers are kept so mRecyclerFolderPhoto can switch between the folder list
     * (linear) and one folder's photos (4-column grid) without building new ones.
     */
    private GridLayoutManager mFolderPhotolayoutManage;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * True while the second tab shows one folder's photo grid rather than the folder list; both
     * back paths use it to return to the list instead of finishing.
     */
    private boolean mTabFolderPhoto;
    private ProgressDialog mProgressDialog;
    private String mFolderPhotoPath;
    /**
     * Set in onCreate and onResume, cleared in onStop; while false, getFolderList and updateTab
     * leave their loops early.
     */
    private boolean mThreadFlag;
    /**
     * Holds a photo's previous pick number only inside setCheckPhoto, between the lookup and the
     * renumbering.
     */
    private int mSortValue;
    /**
     * Counts the images written by the current copyPhoto run; zero means no video is built and the
     * dialog is just closed.
     */
    private int mSelectCount;
    private TextView mTextViewCount;
    /**
     * The number shown in the "(n/50)" counter; it goes up on a pick, down on an unpick, and back
     * to 0 in onStop.
     */
    private int mTextCount;

    private TabHost mTabHost;
    private static final String TAB_LABEL1_ID = "ALL_PHOTO";
    private static final String TAB_LABEL2_ID = "FOLDER_PHOTO";
    private static final int TAB_LABEL_HEIGHT = 120;
    private static final int TAB_LABEL_TEXTSIZE = 18;
    /**
     * Message codes for CustomHandler: photo list ready, video built, or just close the dialog.
     */
    private static final int MSG_GET_ALLPHOTO = 0x100;
    private static final int MSG_COPY_PHOTO = 0x200;
    private static final int MSG_CLOSE_DIALOG= 0x300;
    /**
     * Created while the activity is constructed on the main thread, so its messages run there even
     * when sent from PhotoCopyThread or the ffmpeg callback.
     */
    private final CustomHandler mHandler = new CustomHandler(this);
    /**
     * Rebuilt whenever the folder tab is selected; a folder click reads the directory by position
     * from it, so it must match what mFolderListAdapter shows.
     */
    private ArrayList<FolderListModel> mFolderListModel = new ArrayList<>();
    private String mCurrentFps;
    private String mCurrentVideoPath;

    /**
     * Fires when the photo scan finishes; the handler then closes the search dialog and refreshes
     * the all-photo grid.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.subaili.action.ALL_PHOTO_UPDATE".equals(intent.getAction())){
                mHandler.obtainMessage(MSG_GET_ALLPHOTO).sendToTarget();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        mContext = PhotoActivity.this;
        // In the folder tab with a folder open, back returns to the folder list; otherwise the
        // activity finishes.
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            if (mTabHost.getCurrentTab() == 1 && mTabFolderPhoto){
                showFolderList();
            }else {
                finish();
            }
        });

        // The dialog stays up until CustomHandler gets MSG_COPY_PHOTO or MSG_CLOSE_DIALOG from the
        // copy thread; mSelectCount is reset so the new run counts from zero.
        findViewById(R.id.tv_next).setOnClickListener(v -> {
            showProgressDialog(getString(R.string.tip_extract));
            mSelectCount = 0;
            new PhotoCopyThread(PhotoActivity.this).start();
        });
        mTabFolderPhoto = false;
        mThreadFlag = true;
        mSortValue = 0;
        mSelectCount = 0;
        mTextCount = 0;
        mTextViewCount = findViewById(R.id.tv_count);
        mTextViewCount.setText(getSelectString(mTextCount));
        // The saved setting is an index into UtilData.mListFps, with index 4 when nothing is
        // saved.
        int currentFps = Tools.getCustomData(mContext, "current_fps", 4);
        mCurrentFps = UtilData.mListFps.get(currentFps);

        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabHost.addTab(mTabHost.newTabSpec(TAB_LABEL1_ID)
                .setIndicator(getString(R.string.text_tab_all), null).setContent(R.id.tab1));
        mTabHost.addTab(mTabHost.newTabSpec(TAB_LABEL2_ID)
                .setIndicator(getString(R.string.text_tab_folder), null).setContent(R.id.tab2));
        // Restyles the tab labels so the selected tab shows white text and the other dark gray.
        updateTab(mTabHost);
        // Tab 1 reloads the full grid; tab 2 rebuilds the folder list so its counts and pick
        // counts reflect picks made in the other tab, and refreshes an open folder grid.
        mTabHost.setOnTabChangedListener(tabId -> {
            if (tabId.equals(TAB_LABEL1_ID)){
                mAllPhotoAdapter.updateData(UtilData.mAllPhotoList);
            }
            if (tabId.equals(TAB_LABEL2_ID)){
                mFolderListModel = getFolderList();
                mFolderListAdapter.updateData(mFolderListModel);
                if (mFolderPhotoAdapter != null){
                    mFolderPhotoAdapter.updateData(UtilData.mAllPhotoList,mFolderPhotoPath);
                }
            }
            mTabHost.setCurrentTabByTag(tabId);
            updateTab(mTabHost);
        });

        RecyclerView recyclerAllPhoto = findViewById(R.id.rv_allphoto);
        recyclerAllPhoto.setLayoutManager(new GridLayoutManager(mContext, 4));
        mAllPhotoAdapter = new AllPhotoAdapter(mContext, UtilData.mAllPhotoList, 1);
        recyclerAllPhoto.setAdapter(mAllPhotoAdapter);
        // Picks made in the all-photo grid and in a folder grid both go through setCheckPhoto, so
        // they share one numbering.
        mAllPhotoAdapter.setOnItemClickListener((view, path, sort) -> {
            setCheckPhoto(path,sort);
        });
        mAllPhotoAdapter.updateData(UtilData.mAllPhotoList);
        mRecyclerFolderPhoto = findViewById(R.id.rv_folderphoto);
        mLinearLayoutManager = new LinearLayoutManager(PhotoActivity.this);
        mFolderPhotolayoutManage = new GridLayoutManager(mContext, 4);
        mRecyclerFolderPhoto.setLayoutManager(mLinearLayoutManager);
        mFolderListAdapter = new FolderListAdapter(mContext, mFolderListModel);
        mRecyclerFolderPhoto.setAdapter(mFolderListAdapter);

        // Swaps the folder list for a grid of that folder's photos; mTabFolderPhoto marks the swap
        // so back can undo it.
        mFolderListAdapter.setOnItemClickListener(position -> {
            mTabFolderPhoto = true;
            mFolderPhotoPath = mFolderListModel.get(position).dir;
            mRecyclerFolderPhoto.setLayoutManager(mFolderPhotolayoutManage);
            mFolderPhotoAdapter = new AllPhotoAdapter(mContext,UtilData.mAllPhotoList,mFolderPhotoPath,1);
            mRecyclerFolderPhoto.setAdapter(mFolderPhotoAdapter);
            mFolderPhotoAdapter.setOnItemClickListener((view, path, sort) -> setCheckPhoto(path,sort));
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.subaili.action.ALL_PHOTO_UPDATE");
        registerReceiver(mReceiver, intentFilter);
        // When the photo list is not ready yet, a search dialog blocks the screen until the update
        // broadcast arrives.
        if (!UtilData.UPDATE_PHOTO_FLAG){
            showProgressDialog(getString(R.string.tip_search));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages so the handler does not touch views after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mReceiver);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private String getSelectString(int count){
        // Shows picks against a fixed 50, e.g. 3 picks gives "(3/50)".
        return String.format("(%d/%d)", count, 50);
    }

    // Shift down the selection order of photos chosen after the removed one
    private void resetDataSort(int sortValue){
        for (int i = 0; i < UtilData.mAllPhotoList.size(); i++) {
            int number = UtilData.mAllPhotoList.get(i).number;
            if (number > sortValue){
                UtilData.mAllPhotoList.get(i).number = (number - 1);
            }
        }
    }

    /**
     * Receives the photo's new pick number from an adapter: 0 means unpicked, any other value is
     * the new pick order.
     */
    private void setCheckPhoto(String path,int sort){
        for (int i = 0; i < UtilData.mAllPhotoList.size(); i++) {
            if (path.equals(UtilData.mAllPhotoList.get(i).path)) {
                // On an unpick the old number is kept so later picks can move down; e.g. picks
                // 1,2,3 with 2 removed leave the third photo as 2.
                if (sort == 0){
                    mSortValue = UtilData.mAllPhotoList.get(i).number;
                }else {
                    mSortValue = 0;
                }
                UtilData.mAllPhotoList.get(i).number = sort;
                break;
            }
        }
        // Dropped in a folder's copy: the whole list closes its gap now, once
        if (mSortValue != 0 ){
            resetDataSort(mSortValue);
            mSortValue = 0;
        }
        // The counter moves by one per call whatever the path lookup found.
        if (sort == 0){
            mTextCount = mTextCount - 1;
        }else {
            mTextCount = mTextCount + 1;
        }
        mTextViewCount.setText(getSelectString(mTextCount));
    }

    private void showProgressDialog(String message){
        // Every call builds a new dialog and stores it in mProgressDialog, which later dismiss
        // calls use.
        mProgressDialog = new ProgressDialog(mContext, R.style.CustomDialog);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
        // The custom layout is set after show(), and tv_message is looked up inside that layout.
        mProgressDialog.setContentView(R.layout.view_progress);
        TextView textView = mProgressDialog.findViewById(R.id.tv_message);
        textView.setText(message);
    }

    private void updateTab(final TabHost tabHost) {
        for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            // Stops restyling once the activity has been stopped.
            if (!mThreadFlag)
                break;
            View view = tabHost.getTabWidget().getChildAt(i);
            TextView tv = view.findViewById(android.R.id.title);
            view.setBackgroundResource(R.drawable.tab_selector);
            view.getLayoutParams().height = TAB_LABEL_HEIGHT;
            tv.setTextSize(TAB_LABEL_TEXTSIZE);
            if (tabHost.getCurrentTab() == i) {
                tv.setTextColor(Color.WHITE);
            } else {
                tv.setTextColor(Color.DKGRAY);
            }
        }
    }

    private void showFolderList(){
        mTabFolderPhoto = false;
        mRecyclerFolderPhoto.setLayoutManager(mLinearLayoutManager);
        mRecyclerFolderPhoto.setAdapter(mFolderListAdapter);
        mFolderListAdapter.updateData(mFolderListModel);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The hardware back key checks only mTabFolderPhoto, not which tab is current.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (mTabFolderPhoto){
                showFolderList();
            }else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startToPhotoEdit(int duration){
        Intent intent = new Intent(mContext, VideoEditActivity.class);
        intent.putExtra("path", mCurrentVideoPath);
        // VideoEditActivity gets the MP4 path and its length in whole seconds.
        intent.putExtra("time", duration);
        mContext.startActivity(intent);
    }

    private void cleanSelectNumber(){
        for (int i = 0; i < UtilData.mAllPhotoList.size(); i++) {
            UtilData.mAllPhotoList.get(i).number = 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(PhotoActivity.this);
        mThreadFlag = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(PhotoActivity.this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every pick is dropped when the screen leaves view, so returning starts with no
        // selection.
        cleanSelectNumber();
        // The count and the shown picks follow the cleared numbers
        mTextCount = 0;
        mTextViewCount.setText(getSelectString(mTextCount));
        mAllPhotoAdapter.updateData(UtilData.mAllPhotoList);
        if (mFolderPhotoAdapter != null) {
            mFolderPhotoAdapter.updateData(UtilData.mAllPhotoList, mFolderPhotoPath);
        }
        mThreadFlag = false;
    }

    private ArrayList<FolderListModel> getFolderList(){
        ArrayList<FolderListModel> folderList = new ArrayList<>();
        List<String> listDir = new ArrayList<>();
        FolderListModel folderListModel;
        String sdDir = Tools.getRootDir(mContext);
        // One entry is produced per distinct parent directory, in order of its first photo; later
        // photos in a known directory are skipped.
        for (int i = 0; i < UtilData.mAllPhotoList.size() && mThreadFlag; i++) {
            folderListModel = new FolderListModel();
            folderListModel.path = UtilData.mAllPhotoList.get(i).path;
            File file = new File(folderListModel.path);
            String parentPath = file.getParent();
            // For the root directory the count covers only listed photos lying directly in it.
            if (parentPath.equals(sdDir)){
                // Photos lying directly in the root directory are grouped as "other"
                folderListModel.dir = parentPath;
                if (listDir.contains(folderListModel.dir)){
                    continue;
                }else {
                    listDir.add(folderListModel.dir);
                    int photoCount = 0;
                    for (int j = 0; j < UtilData.mAllPhotoList.size(); j++) {
                        File parentFile = new File(UtilData.mAllPhotoList.get(j).path);
                        if (parentFile.getParent().equals(sdDir)){
                            photoCount++;
                        }
                    }
                    folderListModel.count = photoCount;
                    folderListModel.name = this.getString(R.string.text_other);
                    folderListModel.checkcount = getCheckCount(UtilData.mAllPhotoList, folderListModel.dir);
                }
            }else {
                File dir = file.getParentFile();
                if (dir == null){
                    continue;
                }
                folderListModel.dir = dir.getAbsolutePath();
                if (listDir.contains(folderListModel.dir)){
                    continue;
                }else {
                    listDir.add(folderListModel.dir);
                    folderListModel.name = dir.getName();
                    // A directory that cannot be listed stays in listDir, so it is skipped for
                    // good and gets no entry.
                    if (dir.list() == null) continue;
                    // Other folders count every file on disk ending in .jpg, .jpeg, .png or .bmp
                    // in any letter case, listed or not.
                    folderListModel.count = dir.list((d, name) -> name.toUpperCase().endsWith(".JPG")
                            || name.toUpperCase().endsWith(".JPEG")
                            ||name.toUpperCase().endsWith(".PNG")
                            ||name.toUpperCase().endsWith(".BMP")).length;
                    folderListModel.checkcount = getCheckCount(UtilData.mAllPhotoList, folderListModel.dir);
                }
            }
            folderList.add(folderListModel);
        }
        return folderList;
    }

    /**
     * Counts picked photos (number not 0) whose parent directory's absolute path equals dir; both
     * branches make that same comparison.
     */
    private int getCheckCount(ArrayList<AllPhotoModel> list, String dir){
        int checkCount = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).number != 0){
                if (dir.equals(Tools.getRootDir(mContext))){
                    String path = list.get(i).path;
                    File file = new File(path);
                    File dirFile = file.getParentFile();
                    if (!dirFile.getAbsolutePath().equals(dir)){
                        continue;
                    }
                }else {
                    if (!new File(list.get(i).path).getParentFile().getAbsolutePath().equals(dir)){
                        continue;
                    }
                }
                checkCount = checkCount + 1;
            }
        }
        return checkCount;
    }

    private void copyPhoto(){
        // Both directories are emptied first so no image or video from an earlier run mixes into
        // this one.
        File previewFile = mContext.getExternalFilesDir("/gifmaketool/preview");
        File stickerFile = mContext.getExternalFilesDir("/gifmaketool/sticker");
        Tools.deleteAllFilesOfDir(previewFile);
        Tools.deleteAllFilesOfDir(stickerFile);
        if (!previewFile.exists()) {
            previewFile.mkdir();
        }
        for (int i = 0; i < UtilData.mAllPhotoList.size(); i++) {
            String path = UtilData.mAllPhotoList.get(i).path;
            int number = UtilData.mAllPhotoList.get(i).number;
            // Only picked photos whose file still exists are written; mSelectCount counts them.
            if (Tools.isExists(path) && number != 0) {
                String name = UtilData.mAllPhotoList.get(i).name;
                int orientation = UtilData.mAllPhotoList.get(i).orientation;
                // Named in pick order: the photo picked first (number 1) becomes image0.jpg
                String imageName = String.format("/image%d.jpg", number - 1);
                String imagePath = previewFile.getAbsolutePath() + imageName;
                // Unrotated JPEG files are copied byte for byte; anything else is decoded, turned
                // by its orientation in degrees when that is not 0, and saved through
                // Tools.saveBitmap.
                if ((name.toUpperCase().endsWith(".JPG") || name.toUpperCase().endsWith(".JPEG")) && orientation == 0) {
                    Tools.copyFile(path,imagePath);
                } else {
                    Bitmap oldBitmap = BitmapFactory.decodeFile(path);
                    Bitmap newBitmap = oldBitmap;
                    if (orientation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(orientation);
                        newBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, oldBitmap.getWidth(), oldBitmap.getHeight(), matrix, true);
                    }
                    Tools.saveBitmap(newBitmap,imagePath);
                }
                mSelectCount++;
            }
        }
        if (mSelectCount > 0) {
            String videoRootPath = stickerFile.getAbsolutePath() + "/";
            // The video goes into the sticker directory and is named by the current time in
            // milliseconds.
            mCurrentVideoPath = videoRootPath + System.currentTimeMillis() + ".mp4";
            // ffmpeg reads image0.jpg, image1.jpg, and so on as a sequence and stops at the first
            // missing number, which is why picks are kept numbered without gaps.
            String sourcePath = previewFile.getAbsolutePath() + "/image%d.jpg";
            String[] cmdPhotoToVideo = photoToVideo(sourcePath,mCurrentVideoPath);
            FFmpegKit.execute(cmdPhotoToVideo, new FFmpegKit.KitInterface() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onEnd(int state) {
                    // Exit state 0 means the video was built; any other state only closes the
                    // dialog.
                    mHandler.obtainMessage(state == 0 ? MSG_COPY_PHOTO : MSG_CLOSE_DIALOG).sendToTarget();
                }
            });
        }else {
            // With no picks there is nothing to encode, so the dialog is just closed.
            mHandler.obtainMessage(MSG_CLOSE_DIALOG).sendToTarget();
        }
    }

    // Builds an ffmpeg command turning the numbered images into a video at one frame per second
    private String[] photoToVideo(String path,String dest){
        // "-r 1" before the input shows each image for one second, so n images make a video of
        // about n seconds; "-y" overwrites an existing output file.
        return new String[]{"ffmpeg", "-r", "1", "-i", path, "-y", dest};
    }

    private static class PhotoCopyThread extends Thread{
        private WeakReference<PhotoActivity> mWeakReference;

        public PhotoCopyThread(PhotoActivity photoActivity){
            this.mWeakReference = new WeakReference<>(photoActivity);
        }

        @Override
        public void run() {
            // copyPhoto runs here off the main thread, and its results come back through the
            // activity's handler.
            mWeakReference.get().copyPhoto();
        }
    }

    private static class CustomHandler extends Handler {

        private WeakReference<PhotoActivity> mWeakReference;

        public CustomHandler(PhotoActivity photoActivity){
            this.mWeakReference = new WeakReference<>(photoActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PhotoActivity photoActivity = mWeakReference.get();
            // Each case runs on the main thread, so it may update views and start an activity.
            switch (msg.what){
                case MSG_GET_ALLPHOTO:
                    if (photoActivity.mProgressDialog != null) {
                        photoActivity.mProgressDialog.dismiss();
                    }
                    photoActivity.mAllPhotoAdapter.updateData(UtilData.mAllPhotoList);
                    break;
                case MSG_CLOSE_DIALOG:
                    // Closes the extraction dialog when ffmpeg failed or nothing was picked.
                    photoActivity.mProgressDialog.dismiss();
                    break;
                case MSG_COPY_PHOTO:
                    photoActivity.mProgressDialog.dismiss();
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(photoActivity.mCurrentVideoPath);
                    // The duration metadata is in milliseconds; integer division gives whole
                    // seconds, e.g. 5000 for five images becomes 5.
                    int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The activity opened next reads the video built in the sticker directory.
                    photoActivity.startToPhotoEdit(duration);
                    break;
                default:
                    break;
            }
        }
    }
}
