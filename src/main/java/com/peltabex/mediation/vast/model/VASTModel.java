package com.peltabex.mediation.vast.model;

import android.support.annotation.NonNull;

/**
 * The InLine ad of a processed VAST tag (after its wrappers): the media file picked to play.
 */
public class VASTModel {
    @NonNull
    private final VASTMediaFile mPickedMediaFile;

    public VASTModel(@NonNull VASTMediaFile pickedMediaFile) {
        mPickedMediaFile = pickedMediaFile;
    }

    @NonNull
    public VASTMediaFile getPickedMediaFile() {
        return mPickedMediaFile;
    }
}
