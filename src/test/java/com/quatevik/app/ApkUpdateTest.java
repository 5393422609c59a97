/*
 * Drives the ApkUpdate plugin through the web bridge against a local server under Robolectric,
 * following an update from download through verification, the install-permission screen and the
 * system installer to cleanup. Setup gives the installed app the signer "0a0b" and registers a
 * parsed archive for both the partial and the final download path, so verification passes unless a
 * test overrides package, version or signer. Tests poll getStatus for phases, read launched
 * screens from the activity shadow, and relaunch the activity to check what survives in the
 * cache's apk-updates folder.
 */
package com.quatevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

import com.quatevik.stubs.FileProviderPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    /**
     * request() always advertises this content's hash and length, so serving any other body must
     * fail the size or hash check.
     */
    private static final byte[] APK = "PK\3\4 an update archive".getBytes();
    private LoopbackServer server;
    private ActivityController<MainActivity> controller;
    private WebLayer web;
    private ShadowPackageManager packages;

    @Before
    public void launch() throws Exception {
        FileProviderPaths.forget();
        server = new LoopbackServer();
        relaunch();
        packages = shadowOf(controller.get().getPackageManager());
        // The installed app's signer; archives signed with the same value pass the signer
        // comparison.
        packages.getInternalMutablePackageInfo("com.quatevik.app").signingInfo = signers("0a0b");
        archive("com.quatevik.app", 2, "0a0b");
    }

    @After
    public void stop() {
        server.close();
    }

    private void relaunch() {
        controller = MainActivityTest.launch();
        web = new WebLayer(controller.get().getBridge());
    }

    private static SigningInfo signers(String signature) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[] {new Signature(signature)});
        return info;
    }

    private File file(String name) {
        return new File(new File(controller.get().getCacheDir(), "apk-updates"), name);
    }

    /** What the host's package parser reads from the downloaded archive. */
    private void archive(String packageName, int versionCode, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.versionName = "v" + versionCode;
        info.signingInfo = signers(signature);
        // The same info is registered for both the partial and the final file, so whichever one
        // the plugin parses yields the same package, version and signer.
        packages.setPackageArchiveInfo(file("download.part").getAbsolutePath(), info);
        packages.setPackageArchiveInfo(file("update.apk").getAbsolutePath(), info);
    }

    private JSObject request(byte[] body) throws Exception {
        JSObject data = new JSObject();
        // The body served may differ from APK while hash and size below always describe APK, which
        // is how the failure cases are built.
        data.put("url", server.put("/app.apk", body));
        data.put("sha256", LoopbackServer.sha256(APK));
        data.put("size", APK.length);
        // Matches the version code 2 registered for the archive in launch().
        data.put("versionCode", 2);
        return data;
    }

    private JSObject status() {
        return web.call("ApkUpdate", "getStatus").data;
    }

    private void awaitPhase(String phase) {
        // Polls the status call until the wanted phase appears.
        WebLayer.await(() -> phase.equals(status().getString("phase")));
    }

    private Intent nextScreen() {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void downloadGoesThroughThePermissionScreenToTheInstaller() throws Exception {
        // With install permission refused the flow must stop at permission_required and open the
        // unknown-sources settings screen for this package.
        packages.setCanRequestPackageInstalls(false);
        String progress = web.listen("ApkUpdate", "progress");
        assertEquals("downloading", web.call("ApkUpdate", "downloadAndInstall", request(APK)).data.getString("phase"));
        awaitPhase("permission_required");
        Intent settings = nextScreen();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.quatevik.app", settings.getDataString());
        List<String> phases = new ArrayList<>();
        long revision = 0;
        // Revisions must rise strictly from event to event; repeated phases are collapsed so only
        // the order of first appearance is compared.
        for (JSObject event : web.events(progress)) {
            assertTrue(event.getLong("revision") > revision);
            revision = event.getLong("revision");
            if (!phases.contains(event.getString("phase"))) phases.add(event.getString("phase"));
        }
        assertEquals(List.of("downloading", "verifying", "ready", "permission_required"), phases);

        packages.setCanRequestPackageInstalls(true);
        // Pausing and resuming stands for returning from settings; with permission now granted the
        // plugin moves on to the installer.
        controller.pause().resume();
        awaitPhase("awaiting_install");
        Intent installer = nextScreen();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a content URI from the app's file provider with read permission
        // granted, not a file path.
        assertTrue(installer.getDataString().startsWith("content://com.quatevik.app.fileprovider/"));
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("v2", status().getString("versionName"));

        // A second return without the installed version changing puts the update back to ready
        // with a message that installation is not finished.
        controller.pause().resume();
        JSObject back = status();
        assertEquals("ready", back.getString("phase"));
        assertEquals("安装尚未完成，可再次打开系统安装器", back.getString("error"));

        assertEquals("verifying", web.call("ApkUpdate", "install").data.getString("phase"));
        awaitPhase("awaiting_install");
        // Raising the installed version code to 2 stands for a finished install; the next resume
        // sees it, goes idle and deletes update.apk.
        packages.getInternalMutablePackageInfo("com.quatevik.app").setLongVersionCode(2);
        controller.pause().resume();
        assertEquals("idle", status().getString("phase"));
        assertFalse(file("update.apk").exists());
    }

    @Test
    public void relaunchKeepsValidUpdatesAndReportsInterruptedOnes() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        web.call("ApkUpdate", "downloadAndInstall", request(APK));
        awaitPhase("awaiting_install");
        relaunch();
        assertEquals("ready", status().getString("phase"));
        assertEquals(2, (int) status().getInteger("versionCode"));

        // Appending one byte makes the kept update.apk differ from its advertised size and hash,
        // and an empty download.part is left behind as if a download had stopped; after relaunch
        // both files must be gone and an interruption error reported.
        try (FileOutputStream grown = new FileOutputStream(file("update.apk"), true)) {
            grown.write(1);
        }
        new FileOutputStream(file("download.part")).close();
        relaunch();
        JSObject state = status();
        assertEquals("error", state.getString("phase"));
        assertEquals("上次下载已中断，请重试", state.getString("error"));
        assertFalse(file("update.apk").exists());
        assertFalse(file("download.part").exists());
    }

    @Test
    public void badRequestsAndFailedVerificationsEndInError() throws Exception {
        // These four are refused at once: a malformed hash, zero size, plain http to a
        // non-loopback host, and version code 1.
        JSObject[] refused = {request(APK), request(APK), request(APK), request(APK)};
        refused[0].put("sha256", "xyz");
        refused[1].put("size", 0);
        refused[2].put("url", "http://example.com/app.apk");
        refused[3].put("versionCode", 1);
        for (JSObject data : refused) assertFalse(web.call("ApkUpdate", "downloadAndInstall", data).ok);

        packages.setCanRequestPackageInstalls(true);
        String[] messages = {"更新包大小与清单不一致", "更新包 SHA-256 校验失败", "更新包签名与当前应用不一致",
            "更新包不属于此应用", "更新包版本不匹配或已过期", "更新包下载失败，HTTP 404"};
        for (int i = 0; i < messages.length; i++) {
            // Each pass injects one fault by index: 0 body one byte too long, 1 right length but
            // wrong bytes, 2 archive signed "0c0d", 3 another package, 4 archive version 3 against
            // the requested 2, 5 a URL the server answers with 404.
            JSObject data = request(i == 0 ? new byte[APK.length + 1] : i == 1 ? new byte[APK.length] : APK);
            archive(i == 3 ? "com.example.other" : "com.quatevik.app", i == 4 ? 3 : 2, i == 2 ? "0c0d" : "0a0b");
            if (i == 5) data.put("url", server.url("/missing.apk"));
            web.call("ApkUpdate", "downloadAndInstall", data);
            awaitPhase("error");
            assertEquals(messages[i], status().getString("error"));
            // Every failed verification must leave no update.apk behind.
            assertFalse(file("update.apk").exists());
        }
    }
}
