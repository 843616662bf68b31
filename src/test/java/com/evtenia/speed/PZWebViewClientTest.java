/*
 * Runs a JDK HttpServer on a loopback port and sends WebResourceRequests through PZWebViewClient,
 * after EvteNiaClient.init sets two URL patterns and the use_pz preference is turned on. A
 * whitelisted GET is fetched by the client and handed back with the server's status, reason
 * phrase, MIME type, charset, headers and body. A 304, a non-GET, a URL no pattern matches, or
 * use_pz turned off each give null, which leaves the load to the WebView.
 */
package com.evtenia.speed;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PZWebViewClientTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back once the server exists.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Answers 304 with -1 as the length, meaning no body.
            if (exchange.getRequestURI().getPath().endsWith("/not-modified")) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            // Echoing the X-Asked request header into the body shows that the request's headers
            // reach the server.
            byte[] body = ("hello " + exchange.getRequestHeaders().getFirst("X-Asked")).getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-1");
            exchange.getResponseHeaders().add("X-Served", "loopback");
            // Sending 202 rather than 200 proves the status code is copied, not assumed.
            exchange.sendResponseHeaders(202, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The first pattern needs /game/ right after the port, so "/other/game/a.txt" matches
        // neither pattern.
        EvteNiaClient.init(context, "http://127\\.0\\.0\\.1:\\d+/game/.*", "https://cdn\\.example/.*");
        context.getSharedPreferences("EvteNiaClient", 0).edit().putBoolean("use_pz", true).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("X-Asked", "asset"); }
        };
    }

    @Test
    public void whitelistedGetIsFetchedAndReturnedAsTheServerSentIt() throws Exception {
        // No WebView is passed; the client needs none on this path.
        WebResourceResponse response = new PZWebViewClient().shouldInterceptRequest(null, request("GET", base + "/game/a.txt"));

        assertEquals(202, response.getStatusCode());
        assertEquals("Accepted", response.getReasonPhrase());
        assertEquals("text/plain", response.getMimeType());
        assertEquals("ISO-8859-1", response.getEncoding());
        assertEquals("loopback", response.getResponseHeaders().get("X-served")); // the name as the JDK server sends it
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(body);
        }
        // The body is read as ISO-8859-1, the charset the server declares.
        assertEquals("hello asset", body.toString("ISO-8859-1"));
    }

    @Test
    public void nonGetUrlOutsideWhiteListNotModifiedOrPzOffIsLeftToTheWebView() {
        PZWebViewClient client = new PZWebViewClient();
        assertNull(client.shouldInterceptRequest(null, request("GET", base + "/game/not-modified")));
        assertNull(client.shouldInterceptRequest(null, request("POST", base + "/game/a.txt")));
        assertNull(client.shouldInterceptRequest(null, request("GET", base + "/other/game/a.txt")));
        // The second pattern is checked directly, since the loopback server doesn't serve
        // cdn.example.
        assertTrue(EvteNiaClient.matchesAnyWhiteList("https://cdn.example/x"));
        context.getSharedPreferences("EvteNiaClient", 0).edit().putBoolean("use_pz", false).commit();
        // The same client instance now returns null, so use_pz is read on each request, not when
        // the client is created.
        assertNull(client.shouldInterceptRequest(null, request("GET", base + "/game/a.txt")));
    }
}
