package com.galdenor.cdisplay.imaging;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.content.CDisplayApp;
import app.data.CacheEntry;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The PDF path of the loader: a PDF book's pages through the platform's PdfRenderer (API 21+).
 * Only one page can be open at a time, so the calls are serialised.
 */
public final class PdfPageRenderer implements Closeable {

    private final PdfRenderer renderer;

    /** Takes over the descriptor, which must be seekable; it is closed with the renderer. */
    public PdfPageRenderer(ParcelFileDescriptor descriptor) throws IOException {
        try {
            renderer = new PdfRenderer(descriptor);
        } catch (IOException | RuntimeException e) {
            descriptor.close();
            throw e;
        }
    }

    /** Opens a file, media or content URI, as CacheInputStream does. */
    public static PdfPageRenderer open(Uri uri) throws IOException {
        ParcelFileDescriptor descriptor = CDisplayApp.openUriDescriptor(uri);
        if (descriptor == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return new PdfPageRenderer(descriptor);
    }

    public int getPageCount() {
        return renderer.getPageCount();
    }

    /**
     * One entry per page, in page order: url is the page number from 1, key and position the
     * page index, width and height the page size in points (1/72 inch).
     */
    public synchronized List<CacheEntry> listPages() {
        int count = renderer.getPageCount();
        List<CacheEntry> pages = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            CacheEntry entry = new CacheEntry();
            entry.url = Integer.toString(i + 1);
            entry.key = i;
            entry.position = i;
            try (PdfRenderer.Page page = renderer.openPage(i)) {
                entry.width = page.getWidth();
                entry.height = page.getHeight();
            }
            pages.add(entry);
        }
        return pages;
    }

    /**
     * Renders page index (from 0) into a new white ARGB_8888 bitmap of width x height; the page
     * is stretched to fill it, so callers keep the aspect of the page's points.
     */
    public synchronized Bitmap renderPage(int index, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        }
        return bitmap;
    }

    /** Renders page index at the given width, its height following the page's aspect. */
    public synchronized Bitmap renderPage(int index, int width) {
        int height;
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            height = Math.max(1, Math.round((float) width * page.getHeight() / page.getWidth()));
        }
        return renderPage(index, width, height);
    }

    @Override
    public synchronized void close() {
        // The renderer owns the descriptor and closes it.
        renderer.close();
    }
}
