/*
 * Handles a press on a prompt's action button in the notification shade by sending the user's
 * decision for a waiting request to the host, then replacing the prompt with a notification that
 * reports the result. onReceive reads the extras, holds the broadcast open with goAsync and hands
 * the HTTP POST in respond to a new thread, where the status code picks the result text. The
 * prompt's notification id goes into a shared synchronized set, and consumeAnswered takes it back
 * out, so other code can tell the shade already handled that prompt.
 */
package com.quatevik.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a prompt from the shade.
 *
 * <p>The round trip runs on a worker thread and {@link PendingResult} keeps
 * the broadcast alive while it does.</p>
 */
public class AttentionActionReceiver extends BroadcastReceiver {
    /** Notification ids of prompts answered from the shade. */
    private static final Set<Integer> ANSWERED = Collections.synchronizedSet(new HashSet<>());

    /** Take an id the shade already answered, consuming the record. */
    static boolean consumeAnswered(int notification) {
        // remove returns true only when the id was present, so each recorded id is reported once
        // and a repeat call returns false.
        return ANSWERED.remove(notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String key = intent.getStringExtra("key");
        String id = intent.getStringExtra("request");
        String decision = intent.getStringExtra("decision");
        String title = intent.getStringExtra("title");
        // A missing extra gives 0, which is still recorded and used as the notification id below.
        int notification = intent.getIntExtra("notification", 0);
        // Without key, request or decision nothing can be sent, so the broadcast ends here before
        // goAsync or any thread.
        if (key == null || id == null || decision == null) return;
        if (title == null) title = "MobiCodex";
        Context app = context.getApplicationContext();
        PendingResult pending = goAsync();
        // The lambda needs an effectively final copy because title may be reassigned above.
        String prompt = title;
        new Thread(() -> {
            // Shown when the answer could not be delivered.
            String outcome = "没发出去，请打开 App 处理";
            try {
                // -1 marks a missing endpoint or token and skips the network call entirely.
                int status = AttentionConfig.ready() ? respond(key, id, decision) : -1;
                if (status == 200) {
                    // Any decision other than "allow" gets the rejected text.
                    outcome = "allow".equals(decision) ? "已允许，任务继续" : "已拒绝";
                } else if (status == 410) {
                    outcome = "这一项已经处理过了";
                } else if (status == 409) {
                    outcome = "这一项要在 App 里处理";
                } else if (status == -1) {
                    outcome = "请打开 App 处理";
                }
            } catch (IOException | JSONException error) {
            }
            // Recorded whatever the status, including a caught IOException or JSONException, which
            // keeps the default undelivered text.
            ANSWERED.add(notification);
            // Posting under the prompt's own id replaces the prompt rather than adding a second
            // notification.
            AttentionNotifications.outcome(app, notification, key, prompt, outcome);
            // Ends the broadcast held by goAsync only after the result notification is posted.
            pending.finish();
        }, "mobicodex-attention-action").start();
    }

    private static int respond(String key, String id, String decision)
            throws IOException, JSONException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(AttentionConfig.url("/api/attention/respond")).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + AttentionConfig.token);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = new JSONObject()
                    .put("key", key)
                    .put("requestId", id)
                    .put("decision", decision)
                    .toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return connection.getResponseCode();
        } finally {
            // Runs even when writing the body throws.
            connection.disconnect();
        }
    }
}
