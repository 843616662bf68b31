package com.peltabex.mediation.vast.processor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.vast.model.VASTMediaFile;

import java.util.List;

public interface VASTMediaPicker {
    /**
     * @return the media file to play, or null when none can be played
     */
    @Nullable
    VASTMediaFile pickVideo(@NonNull List<VASTMediaFile> mediaFiles);
}
