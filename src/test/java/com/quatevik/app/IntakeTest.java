/*
 * Tests the Intake plugin: share and shortcut intents sent to MainActivity become "share" and
 * "shortcut" events on the bridge, and shared images are copied into cache/share/<id>. A content
 * provider under a test authority serves URIs whose last segment, "name|type", supplies the
 * display name, the MIME type and the file content, while names starting with "gone" fail to open.
 * Further tests clear share folders by id or by age, publish dynamic shortcuts from recent
 * threads, replay the static shortcuts declared in XML and check that malformed calls are
 * rejected.
 */
package com.quatevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Xml;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntakeTest {
    /** The sharing app's provider: "name|type" paths; a name starting with "gone" cannot be opened. */
    public static final class SharingApp extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // getLastPathSegment returns the decoded segment, so the part after "|" is the type
            // even when the name holds slashes.
            return uri.getLastPathSegment().split("\\|")[1];
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment().split("\\|")[0]});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            String name = uri.getLastPathSegment();
            if (name.startsWith("gone")) throw new FileNotFoundException(name);
            try {
                // The file holds the segment's own bytes, so its size equals the length of
                // "name|type", as the size check later relies on.
                File file = File.createTempFile("shared", ".bin");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(name.getBytes());
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException error) {
                throw new FileNotFoundException(error.getMessage());
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Uri shared(String nameAndType) {
        // appendPath encodes "/" and "|", so "../../evil.jpg|image/jpeg" stays a single path
        // segment.
        return new Uri.Builder().scheme("content").authority("org.example.sharing").appendPath(nameAndType).build();
    }

    private static Intent share(String... streams) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String stream : streams) uris.add(shared(stream));
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    private ActivityController<MainActivity> controller;
    private WebLayer web;

    /** Launches with the intent; returns the listener id of the event. */
    private String launch(Intent intent, String event) {
        // Registered before the activity is built so the launch intent's URIs resolve.
        Robolectric.setupContentProvider(SharingApp.class, "org.example.sharing");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        web = new WebLayer(controller.get().getBridge());
        // The listener is added after setup, yet the launch share is expected as the first event,
        // so it must still be delivered.
        return web.listen("Intake", event);
    }

    private File shareRoot() {
        return new File(controller.get().getCacheDir(), "share");
    }

    @Test
    public void sharedTextAndImagesBecomeOneShareEvent() throws Exception {
        // Of four streams, photo.png and evil.jpg are copied, notes.txt is not an image and
        // gone.png cannot be opened, giving two images and two skipped.
        Intent intent = share("photo.png|image/png", "../../evil.jpg|image/jpeg", "notes.txt|text/plain", "gone.png|image/png")
            .putExtra(Intent.EXTRA_TEXT, "看看这个").putExtra(Intent.EXTRA_SUBJECT, "截图");
        String listener = launch(intent, "share");
        WebLayer.await(() -> web.events(listener).size() == 1);
        JSObject detail = web.events(listener).get(0);
        assertEquals("看看这个", detail.getString("text"));
        assertEquals("截图", detail.getString("subject"));
        assertEquals(2, (int) detail.getInteger("skipped"));
        JSONArray images = detail.getJSONArray("images");
        assertEquals(2, images.length());
        File folder = new File(shareRoot(), detail.getString("id"));
        JSONObject evil = images.getJSONObject(1);
        // Slashes become underscores, and the stored file is prefixed with the image's index, here
        // 1.
        assertEquals(".._.._evil.jpg", evil.getString("name"));
        assertEquals("image/jpeg", evil.getString("mimeType"));
        assertEquals(new File(folder, "1-.._.._evil.jpg").getCanonicalPath(), evil.getString("path"));
        assertEquals("../../evil.jpg|image/jpeg".length(), evil.getLong("size"));
        assertTrue(new File(evil.getString("path")).isFile());
        // The share intent is replaced by ACTION_MAIN, so recreating the activity does not replay
        // it.
        assertEquals(Intent.ACTION_MAIN, controller.get().getIntent().getAction());

        // No readable image here: only a toast, no event and no new folder.
        controller.newIntent(share("gone.png|image/png", "readme.txt|text/plain"));
        WebLayer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("没能读取分享的图片", ShadowToast.getTextOfLatestToast());
        assertEquals(1, web.events(listener).size());
        assertEquals(1, shareRoot().list().length);

        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://example.org/a").putExtra(Intent.EXTRA_SUBJECT, "链接"));
        WebLayer.await(() -> web.events(listener).size() == 2);
        JSObject text = web.events(listener).get(1);
        assertEquals("https://example.org/a", text.getString("text"));
        assertEquals("链接", text.getString("subject"));
        // A text-only share is still an event, with an empty image list.
        assertEquals(0, text.getJSONArray("images").length());
    }

    @Test
    public void clearRemovesOneShareOrTheExpiredOnes() {
        String listener = launch(share("a.png|image/png"), "share");
        WebLayer.await(() -> web.events(listener).size() == 1);
        controller.newIntent(share("b.png|image/png"));
        controller.newIntent(share("c.png|image/png"));
        WebLayer.await(() -> web.events(listener).size() == 3);
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) ids[i] = web.events(listener).get(i).getString("id");
        JSObject one = new JSObject();
        one.put("id", ids[0]);
        // Clearing by id removes only ids[0].
        assertTrue(web.call("Intake", "clear", one).ok);
        // Backdated 25 hours; clear without an id removes it as expired but keeps the fresh
        // ids[2].
        new File(shareRoot(), ids[1]).setLastModified(System.currentTimeMillis() - 25L * 3600_000L);
        assertTrue(web.call("Intake", "clear").ok);
        assertEquals(Arrays.asList(ids[2]), Arrays.asList(shareRoot().list()));
    }

    /** The intents of the static shortcuts, as the launcher reads them from res/xml/shortcuts.xml. */
    private List<Intent> staticShortcuts() throws Exception {
        List<Intent> intents = new ArrayList<>();
        Resources resources = controller.get().getResources();
        try (XmlResourceParser parser = resources.getXml(R.xml.shortcuts)) {
            // Walks the XML and parses each intent tag, as the launcher would.
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "intent".equals(parser.getName())) {
                    intents.add(Intent.parseIntent(resources, parser, Xml.asAttributeSet(parser)));
                }
            }
        }
        return intents;
    }

    @Test
    public void recentThreadShortcutsComeBackAsShortcutEvents() throws Exception {
        String listener = launch(new Intent(Intent.ACTION_MAIN), "shortcut");
        JSObject data = new JSObject();
        // From a titled t1, a duplicate t1, a blank-titled t2 and an untitled t3, only two
        // shortcuts result, and the second carries the fallback label.
        data.put("threads", new JSArray("[{\"key\":\"t1\",\"title\":\"修复构建\"},{\"key\":\"t1\"},"
            + "{\"key\":\"t2\",\"title\":\" \"},{\"key\":\"t3\"}]"));
        assertTrue(web.call("Intake", "setRecentThreads", data).ok);
        List<ShortcutInfoCompat> shortcuts = ShortcutManagerCompat.getDynamicShortcuts(controller.get());
        assertEquals(2, shortcuts.size());
        assertEquals("修复构建", shortcuts.get(0).getShortLabel().toString());
        assertEquals("最近对话", shortcuts.get(1).getShortLabel().toString());

        controller.newIntent(shortcuts.get(0).getIntent());
        // The static shortcuts are expected to arrive as new-task and then voice.
        for (Intent declared : staticShortcuts()) controller.newIntent(declared);
        // An unknown shortcut target yields no event, so only three are awaited.
        Intent other = new Intent("com.quatevik.app.SHORTCUT").putExtra("mobicodexShortcut", "settings");
        controller.newIntent(other);
        WebLayer.await(() -> web.events(listener).size() == 3);
        JSObject thread = web.events(listener).get(0);
        assertEquals("thread", thread.getString("target"));
        assertEquals("t1", thread.getString("key"));
        assertEquals("修复构建", thread.getString("title"));
        assertEquals("new-task", web.events(listener).get(1).getString("target"));
        assertEquals("voice", web.events(listener).get(2).getString("target"));
        // The plugin rewrites the action of the very intent it received to ACTION_MAIN.
        assertEquals(Intent.ACTION_MAIN, other.getAction());
    }

    @Test
    public void malformedRequestsAreRejected() {
        launch(new Intent(Intent.ACTION_MAIN), "share");
        JSObject bad = new JSObject();
        bad.put("id", "../cache");
        // An id holding a path step is refused before any file is touched.
        assertEquals("intake_invalid_id", web.call("Intake", "clear", bad).data.getString("message"));
        assertEquals("intake_threads_required", web.call("Intake", "setRecentThreads").data.getString("message"));
    }
}
