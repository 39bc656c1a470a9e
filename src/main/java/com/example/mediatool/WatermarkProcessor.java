/*
 * Draws one line of bold, shadowed, semi-transparent white text at the bottom-right of a photo and
 * saves the result as a JPEG. Two entry points feed one shared routine: one passes caller text,
 * the other passes the photo's EXIF capture time, falling back to the original name. The routine
 * decodes the photo downsampled to about 3000 px on its long edge and copies it to a mutable
 * ARGB_8888 bitmap. It then draws the text, compresses at quality 92 and recycles the bitmap. The
 * URI is opened afresh for the EXIF read, the size probe and the full decode.
 */
package com.example.mediatool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class WatermarkProcessor {

    interface Progress {
        void onProgress(int percent, String status);
    }

    private WatermarkProcessor() {
    }

    static File addText(Context context, Uri uri, File outputDir, String originalName,
                        String watermarkText, Progress progress) throws IOException {
        // The filePart string becomes the name suffix, for example base-watermark.jpg. A repeat
        // call for the same name truncates and overwrites the earlier file.
        return addTextInternal(context, uri, outputDir, originalName, watermarkText, "watermark", progress);
    }

    static File addCaptureDate(Context context, Uri uri, File outputDir, String originalName,
                               Progress progress) throws IOException {
        String date = captureDate(context, uri);
        // When the photo has no usable EXIF time, the original name is drawn as the text instead.
        if (date == null || date.trim().isEmpty()) date = originalName;
        return addTextInternal(context, uri, outputDir, originalName, date, "date", progress);
    }

    /** 在照片右下角叠加文字。 */
    private static File addTextInternal(Context context, Uri uri, File outputDir, String originalName,
                                        String watermarkText, String filePart, Progress progress)
            throws IOException {
        // Blank text is rejected before any decoding work is done.
        if (watermarkText == null || watermarkText.trim().isEmpty()) throw new IOException("水印文字不能为空");
        Bitmap source = decode(context, uri);
        if (source == null) throw new IOException("无法读取照片");
        // Canvas needs a mutable bitmap, so a mutable copy is drawn on. The decoded source is
        // freed unless copy handed back the same object.
        Bitmap target = source.copy(Bitmap.Config.ARGB_8888, true);
        if (target != source) source.recycle();
        try {
            progress.onProgress(30, "正在添加文字水印");
            Canvas canvas = new Canvas(target);
            // Inset and text size scale with the shorter side. Example: 2000×1500 gives an inset
            // of 52.5 and a size of 82.5, while small images stop at the floors of 20 and 26.
            float inset = Math.max(20f, Math.min(target.getWidth(), target.getHeight()) * 0.035f);
            float size = Math.max(26f, Math.min(target.getWidth(), target.getHeight()) * 0.055f);
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            text.setTextSize(size);
            text.setColor(Color.argb(215, 255, 255, 255));
            text.setShadowLayer(Math.max(3f, size * 0.09f), 1f, 1f, Color.argb(190, 0, 0, 0));
            float width = text.measureText(watermarkText.trim());
            // This x places the end of the text one inset from the right edge.
            float x = target.getWidth() - width - inset;
            float y = target.getHeight() - inset - text.ascent();
            // Both coordinates are clamped. The left edge stays at least one inset in, so
            // over-long text runs off the right side instead of the left, and the baseline sits no
            // lower than one inset above the bottom.
            canvas.drawText(watermarkText.trim(), Math.max(inset, x), Math.min(target.getHeight() - inset, y), text);

            File output = new File(outputDir, ImageProcessor.cleanBase(originalName) + "-" + filePart + ".jpg");
            try (FileOutputStream stream = new FileOutputStream(output)) {
                if (!target.compress(Bitmap.CompressFormat.JPEG, 92, stream)) {
                    throw new IOException("水印照片保存失败");
                }
            }
            progress.onProgress(100, "照片水印完成");
            return output;
        } finally {
            // Only the saved file leaves this method, so the bitmap is freed on both success and
            // failure.
            target.recycle();
        }
    }

    /**
     * Prefers DateTimeOriginal, then DateTime. Any failure, including a stream that is not an
     * image, yields null so the caller falls back.
     */
    private static String captureDate(Context context, Uri uri) {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            if (stream == null) return null;
            ExifInterface exif = new ExifInterface(stream);
            String value = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (value == null || value.trim().isEmpty()) value = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (value == null || value.trim().isEmpty()) return null;
            value = value.trim();
            // The standard EXIF form yyyy:MM:dd HH:mm:ss is rewritten as yyyy-MM-dd HH-mm-ss. The
            // time colons become dashes too.
            if (value.length() >= 19 && value.charAt(4) == ':' && value.charAt(7) == ':') {
                return value.substring(0, 4) + "-" + value.substring(5, 7) + "-" + value.substring(8, 10)
                        + " " + value.substring(11).replace(':', '-');
            }
            // Values in any other shape are returned trimmed but otherwise untouched.
            return value;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Bitmap decode(Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            if (stream == null) return null;
            // 只读取尺寸，返回值总是 null
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        // Unreadable or non-image data gives no size, and the caller reports it as unreadable.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        // The sample doubles until the long side divided by it is at most 3000. Example: 8000 px
        // tries 8000, then 4000, then 2000, so the sample is 4.
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 3000) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            // A fresh stream is needed because the bounds pass already consumed the first one.
            return BitmapFactory.decodeStream(stream, null, options);
        }
    }
}
