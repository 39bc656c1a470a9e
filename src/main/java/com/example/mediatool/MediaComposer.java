/*
 * Remuxes a video together with the audio track of another file into an MP4 without re-encoding:
 * compressed samples are read with MediaExtractor and written straight to MediaMuxer. replaceAudio
 * opens both sources, registers both tracks and starts the muxer. It then copies the whole video
 * track before the audio track, and both are cut at the video's duration. Progress runs from 0 to
 * 78 for video and from 78 to 99 for audio; 100 is reported only after both copies finish.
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

/** Local audio/video composition without cloud services. */
final class MediaComposer {
    private MediaComposer() {}

    /**
     * Callback called synchronously from the copy loop; it is dereferenced without a check, so it
     * must be non-null.
     */
    interface Progress { void onProgress(int percent, String message); }

    /**
     * The output is "<base>-new-audio.mp4" in outputDir. Any failure deletes it, and exceptions
     * other than IOException are wrapped in one.
     */
    static File replaceAudio(Context context, Uri videoUri, Uri audioUri,
                             File outputDir, String videoName,
                             Progress progress) throws IOException {
        MediaExtractor video = new MediaExtractor();
        MediaExtractor audio = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        File output = new File(outputDir, ImageProcessor.cleanBase(videoName)
                + "-new-audio.mp4");
        try {
            video.setDataSource(context, videoUri, null);
            audio.setDataSource(context, audioUri, null);
            int videoTrack = VideoProcessor.findVideoTrack(video);
            int audioTrack = AudioProcessor.findAudioTrack(audio);
            // A negative index from either lookup is treated as no matching track.
            if (videoTrack < 0) throw new IOException("视频文件里没有视频轨道");
            if (audioTrack < 0) throw new IOException("音频文件里没有音频轨道");
            MediaFormat videoFormat = video.getTrackFormat(videoTrack);
            MediaFormat audioFormat = audio.getTrackFormat(audioTrack);
            // Video duration in microseconds, or 0 when unknown; 0 turns off the end cut and
            // time-based progress in copyTrack.
            long duration = videoFormat.containsKey(MediaFormat.KEY_DURATION)
                    ? videoFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            muxer = new MediaMuxer(output.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Both tracks are added before start, as MediaMuxer accepts no new tracks once
            // started.
            int videoOut = muxer.addTrack(videoFormat);
            int audioOut = muxer.addTrack(audioFormat);
            muxer.start();
            // Recorded so finally calls stop only on a muxer that was started.
            muxerStarted = true;
            video.selectTrack(videoTrack);
            copyTrack(video, videoOut, muxer, duration, progress, 0, 78,
                    "正在封装视频画面");
            audio.selectTrack(audioTrack);
            copyTrack(audio, audioOut, muxer, duration, progress, 78, 22,
                    "正在替换音频");
            // Stopped here so that a file the muxer can't finish fails like any other error.
            muxerStarted = false;
            muxer.stop();
            progress.onProgress(100, "视频配音完成");
            return output;
        } catch (Exception exception) {
            if (output.exists()) output.delete();
            if (exception instanceof IOException) throw (IOException) exception;
            throw new IOException("视频配音失败：" + exception.getMessage(), exception);
        } finally {
            // The extractors and muxer are released on every path; after a failure, stop errors
            // are swallowed so release still runs.
            video.release();
            audio.release();
            if (muxer != null) {
                if (muxerStarted) {
                    try {
                        muxer.stop();
                    } catch (Exception ignored) {
                    }
                }
                muxer.release();
            }
        }
    }

    /**
     * Copies the selected track sample by sample until the end of the stream or the duration cut,
     * mapping sync samples to key-frame flags. Each sample must fit in the 8 MiB buffer.
     */
    private static void copyTrack(MediaExtractor extractor, int outputTrack,
                                  MediaMuxer muxer, long duration,
                                  Progress progress, int base,
                                  int span, String message) {
        ByteBuffer buffer = ByteBuffer.allocate(8 * 1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            long time = extractor.getSampleTime();
            // A negative sample time marks the end of the track. Samples at or past duration are
            // dropped, so longer audio is cut to the video's length.
            if (time < 0 || (duration > 0 && time >= duration)) break;
            ((Buffer) buffer).clear();
            // The buffer is cleared and reused for every sample, and readSampleData fills it from
            // offset 0.
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) break;
            info.offset = 0;
            info.size = size;
            info.presentationTimeUs = time;
            info.flags = (extractor.getSampleFlags()
                    & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            muxer.writeSampleData(outputTrack, buffer, info);
            // Progress within the span follows time: span 78, duration 10 s and time 5 s give 39.
            // With an unknown duration it stays at span/2, and the total is capped at 99.
            int local = duration > 0
                    ? (int) Math.min(span, span * time / duration)
                    : span / 2;
            progress.onProgress(Math.min(99, base + local), message);
            // After the last sample, getSampleTime returns -1 and the loop ends.
            extractor.advance();
        }
    }
}
