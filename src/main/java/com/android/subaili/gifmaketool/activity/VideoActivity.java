/*
 * Lets the user pick a video from the shared list in UtilData.mAllVideoList, shown either as one
 * three-column grid or grouped by folder on a second tab. A broadcast announcing that the list was
 * updated is turned into a handler message, which closes the search spinner and refreshes the
 * grid. The folder tab reuses one RecyclerView for two states: a linear list of folders, and after
 * a tap a grid of that folder's videos. mTabFolderVideo records which state is showing, and the
 * back arrow and Back key use it to step back to the folder list before finishing. mThreadFlag is
 * cleared in onStop and set while started, and it cuts short the folder scan and the tab styling
 * loops.
 */
package com.android.subaili.gifmaketool.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.subaili.gifmaketool.R;
import com.android.subaili.gifmaketool.adapter.AllVideoAdapter;
import com.android.subaili.gifmaketool.adapter.FolderListAdapter;
import com.android.subaili.gifmaketool.model.FolderListModel;
import com.android.subaili.gifmaketool.utils.Tools;
import com.android.subaili.gifmaketool.utils.UtilData;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择视频
 */

public class VideoActivity extends AppCompatActivity {
    private static final String TAG = "VideoActivity";

    /**
     * Tab tags, used both when adding the tabs and in the change listener to tell which tab was
     * chosen.
     */
    private static final String TAB_LABEL1_ID = "ALL_VIDEO";
    private static final String TAB_LABEL2_ID = "FOLDER_VIDEO";
    private TabHost mTabHost;
    /**
     * Shared by both folder-tab states; its layout manager and adapter are swapped instead of
     * using two views.
     */
    private RecyclerView mRecyclerFolderVideo;
    private Context mContext;
    /**
     * Kept so it can be reattached whenever a folder is tapped; mLinearLayoutManager serves the
     * folder list.
     */
    private GridLayoutManager mFolderVideolayoutManage;
    private AllVideoAdapter mAllVideoAdapter;
    /**
     * Null until a folder is first tapped; every refresh path checks for null before using it.
     */
    private AllVideoAdapter mFolderVideoAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private FolderListAdapter mFolderListAdapter;
    /**
     * Folders last built by getFolderList; a tapped position indexes into it, so it must match
     * what mFolderListAdapter shows.
     */
    private ArrayList<FolderListModel> mFolderListModel = new ArrayList<>();
    /**
     * Directory of the tapped folder, passed along with the whole shared list to the folder-video
     * adapter.
     */
    private String mFolderVideoPath;
    /**
     * True while the folder tab shows one folder's videos rather than the folder list.
     */
    private boolean mTabFolderVideo;
    private ProgressDialog mProgressDialog;
    /**
     * Cleared in onStop and set again in onResume; the loops in updateTab and getFolderList check
     * it on every pass and stop early once it is false.
     */
    private boolean mThreadFlag;

    /**
     * Applied as the layout-params height, which Android reads in pixels.
     */
    private static final int TAB_LABEL_HEIGHT = 120;
    private static final int TAB_LABEL_TEXTSIZE = 18;

    private static final int MSG_GET_ALLVIDEO = 256;

    /**
     * Created while the activity is built on the main thread, so its messages are handled there.
     */
    private final CustomHandler mHandler = new CustomHandler(this);

    /**
     * Holds the activity only weakly so a queued message does not keep a finished activity alive;
     * onDestroy also clears the queue.
     */
    private static class CustomHandler extends Handler {
        private WeakReference<VideoActivity> mWeakReference;

        public CustomHandler(VideoActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VideoActivity activity = mWeakReference.get();
            switch (msg.what) {
                case MSG_GET_ALLVIDEO: {
                    if (activity.mProgressDialog != null) {
                        activity.mProgressDialog.dismiss();
                    }
                    // Re-reads the shared list, so the grid shows whatever UtilData holds when the
                    // message is handled.
                    activity.mAllVideoAdapter.updateData(UtilData.mAllVideoList);
                } break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        Log.d(TAG, "onCreate...");
        mContext = this;

        // On the folder tab (index 1) with a folder open, returns to the folder list; in every
        // other case closes the screen.
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            if (mTabHost.getCurrentTab() == 1 && mTabFolderVideo) {
                showFolderList();
            } else {
                finish();
            }
        });

        // Start on the folder list, with the scan loops allowed to run.
        mTabFolderVideo = false;
        mThreadFlag = true;
        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabHost.addTab(mTabHost.newTabSpec(TAB_LABEL1_ID)
                .setIndicator(getString(R.string.text_tab_all), null)
                .setContent(R.id.tab1));

        mTabHost.addTab(mTabHost.newTabSpec(TAB_LABEL2_ID)
                .setIndicator(getString(R.string.text_tab_folder), null)
                .setContent(R.id.tab2));

        // Styles the indicators once now; the change listener restyles them on each switch so the
        // current tab's title turns white.
        updateTab(mTabHost);

        // Each switch reloads the chosen tab from the shared list: the all-videos grid directly,
        // the folder tab by rebuilding the folder list and, if a folder was opened before, its
        // video grid too.
        mTabHost.setOnTabChangedListener(tabId -> {
            if (tabId.equals(TAB_LABEL1_ID)) {
                mAllVideoAdapter.updateData(UtilData.mAllVideoList);
            }

            if (tabId.equals(TAB_LABEL2_ID)) {
                mFolderListModel = getFolderList();
                mFolderListAdapter.updateData(mFolderListModel);
                if (null != mFolderVideoAdapter) {
                    mFolderVideoAdapter.updateData(UtilData.mAllVideoList, mFolderVideoPath);
                }
            }

            mTabHost.setCurrentTabByTag(tabId);
            updateTab(mTabHost);
        });

        RecyclerView recyclerVideo = findViewById(R.id.rv_allvideo);
        mRecyclerFolderVideo = findViewById(R.id.rv_foldervideo);

        // Both grids use three columns.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
        mFolderVideolayoutManage = new GridLayoutManager(mContext, 3);
        recyclerVideo.setLayoutManager(layoutManager);

        mAllVideoAdapter = new AllVideoAdapter(mContext, UtilData.mAllVideoList, 2);
        recyclerVideo.setAdapter(mAllVideoAdapter);

        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerFolderVideo.setLayoutManager(mLinearLayoutManager);

        // The adapter starts on the same list object as mFolderListModel; later tab switches hand
        // it a freshly built list through updateData.
        mFolderListAdapter = new FolderListAdapter(mContext, mFolderListModel);
        mRecyclerFolderVideo.setAdapter(mFolderListAdapter);

        // When scrolling stops, the open folder's grid is refreshed from the shared list; before
        // any folder is opened there is nothing to refresh.
        mRecyclerFolderVideo.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE && null != mFolderVideoAdapter) {
                    mFolderVideoAdapter.updateData(UtilData.mAllVideoList, mFolderVideoPath);
                }
            }
        });

        // Tapping a folder switches the shared RecyclerView to the three-column grid with a new
        // adapter for that directory; showFolderList reverses this.
        mFolderListAdapter.setOnItemClickListener(position -> {
            mTabFolderVideo = true;
            mFolderVideoPath = mFolderListModel.get(position).dir;
            mRecyclerFolderVideo.setLayoutManager(mFolderVideolayoutManage);
            mFolderVideoAdapter = new AllVideoAdapter(mContext, UtilData.mAllVideoList, mFolderVideoPath, 2);
            mRecyclerFolderVideo.setAdapter(mFolderVideoAdapter);
        });

        // Registered for the whole life of the activity; onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.subaili.action.ALL_VIDEO_UPDATE");
        registerReceiver(mReceiver, intentFilter);

        // The spinner is shown only when UtilData.UPDATE_VIDEO_FLAG is false, and is dismissed by
        // the handler once the update broadcast arrives.
        if (!UtilData.UPDATE_VIDEO_FLAG) {
            showProgressDialog(getString(R.string.tip_search));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued messages are dropped first so none reaches the views of a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "action=" + action);
            if ("android.intent.subaili.action.ALL_VIDEO_UPDATE".equals(action)) {
                // Hands the work to the handler, which dismisses the spinner and refreshes the
                // grid.
                mHandler.obtainMessage(MSG_GET_ALLVIDEO).sendToTarget();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Session hooks of the analytics agent, paired with onPause.
        MobclickAgent.onResume(this);
        // Re-allows the loops that onStop cut short.
        mThreadFlag = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Not cancelable, so only the handler's dismiss closes it; the custom layout is set after
     * show() and tv_message is looked up in it.
     */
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
     * Gives every tab indicator the same background, height and text size, with a white title for
     * the current tab and dark grey for the rest.
     */
    private void updateTab(TabHost tabHost) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount() && mThreadFlag; i++) {
            View v = tabHost.getTabWidget().getChildAt(i);
            TextView tv = v.findViewById(android.R.id.title);
            v.setBackgroundResource(R.drawable.tab_selector);
            v.getLayoutParams().height = TAB_LABEL_HEIGHT;
            tv.setTextSize(TAB_LABEL_TEXTSIZE);
            if (tabHost.getCurrentTab() == i) {
                tv.setTextColor(Color.WHITE);
            } else {
                tv.setTextColor(Color.DKGRAY);
            }
        }
    }

    /**
     * Returns to the folder list with the linear manager, the folder adapter and the folders last
     * built; mFolderVideoAdapter and mFolderVideoPath stay until another folder is tapped.
     */
    private void showFolderList() {
        mTabFolderVideo = false;
        mRecyclerFolderVideo.setLayoutManager(mLinearLayoutManager);
        mRecyclerFolderVideo.setAdapter(mFolderListAdapter);
        mFolderListAdapter.updateData(mFolderListModel);
    }

    /**
     * Back never reaches the default handling: it either closes the open folder or finishes. Other
     * keys (volume and the like) go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mTabFolderVideo) {
                showFolderList();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mThreadFlag = false;
    }

    /**
     * Builds one entry per distinct parent directory of the listed videos, in order of first
     * appearance. Videos directly in Tools.getRootDir form one entry named text_other, counted
     * from the list; any other folder takes its own name and counts the .mp4 files on disk.
     * Example: /d/a.mp4, /d/b.MP4, /e/c.mp4 yield /d then /e, with /d counting every .mp4 in that
     * directory, listed or not. Each entry's path is the first video seen in it.
     */
    private ArrayList<FolderListModel> getFolderList() {
        ArrayList<FolderListModel> folderList = new ArrayList<>();
        List<String> tempFolder = new ArrayList<>();
        String rootDir = Tools.getRootDir(mContext);

        for (int i = 0; (i < UtilData.mAllVideoList.size()) && mThreadFlag; i++) {
            FolderListModel folderListModel = new FolderListModel();
            folderListModel.path = UtilData.mAllVideoList.get(i).path;
            File file = new File(folderListModel.path);
            String parentPath = file.getParent();

            if (parentPath.equals(rootDir)) {
                folderListModel.dir = parentPath;
                // tempFolder records each directory already handled, so later videos in the same
                // folder are skipped.
                if (tempFolder.contains(folderListModel.dir)) {
                    continue;
                }

                tempFolder.add(folderListModel.dir);
                int count = 0;
                // Counts across the whole shared list rather than reading the directory.
                for (int j = 0; j < UtilData.mAllVideoList.size(); j++) {
                    File tempFile = new File(UtilData.mAllVideoList.get(j).path);
                    if (tempFile.getParent().equals(rootDir)) {
                        count++;
                    }
                }
                folderListModel.count = count;
                folderListModel.name = getString(R.string.text_other);
                folderList.add(folderListModel);
            } else {
                File parentDir = file.getParentFile();
                if (parentDir == null) {
                    continue;
                }

                folderListModel.dir = parentDir.getAbsolutePath();
                if (tempFolder.contains(folderListModel.dir)) {
                    continue;
                }

                tempFolder.add(folderListModel.dir);
                folderListModel.name = parentDir.getName();
                // An unlistable directory is left out, but it is already in tempFolder, so later
                // videos there are skipped too.
                if (parentDir.list() == null) {
                    continue;
                }

                // Uppercasing makes .mp4, .Mp4 and .MP4 all match; other extensions are not
                // counted.
                folderListModel.count = parentDir.list((dir, filename) -> filename.toUpperCase().endsWith(".MP4")).length;
                folderList.add(folderListModel);
            }
        }
        return folderList;
    }
}
