/*
 * Builds animated WebP files byte by byte in the RIFF container layout: a VP8X header, an ANIM
 * chunk, optional extra chunks and ANMF frames whose image data is cut from lossless WebP files
 * the platform encodes. One test packs such a file into a cbz and waits for the reader to show
 * both frames composited; the other feeds WebpFrameExtractor a stream with short reads and skips
 * and checks that each frame arrives in order with its duration and blend flag. chunk, le and
 * readLe do the little-endian and padding work the builders share.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.galdenor.cdisplay.TestHost;
import com.galdenor.cdisplay.reader.ReaderActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Animated WebP pages: split into frames and composited as the reader shows them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebpFramesTest {

    @Test
    public void animatedPageShowsItsFramesComposited() throws Exception {
        File storage = TestHost.setUp();
        // Frame 0 paints the 40 x 60 canvas red, frame 1 paints its right half green.
        byte[] webp = animated(new byte[0], frame(0, 0, 40, 60, 0xffff0000), frame(20, 0, 20, 60, 0xff00ff00));
        File book = new File(storage, "anim.cbz");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(book))) {
            out.putNextEntry(new ZipEntry("page1.webp"));
            out.write(webp);
            out.closeEntry();
        }
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup().get();
        TestHost.waitFor(() -> {
            Bitmap shot = TestHost.screenshot(reader);
            int[] page = bounds(shot);
            // Both sides are sampled two pixels inside the page's non-black bounds on row 640: red
            // on the left and green on the right, which needs frame 1 drawn over frame 0 rather
            // than replacing it.
            return page != null && shot.getPixel(page[0] + 2, 640) == 0xffff0000 && shot.getPixel(page[1] - 2, 640) == 0xff00ff00;
        }, 10000);
    }

    @Test
    public void oddChunksAndShortReadsKeepEveryFrame() throws IOException {
        // A 5-byte EXIF chunk carries a padding byte; the stream hands out 5 bytes a read and
        // skips one byte at a time.
        byte[] webp = animated(chunk("EXIF", new byte[5]), frame(0, 0, 40, 60, 0xffff0000), frame(20, 0, 20, 60, 0xff00ff00));
        InputStream stream = new FilterInputStream(new ByteArrayInputStream(webp)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 5));
            }

            @Override
            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 1));
            }
        };
        List<Integer> colors = new ArrayList<>();
        // decodeFrames must return true and call back once per frame, numbered from 0, with frame
        // bytes that BitmapFactory can decode.
        assertTrue(WebpFrameExtractor.decodeFrames(stream, (frame, number, duration, background, alpha, dispose, noBlend) -> {
            assertEquals(colors.size(), number);
            assertEquals(100, duration);
            assertTrue(noBlend);
            Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
            // Column 39 lies in the canvas's right half, red after frame 0 and green once frame 1
            // covers it; reading it from frame 1 needs a bitmap at least 40 wide, wider than that
            // frame's own 20 pixels.
            colors.add(bitmap.getPixel(39, 30));
        }));
        assertEquals(List.of(0xffff0000, 0xff00ff00), colors);
    }


    /** First and last non-black column of the middle row, or null. */
    private static int[] bounds(Bitmap shot) {
        int first = -1;
        int last = -1;
        for (int x = 0; x < shot.getWidth(); x++) {
            // Only exactly opaque black counts as empty; any other colour widens the bounds.
            if (shot.getPixel(x, 640) != 0xff000000) {
                if (first < 0) {
                    first = x;
                }
                last = x;
            }
        }
        return first < 0 ? null : new int[]{first, last};
    }

    /** An ANMF chunk: position, size, 100 ms, no blending, then a lossless image of one colour. */
    static byte[] frame(int x, int y, int w, int h, int argb) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(argb);
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, encoded);
        byte[] file = encoded.toByteArray();
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // ANMF stores the frame offset halved and the width and height minus one, three
        // little-endian bytes each; frame(20, 0, 20, 60, ...) writes 10, 0, 19 and 59.
        le(payload, x / 2, 3);
        le(payload, y / 2, 3);
        le(payload, w - 1, 3);
        le(payload, h - 1, 3);
        le(payload, 100, 3);
        payload.write(2);
        // the image chunks of the encoded file (VP8L, or ALPH and VP8)
        for (int pos = 12; pos + 8 <= file.length; ) {
            int size = (int) readLe(file, pos + 4);
            // Odd sizes take one pad byte: a 5-byte payload spans 8 + 6 = 14 bytes.
            int padded = size + (size & 1);
            if (new String(file, pos, 4).matches("ALPH|VP8 |VP8L")) {
                payload.write(file, pos, 8 + padded);
            }
            pos += 8 + padded;
        }
        return chunk("ANMF", payload.toByteArray());
    }

    /** RIFF/WEBP: VP8X (animation, 40 x 60), ANIM (black background), extra chunks, frames. */
    static byte[] animated(byte[] extra, byte[]... frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write('W');
        body.write('E');
        body.write('B');
        body.write('P');
        ByteArrayOutputStream vp8x = new ByteArrayOutputStream();
        // VP8X payload: four flag bytes, then canvas width and height minus one in three bytes
        // each, 39 and 59 for 40 x 60.
        le(vp8x, 0x12, 4);
        le(vp8x, 39, 3);
        le(vp8x, 59, 3);
        write(body, chunk("VP8X", vp8x.toByteArray()));
        // ANIM holds the background colour in four bytes and a two-byte loop count; only the
        // fourth byte is 0xff.
        write(body, chunk("ANIM", new byte[]{0, 0, 0, (byte) 0xff, 0, 0}));
        write(body, extra);
        for (byte[] frame : frames) {
            write(body, frame);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        write(file, "RIFF".getBytes());
        // The RIFF size counts everything after it: "WEBP" and every chunk.
        le(file, body.size(), 4);
        write(file, body.toByteArray());
        return file.toByteArray();
    }

    /**
     * Writes the tag, the unpadded payload length in four little-endian bytes, the payload and,
     * for an odd length, one zero pad byte, so every chunk ends on an even offset.
     */
    static byte[] chunk(String tag, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, tag.getBytes());
        le(out, payload.length, 4);
        write(out, payload);
        if ((payload.length & 1) != 0) {
            out.write(0);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[] data) {
        out.write(data, 0, data.length);
    }

    /**
     * Writes the lowest byte first; le(out, 0x1234, 3) writes 0x34, 0x12, 0x00, and bits above the
     * given count are dropped.
     */
    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)));
        }
    }

    /**
     * Reads four little-endian bytes as an unsigned value; the top byte is widened to long before
     * its shift, so a byte of 0x80 or more cannot make the result negative.
     */
    private static long readLe(byte[] data, int pos) {
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (long) (data[pos + 3] & 0xff) << 24;
    }
}
