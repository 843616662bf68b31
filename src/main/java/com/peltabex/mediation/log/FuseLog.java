/*
 * Static wrappers that pass each tag and message straight to the matching android.util.Log level;
 * the three-argument w also logs the Throwable's stack trace.
 */
package com.peltabex.mediation.log;

import android.util.Log;

/**
 * The mediation SDK's logger; writes to the Android log.
 */
public final class FuseLog {
    private FuseLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }
}
