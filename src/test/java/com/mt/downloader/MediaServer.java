/*
 * Serves byte arrays by path from an HttpServer on the loopback interface. Tests fill the public
 * maps before the app requests a path and read hits afterwards. The maps are concurrent because
 * the handler runs on the server's threads while the test thread writes and reads them.
 */
package com.mt.downloader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Media files on 127.0.0.1 for the download tests. A path may answer with an error status,
 * without a length, or hold its body until the test releases it; unknown paths answer 404.
 */
public class MediaServer {

    public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    public final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    public final Map<String, Boolean> noLength = new ConcurrentHashMap<>();
    public volatile CountDownLatch hold;
    private final HttpServer server;

    public MediaServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the lookup, so 404s and error statuses are counted too.
            hits.merge(path, 1, Integer::sum);
            byte[] body = bodies.get(path);
            int status = body == null ? 404 : statuses.getOrDefault(path, 200);
            if (status != 200) {
                // A length of -1 means no response body, so an error reply carries only the
                // status.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            // A length of 0 makes HttpServer send the body chunked, without Content-Length.
            exchange.sendResponseHeaders(200, noLength.containsKey(path) ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                // hold is read once into a local, so a test swapping the latch mid-request does
                // not change which latch this response waits on. The wait is capped at 20 s.
                CountDownLatch latch = hold;
                if (latch != null) {
                    latch.await(20, TimeUnit.SECONDS);
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // The interrupt flag is restored. The second half is never written, and the stream
                // still closes.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public String serve(String path, byte[] body) {
        bodies.put(path, body);
        return url(path);
    }

    public void stop() {
        server.stop(0);
    }
}
