/*
 * Keeps hot-update state in a private SharedPreferences file: the active, pending, previous and
 * staged versions, plus native version-code bounds for each version. Bundles live as directories
 * under files/mobile-codex-hot. activate marks the new version both active and pending. If
 * markReady has not cleared pending by the next startupBundlePath, that version counts as failed
 * and active reverts to previous. A bundle is usable only if its index.html exists and the
 * installed version code lies within its stored bounds.
 */
package com.quatevik.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;

final class HotUpdateStore {
    private static final String PREFS = "QuateVikHotUpdate";
    private static final String ACTIVE_VERSION = "activeVersion";
    private static final String PENDING_VERSION = "pendingVersion";
    private static final String PREVIOUS_VERSION = "previousVersion";
    private static final String STAGED_VERSION = "stagedVersion";
    /**
     * Bounds are stored under keys built per version, for example "minNativeVersionCode:1.2.0".
     */
    private static final String MIN_NATIVE_VERSION_PREFIX = "minNativeVersionCode:";
    private static final String MAX_NATIVE_VERSION_PREFIX = "maxNativeVersionCode:";

    private HotUpdateStore() {}

    static File root(Context context) {
        return new File(context.getFilesDir(), "mobile-codex-hot");
    }

    static File bundleDir(Context context, String version) {
        return HotUpdatePaths.bundle(root(context), version);
    }

    static File bundleIndex(Context context, String version) {
        return new File(bundleDir(context, version), "index.html");
    }

    /**
     * Returns the directory to serve at startup, or null to use the packaged assets.
     */
    static String startupBundlePath(Context context) {
        SharedPreferences prefs = prefs(context);
        String pending = prefs.getString(PENDING_VERSION, "");
        // A version still pending here was activated but never confirmed, so active reverts to
        // previous (or "" if there is none). Removing pending makes this revert happen only once.
        if (pending != null && !pending.isEmpty()) {
            String previous = prefs.getString(PREVIOUS_VERSION, "");
            prefs.edit()
                    .putString(ACTIVE_VERSION, previous == null ? "" : previous)
                    .remove(PENDING_VERSION)
                    .apply();
        }
        // A staged bundle takes priority and is activated now, which makes it pending in turn.
        String staged = promoteStaged(context);
        if (staged != null) return staged;
        String active = prefs.getString(ACTIVE_VERSION, "");
        // An unusable active version is blanked so the packaged assets are served. Its directory
        // is left in place.
        if (!isUsable(context, active, prefs)) {
            if (active != null && !active.isEmpty()) {
                prefs.edit().putString(ACTIVE_VERSION, "").apply();
            }
            return null;
        }
        return bundleDir(context, active).getAbsolutePath();
    }

    static String activeVersion(Context context) {
        return prefs(context).getString(ACTIVE_VERSION, "");
    }

    static String pendingVersion(Context context) {
        return prefs(context).getString(PENDING_VERSION, "");
    }

    static String previousVersion(Context context) {
        return prefs(context).getString(PREVIOUS_VERSION, "");
    }

    static String stagedVersion(Context context) {
        return prefs(context).getString(STAGED_VERSION, "");
    }

    /**
     * commit writes synchronously, so the staged version is stored before the plugin resolves the
     * stage call.
     */
    static void stage(Context context, String version, int min, int max) {
        prefs(context).edit()
                .putString(STAGED_VERSION, version)
                .putInt(MIN_NATIVE_VERSION_PREFIX + version, min)
                .putInt(MAX_NATIVE_VERSION_PREFIX + version, max)
                .commit();
    }

    static String promoteStaged(Context context) {
        SharedPreferences prefs = prefs(context);
        String staged = prefs.getString(STAGED_VERSION, "");
        if (staged == null || staged.isEmpty()) return null;
        // Removed before the usability check, so an unusable staged bundle is discarded instead of
        // being retried on every startup.
        prefs.edit().remove(STAGED_VERSION).commit();
        if (!isUsable(context, staged, prefs)) return null;
        return activate(context, staged,
                prefs.getInt(MIN_NATIVE_VERSION_PREFIX + staged, 0),
                prefs.getInt(MAX_NATIVE_VERSION_PREFIX + staged, Integer.MAX_VALUE));
    }

    static String activate(Context context, String version, int min, int max) {
        SharedPreferences prefs = prefs(context);
        // For example, with active "1.0", activating "1.1" leaves previous "1.0" and sets both
        // active and pending to "1.1".
        String current = prefs.getString(ACTIVE_VERSION, "");
        prefs.edit()
                .putString(PREVIOUS_VERSION, current == null ? "" : current)
                .putString(ACTIVE_VERSION, version)
                .putString(PENDING_VERSION, version)
                .putInt(MIN_NATIVE_VERSION_PREFIX + version, min)
                .putInt(MAX_NATIVE_VERSION_PREFIX + version, max)
                .apply();
        return bundleDir(context, version).getAbsolutePath();
    }

    static void markReady(Context context) {
        prefs(context).edit().remove(PENDING_VERSION).apply();
        prune(context);
    }

    /**
     * Reverts active to previous and returns its directory, or returns null for the packaged
     * assets. The previous entry itself is left unchanged.
     */
    static String rollback(Context context) {
        SharedPreferences prefs = prefs(context);
        String failed = prefs.getString(ACTIVE_VERSION, "");
        String fallback = prefs.getString(PREVIOUS_VERSION, "");
        if (fallback == null) fallback = "";
        prefs.edit()
                .putString(ACTIVE_VERSION, fallback)
                .remove(PENDING_VERSION)
                .apply();
        if (!fallback.isEmpty() && isUsable(context, fallback, prefs)) {
            return bundleDir(context, fallback).getAbsolutePath();
        }
        // Last-known-good bundle is unusable, so remove the failed bundle too.
        if (failed != null && !failed.isEmpty()) {
            HotUpdatePaths.deleteTree(root(context), bundleDir(context, failed));
        }
        return null;
    }

    /**
     * Clears every preference key, including per-version bounds, then deletes each entry under the
     * root directory.
     */
    static void clear(Context context) {
        prefs(context).edit().clear().apply();
        File[] files = root(context).listFiles();
        if (files == null) return;
        for (File file : files) HotUpdatePaths.deleteTree(root(context), file);
    }

    static boolean isUsable(Context context, String version, SharedPreferences prefs) {
        // For example, with bounds 10..20, installed code 15 is usable and 21 is not. A version
        // with no stored bounds accepts any code.
        if (!HotUpdatePaths.isSafeVersion(version) || !bundleIndex(context, version).isFile()) return false;
        int code = currentNativeVersionCode(context);
        int min = prefs.getInt(MIN_NATIVE_VERSION_PREFIX + version, 0);
        int max = prefs.getInt(MAX_NATIVE_VERSION_PREFIX + version, Integer.MAX_VALUE);
        return code >= min && code <= max;
    }

    static int currentNativeVersionCode(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                // The long version code is narrowed to int.
                return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            }
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception error) {
            // On a lookup failure this returns 0, which passes only bounds whose minimum is 0 or
            // below.
            return 0;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Deletes every root entry not named after the active, previous or staged version, which
     * includes staging directories. Deletion errors are ignored so markReady still completes.
     */
    private static void prune(Context context) {
        String active = activeVersion(context);
        String previous = previousVersion(context);
        String staged = stagedVersion(context);
        File[] files = root(context).listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (name.equals(active) || name.equals(previous) || name.equals(staged)) continue;
            try { HotUpdatePaths.deleteTree(root(context), file); } catch (RuntimeException ignored) {}
        }
    }
}
