/*
 * Exposes a Capacitor plugin named HotUpdate that downloads a single-file HTML web bundle, checks
 * it against an expected SHA-256 hash and a marker string, and points the WebView's server base
 * path at it. install and stage first validate their arguments through request, then run on a
 * single-thread executor, so downloads and version bookkeeping happen one at a time and off the
 * calling thread. install activates the bundle at once. stage only records it in HotUpdateStore,
 * to be promoted later by applyStaged or HotUpdateStore.startupBundlePath. All version state lives
 * in HotUpdateStore's preferences, and every path switch goes through the bridge on the main
 * thread.
 */
package com.quatevik.app;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "HotUpdate")
public class HotUpdatePlugin extends Plugin {
    /**
     * Size limit of 32 MiB (33,554,432 bytes), checked against the declared Content-Length and
     * again against the bytes actually read.
     */
    private static final int MAX_BUNDLE_BYTES = 32 * 1024 * 1024;
    /**
     * A single worker thread, so install, stage and applyStaged jobs never overlap and run in the
     * order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void getStatus(PluginCall call) {
        Context context = getContext();
        JSObject result = new JSObject();
        result.put("supported", true);
        result.put("activeVersion", HotUpdateStore.activeVersion(context));
        result.put("pendingVersion", HotUpdateStore.pendingVersion(context));
        result.put("previousVersion", HotUpdateStore.previousVersion(context));
        result.put("stagedVersion", HotUpdateStore.stagedVersion(context));
        // HotUpdateStore reports 0 here when the package lookup fails.
        result.put("nativeVersionCode", HotUpdateStore.currentNativeVersionCode(context));
        call.resolve(result);
    }

    @PluginMethod
    public void install(PluginCall call) {
        // On a null result, request has already rejected the call, so returning is all that is
        // left.
        Request request = request(call);
        if (request == null) return;
        executor.execute(() -> {
            try {
                downloadAndVerify(request.url, request.sha256, request.version);
                // This is reached only after the bundle directory is in place. activate saves the
                // old active version as previous and marks this one pending until markReady is
                // called.
                String path = HotUpdateStore.activate(getContext(), request.version, request.min, request.max);
                reload(call, request.version, path);
            } catch (Exception error) {
                // A download or validation failure lands here before activate runs, so the stored
                // versions stay unchanged.
                call.reject("Hot update failed: " + error.getMessage(), error);
            }
        });
    }

    @PluginMethod
    public void stage(PluginCall call) {
        Request request = request(call);
        if (request == null) return;
        executor.execute(() -> {
            try {
                // If this version is already staged, the download is skipped and the call resolves
                // straight away.
                if (!request.version.equals(HotUpdateStore.stagedVersion(getContext()))) {
                    downloadAndVerify(request.url, request.sha256, request.version);
                    HotUpdateStore.stage(getContext(), request.version, request.min, request.max);
                }
                JSObject result = new JSObject();
                result.put("version", request.version);
                result.put("staged", true);
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Hot update failed: " + error.getMessage(), error);
            }
        });
    }

    @PluginMethod
    public void applyStaged(PluginCall call) {
        executor.execute(() -> {
            // promoteStaged removes the staged entry before checking it, so an unusable staged
            // bundle is dropped and later calls reject too.
            String path = HotUpdateStore.promoteStaged(getContext());
            if (path == null) {
                call.reject("No usable staged hot update");
                return;
            }
            reload(call, HotUpdateStore.activeVersion(getContext()), path);
        });
    }

    private void reload(PluginCall call, String version, String path) {
        // The base path is switched on the main thread, and the call resolves only after the
        // switch.
        getBridge().executeOnMainThread(() -> {
            getBridge().setServerBasePath(path);
            JSObject result = new JSObject();
            result.put("version", version);
            result.put("path", path);
            result.put("reloading", true);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void markReady(PluginCall call) {
        // Clears the pending flag and prunes old bundle directories. Without this call, the next
        // startupBundlePath treats the active version as failed.
        HotUpdateStore.markReady(getContext());
        call.resolve();
    }

    @PluginMethod
    public void rollback(PluginCall call) {
        // A null path means there is no usable previous bundle, so the WebView falls back to the
        // packaged "public" assets.
        String path = HotUpdateStore.rollback(getContext());
        getBridge().executeOnMainThread(() -> {
            if (path == null) getBridge().setServerAssetPath("public");
            else getBridge().setServerBasePath(path);
            JSObject result = new JSObject();
            result.put("activeVersion", HotUpdateStore.activeVersion(getContext()));
            result.put("reloading", true);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // Preferences and bundle directories are wiped before the WebView is pointed back at the
        // packaged assets.
        HotUpdateStore.clear(getContext());
        getBridge().executeOnMainThread(() -> {
            getBridge().setServerAssetPath("public");
            call.resolve();
        });
    }

    /**
     * Streams the response into a staging directory, hashing while writing, then renames that
     * directory to the version's bundle directory.
     */
    private File downloadAndVerify(String url, String expectedSha256, String version) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        // Redirects are not followed, and any 3xx response is rejected below, so only the host
        // that passed isAllowedUpdateUrl is contacted.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("GET");
        String currentVersion = HotUpdateStore.activeVersion(getContext());
        String rollbackVersion = HotUpdateStore.previousVersion(getContext());
        // The target directory is deleted before the rename, so the served version and the
        // rollback version are refused here.
        if (version.equals(currentVersion) || version.equals(rollbackVersion)) {
            throw new IOException("cannot overwrite active or rollback bundle");
        }
        File root = HotUpdateStore.root(getContext());
        if (!root.exists() && !root.mkdirs()) throw new IOException("cannot create hot update directory");
        File staged = HotUpdatePaths.child(root, "." + version + ".staging");
        // Removes leftovers from an earlier failed attempt, so mkdirs starts with no directory
        // there.
        HotUpdatePaths.deleteTree(root, staged);
        if (!staged.mkdirs()) throw new IOException("cannot create hot update staging directory");
        File output = new File(staged, "index.html");
        try {
            // This is where the request is actually sent. Any exception from here on still runs
            // the finally cleanup.
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) throw new IOException("redirects are not allowed for hot updates");
            if (code < 200 || code >= 300) throw new IOException("download returned HTTP " + code);
            String length = connection.getHeaderField("Content-Length");
            // -1 means there was no Content-Length header, so only the running byte count below
            // limits the size.
            long declared = -1;
            if (length != null) {
                try { declared = Long.parseLong(length.trim()); }
                catch (NumberFormatException error) { throw new IOException("invalid bundle content length", error); }
                if (declared < 0) throw new IOException("invalid bundle content length");
            }
            if (declared > MAX_BUNDLE_BYTES) throw new IOException("bundle is too large");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 BufferedOutputStream file = new BufferedOutputStream(new FileOutputStream(output))) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    copied += read;
                    // Checked on every chunk, so a missing or understated Content-Length still
                    // cannot push the file past the limit. The partial file is removed by the
                    // finally block.
                    if (copied > MAX_BUNDLE_BYTES) throw new IOException("bundle is too large");
                    digest.update(buffer, 0, read);
                    file.write(buffer, 0, read);
                }
            }
            // toHex gives lowercase hex and the comparison ignores case, so an uppercase expected
            // hash also matches.
            String actual = toHex(digest.digest());
            if (!actual.equalsIgnoreCase(expectedSha256)) throw new IOException("SHA-256 mismatch");
            if (!looksLikeBundle(output)) throw new IOException("bundle is not a valid HTML app");
            File target = HotUpdateStore.bundleDir(getContext(), version);
            // Clears any earlier directory for this version, which is neither active nor previous,
            // so the rename has nothing in its way.
            HotUpdatePaths.deleteTree(root, target);
            if (!staged.renameTo(target)) throw new IOException("cannot activate downloaded bundle");
            return HotUpdateStore.bundleIndex(getContext(), version);
        } finally {
            connection.disconnect();
            HotUpdatePaths.deleteTree(root, staged);
        }
    }

    /**
     * Only the first read, at most 4,096 bytes, is checked and decoded with the default charset.
     * "<html" is matched without regard to case, but the marker must match exactly.
     */
    private boolean looksLikeBundle(File file) {
        byte[] buffer = new byte[4096];
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            int read = input.read(buffer);
            if (read <= 0) return false;
            String header = new String(buffer, 0, read);
            return header.toLowerCase(Locale.ROOT).contains("<html") && header.contains("mobile-codex-hot-bundle");
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Validated arguments for install and stage. min and max form the inclusive range of native
     * version codes this bundle accepts.
     */
    private static final class Request {
        final String url; final String sha256; final String version; final int min; final int max;
        Request(String url, String sha256, String version, int min, int max) {
            this.url = url; this.sha256 = sha256; this.version = version; this.min = min; this.max = max;
        }
    }

    private Request request(PluginCall call) {
        String url = call.getString("url");
        String sha256 = call.getString("sha256");
        String version = call.getString("version");
        // The defaults of 0 and Integer.MAX_VALUE accept every native version code.
        int min = call.getInt("minNativeVersionCode", 0);
        int max = call.getInt("maxNativeVersionCode", Integer.MAX_VALUE);
        if (url == null || url.trim().isEmpty()) { call.reject("Hot update URL is required"); return null; }
        if (sha256 == null || sha256.trim().isEmpty()) { call.reject("Hot update SHA-256 is required"); return null; }
        if (!isSha256(sha256)) { call.reject("Hot update SHA-256 is invalid"); return null; }
        if (!HotUpdatePaths.isSafeVersion(version)) { call.reject("Hot update version is invalid"); return null; }
        // For example, min 12 with max 10 is rejected, while min equal to max allows exactly one
        // version code.
        if (min > max) { call.reject("Hot update native version range is invalid"); return null; }
        if (!isAllowedUpdateUrl(url)) {
            call.reject("Hot update URL must use HTTPS (localhost HTTP is allowed for development)"); return null;
        }
        return new Request(url, sha256.trim(), version, min, max);
    }

    private static boolean isSha256(String value) {
        // Requires exactly 64 hex digits after trimming, in either case.
        return value != null && value.trim().matches("(?i)[a-f0-9]{64}");
    }

    private static boolean isAllowedUpdateUrl(String value) {
        try {
            URI uri = new URI(value.trim());
            // A URI with no scheme becomes "" and is refused below.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if ("https".equals(scheme)) return true;
            if (!"http".equals(scheme)) return false;
            // Plain HTTP is allowed only when the host is a loopback name or address.
            String host = uri.getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            // URI reports IPv6 hosts in brackets
            return "localhost".equals(host) || "127.0.0.1".equals(host) || "::1".equals(host)
                    || "[::1]".equals(host);
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // %02x prints a byte as two lowercase hex digits without a sign, for example -1 as "ff"
        // and 10 as "0a". A 32-byte digest therefore gives 64 characters.
        for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item));
        return out.toString();
    }
}
