/*
 * Tests the HotUpdate plugin and HotUpdateStore, which download web bundles from a local server,
 * check them by SHA-256, store each version in its own folder and point the bridge's server base
 * path at the chosen one. An install or stage leaves a bundle pending until markReady commits it,
 * turning the old active bundle into the previous one; a relaunch without markReady reverts to the
 * previous bundle, and rollback and clear step back further, to the built-in "public" assets. Each
 * relaunch builds a new activity and bridge that read this state back from disk.
 */
package com.quatevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
    private LoopbackServer server;
    private Bridge bridge;
    private WebLayer web;

    @Before
    public void launch() throws Exception {
        server = new LoopbackServer();
        relaunch();
    }

    @After
    public void stop() {
        server.close();
    }

    private void relaunch() {
        bridge = MainActivityTest.launch().get().getBridge();
        web = new WebLayer(bridge);
    }

    private JSObject request(String version, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        JSObject data = new JSObject();
        // The version doubles as the served file name, so each bundle has its own URL.
        data.put("url", server.put("/" + version + ".html", bytes));
        data.put("sha256", LoopbackServer.sha256(bytes));
        data.put("version", version);
        return data;
    }

    private JSObject bundle(String version) throws Exception {
        // Bodies carry this marker; one without it is rejected as not valid HTML (case 8 below).
        return request(version, "<html><body>mobile-codex-hot-bundle " + version + "</body></html>");
    }

    private String dir(String version) {
        return HotUpdateStore.bundleDir(bridge.getContext(), version).getAbsolutePath();
    }

    private JSObject status() {
        return web.call("HotUpdate", "getStatus").data;
    }

    @Test
    public void installMarkReadyAndRelaunchKeepTheBundle() throws Exception {
        JSObject installed = web.call("HotUpdate", "install", bundle("1.0.1")).data;
        assertEquals("1.0.1", installed.getString("version"));
        assertEquals(dir("1.0.1"), installed.getString("path"));
        assertEquals(dir("1.0.1"), bridge.getServerBasePath());
        assertEquals("1.0.1", status().getString("pendingVersion"));
        assertTrue(web.call("HotUpdate", "markReady").ok);
        web.call("HotUpdate", "install", bundle("1.0.2"));
        web.call("HotUpdate", "markReady");
        web.call("HotUpdate", "install", bundle("1.0.3"));
        web.call("HotUpdate", "markReady");
        JSObject status = status();
        assertEquals("1.0.3", status.getString("activeVersion"));
        // Only the active and previous bundles are kept: after three commits 1.0.1 is pruned.
        assertEquals("1.0.2", status.getString("previousVersion"));
        assertEquals("", status.getString("pendingVersion"));
        // Bundle requests are checked against this native version code of 1, which is why a
        // minimum of 5 is refused later.
        assertEquals(1, (int) status.getInteger("nativeVersionCode"));
        assertFalse("pruned", new File(dir("1.0.1")).exists());
        relaunch();
        assertEquals(dir("1.0.3"), bridge.getServerBasePath());
    }

    @Test
    public void relaunchWithoutMarkReadyFallsBackToPrevious() throws Exception {
        web.call("HotUpdate", "install", bundle("1.0.1"));
        web.call("HotUpdate", "markReady");
        web.call("HotUpdate", "install", bundle("1.0.2"));
        // 1.0.2 was never marked ready, so the relaunch treats it as failed and serves 1.0.1
        // again.
        relaunch();
        assertEquals(dir("1.0.1"), bridge.getServerBasePath());
        assertEquals("1.0.1", status().getString("activeVersion"));
    }

    @Test
    public void stagedBundlesWaitForApplyOrTheNextLaunch() throws Exception {
        assertTrue(web.call("HotUpdate", "stage", bundle("2.0.0")).data.getBool("staged"));
        assertEquals("2.0.0", status().getString("stagedVersion"));
        // Staging downloads only; the bridge keeps serving the built-in assets until applyStaged
        // or a relaunch.
        assertEquals("public", bridge.getServerBasePath());
        assertEquals(dir("2.0.0"), web.call("HotUpdate", "applyStaged").data.getString("path"));
        assertEquals("2.0.0", status().getString("activeVersion"));
        web.call("HotUpdate", "markReady");
        web.call("HotUpdate", "stage", bundle("2.0.1"));
        // The staged 2.0.1 is picked up by the next launch.
        relaunch();
        assertEquals(dir("2.0.1"), bridge.getServerBasePath());
        JSObject tooNew = bundle("3.0.0");
        tooNew.put("minNativeVersionCode", 5);
        web.call("HotUpdate", "stage", tooNew);
        // The staged bundle needs native version 5, above the app's 1, so applying it fails.
        assertFalse(web.call("HotUpdate", "applyStaged").ok);
    }

    @Test
    public void rollbackAndClearReturnToEarlierBundles() throws Exception {
        web.call("HotUpdate", "install", bundle("1.0.1"));
        web.call("HotUpdate", "markReady");
        web.call("HotUpdate", "install", bundle("1.0.2"));
        // Rollback from the pending 1.0.2 returns to 1.0.1.
        assertEquals("1.0.1", web.call("HotUpdate", "rollback").data.getString("activeVersion"));
        assertEquals(dir("1.0.1"), bridge.getServerBasePath());
        // Without its index.html 1.0.1 is unusable, so the next rollback drops to the built-in
        // assets.
        new File(dir("1.0.1"), "index.html").delete();
        web.call("HotUpdate", "rollback");
        assertEquals("public", bridge.getServerBasePath());
        web.call("HotUpdate", "install", bundle("1.0.3"));
        assertTrue(web.call("HotUpdate", "clear").ok);
        assertEquals("public", bridge.getServerBasePath());
        assertEquals("", status().getString("activeVersion"));
        assertEquals(0, HotUpdateStore.root(bridge.getContext()).list().length);
    }

    @Test
    public void pruneAndClearWorkThroughALinkedDataDirectory() throws Exception {
        // A device reaches its files through /data/user/0, a link to /data/data.
        File real = bridge.getContext().getFilesDir();
        // The wrapped context reaches the same files through a symbolic link; pruning and clearing
        // through it must still delete the real folders, as the checks on the real paths show.
        File link = Files.createSymbolicLink(new File(real.getParentFile(), "user0-files").toPath(), real.toPath()).toFile();
        Context device = new ContextWrapper(bridge.getContext()) {
            @Override
            public File getFilesDir() {
                return link;
            }
        };
        for (String version : new String[] {"1.0.1", "1.0.2", "1.0.3"}) {
            web.call("HotUpdate", "install", bundle(version));
            // Install goes through the bridge's real context while markReady uses the linked one.
            HotUpdateStore.markReady(device);
        }
        assertFalse("pruned", new File(dir("1.0.1")).exists());
        assertTrue(new File(dir("1.0.3"), "index.html").isFile());
        HotUpdateStore.clear(device);
        assertEquals(0, HotUpdateStore.root(bridge.getContext()).list().length);
    }

    @Test
    public void installRejectsBadRequestsAndDownloads() throws Exception {
        web.call("HotUpdate", "install", bundle("1.0.1"));
        JSObject[] bad = new JSObject[11];
        // Eleven distinct versions, so each case fails only on its own injected fault.
        for (int i = 0; i < bad.length; i++) bad[i] = bundle("9.0." + i);
        bad[0].remove("sha256");
        // Replacing the first two characters with "zz" keeps the length but leaves hex.
        bad[1].put("sha256", "zz" + bad[1].getString("sha256").substring(2));
        bad[2].put("version", "../x");
        bad[3].put("minNativeVersionCode", 3);
        // A minimum above the maximum makes the range invalid.
        bad[3].put("maxNativeVersionCode", 2);
        // Plain http is accepted for the loopback server only; the same URL on another host must
        // use HTTPS.
        bad[4].put("url", bad[4].getString("url").replace("127.0.0.1", "example.com"));
        bad[5].put("url", server.status("/error.html", 500));
        bad[6].put("url", server.status("/moved.html", 302));
        // The hash of one zero byte cannot match the served body.
        bad[7].put("sha256", LoopbackServer.sha256(new byte[1]));
        bad[8] = request("9.0.8", "<html><body>no marker</body></html>");
        // Version 1.0.1 is already installed and cannot be overwritten.
        bad[9] = bundle("1.0.1");
        // Any scheme other than HTTPS or loopback http counts as not HTTPS.
        bad[10].put("url", "ftp://127.0.0.1/x.html");
        String[] reasons = {"SHA-256 is required", "SHA-256 is invalid", "version is invalid", "range is invalid",
            "must use HTTPS", "HTTP 500", "redirects", "SHA-256 mismatch", "not a valid HTML", "cannot overwrite",
            "must use HTTPS"};
        for (int i = 0; i < bad.length; i++) {
            WebLayer.Reply reply = web.call("HotUpdate", "install", bad[i]);
            assertFalse("case " + i, reply.ok);
            // A substring check, with the full message shown on failure.
            assertTrue(reply.data.getString("message"), reply.data.getString("message").contains(reasons[i]));
        }
        // None of the rejected installs disturbs the active 1.0.1.
        assertEquals("1.0.1", status().getString("activeVersion"));
        assertEquals(dir("1.0.1"), bridge.getServerBasePath());
    }
}
