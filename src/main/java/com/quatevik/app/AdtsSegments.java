package com.quatevik.app;

/**
 * Helpers for splitting an ADTS AAC stream into whole frames and for picking cut times.
 */
final class AdtsSegments {
    static final int FRAME_SAMPLES = 1024;

    private AdtsSegments() {
    }

    // Returns the frame size, 0 when more data is needed, or -1 when no ADTS header is found.
    static int frameLength(byte[] data, int offset, int length) {
        // `length` is the end index in `data`, not a count after `offset`. Fewer than 7 bytes
        // cannot hold a header.
        if (length - offset < 7) return 0;
        // Requires the 12-bit 0xFFF sync word and zero layer bits. The ID and protection bits may
        // take either value.
        if ((data[offset] & 0xff) != 0xff || (data[offset + 1] & 0xf6) != 0xf0) return -1;
        // 13-bit frame length, header included, spread over bytes 3 to 5.
        int frame = ((data[offset + 3] & 3) << 11) | ((data[offset + 4] & 0xff) << 3)
                | ((data[offset + 5] & 0xe0) >>> 5);
        if (frame < 7) return -1;
        return offset + frame <= length ? frame : 0;
    }

    /**
     * Walks up to `maximum` whole frames from index 0 and returns {frames, bytes they cover}. A
     * trailing partial frame is left for a later call.
     */
    static int[] whole(byte[] data, int length, int maximum) {
        int offset = 0;
        int count = 0;
        while (count < maximum) {
            int frame = frameLength(data, offset, length);
            if (frame < 0) throw new IllegalStateException("not an ADTS stream");
            if (frame == 0) break;
            offset += frame;
            count++;
        }
        return new int[] {count, offset};
    }

    static long framesAt(long milliseconds, int rate) {
        // Truncates. For example, 10,000 ms at 44,100 Hz gives 441,000,000 / 1,024,000 = 430
        // frames.
        return milliseconds * rate / (FRAME_SAMPLES * 1_000L);
    }

    static long durationOf(long frames, int rate) {
        return frames * FRAME_SAMPLES * 1_000L / rate;
    }

    /**
     * Returns a time half a tick before a quiet sample at least `shortest` after `start`. -1 means
     * no cut.
     */
    static long cutAt(long[] times, int[] levels, int count, long start, long end,
            long shortest, long longest, long tick) {
        long interval = end - start;
        if (interval < shortest || count == 0) return -1L;
        long sum = 0L;
        int samples = 0;
        for (int index = 0; index < count; index++) {
            if (times[index] > start) {
                sum += levels[index];
                samples++;
            }
        }
        // A sample counts as quiet at or below a sixth of the mean level after `start`, but never
        // below 300. A mean of 12,000 gives 2,000.
        int quiet = Math.max(300, samples == 0 ? 0 : (int) (sum / samples / 6L));
        int last = count - 1;
        if (times[last] - start >= shortest && levels[last] <= quiet) {
            return times[last] - tick / 2L;
        }
        if (interval < longest) return -1L;
        int candidate = -1;
        for (int index = 0; index < count; index++) {
            if (times[index] - start >= shortest
                    && (candidate < 0 || levels[index] < levels[candidate])) candidate = index;
        }
        return candidate < 0 ? end : times[candidate] - tick / 2L;
    }
}
