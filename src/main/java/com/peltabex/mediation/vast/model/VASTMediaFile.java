package com.peltabex.mediation.vast.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A Linear creative's MediaFile: its URL and the attributes the picker weighs.
 */
public class VASTMediaFile {
    @NonNull
    public final String url;
    @NonNull
    public final String type;
    public final int width;
    public final int height;
    /**
     * In kbit/s; null when the tag gives none.
     */
    @Nullable
    public final Integer bitrate;

    public VASTMediaFile(@NonNull String url, @NonNull String type, int width, int height, @Nullable Integer bitrate) {
        this.url = url;
        this.type = type;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }
}
