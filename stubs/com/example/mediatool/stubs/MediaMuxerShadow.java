/*
 * Stand-in for the device's MPEG-4 muxer, android.media.MediaMuxer, as a Robolectric shadow
 * (registered in robolectric.properties). Robolectric's own writes each sample's bytes to the file;
 * this one adds the device's rule that stop fails when a track that was added got no sample.
 */
package com.example.mediatool.stubs;

import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaMuxer.class)
public class MediaMuxerShadow extends ShadowMediaMuxer {
    /** The tracks of each muxer that have no sample yet. */
    private static final Map<Long, Set<Integer>> emptyTracks = new ConcurrentHashMap<>();

    @Implementation
    protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
        int track = ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        emptyTracks.computeIfAbsent(muxer, key -> ConcurrentHashMap.newKeySet()).add(track);
        return track;
    }

    @Implementation
    protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer,
                                                int offset, int size, long timeUs, int flags) {
        ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, timeUs, flags);
        emptyTracks.get(muxer).remove(track);
    }

    @Implementation
    protected static void nativeStop(long muxer) {
        ShadowMediaMuxer.nativeStop(muxer);
        Set<Integer> empty = emptyTracks.remove(muxer);
        if (empty != null && !empty.isEmpty()) {
            throw new IllegalStateException("Failed to stop the muxer");
        }
    }
}
