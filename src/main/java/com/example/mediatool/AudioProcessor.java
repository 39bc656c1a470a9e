/*
 * Shared audio helper for MediaJoiner and MediaComposer: finds the track to copy in an opened
 * MediaExtractor.
 */
package com.example.mediatool;

import android.media.MediaExtractor;
import android.media.MediaFormat;

final class AudioProcessor {
    private AudioProcessor() {}

    /** Index of the first track whose mime starts with "audio/", or -1 when there is none. */
    static int findAudioTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) return i;
        }
        return -1;
    }
}
