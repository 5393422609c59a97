/*
 * Exposes one plugin method that puts a WebView-supplied string on the system clipboard as plain
 * text, then resolves the call or rejects it with an error code.
 */
package com.quatevik.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Writes inbound WebView text to the Android system clipboard. */
@CapacitorPlugin(name = "Clipboard")
public class ClipboardPlugin extends Plugin {
    @PluginMethod
    public void write(PluginCall call) {
        // A missing argument is rejected; an empty string is still written.
        String text = call.getString("string");
        if (text == null) {
            call.reject("clipboard_text_required");
            return;
        }
        // The clipboard is accessed on the main thread; any runtime failure there is reported as
        // clipboard_unavailable.
        bridge.executeOnMainThread(() -> {
            try {
                ClipboardManager clipboard = (ClipboardManager)
                    getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) {
                    call.reject("clipboard_unavailable");
                    return;
                }
                // The string is the clip's label, not its content.
                clipboard.setPrimaryClip(ClipData.newPlainText("Mobile Codex", text));
                call.resolve();
            } catch (RuntimeException failure) {
                call.reject("clipboard_unavailable");
            }
        });
    }
}
