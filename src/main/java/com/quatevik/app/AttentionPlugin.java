/*
 * Capacitor plugin through which the web layer drives the attention watcher: configure writes
 * endpoint, token and the two alert toggles into AttentionConfig and stops or reconnects
 * AttentionService, while start launches it. The lifecycle hooks keep AttentionConfig.appVisible
 * current, and setViewing sets viewingKey; AttentionConfig.watching combines the two. Notification
 * taps arrive as OPEN_ACTION intents that handleIntent turns into "open" events. Most methods
 * resolve with the state() object, which reports permission, whether the service runs and how the
 * done channel alerts.
 */
package com.quatevik.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Objects;

/** Bridges the attention watcher to the web layer. See {@link AttentionService}. */
@CapacitorPlugin(
        name = "Attention",
        permissions = {
                @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS)
        }
)
public class AttentionPlugin extends Plugin {
    @Override
    public void load() {
        AttentionConfig.appVisible = true;
        AttentionNotifications.channels(getContext());
        // Handles an activity launched by a notification tap.
        handleIntent(getActivity().getIntent());
    }

    @Override
    protected void handleOnResume() {
        AttentionConfig.appVisible = true;
    }

    @Override
    protected void handleOnPause() {
        AttentionConfig.appVisible = false;
    }

    @PluginMethod
    public void configure(PluginCall call) {
        // Empty-string defaults make a missing endpoint or token fail ready() instead of leaving
        // null.
        String endpoint = call.getString("endpoint", "");
        String token = call.getString("token", "");
        // Compared before overwriting; Objects.equals copes with the null initial config, so a
        // first call with any endpoint sets reconnect to true.
        boolean reconnect = !Objects.equals(endpoint, AttentionConfig.endpoint)
                || !Objects.equals(token, AttentionConfig.token);

        AttentionConfig.endpoint = endpoint;
        AttentionConfig.token = token;
        // getBoolean can return null, so Boolean.TRUE.equals turns that into false rather than
        // unboxing it; a missing key defaults to true.
        AttentionConfig.finished = Boolean.TRUE.equals(call.getBoolean("finished", true));
        AttentionConfig.approvals = Boolean.TRUE.equals(call.getBoolean("approvals", true));

        // Stops when the config is unusable or both alert kinds are off; otherwise it only
        // reconnects after a change of host or token. It never starts the service.
        if (!AttentionConfig.ready() || (!AttentionConfig.finished && !AttentionConfig.approvals)) {
            AttentionService.stop();
        } else if (reconnect) {
            // New host or token: drop the old connection.
            AttentionService.reconnect();
        }
        call.resolve(state());
    }

    @PluginMethod
    public void start(PluginCall call) {
        // state() is read before starting, so "running" in the reply shows the value from before
        // this call.
        JSObject out = state();
        if (AttentionConfig.ready() && (AttentionConfig.finished || AttentionConfig.approvals)) {
            try {
                AttentionService.start(getContext());
                out.put("started", true);
            } catch (IllegalStateException | SecurityException error) {
                out.put("started", false);
            }
        } else {
            out.put("started", false);
        }
        call.resolve(out);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        AttentionService.stop();
        call.resolve();
    }

    /** Track which thread the user is looking at; a missing key clears it. */
    @PluginMethod
    public void setViewing(PluginCall call) {
        // A null key makes watching() false for every thread.
        AttentionConfig.viewingKey = call.getString("key", null);
        call.resolve();
    }

    @PluginMethod
    public void permission(PluginCall call) {
        call.resolve(state());
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Below Android 13 there is no runtime notification permission to ask for, and an already
        // granted permission needs no prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getPermissionState("notifications") == PermissionState.GRANTED) {
            call.resolve(state());
            return;
        }
        // The callback re-reports state() whatever the user chose.
        requestPermissionForAlias("notifications", call, "permissionResult");
    }

    // Reached by name from requestPermissionForAlias, so the method name must stay
    // "permissionResult".
    @PermissionCallback
    private void permissionResult(PluginCall call) {
        call.resolve(state());
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        getActivity().startActivity(appSettings());
        call.resolve();
    }

    @PluginMethod
    public void openChannelSettings(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Opens the settings page of the done channel itself, not of the whole app.
            Intent channel = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, AttentionNotifications.DONE);
            try {
                getActivity().startActivity(channel);
                call.resolve();
                return;
            } catch (ActivityNotFoundException ignored) {
                // A ROM without channel-level settings falls through to the app page.
            }
        }
        getActivity().startActivity(appSettings());
        call.resolve();
    }

    // On Android 8 and later it opens the app's notification page; older versions get the general
    // app details page.
    private Intent appSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        }
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
    }

    void handleIntent(Intent intent) {
        // Ignores launcher and any other intent without OPEN_ACTION.
        if (intent == null || !AttentionNotifications.OPEN_ACTION.equals(intent.getAction())) {
            return;
        }
        String key = intent.getStringExtra(AttentionNotifications.EXTRA_KEY);
        if (key == null) return;
        JSObject event = new JSObject();
        event.put("key", key);
        event.put("title", intent.getStringExtra(AttentionNotifications.EXTRA_TITLE));
        // Consume the intent so a re-delivery is not handled twice.
        intent.setAction(Intent.ACTION_MAIN);
        intent.removeExtra(AttentionNotifications.EXTRA_KEY);
        // The final true asks Capacitor to hold the event until a listener consumes it, so a tap
        // that cold-starts the app still reaches the web layer once it subscribes.
        notifyListeners("open", event, true);
    }

    private JSObject state() {
        JSObject out = new JSObject();
        // Reflects the app-wide notification switch, which can be off even with the runtime
        // permission granted.
        boolean enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        String permission;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permission = enabled ? "granted" : "denied";
        } else {
            PermissionState state = getPermissionState("notifications");
            if (state == PermissionState.GRANTED) {
                // A granted permission with notifications switched off for the app still reports
                // "denied".
                permission = enabled ? "granted" : "denied";
            } else {
                // Any state other than GRANTED or DENIED, such as PROMPT, reports "prompt".
                permission = state == PermissionState.DENIED ? "denied" : "prompt";
            }
        }
        out.put("permission", permission);
        out.put("running", AttentionService.running());

        // Whether the done channel heads-up and vibrates; assumed on when the
        // channel cannot be inspected.
        boolean banner = true;
        boolean vibrate = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    getContext().getSystemService(NotificationManager.class);
            NotificationChannel done =
                    manager == null ? null : manager.getNotificationChannel(AttentionNotifications.DONE);
            if (done != null) {
                // Only IMPORTANCE_HIGH or above counts as a banner; a user who lowers the channel
                // to default importance gets banner false.
                banner = done.getImportance() >= NotificationManager.IMPORTANCE_HIGH;
                vibrate = done.shouldVibrate();
            }
        }
        out.put("banner", banner);
        out.put("vibrate", vibrate);
        return out;
    }
}
