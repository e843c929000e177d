package com.bravalio.platform.android.utils;

import android.util.Log;

import com.bravalio.platform.android.Constant;

public class XinydUtils {
    private static final String TAG = "bravalio";

    public static void logD(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * ui units are dp: they are scaled by the display density.
     */
    public static int ui2px(int ui) {
        return Math.round(ui * Constant.activity.getResources().getDisplayMetrics().density);
    }
}
