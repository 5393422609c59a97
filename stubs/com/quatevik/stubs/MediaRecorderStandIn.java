package com.quatevik.stubs;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Device stand-in (Robolectric shadow): the microphone and its AAC encoder, which Robolectric
 * lacks. Between start and stop it writes to the output file the ADTS frames of a source recording
 * (test data voice/source.aac, played in a loop) that fit the time elapsed on SystemClock, 1024
 * samples a frame at the set sampling rate. getMaxAmplitude answers the recording's peak
 * (voice/source-peaks.txt, one a frame) over the frames written since the last call. The maximum
 * duration and file size end the writing and are reported through the info listener.
 */
@Implements(MediaRecorder.class)
public class MediaRecorderStandIn extends ShadowMediaRecorder {
    private static final int FRAME_SAMPLES = 1024;
    private static List<byte[]> frames;
    private static int[] peaks;

    @RealObject private MediaRecorder realRecorder;
    private FileOutputStream output;
    private long startedAt;
    private long written;
    private long bytes;
    private boolean limited;

    @Override
    @Implementation
    protected void start() {
        super.start();
        load();
        try {
            output = new FileOutputStream(getOutputPath());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        startedAt = SystemClock.elapsedRealtime();
        // The duration limit is noticed only when the main looper runs this delayed write, or at a
        // later amplitude or stop call, so its notice waits on the test advancing the looper.
        if (getMaxDuration() > 0) new Handler(Looper.getMainLooper()).postDelayed(this::write, getMaxDuration());
    }

    @Implementation
    protected int getMaxAmplitude() {
        long from = written;
        write();
        int peak = 0;
        for (long frame = from; frame < written; frame++) {
            peak = Math.max(peak, peaks[(int) Math.min(frame % frames.size(), peaks.length - 1)]);
        }
        return peak;
    }

    @Override
    @Implementation
    protected void stop() {
        write();
        try {
            output.close();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        output = null;
        super.stop();
    }

    /**
     * Frames are always raw ADTS taken from the test recording, whatever output format and audio
     * source were set; the real recorder writes the container chosen by setOutputFormat, such as
     * MPEG-4, from the live source.
     */
    private void write() {
        if (output == null || limited) return;
        long elapsed = SystemClock.elapsedRealtime() - startedAt;
        int reached = 0;
        if (getMaxDuration() > 0 && elapsed >= getMaxDuration()) {
            elapsed = getMaxDuration();
            reached = MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED;
        }
        long due = elapsed * getAudioSamplingRate() / (FRAME_SAMPLES * 1000L);
        try {
            for (; written < due; written++) {
                byte[] frame = frames.get((int) (written % frames.size()));
                if (getMaxFileSize() > 0 && bytes + frame.length > getMaxFileSize()) {
                    reached = MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED;
                    break;
                }
                output.write(frame);
                bytes += frame.length;
            }
            output.flush();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        if (reached != 0) {
            // On reaching a limit this stub only stops writing and reports it, whereas the real
            // recorder also stops recording by itself.
            limited = true;
            if (getInfoListener() != null) getInfoListener().onInfo(realRecorder, reached, 0);
        }
    }

    private static synchronized void load() {
        if (frames != null) return;
        byte[] stream = resource("/voice/source.aac");
        List<byte[]> found = new ArrayList<>();
        for (int offset = 0; offset + 7 <= stream.length; ) {
            int length = ((stream[offset + 3] & 3) << 11) | ((stream[offset + 4] & 0xff) << 3)
                | ((stream[offset + 5] & 0xe0) >>> 5);
            byte[] frame = new byte[length];
            System.arraycopy(stream, offset, frame, 0, length);
            found.add(frame);
            offset += length;
        }
        String[] lines = new String(resource("/voice/source-peaks.txt"), StandardCharsets.US_ASCII).trim().split("\n");
        int[] values = new int[lines.length];
        for (int i = 0; i < lines.length; i++) values[i] = Integer.parseInt(lines[i].trim());
        peaks = values;
        frames = found;
    }

    private static byte[] resource(String name) {
        try (InputStream input = MediaRecorderStandIn.class.getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toByteArray();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
