package com.quatevik.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Notification plumbing shared by the watcher, the plugin and the action
 * receiver.
 */
final class AttentionNotifications {
    /** Channel for finished, failed or interrupted tasks; heads-up and vibrates. */
    static final String DONE = "attention_done_v2";

    /**
     * Old done channel. Android never lets an app raise a channel's importance
     * once created, so it is deleted rather than repaired.
     */
    static final String LEGACY_DONE = "attention_done";

    /**
     * Low-importance channel for the ongoing notification while the watcher runs.
     */
    static final String RUNNING = "attention_running";

    /** Channel for prompts waiting on an approval or answer. */
    static final String ACTION = "attention_action";

    /**
     * Fixed id, so the ongoing notification is always updated in place.
     */
    static final int ONGOING_ID = 7100;

    /** Notification id for alerts about the turns of the item with this key. */
    static int turnId(String key) {
        // The prefix keeps a turn id apart from a request id hashed from the same text.
        return ("turn|" + key).hashCode();
    }

    /** Notification id for a request waiting on the item with this key. */
    static int requestId(String key, String id) {
        return ("request|" + key + "|" + id).hashCode();
    }

    /** Carrying the action makes the open intent distinct from the launcher entry. */
    static final String OPEN_ACTION = "com.quatevik.app.OPEN_ATTENTION";

    static final String EXTRA_KEY = "mobicodexAttentionKey";

    static final String EXTRA_TITLE = "mobicodexAttentionTitle";

    /** Amber accent shared by every attention notification. */
    private static final int AMBER = 0xFFF59E0B;

    private AttentionNotifications() {
    }

    static void channels(Context context) {
        // Channels exist only from Android 8.0 onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        NotificationChannel running = new NotificationChannel(
                RUNNING, "任务进行中", NotificationManager.IMPORTANCE_LOW);
        running.setDescription("有任务在跑时保持和电脑的连接");
        running.setShowBadge(false);

        NotificationChannel done = new NotificationChannel(
                DONE, "任务完成", NotificationManager.IMPORTANCE_HIGH);
        done.setDescription("手机上发出的任务完成、失败或中断，在屏幕上方弹出并震动");
        done.enableVibration(true);
        // This is read before DONE is created. The silence is copied only when DONE does not exist
        // yet, so later runs leave the user's DONE settings alone.
        NotificationChannel legacy = manager.getNotificationChannel(LEGACY_DONE);
        if (legacy != null && legacy.getImportance() == NotificationManager.IMPORTANCE_NONE
                && manager.getNotificationChannel(DONE) == null) {
            // Keep the user's choice to silence the old channel.
            done.setImportance(NotificationManager.IMPORTANCE_NONE);
        }

        NotificationChannel action = new NotificationChannel(
                ACTION, "需要审批", NotificationManager.IMPORTANCE_HIGH);
        action.setDescription("Agent 等你批准或回答");

        // Re-creating an existing channel updates its name and description but keeps the
        // importance the user set.
        manager.createNotificationChannel(running);
        manager.createNotificationChannel(done);
        manager.createNotificationChannel(action);

        // The legacy channel is deleted only after its setting has been carried over to DONE.
        if (legacy != null) manager.deleteNotificationChannel(LEGACY_DONE);
    }

    /**
     * Open the app on a thread. Distinct requestCode and action keep it from
     * merging with the launcher intent or another thread's pending intent.
     */
    static PendingIntent open(Context context, String key, String title) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(OPEN_ACTION)
                .putExtra(EXTRA_KEY, key)
                .putExtra(EXTRA_TITLE, title)
                // Bring the already-running window forward instead of stacking a
                // second activity.
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is derived from the key, so each thread gets its own pending intent.
        // FLAG_UPDATE_CURRENT refreshes the title extra on a reused one.
        return PendingIntent.getActivity(context, ("open|" + key).hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static NotificationCompat.Builder builder(Context context, String channel) {
        return new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_stat_mobicodex)
                .setColor(AMBER)
                // Updates to a notification already shown do not alert again.
                .setOnlyAlertOnce(true);
    }

    /**
     * Mark an alert "private" and attach the public body shown on the lock
     * screen, which says only that something needs attention, not what.
     */
    static NotificationCompat.Builder privately(Context context, NotificationCompat.Builder builder,
            String channel) {
        // A fresh builder on the same channel, so the lock-screen body has no title or text from
        // the real alert.
        NotificationCompat.Builder publicVersion =
                builder(context, channel)
                        .setContentTitle("MobiCodex")
                        .setContentText("有任务需要你查看");
        return builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion.build());
    }

    /** Post only while the app's notifications are enabled. */
    static void post(Context context, int notificationId,
            NotificationCompat.Builder builder) {
        NotificationManagerCompat notifications = NotificationManagerCompat.from(context);
        // When the app's notifications are disabled, nothing is posted and the call returns
        // quietly.
        if (notifications.areNotificationsEnabled()) {
            notifications.notify(notificationId, builder.build());
        }
    }

    static void cancel(Context context, int notificationId) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    /**
     * Replace a prompt answered from the shade with the result of that answer,
     * on the approval channel. It clears itself after a minute.
     */
    static void outcome(Context context, int notification, String key, String title, String text) {
        // The prompt's id is reused so this result replaces it. It clears when tapped or after
        // 60000 ms.
        post(context, notification, privately(context,
                builder(context, ACTION).setContentTitle(title).setContentText(text)
                        .setContentIntent(open(context, key, title)).setAutoCancel(true)
                        .setTimeoutAfter(60000L),
                ACTION));
    }
}
