/*
 * Validates a report string, asks the user for a destination document, then writes the report
 * there on a background thread. The pending flag, guarded by the instance lock, spans the whole
 * flow: save sets it, and each exit of the picker launch and of the callback clears it through
 * finish. Until then, another save is rejected as busy.
 */
package com.quatevik.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Saves a diagnostic report to a document the user picks through
 *  ACTION_CREATE_DOCUMENT, accepting only reports of the expected schema and
 *  size, one export at a time. */
@CapacitorPlugin(name = "DiagnosticExport")
public class DiagnosticExportPlugin extends Plugin {
    /**
     * A 64 KiB limit, applied to both the character count and the UTF-8 byte count.
     */
    private static final int MAX_BYTES = 64 * 1024;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean pending = false;

    /**
     * The character check is a cheap first bound, since each char encodes to at least one UTF-8
     * byte. Then the byte length, the JSON parse and the schema are checked; any failure throws.
     */
    private static byte[] reportBytes(String text) throws Exception {
        if (text == null || text.length() > MAX_BYTES) {
            throw new IllegalArgumentException();
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException();
        }
        JSONObject report = new JSONObject(text);
        if (!"mobile-codex-message-diagnostics-v2".equals(report.optString("schema"))) {
            throw new IllegalArgumentException();
        }
        return bytes;
    }

    @PluginMethod
    public synchronized void save(PluginCall call) {
        if (pending) {
            call.reject("diagnostic_export_busy");
            return;
        }
        try {
            // The result is discarded here; the callback recomputes the bytes from the same call.
            reportBytes(call.getString("text"));
        } catch (Exception invalid) {
            call.reject("diagnostic_file_invalid");
            return;
        }
        // Set only after validation, so a rejected call blocks nothing.
        pending = true;
        bridge.executeOnMainThread(() -> {
            try {
                Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                request.addCategory(Intent.CATEGORY_OPENABLE);
                request.setType("application/json");
                request.putExtra(
                    Intent.EXTRA_TITLE,
                    "mobile-codex-diagnostics-" + System.currentTimeMillis() + ".json"
                );
                // The picker result is routed by name to documentSelected.
                startActivityForResult(call, request, "documentSelected");
            } catch (RuntimeException failure) {
                // Clears pending when the picker cannot be launched.
                finish();
                call.reject("diagnostic_export_unavailable");
            }
        });
    }

    @ActivityCallback
    private void documentSelected(PluginCall call, ActivityResult result) {
        // Even without a saved call the flag is cleared, so later saves are not blocked.
        if (call == null) {
            finish();
            return;
        }
        // A cancelled picker resolves rather than rejects.
        if (result.getResultCode() != Activity.RESULT_OK) {
            finish();
            JSObject cancelled = new JSObject();
            cancelled.put("status", "cancelled");
            call.resolve(cancelled);
            return;
        }
        Intent data = result.getData();
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            finish();
            call.reject("diagnostic_export_failed");
            return;
        }
        // The write runs off the main thread on the single-thread executor.
        executor.execute(() -> {
            try {
                byte[] bytes = reportBytes(call.getString("text"));
                try (OutputStream output = getContext()
                    .getContentResolver()
                    .openOutputStream(uri, "wt")) {
                    if (output == null) {
                        throw new IllegalStateException();
                    }
                    output.write(bytes);
                }
                JSObject saved = new JSObject();
                saved.put("status", "saved");
                call.resolve(saved);
            } catch (Exception failure) {
                call.reject("diagnostic_export_failed");
            } finally {
                // Clears pending after success or failure alike.
                finish();
            }
        });
    }

    private synchronized void finish() {
        pending = false;
    }

    @Override
    protected void handleOnDestroy() {
        // shutdown stops new tasks; an already queued write still runs.
        executor.shutdown();
        super.handleOnDestroy();
    }
}
