/*
 * Runs MainActivity under Robolectric and manages library locations through the real views. It
 * uses the settings add sheet, the editor AlertDialog with its folder browser, each row's popup
 * menu, and touch events that drag rows. After each step it checks both the rows shown and what
 * ComicDatabase stores. The second test reaches the same locations from a long press on the home
 * list, and watches a cover file in the cache dir appear and be deleted. Work such as saving, list
 * rebuilds and cache clearing is asynchronous, so every step is followed by TestHost.idle or
 * TestHost.waitFor before anything is asserted.
 */
package com.galdenor.cdisplay.settings;

import static com.galdenor.cdisplay.TestHost.click;
import static com.galdenor.cdisplay.TestHost.findText;
import static com.galdenor.cdisplay.settings.SettingsScreenTest.current;
import static com.galdenor.cdisplay.settings.SettingsScreenTest.openSettings;
import static com.galdenor.cdisplay.settings.SettingsScreenTest.sheetList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.comics.ComicDatabase;
import app.content.BuyItemList;
import app.content.CDisplayApp;

import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.TestFiles;
import com.galdenor.cdisplay.TestHost;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Library locations on the settings screen: add, edit, reorder, delete, clear their cache. */
@RunWith(RobolectricTestRunner.class)
public class LibraryLocationsTest {
    private File storage;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        storage = TestHost.setUp();
        // A Comics folder holding one comic is created before the screen starts; the folder
        // browser below lists it as "Comics".
        TestFiles.cbz(new File(storage, "Comics/Alpha 01.cbz"), 0xff0000, 0x00ff00);
        main = TestHost.startMainScreen();
    }

    /**
     * Add three locations, one of each kind, then edit one, drag two, delete one and check the
     * home list. Each later step relies on the rows the earlier steps left.
     */
    @Test
    public void addEditReorderAndDeleteLocations() {
        View root = openSettings(main).getView();
        RecyclerView list = root.findViewById(R.id.setting_recycler);

        // A local folder, browsed for and pinned to the home list.
        addLocation(root, 0);
        // Row 0 of the add sheet opens the editor for a local folder.
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        editor.findViewById(R.id.location_browse).performClick();
        TestHost.idle();
        // The browser is a second dialog over the editor, so the latest dialog is now the browser,
        // while the editor stays referenced and open.
        AlertDialog browser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView folders = browser.findViewById(android.R.id.list);
        SettingsScreenTest.clickRow(folders, "Comics");
        // The browser loads the folder it was sent to asynchronously, so confirming before its
        // title reads "/Comics/" would pick the wrong folder.
        TestHost.waitFor(() -> text(browser, R.id.title).equals("/Comics/"), 5000);
        browser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals("media://primary/Comics/", text(editor, R.id.location_address));
        ((CheckBox) editor.findViewById(R.id.location_pinned)).setChecked(true);
        // Pinning is what the home list check at the end depends on, and it is stored as flags 1.
        save(editor);

        // An SMB share and an FTP folder, typed in with their credentials.
        addLocation(root, 1);
        editor = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("smb://", text(editor, R.id.location_address));
        type(editor, R.id.location_name, "Share");
        type(editor, R.id.location_address, "smb://127.0.0.1/comics/");
        type(editor, R.id.location_user, "bob");
        type(editor, R.id.location_password, "secret");
        save(editor);
        addLocation(root, 2);
        editor = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("ftp://", text(editor, R.id.location_address));
        type(editor, R.id.location_address, "ftp://127.0.0.1:2121/pub/");
        type(editor, R.id.location_user, "anna");
        save(editor);

        // Saves reach the list asynchronously, so the test waits for three rows before reading the
        // database.
        TestHost.waitFor(() -> list.getChildCount() == 3, 5000);
        List<ComicDatabase.Location> stored = locations();
        assertEquals(3, stored.size());
        // Stored locations come back in the order they were added: local, smb, ftp.
        assertEquals("media://primary/Comics/", stored.get(0).fullUri.toString());
        assertEquals(1, stored.get(0).flags);
        assertEquals("Share", stored.get(1).name);
        assertEquals("bob", stored.get(1).user);
        assertEquals("secret", stored.get(1).password);
        assertEquals("anna", stored.get(2).user);

        // Edit the share through its row's menu.
        moreMenu(list, 1, main.getString(R.string.menu_edit_location));
        // The editor opens filled from the stored location, so the old name and user show before
        // they are retyped.
        editor = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Share", text(editor, R.id.location_name));
        assertEquals("bob", text(editor, R.id.location_user));
        type(editor, R.id.location_name, "Big share");
        save(editor);
        // The list is rebuilt after the save, so the new name is awaited before the stored name is
        // read.
        TestHost.waitFor(() -> rows(list).get(1).equals("Big share"), 5000);
        assertEquals("Big share", locations().get(1).name);

        // Drag the FTP folder up one row, then the local one down one row.
        drag(list, 2, 1);
        assertEquals(List.of("Comics", "127.0.0.1", "Big share"), rows(list));
        assertEquals(List.of("media", "ftp", "smb"), schemes(locations()));
        drag(list, 0, 1);
        assertEquals(List.of("127.0.0.1", "Comics", "Big share"), rows(list));
        assertEquals(List.of("ftp", "media", "smb"), schemes(locations()));

        // Delete the share from its editor.
        moreMenu(list, 2, main.getString(R.string.menu_edit_location));
        editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // The editor's neutral button deletes the location it edits.
        editor.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestHost.waitFor(() -> list.getChildCount() == 2, 5000);
        assertEquals(List.of("127.0.0.1", "Comics"), rows(list));
        assertEquals(List.of("ftp", "media"), schemes(locations()));

        // The home list shows the pinned location only.
        main.onBackPressed();
        TestHost.idle();
        View home = current(main).getView();
        TestHost.waitFor(() -> findText(home, "Comics") != null, 5000);
        // The FTP location was never pinned, so it must be absent from the home list.
        assertNull(findText(home, "127.0.0.1"));
    }

    /**
     * A long press on a location of the home list offers edit, remove and clear-cache; clearing
     * (there, or from the settings row's menu) has the service drop the covers made while
     * browsing the location, and removing drops the location.
     */
    @Test
    public void homeListLocationSheetEditsClearsCacheAndRemoves() throws Exception {
        // Adds one pinned local location for Comics, opens it from the home list to make a cover,
        // then clears that cover twice and removes the location.
        View root = openSettings(main).getView();
        addLocation(root, 0);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        type(editor, R.id.location_address, "media://primary/Comics/");
        ((CheckBox) editor.findViewById(R.id.location_pinned)).setChecked(true);
        save(editor);
        main.onBackPressed();
        TestHost.idle();
        click(current(main).getView(), "Comics");
        File covers = new File(main.getCacheDir(), "covers");
        // Browsing the location from the home list writes exactly one cover into cache/covers, and
        // the clear-cache steps below watch that file.
        TestHost.waitFor(() -> covers.list() != null && covers.list().length == 1, 5000);
        File cover = covers.listFiles()[0];
        // Back leaves the opened location for the home list, where locationSheet looks for the
        // row.
        main.onBackPressed();

        // The sheet's rows are, in order, edit, delete and clear cache; indexes 0, 1 and 2 below
        // rely on that order.
        ListView sheet = locationSheet();
        assertEquals(main.getString(R.string.menu_edit_location), rowTitle(sheet, 0));
        assertEquals(main.getString(R.string.menu_delete), rowTitle(sheet, 1));
        assertEquals(main.getString(R.string.delete_cache_action), rowTitle(sheet, 2));
        sheet.performItemClick(sheet.getAdapter().getView(0, null, sheet), 0, 0);
        TestHost.idle();
        editor = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("media://primary/Comics/", text(editor, R.id.location_address));
        assertTrue(((CheckBox) editor.findViewById(R.id.location_pinned)).isChecked());
        // Negative closes the editor without saving, so the location stays as it was for the steps
        // below.
        editor.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        sheet = locationSheet();
        sheet.performItemClick(sheet.getAdapter().getView(2, null, sheet), 2, 2);
        // The cover is deleted by the background service, not on the click, so the test waits for
        // it.
        TestHost.waitFor(() -> !cover.exists(), 5000);

        // The settings row's menu clears it too.
        assertTrue(cover.createNewFile());
        // The cover is recreated so the settings menu route is checked against a file that exists
        // again.
        RecyclerView list = openSettings(main).getView().findViewById(R.id.setting_recycler);
        // Exactly one location exists, so the list should settle at one row.
        TestHost.waitFor(() -> list.getChildCount() == 1, 5000);
        moreMenu(list, 0, main.getString(R.string.delete_cache_action));
        TestHost.waitFor(() -> !cover.exists(), 5000);
        main.onBackPressed();

        sheet = locationSheet();
        // Row 1 is delete; it removes the stored location without an editor.
        sheet.performItemClick(sheet.getAdapter().getView(1, null, sheet), 1, 1);
        TestHost.idle();
        assertTrue(locations().isEmpty());
        View home = current(main).getView();
        TestHost.waitFor(() -> findText(home, "Comics") == null, 5000);
    }

    /** The sheet of a long press on the home list's "Comics" location. */
    private ListView locationSheet() {
        TestHost.idle();
        View home = current(main).getView();
        View[] row = new View[1];
        TestHost.waitFor(() -> (row[0] = findText(home, "Comics")) != null, 5000);
        // The found view is the text; the loop climbs to the nearest ancestor that takes long
        // presses, which must exist or the loop reaches a non-View parent and fails on the cast.
        while (!row[0].isLongClickable()) {
            row[0] = (View) row[0].getParent();
        }
        // Held past the long-press timeout and released: the press shows the sheet and opens nothing.
        long down = SystemClock.uptimeMillis();
        row[0].dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the main looper's clock past the long-press timeout lets the pending
        // long-press callback run before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        row[0].dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        TestHost.idle();
        // The long press must have made a BuyItemList current, and sheetList reads the rows from
        // it.
        assertTrue(current(main) instanceof BuyItemList);
        return sheetList(main);
    }

    /**
     * Builds a fresh view for the row from the adapter, so the row does not need to be laid out on
     * screen.
     */
    private static String rowTitle(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(android.R.id.title)).getText().toString();
    }

    // ---- helpers ----

    private void addLocation(View root, int row) {
        // The upload button opens the sheet of location kinds; as used here, row 0 is a local
        // folder, 1 SMB and 2 FTP.
        root.findViewById(R.id.upload_button).performClick();
        TestHost.idle();
        ListView rows = sheetList(main);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        TestHost.idle();
    }

    private static void save(AlertDialog editor) {
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // A dialog still showing means the editor rejected the input, which fails here rather than
        // at a later wait.
        assertFalse(editor.isShowing());
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static List<ComicDatabase.Location> locations() {
        List<ComicDatabase.Location> result = new ArrayList<>();
        // getLocations hands back untyped items, so each is cast; passing false is how every call
        // here reads the full list.
        for (Object item : ComicDatabase.getInstance(CDisplayApp.getInstance()).getLocations(false)) {
            result.add((ComicDatabase.Location) item);
        }
        return result;
    }

    static List<String> names(List<ComicDatabase.Location> locations) {
        List<String> result = new ArrayList<>();
        for (ComicDatabase.Location location : locations) {
            result.add(location.name + "|" + location.fullUri);
        }
        return result;
    }

    static List<String> schemes(List<ComicDatabase.Location> locations) {
        List<String> result = new ArrayList<>();
        for (ComicDatabase.Location location : locations) {
            result.add(location.fullUri.getScheme());
        }
        return result;
    }

    static List<String> rows(RecyclerView list) {
        List<String> result = new ArrayList<>();
        // Reads only the children attached to the RecyclerView, so rows scrolled out of view would
        // be missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            result.add(((TextView) list.getChildAt(i).findViewById(R.id.dialog_main_text)).getText().toString());
        }
        return result;
    }

    /** The row's more button, then the popup item with this title. */
    private static void moreMenu(RecyclerView list, int row, String title) {
        // Opens the row's overflow button; the popup is then the application's latest PopupWindow.
        list.getChildAt(row).findViewById(R.id.row_dialog_more).performClick();
        TestHost.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = SettingsScreenTest.findList(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The first item whose title matches is clicked; if none matches, the AssertionError
            // below names the missing title.
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    /**
     * A long press on a row, a move onto a neighbouring row, and the release. (A move past the
     * list's edge would start the helper's auto-scroll, which runs until the release.)
     */
    private static void drag(RecyclerView list, int from, int to) {
        View row = list.getChildAt(from);
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        View target = list.getChildAt(to);
        // The release point is one pixel inside the target's far edge, its top when moving up and
        // its bottom when moving down. The dragged row then fully passes the neighbour's midpoint
        // without leaving the list.
        float end = to < from ? target.getTop() + 1 : target.getBottom() - 1;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        // Ten equal moves, each 50 ms apart, step from the row's centre to the end point, so the
        // drag helper sees a gradual motion. From y = 150 to an end of 101, each step moves about
        // 4.9 pixels up.
        for (int step = 1; step <= 10; step++) {
            float at = y + (end - y) * step / 10;
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, at, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, end, 0));
        // The long idle after the release lets the drop settle before the caller reads rows or
        // stored order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }
}
