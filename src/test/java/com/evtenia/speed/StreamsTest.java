/*
 * Checks three stream wrappers. ProxyInputStream counts bytes read or skipped and reports one
 * ending to its ProxyStreamListener: complete after reading to the end, cancelled when closed
 * early, or an error when the wrapped stream fails on read or close. PZOutputStream keeps writes
 * in a buffer up to the size it is given. The write that would pass that size calls the fetcher's
 * killSwitch and sends the buffered bytes, and every later byte, to the fetcher's stream.
 * EvteNiaInputStream reads, skips and closes through the stream it wraps.
 */
package com.evtenia.speed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamsTest {

    /** Records what a ProxyInputStream tells its listener. */
    private static class Heard implements ProxyStreamListener {
        final List<String> events = new ArrayList<String>();

        public void onCancelled(long bytes, HTTPMetrics.PZCancelReason reason) { events.add("cancelled " + bytes + " " + reason); }
        public void onComplete(long bytes) { events.add("complete " + bytes); }
        public void onError(Exception e, long bytes, HTTPMetrics.PZFailureReason reason) { events.add("error " + bytes + " " + reason); }
    }

    /** A stream that gives n bytes, then fails, also on close. */
    private static InputStream failingAfter(int n) {
        return new InputStream() {
            // Each read() returns 7 until n bytes are used up, then throws.
            int left = n;

            public int read() throws IOException {
                if (left-- > 0) return 7;
                throw new IOException("connection reset");
            }

            public void close() throws IOException {
                throw new IOException("already reset");
            }
        };
    }

    private static class Fetcher implements StreamFetcher {
        boolean killed;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public void killSwitch() { killed = true; }
        public OutputStream getOutputStream() { return out; }
    }

    @Test
    public void proxyInputStreamCountsBytesAndTellsHowItEnded() throws IOException {
        Heard complete = new Heard();
        ProxyInputStream in = new ProxyInputStream(new ByteArrayInputStream(new byte[10]), complete);
        // The reads take 4 + 1 + 5 = 10 bytes: the offset read asks for 6, but only 5 remain.
        assertEquals(4, in.read(new byte[4]));
        assertEquals(0, in.read());
        assertEquals(5, in.read(new byte[8], 2, 6));
        assertEquals(-1, in.read());
        in.close();
        // One completion with the full count has been reported by the time close returns.
        assertEquals(List.of("complete 10"), complete.events);

        Heard cancelled = new Heard();
        in = new ProxyInputStream(new ByteArrayInputStream(new byte[10]), cancelled);
        in.read(new byte[3]);
        in.close();
        assertEquals(List.of("cancelled 3 kPZCloseStream"), cancelled.events);
        // A read after close returns end of stream instead of failing.
        assertEquals(-1, in.read());

        Heard failed = new Heard();
        ProxyInputStream failing = new ProxyInputStream(failingAfter(2), failed);
        // InputStream's array read returns the bytes got so far when a later single read throws,
        // so 2 comes back; on the next call the first read throws, and that exception propagates.
        assertEquals(2, failing.read(new byte[4]));
        assertThrows(IOException.class, () -> failing.read(new byte[4]));
        // The error carries the 2 bytes already counted, and only one event is reported.
        assertEquals(List.of("error 2 kPZErrorInputStreamProgress"), failed.events);
    }

    @Test
    public void proxyInputStreamCloseAtTheEndCompletesOnceAndReportsACloseFailure() throws IOException {
        Heard heard = new Heard();
        ProxyInputStream in = new ProxyInputStream(new ByteArrayInputStream(new byte[6]), heard);
        // Skipped bytes count too: 2 skipped plus 4 read make the 6 reported.
        assertEquals(2, in.skip(2));
        assertEquals(4, in.read(new byte[4]));
        in.close();
        // A second close adds no event.
        in.close();
        assertEquals(List.of("complete 6"), heard.events);

        Heard failedClose = new Heard();
        // This call is unguarded, so the close failure is reported to the listener rather than
        // thrown.
        new ProxyInputStream(failingAfter(0), failedClose).close();
        assertEquals(List.of("error 0 kPZErrorInputStreamProgress"), failedClose.events);
    }

    @Test
    public void pzOutputStreamBuffersWithinMtuThenHandsAllToTheFetchersStream() throws IOException {
        Fetcher fetcher = new Fetcher();
        // With a buffer size of 8, the 4 bytes written below stay buffered.
        PZOutputStream out = new PZOutputStream(fetcher, 8);
        out.write(new byte[] {1, 2, 3});
        out.write(4);
        assertFalse(fetcher.killed);
        assertEquals(0, fetcher.out.size());
        assertEquals(4, out.getBuffer().position());

        // Six bytes on top of four makes 10, over 8, so this write switches to the fetcher and the
        // 4 buffered bytes go first; byte 11 then goes straight through.
        out.write(new byte[] {0, 5, 6, 7, 8, 9, 10, 0}, 1, 6);
        out.write(11);
        assertTrue(fetcher.killed);
        assertTrue(out.isFlushed());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, fetcher.out.toByteArray());
    }

    @Test
    public void pzOutputStreamSwitchesOnlyPastTheMtu() throws IOException {
        Fetcher full = new Fetcher();
        PZOutputStream out = new PZOutputStream(full, 4);
        // Exactly 4 bytes fit, so the limit is inclusive.
        out.write(new byte[] {1, 2, 3, 4});
        assertFalse(full.killed);
        out.write(5);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, full.out.toByteArray());

        Fetcher empty = new Fetcher();
        out = new PZOutputStream(empty, 4);
        out.write(new byte[] {1, 2, 3, 4, 5});
        assertTrue(empty.killed);
        // Nothing was buffered when the first write overflowed, so isFlushed stays false, unlike
        // the case above where four buffered bytes were handed over.
        assertFalse(out.isFlushed());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, empty.out.toByteArray());
    }

    @Test
    public void evteNiaInputStreamReadsSkipsAndClosesThroughTheNativeEngine() throws IOException {
        boolean[] closed = {false};
        InputStream handle = new ByteArrayInputStream("abcdefgh".getBytes()) {
            @Override
            public void close() { closed[0] = true; }
        };
        EvteNiaInputStream in = new EvteNiaInputStream(handle);
        assertEquals('a', in.read());
        byte[] two = new byte[2];
        assertEquals(2, in.read(two));
        assertEquals("bc", new String(two));
        byte[] four = new byte[4];
        assertEquals(2, in.read(four, 1, 2));
        assertEquals("de", new String(four, 1, 2));
        // After 'a', "bc" and "de", skip passes 'f' and 'g', leaving 'h'.
        assertEquals(2, in.skip(2));
        assertEquals('h', in.read());
        assertEquals(-1, in.read());
        // At the end of the stream a skip, however large, moves nothing.
        assertEquals(0, in.skip(Long.MAX_VALUE));
        in.close();
        assertTrue(closed[0]);
    }
}
