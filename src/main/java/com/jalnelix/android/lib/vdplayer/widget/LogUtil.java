package com.jalnelix.android.lib.vdplayer.widget;

import android.util.Log;

/**
 * Writes the library's messages to android.util.Log, under TAG unless a tag is given.
 */
public class LogUtil {

    private static final String TAG = "VDPlayer";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }
}
