/*
 * Immutable record of a failed adapter initialisation, built entirely in the constructor. The
 * constructor turns the key map into a JSON string and the throwable into one base64 text of its
 * description and stack trace, so every field is a plain value.
 */
package com.peltabex.mediation.ads.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class AdapterInitError {

    @NonNull
    private final String className;
    private final int adapterId;
    @Nullable
    private final String sdkVersion;
    //json string
    @NonNull
    private final String keys;
    @Nullable
    private final String stackTrace;
    private final long timestamp;


    public AdapterInitError(
            @NonNull final String className,
            final int adapterId,
            @Nullable final String sdkVersion,
            @Nullable final HashMap<String, String> keys,
            @Nullable final Throwable throwable) {
        // Seconds since the epoch: integer division drops the milliseconds, so 1500 ms becomes 1.
        this.timestamp = ((new Date()).getTime()) / 1000;
        this.className = className;
        this.adapterId = adapterId;
        this.sdkVersion = sdkVersion;
        // A null map is serialised as an empty JSON object, so getKeys has a string even when no
        // keys were given.
        this.keys = new JSONObject(keys == null ? new HashMap<String, String>() : keys).toString();

        if (throwable == null) {
            // An absent throwable is stored as an empty string, not null.
            this.stackTrace = "";
        } else {
            // 32000 is only the starting capacity; the byte stream grows if the trace is longer.
            final ByteArrayOutputStream out = new ByteArrayOutputStream(32000);
            // NO_WRAP keeps the encoded trace on a single line with no inserted line breaks.
            final Base64OutputStream b64 = new Base64OutputStream(out, android.util.Base64.NO_WRAP);
            final PrintStream printStream = new PrintStream(b64);
            try {
                printStream.println(throwable.toString());
                throwable.printStackTrace(printStream);
                // Closing (not flushing) makes the base64 stream encode its last partial block.
                printStream.close();
                this.stackTrace = out.toString();
            } finally {
                printStream.close();
            }
        }
    }

    @NonNull
    public String getClassName() {
        return className;
    }

    public int getAdapterId() {
        return adapterId;
    }

    @Nullable
    public String getSdkVersion() {
        return sdkVersion;
    }

    @NonNull
    public String getKeys() {
        return keys;
    }

    @Nullable
    public String getStackTrace() {
        return stackTrace;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
