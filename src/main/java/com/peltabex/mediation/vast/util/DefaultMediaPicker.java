/*
 * Chooses one media file to play from a list. Only files whose trimmed, lower-cased type is mp4,
 * 3gpp or webm video, and whose URL is http or https, are considered. Each is scored by how far
 * its pixel area is from the screen's, and the closest wins. The screen area is read once, at
 * construction, so a later rotation doesn't change it.
 */
package com.peltabex.mediation.vast.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.webkit.URLUtil;

import com.peltabex.mediation.vast.model.VASTMediaFile;
import com.peltabex.mediation.vast.processor.VASTMediaPicker;

import java.util.Arrays;
import java.util.List;

/**
 * Picks, among the media files the device plays, the one whose area is nearest the screen's; the
 * higher bitrate breaks a tie.
 */
public class DefaultMediaPicker implements VASTMediaPicker {
    private static final List<String> SUPPORTED_TYPES = Arrays.asList("video/mp4", "video/3gpp", "video/webm");

    private final long mScreenArea;

    public DefaultMediaPicker(@NonNull Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The cast to long before multiplying keeps large resolutions from overflowing int; a 1080
        // by 1920 screen gives 2,073,600.
        mScreenArea = (long) metrics.widthPixels * metrics.heightPixels;
    }

    @Nullable
    @Override
    public VASTMediaFile pickVideo(@NonNull List<VASTMediaFile> mediaFiles) {
        VASTMediaFile best = null;
        long bestDistance = Long.MAX_VALUE;
        for (VASTMediaFile file : mediaFiles) {
            if (!SUPPORTED_TYPES.contains(file.type.trim().toLowerCase()) || !URLUtil.isNetworkUrl(file.url)) {
                continue;
            }
            // For that screen a 1280x720 file scores |921,600 - 2,073,600| = 1,152,000 and a
            // 1920x1080 file scores 0, so the latter wins; an empty list or no playable file
            // returns null.
            long distance = Math.abs((long) file.width * file.height - mScreenArea);
            // && binds tighter than ||, so bitrate counts only on equal distance; a missing
            // bitrate counts as 0, and an equal bitrate keeps the earlier file.
            if (best == null || distance < bestDistance
                    || distance == bestDistance && bitrate(file) > bitrate(best)) {
                best = file;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static int bitrate(VASTMediaFile file) {
        return file.bitrate != null ? file.bitrate : 0;
    }
}
