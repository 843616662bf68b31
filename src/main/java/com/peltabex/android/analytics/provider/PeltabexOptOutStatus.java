/*
 * Stores one boolean opt-out flag in its own private SharedPreferences file, read synchronously
 * and written with apply.
 */
package com.peltabex.android.analytics.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltabex.android.PeltabexContext;

/**
 * Whether the user opted out of analytics; false until set.
 */
public final class PeltabexOptOutStatus {
    private static final String PREFS = "com.peltabex.analytics";
    private static final String KEY = "opt_out";

    private PeltabexOptOutStatus() {
    }

    public static boolean get(PeltabexContext peltabex) {
        return prefs(peltabex).getBoolean(KEY, false);
    }

    public static void set(PeltabexContext peltabex, boolean optOut) {
        // apply writes to disk asynchronously, but later get calls in the same process see the new
        // value at once.
        prefs(peltabex).edit().putBoolean(KEY, optOut).apply();
    }

    private static SharedPreferences prefs(PeltabexContext peltabex) {
        return peltabex.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
