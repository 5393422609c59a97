/*
 * Runs an HTTP server on a free loopback port that answers each path with the bytes given to put,
 * or with the bare status given to status. Both helpers return the full URL to hand to the code
 * under test, and sha256 gives a body's digest in ApkUpdateDownload.hex form.
 */
package com.quatevik.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An update server on loopback: serves the files put on it, or the status set for a path. */
final class LoopbackServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            // A status set for the path wins over a stored body: put("/a", ...) then status("/a",
            // 500) answers 500 with no body.
            int status = statuses.getOrDefault(path, body == null ? 404 : 200);
            if (status != 200) body = new byte[0];
            // A length of -1 tells the server that no body follows, so an empty stored array at
            // 200 is sent the same way.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String put(String path, byte[] body) {
        files.put(path, body);
        return url(path);
    }

    String status(String path, int status) {
        statuses.put(path, status);
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static String sha256(byte[] body) throws Exception {
        return ApkUpdateDownload.hex(MessageDigest.getInstance("SHA-256").digest(body));
    }

    @Override
    public void close() {
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
    }
}
