package com.quatevik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Host stand-in: the computer host whose tasks the app watches, on loopback only. It holds the
 * items (tasks with their last turn and pending requests) and a bearer token, streams them as
 * server-sent events on GET /api/attention/events (a snapshot on connect, then item, removed and
 * ping events) and decides requests on POST /api/attention/respond: 200 when the request is pending
 * and the decision is one it offers, 409 when it cannot be decided with allow/deny, 410 when it is
 * no longer pending. A wrong token gets 401.
 */
public final class AttentionHost implements AutoCloseable {
    private static final String CLOSED = "";
    private final String token;
    private final Map<String, JSONObject> items = new LinkedHashMap<>();
    private final List<BlockingQueue<String>> streams = new CopyOnWriteArrayList<>();
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final HttpServer server;

    public AttentionHost(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(threads);
        server.createContext("/api/attention/events", this::events);
        server.createContext("/api/attention/respond", this::respond);
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds or replaces an item and sends it to the connected streams. */
    public synchronized void put(JSONObject item) throws JSONException {
        items.put(item.getString("key"), item);
        send("item", item);
    }

    public synchronized void remove(String key) throws JSONException {
        items.remove(key);
        send("removed", new JSONObject().put("key", key));
    }

    public synchronized void ping() {
        send("ping", new JSONObject());
    }

    public synchronized JSONObject item(String key) {
        return items.get(key);
    }

    private void send(String event, JSONObject data) {
        for (BlockingQueue<String> stream : streams) stream.add(message(event, data));
    }

    private static String message(String event, JSONObject data) {
        return "event: " + event + "\ndata: " + data + "\n\n";
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) return true;
        exchange.sendResponseHeaders(401, -1);
        exchange.close();
        return false;
    }

    private void events(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        BlockingQueue<String> stream = new LinkedBlockingQueue<>();
        synchronized (this) {
            try {
                stream.add(message("snapshot", new JSONObject().put("items", new JSONArray(items.values()))));
            } catch (JSONException error) {
                throw new IOException(error);
            }
            streams.add(stream);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (String message = stream.take(); message != CLOSED; message = stream.take()) {
                out.write(message.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (InterruptedException | IOException ended) {
            // The app disconnected or the host is closing.
        } finally {
            streams.remove(stream);
            exchange.close();
        }
    }

    private void respond(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        int status;
        try {
            JSONObject answer = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            status = decide(answer.getString("key"), answer.getString("requestId"), answer.getString("decision"));
        } catch (JSONException malformed) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private synchronized int decide(String key, String requestId, String decision) throws JSONException {
        JSONObject item = items.get(key);
        JSONArray requests = item == null ? null : item.optJSONArray("requests");
        for (int index = 0; requests != null && index < requests.length(); index++) {
            JSONObject request = requests.getJSONObject(index);
            if (!requestId.equals(request.optString("id"))) continue;
            boolean offered = "allow".equals(decision) ? request.optBoolean("canAllow")
                : "deny".equals(decision) && request.optBoolean("canDeny");
            if ("question".equals(request.optString("kind")) || !offered) return 409;
            requests.remove(index);
            put(item);
            return 200;
        }
        return 410;
    }

    @Override
    public void close() {
        for (BlockingQueue<String> stream : streams) stream.add(CLOSED);
        server.stop(0);
        threads.shutdownNow();
    }
}
