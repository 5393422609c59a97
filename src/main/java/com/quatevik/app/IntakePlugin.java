/*
 * Turns Android share intents and launcher-shortcut intents into "share" and "shortcut" events for
 * the web layer. handleIntent reads the extras it needs, then strips the intent so a later pass
 * finds nothing. Shared content URIs are copied on one background worker into a UUID-named folder
 * under the cache's share directory, and the event lists the copied files. The same worker deletes
 * folders older than a day and single folders on request, so copying and deletion run one at a
 * time. setRecentThreads publishes up to three thread shortcuts that come back through
 * handleIntent.
 */
package com.quatevik.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "Intake")
public class IntakePlugin extends Plugin {
    /**
     * Extra that names the shortcut target. setRecentThreads writes it and consumeIntent removes
     * it.
     */
    private static final String EXTRA_SHORTCUT = "mobicodexShortcut";
    private static final String SHORTCUT_ACTION = "com.quatevik.app.SHORTCUT";
    /**
     * Caps copied images per share by count of successful copies, so sharing 12 readable images
     * copies 9 and reports 3 skipped.
     */
    private static final int MAX_IMAGES = 9;
    /**
     * 25 MiB, which is 26,214,400 bytes, per image.
     */
    private static final long MAX_IMAGE_BYTES = 25L * 1024L * 1024L;
    /**
     * One day, which is 86,400,000 ms. clearExpired removes share folders last modified before now
     * minus this.
     */
    private static final long CACHE_AGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * A single worker runs copies, expiry and clears in submission order, so they never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void load() {
        // This task is queued before the launch intent is handled, so the sweep runs ahead of any
        // copy that the intent schedules.
        executor.execute(() -> {
            try {
                clearExpired();
            } catch (IOException | RuntimeException ignored) {
                // Best-effort startup maintenance.
            }
        });
        // Later intents reach handleIntent through MainActivity.onNewIntent.
        handleIntent(getActivity().getIntent());
    }

    /**
     * Runs on whichever thread delivers the intent. Only the file copying is moved to the worker.
     */
    void handleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (SHORTCUT_ACTION.equals(action)) {
            JSObject detail = new JSObject();
            try {
                String target = intent.getStringExtra(EXTRA_SHORTCUT);
                // Any target other than these three returns without an event. The finally block
                // still strips the intent.
                if (!"new-task".equals(target) && !"voice".equals(target) && !"thread".equals(target)) return;
                detail.put("target", target);
                if ("thread".equals(target)) {
                    String key = intent.getStringExtra("key");
                    // A thread shortcut needs a non-empty key. The title is optional.
                    if (key == null || key.isEmpty()) return;
                    detail.put("key", key);
                    String title = intent.getStringExtra("title");
                    if (title != null) detail.put("title", title);
                }
            } catch (RuntimeException ignored) {
                return;
            } finally {
                // Runs on every exit, including the early returns, so a malformed intent is still
                // cleared and not reprocessed when the activity reads its intent again.
                consumeIntent(intent);
            }
            // The true flag makes Capacitor hold the event until a listener registers, so a
            // cold-start shortcut isn't lost before the web app subscribes.
            notifyListeners("shortcut", detail, true);
            return;
        }

        // Other actions return here before consumeIntent, so their intent is left intact.
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
        final String text;
        final String subject;
        List<Uri> streams = new ArrayList<>();
        try {
            CharSequence rawText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            CharSequence rawSubject = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
            // toString keeps only the characters of styled text.
            text = rawText == null ? null : rawText.toString();
            subject = rawSubject == null ? null : rawSubject.toString();
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> values = readStreams(intent);
                if (values != null) streams.addAll(values);
            } else {
                Uri uri = readStream(intent);
                if (uri != null) streams.add(uri);
            }
        } catch (RuntimeException ignored) {
            return;
        } finally {
            consumeIntent(intent);
        }
        // The extras were read into locals because the intent has already been stripped by the
        // time the worker runs this.
        executor.execute(() -> receiveShare(text, subject, streams));
    }

    private static Uri readStream(Intent intent) {
        // API 33 added the typed overload. Older releases only have the untyped form.
        return Build.VERSION.SDK_INT >= 33
            ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
            : intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private static ArrayList<Uri> readStreams(Intent intent) {
        return Build.VERSION.SDK_INT >= 33
            ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
            : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    private static void consumeIntent(Intent intent) {
        // Resetting the action and extras keeps the intent from being handled twice.
        intent.setAction(Intent.ACTION_MAIN);
        intent.removeExtra(Intent.EXTRA_TEXT);
        intent.removeExtra(Intent.EXTRA_SUBJECT);
        intent.removeExtra(Intent.EXTRA_STREAM);
        intent.removeExtra(EXTRA_SHORTCUT);
        intent.removeExtra("key");
        intent.removeExtra("title");
        // Android also mirrors EXTRA_STREAM URIs into the clip data, so that is dropped as well.
        intent.setClipData(null);
    }

    /**
     * Runs on the worker. Each stream is copied into one new folder, and failures are counted
     * rather than aborting the share.
     */
    private void receiveShare(final String text, final String subject, final List<Uri> streams) {
        String id = UUID.randomUUID().toString();
        JSArray images = new JSArray();
        int failed = 0;
        for (int i = 0; i < streams.size(); i++) {
            // The cap is checked against successful copies, not the index, so earlier failures let
            // later streams still be tried.
            if (images.length() >= MAX_IMAGES) {
                failed += 1;
                continue;
            }
            try {
                images.put(copyImage(streams.get(i), id, i));
            } catch (IOException | RuntimeException error) {
                failed += 1;
                Log.w("MobiCodexIntake", "share image skipped: " + error.getClass().getSimpleName() + ": " + error.getMessage());
            }
        }
        // Whitespace-only text counts as empty. For example, one unreadable image and no text
        // gives 0 images and 1 failure: the folder is removed and a toast is shown.
        if (images.length() == 0 && (text == null || text.trim().isEmpty()) && (subject == null || subject.trim().isEmpty())) {
            // copyImage may have created the folder before failing, so it is removed here.
            try { deleteTree(new File(shareRoot(), id)); } catch (IOException | RuntimeException ignored) {}
            // Toasts must be shown on the main thread.
            if (failed > 0) bridge.executeOnMainThread(() -> Toast.makeText(getContext(), "没能读取分享的图片", Toast.LENGTH_SHORT).show());
            return;
        }

        JSObject detail = new JSObject();
        detail.put("id", id);
        // JSONObject.NULL keeps the key present as JSON null instead of dropping it.
        detail.put("text", text == null ? JSONObject.NULL : text);
        detail.put("subject", subject == null ? JSONObject.NULL : subject);
        detail.put("images", images);
        detail.put("skipped", failed);
        // Publish only fully copied files.
        bridge.executeOnMainThread(() -> notifyListeners("share", detail, true));
    }

    private JSObject copyImage(Uri source, String id, int index) throws IOException {
        if (source == null || !"content".equals(source.getScheme())) throw new IOException("Unsupported image URI");
        String authority = source.getAuthority();
        // Authorities that start with this app's package name plus a dot are rejected.
        if (authority == null || authority.startsWith(getContext().getPackageName() + ".")) throw new IOException("Unsupported image URI");
        ContentResolver resolver = getContext().getContentResolver();
        String name = imageName(resolver, source);
        String type = resolver.getType(source);
        // With no provider type, the type is guessed from the name. "photo.jpg" becomes
        // image/jpeg, and "notes.txt" is rejected below.
        if (type == null) type = URLConnection.guessContentTypeFromName(name);
        if (type == null || !type.startsWith("image/")) throw new IOException("Unsupported image type");
        File directory = new File(shareRoot(), id);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Share cache unavailable");
        // The index prefix keeps two sources with the same display name apart, for example
        // "0-image" and "1-image".
        File target = new File(directory, index + "-" + name);
        long copied = 0;
        boolean success = false;
        try {
            try (InputStream input = resolver.openInputStream(source); FileOutputStream output = new FileOutputStream(target)) {
                if (input == null) throw new IOException("Image unavailable");
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    copied += read;
                    // The check comes before the write, so the chunk that crosses the limit is
                    // never written to disk.
                    if (copied > MAX_IMAGE_BYTES) throw new IOException("Image too large");
                    output.write(buffer, 0, read);
                }
            }
            success = true;
        } finally {
            // On any failure, the partial file is deleted. If deletion fails and the file remains,
            // it is truncated to zero bytes.
            if (!success && !target.delete() && target.exists()) {
                try (FileOutputStream output = new FileOutputStream(target)) {
                    output.getChannel().truncate(0);
                }
            }
        }
        JSObject image = new JSObject();
        image.put("path", target.getAbsolutePath());
        image.put("name", name);
        image.put("mimeType", type);
        image.put("size", copied);
        return image;
    }

    /**
     * Builds a single file-name component from the provider's display name, or "image" when none
     * is given.
     */
    private static String imageName(ContentResolver resolver, Uri source) {
        String raw = null;
        try (Cursor cursor = resolver.query(source, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0) raw = cursor.getString(column);
            }
        } catch (RuntimeException ignored) {}
        // Backslashes, slashes and control characters become underscores, so "a/b.png" becomes
        // "a_b.png".
        String name = (raw == null ? "image" : raw).replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
        name = truncate(name, 60);
        // After sanitizing, an empty name, "." or ".." falls back to "image".
        return name.isEmpty() || ".".equals(name) || "..".equals(name) ? "image" : name;
    }

    @PluginMethod
    public void setRecentThreads(PluginCall call) {
        JSArray values = call.getArray("threads");
        if (values == null) {
            call.reject("intake_threads_required");
            return;
        }
        // Below API 25 the call resolves without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            call.resolve();
            return;
        }
        try {
            // Dynamic slots are the per-activity maximum minus the manifest shortcuts. A maximum
            // of 5 with 3 manifest entries leaves 2.
            int reserved = ShortcutManagerCompat.getMaxShortcutCountPerActivity(getContext())
                - ShortcutManagerCompat.getShortcuts(getContext(), ShortcutManagerCompat.FLAG_MATCH_MANIFEST).size();
            List<ShortcutInfoCompat> result = new ArrayList<>();
            Set<String> keys = new HashSet<>();
            // Only the first three entries are examined, and invalid or duplicate ones still use
            // up those positions.
            for (int i = 0; i < Math.min(3, values.length()) && result.size() < Math.max(0, reserved); i++) {
                JSONObject item = values.optJSONObject(i);
                if (item == null || !(item.opt("key") instanceof String)) continue;
                String key = item.optString("key");
                // The set skips a key already seen, so each shortcut id stays unique.
                if (key.isEmpty() || !keys.add(key)) continue;
                String title = item.opt("title") instanceof String
                    ? item.optString("title")
                    : "";
                String label = title.trim();
                // A blank title gets the shortcut_thread label on the launcher, while the raw
                // title still goes into the intent extra.
                if (label.isEmpty()) label = getContext().getString(R.string.shortcut_thread);
                Intent intent = new Intent(getContext(), MainActivity.class)
                    .setAction(SHORTCUT_ACTION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(EXTRA_SHORTCUT, "thread")
                    .putExtra("key", key)
                    .putExtra("title", title);
                // The shortcut id is "thread:" plus the key. The rank follows publish order,
                // starting at 0.
                result.add(new ShortcutInfoCompat.Builder(getContext(), "thread:" + key)
                    .setShortLabel(truncate(label, 24))
                    .setIcon(IconCompat.createWithResource(getContext(), R.drawable.ic_shortcut_thread))
                    .setIntent(intent)
                    .setRank(result.size())
                    .build());
            }
            // setDynamicShortcuts replaces all earlier dynamic shortcuts, so an empty list clears
            // them.
            if (ShortcutManagerCompat.setDynamicShortcuts(getContext(), result)) call.resolve();
            else call.reject("intake_shortcuts_unavailable");
        } catch (RuntimeException error) {
            call.reject("intake_shortcuts_unavailable");
        }
    }

    /**
     * Counts code points so a surrogate pair is never split. 30 emoji cut to 24 keeps 48 chars.
     */
    private static String truncate(String value, int maxCodePoints) {
        return value.codePointCount(0, value.length()) <= maxCodePoints
            ? value
            : value.substring(0, value.offsetByCodePoints(0, maxCodePoints));
    }

    @PluginMethod
    public void clear(PluginCall call) {
        String id = call.getString("id");
        // The id must match the UUID form, so it can only name a folder directly under the share
        // root. Without an id, the call runs expiry instead.
        if (id != null && !isShareId(id)) {
            call.reject("intake_invalid_id");
            return;
        }
        executor.execute(() -> {
            try {
                if (id == null) clearExpired();
                else deleteTree(new File(shareRoot(), id));
                // The call is resolved or rejected on the worker once deletion finishes.
                call.resolve();
            } catch (IOException | RuntimeException error) {
                call.reject("intake_clear_failed");
            }
        });
    }

    private File shareRoot() throws IOException {
        // The canonical form resolves links in the cache path and is the base for every folder
        // this code touches.
        return new File(getContext().getCacheDir(), "share").getCanonicalFile();
    }

    private static boolean isShareId(String id) {
        // Matches the lowercase 8-4-4-4-12 form that UUID.toString produces.
        return id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }

    private void clearExpired() throws IOException {
        File[] entries = shareRoot().listFiles();
        // listFiles returns null when the share directory doesn't exist yet, so there is nothing
        // to expire.
        if (entries == null) return;
        long cutoff = System.currentTimeMillis() - CACHE_AGE_MS;
        for (File entry : entries) {
            // Entries not named like a share id are never touched.
            if (isShareId(entry.getName()) && entry.lastModified() < cutoff) deleteTree(entry);
        }
    }

    private static void deleteTree(File file) throws IOException {
        if (!file.exists()) return;
        // Only recurse into real directories, never through symlinks.
        File canonicalAlias = new File(file.getParentFile().getCanonicalFile(), file.getName());
        // A path built from the canonical parent equals the canonical file only when the entry is
        // not a link itself. A link is then deleted as a plain file without following it.
        if (file.isDirectory() && file.getCanonicalFile().equals(canonicalAlias)) {
            File[] children = file.listFiles();
            if (children == null) throw new IOException("Share cache unreadable");
            for (File child : children) deleteTree(child);
        }
        // A failed delete counts as an error only if the file still exists.
        if (!file.delete() && file.exists()) throw new IOException("Share cache cleanup failed");
    }

    @Override
    protected void handleOnDestroy() {
        // Queued tasks still finish, but no new ones are accepted.
        executor.shutdown();
        super.handleOnDestroy();
    }
}
