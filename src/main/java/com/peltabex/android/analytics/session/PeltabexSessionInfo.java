/*
 * Counts sessions in a private preferences file. start, which Peltabex.getCore runs once for each
 * new core, increments the stored number and records the start second; getLatest reads both values
 * back without changing them.
 */
package com.peltabex.android.analytics.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltabex.android.PeltabexContext;

/**
 * The latest session: its number (1 for the first session ever) and its start in seconds since
 * the epoch.
 */
public class PeltabexSessionInfo {
    private static final String PREFS = "com.peltabex.session";
    private static final String KEY_NUMBER = "session_num";
    private static final String KEY_START = "session_start";

    public final int sessionNumber;
    public final long startTimestamp;

    private PeltabexSessionInfo(int sessionNumber, long startTimestamp) {
        this.sessionNumber = sessionNumber;
        this.startTimestamp = startTimestamp;
    }

    /**
     * Starts a new session, numbered one past the latest.
     */
    public static PeltabexSessionInfo start(PeltabexContext peltabex) {
        SharedPreferences prefs = prefs(peltabex);
        // With nothing stored the count reads 0, so the first session is 1; after session 4 the
        // next is 5.
        PeltabexSessionInfo session = new PeltabexSessionInfo(prefs.getInt(KEY_NUMBER, 0) + 1,
                System.currentTimeMillis() / 1000L);
        // Both keys go into one edit, so they are committed together.
        prefs.edit().putInt(KEY_NUMBER, session.sessionNumber).putLong(KEY_START, session.startTimestamp).apply();
        return session;
    }

    public static PeltabexSessionInfo getLatest(PeltabexContext peltabex) {
        SharedPreferences prefs = prefs(peltabex);
        // Before any start this gives number 0 and timestamp 0.
        return new PeltabexSessionInfo(prefs.getInt(KEY_NUMBER, 0), prefs.getLong(KEY_START, 0L));
    }

    private static SharedPreferences prefs(PeltabexContext peltabex) {
        return peltabex.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
