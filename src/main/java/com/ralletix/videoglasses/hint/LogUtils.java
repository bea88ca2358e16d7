/*
 * Each method forwards to the matching android.util.Log level (info, debug, error, verbose) with
 * no level filtering.
 */
package com.ralletix.videoglasses.hint;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; the one-argument forms log under a fixed tag.
 */
public class LogUtils {
    /**
     * Shared by i(msg) and e(msg), so their lines carry no caller tag.
     */
    private static final String TAG = "LogUtils";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
