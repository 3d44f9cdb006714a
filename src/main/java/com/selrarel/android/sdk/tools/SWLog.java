/*
 * Wraps android.util.Log so every message goes out under one tag. A message is printed only when
 * its category flag and SWSdk.DEBUG are both true; otherwise the call does nothing. Benchmark and
 * web-service call and result messages reuse the debug, info and verbose levels under their own
 * flags.
 */
package com.selrarel.android.sdk.tools;

import android.support.annotation.NonNull;
import android.util.Log;

import com.selrarel.android.sdk.core.SWSdk;

/**
 * SWLog.java
 * Handle the logging actions (DEBUG, RELEASE, ...).
 */
public class SWLog {

    public static final String TAG = "selrarel_sdk_log";
    public static final boolean LOG_DEBUG = true;
    /**
     * While this is false, e() prints nothing, even when SWSdk.DEBUG is on.
     */
    public static final boolean LOG_ERROR = false; // dont set true
    public static final boolean LOG_VERBOSE = true;
    public static final boolean LOG_WARNING = true;
    public static final boolean LOG_INFO = true;
    public static final boolean LOG_WTF = true;

    public static final boolean LOG_BENCH = true;
    public static final boolean LOG_WS_CALL = true;
    public static final boolean LOG_WS_RESULT = true;

    public static void d(@NonNull final String text) {
        if (LOG_DEBUG && SWSdk.DEBUG) { Log.d(TAG, text); }
    }

    public static void w(@NonNull final String text) {
        if (LOG_WARNING && SWSdk.DEBUG) { Log.w(TAG, text); }
    }

    public static void i(@NonNull final String text) {
        if (LOG_INFO && SWSdk.DEBUG) { Log.i(TAG, text); }

    }

    public static void e(@NonNull final String text) {

        if (LOG_ERROR && SWSdk.DEBUG) { Log.e(TAG, text); }

    }

    public static void v(@NonNull final String text) {
        if (LOG_VERBOSE && SWSdk.DEBUG) { Log.v(TAG, text); }
    }

    public static void wtf(@NonNull final String text) {
        if (LOG_WTF && SWSdk.DEBUG) { Log.wtf(TAG, text); }
    }

    /**
     * Benchmark timings go out at debug level but are switched by LOG_BENCH rather than LOG_DEBUG.
     */
    public static void bench(@NonNull final String text) {
        if (LOG_BENCH && SWSdk.DEBUG) { Log.d(TAG, text); }
    }

    /**
     * Web-service calls log at info level and their results at verbose level in wsr(), so each can
     * be filtered by level.
     */
    public static void ws(@NonNull final String text) {
        if (LOG_WS_CALL && SWSdk.DEBUG) { Log.i(TAG, text); }
    }

    public static void wsr(@NonNull final String text) {
        if (LOG_WS_RESULT && SWSdk.DEBUG) { Log.v(TAG, text); }
    }
}
