package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.galdenor.cdisplay.TestHost;
import com.galdenor.cdisplay.reader.ReaderActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * PDF books: recognised by their content and rendered through the platform's PdfRenderer. The
 * host has no PDF engine, so the renderer here paints each page one colour and notes the file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PdfDocumentTest.Renderer.class, PdfDocumentTest.Page.class})
public class PdfDocumentTest {
    private static final int PAGE_COLOR = 0xff336699;

    @Test
    public void pdfWithoutItsExtensionOpensOnThePdfPath() throws Exception {
        File storage = TestHost.setUp();
        File scan = new File(storage, "scan.dat");
        try (FileOutputStream out = new FileOutputStream(scan)) {
            out.write("%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".getBytes());
        }
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(scan))).setup().get();
        TestHost.waitFor(() -> centre(reader) == PAGE_COLOR, 10000);
        assertEquals(List.of(scan.getCanonicalPath()), Renderer.opened);
    }

    @Test
    public void signaturesAreReadAcrossShortReads() throws IOException {
        assertEquals("application/pdf", MimeDetector.detectMimeType(trickle("%PDF-1.7\n%abc")));
        assertEquals("image/gif", MimeDetector.detectMimeType(trickle("GIF89a\1\0\1\0\0\0")));
        assertEquals("image/webp", MimeDetector.detectMimeType(trickle("RIFF\0\0\0\0WEBPVP8 ")));
        assertNull(MimeDetector.detectMimeType(trickle("%PDF-1.7")));
    }

    /** A stream that hands out at most three bytes a read, as network and archive streams may. */
    private static InputStream trickle(String data) {
        return new FilterInputStream(new ByteArrayInputStream(data.getBytes())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        };
    }

    private static int centre(ReaderActivity reader) {
        return TestHost.screenshot(reader).getPixel(360, 640);
    }

    /** One page of 200 x 300 points; notes the file of each document opened. */
    @Implements(PdfRenderer.class)
    public static class Renderer {
        static final List<String> opened = new ArrayList<>();
        @RealObject
        PdfRenderer real;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            opened.add(new File("/proc/self/fd/" + input.getFd()).getCanonicalPath());
        }

        @Implementation
        protected int getPageCount() {
            return 1;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return 200;
        }

        @Implementation
        protected int getHeight() {
            return 300;
        }

        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
            bitmap.eraseColor(PAGE_COLOR);
        }

        @Implementation
        protected void close() {
        }
    }
}
