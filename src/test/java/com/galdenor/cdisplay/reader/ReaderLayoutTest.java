/*
 * Opens a five-page comic through ReaderDriver and checks each page layout by the colours drawn in
 * the window, the "page / count" label and the icons on the tool buttons. The first test cycles
 * the two-page button through the cover, double and single layouts. The second opens the layout,
 * resize and input submenus by long press and picks options from them. A tap in the centre zone
 * shows or hides the tools, so each test taps before clicking a tool button and taps again before
 * looking at the page.
 */
package com.galdenor.cdisplay.reader;

import static com.galdenor.cdisplay.reader.ReaderDriver.BLUE;
import static com.galdenor.cdisplay.reader.ReaderDriver.CYAN;
import static com.galdenor.cdisplay.reader.ReaderDriver.GREEN;
import static com.galdenor.cdisplay.reader.ReaderDriver.RED;
import static com.galdenor.cdisplay.reader.ReaderDriver.YELLOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.TestHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Page layouts: single, double, double with cover, continuous strips, and the tool submenus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderLayoutTest {

    @Test
    public void twoPagesButtonCyclesCoverDoubleAndSingleShowingTheChosenLayout() throws Exception {
        // Five 200 x 280 pages coloured red, green, blue, yellow and cyan, in a comic placed in
        // the directory TestHost.setUp returns.
        ReaderDriver reader = ReaderDriver.open(ReaderDriver.cbz(new File(TestHost.setUp(), "a.cbz"),
                RED, GREEN, BLUE, YELLOW, CYAN));
        TextView info = reader.activity.findViewById(R.id.page_info);
        reader.tap(0.5f, 0.5f);
        reader.click(R.id.button_2pages_vert);
        // From single pages the first press gives pages with a cover: page 1 stands alone, so the
        // label reads "1 / 5".
        assertEquals(R.drawable.ic_double_page_cover_left, reader.iconOf(R.id.button_2pages_vert));
        assertEquals("1 / 5", info.getText().toString());
        reader.tap(0.5f, 0.5f);
        // Hides the tools, then taps the right zone to move forward one step, from the cover to
        // the spread 2-3.
        reader.tap(0.9f, 0.5f);
        // The spread 2-3 is fitted to its height, so its left page shows; fitted whole, both do.
        reader.assertShows(GREEN);
        reader.tap(0.5f, 0.5f);
        assertEquals("2-3 / 5", info.getText().toString());
        // Clicks through the resize modes until the button shows the overscan icon, whatever mode
        // the test starts in.
        while (reader.iconOf(R.id.button_resize_vert) != R.drawable.ic_settings_overscan) {
            reader.click(R.id.button_resize_vert);
        }
        // Two 200-wide pages fitted whole side by side on the 320-wide window: x = 0.25 falls on
        // the left page (green) and x = 0.75 on the right page (blue).
        assertEquals(Integer.toHexString(GREEN), Integer.toHexString(reader.colorAt(0.25f, 0.5f)));
        assertEquals(Integer.toHexString(BLUE), Integer.toHexString(reader.colorAt(0.75f, 0.5f)));
        reader.click(R.id.button_2pages_vert);
        assertEquals(R.drawable.ic_double_page, reader.iconOf(R.id.button_2pages_vert));
        // The page shown stays in view: page 2 now pairs with page 1.
        assertEquals("1-2 / 5", info.getText().toString());
        reader.click(R.id.button_2pages_vert);
        assertEquals(R.drawable.ic_single_page, reader.iconOf(R.id.button_2pages_vert));
        // Single pages keep page 2, the page that was in view.
        assertEquals("2 / 5", info.getText().toString());
        reader.tap(0.5f, 0.5f);
        reader.assertShows(GREEN);
    }

    @Test
    public void submenusOpenByLongPressOnTheirButtons() throws Exception {
        ReaderDriver reader = ReaderDriver.open(ReaderDriver.cbz(new File(TestHost.setUp(), "a.cbz"),
                RED, GREEN, BLUE, YELLOW, CYAN));
        View submenu = reader.activity.findViewById(R.id.toolbar_submenu);
        reader.tap(0.5f, 0.5f);
        // The tools are showing, but the submenu is hidden or slid out of the window until a long
        // press opens it.
        assertFalse(onScreen(submenu));
        // Layout: continuous horizontal, then vertical, then back to single pages.
        reader.longClick(R.id.button_2pages_vert);
        assertTrue(onScreen(submenu));
        // While its submenu is open, the layout button shows a chevron in place of its layout
        // icon.
        assertEquals(R.drawable.ic_chevron_menu, reader.iconOf(R.id.button_2pages_vert));
        reader.click(R.id.button_sub_4);
        // One group for all five pages means the continuous strip holds the whole comic.
        assertEquals(1, reader.activity.readerState.getGroupCount());
        reader.tap(0.5f, 0.5f);
        reader.assertShows(RED);
        // The End key jumps to the last page, cyan.
        reader.key(KeyEvent.KEYCODE_MOVE_END);
        reader.assertShows(CYAN);
        // Hiding the tools closes the submenu.
        reader.tap(0.5f, 0.5f);
        assertFalse(onScreen(submenu));
        reader.longClick(R.id.button_2pages_vert);
        reader.click(R.id.button_sub_5);
        reader.tap(0.5f, 0.5f);
        reader.assertShows(CYAN);
        reader.key(KeyEvent.KEYCODE_MOVE_HOME);
        // Pages 448 px high, one under the other.
        assertEquals(Integer.toHexString(RED), Integer.toHexString(reader.colorAt(0.5f, 0.9f)));
        // At 1.6 times scale a page is 448 px high. On the 470 px window, y = 0.9 × 469 ≈ 422 is
        // still on page 1, which is red, and y = 0.99 × 469 ≈ 464 is past 448, on page 2, which is
        // green.
        assertEquals(Integer.toHexString(GREEN), Integer.toHexString(reader.colorAt(0.5f, 0.99f)));
        reader.tap(0.5f, 0.5f);
        reader.longClick(R.id.button_2pages_vert);
        reader.click(R.id.button_sub_1);
        // Back to single pages: one group per page.
        assertEquals(5, reader.activity.readerState.getGroupCount());
        // A second long press on the same button closes the submenu, and the button shows the
        // single-page icon again.
        reader.longClick(R.id.button_2pages_vert);
        assertFalse(onScreen(submenu));
        assertEquals(R.drawable.ic_single_page, reader.iconOf(R.id.button_2pages_vert));
        // Resize: fit to the width of two views, then back to one.
        reader.longClick(R.id.button_resize_vert);
        assertTrue(onScreen(submenu));
        reader.click(R.id.frame_resize_1);
        reader.click(R.id.button_sub_3);
        assertEquals("2", ((TextView) reader.activity.findViewById(R.id.text_resize_1)).getText().toString());
        // Fitting twice the window width to a 200 px page gives 2 × 320 / 200 = 3.2, and one width
        // gives 1.6.
        assertEquals(2 * 320f / 200, reader.page().imageView.getScale(), 0.01f);
        reader.click(R.id.button_sub_4);
        assertEquals(320f / 200, reader.page().imageView.getScale(), 0.01f);
        // Input: vertical, right to left.
        reader.longClick(R.id.button_manga_vert);
        reader.click(R.id.button_sub_4);
        reader.longClick(R.id.button_manga_vert);
        assertFalse(onScreen(submenu));
        assertEquals(R.drawable.ic_input_vert_left, reader.iconOf(R.id.button_manga_vert));
        assertTrue(reader.activity.readerState.rightToLeft);
    }

    /**
     * Shown and overlapping the window horizontally. A submenu that is still shown but slid
     * sideways out of the window counts as off screen.
     */
    private static boolean onScreen(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        return view.isShown() && xy[0] + view.getWidth() > 0 && xy[0] < view.getRootView().getWidth();
    }
}
