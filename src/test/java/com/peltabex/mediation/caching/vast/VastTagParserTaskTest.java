/*
 * These tests exercise VastTagParserTask and VASTProcessor against a LoopbackServer, which serves
 * byte bodies and HTTP statuses keyed by path. The parse helper calls the task's doInBackground
 * directly. Its listener stores each outcome in results, keyed by serveId. A latch waits for the
 * expected number of callbacks. The tests check which media file is picked, how fetch and HEAD
 * failures are reported, and the integer codes VASTProcessor returns for wrappers, versions,
 * unusable media and bad XML.
 */
package com.peltabex.mediation.caching.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peltabex.mediation.LoopbackServer;
import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.vast.processor.VASTProcessor;
import com.peltabex.mediation.vast.util.DefaultMediaPicker;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VastTagParserTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LoopbackServer server = new LoopbackServer();
    /**
     * Each value is a CacheableVastObject on success, a [error, httpResponseCode] list on failure,
     * or "twice" when one serveId got two outcomes.
     */
    private final Map<String, Object> results = new ConcurrentHashMap<>();

    public VastTagParserTaskTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds one progressive MediaFile element with a fixed bitrate of 500 and the URL inside
     * CDATA.
     */
    static String mediaFile(String url, String type, int width, int height) {
        return "<MediaFile delivery=\"progressive\" type=\"" + type + "\" width=\"" + width + "\" height=\"" + height
                + "\" bitrate=\"500\"><![CDATA[" + url + "]]></MediaFile>";
    }

    /**
     * Wraps the given MediaFile elements in a minimal VAST 2.0 inline ad with one 15-second linear
     * creative.
     */
    static String inLine(String mediaFiles) {
        return "<VAST version=\"2.0\"><Ad id=\"1\"><InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle>"
                + "<Impression>http://127.0.0.1/i</Impression><Creatives><Creative><Linear>"
                + "<Duration>00:00:15</Duration><MediaFiles>" + mediaFiles
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /**
     * The expected argument is the number of listener calls to wait for, one per tag.
     */
    private void parse(int expected, ModelParsingInfo... infos) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(expected);
        new VastTagParserTask(context, new CacheableVastObjectFactory(), new VastTagParserTask.Listener() {
            @Override
            public void onTagParsed(CacheableVastObject cacheableObject) {
                // A second outcome for the same serveId replaces the stored one with "twice", so a
                // duplicate callback makes the later assertEquals fail.
                results.merge(cacheableObject.serveId, cacheableObject, (a, b) -> "twice");
                done.countDown();
            }

            @Override
            public void onParsingError(int error, int httpResponseCode, ModelParsingInfo failedTag) {
                results.merge(failedTag.serveId, Arrays.asList(error, httpResponseCode), (a, b) -> "twice");
                done.countDown();
            }
        }).doInBackground(Arrays.asList(infos));
        // Fails the test if fewer than expected callbacks arrive within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Gives any extra callback time to arrive before the assertions, so it shows up as
        // "twice".
        Thread.sleep(100);
    }

    private static ModelParsingInfo info(String xmlOrUrl, String serveId) {
        // Every argument except the tag and serveId is fixed; the 60000 is the amount the first
        // test expects expiryTime to exceed the current time by.
        return new ModelParsingInfo(xmlOrUrl, true, 2000, 7, serveId, 42, 60000);
    }

    @Test
    public void tagsByXmlAndByUrlBecomeCacheableObjectsOfTheFittingVideo() throws Exception {
        // The sizes differ so fileSize shows which file was sized: 1234 for small.mp4, 99 for
        // large.mp4; small.flv has no body at all.
        server.bodies.put("/small.mp4", new byte[1234]);
        server.bodies.put("/large.mp4", new byte[99]);
        String xml = inLine(mediaFile(server.url("/large.mp4"), "video/mp4", 1920, 1080)
                + mediaFile(server.url("/small.mp4"), "video/mp4", 320, 480)
                + mediaFile(server.url("/small.flv"), "video/x-flv", 320, 470));
        server.bodies.put("/tag.xml", xml.getBytes("UTF-8"));

        // The same tag, passed inline and fetched by URL, must give the same result: the 320x480
        // mp4, not the 1920x1080 mp4 or the flv.
        parse(2, info(xml, "byXml"), info(server.url("/tag.xml"), "byUrl"));

        for (String serveId : new String[]{"byXml", "byUrl"}) {
            CacheableVastObject object = (CacheableVastObject) results.get(serveId);
            assertEquals(server.url("/small.mp4"), object.videoUrl.toString());
            assertEquals(1234, object.fileSize);
            assertEquals(200, object.headRequestStatusCode);
            // expiryTime must lie within 5 seconds of now + 60000.
            assertTrue(Math.abs(object.expiryTime - System.currentTimeMillis() - 60000) < 5000);
            assertTrue(object.filename.matches("[0-9a-f]{40}"));
        }
    }

    @Test
    public void errorsReachTheListenerOnceWithTheirCodes() throws Exception {
        int freePort;
        // Binding port 0 reserves a free port and closing it frees it again, so connecting to it
        // afterwards is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        // The body is present but the 410 status should be what the listener reports.
        server.statuses.put("/gone.mp4", 410);
        server.bodies.put("/gone.mp4", new byte[10]);
        parse(3, info("http://127.0.0.1:" + freePort + "/tag.xml", "unreachable"),
                info("<VAST version=\"2.0\"><Ad>", "malformed"),
                info(inLine(mediaFile(server.url("/gone.mp4"), "video/mp4", 320, 480)), "head"));

        // The unreachable tag gives error 100 with HTTP code -1, the truncated XML gives 100 with
        // 0, and the failed HEAD gives ERROR_FILE_NOT_FOUND with the server's 410.
        assertEquals(Arrays.asList(100, -1), results.get("unreachable"));
        assertEquals(Arrays.asList(100, 0), results.get("malformed"));
        assertEquals(Arrays.asList(CacheableVastObjectFactory.ERROR_FILE_NOT_FOUND, 410), results.get("head"));
    }

    @Test
    public void processorFollowsWrappersValidatesAndReportsVastErrors() throws Exception {
        String good = inLine(mediaFile(server.url("/a.mp4"), "video/mp4", 320, 480));
        server.bodies.put("/inline.xml", good.getBytes("UTF-8"));
        String wrapper = "<VAST version=\"2.0\"><Ad><Wrapper><AdSystem>s</AdSystem><VASTAdTagURI>%s</VASTAdTagURI>"
                + "<Impression>http://127.0.0.1/i</Impression></Wrapper></Ad></VAST>";
        String noVersion = good.replace(" version=\"2.0\"", "");
        String[] tags = {String.format(wrapper, server.url("/inline.xml")), String.format(wrapper, server.url("/none")),
                noVersion, "<VAST version=\"3.0\"/>", inLine(mediaFile(server.url("/a.flv"), "video/x-flv", 320, 480)),
                "not xml"};
        // The codes pair by index with tags: wrapper to a served inline 0, wrapper to an unserved
        // path 301, no version 101, empty 3.0 document 303, only flv media 403, non-XML 100.
        int[] expected = {0, 301, 101, 303, 403, 100};
        for (int i = 0; i < tags.length; i++) {
            // A fresh processor per tag keeps one tag's state out of the next.
            VASTProcessor processor = new VASTProcessor(new DefaultMediaPicker(context));
            assertEquals(tags[i], expected[i], processor.process(context, tags[i], true, 2000));
        }
        VASTProcessor processor = new VASTProcessor(new DefaultMediaPicker(context));
        // With the third argument false, the versionless tag that gave 101 above now gives 0 and
        // picks a.mp4.
        assertEquals(0, processor.process(context, noVersion, false, 2000));
        assertEquals(server.url("/a.mp4"), processor.getModel().getPickedMediaFile().url);
    }
}
