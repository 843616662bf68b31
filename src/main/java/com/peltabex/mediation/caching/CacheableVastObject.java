package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A video ad ready to be cached: the picked media file of a VAST tag, with the size and status its
 * HEAD request gave.
 */
public class CacheableVastObject {
    public final int providerId;
    @NonNull
    public final String serveId;
    @Nullable
    public final Integer campaignId;
    @NonNull
    public final URL videoUrl;
    /**
     * Name of the cached file: the hex SHA-1 of the video URL, so it holds no path separator.
     */
    @NonNull
    public final String filename;
    public final int fileSize;
    public final int headRequestStatusCode;
    /**
     * Milliseconds the ad stays valid, and the wall-clock time (ms) it expires at.
     */
    public final long ttl;
    public final long expiryTime;

    public CacheableVastObject(int providerId, @NonNull String serveId, @Nullable Integer campaignId,
                               @NonNull URL videoUrl, int fileSize, int headRequestStatusCode, long ttl,
                               long expiryTime) {
        this.providerId = providerId;
        this.serveId = serveId;
        this.campaignId = campaignId;
        this.videoUrl = videoUrl;
        this.filename = sha1Hex(videoUrl.toString());
        this.fileSize = fileSize;
        this.headRequestStatusCode = headRequestStatusCode;
        this.ttl = ttl;
        this.expiryTime = expiryTime;
    }

    private static String sha1Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same cached file: same name and size, whatever the provider.
     */
    public boolean isSameFile(@Nullable CacheableVastObject other) {
        return other != null && fileSize == other.fileSize && filename.equals(other.filename);
    }

    /**
     * A duplicate is the same file for the same provider; serve ids and expiry don't count.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof CacheableVastObject && providerId == ((CacheableVastObject) o).providerId
                && isSameFile((CacheableVastObject) o);
    }

    @Override
    public int hashCode() {
        return (providerId * 31 + filename.hashCode()) * 31 + fileSize;
    }

    @Override
    public String toString() {
        return "CacheableVastObject{providerId=" + providerId + ", serveId='" + serveId + "', videoUrl=" + videoUrl
                + ", filename='" + filename + "', fileSize=" + fileSize + ", expiryTime=" + expiryTime + "}";
    }
}
