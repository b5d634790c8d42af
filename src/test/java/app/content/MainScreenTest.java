/*
 * Drives the real main activity under Robolectric on a tall screen, so every home-list row is laid
 * out at once, and checks what the user sees: toolbar titles, which fragment fills the container,
 * list sizes and the navigator's current URI. Each test gets a fresh host from TestHost.setUp, two
 * comic archives under Comics and one saved library location pointing at that folder. Helpers walk
 * the live view tree by text, because rows are only reachable through their labels. Work that
 * lists or indexes in the background is awaited by polling with a time limit, not by fixed idles.
 */
package app.content;

import static com.galdenor.cdisplay.TestHost.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.comics.ComicDatabase;

import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.TestFiles;
import com.galdenor.cdisplay.TestHost;
import com.galdenor.cdisplay.browser.BrowseFragment;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.reader.ReaderActivity;
import com.galdenor.cdisplay.settings.AppSettings;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The main screen: from the intro's Continue, the home list with its devices, library
 * locations and library views; rows open, back returns, the toolbar search, the selection's bulk
 * actions, the history kept over a restart and the last comic reopened at start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class MainScreenTest {
    /**
     * The folder URI the location is saved with, and the base the reopen test builds its comic URI
     * from.
     */
    private static final Uri COMICS = Uri.parse("media://primary/Comics/");
    private ComicDatabase database;
    private ComicDatabase.Location location;

    @Before
    public void setUp() throws Exception {
        // Must run first: it gives the storage root that the archives below are written into.
        File storage = TestHost.setUp();
        TestFiles.cbz(new File(storage, "Comics/Alpha 01.cbz"), 0xff0000, 0x00ff00);
        TestFiles.cbz(new File(storage, "Comics/Beta 02.cbz"), 0x0000ff);
        // Kept for the tests, which index the location and query the comics table directly.
        database = ComicDatabase.getInstance(RuntimeEnvironment.getApplication());
        // A pinned library location (flag 1), as the location editor saves it.
        location = database.insertLocation(database.getWritableDatabase(), "My comics", 1, null, null, COMICS);
    }

    /**
     * Counts the visible TextViews whose text equals the given text exactly, searching depth
     * first. A view that is GONE or INVISIBLE returns 0 without visiting its children, so labels
     * in hidden rows are never counted.
     */
    private static int count(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return 0;
        }
        int found = view instanceof TextView && ((TextView) view).getText().toString().equals(text) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found += count(((ViewGroup) view).getChildAt(i), text);
            }
        }
        return found;
    }

    /**
     * Polls the whole window for the text for up to 5000 ms; rows filled from the database or
     * storage appear after the first layout.
     */
    private static void waitForText(MainActivity main, String text) {
        View root = main.getWindow().getDecorView();
        TestHost.waitFor(() -> findText(root, text) != null, 5000);
    }

    private static void tap(MainActivity main, String text) {
        TestHost.click(main.getWindow().getDecorView(), text);
    }

    /**
     * The fragment now in the main container, used to tell the home list (BuyItemList) from a
     * browse screen.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String title(MainActivity main) {
        return String.valueOf(((Toolbar) main.findViewById(R.id.browser_toolbar)).getTitle());
    }

    /**
     * Number of items the shown fragment's adapter holds. It returns 0 while no adapter is set, so
     * a waitFor on it keeps polling instead of failing.
     */
    private static int listed(MainActivity main) {
        RecyclerView list = shown(main).getView().findViewById(R.id.fragment_recyclerView);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * The home list shows the buy row, the device, the location and the library views; tapping
     * the location browses its two comics, back returns to the home list; a library view opens
     * too and the toolbar's back button returns from it.
     */
    @Test
    public void homeListRowsOpenAndBackReturns() {
        // The home list is expected as the first screen, titled with the app name.
        MainActivity main = TestHost.startMainScreen();
        assertTrue(shown(main) instanceof BuyItemList);
        assertEquals(main.getString(R.string.app_name), title(main));
        waitForText(main, "My comics");
        // Each fixed row label must be somewhere in the window, and the assertion message names
        // the one that is missing.
        for (int text : new int[]{R.string.external_devices, R.string.section_reading, R.string.menu_series,
                R.string.menu_folders, R.string.menu_favorites, R.string.menu_unread}) {
            assertNotNull(main.getString(text), findText(main.getWindow().getDecorView(), main.getString(text)));
        }
        // Exactly one match, so no other row shows the buy subtitle.
        assertEquals("only the buy row has the buy subtitle", 1, count(main.getWindow().getDecorView(), main.getString(R.string.buy_subtitle)));

        tap(main, "My comics");
        assertTrue(shown(main) instanceof BrowseFragment);
        assertEquals("My comics", title(main));
        // The browse listing fills in the background; both archives in Comics must be listed, so
        // the count is 2.
        TestHost.waitFor(() -> listed(main) == 2, 5000);

        main.onBackPressed();
        TestHost.idle();
        assertTrue(shown(main) instanceof BuyItemList);
        assertEquals(main.getString(R.string.app_name), title(main));
        waitForText(main, "My comics");

        tap(main, main.getString(R.string.menu_series));
        assertTrue(shown(main) instanceof BrowseFragment);
        // Opening the series view makes the navigator's current URI MediaUtils.SERIES_URI.
        assertEquals(MediaUtils.SERIES_URI, CDisplayApp.getFragmentNavigator().currentUri);
        // The toolbar's own navigation button is used here, not onBackPressed, so both ways back
        // are covered.
        toolbarNavigation(main).performClick();
        TestHost.idle();
        assertTrue(shown(main) instanceof BuyItemList);
    }

    /**
     * Finds the toolbar's navigation button as the ImageButton child whose content description is
     * the action_back string. It throws if none is found, for example when the toolbar shows no
     * back button on the home list.
     */
    private static View toolbarNavigation(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.browser_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof android.widget.ImageButton
                    && main.getString(R.string.action_back).contentEquals(child.getContentDescription())) {
                return child;
            }
        }
        throw new AssertionError("no back button");
    }

    /**
     * The toolbar's search opens app://query with the words typed and lists what the library
     * holds; picking another kind of search searches again for that kind; back closes it.
     */
    @Test
    public void toolbarSearchOpensAQueryView() {
        // The search lists what the database holds, so the folder is indexed before the screen
        // starts.
        database.indexFolder(RuntimeEnvironment.getApplication(), location.uri);
        MainActivity main = TestHost.startMainScreen();
        Toolbar toolbar = main.findViewById(R.id.browser_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        EditText input = main.findViewById(R.id.search_input);
        input.setText("Alpha");
        // Submitting through the IME search action is the path a keyboard's search key takes.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestHost.idle();
        assertTrue(shown(main) instanceof BrowseFragment);
        Uri query = CDisplayApp.getFragmentNavigator().currentUri;
        assertTrue(MediaUtils.isQueryUri(query));
        assertEquals("Alpha", query.getQueryParameter("q"));
        // The first search uses the default kind, expected as t=0; the series kind picked below is
        // expected as t=1.
        assertEquals("0", query.getQueryParameter("t"));
        assertEquals(main.getString(R.string.search_title, "Alpha"), title(main));
        assertNull("the search field closes", main.findViewById(R.id.search_input));
        // The row shows the comic's URI as text, with a plain space, although the database stores
        // the path percent-encoded.
        waitForText(main, "media://primary/Comics/Alpha 01.cbz");
        assertEquals(1, listed(main));

        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        ((EditText) main.findViewById(R.id.search_input)).setText("Beta");
        // The options button opens the list of search kinds as a popup; tapping a kind runs the
        // search again with the words in the field.
        main.findViewById(R.id.search_options).performClick();
        TestHost.idle();
        // Robolectric's shadow keeps the last popup shown, and its content view is the list of
        // kinds.
        ListView kinds = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tapItem(kinds, main.getString(R.string.search_series));
        query = CDisplayApp.getFragmentNavigator().currentUri;
        assertEquals("Beta", query.getQueryParameter("q"));
        assertEquals("1", query.getQueryParameter("t"));

        // Two back presses are needed to leave the two searches and reach the home list.
        main.onBackPressed();
        main.onBackPressed();
        TestHost.idle();
        assertTrue(shown(main) instanceof BuyItemList);
    }

    /**
     * Clicks the first laid-out row containing the text, as the list's click listener would see
     * it. Only attached children are searched, so a row scrolled out of view is reported as
     * missing.
     */
    private static void tapItem(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /**
     * A long press starts a selection (the toolbar counts it); a bulk action applies to the
     * selected comic and ends the selection.
     */
    @Test
    public void selectionBulkActionAppliesAndEnds() {
        // Indexing first gives both comics database rows, so the favourite flag can be written and
        // queried below.
        database.indexFolder(RuntimeEnvironment.getApplication(), location.uri);
        MainActivity main = TestHost.startMainScreen();
        tap(main, "My comics");
        TestHost.waitFor(() -> listed(main) == 2, 5000);
        RecyclerView list = shown(main).getView().findViewById(R.id.fragment_recyclerView);
        // The adapter count can be 2 before any rows are attached; the long press needs a laid-out
        // child.
        TestHost.waitFor(() -> list.getChildCount() == 2, 5000);
        list.getChildAt(0).performLongClick();
        TestHost.idle();
        // In selection mode the toolbar title becomes the count; one long press selects one comic.
        assertEquals(main.getString(R.string.selection_count, 1), title(main));

        ((Toolbar) main.findViewById(R.id.browser_toolbar)).getMenu().performIdentifierAction(R.id.selection_favorite, 0);
        TestHost.idle();
        // The bulk action ends the selection, so the folder title comes back and the shared
        // selection state is empty.
        assertEquals("My comics", title(main));
        assertTrue(!CDisplayApp.getSelectionState().isNotEmpty());
        // The flag is read straight from the comics table, so the check does not depend on how the
        // screen shows favourites.
        android.database.Cursor favorites = database.getReadableDatabase().rawQuery(
                "select path from comics where favorite = 1", null);
        try {
            assertEquals(1, favorites.getCount());
            favorites.moveToFirst();
            // The first child is Alpha 01, since rows are sorted by name; its path is stored
            // encoded, with the space as %20.
            assertEquals("media://primary/Comics/Alpha%2001.cbz", favorites.getString(0));
        } finally {
            favorites.close();
        }
    }

    /**
     * After a restart (a new process: a new navigator) the screen the user left comes back, and
     * back still leads to the home list.
     */
    @Test
    public void historyIsRestoredAfterARestart() throws Exception {
        MainActivity main = TestHost.startMainScreen();
        tap(main, "My comics");
        assertEquals("My comics", title(main));
        // Finishing the activity leaves the saved history as the only record of where the user
        // was.
        main.finish();

        // The private navigator field is cleared on the application by reflection, so the next
        // start has to build a new navigator from the history saved on disk.
        Field navigator = CDisplayApp.class.getDeclaredField("fragmentNavigator");
        navigator.setAccessible(true);
        navigator.set(CDisplayApp.getInstance(), null);

        MainActivity again = TestHost.startMainScreen();
        assertTrue(shown(again) instanceof BrowseFragment);
        assertEquals("My comics", title(again));
        // Back from the restored screen must still reach the home list, so the history below it
        // was restored too.
        again.onBackPressed();
        TestHost.idle();
        assertTrue(shown(again) instanceof BuyItemList);
    }

    /** With "reopen the last comic" on, the main screen starts the reader on it. */
    @Test
    public void lastComicIsReopenedAtStart() {
        // appendPath encodes the space in the file name; the check below compares only last path
        // segments.
        Uri comic = COMICS.buildUpon().appendPath("Alpha 01.cbz").build();
        AppSettings.setReopenLastComic(RuntimeEnvironment.getApplication(), true);
        // The saved intent's extras should be passed on unchanged to the reader the main screen
        // starts.
        AppSettings.saveLastComic(new Intent().putExtra("id", 7L).putExtra("title", "Alpha 01"), comic);

        MainActivity main = TestHost.startMainScreen();
        // Robolectric records started activities instead of launching them; the first one recorded
        // must be the reader.
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(comic.getLastPathSegment(), reader.getData().getLastPathSegment());
        assertEquals(7L, reader.getLongExtra("id", 0));
        assertEquals("Alpha 01", reader.getStringExtra("title"));
    }
}
