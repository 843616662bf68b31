/*
 * Answers device values by key for the marketing action context: four fixed keys, each read fresh
 * on every call from the display metrics or the Build constants.
 */
package com.peltabex.android.analytics.internal.dispatcher.schema;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Device values by key. Screen sizes are in pixels.
 */
public class Schema {
    /**
     * Unmodifiable, so callers of availableKeys cannot add keys that the switch below does not
     * answer.
     */
    private static final List<String> KEYS = Collections.unmodifiableList(
            Arrays.asList("screen.width", "screen.height", "os.version", "device.model"));

    private final Context mContext;

    public Schema(Context context) {
        mContext = context;
    }

    public List<String> availableKeys() {
        return KEYS;
    }

    /**
     * @return the value, or null for a key not offered.
     */
    public Object getValueFor(String key) {
        // Fetched before the switch on every call, even for the two keys that do not use it.
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        switch (key) {
            case "screen.width":
                // Width and height come back boxed as Integer; the version and model come back as
                // String.
                return metrics.widthPixels;
            case "screen.height":
                return metrics.heightPixels;
            case "os.version":
                return Build.VERSION.RELEASE;
            case "device.model":
                return Build.MODEL;
            default:
                return null;
        }
    }
}
