/*
 * Opens PDF files in ReaderActivity and polls screenshots until the sampled centre pixel shows
 * each page's colour, and feeds MimeDetector streams that return only a few bytes per read. The
 * books are single-colour PDFs written by TestFiles.pdf, one colour per page.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galdenor.cdisplay.TestFiles;
import com.galdenor.cdisplay.TestHost;
import com.galdenor.cdisplay.reader.ReaderActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * PDF books: recognised by their content and rendered through the platform's PdfRenderer (on this
 * host, PdfRendererShadow), page after page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfDocumentTest {
    /**
     * Opaque ARGB colours, one per page, compared with the sampled pixel.
     */
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00;

    @Test
    public void pdfPagesShowInOrder() throws Exception {
        File book = TestFiles.pdf(new File(TestHost.setUp(), "book.pdf"), RED, BLUE);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup().get();
        TestHost.waitFor(() -> centre(reader) == RED, 10000);
        // a tap on the right edge turns to the next page
        View root = reader.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at 90% of the width and half the height make a tap near the
        // right edge.
        reader.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, root.getWidth() * 0.9f, root.getHeight() / 2f, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, root.getWidth() * 0.9f, root.getHeight() / 2f, 0));
        TestHost.waitFor(() -> {
            // Each poll advances the main looper by 50 ms so the page turn can progress between
            // screenshots.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return centre(reader) == BLUE;
        }, 10000);
    }

    @Test
    public void pdfWithoutItsExtensionOpensOnThePdfPath() throws Exception {
        File scan = TestFiles.pdf(new File(TestHost.setUp(), "scan.dat"), GREEN);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(scan))).setup().get();
        // The file is named scan.dat, so showing green proves the type came from the bytes and not
        // the extension.
        TestHost.waitFor(() -> centre(reader) == GREEN, 10000);
    }

    @Test
    public void signaturesAreReadAcrossShortReads() throws IOException {
        assertEquals("application/pdf", MimeDetector.detectMimeType(trickle("%PDF-1.7\n%abc")));
        assertEquals("image/gif", MimeDetector.detectMimeType(trickle("GIF89a\1\0\1\0\0\0")));
        assertEquals("image/webp", MimeDetector.detectMimeType(trickle("RIFF\0\0\0\0WEBPVP8 ")));
        // The eight-byte header alone yields null, while the same header followed by more bytes
        // yields application/pdf.
        assertNull(MimeDetector.detectMimeType(trickle("%PDF-1.7")));
    }

    /** A stream that hands out at most three bytes a read, as network and archive streams may. */
    private static InputStream trickle(String data) {
        return new FilterInputStream(new ByteArrayInputStream(data.getBytes())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each read at three bytes makes the detector loop to collect a signature;
                // the six bytes of GIF89a take two reads.
                return super.read(b, off, Math.min(len, 3));
            }
        };
    }

    private static int centre(ReaderActivity reader) {
        // Samples pixel (360, 640) of a fresh screenshot.
        return TestHost.screenshot(reader).getPixel(360, 640);
    }
}
