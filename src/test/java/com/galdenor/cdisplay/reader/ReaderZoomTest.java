/*
 * Checks how a Robolectric-run reader opened on a small cbz built by ReaderDriver scales its page.
 * It covers pinch, double tap, zoom keys and the mouse wheel, then the four fit modes cycled by
 * the resize button. Each step drives ReaderDriver and reads the scale and centre back from the
 * page's ZoomPageView. Later expectations are built on the fit scale read at the start, so the
 * steps must run in order.
 */
package com.galdenor.cdisplay.reader;

import static com.galdenor.cdisplay.reader.ReaderDriver.BLUE;
import static com.galdenor.cdisplay.reader.ReaderDriver.GREEN;
import static com.galdenor.cdisplay.reader.ReaderDriver.RED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.TestHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.frame.ZoomPageView;

/** Zooming by fingers, keys and wheel, and the fit modes of the resize button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderZoomTest {

    @Test
    public void pinchDoubleTapKeysAndWheelZoom() throws Exception {
        ReaderDriver reader = ReaderDriver.open(ReaderDriver.cbz(new File(TestHost.setUp(), "a.cbz"), RED, GREEN, BLUE));
        ZoomPageView view = reader.page().imageView;
        // The fit scale everything below is measured against; the assert makes it 320/200 = 1.6.
        float fit = view.getScale();
        assertEquals(320f / 200, fit, 0.01f);
        // A pinch of 2 doubles the scale: 1.6 becomes about 3.2.
        reader.pinch(2);
        assertEquals(2 * fit, view.getScale(), 0.05f);
        reader.doubleTap(0.5f, 0.5f);
        assertEquals("double tap returns to the fit", fit, view.getScale(), 0.01f);
        reader.doubleTap(0.5f, 0.5f);
        assertTrue(view.getScale() > fit * 1.5f);
        // The third double tap returns to the fit, so the key steps below start again from 1.6.
        reader.doubleTap(0.5f, 0.5f);
        reader.key(KeyEvent.KEYCODE_NUMPAD_ADD);
        // Each zoom key step is a factor of 1.2: 1.6 becomes 1.92, and the subtract key brings it
        // back to 1.6.
        assertEquals(fit * 1.2f, view.getScale(), 0.01f);
        reader.key(KeyEvent.KEYCODE_NUMPAD_SUBTRACT);
        assertEquals(fit, view.getScale(), 0.01f);
        // The wheel zooms around the point under the cursor, out as well as in.
        reader.wheel(0.1f, 0.1f, 1);
        // Two wheel steps compound: 1.2 × 1.2 = 1.44, so 1.6 becomes 2.304.
        reader.wheel(0.1f, 0.1f, 1);
        assertEquals(fit * 1.44f, view.getScale(), 0.01f);
        float x = view.getCenterX(), y = view.getCenterY();
        // Zooming in around a cursor near the top left keeps the view centre on that side of the
        // page.
        assertTrue(x < 100 && y < 140);
        // One step out, with the cursor near the bottom right: 1.44 / 1.2 leaves 1.2 × fit.
        reader.wheel(0.9f, 0.9f, -1);
        assertEquals(fit * 1.2f, view.getScale(), 0.01f);
        assertTrue("zoom-out moves toward the cursor", view.getCenterX() > x + 5 && view.getCenterY() > y + 5);
        // F3 (or the middle button) turns wheel zoom off: the wheel then turns pages.
        reader.key(KeyEvent.KEYCODE_F3);
        reader.wheel(0.5f, 0.5f, -1);
        // Page indexes start at 0, so 1 is the second page, the GREEN one.
        assertEquals(1, reader.currentPage());
        reader.assertShows(GREEN);
    }

    @Test
    public void resizeButtonCyclesFitModesNoneWidthHeightAuto() throws Exception {
        // 400 x 600 pages on a 320 x 470 screen: width fit 0.8, height fit 0.783.
        ReaderDriver reader = ReaderDriver.open(ReaderDriver.cbzSized(new File(TestHost.setUp(), "big.cbz"), 400, 600, RED, GREEN));
        ZoomPageView view = reader.page().imageView;
        // The default width fit is 320/400 = 0.8.
        assertEquals("width fit by default", 0.8f, view.getScale(), 0.01f);
        reader.tap(0.5f, 0.5f);
        reader.click(R.id.button_resize_vert);
        // From width, the first click gives height: 470/600 ≈ 0.783.
        assertEquals(470f / 600, view.getScale(), 0.01f);
        assertEquals(R.drawable.ic_settings_overscan_height, reader.iconOf(R.id.button_resize_vert));
        reader.click(R.id.button_resize_vert);
        // Auto takes the smaller of the width and height fits, here min(0.8, 0.783) = 0.783.
        assertEquals("auto fits the whole page", 470f / 600, view.getScale(), 0.01f);
        assertEquals(R.drawable.ic_settings_overscan, reader.iconOf(R.id.button_resize_vert));
        reader.click(R.id.button_resize_vert);
        assertEquals("none shows the page 1:1", 1f, view.getScale(), 0.01f);
        assertEquals(R.drawable.ic_settings_overscan_none, reader.iconOf(R.id.button_resize_vert));
        reader.click(R.id.button_resize_vert);
        // After none, the cycle wraps back to width, 0.8.
        assertEquals(0.8f, view.getScale(), 0.01f);
        // The fit holds for the next page too.
        reader.click(R.id.button_resize_vert);
        reader.tap(0.5f, 0.5f);
        reader.key(KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals(1, reader.currentPage());
        // The page turned to is built with the height fit chosen just before, not the default
        // width fit.
        assertEquals(470f / 600, reader.page().imageView.getScale(), 0.01f);
    }
}
