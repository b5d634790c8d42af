/*
 * Drives the browse screen under Robolectric from the splash screen onward, on fresh storage
 * holding a Comics folder of generated CBZ books. The tests check folder listing, covers, view
 * modes and sort orders per location, the toolbar shortcuts to library views, and the flow that
 * asks for a document-tree grant once all-files access is gone. Each test starts from
 * comicsFolder. The helpers find cells by file name, wait for background work through
 * TestHost.waitFor, and work the sort sheet and the toolbar. StorageDocuments answers the app's
 * document URIs from the volume folder, and only for granted trees.
 */
package com.galdenor.cdisplay.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.bitmap.SortSheetFragment;
import app.comics.ComicDatabase;

import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.SplashActivity;
import com.galdenor.cdisplay.TestFiles;
import com.galdenor.cdisplay.TestHost;
import com.galdenor.cdisplay.reader.ReaderActivity;
import com.galdenor.cdisplay.settings.AppSettings;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The browse screen from the app's start, on a folder of comics under the primary volume. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseFragmentTest {
    /**
     * The Comics folder on this test's volume; its parent is the volume root, where other folders
     * go and where StorageDocuments reads from.
     */
    private File comics;

    /**
     * Runs before each test, so every test gets a new volume, a fresh database and all-files
     * access.
     */
    @Before
    public void setUp() throws Exception {
        comics = comicsFolder();
    }

    @Test
    public void browsesAFolderOpensASubfolderAndAComic() {
        // Created before the screen starts so the first listing of Comics includes it; it stays
        // empty to bring up the empty-state icon.
        new File(comics, "Empty").mkdirs();
        MainActivity main = TestHost.startMainScreen();
        click(main, "Internal Storage");
        click(main, "Comics");
        // Grid (the default): each book's cover is its first page.
        assertEquals(0xffff0000, coverPixel(main, "Alpha 01.cbz"));
        assertEquals(0xff0000ff, coverPixel(main, "Beta 02.cbz"));

        // List: title, pages and size.
        setViewMode(main, R.id.item_sort_order2);
        View alpha = cell(main, "Alpha 01.cbz");
        assertEquals("Alpha #1", text(alpha, R.id.cell_title));
        // 433 B is the size of the CBZ that TestFiles writes, so changing how it encodes PNGs or
        // zips changes this text.
        assertEquals("2 pages to read, 433 B.", text(alpha, R.id.cell_subtitle));

        click(main, "Gamma");
        // An opened subfolder gets a media URI with a trailing slash.
        assertEquals(Uri.parse("media://primary/Comics/Gamma/"), browser(main).getCurrentUri());
        assertNotNull(cell(main, "Inner 03.cbz"));
        // Back returns to Comics, which still lists the Empty folder.
        main.onBackPressed();
        TestHost.idle();
        // An empty folder shows the storage icon; it needs no access.
        click(main, "Empty");
        awaitLoaded(main);
        ImageView empty = browser(main).getView().findViewById(R.id.fragment_emptyImage);
        assertEquals(R.drawable.play_sub_icon_local, shadowOf(empty.getDrawable()).getCreatedFromResId());
        assertFalse(((Toolbar) main.findViewById(R.id.browser_toolbar)).getMenu()
                .findItem(R.id.action_grant_access).isVisible());
        main.onBackPressed();
        TestHost.idle();
        // In list mode the cell shows the title, not the file name; the reader gets the file's
        // media URI with the space encoded as %20.
        click(main, "Alpha #1");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse("media://primary/Comics/Alpha%2001.cbz"), started.getData());
    }

    @Test
    public void viewModesAndSortOrdersAreKeptPerLocation() throws Exception {
        // Sorted sits beside Comics at the volume root, so it shows under Internal Storage.
        File sorted = new File(comics.getParentFile(), "Sorted");
        // Titles Ant < Bee < Cat; sizes Bee < Ant < Cat; modified Ant < Cat < Bee.
        TestFiles.cbz(new File(sorted, "Ant.cbz"), 1, 2).setLastModified(978307200000L);
        TestFiles.cbz(new File(sorted, "Bee.cbz"), 1).setLastModified(1041379200000L);
        TestFiles.cbz(new File(sorted, "Cat.cbz"), 1, 2, 3).setLastModified(1009843200000L);
        // The as-listed mode follows the file system's order, which is not fixed, so the expected
        // order is read from the folder itself.
        List<String> listed = new ArrayList<>();
        for (String name : sorted.list()) {
            listed.add(name.replace(".cbz", ""));
        }
        MainActivity main = TestHost.startMainScreen();
        click(main, "Internal Storage");
        click(main, "Sorted");
        cell(main, "Ant.cbz");
        // The grid, the default, has two spans.
        assertEquals(2, spans(main));
        // The sheet stays open while view modes and orders are picked.
        click(main, main.getString(R.string.menu_view_mode));
        View sheet = sortSheet(main);
        // item_sort_order1 is a one-span mode that hides the subtitle; item_sort_order2 shows it
        // again.
        sheet.findViewById(R.id.item_sort_order1).performClick();
        assertEquals(1, spans(main));
        assertEquals(View.GONE, cell(main, "Ant.cbz").findViewById(R.id.cell_subtitle).getVisibility());
        sheet.findViewById(R.id.item_sort_order2).performClick();
        assertEquals(View.VISIBLE, cell(main, "Ant.cbz").findViewById(R.id.cell_subtitle).getVisibility());

        // Rows follow the positions on the sheet's list: each criterion ascending, then
        // descending, then as listed, nine in all.
        String[][] orders = {
            {"Ant", "Bee", "Cat"}, {"Cat", "Bee", "Ant"},   // title
            {"Ant", "Cat", "Bee"}, {"Bee", "Cat", "Ant"},   // modified
            {"Bee", "Ant", "Cat"}, {"Cat", "Ant", "Bee"},   // size
            {"Ant", "Cat", "Bee"}, {"Bee", "Cat", "Ant"},   // added or modified
            listed.toArray(new String[0])};                 // as listed
        ListView sortOrders = sheet.findViewById(android.R.id.list);
        for (int mode = 0; mode < orders.length; mode++) {
            // Position and id are both the mode index.
            sortOrders.performItemClick(sortOrders.getAdapter().getView(mode, null, sortOrders), mode, mode);
            assertOrder(main, orders[mode]);
        }
        // The loop ends on as listed; size descending (position 5) is picked again so the folder
        // keeps a known order, checked after the library view is left.
        sortOrders.performItemClick(sortOrders.getAdapter().getView(5, null, sortOrders), 5, 5);
        assertOrder(main, orders[5]);
        sheet.findViewById(R.id.item_sort_order1).performClick();
        closeSortSheet(main);

        // A library view has its own view mode and sort order; the folder keeps its own.
        openShortcut(main, 3);
        TestHost.waitFor(() -> spans(main) == 2, 5000);
        click(main, main.getString(R.string.menu_view_mode));
        assertEquals(7, ((ListView) sortSheet(main).findViewById(android.R.id.list)).getCheckedItemPosition());
        closeSortSheet(main);
        // Back returns to Sorted, which must still show what was picked for it: one span, position
        // 5 and the one-span button checked.
        main.onBackPressed();
        TestHost.idle();
        assertEquals(1, spans(main));
        click(main, main.getString(R.string.menu_view_mode));
        assertEquals(5, ((ListView) sortSheet(main).findViewById(android.R.id.list)).getCheckedItemPosition());
        assertTrue(((MaterialButton) sortSheet(main).findViewById(R.id.item_sort_order1)).isChecked());
        closeSortSheet(main);

        // Pull to refresh lists a comic added meanwhile.
        TestFiles.cbz(new File(sorted, "Dog.cbz"), 1, 2, 3, 4);
        pull(main);
        assertOrder(main, "Dog", "Cat", "Ant", "Bee");
    }

    @Test
    public void toolbarShortcutsOpenTheLibraryViews() {
        Context context = RuntimeEnvironment.getApplication();
        // Shown: favourites, downloads (always), read, unread (overflow); settings hidden.
        AppSettings.setNavOption(context, 0, 1);
        AppSettings.setNavOption(context, 7, 1);
        AppSettings.setNavOption(context, 4, 2);
        AppSettings.setNavOption(context, 5, 2);
        MainActivity main = TestHost.startMainScreen();
        addComicsLocation(main);
        // Alpha becomes a favourite and Beta is marked read, so the favourites, read and unread
        // views each list a book.
        longClick(main, "Alpha 01.cbz");
        selectionAction(main, R.id.selection_favorite);
        longClick(main, "Beta 02.cbz");
        selectionAction(main, R.id.selection_mark_read);

        // Each shortcut opens its view; a shortcut shown in the toolbar shows the active icon
        // there, one in the overflow keeps the plain icon.
        String[][] views = {
            {"app://favorites", "Alpha #1"}, {"app://series", "Alpha", "Beta"}, {"app://folder", "Comics"},
            {"app://reading"}, {"app://read", "Beta #2"}, {"app://unread", "Alpha #1"}, null, {"app://download"}};
        int[] icons = {R.drawable.ic_cloud_favorite_active_vector, R.drawable.ic_grid_active_vector,
            R.drawable.ic_folder_active_vector, R.drawable.ic_reader_active_vector, R.drawable.ic_book_read_vector,
            R.drawable.ic_book_unread_vector, 0, R.drawable.ic_cloud_download_active_vector};
        for (int code = 0; code < views.length; code++) {
            if (views[code] == null) {
                continue;
            }
            openShortcut(main, code);
            awaitLoaded(main);
            assertEquals(Uri.parse(views[code][0]), browser(main).getCurrentUri());
            // Dropping the URI leaves the expected titles, an empty list for the reading and
            // download views.
            assertEquals(Arrays.asList(views[code]).subList(1, views[code].length), titles(main));
            MenuItemImpl item = (MenuItemImpl)
                    ((Toolbar) main.findViewById(R.id.browser_toolbar)).getMenu().findItem(code);
            assertEquals(icons[code], shadowOf(item.getIcon()).getCreatedFromResId());
            // Only codes 4 and 5 were sent to the overflow.
            assertEquals(code != 4 && code != 5, item.isActionButton());
        }
        assertNull(((Toolbar) main.findViewById(R.id.browser_toolbar)).getMenu().findItem(6));
        // An empty view shows the icon of its kind.
        ImageView empty = browser(main).getView().findViewById(R.id.fragment_emptyImage);
        assertEquals(R.drawable.ic_cloud_download_vector, shadowOf(empty.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFolderThatNeedsAGrantAsksForItAndKeepsIt() {
        // root must be set before the provider is registered, because every document id is
        // resolved against it.
        StorageDocuments.root = comics.getParentFile();
        Robolectric.setupContentProvider(StorageDocuments.class, StorageDocuments.AUTHORITY);
        // The app's start as TestHost.startMainScreen makes it, keeping the screen's controller.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.splash_continue).performClick();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        MainActivity main = screen.get();
        TestHost.idle();
        // With all-files access: Comics becomes a library location and is listed.
        addComicsLocation(main);
        cell(main, "Alpha 01.cbz");

        // Then the access is withdrawn: a comic of the library asks for its folder.
        setAllFilesAccess(AppOpsManager.MODE_IGNORED);
        openShortcut(main, 2);
        click(main, "Comics");
        cell(main, "Alpha 01.cbz").performClick();
        TestHost.idle();
        // With no grant, the click starts nothing and instead offers the Open action.
        assertNull(shadowOf(main).getNextStartedActivity());
        click(main, main.getString(R.string.action_open));
        Uri comicsTree = DocumentsContract.buildTreeDocumentUri(StorageDocuments.AUTHORITY, "primary:Comics");
        // The picker opens at the comic's document inside the Comics tree; once that tree is
        // granted, the same click starts the reader.
        pickTree(screen, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AComics/document/primary%3AComics%2FAlpha%2001.cbz"), comicsTree);
        cell(main, "Alpha 01.cbz").performClick();
        assertEquals(ReaderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The volume itself still refuses its listing: its icon shows, and the toolbar offers
        // the access.
        main.onBackPressed();
        main.onBackPressed();
        main.onBackPressed();
        TestHost.idle();
        assertEquals(Uri.parse("media://primary"), browser(main).getCurrentUri());
        Toolbar toolbar = main.findViewById(R.id.browser_toolbar);
        // The grant item appears only after the refused listing has come back, hence the wait.
        TestHost.waitFor(() -> toolbar.getMenu().findItem(R.id.action_grant_access).isVisible(), 5000);
        ImageView empty = browser(main).getView().findViewById(R.id.fragment_emptyImage);
        assertEquals(R.drawable.ic_media_vector, shadowOf(empty.getDrawable()).getCreatedFromResId());
        toolbar.getMenu().performIdentifierAction(R.id.action_grant_access, 0);
        Uri volumeTree = DocumentsContract.buildTreeDocumentUri(StorageDocuments.AUTHORITY, "primary:");
        // The volume tree id ends with a colon, which check takes as covering every folder on the
        // volume.
        pickTree(screen, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A/document/primary%3A"), volumeTree);
        // Both grants are kept, and the volume lists through them.
        List<Uri> granted = new ArrayList<>();
        for (UriPermission permission : main.getContentResolver().getPersistedUriPermissions()) {
            granted.add(permission.getUri());
        }
        // Grants are listed in the order they were given.
        assertEquals(Arrays.asList(comicsTree, volumeTree), granted);
        assertFalse(toolbar.getMenu().findItem(R.id.action_grant_access).isVisible());
        click(main, "Comics");
        // Comics now lists through the volume grant, and Beta's cover is blue.
        assertEquals(0xff0000ff, coverPixel(main, "Beta 02.cbz"));
    }

    /**
     * Checks that the folder picker was started for 62954 at initialUri, then lets the user pick
     * tree there; the screen is covered meanwhile.
     */
    public static void pickTree(ActivityController<MainActivity> screen, Uri initialUri, Uri tree) {
        // The result goes to the activity that started the picker, so it must be the controller's.
        MainActivity main = screen.get();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Only the request code's low 16 bits are compared, so bits set above them do not matter.
        assertEquals(62954, picker.requestCode & 0xffff);
        assertEquals(initialUri, picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        // Pausing and stopping first, then restarting and resuming, matches the lifecycle around a
        // covering picker, so the result arrives at a stopped screen.
        screen.pause().stop();
        // The persistable flag lets the grant be kept, which the persisted-permission list checked
        // later needs.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        screen.restart().start().resume();
        TestHost.idle();
    }

    /**
     * The external storage documents provider: lists and opens the primary volume's files for
     * the folder trees granted to the app, and refuses any other.
     */
    public static class StorageDocuments extends ContentProvider {
        /**
         * The platform's external storage authority, so the content URIs the app builds resolve to
         * this class.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";
        /**
         * Static because Robolectric creates the provider; set by the test before registration.
         */
        static File root;

        @Override
        public boolean onCreate() {
            // Nothing to prepare; root is read on each call.
            return true;
        }

        /**
         * Returns the file for the URI's document when some persisted grant covers the URI's tree,
         * comparing tree ids rather than document ids.
         */
        private File check(Uri uri) {
            String tree = DocumentsContract.getTreeDocumentId(uri);
            for (UriPermission grant : getContext().getContentResolver().getPersistedUriPermissions()) {
                String granted = DocumentsContract.getTreeDocumentId(grant.getUri());
                // A tree matches a grant that is equal to it or that prefixes it at a folder
                // boundary: granted primary:Comics covers primary:Comics/Gamma but not
                // primary:ComicsX. A granted primary: ends with a colon and covers the whole
                // volume.
                if (tree.equals(granted) || tree.startsWith(granted.endsWith(":") ? granted : granted + "/")) {
                    String doc = DocumentsContract.getDocumentId(uri);
                    // The part after the first colon is the path under root: primary:Comics/Alpha
                    // 01.cbz becomes root/Comics/Alpha 01.cbz.
                    return new File(root, doc.substring(doc.indexOf(':') + 1));
                }
            }
            // Raised when no grant matches; the volume's listing is refused this way until its own
            // grant is given.
            throw new SecurityException("Permission Denial: " + uri);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = check(uri);
            String doc = DocumentsContract.getDocumentId(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("children".equals(uri.getLastPathSegment())) {
                for (File child : file.listFiles()) {
                    // Child ids join the parent id with a slash, except after a volume id's colon:
                    // primary: plus Comics gives primary:Comics.
                    addRow(cursor, (doc.endsWith(":") ? doc : doc + "/") + child.getName(), child);
                }
            } else if (file.exists()) {
                addRow(cursor, doc, file);
            }
            return cursor;
        }

        /**
         * MatrixCursor ignores values for columns missing from the projection, so these rows fit
         * whatever columns the app asks for.
         */
        private static void addRow(MatrixCursor cursor, String doc, File file) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add("document_id", doc);
            // Folders get the directory MIME type, which marks them as browsable; every file is
            // plain octet-stream.
            row.add("mime_type", file.isDirectory() ? "vnd.android.document/directory" : "application/octet-stream");
            row.add("_size", file.length());
            row.add("last_modified", file.lastModified());
            row.add("_display_name", file.getName());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Passes the same grant check and always opens read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(check(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // No type is reported, and the write operations below change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- helpers ----

    /** A fresh start with all-files access and a Comics folder of three books, one in a sub-folder. */
    public static File comicsFolder() throws Exception {
        // setUp gives a fresh volume; cbz creates Comics and Gamma. Alpha has a red and a green
        // page, Beta is blue and Inner is yellow.
        File comics = new File(TestHost.setUp(), "Comics");
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        TestFiles.cbz(new File(comics, "Alpha 01.cbz"), 0xff0000, 0x00ff00);
        TestFiles.cbz(new File(comics, "Beta 02.cbz"), 0x0000ff);
        TestFiles.cbz(new File(comics, "Gamma/Inner 03.cbz"), 0xffff00);
        return comics;
    }

    /** Comics, picked under Internal Storage, becomes a library location and is opened. */
    private static void addComicsLocation(MainActivity main) {
        click(main, "Internal Storage");
        longClick(main, "Comics");
        selectionAction(main, R.id.selection_add_location);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        click(main, "Comics");
    }

    /** All-files access is the app op Environment.isExternalStorageManager checks. */
    public static void setAllFilesAccess(int mode) {
        // The op is set for the uid that TestHost.setUp maps to this package.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /**
     * Two spans in the grid, one in the one-span mode.
     */
    public static int spans(MainActivity main) {
        return ((StaggeredGridLayoutManager) list(main).getLayoutManager()).getSpanCount();
    }

    /** Waits until the list shows entries or its empty-state icon. */
    public static void awaitLoaded(MainActivity main) {
        // Checks the browser and its view before reading the list, since list returns null until
        // the fragment's view exists.
        TestHost.waitFor(() -> browser(main) != null && browser(main).getView() != null
                && (list(main).getAdapter().getItemCount() > 0
                || browser(main).getView().findViewById(R.id.fragment_emptyImage).getVisibility() == View.VISIBLE), 5000);
    }

    public static void longClick(MainActivity main, String fileName) {
        cell(main, fileName).performLongClick();
        TestHost.idle();
    }

    /** Picks an item of the browse screen's toolbar: a bulk action while entries are selected. */
    public static void selectionAction(MainActivity main, int id) {
        // Asserts the item is visible first, so a test fails when the screen does not offer the
        // action.
        Toolbar toolbar = main.findViewById(R.id.browser_toolbar);
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
        TestHost.idle();
    }

    /** Invokes a toolbar shortcut (item ids are the shortcut codes, favourites 0 … downloads 7). */
    public static void openShortcut(MainActivity main, int code) {
        // Works because the menu item ids equal the shortcut codes.
        selectionAction(main, code);
    }

    /** Pulls the list down past the trigger distance and lets go. */
    public static void pull(MainActivity main) {
        // Moves from y 10 to 1200 in 20-pixel steps, timed from t, then releases at 1300 ms; the
        // distance is past the layout's trigger.
        ViewGroup layout = browser(main).getView().findViewById(R.id.fragment_refreshLayout);
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1200; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        assertTrue(((SwipeRefreshLayout) layout).isRefreshing());
        // The layout reports the pull when its spinner's animation ends on a drawn frame, which
        // Robolectric does not draw: the spinner is told its animation ended.
        try {
            // onAnimationEnd is protected on View, so it is made accessible; the spinner child is
            // matched by its simple class name.
            Method ended = View.class.getDeclaredMethod("onAnimationEnd");
            ended.setAccessible(true);
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                    ended.invoke(layout.getChildAt(i));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        TestHost.idle();
    }

    public static List<String> titles(MainActivity main) {
        List<String> names = new ArrayList<>();
        // Reads the entries the adapter's selection tracker holds, off screen ones included,
        // skipping empty-source placeholders.
        RecyclerView rv = list(main);
        for (Object o : ((BrowseFragment.ItemAdapter) rv.getAdapter()).selectionTracker.getItems()) {
            ComicDatabase.BookEntry e = (ComicDatabase.BookEntry) o;
            if (!e.isEmptySource()) {
                names.add(e.describe());
            }
        }
        return names;
    }

    public static void assertOrder(MainActivity main, String... expected) {
        List<String> want = Arrays.asList(expected);
        try {
            // On timeout, the assertion is repeated so the failure shows the expected and actual
            // lists.
            TestHost.waitFor(() -> want.equals(titles(main)), 3000);
        } catch (AssertionError e) {
            assertEquals(want, titles(main));
        }
    }

    public static BrowseFragment browser(MainActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // null while the container holds another fragment.
        return f instanceof BrowseFragment ? (BrowseFragment) f : null;
    }

    public static RecyclerView list(MainActivity main) {
        BrowseFragment f = browser(main);
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.fragment_recyclerView);
    }

    /** The cell showing the entry with this file name, once the list shows it. */
    public static View cell(MainActivity main, String fileName) {
        View[] out = new View[1];
        // Waits up to 5000 ms for the cell to be laid out.
        TestHost.waitFor(() -> (out[0] = findCell(main, fileName)) != null, 5000);
        return out[0];
    }

    public static View findCell(MainActivity main, String fileName) {
        RecyclerView rv = list(main);
        if (rv == null) {
            return null;
        }
        // Only attached child views are searched, so an entry scrolled out of view is not found;
        // the match is on the entry's file name, not its title.
        for (int i = 0; i < rv.getChildCount(); i++) {
            androidx.recyclerview.widget.RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(i));
            if (h instanceof BrowseFragment.FileHolder && ((BrowseFragment.FileHolder) h).item != null
                    && fileName.equals(((BrowseFragment.FileHolder) h).item.feed.getFileName())) {
                return h.itemView;
            }
        }
        return null;
    }

    /** The entry shown in the cell with this file name. */
    public static ComicDatabase.BookEntry entry(MainActivity main, String fileName) {
        View cell = cell(main, fileName);
        // Uses cell, so it waits for the entry to show before reading its holder.
        return ((BrowseFragment.FileHolder) list(main).getChildViewHolder(cell)).item;
    }

    public static int coverPixel(MainActivity main, String fileName) {
        int[] pixel = new int[1];
        TestHost.waitFor(() -> {
            View cell = findCell(main, fileName);
            // Anything but a BitmapDrawable, such as no drawable yet, keeps the wait going.
            Drawable d = cell == null ? null : ((ImageView) cell.findViewById(R.id.cell_thumbnail)).getDrawable();
            if (!(d instanceof BitmapDrawable)) {
                return false;
            }
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            // The centre pixel of a single-colour page gives its ARGB colour.
            pixel[0] = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            return true;
        }, 5000);
        return pixel[0];
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static void setViewMode(MainActivity main, int buttonId) {
        click(main, main.getString(R.string.menu_view_mode));
        View sheet = sortSheet(main);
        // The button sets the view mode; the sheet is then closed with back.
        sheet.findViewById(buttonId).performClick();
        TestHost.idle();
        closeSortSheet(main);
    }

    public static View sortSheet(MainActivity main) {
        View[] out = new View[1];
        TestHost.waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Waits until the sheet's view exists, because the sheet is shown as a dialog
                // fragment after the click.
                if (f instanceof SortSheetFragment && f.getView() != null) {
                    out[0] = f.getView();
                    return true;
                }
            }
            return false;
        }, 5000);
        return out[0];
    }

    /** Back on the open sort sheet closes it. */
    public static void closeSortSheet(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Back on the sheet's dialog closes it, the way a user would.
            if (f instanceof SortSheetFragment) {
                ((SortSheetFragment) f).getDialog().onBackPressed();
            }
        }
        TestHost.idle();
    }

    /** Clicks the view showing this text (or described by it), once it is on screen. */
    public static void click(MainActivity main, String text) {
        // TestHost.click waits up to 5000 ms for the text and clicks its nearest clickable
        // ancestor.
        TestHost.click(main.getWindow().getDecorView(), text);
    }
}
