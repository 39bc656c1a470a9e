/*
 * Shared photo helpers for the processors: cleanBase turns a picked file's name into the base of
 * the output file names, and orient turns a decoded photo upright by its EXIF orientation.
 */
package com.example.mediatool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.InputStream;

final class ImageProcessor {
    private ImageProcessor() {}

    /**
     * Drops the extension and replaces each character a file name can't hold with '_':
     * "a:b?.jpg" gives "a_b_". A null or blank name gives "media".
     */
    static String cleanBase(String name) {
        if (name == null || name.trim().isEmpty()) return "media";
        String base = name.trim();
        int dot = base.lastIndexOf('.');
        if (dot > 0) base = base.substring(0, dot);
        return base.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    /**
     * Returns a new bitmap turned, and mirrored for the mirrored orientations, as the photo's EXIF
     * orientation asks; the same bitmap when it is normal, unknown or unreadable.
     */
    static Bitmap orient(Context context, Uri uri, Bitmap bitmap) {
        int orientation;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            if (stream == null) return bitmap;
            orientation = new ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception ignored) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1f, 1f); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180f); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1f, -1f); break;
            // Transpose and transverse mirror across a diagonal: a quarter turn, then a flip.
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90f); matrix.postScale(-1f, 1f); break;
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90f); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90f); matrix.postScale(-1f, 1f); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270f); break;
            default: return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
