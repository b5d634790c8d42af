/*
 * Reads a four-page comic under the external Comics folder through its media URI and its
 * ComicDatabase id. The test turns a page, switches to right to left, turns on colour correction,
 * crops, and bookmarks page 3 from the thumbnail strip. It then leaves, waits until the database
 * holds the page, and reopens the comic. It checks that the same page, flags and button icons come
 * back, and that the tap zones follow the restored direction.
 */
package com.galdenor.cdisplay.reader;

import static com.galdenor.cdisplay.reader.ReaderDriver.BLUE;
import static com.galdenor.cdisplay.reader.ReaderDriver.GREEN;
import static com.galdenor.cdisplay.reader.ReaderDriver.RED;
import static com.galdenor.cdisplay.reader.ReaderDriver.YELLOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.TestHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.comics.ComicDatabase;
import app.comics.SafFile;

/** What the reader keeps of a comic between two readings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderStateTest {

    @Test
    public void leavingSavesPositionDirectionCropColourAndBookmarksAndReopeningRestoresThem() throws Exception {
        TestHost.setUp();
        ReaderDriver.cbz(new File(Environment.getExternalStorageDirectory(), "Comics/Alpha.cbz"), RED, GREEN, BLUE, YELLOW);
        Uri uri = Uri.parse("media://primary/Comics/Alpha.cbz");
        ComicDatabase db = ComicDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The id must be above 0, because ReaderDriver.open puts the id extra in the intent only
        // when it is.
        long id = db.getComicId(new SafFile(uri));
        assertTrue(id > 0);

        ReaderDriver reader = ReaderDriver.open(uri, id);
        reader.key(KeyEvent.KEYCODE_PAGE_DOWN);
        reader.tap(0.5f, 0.5f);
        reader.click(R.id.button_manga_vert);
        reader.click(R.id.button_white_balance_vert);
        reader.chooseFromMenu(R.string.menu_crop);
        reader.waitForPage();
        RecyclerView strip = reader.activity.findViewById(R.id.page_thumbs);
        // Each poll draws the window so the strip lays out its children; it has four, one per
        // page.
        TestHost.waitFor(() -> {
            reader.screen();
            return strip.getChildCount() == 4;
        }, 10000);
        ((View) strip.getLayoutManager().findViewByPosition(2)).performLongClick();
        reader.leave();
        // Polls for up to 10 s until the stored last page is 1, the page turned to with Page Down.
        // Reopening before this could read the state from before the test.
        TestHost.waitFor(() -> db.getReadingState(id).lastPage == 1, 10000);

        ReaderDriver again = ReaderDriver.open(uri, id);
        // Green is page index 1, so the saved page has been restored.
        again.assertShows(GREEN);
        PagedDocumentController state = again.activity.readerState;
        assertTrue("right to left", state.rightToLeft);
        assertTrue("crop", state.fitToWidth);
        assertTrue("colour", state.invertColors);
        assertEquals("{2=true}", state.getSelectedPages().toString());
        assertEquals(R.drawable.ic_input_horz_right, again.iconOf(R.id.button_manga_vert));
        assertEquals(R.drawable.ic_palette_color, again.iconOf(R.id.button_white_balance_vert));
        // Right to left: the next page is on the left.
        again.tap(0.1f, 0.5f);
        again.assertShows(BLUE);
    }
}
