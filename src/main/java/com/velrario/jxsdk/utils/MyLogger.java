/*
 * Static wrappers around android.util.Log that pass a message on only when the shared LOG_LEVEL is
 * greater than the call's own level constant. The one-argument overloads log under the fixed TAG,
 * and setLogLevel changes LOG_LEVEL for every caller in the process.
 */
package com.velrario.jxsdk.utils;

import android.util.Log;

public class MyLogger {
    private static final String TAG = "VelraRioLibMaster";
    public static int ERROR = 1;
    public static int WARN = 2;
    public static int INFO = 3;
    public static int DEBUG = 4;
    public static int VERBOS = 5;
    /**
     * Starts at VERBOS (5), so under the strict comparisons below e, w, i and d pass their
     * messages through until setLogLevel lowers it.
     */
    private static int LOG_LEVEL = VERBOS;

    public static void e(String tag, String msg) {
        if (LOG_LEVEL > ERROR) {
            Log.e(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (LOG_LEVEL > WARN) {
            Log.w(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LOG_LEVEL > INFO) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (LOG_LEVEL > DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (LOG_LEVEL > VERBOS) {
            Log.v(tag, msg);
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

    /**
     * Any int is stored as given; a value of 1 or below silences every method.
     */
    public static void setLogLevel(int logLevel) {
        LOG_LEVEL = logLevel;
    }
}
