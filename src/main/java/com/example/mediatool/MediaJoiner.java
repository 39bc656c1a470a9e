/*
 * Concatenates two or more media files into one MPEG-4 output without re-encoding, copying
 * compressed samples from each input in turn through a single MediaMuxer. The first input fixes
 * the output tracks and starts the muxer. Every later input must match that input's mime type and
 * frame size, or its sample rate and channel count, or the join aborts. Each file's timestamps are
 * shifted by the summed durations of the earlier files so the pieces play back to back. On any
 * failure the partial output is deleted, and the muxer is still stopped and released.
 */
package com.example.mediatool;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

final class MediaJoiner {
    /**
     * Receives a percentage from 0 to 100 and a status message; join calls it once per copied
     * sample and a final time with 100.
     */
    interface Progress {
        void onProgress(int value, String message);
    }

    private MediaJoiner() { }

    /**
     * Every input must have a video track. Audio is carried along only if the first input has an
     * audio track, and then every input must have a matching one.
     */
    static File joinVideos(Context context, List<Uri> uris, File outputDir,
                           Progress progress) throws IOException {
        return join(context, uris, outputDir, true, progress);
    }

    /**
     * Only each input's audio track is copied and any video track is ignored; the file gets an
     * .m4a name but is still written as MPEG-4.
     */
    static File joinAudios(Context context, List<Uri> uris, File outputDir,
                           Progress progress) throws IOException {
        return join(context, uris, outputDir, false, progress);
    }

    private static File join(Context context, List<Uri> uris, File outputDir,
                             boolean videoMode, Progress progress) throws IOException {
        // Fewer than two inputs is rejected before the output file or muxer exists, so this path
        // needs no cleanup.
        if (uris.size() < 2) {
            throw new IOException("至少选择两个文件才能合并");
        }
        // The name includes the current millisecond time, so runs started at different moments get
        // different file names.
        File output = new File(outputDir, videoMode
                ? "joined-video-" + System.currentTimeMillis() + ".mp4"
                : "joined-audio-" + System.currentTimeMillis() + ".m4a");
        MediaMuxer muxer = null;
        // MediaMuxer.stop is only valid after start, so the finally block checks this flag before
        // stopping.
        boolean started = false;
        int muxVideoTrack = -1;
        int muxAudioTrack = -1;
        MediaFormat firstVideoFormat = null;
        MediaFormat firstAudioFormat = null;
        // Running total of earlier files' durations in microseconds, added to every sample time of
        // the current file.
        long timelineOffsetUs = 0;
        try {
            muxer = new MediaMuxer(output.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            for (int index = 0; index < uris.size(); index++) {
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(context, uris.get(index), null);
                    int videoTrack = VideoProcessor.findVideoTrack(extractor);
                    int audioTrack = AudioProcessor.findAudioTrack(extractor);
                    if (videoMode && videoTrack < 0) {
                        throw new IOException("第 " + (index + 1) + " 个文件没有视频轨道");
                    }
                    if (!videoMode && audioTrack < 0) {
                        throw new IOException("第 " + (index + 1) + " 个文件没有音频轨道");
                    }
                    MediaFormat videoFormat = videoTrack >= 0
                            ? extractor.getTrackFormat(videoTrack) : null;
                    MediaFormat audioFormat = audioTrack >= 0
                            ? extractor.getTrackFormat(audioTrack) : null;
                    // The muxer accepts tracks only before start, so its whole track layout comes
                    // from the first input; later inputs are only checked against it.
                    if (videoMode && firstVideoFormat == null) {
                        firstVideoFormat = videoFormat;
                        firstAudioFormat = audioFormat;
                        muxVideoTrack = muxer.addTrack(firstVideoFormat);
                        if (firstAudioFormat != null) {
                            muxAudioTrack = muxer.addTrack(firstAudioFormat);
                        }
                        muxer.start();
                        started = true;
                    } else if (!videoMode && firstAudioFormat == null) {
                        firstAudioFormat = audioFormat;
                        muxAudioTrack = muxer.addTrack(firstAudioFormat);
                        muxer.start();
                        started = true;
                    }
                    if (videoMode) {
                        // For the first file this compares its formats with themselves and passes
                        // trivially.
                        if (!sameVideo(firstVideoFormat, videoFormat)) {
                            throw new IOException("第 " + (index + 1) +
                                    " 个视频编码或尺寸不同，无法直接合并");
                        }
                        // Fails when exactly one of the two files has audio, for example the first
                        // clip has sound and this one is silent, or when both have audio in
                        // different formats.
                        if ((firstAudioFormat == null) != (audioFormat == null)
                                || (firstAudioFormat != null
                                && !sameAudio(firstAudioFormat, audioFormat))) {
                            throw new IOException("第 " + (index + 1) +
                                    " 个视频音频编码不同，无法直接合并");
                        }
                        // The extractor only returns samples from selected tracks, so any other
                        // track in the file is never read.
                        extractor.selectTrack(videoTrack);
                        if (audioTrack >= 0) {
                            extractor.selectTrack(audioTrack);
                        }
                    } else {
                        if (!sameAudio(firstAudioFormat, audioFormat)) {
                            throw new IOException("第 " + (index + 1) +
                                    " 个音频编码或采样率不同，无法直接合并");
                        }
                        extractor.selectTrack(audioTrack);
                    }
                    // The longer of the video and audio durations decides where the next file
                    // starts; with a 5,000,000 us first file, a second-file sample at 200,000 us
                    // is written at 5,200,000 us.
                    long durationUs = durationOf(videoFormat, audioFormat);
                    copySamples(extractor, videoTrack, audioTrack,
                            muxVideoTrack, muxAudioTrack, muxer,
                            timelineOffsetUs, durationUs, index, uris.size(),
                            videoMode, progress);
                    timelineOffsetUs += durationUs;
                } finally {
                    // Each file's extractor is released before the next file is opened, even when
                    // copying this file fails.
                    extractor.release();
                }
            }
            // Stopped here so that a file the muxer can't finish fails like any other error.
            started = false;
            muxer.stop();
            progress.onProgress(100, videoMode ? "视频合并完成" : "音频合并完成");
            return output;
        } catch (Exception e) {
            // Removes the half-written output so a failed join leaves no unusable file behind.
            if (output.exists()) {
                //noinspection ResultOfMethodCallIgnored
                output.delete();
            }
            // IOExceptions are rethrown unchanged; anything else, such as a runtime error from the
            // muxer, is wrapped so callers only handle IOException.
            throw e instanceof IOException
                    ? (IOException) e : new IOException("合并失败：" + e.getMessage(), e);
        } finally {
            if (muxer != null) {
                if (started) {
                    try {
                        // After a failure, exceptions from stop are swallowed so that release
                        // always runs.
                        muxer.stop();
                    } catch (Exception ignored) {
                    }
                }
                muxer.release();
            }
        }
    }

    /**
     * Copies samples in the extractor's interleaved order until it runs out, moving each timestamp
     * onto the joined timeline and reporting progress after every sample.
     */
    private static void copySamples(MediaExtractor extractor, int videoTrack,
                                    int audioTrack, int muxVideoTrack, int muxAudioTrack,
                                    MediaMuxer muxer, long timelineOffsetUs,
                                    long durationUs, int fileIndex, int fileCount,
                                    boolean videoMode, Progress progress) {
        // Every sample is read into this single reused heap buffer, so no one sample may exceed 8
        // MiB.
        final int capacity = 8 * 1024 * 1024;
        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int sourceTrack = extractor.getSampleTrackIndex();
            long sourceTimeUs = extractor.getSampleTime();
            // A negative track index or time means the extractor has no more samples.
            if (sourceTrack < 0 || sourceTimeUs < 0) {
                break;
            }
            ((Buffer) buffer).clear();
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                break;
            }
            info.offset = 0;
            info.size = size;
            info.presentationTimeUs = timelineOffsetUs + sourceTimeUs;
            // Only the sync flag is carried over, mapped to the muxer's key-frame flag; all other
            // extractor flags are dropped.
            info.flags = (extractor.getSampleFlags()
                    & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            if (sourceTrack == videoTrack && muxVideoTrack >= 0) {
                muxer.writeSampleData(muxVideoTrack, buffer, info);
            } else if (sourceTrack == audioTrack && muxAudioTrack >= 0) {
                muxer.writeSampleData(muxAudioTrack, buffer, info);
            }
            // Example: second of three files (fileIndex 1), sample at 2,000,000 us of 4,000,000 us
            // gives filePercent 49, then (100 + 49) / 3 = 49 overall; the cap at 99 keeps 100 for
            // the final call in join.
            int filePercent = durationUs > 0
                    ? (int) Math.min(99, sourceTimeUs * 99 / durationUs) : 50;
            int percent = Math.min(99, (fileIndex * 100 + filePercent) / fileCount);
            progress.onProgress(percent,
                    (videoMode ? "正在合并视频 " : "正在合并音频 ")
                            + (fileIndex + 1) + " / " + fileCount);
            extractor.advance();
        }
    }

    /**
     * Returns the longer of the two track durations. When neither format reports one, it returns
     * 1,000,000 us, so the progress division never divides by zero and the next file still starts
     * one second later.
     */
    private static long durationOf(MediaFormat videoFormat, MediaFormat audioFormat) {
        long durationUs = 0;
        if (videoFormat != null && videoFormat.containsKey(MediaFormat.KEY_DURATION)) {
            durationUs = Math.max(durationUs,
                    videoFormat.getLong(MediaFormat.KEY_DURATION));
        }
        if (audioFormat != null && audioFormat.containsKey(MediaFormat.KEY_DURATION)) {
            durationUs = Math.max(durationUs,
                    audioFormat.getLong(MediaFormat.KEY_DURATION));
        }
        return durationUs > 0 ? durationUs : 1_000_000;
    }

    /**
     * Two nulls count as equal and one null as different. Missing width or height reads as -1 on
     * both sides, so two formats that both lack a key still match on it.
     */
    private static boolean sameVideo(MediaFormat first, MediaFormat second) {
        if (first == null || second == null) return first == second;
        return sameMime(first, second)
                && intValue(first, MediaFormat.KEY_WIDTH)
                == intValue(second, MediaFormat.KEY_WIDTH)
                && intValue(first, MediaFormat.KEY_HEIGHT)
                == intValue(second, MediaFormat.KEY_HEIGHT);
    }

    /**
     * Follows the same null and missing-key rules as sameVideo, comparing sample rate and channel
     * count instead of width and height.
     */
    private static boolean sameAudio(MediaFormat first, MediaFormat second) {
        if (first == null || second == null) return first == second;
        return sameMime(first, second)
                && intValue(first, MediaFormat.KEY_SAMPLE_RATE)
                == intValue(second, MediaFormat.KEY_SAMPLE_RATE)
                && intValue(first, MediaFormat.KEY_CHANNEL_COUNT)
                == intValue(second, MediaFormat.KEY_CHANNEL_COUNT);
    }

    /**
     * A missing mime on the first format always counts as a mismatch, even when the second one is
     * missing too.
     */
    private static boolean sameMime(MediaFormat first, MediaFormat second) {
        String firstMime = first.getString(MediaFormat.KEY_MIME);
        return firstMime != null && firstMime.equals(second.getString(MediaFormat.KEY_MIME));
    }

    /**
     * -1 stands for a missing key, so formats lacking the same key compare equal on it.
     */
    private static int intValue(MediaFormat format, String key) {
        return format.containsKey(key) ? format.getInteger(key) : -1;
    }
}
