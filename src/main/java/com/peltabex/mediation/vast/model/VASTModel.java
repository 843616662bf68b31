package com.peltabex.mediation.vast.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * The InLine ad of a processed VAST tag (after its wrappers): its media files and the one picked.
 */
public class VASTModel {
    @NonNull
    private final List<VASTMediaFile> mMediaFiles;
    @NonNull
    private final VASTMediaFile mPickedMediaFile;
    @Nullable
    private final String mDuration;

    public VASTModel(@NonNull List<VASTMediaFile> mediaFiles, @NonNull VASTMediaFile pickedMediaFile,
                     @Nullable String duration) {
        mMediaFiles = mediaFiles;
        mPickedMediaFile = pickedMediaFile;
        mDuration = duration;
    }

    @NonNull
    public List<VASTMediaFile> getMediaFiles() {
        return mMediaFiles;
    }

    @NonNull
    public VASTMediaFile getPickedMediaFile() {
        return mPickedMediaFile;
    }

    /**
     * The Linear's Duration as written (HH:MM:SS or HH:MM:SS.mmm).
     */
    @Nullable
    public String getDuration() {
        return mDuration;
    }
}
