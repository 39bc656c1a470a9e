/*
 * Tests the video and audio jobs through the screen. Tracks are registered on MediaExtractorShadow
 * with samples that are short text like "a.mp4:v0;", and the tests expect the output file to hold
 * exactly the copied samples' bytes in write order, so its text shows which samples were copied
 * and in what order. Frame and report jobs read ShadowMediaMetadataRetriever registrations keyed
 * by file path; a descriptor transform lets descriptors opened by Picked find them. Failing cases
 * check the status message and that outputDir stays empty.
 */
package com.example.mediatool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.example.mediatool.stubs.MediaExtractorShadow;
import com.example.mediatool.stubs.MediaExtractorShadow.Sample;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaJobsTest extends JobTest {
    @Before
    public void readPickedFilesByPath() {
        // The retriever answers what is registered for a file's path, as the device reads it.
        DataSource.setFileDescriptorTransform((descriptor, offset) ->
                Picked.opened.getOrDefault(descriptor, descriptor + "@" + offset));
    }

    private File file(String name) throws IOException {
        // An empty file: it only needs to exist so Picked can open it, and its tracks and metadata
        // come from the registrations.
        return folder.newFile(name);
    }

    /** Adds a track whose samples are "<file>:<kind><ms>;" at each time in ms (the first a sync sample). */
    private static void track(Uri uri, MediaFormat format, long durationMs, long... timesMs) {
        // Duration goes in microseconds: 1000 ms is stored as 1,000,000.
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        // The mime's first letter marks the kind, so a video track on a.mp4 gives the prefix
        // "a.mp4:v" and an audio track "a.mp4:a".
        String prefix = uri.getLastPathSegment() + ":" + format.getString(MediaFormat.KEY_MIME).charAt(0);
        List<Sample> samples = new ArrayList<>();
        for (long ms : timesMs) {
            // Times go in microseconds, and only the first sample is a sync sample, because the
            // list is still empty when it is made.
            samples.add(new Sample((prefix + ms + ";").getBytes(StandardCharsets.UTF_8), ms * 1000,
                    samples.isEmpty()));
        }
        MediaExtractorShadow.addTrack(uri, format, samples);
    }

    private static MediaFormat video(int width) {
        // Height is three quarters of the width: 64 gives 64×48 and 32 gives 32×24, so clips of
        // different widths have formats that differ.
        return MediaFormat.createVideoFormat("video/avc", width, width * 3 / 4);
    }

    private static MediaFormat audio() {
        return MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
    }

    /** A one-second clip: video samples at 0 and 500 ms, sound at 250 and 750 ms. */
    private Uri clip(String name, int width) throws IOException {
        Uri uri = uri(file(name));
        // Each clip has the video track first (index 0) and the audio track second.
        track(uri, video(width), 1000, 0, 500);
        track(uri, audio(), 1000, 250, 750);
        return uri;
    }

    private File joined(String prefix) {
        // The joined name's tail isn't fixed by the test, so the file is found by prefix, and
        // exactly one must exist.
        File[] files = outputDir.listFiles((dir, name) -> name.startsWith(prefix));
        assertEquals(1, files.length);
        return files[0];
    }

    private static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void joinVideosCopiesEverySampleOfEachClipInTurn() throws Exception {
        File out = written(run("合并视频", clip("a.mp4", 64), clip("b.mp4", 64)));
        assertEquals(joined("joined-video-"), out);
        // Within a clip the samples come out in time order across both tracks (v0, a250, v500,
        // a750), and all of a.mp4 comes before b.mp4.
        assertEquals("a.mp4:v0;a.mp4:a250;a.mp4:v500;a.mp4:a750;"
                + "b.mp4:v0;b.mp4:a250;b.mp4:v500;b.mp4:a750;", text(out));
    }

    @Test
    public void joinAudiosCopiesEachFile() throws Exception {
        Uri first = uri(file("x.m4a"));
        Uri second = uri(file("y.m4a"));
        track(first, audio(), 1000, 0, 500);
        track(second, audio(), 1000, 0, 500);
        File out = written(run("合并音频", first, second));
        assertTrue(out.getName().startsWith("joined-audio-"));
        assertEquals("x.m4a:a0;x.m4a:a500;y.m4a:a0;y.m4a:a500;", text(out));
    }

    @Test
    public void replaceAudioCutsTheSoundAtTheVideosLength() throws Exception {
        Uri video = uri(file("clip.mp4"));
        Uri sound = uri(file("song.m4a"));
        track(video, video(64), 1000, 0, 500);
        // The sound runs 2000 ms with samples at 0, 600, 1200 and 1800; against a 1000 ms video
        // only 0 and 600 are expected to remain.
        track(sound, audio(), 2000, 0, 600, 1200, 1800);
        File out = written(run("视频配音", video, sound));
        // The name comes from the video's display name "clip.mp4" with its extension dropped.
        assertEquals("clip-new-audio.mp4", out.getName());
        assertEquals("clip.mp4:v0;clip.mp4:v500;song.m4a:a0;song.m4a:a600;", text(out));
    }

    @Test
    public void framesAreTakenAtEachInterval() throws Exception {
        File clip = file("clip.mp4");
        // A 10000 ms duration with frames registered at 0, 3000, 6000 and 9000 ms (in
        // microseconds), so a 3000 ms interval finds four frames.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        for (long ms = 0; ms < 10000; ms += 3000) {
            ShadowMediaMetadataRetriever.addFrame(clip.getPath(), ms * 1000,
                    Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        }
        // Typed before the click because the job reads its interval when the button is pressed.
        type("数值", "3000");
        // This job's status names a count and the directory rather than a file, so written() isn't
        // used here.
        assertEquals("完成：4 张 · " + outputDir.getPath(), run("视频抽帧", uri(clip)));
        String[] names = outputDir.list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"clip-frame-0001.jpg", "clip-frame-0002.jpg",
                "clip-frame-0003.jpg", "clip-frame-0004.jpg"}, names);
        // The last frame keeps the registered bitmap's 32-pixel width.
        assertEquals(32, read(new File(outputDir, names[3])).getWidth());
    }

    /**
     * Height is always 480; duration, width and bitrate vary per file.
     */
    private static void describe(File file, String durationMs, String width, String bitrate) {
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(),
                MediaMetadataRetriever.METADATA_KEY_BITRATE, bitrate);
    }

    @Test
    public void reportDescribesEachFile() throws Exception {
        File first = file("first.mp4");
        File second = file("second.mp4");
        // 65000 ms gives "1:05"; 3725000 ms is 3725 s, which gives "1:02:05". A bitrate of 1500000
        // is shown as "1500 kbps".
        describe(first, "65000", "640", "1500000");
        describe(second, "3725000", "720", "800000");
        String report = text(written(run("媒体信息", uri(first), uri(second))));
        assertTrue(report, report.contains("===== 文件 1 / 2 =====\n文件：first.mp4\n"
                + "时长：1:05\n分辨率：640 × 480\n码率：1500 kbps\n"));
        assertTrue(report, report.contains("===== 文件 2 / 2 =====\n文件：second.mp4\n"
                + "时长：1:02:05\n分辨率：720 × 480\n码率：800 kbps\n"));
    }

    @Test
    public void joinNeedsTwoMatchingClipsAndLeavesNothingOtherwise() throws Exception {
        // One clip is refused outright. In the second case the clips' widths of 64 and 32 make the
        // second clip's format differ, and the message names clip 2.
        assertEquals("至少选择两个文件才能合并", run("合并视频", clip("a.mp4", 64)));
        assertEquals("第 2 个视频编码或尺寸不同，无法直接合并",
                run("合并视频", clip("b.mp4", 64), clip("c.mp4", 32)));
        // Neither refused join leaves a file behind.
        assertEquals(0, outputDir.list().length);
    }

    @Test
    public void muxerThatCannotFinishLeavesNoFile() throws Exception {
        // A device's muxer can't finish a file with an empty track, such as a silent clip's sound.
        Uri video = uri(file("clip.mp4"));
        Uri silent = uri(file("silent.m4a"));
        track(video, video(64), 1000, 0, 500);
        // The video's audio track and the silent file's track are registered with no samples, so
        // each job has an empty track to write.
        track(video, audio(), 1000);
        track(silent, audio(), 1000);
        assertEquals("视频配音失败：Failed to stop the muxer", run("视频配音", video, silent));
        // The same clip is picked twice, so it passes the two-file and matching-format checks and
        // fails only when the muxer stops. Each job puts its own prefix before the muxer's
        // message.
        assertEquals("合并失败：Failed to stop the muxer", run("合并视频", video, video));
        assertEquals(0, outputDir.list().length);
    }

    @Test
    public void unreadableFileStillGetsItsBlockInTheReport() throws Exception {
        File broken = file("broken.mp4");
        // The exception is keyed by the path's data source; through the descriptor transform the
        // opened descriptor resolves to that path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()),
                new IllegalArgumentException("unsupported"));
        String report = text(written(run("媒体信息", uri(broken))));
        // Even when the retriever fails, the block keeps the file name, then a blank line and the
        // fallback line.
        assertTrue(report, report.endsWith("文件：broken.mp4\n\n系统无法读取详细媒体信息。\n"));
    }

    @Test
    public void zeroIntervalIsRefused() throws Exception {
        // A zero interval gets through the integer parse, so the refusal must come from the job,
        // and its message becomes the status line.
        type("数值", "0");
        assertEquals("抽帧间隔必须大于 0", run("视频抽帧", uri(file("clip.mp4"))));
    }
}
