/*
 * Keeps a server-sent event stream open on a worker thread, mirrors the server's keyed items in
 * memory, and turns each change into notifications. The worker runs loop and stream, parses
 * frames, and hands them to dispatch. Dispatch posts every state change to the main looper, so
 * items, shownRequests, connected and the timestamps change on one thread. After each change, sync
 * posts turn-result and request notifications, cancels request notifications that went away,
 * refreshes the foreground line, and then either shuts the service down or schedules its next idle
 * check. The static start, stop and reconnect methods reach the live instance through current.
 */
package com.quatevik.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Foreground service that keeps the attention event stream open and posts
 * task-result and request notifications. It gives up after ten minutes
 * without contact, and stops once nothing is running or awaiting a decision
 * after a grace window.
 */
public class AttentionService extends Service {

    /**
     * How long, in milliseconds, the service must stay connected with nothing running and no
     * request pending before an idle shutdown.
     */
    private static final long IDLE_MS = 30_000;
    // Minimum time after start before an idle shutdown is allowed.
    private static final long GRACE_MS = 90_000;
    /**
     * 600,000 ms; while disconnected, sync shuts the service down once lastContact is at least
     * this old.
     */
    private static final long OFFLINE_GIVE_UP_MS = 10 * 60_000;
    /**
     * Cap on the turn markers kept in shared preferences; the oldest are dropped first.
     */
    private static final int REMEMBERED_TURNS = 60;

    /**
     * STOP makes onStartCommand enter the foreground and then shut down at once.
     */
    static final String START = "com.quatevik.app.attention.START";
    static final String STOP = "com.quatevik.app.attention.STOP";

    /**
     * Set in onStartCommand and cleared by shutdown or onDestroy only while it still refers to
     * this instance; volatile so the static helpers see it from any thread.
     */
    private static volatile AttentionService current;

    /**
     * startForegroundService obliges onStartCommand to call startForeground promptly, which it
     * does before any other check.
     */
    static void start(Context appContext) {
        ContextCompat.startForegroundService(
            appContext,
            new Intent(appContext, AttentionService.class).setAction(START)
        );
    }

    /**
     * Runs shutdown on the main looper, the same thread as sync; does nothing when no instance is
     * registered.
     */
    static void stop() {
        AttentionService running = current;
        if (running != null) running.main.post(running::shutdown);
    }

    /**
     * Disconnecting ends the worker's pending read, so loop opens a fresh stream after its backoff
     * sleep.
     */
    static void reconnect() {
        AttentionService running = current;
        if (running != null) running.dropConnection();
    }

    static boolean running() {
        return current != null;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Insertion-ordered, so notifications and counts follow the order in which items arrived; a
     * snapshot event replaces the whole map.
     */
    private final Map<String, JSONObject> items = new LinkedHashMap<>();
    /**
     * Request ids already notified, per item key, so each request notifies once for as long as it
     * stays listed.
     */
    private final Map<String, Set<String>> shownRequests = new HashMap<>();
    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending delayed check.
     */
    private final Runnable idleCheck = this::sync;
    private Thread worker;
    /**
     * Written by the worker and read by dropConnection from other threads.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean stopping;
    /**
     * connected, startedAt, lastContact and idleSince are touched only on the main thread; an
     * idleSince of 0 means not currently idle.
     */
    private boolean connected;
    private long startedAt;
    private long lastContact;
    private long idleSince;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channels must exist before the ongoing notification is posted.
        AttentionNotifications.channels(this);
        Notification ongoing = ongoing("正在连接电脑…");
        // On API 34 and above a foreground service type must be given; special use is passed.
        if (Build.VERSION.SDK_INT >= 34) {
            ServiceCompat.startForeground(
                this,
                AttentionNotifications.ONGOING_ID,
                ongoing,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            );
        } else {
            startForeground(AttentionNotifications.ONGOING_ID, ongoing);
        }
        // startForeground has already run, so even a stop request or a config that is not ready
        // meets the startForegroundService contract before the service stops.
        if ((intent != null && STOP.equals(intent.getAction())) || !AttentionConfig.ready()) {
            shutdown();
            return START_NOT_STICKY;
        }
        // A repeated start resets the timers and the grace window, but a live worker is reused
        // rather than doubled.
        current = this;
        stopping = false;
        startedAt = SystemClock.elapsedRealtime();
        lastContact = startedAt;
        idleSince = 0;
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this::loop, "mobicodex-attention");
            worker.start();
        }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopping = true;
        dropConnection();
        // Drops every pending post, including the idle check and any syncs queued by the worker.
        main.removeCallbacksAndMessages(null);
        if (current == this) current = null;
        super.onDestroy();
    }

    private void shutdown() {
        // stopping is set first, so the worker exits and sync and refreshOngoing become no-ops;
        // the ongoing notification is removed.
        stopping = true;
        dropConnection();
        main.removeCallbacks(idleCheck);
        if (current == this) current = null;
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void dropConnection() {
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
    }

    /**
     * The backoff doubles after each pass: 1 s, 2 s, 4 s and so on, up to 30 s. It resets to 1 s
     * only when stream returns without throwing.
     */
    private void loop() {
        long delay = 1_000;
        while (!stopping) {
            try {
                stream();
                delay = 1_000;
            } catch (Unauthorized expired) {
                // A rejected token is not retried; the service stops.
                main.post(this::shutdown);
                return;
            } catch (IOException | JSONException | RuntimeException failure) {
                // Transient network failure or a malformed frame: back off and reconnect.
            }
            if (stopping) return;
            // Marks the service disconnected and runs sync, which updates the ongoing line and may
            // apply the ten-minute give-up.
            main.post(() -> {
                connected = false;
                sync();
            });
            SystemClock.sleep(delay);
            delay = Math.min(delay * 2, 30_000);
        }
    }

    /**
     * Parses the response line by line. An event: line sets the name, data: lines are joined with
     * newlines, and a blank line dispatches the frame only when both a name and data are present.
     * Returns normally when the server closes the stream or stopping is set.
     */
    private void stream() throws IOException, JSONException {
        HttpURLConnection active = (HttpURLConnection)
            new URL(AttentionConfig.url("/api/attention/events")).openConnection();
        // Published so dropConnection can interrupt it from another thread.
        connection = active;
        try {
            active.setRequestProperty("Authorization", "Bearer " + AttentionConfig.token);
            active.setRequestProperty("Accept", "text/event-stream");
            active.setConnectTimeout(15_000);
            // If no line arrives within 45 s, pings included, the read fails and loop reconnects.
            active.setReadTimeout(45_000);
            int status = active.getResponseCode();
            // Unauthorized is the one failure loop treats as final.
            if (status == 401 || status == 403) throw new Unauthorized();
            if (status != 200) throw new IOException("attention stream " + status);

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                active.getInputStream(), StandardCharsets.UTF_8
            ));
            String eventName = null;
            StringBuilder data = new StringBuilder();
            String line;
            // stopping is checked only between lines; a blocked read waits for data, a timeout or
            // a disconnect.
            while (!stopping && (line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    if (eventName != null && data.length() > 0) {
                        dispatch(eventName, data.toString());
                    }
                    eventName = null;
                    data.setLength(0);
                } else if (line.startsWith("event:")) {
                    // Strips the prefix; trim removes the optional space after the colon.
                    eventName = line.substring(6).trim();
                } else if (line.startsWith("data:")) {
                    if (data.length() > 0) data.append('\n');
                    data.append(line.substring(5).trim());
                }
            }
        } finally {
            // Runs on both normal and exceptional exit, so a finished connection is never left
            // published.
            connection = null;
            active.disconnect();
        }
    }

    /**
     * A ping only refreshes lastContact. Other frames are parsed here on the worker, so malformed
     * JSON throws through stream and loop reconnects; the state change is applied on the main
     * thread.
     */
    private void dispatch(String name, String data) throws JSONException {
        if ("ping".equals(name)) {
            main.post(() -> {
                lastContact = SystemClock.elapsedRealtime();
                sync();
            });
            return;
        }
        JSONObject payload = new JSONObject(data);
        main.post(() -> {
            // Only a non-ping event, such as the snapshot, marks the service connected.
            connected = true;
            lastContact = SystemClock.elapsedRealtime();
            // A snapshot replaces the items, item upserts one, and removed deletes one; other
            // names still count as contact and trigger sync.
            if ("snapshot".equals(name)) {
                items.clear();
                JSONArray list = payload.optJSONArray("items");
                for (int index = 0; list != null && index < list.length(); index += 1) {
                    JSONObject item = list.optJSONObject(index);
                    if (item != null) items.put(item.optString("key"), item);
                }
            } else if ("item".equals(name)) {
                items.put(payload.optString("key"), payload);
            } else if ("removed".equals(name)) {
                items.remove(payload.optString("key"));
            }
            sync();
        });
    }

    /**
     * Uses the warranted flag, contact age and timers to decide between giving up offline,
     * resetting idle, shutting down idle, or scheduling another check.
     */
    private void sync() {
        if (stopping) return;
        boolean warranted = false;
        for (JSONObject item : items.values()) {
            notifyTurn(item);
            notifyRequests(item);
            // Warranted when any item is running or has at least one request.
            warranted |= item.optBoolean("running")
                || (item.optJSONArray("requests") != null && item.optJSONArray("requests").length() > 0);
        }
        // Iterates over a copy, because cancelRequests may remove entries from the map.
        for (String key : new ArrayList<>(shownRequests.keySet())) {
            // An empty live set cancels every request notification of an item that is gone.
            if (!items.containsKey(key)) cancelRequests(key, new HashSet<>());
        }
        refreshOngoing();
        long now = SystemClock.elapsedRealtime();
        main.removeCallbacks(idleCheck);
        if (!connected && now - lastContact >= OFFLINE_GIVE_UP_MS) {
            shutdown();
            return;
        }
        // While work is pending or the stream is down, the idle clock is reset.
        if (warranted || !connected) {
            idleSince = 0;
            return;
        }
        if (idleSince == 0) idleSince = now;
        // Both conditions must hold: 90 s since start and 30 s idle.
        if (now - startedAt >= GRACE_MS && now - idleSince >= IDLE_MS) {
            shutdown();
            return;
        }
        // Waits until both windows have passed, plus a 500 ms margin. Example: 20 s after start
        // with idle just begun gives max(70,000, 30,000) + 500 = 70,500 ms; at that point 90.5 s
        // have passed since start and 70.5 s of idle, so the next sync shuts down.
        long delay = Math.max(
            GRACE_MS - (now - startedAt),
            IDLE_MS - (now - idleSince)
        ) + 500;
        main.postDelayed(idleCheck, delay);
    }

    /**
     * Dedupes on key|turnId in shared preferences, so a turn is handled once even across restarts.
     * The marker is stored even when the notification is suppressed, so the turn never fires
     * later.
     */
    private void notifyTurn(JSONObject item) {
        JSONObject turn = item.optJSONObject("lastTurn");
        if (turn == null) return;
        String key = item.optString("key");
        String marker = key + "|" + turn.optString("turnId");
        SharedPreferences preferences = getSharedPreferences(
            "MobiCodexAttention", MODE_PRIVATE
        );
        List<String> seen = new ArrayList<>();
        try {
            // If parsing fails, seen keeps whatever entries were read before the failure.
            JSONArray stored = new JSONArray(preferences.getString("notifiedTurns", "[]"));
            for (int index = 0; index < stored.length(); index += 1) {
                seen.add(stored.getString(index));
            }
        } catch (JSONException ignored) {
        }
        if (seen.contains(marker)) return;
        seen.add(marker);
        while (seen.size() > REMEMBERED_TURNS) seen.remove(0);
        preferences.edit().putString("notifiedTurns", new JSONArray(seen).toString()).apply();

        if (!AttentionConfig.finished || AttentionConfig.watching(key)) return;

        String status = turn.optString("status");
        String title = item.optString("title", "Codex 任务");
        JSONObject reason = turn.optJSONObject("reason");
        // Only a non-completed turn whose reason code is rate_limited counts, and never for keys
        // starting with "agent:".
        boolean limited = !"completed".equals(status)
            && reason != null
            && "rate_limited".equals(reason.optString("code"))
            && !key.startsWith("agent:");
        String heading = limited ? "额度用完"
            : "completed".equals(status) ? "任务完成"
                : "interrupted".equals(status) ? "任务已中断" : "任务失败";
        // A completed turn, or one with no reason message, shows the title alone; otherwise the
        // message is appended.
        String body = limited ? title + " · 点开换个渠道接着做"
            : "completed".equals(status) || reason == null || reason.optString("message").isEmpty()
                ? title : title + " · " + reason.optString("message");
        NotificationCompat.Builder builder = AttentionNotifications
            .builder(this, AttentionNotifications.DONE)
            .setContentTitle(heading)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(AttentionNotifications.open(this, key, title))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
            .setCategory(NotificationCompat.CATEGORY_STATUS);
        // The id is computed from the item key alone, not from the turn id.
        AttentionNotifications.post(
            this,
            AttentionNotifications.turnId(key),
            AttentionNotifications.privately(this, builder, AttentionNotifications.DONE)
        );
    }

    /**
     * Notifies each request id the first time it is seen for the key, then cancels ids that are no
     * longer listed. An id is marked shown even when approvals are off or the item is being
     * watched.
     */
    private void notifyRequests(JSONObject item) {
        String key = item.optString("key");
        String title = item.optString("title", "Codex 任务");
        JSONArray requests = item.optJSONArray("requests");
        Set<String> live = new HashSet<>();
        Set<String> shown = shownRequests.get(key);
        if (shown == null) shownRequests.put(key, shown = new HashSet<>());
        for (int index = 0; requests != null && index < requests.length(); index += 1) {
            JSONObject request = requests.optJSONObject(index);
            if (request == null) continue;
            String id = request.optString("id");
            live.add(id);
            if (shown.add(id) && AttentionConfig.approvals && !AttentionConfig.watching(key)) {
                postRequest(key, title, request);
            }
        }
        cancelRequests(key, live);
    }

    private void postRequest(String key, String title, JSONObject request) {
        String id = request.optString("id");
        String detail = request.optString("detail");
        JSONArray risks = request.optJSONArray("risks");
        boolean question = "question".equals(request.optString("kind"));
        // The body is the request title, then "：" and the detail if the detail is non-empty, then
        // the first risk on a new line.
        String body = request.optString("title")
            + (detail.isEmpty() ? "" : "：" + detail);
        if (risks != null && risks.length() > 0) {
            body += "\n" + risks.optString(0) + "，请打开 App 处理";
        }
        int notification = AttentionNotifications.requestId(key, id);
        NotificationCompat.Builder builder = AttentionNotifications
            .builder(this, AttentionNotifications.ACTION)
            .setContentTitle((question ? "需要你回答 · " : "需要审批 · ") + title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(AttentionNotifications.open(this, key, title))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER);
        // Allow and deny buttons appear only when the server flags them.
        if (request.optBoolean("canAllow")) {
            builder.addAction(0, "允许一次", action(key, id, "allow", notification, title));
        }
        if (request.optBoolean("canDeny")) {
            builder.addAction(0, "拒绝", action(key, id, "deny", notification, title));
        }
        AttentionNotifications.post(
            this,
            notification,
            AttentionNotifications.privately(this, builder, AttentionNotifications.ACTION)
        );
    }

    private PendingIntent action(
        String key,
        String id,
        String decision,
        int notification,
        String title
    ) {
        Intent intent = new Intent(this, AttentionActionReceiver.class)
            .putExtra("key", key)
            .putExtra("request", id)
            .putExtra("decision", decision)
            .putExtra("notification", notification)
            .putExtra("title", title);
        // The request code mixes the notification id and the decision, so allow and deny get
        // distinct PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras when a code repeats.
        return PendingIntent.getBroadcast(
            this,
            (notification + "|" + decision).hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Removes the ids not in live, then drops the key's entry once nothing is shown and the item
     * is gone.
     */
    private void cancelRequests(String key, Set<String> live) {
        Set<String> shown = shownRequests.get(key);
        if (shown == null) return;
        for (String id : new ArrayList<>(shown)) {
            if (live.contains(id)) continue;
            shown.remove(id);
            int notification = AttentionNotifications.requestId(key, id);
            // Notifications already answered through an action are left as they are.
            if (!AttentionActionReceiver.consumeAnswered(notification)) {
                AttentionNotifications.cancel(this, notification);
            }
        }
        if (shown.isEmpty() && !items.containsKey(key)) shownRequests.remove(key);
    }

    private void refreshOngoing() {
        if (stopping) return;
        // Counts request entries and running items across all items.
        int requests = 0;
        int running = 0;
        for (JSONObject item : items.values()) {
            if (item.optBoolean("running")) running += 1;
            JSONArray values = item.optJSONArray("requests");
            if (values != null) requests += values.length();
        }
        // Priority order: disconnected, then pending requests, then running tasks, then all
        // finished.
        String line = !connected ? "正在连接电脑…"
            : requests > 0 ? requests + " 项等你处理"
                : running > 0 ? running + " 个任务进行中" : "任务已结束";
        // Reuses the foreground notification's id so it is updated in place.
        AttentionNotifications.post(
            this,
            AttentionNotifications.ONGOING_ID,
            ongoingBuilder(line)
        );
    }

    private Notification ongoing(String line) {
        return ongoingBuilder(line).build();
    }

    /**
     * Uses a fixed request code, 7101, with FLAG_UPDATE_CURRENT, so every refresh reuses one
     * PendingIntent.
     */
    private NotificationCompat.Builder ongoingBuilder(String line) {
        Intent intent = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return AttentionNotifications.builder(this, AttentionNotifications.RUNNING)
            .setContentTitle("MobiCodex 正在等任务结果")
            .setContentText(line)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(PendingIntent.getActivity(
                this,
                7101,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            ));
    }

    /**
     * As an IOException it fits stream's throws clause, and loop catches it before the general
     * IOException branch.
     */
    private static final class Unauthorized extends IOException {
        private static final long serialVersionUID = 1;
    }
}
