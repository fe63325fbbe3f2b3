/*
 * Displays the GIFs held in the shared list UtilData.mAllGifList in two tabs: a three-column grid
 * of every GIF, and a folder list that opens one folder's GIFs as a grid inside the same
 * RecyclerView. A searching dialog is shown until an update broadcast arrives. The receiver then
 * posts a message, and the handler dismisses the dialog and refreshes the all-GIF grid.
 * mTabFolderGif records whether the folder tab shows a folder's grid or the list. Back, from
 * either the button or the key, returns from that grid to the list and otherwise finishes the
 * activity.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.subaili.gifmaketool.R;
import com.android.subaili.gifmaketool.adapter.AllGifAdapter;
import com.android.subaili.gifmaketool.adapter.FolderListAdapter;
import com.android.subaili.gifmaketool.model.FolderListModel;
import com.android.subaili.gifmaketool.utils.Tools;
import com.android.subaili.gifmaketool.utils.UtilData;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GifActivity extends AppCompatActivity {

    /**
     * Tags for the two tabs; the tab change listener compares the selected tag against these to
     * decide what to refresh.
     */
    private static final String TAB_LABEL1_ID = "ALL_GIF";
    private static final String TAB_LABEL2_ID = "FOLDER_GIF";
    /**
     * Assigned straight to the tab layout params, so the value is in pixels.
     */
    private static final int TAB_LABEL_HEIGHT = 120;
    private static final int TAB_LABEL_TEXTSIZE = 18;
    /**
     * Message code posted by the broadcast receiver and handled by CustomHandler to refresh the
     * all-GIF grid.
     */
    private static final int MSG_GET_ALLGIF = 256;

    private TabHost mTabHost;
    private RecyclerView mRecyclerFolderGif;
    /**
     * Rebuilt by getFolderList each time the folder tab is selected; click positions from the
     * folder adapter index into it.
     */
    private ArrayList<FolderListModel> mFolderListModel = new ArrayList<>();//文件夹列表数据
    /**
     * Grid used while a folder's GIFs are shown; it and mLinearLayoutManager take turns on
     * mRecyclerFolderGif.
     */
    private GridLayoutManager mFolderGiflayoutManage;
    private LinearLayoutManager mLinearLayoutManager;//文件夹列表布局
    private AllGifAdapter mAllGifAdapter;//全部GIF适配器
    /**
     * Null until the first folder click, which is why every refresh of it is guarded.
     */
    private AllGifAdapter mFolderGifAdapter;//文件夹中GIF适配器
    private FolderListAdapter mFolderListAdapter;
    private ProgressDialog mProgressDialog;

    /**
     * Set in onCreate and onResume and cleared in onStop; the loops in updateTab and getFolderList
     * stop early once it is false.
     */
    private boolean mThreadFlag;
    /**
     * True while mRecyclerFolderGif shows a folder's grid rather than the folder list; both back
     * paths read it.
     */
    private boolean mTabFolderGif;
    private String mFolderGifPath;//文件夹中GIF项目的路径
    /**
     * Passed unchanged to every AllGifAdapter this screen creates.
     */
    private int mCurrentFunction;

    private Context mContext;
    private final CustomHandler mHandler = new CustomHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif);
        mContext = this;

        // Defaults to 1 when the caller supplies no "function" extra.
        mCurrentFunction = getIntent().getIntExtra("function", 1);

        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(v -> {
            // Only goes back to the folder list when the folder tab (index 1) is current and a
            // folder grid is open.
            if (mTabHost.getCurrentTab() == 1 && mTabFolderGif) {
                showFolderList();
            } else {
                finish();
            }
        });

        mTabFolderGif = false;
        mThreadFlag = true;

        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup();

        mTabHost.addTab(mTabHost.newTabSpec(TAB_LABEL1_ID)//第一个tabhost
                .setIndicator(getString(R.string.text_tab_all),//标签的文字
                        null)//标签的图片
                .setContent(R.id.tab1));
        mTabHost.addTab(mTabHost.newTabSpec(TAB_LABEL2_ID)//第二个tabhost
                .setIndicator(getString(R.string.text_tab_folder), null)
                .setContent(R.id.tab2));

        // Styles the tabs right away so the first tab starts highlighted.
        updateTab(mTabHost);

        //tab点击监听
        mTabHost.setOnTabChangedListener((String tabId) -> {
            if (tabId.equals(TAB_LABEL1_ID)) {
                // Selecting the all-GIF tab pushes the current shared list into the grid.
                mAllGifAdapter.updateData(UtilData.mAllGifList);
            }
            if (tabId.equals(TAB_LABEL2_ID)) {
                // Re-scans the shared list on every visit, so new GIFs and folders appear without
                // restarting the screen.
                mFolderListModel = getFolderList();
                mFolderListAdapter.updateData(mFolderListModel);

                // Also refreshes an open folder grid, filtered by the stored folder path.
                if (mFolderGifAdapter != null) {
                    mFolderGifAdapter.updateData(UtilData.mAllGifList, mFolderGifPath);
                }

            }
            // Reselects the tab and restyles the tabs so only the new current tab gets white text.
            mTabHost.setCurrentTabByTag(tabId);
            updateTab(mTabHost);
        });

        RecyclerView rv_allgif = findViewById(R.id.rv_allgif);
        mRecyclerFolderGif = findViewById(R.id.rv_foldergif);

        GridLayoutManager allGifLayoutManager = new GridLayoutManager(mContext, 3);
        mFolderGiflayoutManage = new GridLayoutManager(mContext, 3);

        rv_allgif.setLayoutManager(allGifLayoutManager);
        mAllGifAdapter = new AllGifAdapter(mContext, UtilData.mAllGifList, mCurrentFunction);
        rv_allgif.setAdapter(mAllGifAdapter);

        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerFolderGif.setLayoutManager(mLinearLayoutManager);
        mFolderListAdapter = new FolderListAdapter(mContext, mFolderListModel);
        mRecyclerFolderGif.setAdapter(mFolderListAdapter);//文件夹列表适配器

        // Refreshes the folder grid once scrolling stops; the listener stays attached after the
        // view switches back to the folder list.
        mRecyclerFolderGif.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //滑动停止后刷新文件夹中的GIF
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mFolderGifAdapter != null) {
                    mFolderGifAdapter.updateData(UtilData.mAllGifList, mFolderGifPath);
                }
            }
        });

        // A new folder adapter is built on each click and swapped in together with the grid layout
        // manager.
        mFolderListAdapter.setOnItemClickListener((int position) -> {
            mTabFolderGif = true;
            mFolderGifPath = mFolderListModel.get(position).dir;
            mRecyclerFolderGif.setLayoutManager(mFolderGiflayoutManage);
            mFolderGifAdapter = new AllGifAdapter(mContext, UtilData.mAllGifList, mFolderGifPath, mCurrentFunction);
            mRecyclerFolderGif.setAdapter(mFolderGifAdapter);
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.subaili.action.ALL_GIF_UPDATE");
        // Unregistered in onDestroy, so the receiver lives as long as the activity.
        registerReceiver(mReceiver, intentFilter);

        // When the shared list is not yet marked updated, the dialog blocks the screen until the
        // update broadcast is handled.
        if (!UtilData.UPDATE_GIF_FLAG) {
            showProgressDialog(getString(R.string.tip_search));
        }
    }

    /**
     * The dialog cannot be cancelled; it is closed only by the handler. The custom layout is set
     * after show() so it replaces the dialog's own content, and the message view is then looked up
     * inside it.
     */
    private void showProgressDialog(String msg) {
        mProgressDialog = new ProgressDialog(mContext, R.style.CustomDialog);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
        mProgressDialog.setContentView(R.layout.view_progress);
        TextView message = mProgressDialog.findViewById(R.id.tv_message);

        message.setText(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages so the handler does nothing after destruction.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mReceiver);
    }

    private void updateTab(TabHost tabHost) {
        // Each tab gets the same background, height and text size. Its text color then depends on
        // whether it is current.
        for (int i = 0; mThreadFlag && i < tabHost.getTabWidget().getChildCount(); i++) {
            View view = tabHost.getTabWidget().getChildAt(i);
            TextView tv = view.findViewById(android.R.id.title);
            //修改tab背景
            view.setBackgroundResource(R.drawable.tab_selector);
            //修改高度
            view.getLayoutParams().height = TAB_LABEL_HEIGHT;
            tv.setTextSize(TAB_LABEL_TEXTSIZE);
            if (tabHost.getCurrentTab() == i) {
                tv.setTextColor(Color.WHITE);
            } else {
                tv.setTextColor(Color.DKGRAY);
            }
        }
    }

    //显示文件夹列表
    private void showFolderList() {
        // Restores the list layout and adapter and shows the last built folder list without
        // re-scanning.
        mTabFolderGif = false;
        mRecyclerFolderGif.setLayoutManager(mLinearLayoutManager);
        mRecyclerFolderGif.setAdapter(mFolderListAdapter);
        mFolderListAdapter.updateData(mFolderListModel);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mTabFolderGif) {
                showFolderList();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Re-enables the loops that onStop stopped.
        mThreadFlag = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mThreadFlag = false;
    }

    //获取文件夹列表
    private ArrayList<FolderListModel> getFolderList() {
        ArrayList<FolderListModel> list = new ArrayList<>();
        List<String> dirList = new ArrayList<>();

        for (int i = 0; mThreadFlag && i < UtilData.mAllGifList.size(); i++) {
            FolderListModel folderListModel = new FolderListModel();
            folderListModel.path = UtilData.mAllGifList.get(i).path;

            File file = new File(folderListModel.path);
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                folderListModel.dir = parentFile.getAbsolutePath();
                // Linear lookup over the directories seen so far, so each directory is added once.
                if (!dirList.contains(folderListModel.dir)) {
                    dirList.add(folderListModel.dir);

                    String root_dir = Tools.getRootDir(mContext);

                    folderListModel.name = parentFile.getName();
                    // The directory returned by Tools.getRootDir is shown under the text_other
                    // label instead of its own name.
                    if (parentFile.getAbsolutePath().equals(root_dir)) {
                        folderListModel.name = getString(R.string.text_other);
                    }

                    String[] files = null;
                    // list() returns null for an unreadable or missing directory; files then stays
                    // null and the entry is dropped.
                    if (parentFile.list() != null) {
                        files = parentFile.list((file1, name) -> name.toUpperCase().endsWith(".GIF"));
                    }

                    if (files != null) {
                        folderListModel.count = files.length;
                        folderListModel.checkcount = 0;
                        list.add(folderListModel);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Holds the activity through a weak reference so queued messages do not keep it alive.
     */
    private static class CustomHandler extends Handler {
        private WeakReference<GifActivity> mWeakReference;

        public CustomHandler(GifActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GifActivity activity = mWeakReference.get();

            switch (msg.what) {
                case MSG_GET_ALLGIF: {
                    // The dialog is null when the screen opened with the list already updated and
                    // no dialog was shown.
                    if (activity.mProgressDialog != null) {
                        activity.mProgressDialog.dismiss();
                    }

                    activity.mAllGifAdapter.updateData(UtilData.mAllGifList);
                }
                break;
            }
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only this custom action is handled; the work is posted to the handler rather than
            // done in the receiver.
            if ("android.intent.subaili.action.ALL_GIF_UPDATE".equals(action)) {
                mHandler.obtainMessage(MSG_GET_ALLGIF).sendToTarget();
            }
        }
    };


}
