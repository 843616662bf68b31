package com.evtenia.speed;

import java.io.IOException;
import java.io.OutputStream;

// A request body's fetcher: PZOutputStream turns off its fast path and falls back to its own stream.
public interface StreamFetcher {
    void killSwitch();

    OutputStream getOutputStream() throws IOException;
}
