/*
 * Stand-in for the device's demuxer, android.media.MediaExtractor, as a Robolectric shadow
 * (registered in robolectric.properties). Robolectric's own selects one track at a time and gives
 * no sample times, so a video with sound can't be joined. Here the tracks of a file are registered
 * per URI, each a MediaFormat and its samples; setDataSource(Context, Uri, Map) finds them, and the
 * selected tracks' samples come out in time order, with -1 past the last.
 */
package com.example.mediatool.stubs;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MediaExtractor.class)
public class MediaExtractorShadow {
    /** One compressed sample of a track: its bytes, time in microseconds and sync flag. */
    public static final class Sample {
        final byte[] data;
        final long timeUs;
        final boolean sync;

        public Sample(byte[] data, long timeUs, boolean sync) {
            this.data = data;
            this.timeUs = timeUs;
            this.sync = sync;
        }
    }

    private static final class Track {
        final MediaFormat format;
        final List<Sample> samples;

        Track(MediaFormat format, List<Sample> samples) {
            this.format = format;
            this.samples = samples;
        }
    }

    private static final Map<Uri, List<Track>> files = new HashMap<>();
    private List<Track> tracks = new ArrayList<>();
    /** The selected tracks' samples still to read, as {track, sample index}, in time order. */
    private final List<int[]> queue = new ArrayList<>();

    /** Adds a track to the file at uri, as the device's demuxer would find it there. */
    public static void addTrack(Uri uri, MediaFormat format, List<Sample> samples) {
        files.computeIfAbsent(uri, key -> new ArrayList<>()).add(new Track(format, samples));
    }

    @Resetter
    public static void reset() {
        files.clear();
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException {
        tracks = files.get(uri);
        if (tracks == null) throw new IOException("Failed to instantiate extractor.");
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return tracks.get(index).format;
    }

    @Implementation
    protected void selectTrack(int index) {
        for (int i = 0; i < tracks.get(index).samples.size(); i++) queue.add(new int[]{index, i});
        queue.sort(Comparator.comparingLong(at -> tracks.get(at[0]).samples.get(at[1]).timeUs));
    }

    private Sample head() {
        return tracks.get(queue.get(0)[0]).samples.get(queue.get(0)[1]);
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return queue.isEmpty() ? -1 : queue.get(0)[0];
    }

    @Implementation
    protected long getSampleTime() {
        return queue.isEmpty() ? -1 : head().timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        return queue.isEmpty() || !head().sync ? 0 : MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (queue.isEmpty()) return -1;
        byte[] data = head().data;
        buffer.position(offset);
        buffer.put(data);
        // As on the device, position and limit frame the sample just read.
        buffer.limit(offset + data.length).position(offset);
        return data.length;
    }

    @Implementation
    protected boolean advance() {
        if (!queue.isEmpty()) queue.remove(0);
        return !queue.isEmpty();
    }

    @Implementation
    protected void release() {
        queue.clear();
    }
}
