/*
 * Immutable record of one download attempt: when it happened, how long it took, the file size and
 * an error code. NONE is a shared instance with zero timestamp, duration and size.
 */
package com.peltabex.android.marketing.internal.cache;

import android.support.annotation.Nullable;

public class CacheResult {
    public static final CacheResult NONE = new CacheResult(0L, 0L, 0F, 900);
    @Nullable
    public final Long downloadTimestamp;
    public final long downloadDuration;
    public final float fileSize;
    public final int errorCode;

    public CacheResult(@Nullable Long downloadTimestamp, long downloadDuration, float fileSize, int errorCode) {
        this.downloadTimestamp = downloadTimestamp;
        this.downloadDuration = downloadDuration;
        this.fileSize = fileSize;
        this.errorCode = errorCode;
    }
}
