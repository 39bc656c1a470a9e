/*
 * Runs the 照片转 PDF job with photos made by photo() and opens the result with PDFBox to check the
 * number of pages and each page's size in points. Paper size, orientation and name are set through
 * the screen's controls, as a user would. The failing cases check the status message and that
 * nothing is written.
 */
package com.example.mediatool;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class PdfJobTest extends JobTest {
    private static PDRectangle[] pages(File pdf) throws Exception {
        // getMediaBox gives each page's width and height in points.
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDRectangle[] sizes = new PDRectangle[document.getNumberOfPages()];
            for (int i = 0; i < sizes.length; i++) sizes[i] = document.getPage(i).getMediaBox();
            return sizes;
        }
    }

    @Test
    public void twoPhotosGiveTwoPagesOfThePaperChosen() throws Exception {
        type("名称", "album");
        // The margin field must parse as a number, or the job stops before the picker opens.
        type("数值", "24");
        this.<RadioButton>view("A5").setChecked(true);
        // Photo sizes 300×200 and 200×300, one landscape and one portrait, still give two pages of
        // the same A5 size.
        File pdf = written(run("照片转 PDF", uri(photo("a.jpg", 300, 200, Color.RED, Color.BLUE)),
                uri(photo("b.jpg", 200, 300, Color.GREEN, Color.BLACK))));
        // The file name joins the typed 名称 with the orientation.
        assertEquals("album-portrait.pdf", pdf.getName());
        PDRectangle[] pages = pages(pdf);
        assertEquals(2, pages.length);
        for (PDRectangle page : pages) {
            // A5 checked gives 420 × 595 points.
            assertEquals(420f, page.getWidth(), 0.01f);
            assertEquals(595f, page.getHeight(), 0.01f);
        }
    }

    @Test
    public void landscapeSwapsThePageSides() throws Exception {
        type("数值", "24");
        this.<CheckBox>view("横向").setChecked(true);
        // No name is typed, so the base is "media". A4 stays checked by default and landscape
        // swaps its sides to 842 × 595.
        File pdf = written(run("照片转 PDF", uri(photo("a.jpg", 300, 200, Color.RED, Color.BLUE))));
        assertEquals("media-landscape.pdf", pdf.getName());
        assertEquals(842f, pages(pdf)[0].getWidth(), 0.01f);
        assertEquals(595f, pages(pdf)[0].getHeight(), 0.01f);
    }

    @Test
    public void noPhotoOrAFileThatIsNoImageLeavesNoPdf() throws Exception {
        type("数值", "24");
        // No URIs means the picker returns an empty answer and the job runs with no photos.
        assertEquals("没有选择照片", run("照片转 PDF"));
        File text = folder.newFile("notes.jpg");
        Files.write(text.toPath(), "not an image".getBytes());
        assertEquals("第 2 张照片无法读取",
                run("照片转 PDF", uri(photo("a.jpg", 300, 200, Color.RED, Color.BLUE)), uri(text)));
        assertEquals(0, outputDir.list().length);
    }
}
