/*
 * Produces edited JPEG copies of a photo given by content URI: mirror, rotate and greyscale;
 * rounded corners; a circular avatar; a centred aspect-ratio crop; a fixed-size resize; and a
 * solid border. Every public operation follows the same pipeline. It decodes a downsampled bitmap
 * through decode, and all but transform then pass it through ImageProcessor.orient. It draws onto
 * a fresh ARGB_8888 canvas and compresses the result into outputDir, under a name built from
 * ImageProcessor.cleanBase plus a suffix. Every intermediate bitmap is recycled in finally.
 * Progress is reported synchronously on the calling thread, and reaches 100 only after the file is
 * written.
 */
package com.example.mediatool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Local image transforms implemented with Android Canvas/Matrix operations. */
final class ImageTransformProcessor {
    private ImageTransformProcessor() {}

    /**
     * Callback called synchronously from these methods with a percentage and a user-facing
     * message; every method dereferences it, so it must be non-null.
     */
    interface Progress { void onProgress(int percent, String message); }

    /**
     * Applies the mirror, the rotation and optional desaturation, then writes "<base>-edited.jpg"
     * at quality 93. Unlike the other operations it does not call ImageProcessor.orient, so
     * rotationDegrees acts on the decoded pixels as stored.
     */
    static File transform(Context context, Uri uri, File outputDir, String originalName,
                          int rotationDegrees, boolean mirrorHorizontally,
                          boolean grayscale, Progress progress) throws IOException {
        Bitmap source = decode(context, uri);
        // decode returns null when the URI cannot be opened or the header yields no usable
        // dimensions; that case becomes an IOException before any bitmap work starts.
        if (source == null) throw new IOException("无法读取照片");
        // Declared outside the try so the finally block can recycle whichever intermediates were
        // actually created.
        Bitmap transformed = null;
        Bitmap gray = null;
        try {
            progress.onProgress(25, "正在调整照片方向");
            Matrix matrix = new Matrix();
            // postScale followed by postRotate means the mirror is applied first and the rotation
            // second, so mirrored-then-rotated output differs from rotating first.
            if (mirrorHorizontally) matrix.postScale(-1f, 1f);
            if (rotationDegrees != 0) matrix.postRotate(rotationDegrees);
            // filter=true smooths the result when the rotation is not a multiple of 90 degrees; in
            // that case the output grows to the rotated bounding box.
            transformed = Bitmap.createBitmap(source, 0, 0,
                    source.getWidth(), source.getHeight(), matrix, true);
            // With neither mirror nor rotation the matrix is identity, and createBitmap may hand
            // back the source object itself. The copy makes transformed a distinct, mutable
            // ARGB_8888 bitmap.
            if (transformed == source) {
                transformed = source.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (grayscale) {
                progress.onProgress(60, "正在应用黑白滤镜");
                // Desaturation draws onto a new bitmap instead of changing transformed in place;
                // setSaturation(0) maps every pixel to a luminance-weighted grey.
                gray = Bitmap.createBitmap(transformed.getWidth(), transformed.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(gray);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                ColorMatrix saturation = new ColorMatrix();
                saturation.setSaturation(0f);
                paint.setColorFilter(new ColorMatrixColorFilter(saturation));
                canvas.drawBitmap(transformed, 0f, 0f, paint);
            }
            // gray is non-null exactly when greyscale was requested.
            Bitmap output = gray != null ? gray : transformed;
            File target = new File(outputDir, ImageProcessor.cleanBase(originalName) + "-edited.jpg");
            try (FileOutputStream stream = new FileOutputStream(target)) {
                // compress reports an encoding failure by returning false rather than throwing, so
                // that case is turned into an IOException here.
                if (!output.compress(Bitmap.CompressFormat.JPEG, 93, stream)) {
                    throw new IOException("照片保存失败");
                }
            }
            progress.onProgress(100, "照片编辑完成");
            return target;
        } finally {
            if (gray != null) gray.recycle();
            if (transformed != null && transformed != source) transformed.recycle();
            source.recycle();
        }
    }

    /**
     * Convenience overload that frames with white; all the work is done by the seven-argument
     * addBorder.
     */
    static File addBorder(Context context, Uri uri, File outputDir, String originalName,
                          float borderRatio, Progress progress) throws IOException {
        return addBorder(context, uri, outputDir, originalName, borderRatio, Color.WHITE, progress);
    }

    /**
     * Clips the oriented image to a rounded rectangle on a white background and writes
     * "<base>-rounded.jpg" at quality 95.
     */
    static File addRoundedCorners(Context context, Uri uri, File outputDir, String originalName,
                                  float radiusRatio, Progress progress) throws IOException {
        Bitmap source = decode(context, uri);
        if (source == null) throw new IOException("无法读取照片");
        // ImageProcessor.orient may return source itself or a new bitmap; the finally block
        // recycles oriented only when it is a different object.
        Bitmap oriented = ImageProcessor.orient(context, uri, source);
        Bitmap rounded = Bitmap.createBitmap(oriented.getWidth(), oriented.getHeight(),
                Bitmap.Config.ARGB_8888);
        try {
            progress.onProgress(40, "正在添加照片圆角");
            Canvas canvas = new Canvas(rounded);
            // JPEG carries no alpha, so the canvas is filled white first, and the corners left
            // outside the clip keep that white.
            canvas.drawColor(Color.WHITE);
            Path path = new Path();
            // The radius scales with the shorter side and has an 8 px floor. At radiusRatio 0.05,
            // 1200x800 gives 40 px, while 100x80 gives 4, which is raised to 8.
            float radius = Math.max(8f, Math.min(oriented.getWidth(), oriented.getHeight()) * radiusRatio);
            path.addRoundRect(0, 0, oriented.getWidth(), oriented.getHeight(),
                    radius, radius, Path.Direction.CW);
            // save and restore limit the clip to this single draw.
            canvas.save();
            canvas.clipPath(path);
            canvas.drawBitmap(oriented, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG));
            canvas.restore();
            File target = new File(outputDir, ImageProcessor.cleanBase(originalName) + "-rounded.jpg");
            try (FileOutputStream stream = new FileOutputStream(target)) {
                if (!rounded.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                    throw new IOException("照片保存失败");
                }
            }
            progress.onProgress(100, "照片圆角完成");
            return target;
        } finally {
            rounded.recycle();
            if (oriented != source) oriented.recycle();
            source.recycle();
        }
    }

    /**
     * Centre-crops the largest square, clips it to an inscribed circle on white and writes
     * "<base>-avatar.jpg" at quality 95.
     */
    static File makeCircleAvatar(Context context, Uri uri, File outputDir, String originalName,
                                 Progress progress) throws IOException {
        Bitmap source = decode(context, uri);
        if (source == null) throw new IOException("无法读取照片");
        Bitmap oriented = ImageProcessor.orient(context, uri, source);
        // For 1200x800 the square is 800 px with left 200 and top 0; for a portrait 800x1200 it is
        // left 0 and top 200.
        int size = Math.min(oriented.getWidth(), oriented.getHeight());
        int left = (oriented.getWidth() - size) / 2;
        int top = (oriented.getHeight() - size) / 2;
        Bitmap avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        try {
            progress.onProgress(40, "正在生成圆形头像");
            Canvas canvas = new Canvas(avatar);
            canvas.drawColor(Color.WHITE);
            Path circle = new Path();
            // The circle has radius size/2 and is centred in the square, so it touches all four
            // edges.
            circle.addCircle(size / 2f, size / 2f, size / 2f, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(circle);
            // The source rect selects the centred square and the destination rect has the same
            // size, so the pixels are copied without scaling.
            canvas.drawBitmap(oriented, new Rect(left, top, left + size, top + size),
                    new Rect(0, 0, size, size), new Paint(Paint.ANTI_ALIAS_FLAG));
            canvas.restore();
            File target = new File(outputDir, ImageProcessor.cleanBase(originalName) + "-avatar.jpg");
            try (FileOutputStream stream = new FileOutputStream(target)) {
                if (!avatar.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                    throw new IOException("照片保存失败");
                }
            }
            progress.onProgress(100, "圆形头像完成");
            return target;
        } finally {
            avatar.recycle();
            if (oriented != source) oriented.recycle();
            source.recycle();
        }
    }

    /**
     * Cuts the largest centred region whose width/height equals targetRatio and writes it unscaled
     * as "<base>-ratio.jpg" at quality 95.
     */
    static File cropRatio(Context context, Uri uri, File outputDir, String originalName,
                          float targetRatio, Progress progress) throws IOException {
        Bitmap source = decode(context, uri);
        if (source == null) throw new IOException("无法读取照片");
        Bitmap oriented = ImageProcessor.orient(context, uri, source);
        int sourceWidth = oriented.getWidth();
        int sourceHeight = oriented.getHeight();
        // Tries the full width first and falls back to the full height when the implied height is
        // too tall. For 4000x3000 at ratio 16/9 this gives 4000x2250 with top 375. At ratio 1 the
        // height 4000 exceeds 3000, so the crop becomes 3000x3000 with left 500.
        int cropWidth = sourceWidth;
        // Math.max(1, ...) keeps each side at least one pixel for extreme ratios.
        int cropHeight = Math.max(1, Math.round(cropWidth / targetRatio));
        if (cropHeight > sourceHeight) {
            cropHeight = sourceHeight;
            cropWidth = Math.max(1, Math.round(cropHeight * targetRatio));
        }
        int left = (sourceWidth - cropWidth) / 2;
        int top = (sourceHeight - cropHeight) / 2;
        Bitmap cropped = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
        try {
            progress.onProgress(40, "正在按比例裁剪照片");
            Canvas canvas = new Canvas(cropped);
            // Source and destination rects are the same size, so this is a straight pixel copy of
            // the crop window.
            canvas.drawBitmap(oriented, new Rect(left, top, left + cropWidth, top + cropHeight),
                    new Rect(0, 0, cropWidth, cropHeight), new Paint(Paint.ANTI_ALIAS_FLAG));
            File target = new File(outputDir, ImageProcessor.cleanBase(originalName) + "-ratio.jpg");
            try (FileOutputStream stream = new FileOutputStream(target)) {
                if (!cropped.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                    throw new IOException("照片保存失败");
                }
            }
            progress.onProgress(100, "照片比例裁剪完成");
            return target;
        } finally {
            cropped.recycle();
            if (oriented != source) oriented.recycle();
            source.recycle();
        }
    }

    /**
     * Produces exactly targetWidth x targetHeight pixels as "<base>-<w>x<h>.jpg" at quality 93.
     * With crop the image covers the canvas and the overflow is cut off; without it the image fits
     * inside and the leftover bars stay white.
     */
    static File resize(Context context, Uri uri, File outputDir, String originalName,
                       int targetWidth, int targetHeight, boolean crop,
                       Progress progress) throws IOException {
        // Sizes are checked before any decoding, so a request out of range fails without opening
        // the URI.
        if (targetWidth < 16 || targetHeight < 16
                || targetWidth > 8000 || targetHeight > 8000) {
            throw new IOException("尺寸需在 16 到 8000 像素之间");
        }
        Bitmap source = decode(context, uri);
        if (source == null) throw new IOException("无法读取照片");
        Bitmap oriented = ImageProcessor.orient(context, uri, source);
        Bitmap resized = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        try {
            progress.onProgress(35, crop ? "正在裁切并调整尺寸" : "正在等比调整尺寸");
            Canvas canvas = new Canvas(resized);
            canvas.drawColor(Color.WHITE);
            // FILTER_BITMAP_FLAG turns on bilinear sampling while the draw scales the bitmap.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // Cover uses the larger axis scale and fit uses the smaller. For a 2000x1000 source
            // into 500x500, fit gives scale 0.25, so 500x250 is drawn at top 125. Crop gives scale
            // 0.5, so 1000x500 is drawn at left -250, and whatever falls outside the canvas is
            // discarded.
            float scale = crop
                    ? Math.max((float) targetWidth / oriented.getWidth(),
                    (float) targetHeight / oriented.getHeight())
                    : Math.min((float) targetWidth / oriented.getWidth(),
                    (float) targetHeight / oriented.getHeight());
            int drawWidth = Math.max(1, Math.round(oriented.getWidth() * scale));
            int drawHeight = Math.max(1, Math.round(oriented.getHeight() * scale));
            int left = (targetWidth - drawWidth) / 2;
            int top = (targetHeight - drawHeight) / 2;
            // A null source rect draws the whole oriented bitmap into the destination rect.
            canvas.drawBitmap(oriented, null, new Rect(left, top,
                    left + drawWidth, top + drawHeight), paint);
            File target = new File(outputDir, ImageProcessor.cleanBase(originalName)
                    + "-" + targetWidth + "x" + targetHeight + ".jpg");
            try (FileOutputStream stream = new FileOutputStream(target)) {
                if (!resized.compress(Bitmap.CompressFormat.JPEG, 93, stream)) {
                    throw new IOException("照片保存失败");
                }
            }
            progress.onProgress(100, "照片尺寸调整完成");
            return target;
        } finally {
            resized.recycle();
            if (oriented != source) oriented.recycle();
            source.recycle();
        }
    }

    /**
     * Pads the oriented image with an equal border of the given colour on every side, enlarging
     * the canvas, and writes "<base>-border.jpg" at quality 95.
     */
    static File addBorder(Context context, Uri uri, File outputDir, String originalName,
                          float borderRatio, int color, Progress progress) throws IOException {
        Bitmap source = decode(context, uri);
        if (source == null) throw new IOException("无法读取照片");
        Bitmap oriented = ImageProcessor.orient(context, uri, source);
        // The border follows the longer side with a 4 px floor: 3000x2000 at borderRatio 0.03
        // gives 90, so the output is 3180x2180.
        int border = Math.max(4, Math.round(Math.max(
                oriented.getWidth(), oriented.getHeight()) * borderRatio));
        Bitmap framed = Bitmap.createBitmap(oriented.getWidth() + border * 2,
                oriented.getHeight() + border * 2, Bitmap.Config.ARGB_8888);
        try {
            progress.onProgress(40, "正在添加白边");
            Canvas canvas = new Canvas(framed);
            // Fills the whole canvas with the colour; the image is then drawn over it, offset by
            // the border on both axes.
            canvas.drawColor(color);
            canvas.drawBitmap(oriented, border, border, new Paint(Paint.ANTI_ALIAS_FLAG));
            File target = new File(outputDir, ImageProcessor.cleanBase(originalName) + "-border.jpg");
            try (FileOutputStream stream = new FileOutputStream(target)) {
                if (!framed.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                    throw new IOException("照片保存失败");
                }
            }
            progress.onProgress(100, "照片白边完成");
            return target;
        } finally {
            framed.recycle();
            if (oriented != source) oriented.recycle();
            source.recycle();
        }
    }

    /**
     * Decodes in two passes. A bounds-only pass reads the dimensions, then the real decode uses a
     * power-of-two inSampleSize that brings the longer side to at most 3000. The URI is opened
     * twice because the first stream is consumed. Returns null when the first open fails or no
     * dimensions are found.
     */
    private static Bitmap decode(Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            if (stream == null) return null;
            // Bounds-only decode returns no bitmap; only the out-dimensions are filled in.
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        // Non-positive dimensions mean the header could not be read as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        // The sample doubles until the longer side fits. For 8000 px it goes from 1 to 2 (4000,
        // still over) to 4 (2000), giving a decode of about 2000 px. Images of 3000 px or less
        // keep sample 1.
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 3000) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        // ARGB_8888 is requested so the later canvas drawing and colour filters work on
        // full-colour pixels.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream, null, options);
        }
    }
}
