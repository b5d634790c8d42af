package app.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.bitmap.RefCountedBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page strip of the continuous layouts and of two-page spreads. */
@RunWith(RobolectricTestRunner.class)
public class FrameTimelineTest {

    /**
     * Pages are scaled to the strip's common extent: the largest height in a horizontal strip,
     * the largest width in a vertical one. A half-size page is shown at twice the strip's zoom.
     */
    @Test
    public void frameZoomScalesEachPageToTheStripsCommonExtent() {
        for (boolean horizontal : new boolean[]{true, false}) {
            FrameTimeline strip = new FrameTimeline(horizontal, 2);
            strip.lock();
            strip.setFrameDimensions(0, 200, 280, 0);
            strip.setFrameDimensions(1, 100, 140, 1);
            strip.unlock();
            assertEquals(0.5f, strip.getFrameZoom(0, 0.5f), 1e-6f);
            assertEquals(1f, strip.getFrameZoom(1, 0.5f), 1e-6f);
        }
    }

    @Test
    public void recyclingAPageViewReleasesItsVerticalStripWithoutTurningIt() {
        RefCountedBitmap page = new RefCountedBitmap(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888));
        FrameTimeline strip = new FrameTimeline(false, 1);
        strip.setFrameFromSource(0, page, 0, 0);
        ZoomPageView view = new ZoomPageView(RuntimeEnvironment.getApplication());
        view.setTileSet(strip, true);
        assertTrue(view.isImageLoaded());
        view.recycle();
        assertFalse(strip.hasActiveFrames());
        assertFalse(strip.isFlipped());
        assertNull("the page's bitmap is freed", page.getBitmap());
    }
}
