/*
 * Checks how AdapterInitError stores its data: the keys map as JSON text, the failure's trace as
 * Base64 text, and the creation time in whole seconds, including the empty case.
 */
package com.peltabex.mediation.ads.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdapterInitErrorTest {
    @Test
    public void keysBecomeJsonTheStackTraceBase64AndTheTimeSeconds() throws Exception {
        // Taken in seconds before construction, so the timestamp must fall between this bound and
        // the time read after.
        long before = System.currentTimeMillis() / 1000;
        AdapterInitError none = new AdapterInitError("a.Adapter", 3, null, null, null);
        // Null keys and a null failure must give "{}" and an empty string, not null.
        assertEquals("{}", none.getKeys());
        assertEquals("", none.getStackTrace());
        assertTrue(none.getTimestamp() >= before && none.getTimestamp() <= System.currentTimeMillis() / 1000);

        HashMap<String, String> keys = new HashMap<>();
        // The quote in the value checks that keys are JSON-escaped, since the parse below must
        // return it unchanged.
        keys.put("appId", "x\"1");
        Exception failure = new IllegalStateException("init failed");
        AdapterInitError error = new AdapterInitError("a.Adapter", 3, "1.0", keys, failure);
        assertEquals("x\"1", new JSONObject(error.getKeys()).getString("appId"));
        // The trace is decoded as NO_WRAP Base64 and then as UTF-8 text.
        String trace = new String(Base64.decode(error.getStackTrace(), Base64.NO_WRAP), "UTF-8");
        StringWriter expected = new StringWriter();
        PrintWriter writer = new PrintWriter(expected);
        // The expected text is the failure's toString line, followed by printStackTrace's full
        // output, which begins with that same line again.
        writer.println(failure);
        failure.printStackTrace(writer);
        writer.flush();
        assertEquals(expected.toString(), trace);
    }
}
