/*
 * Reason enums, one constant each, for cancelled and failed streams.
 */
package com.evtenia.speed;

public class HTTPMetrics {

    public enum PZCancelReason {
        kPZCloseStream
    }

    public enum PZFailureReason {
        kPZErrorInputStreamProgress
    }
}
