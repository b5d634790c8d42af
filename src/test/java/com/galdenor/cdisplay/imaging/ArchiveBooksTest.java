/*
 * Builds small comic archives in ZIP, 7z, tar and a hand-laid RAR 4 form, each holding three
 * solid-colour PNG pages stored out of order, and opens each in ReaderActivity through a view
 * intent. The first test waits for the reader's page list, checks the order of entry names, then
 * jumps to each page and polls the screen centre for the expected colour. The second test drives
 * ResourceCache directly on one ZIP entry and checks BufferedCacheStream's skips. Every builder
 * writes into the directory that setUp takes from TestHost, so setUp must run before any of them.
 */
package com.galdenor.cdisplay.imaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import app.data.BufferedCacheStream;
import app.data.CacheEntry;
import app.data.ResourceCache;

import com.galdenor.cdisplay.TestFiles;
import com.galdenor.cdisplay.TestHost;
import com.galdenor.cdisplay.reader.ReaderActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Comic archives of each format opened in the reader, as the app opens a file it is sent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArchiveBooksTest {
    /** Stored in this order; the reader must list them 1, 2, 10. */
    private static final String[] NAMES = {"pages/page10.png", "pages/page2.png", "pages/page1.png"};

    /**
     * Directory the archive builders write into; it is replaced before every test.
     */
    private File storage;

    @Before
    public void setUp() {
        storage = TestHost.setUp();
    }

    @Test
    public void eachFormatListsPagesInNaturalOrderAndShowsThem() throws Exception {
        // The colours of pages 1, 2 and 10 (pages may be decoded to RGB 565: full channels only).
        int[][] colors = {{0xff0000, 0x00ff00, 0x0000ff}, {0xffff00, 0x00ffff, 0xff00ff},
                {0x00ff00, 0x0000ff, 0xff0000}, {0x00ffff, 0xff00ff, 0xffff00}};
        // Builders write NAMES[i] with colors[2 - i], so page10 (i = 0) gets colors[2] and page1
        // (i = 2) gets colors[0]; colors[b][page] is thus the colour at natural position page.
        File[] books = {cbz(colors[0]), cb7(colors[1]), cbt(colors[2]), cbr(colors[3])};
        for (int b = 0; b < books.length; b++) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(books[b]));
            ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
            ReaderActivity reader = controller.get();
            // The page list fills in asynchronously, so this polls it with a limit of 10000.
            TestHost.waitFor(() -> reader.readerState.getPages() != null, 10000);
            List<String> names = new ArrayList<>();
            for (Object page : reader.readerState.getPages()) {
                // Each page is a CacheEntry whose url is the entry's path inside the archive.
                names.add(((CacheEntry) page).url);
            }
            // The file name is the failure message, so a mismatch names the format; an exact
            // three-item list also means the zip's directory entry and ComicInfo.xml are not
            // counted as pages.
            assertEquals(books[b].getName(), List.of("pages/page1.png", "pages/page2.png", "pages/page10.png"), names);
            for (int page = 0; page < 3; page++) {
                reader.jumpToPage(page);
                // getPixel includes alpha, so full opacity is added: 0x00ff00 becomes 0xff00ff00.
                int want = 0xff000000 | colors[b][page];
                // Rendering is asynchronous too, so the centre pixel is polled rather than read
                // once.
                TestHost.waitFor(() -> centre(reader) == want, 10000);
            }
            // Leaving the reader closes the book.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void streamsKeepTheirPositionByteForByte() throws IOException {
        // An entry of 0x00 bytes (with a 0x01 every hundred) read a byte at a time past the
        // 1024-byte head, then rewound: every byte counts, so the entry starts over.
        byte[] data = new byte[2000];
        for (int i = 0; i < data.length; i += 100) {
            data[i] = 1;
        }
        File file = new File(storage, "zeros.cbz");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("zeros.png"));
            out.write(data);
            out.closeEntry();
        }
        ResourceCache archive = new ResourceCache();
        archive.entries = new ArrayList<>();
        // The test expects 1 here for this one-entry archive; the 1024-byte array is the head the
        // existing comment refers to.
        assertEquals(1, archive.openUri(Uri.fromFile(file), new byte[1024]));
        CacheEntry entry = archive.entries.get(0);
        assertTrue(archive.openCache(entry.key, entry.url, false, null));
        // 1500 single-byte reads run past the 1024-byte head; the 0x01 every hundred bytes turns
        // any slipped offset into a mismatch.
        for (int i = 0; i < 1500; i++) {
            assertEquals(data[i], archive.read());
        }
        // After the rewind, 512-byte reads until -1 must give back all 2000 bytes from the start.
        archive.reset();
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = archive.read(buffer, 0, buffer.length)) >= 0; ) {
            again.write(buffer, 0, n);
        }
        assertArrayEquals(data, again.toByteArray());
        archive.close();
        archive.releaseNative();

        // The network stream's buffer: a skip inside the loaded bytes, then one past them.
        byte[] bytes = new byte[1000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        // Source bytes are i cast to byte, so each value wraps at 256; the buffer holds 100 bytes.
        BufferedCacheStream stream = new BufferedCacheStream(new ByteArrayInputStream(bytes), 100);
        assertEquals(0, stream.read());
        // Byte 0 has been read, so this skip moves from 1 to 51, still inside the first 100 loaded
        // bytes.
        assertEquals(50, stream.skip(50));
        assertEquals(51, stream.read());
        // From position 52 this skip reaches 352, past the loaded bytes; the byte there is 352 &
        // 0xff, that is 96.
        assertEquals(300, stream.skip(300));
        assertEquals(352 & 0xff, stream.read());
    }

    /** The reader's screen, 720 x 1280: the colour at its centre. */
    private static int centre(ReaderActivity reader) {
        // 360, 640 is the centre of a 720 x 1280 screen.
        return TestHost.screenshot(reader).getPixel(360, 640);
    }

    private File cbz(int... colors) throws IOException {
        File file = new File(storage, "zip.cbz");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // The directory entry and ComicInfo.xml come first and are not images.
            out.putNextEntry(new ZipEntry("pages/"));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("ComicInfo.xml"));
            out.write("<ComicInfo/>".getBytes());
            out.closeEntry();
            for (int i = 0; i < NAMES.length; i++) {
                out.putNextEntry(new ZipEntry(NAMES[i]));
                out.write(TestFiles.png(40, 60, colors[2 - i]));
                out.closeEntry();
            }
        }
        return file;
    }

    private File cb7(int... colors) throws IOException {
        File file = new File(storage, "seven.cb7");
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            for (int i = 0; i < NAMES.length; i++) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(NAMES[i]);
                out.putArchiveEntry(entry);
                out.write(TestFiles.png(40, 60, colors[2 - i]));
                out.closeArchiveEntry();
            }
        }
        return file;
    }

    private File cbt(int... colors) throws IOException {
        File file = new File(storage, "tape.cbt");
        // Page sizes are set before putArchiveEntry because each tar header records the data
        // length ahead of the data.
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < NAMES.length; i++) {
                byte[] data = TestFiles.png(40, 60, colors[2 - i]);
                TarArchiveEntry entry = new TarArchiveEntry(NAMES[i]);
                entry.setSize(data.length);
                out.putArchiveEntry(entry);
                out.write(data);
                out.closeArchiveEntry();
            }
        }
        return file;
    }

    /** A RAR 4 archive with stored (uncompressed) files, headers as the format lays them out. */
    private File cbr(int... colors) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The seven-byte RAR 4 marker block.
        out.write(new byte[]{'R', 'a', 'r', '!', 0x1a, 0x07, 0x00});
        ByteArrayOutputStream main = new ByteArrayOutputStream();
        main.write(0x73);
        le(main, 0, 2);
        // Main header size 13 is CRC 2 + type 1 + flags 2 + size 2 + six zero reserved bytes.
        le(main, 13, 2);
        le(main, 0, 6);
        rarHeader(out, main.toByteArray());
        for (int i = 0; i < NAMES.length; i++) {
            byte[] data = TestFiles.png(40, 60, colors[2 - i]);
            // Names are stored with backslash separators; the first test still expects the reader
            // to list them with slashes.
            byte[] name = NAMES[i].replace('/', '\\').getBytes();
            CRC32 crc = new CRC32();
            crc.update(data);
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            head.write(0x74);
            le(head, 0x8000, 2);
            // Fixed part of the file header is 32 bytes (2+1+2+2+4+4+1+4+4+1+1+2+4), then the
            // name.
            le(head, 32 + name.length, 2);
            // Packed and unpacked sizes are equal because the data is stored, not compressed.
            le(head, data.length, 4);
            le(head, data.length, 4);
            head.write(2);
            // CRC32 of the page data, which the reader can check after extracting the page.
            le(head, crc.getValue(), 4);
            le(head, 0x5a000000L, 4);
            head.write(20);
            head.write(0x30);
            le(head, name.length, 2);
            le(head, 0x20, 4);
            head.write(name);
            rarHeader(out, head.toByteArray());
            // The page bytes follow their header directly, as the packed size says.
            out.write(data);
        }
        ByteArrayOutputStream end = new ByteArrayOutputStream();
        end.write(0x7b);
        le(end, 0x4000, 2);
        // End block size 7: CRC 2 + type 1 + flags 2 + size 2.
        le(end, 7, 2);
        rarHeader(out, end.toByteArray());
        File file = new File(storage, "rar.cbr");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            out.writeTo(stream);
        }
        return file;
    }

    /** A header: CRC16 (low half of CRC32) of the bytes from the type on, then those bytes. */
    private static void rarHeader(ByteArrayOutputStream out, byte[] fromType) {
        CRC32 crc = new CRC32();
        crc.update(fromType);
        // Only the low 16 bits of the CRC32 are kept, written low byte first.
        le(out, crc.getValue() & 0xffff, 2);
        out.write(fromType, 0, fromType.length);
    }

    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Little-endian: the low byte goes first, and write keeps only its low eight bits, so
            // le(out, 13, 2) writes 0x0D then 0x00.
            out.write((int) (value >> (8 * i)));
        }
    }
}
