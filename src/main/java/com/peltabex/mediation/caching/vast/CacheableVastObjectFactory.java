/*
 * Checks the media file picked from a parsed VAST tag with a HEAD request and turns it into a
 * CacheableVastObject. On failure it throws a VastParsingException holding a VAST error code and
 * the HTTP status. A timeout gives 402, a non-200 status or other I/O failure gives 401, and an
 * unknown length gives 400; the expiry is the current time plus the info's ttl.
 */
package com.peltabex.mediation.caching.vast;

import android.support.annotation.NonNull;

import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.vast.model.VASTModel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Makes the cacheable object of a parsed tag, learning the video's size and status with a HEAD
 * request.
 */
public class CacheableVastObjectFactory {
    // VAST error codes: general linear error, media file not found, media file timeout.
    public static final int ERROR_GENERAL_LINEAR = 400;
    public static final int ERROR_FILE_NOT_FOUND = 401;
    public static final int ERROR_FILE_TIMEOUT = 402;

    @NonNull
    public CacheableVastObject getCacheableObject(@NonNull VASTModel model, @NonNull ModelParsingInfo info)
            throws VastParsingException {
        // Stays -1 when the request fails before a response, for example on a malformed URL or a
        // connect timeout, and the exception reports that value.
        int status = -1;
        try {
            URL videoUrl = new URL(model.getPickedMediaFile().url);
            HttpURLConnection connection = (HttpURLConnection) videoUrl.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(info.processingTimeout);
            connection.setReadTimeout(info.processingTimeout);
            status = connection.getResponseCode();
            // getContentLength returns -1 when the length is unknown or above Integer.MAX_VALUE.
            int fileSize = connection.getContentLength();
            connection.disconnect();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new VastParsingException(ERROR_FILE_NOT_FOUND, status);
            }
            if (fileSize < 0) {
                // The cache needs the size to make room and to name the file.
                throw new VastParsingException(ERROR_GENERAL_LINEAR, status);
            }
            // For example, a ttl of 86400000 gives an expiry one day after now.
            return new CacheableVastObject(info.providerId, info.serveId, info.campaignId, videoUrl, fileSize,
                    status, info.ttl, System.currentTimeMillis() + info.ttl);
        } catch (SocketTimeoutException e) {
            throw new VastParsingException(ERROR_FILE_TIMEOUT, status);
        } catch (IOException e) {
            throw new VastParsingException(ERROR_FILE_NOT_FOUND, status);
        }
    }

    public static class VastParsingException extends Exception {
        public final int vastError;
        public final int httpResponseCode;

        public VastParsingException(int vastError, int httpResponseCode) {
            super("VAST error " + vastError + ", HTTP status " + httpResponseCode);
            this.vastError = vastError;
            this.httpResponseCode = httpResponseCode;
        }
    }
}
