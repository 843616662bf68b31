/*
 * Instance logger that forwards each level, from verbose to error, straight to Android's Log with
 * the given tag and message.
 */
package com.peltabex.android.logger;

import android.util.Log;

public class PeltabexLogger {
    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
