/*
 * Resolves hot-update bundle directories under a root and deletes trees beneath it. Each step
 * compares canonical paths, so a name or a symbolic link cannot reach outside the root. bundle
 * validates a version and delegates to child; deleteTree recurses and re-checks containment at
 * every entry.
 */
package com.quatevik.app;

import java.io.File;
import java.io.IOException;

/** Path helpers that keep hot-update version and cleanup authority confined. */
final class HotUpdatePaths {
    private HotUpdatePaths() {}

    /**
     * Allows 1 to 100 characters, starting alphanumeric, then letters, digits, '.', '_' or '-'.
     * Example: "1.2.0" passes, ".hidden" fails.
     */
    static boolean isSafeVersion(String version) {
        return version != null
            && version.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,99}");
    }

    static File bundle(File root, String version) {
        if (!isSafeVersion(version)) {
            throw new IllegalArgumentException("Invalid hot update version");
        }
        return child(root, version);
    }

    /**
     * Rejects empty names, '.' and '..', and names with separators. The canonical parent must
     * equal the canonical root. The returned file is the non-canonical candidate.
     */
    static File child(File root, String name) {
        if (name == null || name.isEmpty()
            || name.equals(".") || name.equals("..")
            || name.contains("/") || name.contains("\\")) {
            throw new IllegalArgumentException("Invalid hot update directory");
        }
        try {
            File canonicalRoot = root.getCanonicalFile();
            File candidate = new File(canonicalRoot, name);
            File canonicalCandidate = candidate.getCanonicalFile();
            if (!canonicalRoot.equals(canonicalCandidate.getParentFile())) {
                throw new IllegalArgumentException("Hot update directory escapes root");
            }
            return candidate;
        } catch (IOException error) {
            throw new IllegalArgumentException("Cannot resolve hot update directory", error);
        }
    }

    /**
     * The canonical root must be a strict ancestor of the target; the search starts at the parent,
     * so the root itself is refused.
     */
    static void deleteTree(File root, File target) {
        try {
            File canonicalRoot = root.getCanonicalFile();
            File canonicalTarget = target.getCanonicalFile();
            File ancestor = canonicalTarget.getParentFile();
            boolean contained = false;
            while (ancestor != null) {
                if (ancestor.equals(canonicalRoot)) {
                    contained = true;
                    break;
                }
                ancestor = ancestor.getParentFile();
            }
            if (!contained) {
                throw new IllegalArgumentException(
                    "Refusing to remove outside hot update root"
                );
            }
            // A path whose canonical form differs from its canonical parent plus its name, such as a
            // symbolic link, has only that entry removed, without descending into it. A link above
            // the entry (a device's /data/user/0) does not count.
            File alias = new File(target.getAbsoluteFile().getParentFile().getCanonicalFile(), target.getName());
            if (!alias.equals(canonicalTarget)) {
                if (target.exists() && !target.delete()) {
                    throw new IOException("Cannot delete bundle link");
                }
                return;
            }
            // A missing target is nothing to do.
            if (!target.exists()) return;
            if (target.isDirectory()) {
                File[] children = target.listFiles();
                if (children == null) {
                    throw new IOException("Cannot read bundle directory");
                }
                // Each child is checked against the root again before it is removed.
                for (File child : children) {
                    deleteTree(root, child);
                }
            }
            if (!target.delete()) {
                throw new IOException("Cannot delete bundle file");
            }
        } catch (IOException error) {
            // IO failures are rethrown unchecked.
            throw new IllegalStateException("Cannot clean hot update directory", error);
        }
    }
}
