package com.peltabex.mediation;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Loopback HTTP server for tags and videos: GET/HEAD of a path gives its body (404 if none). */
public class LoopbackServer implements Closeable {
    public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    public final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    /** When set, a GET sends half its body and waits (bounded) for the gate before the rest. */
    public volatile CountDownLatch gate;
    private final HttpServer mServer;
    private final ExecutorService mPool = Executors.newCachedThreadPool();

    public LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads the bound port back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            // A path without a body is 404 even if statuses names it; otherwise the status
            // defaults to 200.
            int status = body == null ? 404 : statuses.getOrDefault(path, 200);
            if (body != null && "HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
                // Length -1 means no body follows; the size travels only in the header set just
                // above.
                exchange.sendResponseHeaders(status, -1);
            } else if (body != null) {
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                // For a 100-byte body this sends 50 bytes, then 50; for 101 bytes it sends 50,
                // then 51. The flush lets the client see a partial download while the handler
                // waits.
                out.write(body, 0, body.length / 2);
                out.flush();
                // The volatile field is read once, so changing gate mid-request affects only later
                // requests.
                CountDownLatch g = gate;
                try {
                    // The wait is bounded, and a timeout or interrupt still sends the rest, so a
                    // test never leaves the client hanging for good.
                    if (g != null) g.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } else {
                exchange.sendResponseHeaders(status, -1);
            }
            exchange.close();
        });
        mServer.setExecutor(mPool);
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        mServer.stop(0);
        // shutdownNow interrupts handlers still blocked on the gate.
        mPool.shutdownNow();
    }
}
