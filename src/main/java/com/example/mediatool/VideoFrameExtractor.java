/*
 * Samples still frames from a video at a fixed time step and writes each one as a JPEG into the
 * output directory, returning the saved files in time order. The single static method opens the
 * content URI as a read-only descriptor and hands it to MediaMetadataRetriever. It reads the
 * duration, then walks timestamps from zero, reporting progress to the caller's callback after
 * every attempt. The retriever and the descriptor are released in the finally block on every path,
 * including failures.
 */
package com.example.mediatool;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class VideoFrameExtractor {

    interface Progress {
        void onProgress(int percent, String status);
    }

    private VideoFrameExtractor() {
    }

    static List<File> extract(Context context, Uri uri, File outputDir, String originalName,
                              long intervalMs, Progress progress) throws IOException {
        // A zero or negative step would keep the loop from ever advancing, so it is rejected
        // before anything is opened.
        if (intervalMs <= 0) throw new IOException("抽帧间隔必须大于 0");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        ParcelFileDescriptor descriptor = null;
        List<File> files = new ArrayList<>();
        try {
            descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor == null) throw new IOException("无法打开视频文件");
            retriever.setDataSource(descriptor.getFileDescriptor());
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration key becomes 0 and is caught by the next check. Non-numeric text
            // throws NumberFormatException, which the catch below rewraps as IOException.
            long durationMs = durationText == null ? 0 : Long.parseLong(durationText);
            if (durationMs <= 0) throw new IOException("无法读取视频时长");

            // index 只在成功保存一帧后递增，最多保存 300 帧
            int index = 1;
            // Example: a 10000 ms video with a 3000 ms step tries 0, 3000, 6000 and 9000. No frame
            // is requested at or past the duration itself.
            for (long time = 0; time < durationMs && index <= 300; time += intervalMs) {
                // getFrameAtTime expects microseconds, hence the multiply by 1000. OPTION_CLOSEST
                // asks for the frame nearest that time rather than the nearest sync frame.
                Bitmap frame = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame != null) {
                    // Numbering follows saved frames, not attempts, so skipped null frames leave
                    // no gaps in names like base-frame-0001.jpg. Locale.ROOT keeps the digits
                    // ASCII.
                    File file = new File(outputDir, ImageProcessor.cleanBase(originalName)
                            + String.format(Locale.ROOT, "-frame-%04d.jpg", index));
                    try (FileOutputStream stream = new FileOutputStream(file)) {
                        if (!frame.compress(Bitmap.CompressFormat.JPEG, 92, stream)) {
                            throw new IOException("视频帧保存失败");
                        }
                    } finally {
                        // The bitmap is freed whether or not the write worked. A failed write
                        // propagates and aborts the whole extraction.
                        frame.recycle();
                    }
                    files.add(file);
                    index++;
                }
                // Percent is capped at 99 so that 100 is only sent after the loop. Example: time
                // 9000 of 10000 gives 90.
                progress.onProgress((int) Math.min(99, 100L * time / durationMs),
                        "正在抽取第 " + index + " 帧");
            }
            if (files.isEmpty()) throw new IOException("没有读取到视频画面");
            progress.onProgress(100, "视频抽帧完成，共 " + files.size() + " 张");
            return files;
        } catch (NumberFormatException exception) {
            throw new IOException("视频时长信息无效", exception);
        } finally {
            // Errors while releasing are swallowed so they cannot replace the result or the
            // exception already in flight.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            if (descriptor != null) try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }
}
