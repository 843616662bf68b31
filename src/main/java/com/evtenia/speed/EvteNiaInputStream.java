/*
 * Adapts a native stream handle to the InputStream API: every read and skip ends in nativeRead
 * with the stored handle, close releases it through nativeClose, and mark is not supported.
 */
package com.evtenia.speed;

import java.io.IOException;
import java.io.InputStream;

class EvteNiaInputStream extends InputStream {

	private Object nativeHandle;

	// Native methods.
	private native int nativeRead(Object nativeInputStreamHandle, byte[] buf, int off, int len);

	static native void nativeClose(Object nativeInputStreamHandle, boolean clearResources);

	public EvteNiaInputStream(Object nativeInputStreamHandle) {
		nativeHandle = nativeInputStreamHandle;
	}

	public void close() throws IOException {
		super.close();

		if (nativeHandle != null) {
			nativeClose(nativeHandle, false);
		}
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read() {
		byte buffer[] = new byte[1];

		// Masks the signed byte to 0..255 so that a data byte of 0xFF returns 255 rather than -1,
		// which callers would take as end of stream.
		return read(buffer, 0, 1) == 1 ? buffer[0] & 0xFF : -1;
	}

	@Override
	public int read(byte[] buffer) {
		return nativeRead(nativeHandle, buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) {
		return nativeRead(nativeHandle, buffer, offset, length);
	}

	@Override
	public long skip(long byteCount) {
		// One read of at most 8 KiB; 0, not -1, at the end of the stream.
		byte buffer[] = new byte[(int) Math.max(0, Math.min(byteCount, 8192))];

		return Math.max(0, nativeRead(nativeHandle, buffer, 0, buffer.length));
	}
}
