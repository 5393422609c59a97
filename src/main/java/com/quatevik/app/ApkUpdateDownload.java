/*
 * Fetches an update package over HTTP(S) into a file and checks it against an expected SHA-256 hex
 * digest and byte size, and re-checks a cached file the same way. validate rejects a malformed
 * digest, a size outside 1 to MAX_BYTES, or a URL that is not HTTPS, with plain HTTP allowed only
 * to a loopback host; it runs before download opens any connection. download hashes the body while
 * writing it, enforces the size and a wall-clock limit, and deletes the file on any failure.
 * verify rehashes an existing file, and hex renders digests as lowercase text for case-insensitive
 * comparison.
 */
package com.quatevik.app;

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
import java.security.MessageDigest;
import java.util.Locale;

final class ApkUpdateDownload {
    /**
     * Ceiling of 128 MiB (134,217,728 bytes), applied both to the expected size and to the bytes
     * actually read.
     */
    static final long MAX_BYTES = 128L * 1024L * 1024L;
    /**
     * Ten minutes in nanoseconds, counted from just before the response code is requested. It is
     * checked only between reads, so a single stalled read is bounded by the read timeout instead.
     */
    private static final long MAX_DURATION_NANOS = 600_000_000_000L;

    /**
     * Receives the bytes so far and the expected total; an IOException thrown here aborts the
     * download and deletes the file.
     */
    interface Progress {
        void update(long receivedBytes, long totalBytes) throws IOException;
    }

    /**
     * Throws IOException on the first rule that fails. The digest may be in either case because
     * later comparisons ignore case.
     */
    static void validate(String url, String expectedSha256, long expectedSize) throws IOException {
        if (expectedSha256 == null || !expectedSha256.matches("(?i)[a-f0-9]{64}")) {
            throw new IOException("更新包 SHA-256 无效");
        }
        if (expectedSize <= 0 || expectedSize > MAX_BYTES) {
            throw new IOException("更新包大小无效或超过 128 MiB");
        }
        try {
            URI uri = new URI(url);
            // Only loopback hosts may use plain http; both the bracketed and the bare IPv6
            // spelling are accepted.
            boolean loopback = "localhost".equalsIgnoreCase(uri.getHost())
                    || "127.0.0.1".equals(uri.getHost())
                    || "[::1]".equals(uri.getHost())
                    || "::1".equals(uri.getHost());
            if (uri.getHost() == null
                    || uri.getUserInfo() != null
                    || uri.getFragment() != null
                    || !"https".equalsIgnoreCase(uri.getScheme())
                    && !(loopback && "http".equalsIgnoreCase(uri.getScheme()))) {
                throw new IOException("更新地址必须使用 HTTPS");
            }
        } catch (URISyntaxException | NullPointerException error) {
            throw new IOException("更新地址无效");
        }
    }

    /**
     * Validates again so no caller can skip it. On return the file holds exactly expectedSize
     * bytes matching expectedSha256; on any Throwable the connection is closed, the file deleted
     * and the error rethrown.
     */
    static void download(
        String url,
        String expectedSha256,
        long expectedSize,
        File file,
        Progress progress
    ) throws Exception {
        validate(url, expectedSha256, expectedSize);
        HttpURLConnection connection = (HttpURLConnection) new URI(url).toURL().openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        // Redirects are not followed, so a 3xx response fails the status check instead of reaching
        // a host validate never saw.
        connection.setInstanceFollowRedirects(false);
        // Asks for an uncompressed body so Content-Length, the counted bytes and the hashed bytes
        // are the same bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        long started = System.nanoTime();
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("更新包下载失败，HTTP " + status);
            String header = connection.getHeaderField("Content-Length");
            // -1 marks an absent header; a header that is present but non-numeric or negative is
            // rejected.
            long declared = -1L;
            if (header != null) {
                try {
                    declared = Long.parseLong(header);
                } catch (NumberFormatException error) {
                    throw new IOException("更新包大小响应无效");
                }
                if (declared < 0) throw new IOException("更新包大小响应无效");
            }
            // A missing Content-Length is tolerated because the loop still counts bytes against
            // expectedSize.
            if (declared >= 0 && declared != expectedSize) {
                throw new IOException("更新包大小与清单不一致");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0L;
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                    BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
                // Reports 0 of expectedSize before the first read so listeners learn the total
                // early.
                progress.update(0, expectedSize);
                byte[] buffer = new byte[32 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Interruption of the worker thread is noticed only between reads.
                    if (Thread.currentThread().isInterrupted()) throw new IOException("下载已中断，请重试");
                    if (System.nanoTime() - started > MAX_DURATION_NANOS) {
                        throw new IOException("下载超时，请重试");
                    }
                    total += count;
                    // Checked before the chunk is hashed or written, so an oversized body stops at
                    // the first chunk that crosses the limit.
                    if (total > expectedSize || total > MAX_BYTES) {
                        throw new IOException("更新包大小超出清单");
                    }
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                    progress.update(total, expectedSize);
                }
            }
            // A body that ends early still ends the loop normally, so completeness is checked only
            // after the streams close.
            if (total != expectedSize) throw new IOException("更新包下载不完整，请重试");
            if (!hex(digest.digest()).equalsIgnoreCase(expectedSha256)) {
                throw new IOException("更新包 SHA-256 校验失败");
            }
        } catch (Throwable error) {
            // Runs after try-with-resources has closed the output stream, so the partial file is
            // already closed when it is deleted.
            connection.disconnect();
            file.delete();
            throw error;
        }
        connection.disconnect();
    }

    /**
     * The up-front length and range check avoids reading a file that cannot match; the running
     * count catches a file that grows while it is read.
     */
    static void verify(File file, String expectedSha256, long expectedSize) throws Exception {
        if (!file.isFile() || file.length() != expectedSize || expectedSize <= 0 || expectedSize > MAX_BYTES) {
            throw new IOException("缓存更新包不完整，请重新下载");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0L;
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > expectedSize) throw new IOException("缓存更新包已变化，请重新下载");
                digest.update(buffer, 0, count);
            }
        }
        if (total != expectedSize || !hex(digest.digest()).equalsIgnoreCase(expectedSha256)) {
            throw new IOException("缓存更新包校验失败，请重新下载");
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // The formatter treats a negative byte as unsigned for %x, so (byte) -85 becomes ab and
        // every byte gives two lowercase digits.
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value));
        return builder.toString();
    }
}
