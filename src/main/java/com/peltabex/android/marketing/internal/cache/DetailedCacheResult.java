/*
 * Pairs a CacheResult with the URL it came from and two optional paths; every field is final and
 * set once in the constructor.
 */
package com.peltabex.android.marketing.internal.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class DetailedCacheResult {

    @NonNull
    public final CacheResult result;
    @NonNull
    public final String originalUrl;
    @Nullable
    public final String usfUrlPath;
    @Nullable
    public final String localUrl;

    /**
     * Only the annotations state the null rules; nothing here rejects a null result or
     * originalUrl.
     */
    public DetailedCacheResult(@NonNull CacheResult result, @NonNull String originalUrl, String usfUrlPath, String localUrl) {
        this.result = result;
        this.originalUrl = originalUrl;
        this.usfUrlPath = usfUrlPath;
        this.localUrl = localUrl;
    }
}
