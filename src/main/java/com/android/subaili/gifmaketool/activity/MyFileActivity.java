/*
 * Shows three tabbed grids of GIFs, photos and videos, each adapter fed from a static list shared
 * through UtilData and filled outside this activity. When one of three update broadcasts arrives,
 * the receiver posts a matching message to the handler, which closes the search dialog and reloads
 * that adapter. Adapters also reload when their tab is selected and for all three lists on every
 * resume. mThreadFlag is true from onCreate or onResume until onStop, and updateTab restyles the
 * tab labels only while it is set.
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
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.subaili.gifmaketool.R;
import com.android.subaili.gifmaketool.adapter.AllGifAdapter;
import com.android.subaili.gifmaketool.adapter.AllPhotoAdapter;
import com.android.subaili.gifmaketool.adapter.AllVideoAdapter;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import static com.android.subaili.gifmaketool.utils.UtilData.UPDATE_GIF_FLAG;
import static com.android.subaili.gifmaketool.utils.UtilData.mAllGifList;
import static com.android.subaili.gifmaketool.utils.UtilData.mAllPhotoList;
import static com.android.subaili.gifmaketool.utils.UtilData.mAllVideoList;

public class MyFileActivity extends AppCompatActivity{

    private ProgressDialog mProgressDialog;
    private static final String TAB_LABEL1_ID = "ALL_GIF";
    private static final String TAB_LABEL2_ID = "ALL_PHOTO";
    private static final String TAB_LABEL3_ID = "ALL_VIDEO";
    /**
     * Applied directly to the indicator's layout params, so it is in pixels; the text size goes
     * through TextView.setTextSize(float), so it is in sp.
     */
    private static final int TAB_LABEL_HEIGHT = 120;
    private static final int TAB_LABEL_TEXTSIZE = 18;

    private AllGifAdapter mAllGifAdapter;
    private AllPhotoAdapter mAllPhotoAdapter;
    private AllVideoAdapter mAllVideoAdapter;

    /**
     * Message codes tell the handler which of the three shared lists changed; only the broadcast
     * receiver sends them.
     */
    private static final int MSG_GET_ALLGIF = 0x0100;
    private static final int MSG_GET_ALLPHOTO = 0x0200;
    private static final int MSG_GET_ALLVIDEO = 0x0300;

    private TabHost mTabHost;
    private Context mContext;

    private boolean mThreadFlag;

    private final CustomHandler mHandler = new CustomHandler(this);
    /**
     * Holds the activity through a WeakReference so a queued message does not keep a finished
     * activity reachable; onDestroy also empties the queue.
     */
    private static class CustomHandler extends Handler {
        private WeakReference<MyFileActivity> mWeakReference;
        public CustomHandler(MyFileActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyFileActivity activity = mWeakReference.get();
            switch (msg.what) {
                // Each case dismisses the dialog, if one was created, and then gives its adapter
                // the current contents of the shared list.
                case MSG_GET_ALLGIF:
                    if(activity.mProgressDialog != null) {activity.mProgressDialog.dismiss();}
                    activity.mAllGifAdapter.updateData(mAllGifList);
                    break;
                case MSG_GET_ALLPHOTO:
                    if(activity.mProgressDialog != null) {activity.mProgressDialog.dismiss();}
                    activity.mAllPhotoAdapter.updateData(mAllPhotoList);
                    break;
                case MSG_GET_ALLVIDEO:
                    if(activity.mProgressDialog != null) {activity.mProgressDialog.dismiss();}
                    activity.mAllVideoAdapter.updateData(mAllVideoList);
                default:
                    break;
            }
        }
    }

    /**
     * Maps each of the three update actions to its message code and ignores any other action; it
     * is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.subaili.action.ALL_GIF_UPDATE".equals(action)) {
                mHandler.obtainMessage(MSG_GET_ALLGIF).sendToTarget();
            } else if ("android.intent.subaili.action.ALL_PHOTO_UPDATE".equals(action)) {
                mHandler.obtainMessage(MSG_GET_ALLPHOTO).sendToTarget();
            } else if ("android.intent.subaili.action.ALL_VIDEO_UPDATE".equals(action)) {
                mHandler.obtainMessage(MSG_GET_ALLVIDEO).sendToTarget();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myfile);

        mContext = MyFileActivity.this;
        findViewById(R.id.iv_back).setOnClickListener((v)->{
            finish();
        });

        // Set before the first updateTab call, because updateTab returns without styling anything
        // while the flag is false.
        mThreadFlag = true;

        // A TabHost found with findViewById needs setup() before addTab. Tabs get indexes in the
        // order they are added: GIF 0, photo 1, video 2. updateTab compares these indexes with
        // getCurrentTab.
        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabHost.addTab(mTabHost.newTabSpec(TAB_LABEL1_ID)
                .setIndicator(getString(R.string.text_tab_gif),null)
                .setContent(R.id.tab1));

        mTabHost.addTab(mTabHost.newTabSpec(TAB_LABEL2_ID)
                .setIndicator(getString(R.string.text_tab_photo),null)
                .setContent(R.id.tab2));

        mTabHost.addTab(mTabHost.newTabSpec(TAB_LABEL3_ID)
                .setIndicator(getString(R.string.text_tab_video),null)
                .setContent(R.id.tab3));

        // The first tab added becomes current, so on first display the GIF label is white and the
        // other two are dark gray.
        updateTab(mTabHost);

        // Reloads only the adapter of the newly shown tab, so it reflects list changes made while
        // it was hidden, then restyles the labels for the new selection.
        mTabHost.setOnTabChangedListener((tabId) -> {
            switch (tabId) {
                case TAB_LABEL1_ID:
                    mAllGifAdapter.updateData(mAllGifList);
                    break;
                case TAB_LABEL2_ID:
                    mAllPhotoAdapter.updateData(mAllPhotoList);
                    break;
                case TAB_LABEL3_ID:
                    mAllVideoAdapter.updateData(mAllVideoList);
                    break;
                default:
                    break;
            }
            mTabHost.setCurrentTabByTag(tabId);
            updateTab(mTabHost);
        });

        RecyclerView RV_AllGif = findViewById(R.id.rv_allgif);
        RecyclerView RV_AllPhoto = findViewById(R.id.rv_allphoto);
        RecyclerView RV_AllVideo = findViewById(R.id.rv_allvideo);

        // Span counts: three columns for GIFs and videos, four for photos.
        GridLayoutManager manager_AllGif = new GridLayoutManager(mContext,3);
        GridLayoutManager manager_AllPhoto = new GridLayoutManager(mContext,4);
        GridLayoutManager manager_AllVideo = new GridLayoutManager(mContext,3);

        RV_AllGif.setLayoutManager(manager_AllGif);
        RV_AllPhoto.setLayoutManager(manager_AllPhoto);
        RV_AllVideo.setLayoutManager(manager_AllVideo);

        mAllGifAdapter = new AllGifAdapter(mContext,mAllGifList,0);
        mAllPhotoAdapter = new AllPhotoAdapter(mContext,mAllPhotoList,0);
        mAllVideoAdapter = new AllVideoAdapter(mContext,mAllVideoList,0);

        RV_AllGif.setAdapter(mAllGifAdapter);
        RV_AllPhoto.setAdapter(mAllPhotoAdapter);
        RV_AllVideo.setAdapter(mAllVideoAdapter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.subaili.action.ALL_GIF_UPDATE");
        intentFilter.addAction("android.intent.subaili.action.ALL_PHOTO_UPDATE");
        intentFilter.addAction("android.intent.subaili.action.ALL_VIDEO_UPDATE");

        // Registered after the adapters exist, because every message the receiver triggers ends in
        // an adapter's updateData.
        registerReceiver(mReceiver, intentFilter);

        // The search dialog is shown only while UPDATE_GIF_FLAG is false. It cannot be cancelled,
        // so only an update message, or leaving the screen, closes it.
        if(!UPDATE_GIF_FLAG) {
            showProgressDialog(getString(R.string.tip_search));
        }

    }

    /**
     * Calls show() before setContentView, so the custom view_progress layout replaces the spinner
     * content. It then looks up tv_message inside that layout. Each call creates a new dialog and
     * overwrites the single mProgressDialog reference.
     */
    private void showProgressDialog(String message) {
        mProgressDialog = new ProgressDialog(mContext, R.style.CustomDialog);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
        mProgressDialog.setContentView(R.layout.view_progress);
        TextView textView = mProgressDialog.findViewById(R.id.tv_message);
        textView.setText(message);
    }

    /**
     * Sets mThreadFlag again after onStop cleared it and reloads all three adapters, because the
     * shared lists may have changed while the screen was hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        mThreadFlag = true;
        mAllGifAdapter.updateData(mAllGifList);
        mAllPhotoAdapter.updateData(mAllPhotoList);
        mAllVideoAdapter.updateData(mAllVideoList);
    }

    /**
     * Pairs with the analytics onResume call so the session time covers only the foreground
     * period.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Drops pending messages so none reach the adapters after destroy, unregisters the receiver
     * registered in onCreate, and dismisses a dialog still on screen so its window is not left
     * open.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mReceiver);
        if(mProgressDialog != null) {mProgressDialog.dismiss();}
    }

    /**
     * For each tab indicator, it sets the selector background, the fixed height and the text size,
     * and colors the label by selection. For example, with the photo tab current (index 1), label
     * 1 is white and labels 0 and 2 are dark gray. If mThreadFlag is false it returns at once, and
     * no labels are styled.
     */
    private void updateTab(final TabHost tabHost) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            if(!mThreadFlag) {return;}

            View view = tabHost.getTabWidget().getChildAt(i);
            TextView tv = view.findViewById(android.R.id.title);
            view.setBackgroundResource(R.drawable.tab_selector);
            view.getLayoutParams().height = TAB_LABEL_HEIGHT;
            tv.setTextSize(TAB_LABEL_TEXTSIZE);
            if (tabHost.getCurrentTab() == i) {//选中
                tv.setTextColor(Color.WHITE);
            } else {
                tv.setTextColor(Color.DKGRAY);
            }
        }
    }

    /**
     * Clearing the flag makes updateTab skip restyling until onResume sets it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mThreadFlag = false;
    }
}
