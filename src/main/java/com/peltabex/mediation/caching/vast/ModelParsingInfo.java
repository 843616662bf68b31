package com.peltabex.mediation.caching.vast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One VAST tag to parse (its XML or the URL serving it) and what the cacheable object made from it
 * carries.
 */
public class ModelParsingInfo {
    @NonNull
    public final String xmlOrUrl;
    public final boolean shouldValidateSchema;
    /**
     * Connect and read timeout in milliseconds for wrapped tags and the HEAD request.
     */
    public final int processingTimeout;
    public final int providerId;
    @NonNull
    public final String serveId;
    @Nullable
    public final Integer campaignId;
    /**
     * Milliseconds the ad stays valid after parsing.
     */
    public final long ttl;

    public ModelParsingInfo(@NonNull String xmlOrUrl, boolean shouldValidateSchema, int processingTimeout,
                            int providerId, @NonNull String serveId, @Nullable Integer campaignId, long ttl) {
        this.xmlOrUrl = xmlOrUrl;
        this.shouldValidateSchema = shouldValidateSchema;
        this.processingTimeout = processingTimeout;
        this.providerId = providerId;
        this.serveId = serveId;
        this.campaignId = campaignId;
        this.ttl = ttl;
    }
}
