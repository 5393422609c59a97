/*
 * Robolectric tests of the VoiceRecorder plugin, driven through WebLayer, with time moved forward
 * by idling the main looper. Every test grants the microphone permission and registers a
 * "finished" listener before anything starts. Each ending, whether from stop, cancel, an
 * interruption or a limit, therefore lands in that listener, and end returns the newest such event
 * after checking its session id. Recorded bytes are compared with the source audio looped and cut
 * to a frame count with AdtsSegments.whole.
 */
package com.quatevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
    private static final String ID = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";
    private ActivityController<MainActivity> controller;
    private WebLayer web;
    private String finished;

    @Before
    public void launch() {
        controller = MainActivityTest.launch();
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        web = new WebLayer(controller.get().getBridge());
        finished = web.listen("VoiceRecorder", "finished");
    }

    private static void idle(long milliseconds) {
        // Advances the main looper's clock by the given time and runs everything scheduled within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private WebLayer.Reply start(String id, int segmentMs) {
        JSObject data = new JSObject();
        data.put("sessionId", id);
        // Passing 0 leaves segmentMs out; a positive value asks for a segmented session, as the
        // start reply's "segmented" flag shows.
        if (segmentMs > 0) data.put("segmentMs", segmentMs);
        return web.call("VoiceRecorder", "start", data);
    }

    private JSObject end(String method) {
        JSObject data = new JSObject();
        data.put("sessionId", ID);
        // A null method sends nothing and only reads the last event, for endings the plugin raises
        // by itself. With no event yet, get throws.
        if (method != null) web.call("VoiceRecorder", method, data);
        List<JSObject> events = web.events(finished);
        assertEquals(ID, events.get(events.size() - 1).getString("sessionId"));
        return events.get(events.size() - 1);
    }

    /** The stream the microphone stand-in records in that many frames: the source, looped. */
    private static byte[] recorded(int frames) throws Exception {
        ByteArrayOutputStream source = new ByteArrayOutputStream();
        try (InputStream input = VoiceRecorderTest.class.getResourceAsStream("/voice/source.aac")) {
            input.transferTo(source);
        }
        byte[] once = source.toByteArray();
        // Two copies back to back cover recordings longer than one pass of the source, up to two
        // passes.
        byte[] twice = Arrays.copyOf(once, once.length * 2);
        System.arraycopy(once, 0, twice, once.length, once.length);
        // Element 1 of whole's result is used as the byte length that covers the requested number
        // of frames.
        return Arrays.copyOf(twice, AdtsSegments.whole(twice, twice.length, frames)[1]);
    }

    @Test
    public void stopDeliversTheRecordedAudio() throws Exception {
        assertTrue(start(ID, 0).ok);
        idle(2_000);
        JSObject result = end("stop");
        assertNull(result.getString("error"));
        assertEquals(2_000, (int) result.getInteger("durationMs"));
        // 31 frames for 2000 ms: at 16000 samples a second and 1024 samples per AAC frame, 2000 ×
        // 16000 / 1024000 = 31.25, which rounds down to 31.
        assertArrayEquals(recorded(31), Base64.decode(result.getString("dataBase64"), Base64.NO_WRAP));
    }

    @Test
    public void segmentedRecordingIsCutAtQuietPoints() throws Exception {
        String segments = web.listen("VoiceRecorder", "segment");
        JSObject started = start(ID, 10_000).data;
        assertTrue(started.getBool("segmented"));
        // Segmented sessions report a maximum of 600000 ms, while the unsegmented session further
        // down ends at 120000 ms.
        assertEquals(600_000, (int) started.getInteger("maxMs"));
        idle(14_000);
        JSObject result = end("stop");
        List<JSObject> pieces = web.events(segments);
        assertEquals(pieces.size(), (int) result.getInteger("segments"));
        assertTrue(pieces.size() >= 2);
        long duration = result.getLong("durationMs");
        // The duration may exceed the 14000 ms idled by part of a frame; one frame is 1024 / 16000
        // s = 64 ms.
        assertTrue(String.valueOf(duration), duration >= 14_000 && duration < 14_100);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        long next = 0;
        for (int i = 0; i < pieces.size(); i++) {
            JSObject piece = pieces.get(i);
            assertEquals(i, (int) piece.getInteger("index"));
            // Pieces must be contiguous: each startMs equals the sum of the earlier durations, and
            // each piece's bytes end on a whole frame.
            assertEquals(next, (long) piece.getLong("startMs"));
            next += piece.getLong("durationMs");
            byte[] data = Base64.decode(piece.getString("dataBase64"), Base64.NO_WRAP);
            assertEquals(data.length, AdtsSegments.whole(data, data.length, Integer.MAX_VALUE)[1]);
            all.write(data);
        }
        // The source is loud for 1.5 s and quiet for 0.5 s, every 2 s: the first cut falls in its
        // quiet half second after 5 s.
        long firstCut = pieces.get(1).getLong("startMs");
        assertTrue(String.valueOf(firstCut), firstCut >= 5_500 && firstCut < 6_000);
        // The joined pieces must equal one continuous recording of the whole duration; for
        // example, 14040 ms gives 14040 × 16000 / 1024000 = 219 frames.
        assertArrayEquals(recorded((int) (duration * 16_000 / 1_024_000)), all.toByteArray());
    }

    @Test
    public void refusalsAndInterruptionsEndWithTheirCodes() {
        assertTrue(start(ID, 0).ok);
        // A start with a different id while a session runs is refused; replacing '0' with '1' only
        // makes the id differ.
        assertEquals("voice_recording_busy", start(ID.replace('0', '1'), 0).data.getString("message"));
        assertEquals("voice_cancelled", end("cancel").getString("error"));

        start(ID, 0);
        idle(100);
        // After 100 ms the recording is too short for stop to deliver audio, so it ends with an
        // error code instead.
        assertEquals("voice_recording_too_short", end("stop").getString("error"));

        start(ID, 0);
        idle(1_000);
        // Pausing the activity ends an unsegmented recording as voice_interrupted; idle(0) runs
        // the posted work without moving the clock.
        controller.pause();
        idle(0);
        assertEquals("voice_interrupted", end(null).getString("error"));
        controller.resume();

        start(ID, 0);
        ShadowAudioManager audio = shadowOf((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE));
        // Reporting a transient loss to the listener of the last audio-focus request interrupts
        // the session the same way as a pause.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(0);
        assertEquals("voice_interrupted", end(null).getString("error"));

        start(ID, 10_000);
        idle(7_000);
        controller.pause();
        idle(0);
        // A segmented session paused after 7000 ms instead ends flagged interrupted, with no error
        // code.
        JSObject interrupted = end(null);
        assertTrue(interrupted.getBool("interrupted"));
        assertNull(interrupted.getString("error"));
        controller.resume();

        start(ID, 0);
        // Idling 121000 ms passes the 120000 ms limit, and the session ends by itself with exactly
        // that duration and no error.
        idle(121_000);
        JSObject limited = end(null);
        assertNull(limited.getString("error"));
        assertEquals(120_000, (int) limited.getInteger("durationMs"));

        shadowOf(controller.get().getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        JSObject data = new JSObject();
        data.put("sessionId", ID);
        // With the permission denied, start asks for it and does not answer until the result
        // arrives, so send is used and the denial is fed back by hand.
        String denied = web.send("VoiceRecorder", "start", data);
        ShadowActivity.PermissionsRequest[] asked = new ShadowActivity.PermissionsRequest[1];
        WebLayer.await(() -> (asked[0] = shadowOf(controller.get()).getLastRequestedPermission()) != null);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0].requestedPermissions[0]);
        controller.get().onRequestPermissionsResult(asked[0].requestCode, asked[0].requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        WebLayer.await(() -> !web.answers(denied).isEmpty());
        assertFalse(web.answers(denied).get(0).ok);
        assertEquals("voice_microphone_denied", web.answers(denied).get(0).data.getString("message"));
    }
}
