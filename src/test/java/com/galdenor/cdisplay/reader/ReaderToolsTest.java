/*
 * Builds comics in the test, drives the reader's tools through ReaderDriver and checks the results
 * in pixels taken from the drawn window. The tests cover the thumbnail strip, the page slider, the
 * table of contents, bookmarks toggled by long press on thumbnails in single and two-page layouts,
 * and the menu options for crop, rotation lock, page border and colour correction. showStrip
 * brings the tools in and waits until every thumbnail is laid out. longPress holds a finger on one
 * thumbnail. bookmarkMarks counts pixels of the bookmark colour in the slider's rows. colorIn
 * samples a thumbnail. pageWithMargins draws the page that the crop test uses.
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
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.TestHost;
import com.galdenor.cdisplay.settings.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The tools: thumbnail strip, page slider, bookmarks, and the menu's page options. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderToolsTest {
    /**
     * The colour of the block inside the white margins. Crop, border and colour checks tell it
     * apart from white.
     */
    private static final int BROWN = 0x804020;

    @Test
    public void thumbnailStripAndSliderJumpToPages() throws Exception {
        ReaderDriver reader = ReaderDriver.open(ReaderDriver.cbz(new File(TestHost.setUp(), "a.cbz"),
                RED, GREEN, BLUE, YELLOW, CYAN));
        RecyclerView strip = showStrip(reader);
        // Only the first four thumbnails are checked, the ones the test expects to be laid out in
        // the strip.
        int[] colors = {RED, GREEN, BLUE, YELLOW};
        Bitmap screen = reader.screen();
        for (int i = 0; i < colors.length; i++) {
            // colorIn samples the centre column of each thumbnail at fy of half its height, so 0.5
            // reads a quarter of the way down.
            assertEquals(Integer.toHexString(colors[i]), Integer.toHexString(colorIn(screen, strip.getChildAt(i), 0.5f)));
        }
        // Thumbnail at position 2 is the third page, blue; picking it also hides the tools.
        strip.getChildAt(2).performClick();
        reader.settle();
        reader.assertShows(BLUE);
        assertTrue("the tools slide away", ((View) strip.getParent()).getTranslationY() > 0);
        reader.tap(0.5f, 0.5f);
        Slider slider = reader.activity.findViewById(R.id.page_seek);
        // After jumping to the third page (index 2) the slider reads 3. The labels show the value
        // unchanged.
        assertEquals(3, slider.getValue(), 0);
        assertEquals("4", reader.activity.getFormattedValue(4));
        slider.setValue(5);
        // The test calls the stop-tracking callback itself to finish the drag, as lifting a finger
        // would, and the reader then goes to page 5, cyan.
        reader.activity.onStopTrackingTouch(slider);
        reader.settle();
        reader.tap(0.5f, 0.5f);
        reader.assertShows(CYAN);
        // The table of contents lists the pages by their names in the archive.
        reader.chooseFromMenu(R.string.table_of_contents);
        AlertDialog contents = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("page02.png", contents.getListView().getAdapter().getItem(1));
        // Item 1 is page02.png, so clicking it shows the second page, green.
        contents.getListView().performItemClick(null, 1, 1);
        reader.settle();
        reader.assertShows(GREEN);
    }

    @Test
    public void longPressOnAThumbnailTogglesTheBookmarkOfThePageUnderTheFinger() throws Exception {
        ReaderDriver reader = ReaderDriver.open(ReaderDriver.cbz(new File(TestHost.setUp(), "a.cbz"),
                RED, GREEN, BLUE, YELLOW, CYAN));
        RecyclerView strip = showStrip(reader);
        // Fourth thumbnail, pressed in its middle, bookmarks page 4. The strip is fetched again
        // after each press because showStrip may have to bring the tools back in.
        longPress(reader, strip.getChildAt(3), 0.5f);
        strip = showStrip(reader);
        assertEquals(View.VISIBLE, strip.getChildAt(3).findViewById(R.id.bookmark_left).getVisibility());
        assertTrue("the slider marks it", bookmarkMarks(reader) > 0);
        longPress(reader, strip.getChildAt(3), 0.5f);
        strip = showStrip(reader);
        assertEquals(View.GONE, strip.getChildAt(3).findViewById(R.id.bookmark_left).getVisibility());
        assertEquals(0, bookmarkMarks(reader));
        // Two pages with a cover: the right half of the spread 2-3 marks page 3.
        reader.click(R.id.button_2pages_vert);
        strip = showStrip(reader);
        // In the cover layout item 1 is the spread 2-3. Pressing at 0.8 of its width lands on the
        // right page, so the right mark shows and the left does not.
        longPress(reader, strip.getChildAt(1), 0.8f);
        strip = showStrip(reader);
        assertEquals(View.GONE, strip.getChildAt(1).findViewById(R.id.bookmark_left).getVisibility());
        assertEquals(View.VISIBLE, strip.getChildAt(1).findViewById(R.id.bookmark_right).getVisibility());
        reader.click(R.id.button_2pages_vert);
        strip = showStrip(reader);
        assertEquals("the double layout pairs 3 with 4", View.VISIBLE,
                strip.getChildAt(1).findViewById(R.id.bookmark_left).getVisibility());
    }

    @Test
    public void menuCropsMarginsLocksRotationDrawsBordersAndCorrectsColours() throws Exception {
        // Two identical pages, named page0.png and page1.png.
        File comic = new File(TestHost.setUp(), "margins.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(comic))) {
            for (int i = 0; i < 2; i++) {
                zip.putNextEntry(new ZipEntry("page" + i + ".png"));
                zip.write(pageWithMargins());
                zip.closeEntry();
            }
        }
        ReaderDriver reader = ReaderDriver.open(comic);
        // Fitted to the 320 px width at 1.6 times scale, the 40 px margin becomes 64 px. x = 0.05
        // × 319 ≈ 16 px lies in the white margin.
        assertEquals(Integer.toHexString(Color.WHITE & 0xffffff), Integer.toHexString(reader.colorAt(0.05f, 0.5f)));
        reader.tap(0.5f, 0.5f);
        reader.chooseFromMenu(R.string.menu_crop);
        reader.waitForPage();
        // With the white margins cropped away, the brown block fills the width, so the same point
        // is brown.
        assertEquals(Integer.toHexString(BROWN), Integer.toHexString(reader.colorAt(0.05f, 0.5f)));
        assertTrue(reader.activity.readerState.fitToWidth);
        reader.chooseFromMenu(R.string.menu_lock_rotation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.activity.getRequestedOrientation());
        // Locking the rotation sets the activity's orientation to portrait and also stores it in
        // AppSettings.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, AppSettings.getRotation(reader.activity));
        reader.chooseFromMenu(R.string.menu_unlock_rotation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, reader.activity.getRequestedOrientation());
        reader.chooseFromMenu(R.string.menu_page_border_on);
        // With the border on, the leftmost column is no longer brown; turning it off restores
        // brown there.
        assertTrue("a dark line on the page's edge", reader.colorAt(0, 0.5f) != BROWN);
        assertTrue(AppSettings.isDrawPageBorder(reader.activity));
        reader.chooseFromMenu(R.string.menu_page_border_off);
        assertEquals(Integer.toHexString(BROWN), Integer.toHexString(reader.colorAt(0, 0.5f)));
        // Colour correction on, with the red gamma halved in its dialog.
        reader.click(R.id.button_white_balance_vert);
        assertEquals(R.drawable.ic_palette_color, reader.iconOf(R.id.button_white_balance_vert));
        reader.chooseFromMenu(R.string.color_dialog_title);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<CheckBox> boxes = ReaderDriver.views(dialog.getWindow().getDecorView(), CheckBox.class);
        List<SeekBar> bars = ReaderDriver.views(dialog.getWindow().getDecorView(), SeekBar.class);
        // The third checkbox and the third seek bar in the dialog, in drawing order. Per the
        // comment above, these are the red gamma controls.
        boxes.get(2).setChecked(true);
        bars.get(2).setProgress(10);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        reader.waitForPage();
        // The red channel 0x80 is 128 / 255 ≈ 0.50; squared that is ≈ 0.25, which is 0x40. Green
        // 0x40 and blue 0x20 stay unchanged, so the pixel is 0x404020.
        assertEquals("red at the power 2", Integer.toHexString(0x404020), Integer.toHexString(reader.colorAt(0.5f, 0.5f)));
        reader.click(R.id.button_white_balance_vert);
        reader.waitForPage();
        // Turning the colour button off again restores the unchanged brown.
        assertEquals(Integer.toHexString(BROWN), Integer.toHexString(reader.colorAt(0.5f, 0.5f)));
    }

    /** Shows the tools with the thumbnail strip and waits until the strip has drawn its items. */
    private static RecyclerView showStrip(ReaderDriver reader) {
        RecyclerView strip = reader.activity.findViewById(R.id.page_thumbs);
        // Taps the centre only when the strip is hidden or its panel is slid away, so a call while
        // the tools already show keeps them showing.
        if (!strip.isShown() || ((View) strip.getParent()).getTranslationY() != 0) {
            reader.tap(0.5f, 0.5f);
        }
        // Each poll draws the window so the strip lays out; it returns once every adapter item has
        // a child view. In the cover layout that is 3 items for 5 pages.
        TestHost.waitFor(() -> {
            reader.screen();
            return strip.getChildCount() == strip.getAdapter().getItemCount() && strip.getChildCount() > 0;
        }, 10000);
        reader.settle();
        return strip;
    }

    /** A finger held on an item (at fx of its width) past the long press time. */
    private static void longPress(ReaderDriver reader, View item, float fx) {
        long down = SystemClock.uptimeMillis();
        float x = fx * item.getWidth(), y = item.getHeight() / 2f;
        item.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds for 1000 ms of main-looper time, well past the platform's long-press timeout,
        // before lifting. The events go straight to the item, so x and y are in the item's own
        // coordinates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        item.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        reader.settle();
    }

    /** How many pixels of the slider have the bookmark mark's colour. */
    private static int bookmarkMarks(ReaderDriver reader) {
        View slider = reader.activity.findViewById(R.id.page_seek);
        int mark = reader.activity.getResources().getColor(R.color.reader_bookmark) & 0xffffff;
        Bitmap screen = reader.screen();
        int[] xy = new int[2];
        slider.getLocationInWindow(xy);
        int count = 0;
        // Scans the whole width of every row the slider covers, clipped to the bitmap, and counts
        // pixels that exactly match the bookmark colour. 0 means no mark is drawn.
        for (int y = Math.max(0, xy[1]); y < Math.min(screen.getHeight(), xy[1] + slider.getHeight()); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if ((screen.getPixel(x, y) & 0xffffff) == mark) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int colorIn(Bitmap screen, View view, float fy) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // The centre column, clamped to the last pixel column for a thumbnail partly past the
        // right edge.
        int x = Math.min(screen.getWidth() - 1, xy[0] + view.getWidth() / 2);
        return screen.getPixel(x, xy[1] + (int) (fy * view.getHeight() / 2)) & 0xffffff;
    }

    /** A 200 x 280 white page with a brown block 40 px in from every edge. */
    private static byte[] pageWithMargins() {
        Bitmap page = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint brown = new Paint();
        brown.setColor(0xff000000 | BROWN);
        // The block spans 40 to 160 across and 40 to 240 down: 120 x 200 px, inside a 40 px white
        // margin on every side.
        canvas.drawRect(40, 40, 160, 240, brown);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        page.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
