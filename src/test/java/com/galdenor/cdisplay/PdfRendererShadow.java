package com.galdenor.cdisplay;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host stand-in for the platform's PDF engine, which Robolectric lacks: the renderer reads the
 * file behind the descriptor with Apache PDFBox, which gives the page count and each page's size
 * in points and renders a page into the app's bitmap at the bitmap's size. Only the members that
 * the app calls; like the platform's, closing the renderer closes its descriptor.
 */
@Implements(PdfRenderer.class)
public class PdfRendererShadow {
    @RealObject
    private PdfRenderer real;
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        this.document = Loader.loadPDF(Files.readAllBytes(Paths.get("/proc/self/fd/" + input.getFd())));
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    /** One page: its size in points (turned with the page's rotation) and its rendering. */
    @Implements(PdfRenderer.Page.class)
    public static class PageShadow {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = ((PdfRendererShadow) Shadow.extract(renderer)).document;
            this.index = index;
        }

        private float[] size() {
            PDPage page = document.getPage(index);
            PDRectangle box = page.getCropBox();
            return page.getRotation() % 180 == 0 ? new float[]{box.getWidth(), box.getHeight()}
                    : new float[]{box.getHeight(), box.getWidth()};
        }

        @Implementation
        protected int getWidth() {
            return Math.round(size()[0]);
        }

        @Implementation
        protected int getHeight() {
            return Math.round(size()[1]);
        }

        /** Draws the whole page over the bitmap's pixels, scaled to the bitmap (the app gives no clip or transform). */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) throws IOException {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            // PDFBox clears the page to the background colour first: a clear layer, then drawn over
            BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = layer.createGraphics();
            graphics.setBackground(new Color(0, true));
            float[] size = size();
            new PDFRenderer(document).renderPageToGraphics(index, graphics, w / size[0], h / size[1]);
            graphics.dispose();
            graphics = image.createGraphics();
            graphics.drawImage(layer, 0, 0, null);
            graphics.dispose();
            image.getRGB(0, 0, w, h, pixels, 0, w);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
        }
    }
}
