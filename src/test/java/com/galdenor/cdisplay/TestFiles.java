/*
 * Builds the sample comics the tests read, with every page a flat colour, so that a test can tell
 * pages apart by a single pixel. png encodes an uncompressed RGB image itself, using Deflater for
 * the pixel data and CRC32 for each chunk. cbz and imageFolder store those PNGs as page01.png,
 * page02.png and so on, and pdf draws the same kind of pages with PDFBox.
 */
package com.galdenor.cdisplay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/** Makes the comics the tests read: pages of one colour each, in a CBZ, an image folder or a PDF. */
public final class TestFiles {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private TestFiles() {
    }

    /** A w x h PNG filled with the colour 0xRRGGBB. */
    public static byte[] png(int w, int h, int rgb) throws IOException {
        // Each scanline starts with a filter-type byte, left at 0 (no filter), followed by three
        // bytes per pixel; for w = 40 a row is 121 bytes. Every row has the same colour, so one
        // array is written h times.
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(row);
        }
        // Deflater in its default mode writes the zlib stream that PNG's IDAT data requires;
        // finish() tells it the input is complete, so the loop ends once everything is flushed.
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            packed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // The 13-byte header holds width, height, bit depth 8 and colour type 2 (RGB); the
        // compression, filter and interlace bytes stay 0 from allocate.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Writes one chunk as a 4-byte big-endian length, the 4-letter type, the data, and a CRC-32
     * computed over the type and data but not the length.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        byte[] name = type.getBytes("US-ASCII");
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        // The cast to int keeps the CRC's low 32 bits, which are all of its value.
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A CBZ whose pages page01.png, page02.png … have the given colours, 40 x 60 each. */
    public static File cbz(File file, int... colors) throws IOException {
        // Creates missing parent folders, so a path such as Gamma/Inner 03.cbz works on fresh
        // storage.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < colors.length; i++) {
                // %02d numbers pages from 1 with two digits, so names sort in page order up to
                // page99.
                zip.putNextEntry(new ZipEntry(String.format("page%02d.png", i + 1)));
                zip.write(png(40, 60, colors[i]));
                zip.closeEntry();
            }
        }
        return file;
    }

    /** A folder of images page01.png, page02.png … with the given colours, 40 x 60 each. */
    public static File imageFolder(File folder, int... colors) throws IOException {
        folder.mkdirs();
        for (int i = 0; i < colors.length; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, String.format("page%02d.png", i + 1)))) {
                out.write(png(40, 60, colors[i]));
            }
        }
        return folder;
    }

    /** A PDF, made with PDFBox, whose pages of 200 x 280 points are filled with the given colours. */
    public static File pdf(File file, int... colors) throws IOException {
        // Unlike cbz, this creates no parent folders, so the file's folder must already exist.
        try (PDDocument document = new PDDocument()) {
            for (int color : colors) {
                PDPage page = new PDPage(new PDRectangle(200, 280));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // java.awt.Color(int) reads only the low 24 bits as RGB; the rectangle covers
                    // the whole 200 x 280 page.
                    content.setNonStrokingColor(new java.awt.Color(color));
                    content.addRect(0, 0, 200, 280);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }
}
