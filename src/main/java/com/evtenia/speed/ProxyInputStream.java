/*
 * Wraps another InputStream and reports its outcome to a ProxyStreamListener. Reads and skips pass
 * through and add to a running byte count. The listener hears onComplete at end of stream, onError
 * with the count so far when a call fails, and on close either onComplete or onCancelled,
 * depending on whether a byte remained. Reads and close share the finished flag, so onComplete or
 * onCancelled fires at most once. Once the flag is set, reads return -1 without touching the
 * wrapped stream.
 */
package com.evtenia.speed;

import java.io.IOException;
import java.io.InputStream;

public class ProxyInputStream extends InputStream {
	private InputStream wrappedStream;
	private ProxyStreamListener listener;
	/**
	 * Bytes returned by reads plus bytes skipped; passed to each listener callback.
	 */
	private long bytesRead = 0;
	private boolean finished;

	public ProxyInputStream(InputStream inputStream, ProxyStreamListener listener) {
		this.wrappedStream = inputStream;
		this.listener = listener;
	}

	@Override
	public int available() throws IOException {
		try {
			return this.wrappedStream.available();
		} catch (IOException e) {
			listener.onError(e, bytesRead, HTTPMetrics.PZFailureReason.kPZErrorInputStreamProgress);
			throw e;
		}
	}

	@Override
	public void close() {
		PZLog.d("ProxyInputStream", "Close");
		if (!finished) {
			// Set before the probe read so a second close, or a read after close, does nothing.
			finished = true;

			try {
				// Read one more byte to tell a fully consumed stream from a cancelled one.
				int next = this.wrappedStream.read();
				// Example: after 500 of 800 bytes the probe returns a byte and fires
				// onCancelled(500, kPZCloseStream); after all 800 it returns -1 and fires
				// onComplete(800).
				if (next == -1) {
					listener.onComplete(bytesRead);
				} else {
					listener.onCancelled(bytesRead, HTTPMetrics.PZCancelReason.kPZCloseStream);
				}
			} catch (Exception e) {
				// Ignore.
			} finally {
				// Runs even when the probe read threw, whose exception is dropped above.
				try {
					this.wrappedStream.close();
				} catch (Exception e) {
					listener.onError(e, bytesRead, HTTPMetrics.PZFailureReason.kPZErrorInputStreamProgress);
				}
			}
		}
	}

	@Override
	public void mark(int readLimit) {
		this.wrappedStream.mark(readLimit);
	}

	@Override
	public boolean markSupported() {
		return this.wrappedStream.markSupported();
	}

	@Override
	public int read() throws IOException {
		// Stays -1 once finished, so later reads report end of stream.
		int b = -1;

		if (!finished) {
			try {
				b = this.wrappedStream.read();
				if (b >= 0) {
					bytesRead += 1;
				} else {
					finished = true;
					listener.onComplete(bytesRead);
				}
			} catch (IOException e) {
				listener.onError(e, bytesRead, HTTPMetrics.PZFailureReason.kPZErrorInputStreamProgress);
				throw e;
			} catch (IllegalStateException e) {
				listener.onError(e, bytesRead, HTTPMetrics.PZFailureReason.kPZErrorInputStreamProgress);
				throw new IOException(e);
			}
		}

		return b;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int b = -1;

		if (!finished) {
			try {
				b = this.wrappedStream.read(buffer, 0, buffer.length);
				if (b >= 0) {
					// A zero-length buffer gives 0, which adds nothing and does not end the
					// stream.
					bytesRead += b;
				} else {
					finished = true;
					listener.onComplete(bytesRead);
				}
			} catch (IOException e) {
				listener.onError(e, bytesRead, HTTPMetrics.PZFailureReason.kPZErrorInputStreamProgress);
				throw e;
			} catch (IllegalStateException e) {
				listener.onError(e, bytesRead, HTTPMetrics.PZFailureReason.kPZErrorInputStreamProgress);
				throw new IOException(e);
			}
		}

		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int b = -1;

		if (!finished) {
			try {
				b = this.wrappedStream.read(buffer, offset, length);
				if (b >= 0) {
					bytesRead += b;
				} else {
					finished = true;
					listener.onComplete(bytesRead);
				}
			} catch (IOException e) {
				listener.onError(e, bytesRead, HTTPMetrics.PZFailureReason.kPZErrorInputStreamProgress);
				throw e;
			} catch (IllegalStateException e) {
				listener.onError(e, bytesRead, HTTPMetrics.PZFailureReason.kPZErrorInputStreamProgress);
				throw new IOException(e);
			}
		}

		return b;
	}

	@Override
	public synchronized void reset() throws IOException {
		try {
			this.wrappedStream.reset();
		} catch (IOException e) {
			listener.onError(e, bytesRead, HTTPMetrics.PZFailureReason.kPZErrorInputStreamProgress);
			throw e;
		}
	}

	@Override
	public long skip(long byteCount) throws IOException {
		// Skips bypass the finished check and listener reporting, but still add to bytesRead.
		long skipped = this.wrappedStream.skip(byteCount);
		bytesRead += skipped;
		return skipped;
	}
}
