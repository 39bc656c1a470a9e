/*
 * Builds a PDF with one page per input image, in list order. Each image is decoded at a reduced
 * size, scaled to fit inside the page minus the margins, and centred, optionally in grayscale,
 * with an optional centred watermark and an optional footer. All the convenience overloads end in
 * the full createPdf, with defaults filled in for the options they omit. Pages are drawn into an
 * in-memory PdfDocument and written to the file only after every page succeeds. On failure the
 * file is deleted, and the document is always closed.
 */
package com.example.mediatool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

final class PdfProcessor {
    interface Progress {
        void onProgress(int value, String message);
    }

    private PdfProcessor() { }

    static File createPdf(Context context, List<Uri> uris, File outputDir,
                          Progress progress) throws IOException {
        // Portrait, with the defaults chosen by the next overload.
        return createPdf(context, uris, outputDir, false, progress);
    }

    static File createPdf(Context context, List<Uri> uris, File outputDir,
                          boolean landscape, Progress progress) throws IOException {
        // Defaults: paper size 0 (595 by 842), a margin of 24, no footer, base name "photos", no
        // watermark and full colour.
        return createPdf(context, uris, outputDir, landscape, 0,
                24f, false, false, "photos", "", false, progress);
    }

    static File createPdf(Context context, List<Uri> uris, File outputDir,
                          boolean landscape, float margin,
                          Progress progress) throws IOException {
        return createPdf(context, uris, outputDir, landscape, 0, margin,
                false, false, "photos", "", false, progress);
    }

    static File createPdf(Context context, List<Uri> uris, File outputDir, boolean landscape,
                          float margin, boolean pageNumber, boolean fileName,
                          Progress progress) throws IOException {
        return createPdf(context, uris, outputDir, landscape, 0, margin,
                pageNumber, fileName, "photos", "", false, progress);
    }

    static File createPdf(Context context, List<Uri> uris, File outputDir, boolean landscape,
                          float margin, boolean pageNumber, boolean fileName,
                          String outputBaseName, Progress progress) throws IOException {
        return createPdf(context, uris, outputDir, landscape, 0, margin,
                pageNumber, fileName, outputBaseName, "", false, progress);
    }

    static File createPdf(Context context, List<Uri> uris, File outputDir, boolean landscape,
                          float margin, boolean pageNumber, boolean fileName,
                          String outputBaseName, String watermarkText,
                          Progress progress) throws IOException {
        return createPdf(context, uris, outputDir, landscape, 0, margin,
                pageNumber, fileName, outputBaseName, watermarkText, false, progress);
    }

    static File createPdf(Context context, List<Uri> uris, File outputDir, boolean landscape,
                          int paperSize, float margin, boolean pageNumber, boolean fileName,
                          String outputBaseName, String watermarkText, boolean grayscale,
                          Progress progress) throws IOException {
        if (uris.isEmpty()) {
            throw new IOException("没有选择照片");
        }
        // The base name goes through ImageProcessor.cleanBase; the file name is then that result
        // plus -landscape or -portrait and .pdf.
        String base = ImageProcessor.cleanBase(outputBaseName);
        File output = new File(outputDir, base + "-"
                + (landscape ? "landscape" : "portrait") + ".pdf");
        PdfDocument document = new PdfDocument();
        try {
            for (int i = 0; i < uris.size(); i++) {
                // Decoding happens one image at a time, and the bitmap is recycled once its page
                // is finished, so only one decoded image is held in memory at once.
                Bitmap bitmap = decodeForPage(context, uris.get(i));
                if (bitmap == null) {
                    throw new IOException("第 " + (i + 1) + " 张照片无法读取");
                }
                try {
                    // Landscape just swaps the two sides, so the default 595 by 842 becomes 842 by
                    // 595.
                    int[] pageSize = paperSize(paperSize);
                    int paperWidth = pageSize[0];
                    int paperHeight = pageSize[1];
                    if (landscape) {
                        int temp = paperWidth;
                        paperWidth = paperHeight;
                        paperHeight = temp;
                    }
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                            paperWidth, paperHeight, i + 1).create();
                    PdfDocument.Page page = document.startPage(pageInfo);
                    Canvas canvas = page.getCanvas();
                    canvas.drawColor(Color.WHITE);
                    // The margin value is used as-is in page units, with no density conversion.
                    // Fits the image inside the margins while keeping its aspect ratio. A 2200 by
                    // 1650 bitmap on 595 by 842 with margin 24 gets min(547/2200, 794/1650) ≈
                    // 0.249, so it is drawn 547 by about 410, at left 24 and top about 216. Small
                    // images are enlarged the same way.
                    float scale = Math.min(
                            (pageInfo.getPageWidth() - margin * 2f) / bitmap.getWidth(),
                            (pageInfo.getPageHeight() - margin * 2f) / bitmap.getHeight());
                    float drawWidth = bitmap.getWidth() * scale;
                    float drawHeight = bitmap.getHeight() * scale;
                    float left = (pageInfo.getPageWidth() - drawWidth) / 2f;
                    float top = (pageInfo.getPageHeight() - drawHeight) / 2f;
                    Paint imagePaint = null;
                    // Setting saturation to zero makes the filter draw the image in gray; a null
                    // paint draws it in original colour.
                    if (grayscale) {
                        ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0f);
                        imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        imagePaint.setColorFilter(new ColorMatrixColorFilter(matrix));
                    }
                    canvas.drawBitmap(bitmap, null,
                            new RectF(left, top, left + drawWidth, top + drawHeight),
                            imagePaint);
                    // Blank or whitespace-only watermark text is skipped; otherwise the trimmed
                    // text is drawn in translucent gray, centred on the page and over the image.
                    if (watermarkText != null && !watermarkText.trim().isEmpty()) {
                        Paint watermarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        watermarkPaint.setColor(Color.argb(55, 90, 90, 90));
                        watermarkPaint.setTextSize(28f);
                        watermarkPaint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(watermarkText.trim(), pageInfo.getPageWidth() / 2f,
                                pageInfo.getPageHeight() / 2f,
                                watermarkPaint);
                    }
                    // With both options on, the footer reads the page text, a separator, then the
                    // short name, left-aligned at the margin and 10 units above the bottom edge.
                    if (pageNumber || fileName) {
                        Paint footer = new Paint(Paint.ANTI_ALIAS_FLAG);
                        footer.setColor(Color.DKGRAY);
                        footer.setTextSize(10);
                        StringBuilder text = new StringBuilder();
                        if (pageNumber) {
                            text.append("第 ").append(i + 1).append(" 页");
                        }
                        if (fileName) {
                            if (text.length() > 0) text.append("  ·  ");
                            // Uses the last segment of the URI string as it stands, which may be
                            // an encoded path part rather than a display name.
                            text.append(shortName(uris.get(i).toString()));
                        }
                        canvas.drawText(text.toString(), margin,
                                pageInfo.getPageHeight() - 10f, footer);
                    }
                    document.finishPage(page);
                    // Example with three images: reports 33, 66 and then 100.
                    progress.onProgress((i + 1) * 100 / uris.size(),
                            "正在生成 PDF · " + (i + 1) + " / " + uris.size());
                } finally {
                    bitmap.recycle();
                }
            }
            // Nothing touches the output file until every page has rendered; a write failure falls
            // into the catch below, which deletes the partial file.
            try (FileOutputStream outputStream = new FileOutputStream(output)) {
                document.writeTo(outputStream);
            }
            progress.onProgress(100, "照片 PDF 完成");
            return output;
        } catch (Exception e) {
            if (output.exists()) {
                //noinspection ResultOfMethodCallIgnored
                output.delete();
            }
            // IOExceptions pass through unchanged; other exceptions are wrapped so callers only
            // handle IOException.
            throw e instanceof IOException
                    ? (IOException) e : new IOException("生成 PDF 失败：" + e.getMessage(), e);
        } finally {
            document.close();
        }
    }

    /**
     * 1 gives 420 by 595 and 2 gives 612 by 792; any other value, including 0, gives 595 by 842.
     */
    private static int[] paperSize(int paperSize) {
        if (paperSize == 1) return new int[]{420, 595};
        if (paperSize == 2) return new int[]{612, 792};
        return new int[]{595, 842};
    }

    /**
     * Takes the text after the last forward or back slash and cuts it to at most 48 characters.
     */
    private static String shortName(String uri) {
        if (uri == null) return "照片";
        int slash = Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('\\'));
        String fileName = slash >= 0 ? uri.substring(slash + 1) : uri;
        return fileName.length() > 48 ? fileName.substring(0, 48) : fileName;
    }

    /**
     * Returns null when the stream cannot be opened, the bounds are unreadable or decoding fails;
     * createPdf turns that null into an IOException for that image.
     */
    private static Bitmap decodeForPage(Context context, Uri uri) throws IOException {
        // First pass reads only the image dimensions; the decoded bitmap is always null here.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The stream is opened twice because the bounds pass consumes it.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) {
                return null;
            }
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // Halves the size until the longer side is at most 2200. A 5000-pixel side goes 5000 >
        // 2200 to 2, 2500 > 2200 to 4, then stops because 1250 ≤ 2200.
        int sampleSize = 1;
        int sourceSize = Math.max(bounds.outWidth, bounds.outHeight);
        int targetSize = 2200;
        while (sourceSize / sampleSize > targetSize) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(input, null, options);
        }
    }
}
