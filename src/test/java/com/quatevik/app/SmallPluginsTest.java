/*
 * Each test starts a fresh MainActivity with a WebLayer on its bridge, checks the plugin replies,
 * and checks the effects outside the bridge. Those effects are the ciphertext in shared
 * preferences, the system clipboard, and the document picker intent together with the file written
 * once a result is fed back. The keystore provider is installed before launch because Robolectric
 * has no "AndroidKeyStore" provider.
 */
package com.quatevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.quatevik.stubs.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;

/** SecureCredentials, Clipboard and DiagnosticExport, called through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class SmallPluginsTest {
    /**
     * A minimal report that the export accepts: this schema and an empty messages array. The
     * rejection test derives bad variants from it.
     */
    private static final String REPORT = "{\"schema\":\"mobile-codex-message-diagnostics-v2\",\"messages\":[]}";
    private MainActivity activity;
    private WebLayer web;

    @Before
    public void launch() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
        activity = MainActivityTest.launch().get();
        web = new WebLayer(activity.getBridge());
    }

    private static JSObject with(String key, String value) {
        JSObject data = new JSObject();
        data.put(key, value);
        return data;
    }

    @Test
    public void credentialsSaveAndLoadAcrossLaunches() {
        // With nothing saved, load answers the empty JSON object string rather than failing.
        assertEquals("{}", web.call("SecureCredentials", "load").data.getString("value"));
        assertTrue(web.call("SecureCredentials", "save", with("value", "{\"token\":\"密钥\"}")).ok);
        // The saved value lands in this preferences file under "ciphertext"; the assertion only
        // proves the plain text is not readable there.
        String stored = activity.getSharedPreferences("mobile-codex-secure-credentials", Context.MODE_PRIVATE)
            .getString("ciphertext", "");
        assertFalse(stored.contains("token"));
        // A second launch gets a new activity and bridge; loading there reads the stored
        // ciphertext back using the key the provider still holds in memory.
        web = new WebLayer(MainActivityTest.launch().get().getBridge());
        assertEquals("{\"token\":\"密钥\"}", web.call("SecureCredentials", "load").data.getString("value"));
    }

    @Test
    public void credentialsRejectBadValuesAndUnreadableCiphertext() {
        // Save is refused when the value is missing and when it is 65537 characters long.
        assertFalse(web.call("SecureCredentials", "save").ok);
        assertFalse(web.call("SecureCredentials", "save", with("value", "x".repeat(65537))).ok);
        web.call("SecureCredentials", "save", with("value", "secret"));
        SharedPreferences prefs = activity.getSharedPreferences("mobile-codex-secure-credentials", Context.MODE_PRIVATE);
        // The stored form is two Base64 parts joined by ':'. Flipping one bit in the first byte of
        // the second part must make load fail with the fixed unlock message instead of returning
        // altered text.
        String[] stored = prefs.getString("ciphertext", "").split(":");
        byte[] sealed = Base64.decode(stored[1], Base64.NO_WRAP);
        sealed[0] ^= 1;
        // commit writes synchronously, so the tampered value is in place before load reads it.
        prefs.edit().putString("ciphertext", stored[0] + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
        WebLayer.Reply load = web.call("SecureCredentials", "load");
        assertFalse(load.ok);
        assertEquals("Could not unlock saved credentials", load.data.getString("message"));
    }

    @Test
    public void clipboardWritesTextAndRequiresIt() {
        assertTrue(web.call("Clipboard", "write", with("string", "复制的文字")).ok);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制的文字", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // An empty string is still written and replaces the earlier clip; only a missing "string"
        // key gives clipboard_text_required.
        assertTrue(web.call("Clipboard", "write", with("string", "")).ok);
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("clipboard_text_required", web.call("Clipboard", "write").data.getString("message"));
    }

    /**
     * The picker may start after the call is sent, so this idles the main looper until Robolectric
     * records a started activity; the one-slot array lets the lambda hand that activity out.
     */
    private ShadowActivity.IntentForResult awaitPicker() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        WebLayer.await(() -> (picker[0] = shadow.getNextStartedActivityForResult()) != null);
        return picker[0];
    }

    @Test
    public void exportWritesTheReportToThePickedDocument() throws Exception {
        // send is used rather than call because save answers only after the picker returns, so
        // waiting for an answer here would time out.
        String save = web.send("DiagnosticExport", "save", with("text", REPORT));
        Intent picker = awaitPicker().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/json", picker.getType());
        File document = File.createTempFile("report", ".json");
        // A file URI is fed back as the picked document; the plugin writes the report there and
        // answers "saved".
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        WebLayer.await(() -> !web.answers(save).isEmpty());
        assertEquals("saved", web.answers(save).get(0).data.getString("status"));
        assertEquals(REPORT, new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportRejectsInvalidAndConcurrentReportsAndResolvesCancel() {
        // Rejected inputs are no text, non-JSON, a wrong schema, and a well-formed report whose
        // one message is 22000 characters (66000 bytes in UTF-8). Each must be answered with
        // diagnostic_file_invalid.
        for (String bad : new String[] {null, "not json", "{\"schema\":\"other\"}",
            REPORT.replace("[]", "[\"" + "长".repeat(22000) + "\"]")}) {
            JSObject data = bad == null ? new JSObject() : with("text", bad);
            assertEquals("diagnostic_file_invalid", web.call("DiagnosticExport", "save", data).data.getString("message"));
        }
        String first = web.send("DiagnosticExport", "save", with("text", REPORT));
        Intent picker = awaitPicker().intent;
        // While the first save waits on its picker, a second save is refused at once as busy.
        assertEquals("diagnostic_export_busy",
            web.call("DiagnosticExport", "save", with("text", REPORT)).data.getString("message"));
        // Cancelling the picker resolves the first call with status "cancelled" rather than an
        // error. It also frees the plugin, so the next save opens a new picker.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        WebLayer.await(() -> !web.answers(first).isEmpty());
        assertEquals("cancelled", web.answers(first).get(0).data.getString("status"));
        web.send("DiagnosticExport", "save", with("text", REPORT));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, awaitPicker().intent.getAction());
    }
}
