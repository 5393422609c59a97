/*
 * Downloads, verifies and hands an update package to the Android installer as a Capacitor plugin,
 * reporting every state change as a progress event carrying a snapshot. Public calls and lifecycle
 * hooks are synchronized on the plugin; download and verification run on one background thread
 * that takes the same lock for each state change. A verified package stays in the cache as
 * update.apk with its identity in shared preferences, so load can restore the ready phase after a
 * restart. Trips to the permission settings or the installer are tracked across pause and resume
 * to decide what to do on return.
 */
package com.quatevik.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "ApkUpdate")
public class ApkUpdatePlugin extends Plugin {
    /**
     * One thread runs every download and verify job in order; the working flag keeps public calls
     * from queueing a second job.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * One of idle, downloading, verifying, ready, permission_required, awaiting_install or error,
     * set through change.
     */
    private String phase = "idle";
    private String error = "";
    private String versionName = "";
    private String sha256 = "";
    /**
     * Incremented on every change, so each emitted snapshot carries a larger number than the one
     * before.
     */
    private long revision = 0;
    private long received = 0;
    private long size = 0;
    private long versionCode = 0;
    /**
     * Time of the last download progress event, used to limit events to one per 200 ms.
     */
    private long lastProgressAt = 0;
    private boolean working = false;
    private boolean foreground = true;
    /**
     * Set when a job starts and cleared when the install flow opens or a job fails; a job that
     * finishes in the background leaves it set so handleOnResume can continue.
     */
    private boolean autoInstall = false;
    /**
     * Marks that the activity paused while an external flow was open, meaning the user actually
     * left; only then does resume treat the flow as finished.
     */
    private boolean externalPaused = false;
    /**
     * Empty, "permission" or "installer"; while it is non-empty, new download and install calls
     * only return the snapshot.
     */
    private String externalFlow = "";

    private File root() {
        return new File(getContext().getCacheDir(), "apk-updates");
    }

    /**
     * Downloads go to download.part and are renamed to update.apk only after verification.
     */
    private File staging() {
        return new File(root(), "download.part");
    }

    private File ready() {
        return new File(root(), "update.apk");
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences("apk-update", Context.MODE_PRIVATE);
    }

    /**
     * Restores the ready phase only if the saved package is newer than the installed build, exists
     * with the saved length and has a well-formed digest; otherwise the cache is cleared. The
     * digest itself is rechecked later by verifyPackage.
     */
    @Override
    public synchronized void load() {
        SharedPreferences state = preferences();
        versionCode = state.getLong("versionCode", 0);
        size = state.getLong("size", 0);
        sha256 = state.getString("sha256", "");
        versionName = state.getString("versionName", "");
        if (versionCode <= currentVersion()
                || !ready().isFile()
                || ready().length() != size
                || !sha256.matches("(?i)[a-f0-9]{64}")) {
            clearReady();
        } else {
            received = size;
            phase = "ready";
        }
        // A leftover staging file means an earlier download never finished; it is deleted and
        // reported as an error only when no ready package was restored.
        if (staging().exists()) {
            staging().delete();
            if ("idle".equals(phase)) {
                phase = "error";
                error = "上次下载已中断，请重试";
            }
        }
    }

    @PluginMethod
    public synchronized void getStatus(PluginCall call) {
        call.resolve(snapshot());
    }

    /**
     * Resolves at once with the new state while the work continues on the executor and reports
     * through progress events.
     */
    @PluginMethod
    public synchronized void downloadAndInstall(PluginCall call) {
        if (working || !externalFlow.isEmpty()) {
            call.resolve(snapshot());
            return;
        }
        final String url = call.getString("url");
        final String expectedSha256 = call.getString("sha256");
        // A missing size becomes 0 and fails validate.
        final long expectedSize = call.getInt("size", 0);
        final long expectedCode = call.getInt("versionCode", 0);
        try {
            ApkUpdateDownload.validate(url, expectedSha256, expectedSize);
            if (expectedCode <= currentVersion() || expectedCode > Integer.MAX_VALUE) {
                throw new IOException("目标版本必须高于当前版本");
            }
        } catch (Exception error) {
            call.reject(error.getMessage());
            return;
        }
        // Reuses the cached package when code, size and digest all match (the digest ignoring
        // case), skipping the download but still verifying it.
        final boolean useReady = expectedCode == versionCode
                && expectedSize == size
                && expectedSha256.equalsIgnoreCase(sha256)
                && ready().isFile();
        working = true;
        autoInstall = true;
        versionCode = expectedCode;
        size = expectedSize;
        sha256 = expectedSha256;
        versionName = "";
        received = useReady ? expectedSize : 0;
        change(useReady ? "verifying" : "downloading", "");
        call.resolve(snapshot());
        executor.execute(() -> {
            try {
                if (!root().isDirectory() && !root().mkdirs()) throw new IOException("无法创建更新缓存目录");
                if (!useReady) {
                    // Drops the saved identity and any older cached package before a new download
                    // starts.
                    preferences().edit().clear().apply();
                    ready().delete();
                    ApkUpdateDownload.download(url, expectedSha256, expectedSize, staging(), (done, total) -> {
                        synchronized (ApkUpdatePlugin.this) {
                            received = done;
                            long now = System.currentTimeMillis();
                            // Emits at most one event per 200 ms but always the last one, where
                            // done equals total; updates every 50 ms give roughly every fourth
                            // one.
                            if (done == total || now - lastProgressAt >= 200) {
                                lastProgressAt = now;
                                change("downloading", "");
                            }
                        }
                    });
                    synchronized (ApkUpdatePlugin.this) {
                        change("verifying", "");
                    }
                    // verifyPackage also sets versionName from the archive, so it is filled before
                    // the state is saved below.
                    verifyPackage(staging());
                    if (!staging().renameTo(ready())) throw new IOException("无法保存已下载的更新包");
                } else {
                    verifyPackage(ready());
                }
                // commit rather than apply, so a failed write is reported as an error before the
                // phase becomes ready.
                if (!preferences().edit()
                        .putLong("versionCode", versionCode)
                        .putLong("size", size)
                        .putString("sha256", sha256)
                        .putString("versionName", versionName)
                        .commit()) throw new IOException("无法保存更新状态，请重试");
                // Runs on the main thread because openInstallFlow starts activities; the installer
                // opens only in the foreground, otherwise handleOnResume picks it up.
                getBridge().executeOnMainThread(() -> {
                    synchronized (ApkUpdatePlugin.this) {
                        working = false;
                        change("ready", "");
                        if (foreground && autoInstall) openInstallFlow();
                    }
                });
            } catch (Exception error) {
                // fail deletes both files and the saved state, so after any exception a fresh
                // download is needed.
                fail(error);
            }
        });
    }

    @PluginMethod
    public synchronized void install(PluginCall call) {
        if (!working && externalFlow.isEmpty()) continueInstall();
        call.resolve(snapshot());
    }

    private synchronized void continueInstall() {
        if (working) return;
        // A missing file, or a target no longer newer than the running build, invalidates the
        // cache.
        if (!ready().isFile() || versionCode <= currentVersion()) {
            clearReady();
            change("error", "更新包已失效，请重新检查更新");
            return;
        }
        working = true;
        autoInstall = true;
        change("verifying", "");
        executor.execute(() -> {
            try {
                verifyPackage(ready());
                getBridge().executeOnMainThread(() -> {
                    synchronized (ApkUpdatePlugin.this) {
                        working = false;
                        change("ready", "");
                        if (foreground && autoInstall) openInstallFlow();
                    }
                });
            } catch (Exception error) {
                fail(error);
            }
        });
    }

    /**
     * Clears autoInstall first so resume cannot open the flow twice. Without install permission,
     * opens this package's unknown-sources settings; otherwise shares update.apk through the app's
     * FileProvider authority and starts the installer with read access to that URI.
     */
    private synchronized void openInstallFlow() {
        autoInstall = false;
        externalPaused = false;
        try {
            if (!canInstall()) {
                change("permission_required", "");
                externalFlow = "permission";
                getActivity().startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName())
                ));
                return;
            }
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                ready()
            );
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            externalFlow = "installer";
            change("awaiting_install", "");
            getActivity().startActivity(intent);
        } catch (Exception error) {
            externalFlow = "";
            change("ready", "无法打开系统安装页面，请重试");
        }
    }

    @Override
    protected synchronized void handleOnPause() {
        foreground = false;
        if (!externalFlow.isEmpty()) externalPaused = true;
    }

    @Override
    protected synchronized void handleOnResume() {
        foreground = true;
        if (externalPaused) {
            final String flow = externalFlow;
            externalFlow = "";
            externalPaused = false;
            // A running build that now reaches the target version means the update is installed,
            // so the cache is dropped.
            if (versionCode <= currentVersion()) {
                clearReady();
                change("idle", "");
                return;
            }
            // Back from the permission screen, a granted permission reverifies the package and
            // reopens the installer.
            if ("permission".equals(flow)) {
                if (canInstall()) continueInstall();
                else change("permission_required", "尚未允许安装，点击下方按钮可继续");
                return;
            }
            // Back from the installer with no newer build, the package stays ready for another
            // attempt.
            change("ready", "安装尚未完成，可再次打开系统安装器");
        } else if (!working && autoInstall && "ready".equals(phase)) {
            continueInstall();
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Interrupts the worker, which the download loop checks between reads.
        executor.shutdownNow();
    }

    private boolean canInstall() {
        // Before API 26 there is no per-app install permission to request.
        return Build.VERSION.SDK_INT < 26
            || getContext().getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Checks size and digest first, then parses the archive and compares package, version and
     * signers with the installed app and the expected versionCode.
     */
    private void verifyPackage(File file) throws Exception {
        ApkUpdateDownload.verify(file, sha256, size);
        PackageManager packages = getContext().getPackageManager();
        // API 28 and later report signers through signingInfo; older releases fill the signatures
        // array.
        int flags = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = packages.getPackageInfo(getContext().getPackageName(), flags);
        if (archive == null) throw new IOException("无法解析更新包，请重新下载");
        ApkUpdateIdentity.verify(
            installed.packageName,
            code(installed),
            signers(installed),
            archive.packageName,
            code(archive),
            signers(archive),
            versionCode
        );
        synchronized (ApkUpdatePlugin.this) {
            versionName = archive.versionName == null ? "" : archive.versionName;
        }
    }

    /**
     * Each signer certificate becomes the lowercase hex SHA-256 of its encoded bytes, so
     * certificates are compared by digest; on API 28 and later these are the signers of the APK
     * contents.
     */
    private String[] signers(PackageInfo info) throws Exception {
        final Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            signatures = info.signingInfo == null
                ? null
                : info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length == 0) {
            throw new IOException("无法核验更新包签名");
        }
        String[] result = new String[signatures.length];
        for (int i = 0; i < signatures.length; i++) {
            result[i] = ApkUpdateDownload.hex(MessageDigest
                .getInstance("SHA-256").digest(signatures[i].toByteArray()));
        }
        return result;
    }

    private static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * If looking up the app's own package fails, Long.MAX_VALUE makes every target count as not
     * newer, so no update is accepted.
     */
    private long currentVersion() {
        try {
            return code(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException error) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Resets identity in memory, in preferences and on disk but leaves phase alone; callers set
     * the phase themselves.
     */
    private synchronized void clearReady() {
        preferences().edit().clear().apply();
        ready().delete();
        versionCode = size = received = 0L;
        sha256 = versionName = "";
    }

    private synchronized void fail(Exception error) {
        working = false;
        autoInstall = false;
        clearReady();
        staging().delete();
        // IOException messages, which carry the user-facing texts, are shown as they are; other
        // exceptions get a generic message.
        String message = error instanceof IOException ? error.getMessage() : "更新包处理失败，请重新下载";
        change("error", message == null ? "更新失败，请重试" : message);
    }

    private synchronized JSObject snapshot() {
        JSObject value = new JSObject();
        value.put("supported", true);
        value.put("revision", revision);
        value.put("phase", phase);
        value.put("receivedBytes", received);
        value.put("totalBytes", size);
        value.put("versionCode", versionCode);
        value.put("versionName", versionName);
        // nativeVersionCode and canInstall are computed again for each snapshot rather than
        // stored.
        value.put("nativeVersionCode", currentVersion());
        value.put("canInstall", canInstall());
        value.put("error", error);
        return value;
    }

    /**
     * Every state change passes through here, so each event carries a new revision and the current
     * error text.
     */
    private synchronized void change(String nextPhase, String message) {
        phase = nextPhase;
        error = message;
        revision++;
        notifyListeners("progress", snapshot());
    }
}
