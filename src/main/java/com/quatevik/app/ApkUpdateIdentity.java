/*
 * Decides whether an archive may replace the installed app: same package, version code equal to
 * the promised one and above the installed one, and identical signer sets. Any mismatch throws
 * IOException.
 */
package com.quatevik.app;

import java.io.IOException;
import java.util.Arrays;

final class ApkUpdateIdentity {
    static void verify(
        String installedPackage,
        long installedCode,
        String[] installedSigners,
        String archivePackage,
        long archiveCode,
        String[] archiveSigners,
        long manifestCode
    ) throws IOException {
        if (!installedPackage.equals(archivePackage)) throw new IOException("更新包不属于此应用");
        if (archiveCode != manifestCode || archiveCode <= installedCode) {
            throw new IOException("更新包版本不匹配或已过期");
        }
        if (installedSigners == null || installedSigners.length == 0
                || archiveSigners == null || archiveSigners.length == 0) {
            throw new IOException("无法核验更新包签名");
        }
        // Sorted copies make the signer comparison ignore order without reordering the callers'
        // arrays; duplicates still count, so {a, a} differs from {a}.
        String[] current = installedSigners.clone();
        String[] candidate = archiveSigners.clone();
        Arrays.sort(current);
        Arrays.sort(candidate);
        if (!Arrays.equals(current, candidate)) throw new IOException("更新包签名与当前应用不一致");
    }
}
