// Stand-in for the network SDK's native engine behind EvteNiaInputStream: the handle is an
// InputStream, read and closed here in place of nativeRead/nativeClose.
package com.evtenia.speed;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(EvteNiaInputStream.class)
public class ShadowEvteNiaInputStream {

    @Implementation
    protected int nativeRead(Object nativeInputStreamHandle, byte[] buf, int off, int len) throws IOException {
        return ((InputStream) nativeInputStreamHandle).read(buf, off, len);
    }

    @Implementation
    protected static void nativeClose(Object nativeInputStreamHandle, boolean clearResources) throws IOException {
        ((InputStream) nativeInputStreamHandle).close();
    }
}
