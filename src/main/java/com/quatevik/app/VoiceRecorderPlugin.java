/*
 * Records microphone audio as an AAC (ADTS) cache file for the web layer and returns it in one of
 * two ways: as one base64 clip when recording ends, or in segmented mode as base64 pieces sent
 * while recording goes on. start reserves a session id and gets microphone permission, then begin
 * sets up audio focus, the file and the recorder. Stop, cancel, the time limit, focus loss,
 * recorder errors and lifecycle pauses all end in finish, which emits a "finished" event and calls
 * cleanup. In segmented mode, sample reads the amplitude every tick and asks AdtsSegments where to
 * cut, and sendPiece emits whole frames read from the growing file.
 */
package com.quatevik.app;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

@CapacitorPlugin(
        name = "VoiceRecorder",
        permissions = @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
)
public class VoiceRecorderPlugin extends Plugin {
    // Cap for a single clip, applied both as the recorder's file limit and while reading the file
    // into memory.
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    private static final int SEGMENTED_MAX_BYTES = 8 * 1024 * 1024;
    // Largest read per sendPiece call, so draining a long segmented file at finish takes several
    // calls.
    private static final int MAX_PIECE_BYTES = 1024 * 1024;
    private static final int SAMPLE_RATE = 16000;
    private static final long TICK_MS = 100;
    private static final long MAX_SEGMENTED_MS = 600_000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Timer that ends the recording as complete at maxMs, alongside the recorder's own
    // max-duration event.
    private final Runnable limit = () -> finish(true, "");
    private MediaRecorder recorder;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private File audio;
    private String pendingId;
    private String sessionId;
    // readOffset counts file bytes already emitted, framesSent counts emitted frames, and
    // pieceStart is the time in ms at which the next piece begins; shortestMs and longestMs bound
    // the length of a piece for cutAt.
    private long maxMs = 120_000, started, shortestMs, longestMs, readOffset, framesSent, pieceStart;
    private boolean segmented;
    private int pieces, ticks;
    // Parallel buffers of tick times (ms since start) and amplitudes; ticks is how many entries
    // are filled, and entries stay in time order.
    private final long[] tickTimes = new long[512];
    private final int[] tickAmps = new int[512];
    private final Runnable sampler = this::sample;

    @Override
    public void load() {
        // Temp files are deleted only by cleanup, so files left by an earlier process are removed
        // here.
        File[] old = new File(getContext().getCacheDir(), "voice-input").listFiles();
        if (old != null) for (File file : old) if (file.isFile()) file.delete();
    }

    @PluginMethod
    public void start(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            final String id = call.getString("sessionId", "");
            // The id must be exactly 36 lowercase hex digits or dashes, and only one session may
            // be pending or recording at a time.
            if (!id.matches("[0-9a-f-]{36}") || recorder != null || pendingId != null) {
                call.reject("voice_recording_busy");
                return;
            }
            // The reservation lets cancel or onStop withdraw the request while the permission
            // prompt is open; begin then sees a different pendingId and rejects.
            pendingId = id;
            if (getPermissionState("microphone") != PermissionState.GRANTED) requestPermissionForAlias("microphone", call, "microphoneResult");
            else begin(call);
        });
    }

    @PermissionCallback
    private void microphoneResult(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (getPermissionState("microphone") != PermissionState.GRANTED) {
                pendingId = null;
                call.reject("voice_microphone_denied");
                return;
            }
            begin(call);
        });
    }

    private void begin(PluginCall call) {
        final String id = call.getString("sessionId", "");
        if (!id.equals(pendingId) || getActivity().isFinishing()) {
            call.reject("voice_cancelled");
            return;
        }
        pendingId = null;
        sessionId = id;
        final int segmentMs = call.getInt("segmentMs", 0);
        // Example: segmentMs 30000 gives segmented mode with a maxMs request of 900000 clamped to
        // 600000, and one of 10000 raised to 30000; segmentMs 0 or 5000 gives a single clip with a
        // fixed 120000 ms limit.
        segmented = segmentMs >= 10_000 && segmentMs <= 60_000;
        maxMs = segmented ? Math.max(30_000, Math.min(call.getInt("maxMs", 600_000), MAX_SEGMENTED_MS)) : 120_000;
        // With segmentMs 30000 a piece may run from 25000 to 35000 ms.
        shortestMs = segmentMs - 5_000;
        longestMs = segmentMs + 5_000;
        readOffset = framesSent = pieceStart = 0;
        pieces = ticks = 0;
        try {
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            // Negative focus changes are the loss codes; the session check skips a loss that
            // arrives after this session has already ended.
            focusListener = change -> {
                if (change < 0) handler.post(() -> {
                    if (id.equals(sessionId)) finish(false, "voice_interrupted");
                });
            };
            // Recording will not start without exclusive transient focus; the throw lands in the
            // catch, which undoes any partial setup.
            if (audioManager == null || audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw new IllegalStateException();
            final File directory = new File(getContext().getCacheDir(), "voice-input");
            if (!directory.isDirectory() && !directory.mkdir()) throw new IllegalStateException();
            audio = File.createTempFile("voice-", ".aac", directory);
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(SAMPLE_RATE);
            recorder.setAudioEncodingBitRate(48_000);
            recorder.setOutputFile(audio.getAbsolutePath());
            recorder.setMaxDuration((int) maxMs);
            recorder.setMaxFileSize(segmented ? SEGMENTED_MAX_BYTES : MAX_BYTES);
            recorder.setOnInfoListener((source, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) handler.post(() -> {
                    // Events from a recorder that has since been released or replaced are ignored.
                    if (source == recorder) finish(true, "");
                });
            });
            recorder.setOnErrorListener((source, what, extra) -> handler.post(() -> {
                if (source == recorder) finish(false, "voice_recording_failed");
            }));
            recorder.prepare();
            recorder.start();
            started = SystemClock.elapsedRealtime();
            // Runs only after start succeeds, so duration is measured from the actual start of
            // recording.
            handler.postDelayed(limit, maxMs);
            final JSObject result = new JSObject();
            if (segmented) {
                handler.postDelayed(sampler, TICK_MS);
                // Keeps the screen on during a long segmented capture; cleanup clears the flag.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                result.put("segmented", true);
                result.put("maxMs", maxMs);
            }
            call.resolve(result);
        } catch (Exception ignored) {
            cleanup();
            call.reject("voice_recording_failed");
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Always resolves; the recording itself is delivered through the "finished" event, and
            // a mismatched id does nothing.
            if (sessionId != null && sessionId.equals(call.getString("sessionId"))) finish(true, "");
            call.resolve();
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            final String id = call.getString("sessionId");
            if (id != null && id.equals(pendingId)) pendingId = null;
            if (id != null && id.equals(sessionId)) finish(false, "voice_cancelled");
            call.resolve();
        });
    }

    // Stops the recorder, gathers the remaining audio, always releases resources, and emits
    // "finished" carrying an error reason when one remains; calls made after cleanup return at
    // once.
    private void finish(boolean complete, String failure) {
        if (recorder == null) return;
        final JSObject result = new JSObject();
        result.put("sessionId", sessionId);
        String reason = failure;
        boolean wantAudio = complete;
        // An interrupted segmented recording still delivers the segments recorded so far.
        final boolean interrupted = segmented && "voice_interrupted".equals(reason);
        if (interrupted) wantAudio = true;
        try {
            recorder.stop();
            final long duration = SystemClock.elapsedRealtime() - started;
            if (wantAudio && segmented) {
                // Recordings under 300 ms count as too short; the catch turns the throw into an
                // error reason.
                if (duration < 300) throw new IllegalStateException();
                int sent;
                // Each call emits at most one piece of up to 1 MiB; the loop ends on 0 (nothing
                // left, or a short tail dropped) or on -1 (read or parse failure).
                do sent = sendPiece(Long.MAX_VALUE, true); while (sent > 0);
                if (sent < 0 || pieces == 0) throw new IllegalStateException();
                result.put("segments", pieces);
                // Reported duration is capped at one second past the limit.
                result.put("durationMs", Math.min(duration, maxMs + 1_000));
                if (interrupted) {
                    result.put("interrupted", true);
                    reason = "";
                }
            } else if (wantAudio) {
                // Besides the 300 ms minimum, the file must hold at least 16 bytes and fit within
                // MAX_BYTES.
                if (duration < 300 || audio == null || audio.length() < 16 || audio.length() > MAX_BYTES) throw new IllegalStateException();
                try (FileInputStream input = new FileInputStream(audio); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    final byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Rechecks the cap while reading in case the file grew after its length
                        // was checked.
                        if (bytes.size() + read > MAX_BYTES) throw new IllegalStateException();
                        bytes.write(buffer, 0, read);
                    }
                    result.put("dataBase64", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
                    result.put("durationMs", Math.min(duration, maxMs + 1_000));
                }
            }
        } catch (Exception ignored) {
            // A failed stop or read keeps the interrupted reason in segmented mode, becomes
            // voice_recording_too_short when audio was wanted, and otherwise keeps the given
            // reason, such as voice_cancelled.
            if (interrupted) reason = "voice_interrupted";
            else if (wantAudio) reason = "voice_recording_too_short";
        } finally {
            cleanup();
        }
        if (!reason.isEmpty()) result.put("error", reason);
        notifyListeners("finished", result);
    }

    // Runs every TICK_MS while a segmented session is active and reschedules itself; at 100 ms per
    // tick the 512-entry buffer holds about 51 seconds before it is halved.
    private void sample() {
        if (recorder == null || !segmented) return;
        final long now = SystemClock.elapsedRealtime() - started;
        int amplitude = 0;
        try {
            // MediaRecorder reports the peak since the previous call, so each entry covers one
            // tick; a failed read is stored as 0.
            amplitude = recorder.getMaxAmplitude();
        } catch (RuntimeException ignored) {
        }
        // Keep the newer half of the samples when the buffer is full.
        if (ticks == tickTimes.length) dropTicksBefore(tickTimes[ticks / 2]);
        tickTimes[ticks] = now;
        tickAmps[ticks++] = amplitude;
        // A negative result means no cut at this tick; otherwise the cut time is turned into a
        // frame count to send up to.
        final long cut = AdtsSegments.cutAt(tickTimes, tickAmps, ticks, pieceStart, now, shortestMs, longestMs, TICK_MS);
        if (cut >= 0 && sendPiece(AdtsSegments.framesAt(cut, SAMPLE_RATE), false) < 0) {
            finish(false, "voice_recording_failed");
            return;
        }
        handler.postDelayed(sampler, TICK_MS);
    }

    // Compacts both arrays in place, keeping entries at or after cutoff in their original order.
    private void dropTicksBefore(long cutoff) {
        int count = 0;
        for (int index = 0; index < ticks; index++) {
            if (tickTimes[index] >= cutoff) {
                tickTimes[count] = tickTimes[index];
                tickAmps[count++] = tickAmps[index];
            }
        }
        ticks = count;
    }

    // Returns the number of frames emitted, 0 when nothing was sent, or -1 on failure; limit is
    // the total frame count that may be sent so far, and the final flag lifts it.
    private int sendPiece(long limit, boolean finalPiece) {
        final long want = finalPiece ? Integer.MAX_VALUE : limit - framesSent;
        if (want <= 0 || audio == null) return 0;
        final byte[] bytes;
        final int usable;
        try (RandomAccessFile input = new RandomAccessFile(audio, "r")) {
            final long available = input.length() - readOffset;
            if (available <= 0) return 0;
            // Reads only the part not yet emitted, capped at MAX_PIECE_BYTES; the int cast is safe
            // because of that cap.
            bytes = new byte[(int) Math.min(available, MAX_PIECE_BYTES)];
            input.seek(readOffset);
            input.readFully(bytes);
        } catch (Exception ignored) {
            return -1;
        }
        final int[] result;
        try {
            // whole returns the number of complete frames that fit within want in slot 0 and their
            // byte length in slot 1, so a partly written trailing frame stays for a later call.
            result = AdtsSegments.whole(bytes, bytes.length, (int) Math.min(want, Integer.MAX_VALUE));
            usable = result[0];
        } catch (IllegalStateException ignored) {
            return -1;
        }
        if (usable == 0) return 0;
        // The start time is taken before the counters advance, so it is the end of the previous
        // piece.
        final long start = AdtsSegments.durationOf(framesSent, SAMPLE_RATE);
        readOffset += result[1];
        framesSent += usable;
        pieceStart = AdtsSegments.durationOf(framesSent, SAMPLE_RATE);
        // Amplitude ticks before the new piece start no longer matter for the next cut.
        dropTicksBefore(pieceStart);
        // A final tail under 300 ms after earlier pieces is consumed without being emitted, and
        // the 0 ends the drain loop; if there were no earlier pieces it is still sent.
        if (finalPiece && pieces > 0 && AdtsSegments.durationOf(usable, SAMPLE_RATE) < 300) return 0;
        final JSObject payload = new JSObject();
        payload.put("sessionId", sessionId);
        payload.put("index", pieces++);
        payload.put("startMs", start);
        payload.put("durationMs", AdtsSegments.durationOf(usable, SAMPLE_RATE));
        payload.put("dataBase64", Base64.encodeToString(bytes, 0, result[1], Base64.NO_WRAP));
        notifyListeners("segment", payload);
        return usable;
    }

    // Cancels both timers, clears the screen flag, releases the recorder, gives up focus, deletes
    // the temp file and ends the session; each step is guarded, so repeated calls are harmless.
    private void cleanup() {
        handler.removeCallbacks(limit);
        handler.removeCallbacks(sampler);
        if (segmented) {
            try {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (RuntimeException ignored) {
            }
            segmented = false;
        }
        if (recorder != null) {
            try {
                recorder.release();
            } catch (RuntimeException ignored) {
            }
            recorder = null;
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
            audioManager = null;
        }
        if (audio != null) {
            audio.delete();
            audio = null;
        }
        sessionId = null;
    }

    @Override
    protected void handleOnPause() {
        // Posted so it runs on the main looper after the current task; in segmented mode the
        // pieces already sent are kept and the event is marked interrupted.
        handler.post(() -> finish(false, "voice_interrupted"));
    }

    @Override
    protected void handleOnStop() {
        handler.post(() -> {
            // Also drops a start that is waiting on the permission prompt.
            pendingId = null;
            finish(false, "voice_interrupted");
        });
    }

    @Override
    protected void handleOnDestroy() {
        handler.post(() -> {
            // Releases everything without emitting a "finished" event.
            pendingId = null;
            cleanup();
        });
    }
}
