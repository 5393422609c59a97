package com.quatevik.app;

/**
 * Shared state for the attention watcher, set by the web layer through
 * {@link AttentionPlugin}.
 */
final class AttentionConfig {
    /** Base URL of the host. */
    static volatile String endpoint;

    /** Bearer token for that host. */
    static volatile String token;

    /**
     * Whether finished-task alerts are wanted. When both this and approvals are false, configure()
     * stops the watcher.
     */
    static volatile boolean finished = true;

    static volatile boolean approvals = true;

    /** Key of the thread the user is looking at. Null when nothing is open. */
    static volatile String viewingKey;

    /** App in the foreground. */
    static volatile boolean appVisible;

    private AttentionConfig() {
    }

    static boolean ready() {
        // Both the endpoint and the token must be non-empty.
        return endpoint != null && !endpoint.isEmpty() && token != null && !token.isEmpty();
    }

    /** The app is in the foreground and showing this thread. */
    static boolean watching(String key) {
        // A null key never matches, and neither does any key while the app is in the background.
        return appVisible && key != null && key.equals(viewingKey);
    }

    static String url(String path) {
        // Trailing slashes are stripped, so "base//" plus "/api/x" gives "base/api/x". A null
        // endpoint leaves only the path.
        String base = endpoint == null ? "" : endpoint.replaceAll("/+$", "");
        return base + path;
    }
}
