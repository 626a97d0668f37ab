/*
 * Thin wrappers over android.util.Log that prefix every tag with a fixed string, so one filter
 * catches all of the app's output. Verbose and debug calls log only while BuildConfig.DEBUG is
 * true, which it is here. Warning, error and wtf calls always log.
 */
package com.evmenia.tp08a53;

import android.util.Log;

public class Logs {
    private static final String TAG = "Kiro-";

    public static void v(String tag, String msg) {
        if (BuildConfig.DEBUG)
            Log.v(TAG + tag, msg);
    }

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG)
            Log.d(TAG + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(TAG + tag, msg);
    }

    public static void w(String tag, String msg, Exception e) {
        Log.w(TAG + tag, msg, e);
    }

    public static void w(String tag, String msg, Throwable e) {
        Log.w(TAG + tag, msg, e);
    }

    public static void e(String tag, String msg) {
        Log.e(TAG + tag, msg);
    }

    public static void e(String tag, String msg, Exception e) {
        Log.e(TAG + tag, msg, e);
    }

    public static void wtf(String tag, String msg) {
        Log.wtf(TAG + tag, msg);
    }
}
