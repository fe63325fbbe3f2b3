package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics SDK the screens report to, which no registry serves. Analytics is
 * not rebuilt: both calls do nothing.
 */
public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
