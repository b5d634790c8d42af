package com.galdenor.cdisplay.reader;

import static com.galdenor.cdisplay.reader.ReaderDriver.BLUE;
import static com.galdenor.cdisplay.reader.ReaderDriver.CYAN;
import static com.galdenor.cdisplay.reader.ReaderDriver.GREEN;
import static com.galdenor.cdisplay.reader.ReaderDriver.RED;
import static com.galdenor.cdisplay.reader.ReaderDriver.YELLOW;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.TestHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Turning pages by tap zones, keys and swipes, both reading directions, and across comics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderNavigationTest {

    @Test
    public void tapZonesKeysAndSwipesTurnPages() throws Exception {
        ReaderDriver reader = ReaderDriver.open(ReaderDriver.cbz(new File(TestHost.setUp(), "a.cbz"), RED, GREEN, BLUE));
        reader.tap(0.9f, 0.5f);
        reader.assertShows(GREEN);
        reader.tap(0.1f, 0.5f);
        reader.assertShows(RED);
        reader.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        reader.key(KeyEvent.KEYCODE_PAGE_DOWN);
        reader.assertShows(BLUE);
        reader.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("no page after the last", 2, reader.currentPage());
        reader.key(KeyEvent.KEYCODE_PAGE_UP);
        reader.assertShows(GREEN);
        reader.swipe(0.8f, 0.2f);
        reader.assertShows(BLUE);
        reader.swipe(0.2f, 0.8f);
        reader.assertShows(GREEN);
        // A drag that does not go far enough settles back on the page it started from.
        reader.swipe(0.6f, 0.5f);
        reader.assertShows(GREEN);
        // The centre zone slides the tools in instead of turning.
        reader.tap(0.5f, 0.5f);
        assertEquals(1, reader.currentPage());
        assertEquals(0, reader.activity.findViewById(R.id.tools_group_bottom).getTranslationY(), 0);
    }

    @Test
    public void rightToLeftReadingMirrorsTapZonesKeysAndSwipes() throws Exception {
        ReaderDriver reader = ReaderDriver.open(ReaderDriver.cbz(new File(TestHost.setUp(), "a.cbz"), RED, GREEN, BLUE));
        reader.tap(0.5f, 0.5f);
        reader.click(R.id.button_manga_vert);
        assertEquals(R.drawable.ic_input_horz_right, reader.iconOf(R.id.button_manga_vert));
        reader.tap(0.5f, 0.5f);
        reader.tap(0.1f, 0.5f);
        reader.assertShows(GREEN);
        reader.tap(0.9f, 0.5f);
        reader.assertShows(RED);
        reader.key(KeyEvent.KEYCODE_DPAD_LEFT);
        reader.assertShows(GREEN);
        reader.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        reader.assertShows(RED);
        reader.swipe(0.2f, 0.8f);
        reader.assertShows(GREEN);
        // The next page lies on the left: halfway through a forward drag it fills the left side.
        reader.press(0.1f, 0.5f);
        reader.moveTo(0.7f, 0.5f);
        assertEquals(Integer.toHexString(BLUE), Integer.toHexString(reader.colorAt(0.2f, 0.5f)));
        assertEquals(Integer.toHexString(GREEN), Integer.toHexString(reader.colorAt(0.8f, 0.5f)));
        reader.release();
        reader.assertShows(BLUE);
    }

    @Test
    public void goingPastTheEndsOpensTheNextAndPreviousComic() throws Exception {
        TestHost.setUp();
        File comics = new File(Environment.getExternalStorageDirectory(), "Comics");
        ReaderDriver.cbz(new File(comics, "Alpha 1.cbz"), RED, GREEN);
        ReaderDriver.cbz(new File(comics, "Alpha 2.cbz"), YELLOW, CYAN, BLUE);
        Uri first = Uri.parse("media://primary/Comics/Alpha%201.cbz");
        Uri second = Uri.parse("media://primary/Comics/Alpha%202.cbz");
        ReaderDriver reader = ReaderDriver.open(first, 0);
        reader.key(KeyEvent.KEYCODE_F2);
        reader.waitForComic(second);
        reader.assertShows(YELLOW);
        reader.key(KeyEvent.KEYCODE_F1);
        reader.waitForComic(first);
        reader.assertShows(RED);
        reader.key(KeyEvent.KEYCODE_PAGE_DOWN);
        // Dragging on past the last page shows the next comic's cover, and letting go opens it.
        reader.press(0.9f, 0.5f);
        reader.moveTo(0.3f, 0.5f);
        TestHost.waitFor(() -> reader.colorAt(0.95f, 0.5f) == YELLOW, 10000);
        reader.moveTo(0.1f, 0.5f);
        reader.release();
        reader.waitForComic(second);
        reader.assertShows(YELLOW);
        // Back over the first page to the previous comic, which opens where it was left.
        reader.swipe(0.1f, 0.9f);
        reader.waitForComic(first);
        reader.assertShows(GREEN);
    }
}
