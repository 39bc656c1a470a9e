/*
 * Tests the photo jobs end to end through the shared job-test helpers: each test sets input
 * fields, runs a job on a generated two-tone photo, then checks the written file's name, its size
 * and sampled pixel colours. Most photos are 200 by 100, so every expected size and sample point
 * below can be traced from that.
 */
package com.example.mediatool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.widget.CheckBox;

import org.junit.Test;

import java.io.File;
import java.io.IOException;

public class PhotoJobsTest extends JobTest {
    /**
     * Their red channels, 0 against 255, are what bright tells apart.
     */
    static final int DARK = Color.rgb(0, 0, 160);
    static final int LIGHT = Color.rgb(255, 230, 0);

    /** A 200 x 100 photo, DARK on the left half and LIGHT on the right. */
    private File photo() throws IOException {
        return photo("photo.jpg", 200, 100, DARK, LIGHT);
    }

    /**
     * Rewrites one EXIF tag in the file in place and returns the same file, so a call can wrap
     * photo(...).
     */
    private static File exif(File photo, String tag, String value) throws IOException {
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(tag, value);
        exif.saveAttributes();
        return photo;
    }

    @Test
    public void editMirrorsTurnsAndGreys() throws Exception {
        type("数值", "90");
        this.<CheckBox>view("镜像").setChecked(true);
        this.<CheckBox>view("黑白").setChecked(true);
        // 90 with both boxes ticked: the 200 by 100 photo comes out 100 by 200.
        File out = written(run("编辑照片", uri(photo())));
        assertEquals("photo-edited.jpg", out.getName());
        Bitmap bitmap = read(out);
        assertEquals(100, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        // Mirrored, the dark half is on the right; a quarter turn clockwise puts it at the bottom.
        assertTrue(near(bitmap, 50, 150, Color.rgb(12, 12, 12)));
        // The two sample points read the grey levels of the light and dark halves.
        assertTrue(near(bitmap, 50, 50, Color.rgb(219, 219, 219)));
    }

    @Test
    public void roundedCornersAreWhite() throws Exception {
        type("数值", "0.2");
        Bitmap bitmap = read(written(run("照片圆角", uri(photo()))));
        assertEquals(200, bitmap.getWidth());
        // With 0.2, pixel (1,1) lies outside the rounded corner, while (50,50) is inside the dark
        // half.
        assertTrue(near(bitmap, 1, 1, Color.WHITE));
        assertTrue(near(bitmap, 50, 50, DARK));
    }

    @Test
    public void avatarIsTheCentredSquareInACircle() throws Exception {
        File out = written(run("圆形头像", uri(photo())));
        assertEquals("photo-avatar.jpg", out.getName());
        Bitmap bitmap = read(out);
        // The centred square is x 50 to 150 of the photo, so its left half is dark, (25,50), and
        // its right half light, (75,50); (2,2) falls outside the circle.
        assertEquals(100, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        assertTrue(near(bitmap, 2, 2, Color.WHITE));
        assertTrue(near(bitmap, 25, 50, DARK));
        assertTrue(near(bitmap, 75, 50, LIGHT));
    }

    @Test
    public void cropKeepsTheCentreAtTheRatio() throws Exception {
        type("数值", "1");
        File out = written(run("比例裁剪", uri(photo())));
        assertEquals("photo-ratio.jpg", out.getName());
        Bitmap bitmap = read(out);
        assertEquals(100, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        // Ratio 1 takes the same centred square as the avatar but with no circle, so the corner
        // (2,2) stays dark.
        assertTrue(near(bitmap, 2, 2, DARK));
        assertTrue(near(bitmap, 75, 50, LIGHT));
    }

    @Test
    public void resizeFitsWithWhiteBarsOrCoversWhenCropped() throws Exception {
        type("数值", "100");
        type("高度", "100");
        File out = written(run("调整尺寸", uri(photo())));
        assertEquals("photo-100x100.jpg", out.getName());
        Bitmap fit = read(out);
        assertEquals(100, fit.getHeight());
        // Fitting 200 by 100 into 100 by 100 scales it to 100 by 50, leaving white bars 25 pixels
        // high above and below, so (50,5) is white.
        assertTrue(near(fit, 50, 5, Color.WHITE));
        assertTrue(near(fit, 25, 50, DARK));
        this.<CheckBox>view("裁切").setChecked(true);
        Bitmap cover = read(written(run("调整尺寸", uri(photo()))));
        // Covering fills the square and drops the sides, so the left edge is dark and the right
        // edge light.
        assertTrue(near(cover, 5, 5, DARK));
        assertTrue(near(cover, 95, 95, LIGHT));
    }

    @Test
    public void borderFramesThePhotoInWhite() throws Exception {
        type("数值", "0.1");
        File out = written(run("照片白边", uri(photo())));
        assertEquals("photo-border.jpg", out.getName());
        Bitmap bitmap = read(out);
        // 0.1 of the longer side, 200, gives a 20 pixel frame: 240 by 140, with the photo starting
        // at (20,20).
        assertEquals(240, bitmap.getWidth());
        assertEquals(140, bitmap.getHeight());
        assertTrue(near(bitmap, 5, 5, Color.WHITE));
        assertTrue(near(bitmap, 30, 30, DARK));
    }

    @Test
    public void textWatermarkIsDrawnBottomRight() throws Exception {
        type("文字", "MEDIA");
        File out = written(run("文字水印", uri(photo("dark.jpg", 400, 200, DARK, DARK))));
        assertEquals("dark-watermark.jpg", out.getName());
        Bitmap bitmap = read(out);
        assertEquals(400, bitmap.getWidth());
        // On an all-dark 400 by 200 photo, only the bottom-right quarter should gain pixels with a
        // high red channel.
        assertTrue(bright(bitmap, 200, 100));
        assertFalse(bright(bitmap, 0, 0));
    }

    /**
     * Scans the 200 by 100 block at (left, top) and returns true at the first pixel whose red
     * channel is above 150; DARK never passes.
     */
    private static boolean bright(Bitmap bitmap, int left, int top) {
        for (int x = left; x < left + 200; x++) {
            for (int y = top; y < top + 100; y++) {
                if (Color.red(bitmap.getPixel(x, y)) > 150) return true;
            }
        }
        return false;
    }

    @Test
    public void dateWatermarkDrawsTheExifCaptureTime() throws Exception {
        File photo = exif(photo("dark.jpg", 400, 200, DARK, DARK),
                ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 07:08:09");
        File dated = written(run("日期水印", uri(photo)));
        assertEquals("dark-date.jpg", dated.getName());
        // The typed text is the EXIF capture time with the colons turned into hyphens, so both
        // runs must draw the same pixels.
        type("文字", "2024-05-06 07-08-09");
        File typed = written(run("文字水印", uri(photo)));
        assertTrue(read(dated).sameAs(read(typed)));
    }

    @Test
    public void resizeOutsideItsRangeIsRefused() throws Exception {
        type("高度", "100");
        type("数值", "15");
        assertEquals("尺寸需在 16 到 8000 像素之间", run("调整尺寸", uri(photo())));
        type("数值", "8001");
        assertEquals("尺寸需在 16 到 8000 像素之间", run("调整尺寸", uri(photo())));
        // Neither refused run, at 15 or at 8001, may leave a file behind.
        assertEquals(0, outputDir.list().length);
    }

    @Test
    public void blankWatermarkTextIsRefused() throws Exception {
        type("文字", "  ");
        assertEquals("水印文字不能为空", run("文字水印", uri(photo())));
        assertEquals(0, outputDir.list().length);
    }

    @Test
    public void numberFieldsMustHoldNumbersAndTheAppGoesOn() throws Exception {
        view("照片圆角").performClick();
        assertEquals("数值 需要填写数字", status());
        type("数值", "ninety");
        view("编辑照片").performClick();
        assertEquals("数值 需要填写整数", status());
        // A bad number stops the job before any activity is started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        type("数值", "0.1");
        assertEquals("photo-rounded.jpg", written(run("照片圆角", uri(photo()))).getName());
    }

    @Test
    public void photoIsTurnedUprightByItsExifOrientation() throws Exception {
        File photo = exif(photo(), ExifInterface.TAG_ORIENTATION,
                String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        type("数值", "0.02");
        Bitmap bitmap = read(written(run("照片白边", uri(photo))));
        // The 90 degree tag makes the photo 100 by 200; 0.02 of 200 is a 4 pixel frame, giving 108
        // by 208.
        assertEquals(108, bitmap.getWidth());
        assertEquals(208, bitmap.getHeight());
        // A quarter turn clockwise brings the dark left half to the top.
        assertTrue(near(bitmap, 54, 50, DARK));
        assertTrue(near(bitmap, 54, 150, LIGHT));
    }

    @Test
    public void outputNamesAreCleaned() throws Exception {
        File out = written(run("圆形头像", uri(photo("a:b?.jpg", 200, 100, DARK, LIGHT))));
        // ':' and '?' each become '_' in the output name.
        assertEquals("a_b_-avatar.jpg", out.getName());
        type("数值", "24");
        // The PDF's name does not come from the photo's name.
        assertEquals("media-portrait.pdf", written(run("照片转 PDF", uri(photo()))).getName());
    }
}
