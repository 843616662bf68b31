/*
 * Static wrapper that passes debug and error messages, with their tag, straight to Android's Log.
 */
package com.evtenia.speed;

import android.util.Log;

public class PZLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
