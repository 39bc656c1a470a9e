/*
 * Shared video helper for MediaJoiner and MediaComposer: finds the track to copy in an opened
 * MediaExtractor.
 */
package com.example.mediatool;

import android.media.MediaExtractor;
import android.media.MediaFormat;

final class VideoProcessor {
    private VideoProcessor() {}

    /** Index of the first track whose mime starts with "video/", or -1 when there is none. */
    static int findVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) return i;
        }
        return -1;
    }
}
