/*
 * Drives the browse screen through MainActivity with the static helpers of BrowseFragmentTest,
 * long-pressing and tapping cards and firing toolbar selection actions, then checks the toolbar
 * title, the cards' checked state and chips, the files on disk and ComicDatabase rows. The first
 * test runs every bulk action in one sequence on the same activity, so each step starts from the
 * state the one before it left: Beta 02.cbz is deleted before the Comics folder itself is added as
 * a location. The second test browses an FTP folder served by a local server and downloads, then
 * removes, a local copy.
 */
package app.content;

import static com.galdenor.cdisplay.browser.BrowseFragmentTest.awaitLoaded;
import static com.galdenor.cdisplay.browser.BrowseFragmentTest.browser;
import static com.galdenor.cdisplay.browser.BrowseFragmentTest.cell;
import static com.galdenor.cdisplay.browser.BrowseFragmentTest.click;
import static com.galdenor.cdisplay.browser.BrowseFragmentTest.comicsFolder;
import static com.galdenor.cdisplay.browser.BrowseFragmentTest.entry;
import static com.galdenor.cdisplay.browser.BrowseFragmentTest.longClick;
import static com.galdenor.cdisplay.browser.BrowseFragmentTest.openShortcut;
import static com.galdenor.cdisplay.browser.BrowseFragmentTest.selectionAction;
import static com.galdenor.cdisplay.browser.BrowseFragmentTest.setViewMode;
import static com.galdenor.cdisplay.browser.BrowseFragmentTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.comics.ComicDatabase;

import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.TestFiles;
import com.galdenor.cdisplay.TestHost;
import com.galdenor.cdisplay.settings.AppSettings;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Selecting entries on the browse screen and applying the bulk actions from the toolbar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionStateTest {
    /**
     * Folder returned by comicsFolder() before each test; the delete step checks that Beta 02.cbz
     * has gone from it.
     */
    private File comics;

    @Before
    public void setUp() throws Exception {
        comics = comicsFolder();
    }

    @Test
    public void selectsEntriesAndAppliesEachBulkAction() {
        MainActivity main = TestHost.startMainScreen();
        Toolbar toolbar = main.findViewById(R.id.browser_toolbar);
        click(main, "Internal Storage");
        click(main, "Comics");
        setViewMode(main, R.id.item_sort_order2);

        // A long press starts a selection; then a tap adds or drops an entry.
        longClick(main, "Alpha 01.cbz");
        assertEquals("1 selected", toolbar.getTitle().toString());
        // Once a selection is open, a plain tap toggles the card instead of opening it; idle lets
        // the posted update run before the title and checked state are read.
        cell(main, "Beta 02.cbz").performClick();
        TestHost.idle();
        assertEquals("2 selected", toolbar.getTitle().toString());
        assertTrue(checked(main, "Beta 02.cbz"));
        // A second tap on the same card drops it again, so select all below must check all three
        // entries, Beta 02.cbz among them.
        cell(main, "Beta 02.cbz").performClick();
        TestHost.idle();
        assertFalse(checked(main, "Beta 02.cbz"));
        // Select all checks every card, the last one too.
        selectionAction(main, R.id.selection_all);
        assertEquals("3 selected", toolbar.getTitle().toString());
        // The count in the title is read at once, but the checked state of the three cards is
        // polled for up to 5000 ms rather than read once.
        TestHost.waitFor(() -> checked(main, "Gamma") && checked(main, "Alpha 01.cbz") && checked(main, "Beta 02.cbz"), 5000);
        // Closing the selection through the button with this label returns the title to the folder
        // name and clears every check, shown here on Beta 02.cbz.
        click(main, main.getString(R.string.action_close_selection));
        assertEquals("Comics", toolbar.getTitle().toString());
        assertFalse(checked(main, "Beta 02.cbz"));

        // Favourite, and back.
        longClick(main, "Alpha 01.cbz");
        selectionAction(main, R.id.selection_favorite);
        // Applying an action ends the selection, so the title is back to Comics and each later
        // action needs a fresh long press.
        assertEquals(Arrays.asList("Favorite"), chips(main, "Alpha 01.cbz"));
        assertEquals("Comics", toolbar.getTitle().toString());
        longClick(main, "Alpha 01.cbz");
        // With a favourite selected, the toolbar hides the favourite action and offers
        // unfavourite; an empty chip list means the group shows no chips.
        assertFalse(toolbar.getMenu().findItem(R.id.selection_favorite).isVisible());
        selectionAction(main, R.id.selection_unfavorite);
        assertEquals(Arrays.asList(), chips(main, "Alpha 01.cbz"));

        // Pinning reads the comic right to left; unpinning left to right.
        ComicDatabase database = ComicDatabase.getInstance(main);
        // The entry's dbId keys its reading state in ComicDatabase, so the direction is read from
        // the database rather than from the screen.
        long alpha = entry(main, "Alpha 01.cbz").dbId;
        longClick(main, "Alpha 01.cbz");
        selectionAction(main, R.id.selection_pin);
        assertEquals(2, database.getReadingState(alpha).direction);
        longClick(main, "Alpha 01.cbz");
        selectionAction(main, R.id.selection_unpin);
        assertEquals(1, database.getReadingState(alpha).direction);

        // Read, and unread again.
        longClick(main, "Beta 02.cbz");
        selectionAction(main, R.id.selection_mark_read);
        assertEquals(Arrays.asList("Read"), chips(main, "Beta 02.cbz"));
        longClick(main, "Beta 02.cbz");
        selectionAction(main, R.id.selection_mark_unread);
        assertEquals(Arrays.asList(), chips(main, "Beta 02.cbz"));

        // Delete, once confirmed, removes the file and its card.
        longClick(main, "Beta 02.cbz");
        selectionAction(main, R.id.selection_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertFalse(new File(comics, "Beta 02.cbz").exists());
        // Only Gamma and the card titled Alpha #1 remain, in that order, so the deleted comic's
        // card is gone as well.
        assertEquals(Arrays.asList("Gamma", "Alpha #1"), titles(main));

        // A folder becomes a library location, named and pinned to the home list.
        main.onBackPressed();
        TestHost.idle();
        longClick(main, "Comics");
        selectionAction(main, R.id.selection_add_location);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.name_input)).setText("My comics");
        // Clicking isPinned toggles it; with the typed name this must yield a location named My
        // comics whose flags are 1.
        dialog.findViewById(R.id.isPinned).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // The new location is expected to be the first entry returned by getLocations(false).
        ComicDatabase.Location location = (ComicDatabase.Location) database.getLocations(false).get(0);
        assertEquals("My comics", location.name);
        assertEquals(1, location.flags);
        // Back returns to the home list, where the location shows under its given name and opens
        // the Comics folder by its media URI.
        main.onBackPressed();
        TestHost.idle();
        click(main, "My comics");
        assertEquals(Uri.parse("media://primary/Comics/"), browser(main).getCurrentUri());
    }

    @Test
    public void aDownloadedCopyIsShownAndRemoved() throws Exception {
        // Temporary directory used as the FTP server's root, holding Comics/Alpha 01.cbz.
        File home = Files.createTempDirectory("ftp").toFile();
        TestFiles.cbz(new File(home, "Comics/Alpha 01.cbz"), 0xff0000, 0x00ff00);
        Application app = RuntimeEnvironment.getApplication();
        // Wi-Fi is connected and the server started before the main screen opens; the anonymous
        // login has no password.
        TestHost.connectWifi();
        FtpServer server = TestHost.startFtpServer(home, "anonymous", null);
        // The finally block stops the server even when an assertion fails.
        try {
            AppSettings.setNavOption(app, 7, 1);
            MainActivity main = TestHost.startMainScreen();
            int port = TestHost.ftpPort(server);
            // Browses the FTP folder directly under the given label, using the port the server
            // reports.
            main.onLinkOpened(Uri.parse("ftp://127.0.0.1:" + port + "/Comics/"), "Comics on FTP");
            longClick(main, "Alpha 01.cbz");
            selectionAction(main, R.id.selection_download);
            // The download runs in the background, so the Downloaded chip is polled for up to
            // 30000 ms.
            TestHost.waitFor(() -> chips(main, "Alpha 01.cbz").contains("Downloaded"), 30000);
            // After the download the entry's coverUri path names the local copy, which must exist
            // on disk.
            File copy = new File(entry(main, "Alpha 01.cbz").coverUri.getPath());
            assertTrue(copy.exists());
            openShortcut(main, 7);
            awaitLoaded(main);
            // The shortcut opened here lists the downloaded comic by its title.
            assertEquals(Arrays.asList("Alpha #1"), titles(main));
            main.onBackPressed();
            // Back returns to the FTP folder; waitForLoader lets its reload finish before the next
            // long press.
            TestHost.waitForLoader(5000);

            longClick(main, "Alpha 01.cbz");
            selectionAction(main, R.id.selection_remove_download);
            // The chip goes at once, while the file is deleted later, so its absence is polled for
            // up to 5000 ms.
            assertEquals(Arrays.asList(), chips(main, "Alpha 01.cbz"));
            TestHost.waitFor(() -> !copy.exists(), 5000);
        } finally {
            server.stop();
        }
    }

    /**
     * True when the card for fileName is checked; the cell must be a MaterialCardView for the
     * cast.
     */
    static boolean checked(MainActivity main, String fileName) {
        return ((MaterialCardView) cell(main, fileName)).isChecked();
    }

    /**
     * Returns the chip texts in order; the loop condition stops at once when the group is not
     * VISIBLE, so a hidden group counts as no chips, which the empty-list assertions rely on.
     */
    static List<String> chips(MainActivity main, String fileName) {
        ChipGroup group = cell(main, fileName).findViewById(R.id.cell_chip_group);
        List<String> texts = new ArrayList<>();
        for (int i = 0; group.getVisibility() == View.VISIBLE && i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
