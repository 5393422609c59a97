/*
 * Plays the JavaScript side of the Capacitor bridge. send builds a PluginCall with a fresh
 * callback id and hands it to Bridge.callPluginMethod. Because this object is the call's
 * MessageHandler, every resolve, reject and listener event returns through sendResponseMessage
 * into one list, which tests filter by callback id. await pumps the main looper so plugin work
 * posted there runs; ids are unique only within one WebLayer.
 */
package com.quatevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Calls plugins through the bridge as the web layer does and keeps what the bridge posts back. */
final class WebLayer extends MessageHandler {
    /** One answer of the bridge: a call's result or an event sent to a listener. */
    static final class Reply {
        final String callbackId;
        final boolean ok;
        final JSObject data;

        Reply(String callbackId, boolean ok, JSObject data) {
            this.callbackId = callbackId;
            this.ok = ok;
            this.data = data;
        }
    }

    private final Bridge bridge;
    /**
     * Replies may be added from threads other than the test thread while that thread reads them,
     * hence a copy-on-write list.
     */
    private final List<Reply> replies = new CopyOnWriteArrayList<>();
    /**
     * Numbers the callback ids so repeated calls to the same method stay apart, for example
     * "Clipboard.write#3".
     */
    private int calls;

    WebLayer(Bridge bridge) {
        super(bridge, bridge.getWebView(), null);
        this.bridge = bridge;
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
        // An error result wins over a success result, ok is true only when no error was passed,
        // and a missing result becomes an empty object.
        PluginResult result = error != null ? error : success;
        try {
            replies.add(new Reply(call.getCallbackId(), error == null,
                result == null ? new JSObject() : new JSObject(result.toString())));
        } catch (JSONException bad) {
            throw new AssertionError(bad);
        }
        // Kept-alive calls such as listeners stay saved in the bridge, so later events reach the
        // same callback id; other calls are released after their one answer.
        if (!call.isKeptAlive()) call.release(bridge);
    }

    /** Sends the call without waiting; returns its callback id. */
    String send(String plugin, String method, JSObject data) {
        String callbackId = plugin + "." + method + "#" + (++calls);
        bridge.callPluginMethod(plugin, method, new PluginCall(this, plugin, callbackId, method, data));
        return callbackId;
    }

    /** Sends the call and waits for its first answer. */
    Reply call(String plugin, String method, JSObject data) {
        String callbackId = send(plugin, method, data);
        await(() -> !answers(callbackId).isEmpty());
        return answers(callbackId).get(0);
    }

    Reply call(String plugin, String method) {
        return call(plugin, method, new JSObject());
    }

    /** Adds a listener as the web layer does; events(...) reads what it receives. */
    String listen(String plugin, String event) {
        JSObject data = new JSObject();
        data.put("eventName", event);
        String callbackId = send(plugin, "addListener", data);
        // addListener never resolves, so registration counts as done once the bridge has saved the
        // call under its id.
        await(() -> bridge.getSavedCall(callbackId) != null);
        return callbackId;
    }

    List<JSObject> events(String callbackId) {
        List<JSObject> events = new ArrayList<>();
        for (Reply reply : answers(callbackId)) events.add(reply.data);
        return events;
    }

    List<Reply> answers(String callbackId) {
        List<Reply> found = new ArrayList<>();
        // Replies keep their arrival order, so index 0 is a call's first answer and the last entry
        // is the newest event.
        for (Reply reply : replies) if (reply.callbackId.equals(callbackId)) found.add(reply);
        return found;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) {
        // idle() runs only tasks due on Robolectric's clock; the short sleep gives background
        // threads real time, and the deadline is measured in wall time, not looper time.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }
}
