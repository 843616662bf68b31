/*
 * Callbacks for a proxied stream's outcome, each given the bytes transferred so far.
 */
package com.evtenia.speed;

public interface ProxyStreamListener {
	void onCancelled(long bytesTransferred, HTTPMetrics.PZCancelReason reason);
	void onComplete(long bytesTransferred);
	void onError(Exception exception, long bytesTransferred, HTTPMetrics.PZFailureReason reason);
}
