package com.peltabex.mediation.caching;

/**
 * Settings of the video ad cache; the defaults apply until the server sends its own.
 */
public class VastCacheConfig {
    public long cacheSizeBytes = 100L * 1024 * 1024;
    /**
     * Share of cacheSizeBytes above which cleanup deletes files.
     */
    public float highDiskPressureThreshold = 0.8f;
    /**
     * How long a cached file stays valid, in milliseconds.
     */
    public int ttl = 24 * 60 * 60 * 1000;
    public int numCacheOnWifi = 3;
    public int numCacheOnCell = 1;
}
