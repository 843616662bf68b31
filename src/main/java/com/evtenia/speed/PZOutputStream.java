/*
 * Collects a request body in a direct ByteBuffer of mtu bytes for as long as it fits, so the
 * fetcher can take the body whole through getBuffer. When a write would go past the capacity,
 * switchToFallback calls killSwitch on the fetcher, takes the fetcher's output stream and replays
 * the buffered bytes into it. That write and every later write then go straight to that stream.
 * flush and close act only once the fallback stream exists.
 */
package com.evtenia.speed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PZOutputStream extends OutputStream {

    private final ByteBuffer buffer;
    private final StreamFetcher fetcher;
    /**
     * Tracks how many bytes have been put into the buffer; after the flip the buffer's position no
     * longer gives that count.
     */
    private int bufferedBytes;
    /**
     * Set once the buffered bytes have been replayed into the fallback stream, and read by callers
     * through isFlushed.
     */
    private boolean flushed;
    OutputStream fallbackStream;

    PZOutputStream(StreamFetcher fetcher, int mtu) {
        this.fetcher = fetcher;
        buffer = ByteBuffer.allocateDirect(mtu);
        PZLog.d("libpz", "PZOutputStream instance: pz_buffer capacity:" + buffer.capacity());
    }

    /**
     * With an mtu of 1024 and 1000 bytes buffered, a 100-byte write lands here: killSwitch is
     * called, the 1000 bytes are replayed, and the caller then sends the 100 new bytes to the
     * fallback.
     */
    void switchToFallback() throws IOException {
        PZLog.d("libpz", "PZOutputStream fallback triggered");

        fetcher.killSwitch();

        // Gather buffered bytes and push to the fallback.
        if (buffer.position() > 0)
            ((Buffer) buffer).flip();

        // The flip before this line sets the position to 0 and the limit to the amount written, so
        // the get below reads the buffered bytes from the start.
        fallbackStream = fetcher.getOutputStream();

        // If nothing was buffered, nothing is replayed and flushed stays false.
        if (bufferedBytes > 0) {
            byte[] fallback = new byte[bufferedBytes];

            buffer.get(fallback, 0, bufferedBytes);

            fallbackStream.write(fallback, 0, bufferedBytes);
            flush();

            flushed = true;
        }
    }

    @Override
    public void close() throws IOException {
        PZLog.d("libpz", "PZOutputStream close");
        if (fallbackStream != null)
            fallbackStream.close();
    }

    @Override
    public void flush() throws IOException {
        PZLog.d("libpz", "PZOutputStream flush");
        if (fallbackStream != null)
            fallbackStream.flush();
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }
    public boolean isFlushed() {
        return flushed;
    }
    @Override
    public void write(int oneByte) throws IOException {
        PZLog.d("libpz", "write byte");
        // switchToFallback sets fallbackStream, so the check below sends the byte that did not fit
        // to the fallback in the same call, after the replayed bytes.
        if (fallbackStream == null) {
            if (bufferedBytes+1 > buffer.capacity()) {
                switchToFallback();
            } else {
                buffer.put((byte) oneByte);
                bufferedBytes++;
            }
        }

        if (fallbackStream != null)
            fallbackStream.write(oneByte);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        PZLog.d("libpz", "PZOutputStream write: " +
                buffer.length + " bytes");
        if (fallbackStream == null) {
            // An array is buffered only if all of it fits: with 1000 of 1024 bytes used, a 24-byte
            // array is buffered but a 25-byte array causes the switch.
            if (bufferedBytes + buffer.length > this.buffer.capacity()) {
                switchToFallback();
            } else {
                this.buffer.put(buffer);
                bufferedBytes += buffer.length;
            }
        }

        if (fallbackStream != null)
            fallbackStream.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        PZLog.d("libpz", "write byte" + " off = " + byteOffset + " len ="+byteCount);

        if (fallbackStream == null) {
            // Only byteCount counts toward capacity here, because the offset selects where the
            // bytes are read from in the source array.
            if (bufferedBytes+byteCount > this.buffer.capacity()) {
                switchToFallback();
            } else {
                this.buffer.put(buffer, byteOffset, byteCount);
                bufferedBytes += byteCount;
            }
        }

        if (fallbackStream != null)
            fallbackStream.write(buffer, byteOffset, byteCount);
    }
}
