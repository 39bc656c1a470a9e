/*
 * Builds read-only text summaries of media files with MediaMetadataRetriever. describe produces
 * one block per URI listing type, duration, resolution, bitrate and rotation, and batchReport
 * writes one such block per file into a UTF-8 text report. describe never throws; any read failure
 * becomes a short fallback block, so one bad file does not stop a report. The formatter helpers
 * return null for missing values, and append leaves those lines out entirely.
 */
package com.example.mediatool;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Non-destructive local media inspection.
 */
final class MediaInfo {
    private MediaInfo() {}

    interface Progress {
        void onProgress(int percent, String message);
    }

    /**
     * Opens the URI read-only through a file descriptor. An error anywhere, including a
     * non-numeric duration, returns the fallback text instead of a partial listing.
     */
    static String describe(Context context, Uri uri, String name) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor == null) {
                return "文件：" + name + "\n\n无法打开文件。";
            }
            retriever.setDataSource(descriptor.getFileDescriptor());
            StringBuilder text = new StringBuilder();
            text.append("文件：").append(name).append('\n');
            append(text, "类型", retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
            String duration = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is in milliseconds.
            if (duration != null) append(text, "时长", time(Long.parseLong(duration)));
            append(text, "分辨率", dimension(retriever));
            append(text, "码率", bitrate(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_BITRATE)));
            append(text, "旋转", retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            return text.toString();
        } catch (Exception exception) {
            return "文件：" + name + "\n\n系统无法读取详细媒体信息。";
        } finally {
            // Release and close run on every return path, and their failures are ignored.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (Exception ignored) {
                    // Close errors cannot affect the inspection result.
                }
            }
        }
    }

    /**
     * uris and names are parallel lists, so names needs at least as many entries as uris. The file
     * name carries the current epoch milliseconds, and progress may be null.
     */
    static File batchReport(Context context, List<Uri> uris, List<String> names,
                            File outputDir, Progress progress) throws IOException {
        File output = new File(outputDir,
                "media-info-report-" + System.currentTimeMillis() + ".txt");
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(output), StandardCharsets.UTF_8)) {
            writer.write("多媒体文件信息报告\n");
            // Date.toString formats the timestamp in the default time zone.
            writer.write("生成时间：" + new Date() + "\n\n");
            for (int i = 0; i < uris.size(); i++) {
                writer.write("===== 文件 " + (i + 1) + " / " + uris.size() + " =====\n");
                writer.write(describe(context, uris.get(i), names.get(i)));
                writer.write("\n");
                if (progress != null) {
                    // An integer percentage after each file: 3 files report 33, 66, then 100. An
                    // empty list writes only the header and reports nothing.
                    progress.onProgress((i + 1) * 100 / uris.size(), "正在读取媒体信息");
                }
            }
            return output;
        } catch (Exception exception) {
            // try-with-resources has already closed the writer when this runs, so the partial
            // report can be deleted.
            if (output.exists()) output.delete();
            throw exception instanceof IOException
                    ? (IOException) exception
                    : new IOException("生成媒体报告失败", exception);
        }
    }

    /**
     * Returns "width × height" only when both values exist, otherwise null, so the line is left
     * out.
     */
    private static String dimension(MediaMetadataRetriever retriever) {
        String width = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        return width == null || height == null ? null : width + " × " + height;
    }

    /**
     * The metadata bitrate is in bits per second, so "1500000" becomes "1500 kbps". A value that
     * cannot be parsed is shown as given.
     */
    private static String bitrate(String value) {
        if (value == null) return null;
        try {
            return String.format(Locale.ROOT, "%.0f kbps", Double.parseDouble(value) / 1000.0);
        } catch (Exception exception) {
            return value;
        }
    }

    /**
     * Counts whole seconds, truncated: 3725000 ms gives 1:02:05 and 65000 ms gives 1:05. The hour
     * field appears only from one hour up.
     */
    private static String time(long millis) {
        long total = Math.max(0, millis / 1000);
        long hours = total / 3600;
        long minutes = total % 3600 / 60;
        long seconds = total % 60;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
    }

    /**
     * Null or empty values add nothing, so absent metadata leaves no empty label.
     */
    private static void append(StringBuilder text, String key, String value) {
        if (value != null && !value.isEmpty()) {
            text.append(key).append("：").append(value).append('\n');
        }
    }
}
