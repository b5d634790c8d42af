/*
 * Drives ComicDatabase against a real SQLite file, with real CBZ files written under the external
 * storage's Comics folder. Each test starts a fresh host, writes its comics with comic(), opens
 * the singleton with open() and usually registers the folder with addLibrary() before listing or
 * indexing. list() returns entries that names() reduces to file or group names, so assertions
 * compare string lists, and sorted() is used wherever the database's order is not under test. The
 * singleton is cleared by reflection before and after each test, so every test gets a helper bound
 * to its own application. The upgrade tests write an old schema with oldDatabase() before the
 * first open().
 */
package app.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.SparseBooleanArray;

import app.content.CDisplayApp;
import app.content.SelectionState;

import com.galdenor.cdisplay.TestFiles;
import com.galdenor.cdisplay.TestHost;
import com.galdenor.cdisplay.settings.AppSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library database on a real SQLite file: schema and upgrades, reading progress, favourites,
 * library views, locations, sort orders and the next/previous comic. Comics are real CBZ files
 * under media://primary/Comics/ (the external storage folder), reached as the browser, the reader,
 * the selection and the background service reach them.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicDatabaseTest {
    /**
     * Locations and uri() are built from this, and the migration test compares a location's uri
     * with Uri.parse(FOLDER), so the trailing slash is part of the expected value.
     */
    private static final String FOLDER = "media://primary/Comics/";
    private CDisplayApp app;
    /**
     * The folder on external storage that FOLDER addresses; comic() writes beneath it.
     */
    private File root;
    /**
     * Null until open() runs, which is why tearDown checks it before closing.
     */
    private ComicDatabase db;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        // Granted before any test runs, since every test lists or indexes files under external
        // storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        app = CDisplayApp.getInstance();
        root = new File(Environment.getExternalStorageDirectory(), "Comics");
        // Cleared before the first open() so getInstance builds a helper for this test's
        // application instead of returning one cached by an earlier test.
        forgetInstance();
    }

    @After
    public void tearDown() throws Exception {
        // Null only if the test failed before calling open().
        if (db != null) {
            db.close();
        }
        // Cleared after closing so the next test is never handed a closed helper.
        forgetInstance();
    }

    /** The helper is a process-wide singleton; each test's application has its own data folder. */
    private static void forgetInstance() throws Exception {
        // The static field is looked up by its name "cb"; if that field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in setUp.
        Field instance = ComicDatabase.class.getDeclaredField("cb");
        instance.setAccessible(true);
        // A static field, so the target object is null.
        instance.set(null, null);
    }

    private ComicDatabase open() {
        // Kept in the field so tearDown can close whatever the test opened.
        db = ComicDatabase.getInstance(app);
        return db;
    }

    private File comic(String path, long date, int pages) throws Exception {
        // One colour per page, so pages sets the archive's page count; every page gets the same
        // colour.
        int[] colors = new int[pages];
        Arrays.fill(colors, 0x3366cc);
        File file = TestFiles.cbz(new File(root, path), colors);
        // The modification time is what the date orders sort by; sortsAListingByEachOrder relies
        // on the distinct dates given here.
        file.setLastModified(date);
        return file;
    }

    private static Uri uri(String path) {
        return Uri.parse(FOLDER).buildUpon().appendEncodedPath(Uri.encode(path, "/")).build();
    }

    private ComicDatabase.Location addLibrary() {
        // Flags 1 puts the location in the library; the locations test shows that adding bit 2
        // takes its comics out of the library views.
        return db.insertLocation(db.getWritableDatabase(), "Comics", 1, null, null, Uri.parse(FOLDER));
    }

    /** Lists an address with the arguments the browser passes (natural sort, separator). */
    private List<ComicDatabase.BookEntry> list(String address, int sortMode, boolean plain) throws Exception {
        return db.listEntries(Uri.parse(address), true, sortMode, plain, false, true, false, false, true, true, null);
    }

    private List<ComicDatabase.BookEntry> list(String address) throws Exception {
        // Order 0 without plain: in sortsAListingByEachOrder it puts "The Batman 01.cbz" between
        // Avengers and Catwoman, so the leading article is not compared; with plain it sorts last.
        return list(address, 0, false);
    }

    /** File names (or group names), with "|" for the separator. */
    private static List<String> names(List<ComicDatabase.BookEntry> entries) {
        List<String> names = new ArrayList<>();
        for (ComicDatabase.BookEntry entry : entries) {
            // Group rows (series, folders) also carry a feed, whose file name is the group name,
            // as the favourites test shows with "Batman".
            names.add(entry.isEmptySource() ? "|" : entry.feed.getFileName());
        }
        return names;
    }

    /** The same names in alphabetical order, without the separator. */
    private static List<String> sorted(List<String> names) {
        // remove(Object) drops only the first "|", which is enough because a listing has at most
        // one separator. The argument list is modified in place; callers pass fresh lists from
        // names(), or a subList whose sort must reorder the backing list.
        names.remove("|");
        Collections.sort(names);
        return names;
    }

    private static ComicDatabase.BookEntry find(List<ComicDatabase.BookEntry> entries, String name) {
        for (ComicDatabase.BookEntry entry : entries) {
            // The first entry with that name wins; the tests keep names unique within a listing.
            if (name.equals(entry.feed.getFileName())) {
                return entry;
            }
        }
        // The message lists what was there, so a missing entry shows the actual listing.
        throw new AssertionError(name + " not in " + names(entries));
    }

    private SQLiteDatabase oldDatabase(int version) {
        // The same file name the helper opens, so the tables written here are the ones it finds
        // and upgrades.
        File file = app.getDatabasePath("cdisplay");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Stores the schema version the helper compares with its own on open; the caller must
        // close this handle before open().
        old.setVersion(version);
        return old;
    }

    @Test
    public void upgradeFromVersion2RebuildsTheLibrary() throws Exception {
        SQLiteDatabase old = oldDatabase(2);
        old.execSQL("CREATE TABLE COMICS (id INTEGER PRIMARY KEY AUTOINCREMENT, last_page INTEGER, page_count INTEGER, path TEXT, serie TEXT, title TEXT, num_start INTEGER, num_end INTEGER, volume INTEGER, count INTEGER, year INTEGER, category INTEGER, length INTEGER, status INTEGER, favorite INTEGER, loc_type INTEGER)");
        old.execSQL("CREATE TABLE LOCATIONS (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, uri TEXT, user TEXT, password TEXT, flags INTEGER, ordering INTEGER)");
        // A location row that must not survive the rebuild.
        old.execSQL("INSERT INTO LOCATIONS (name, uri, flags, ordering) VALUES ('Old', 'file:///old/', 1, 1)");
        old.close();
        // Set beforehand so the test can see the rebuild clear it.
        AppSettings.setOnboarded(app, true);
        comic("Batman 001.cbz", 1000L, 1);

        open();
        // Rebuilt at the current version: old rows and settings are gone, nothing is left to do.
        assertEquals(25, db.getReadableDatabase().getVersion());
        assertTrue(db.getLocations(false).isEmpty());
        assertFalse(AppSettings.isOnboarded(app));
        assertFalse(db.hasPendingWork());
        // The rebuilt tables accept new locations and favourites right away.
        addLibrary();
        db.setFavorite("Batman", true);
        assertEquals(Arrays.asList("Batman 001.cbz"), names(list(FOLDER)));
        assertEquals(Arrays.asList("Batman"), names(list("app://favorites")));
    }

    @Test
    public void upgradeFromVersion4KeepsProgressAndRunsThePendingWork() throws Exception {
        File file = comic("Batman 001.cbz", 1000L, 2);
        SQLiteDatabase old = oldDatabase(4);
        old.execSQL("CREATE TABLE comics (id INTEGER PRIMARY KEY AUTOINCREMENT, last_page INTEGER, page_count INTEGER, path TEXT, serie TEXT, title TEXT, num_start INTEGER, num_end INTEGER, volume INTEGER, count INTEGER, year INTEGER, category INTEGER, length INTEGER, status INTEGER, favorite INTEGER, loc_type INTEGER)");
        // One row per path, as in the old schema.
        old.execSQL("CREATE UNIQUE INDEX comics_path_index on comics(path)");
        old.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, uri TEXT, user TEXT, password TEXT, flags INTEGER, ordering INTEGER)");
        ContentValues row = new ContentValues();
        row.put("path", Uri.fromFile(file).toString());
        row.put("last_page", 1);
        row.put("page_count", 2);
        row.put("status", 1);
        row.put("category", 2);
        row.put("loc_type", 0);
        row.put("favorite", 0);
        // The row id is kept to show that migration keeps ids, so reading state stays attached.
        long id = old.insert("comics", null, row);
        old.execSQL("INSERT INTO locations (name, uri, flags, ordering) VALUES (?, ?, 1, 1)",
                new Object[]{"Comics", Uri.fromFile(root).toString() + "/"});
        old.close();

        open();
        // The upgrade itself only queues the conversion; flushPending runs it before anything is
        // asserted.
        assertTrue(db.hasPendingWork());
        db.flushPending();
        assertFalse(db.hasPendingWork());
        // The file paths became media addresses and the name was parsed again: the comic, with its
        // page, is in the library under the migrated location.
        assertEquals(Uri.parse(FOLDER), ((ComicDatabase.Location) db.getLocations(false).get(0)).uri);
        assertEquals(Arrays.asList("Batman"), names(list("app://series")));
        ComicDatabase.BookEntry entry = find(list("app://reading"), "Batman 001.cbz");
        assertEquals(id, entry.dbId);
        // In BookEntry, pageCount carries the last page read (1 here; 4 after markPageRead(id, 4)
        // below), and readPages carries a count: 12 for a comic given 12 by updateComicSettings,
        // and 3 comics for the Batman series group.
        assertEquals(1, entry.pageCount);
        assertEquals(1, db.getReadingState(id).lastPage);
        // Columns and the favourites table of later versions are there.
        db.updateComicSettings(id, 2, 2, 1, 1, null);
        assertEquals(2, db.getReadingState(id).direction);
        db.setFavorite("Batman", true);
        assertEquals(Arrays.asList("Batman"), names(list("app://favorites")));
    }

    @Test
    public void recordsReadingProgressAndStatus() throws Exception {
        comic("Batman 001.cbz", 1000L, 3);
        comic("Batman 002.cbz", 2000L, 3);
        open();
        addLibrary();
        // Recorded when the reader opens it, found again by the reader and by the browser.
        long id = db.getComicId(new SafFile(uri("Batman 001.cbz")));
        assertTrue(id > 0);
        assertEquals(id, db.getComicId(new SafFile(uri("Batman 001.cbz"))));
        assertEquals(id, find(list(FOLDER), "Batman 001.cbz").dbId);

        // What the reader saves while a comic is read, and reads back when it is opened again.
        SparseBooleanArray bookmarks = new SparseBooleanArray();
        // Put out of order (7, then 2); both come back from getReadingState.
        bookmarks.put(7, true);
        bookmarks.put(2, true);
        db.markPageRead(id, 4);
        // Called after markPageRead, and the last page of 4 survives it, so saving settings does
        // not overwrite progress.
        db.updateComicSettings(id, 12, 2, 1, 2, bookmarks);
        ComicDatabase.ReadingState state = db.getReadingState(id);
        assertEquals(4, state.lastPage);
        assertEquals(2, state.direction);
        assertEquals(1, state.crop);
        assertEquals(2, state.color);
        assertEquals(2, state.bookmarks.size());
        assertTrue(state.bookmarks.get(2) && state.bookmarks.get(7));
        ComicDatabase.BookEntry entry = find(list(FOLDER), "Batman 001.cbz");
        assertEquals(4, entry.pageCount);
        assertEquals(12, entry.readPages);
        // Parsed from the "001" in the file name.
        assertEquals(1, entry.seriesIndex);
        // Follows from the direction 2 saved above.
        assertTrue(entry.rightToLeft);
        assertEquals(1, db.countStartedComics());
        assertEquals(Arrays.asList("Batman 001.cbz"), names(list("app://reading")));
        // The folder's cover comes from the comic being read; a right-to-left comic is no folder.
        ComicDatabase.LibraryItem first = db.findFirstItem(Uri.parse(FOLDER));
        assertEquals(id, first.getId());
        assertFalse(first.isFolder());

        // Marked read from the selection: out of "reading", into "read", its page forgotten.
        SelectionState selection = new SelectionState();
        selection.addEntry(entry);
        // Status 2 is read and 0 is unread, as the series lines below show. Marking a comic read
        // also sets its last page back to 0.
        selection.applyStatus(2);
        assertEquals(Arrays.asList("Batman 001.cbz"), names(list("app://read")));
        assertEquals(0, db.getReadingState(id).lastPage);
        assertEquals(Arrays.asList("Batman 002.cbz"), names(list("app://unread")));
        // The whole series at once.
        selection = new SelectionState();
        // Selecting the series group applies the status to every comic in it, across both issues.
        selection.addEntry(find(list("app://series"), "Batman"));
        selection.applyStatus(2);
        assertEquals(Arrays.asList("Batman 001.cbz", "Batman 002.cbz"), names(list("app://read")));
        selection.applyStatus(0);
        assertEquals(Arrays.asList("Batman 001.cbz", "Batman 002.cbz"), names(list("app://unread")));
    }

    @Test
    public void favouritesByComicSeriesAndFolder() throws Exception {
        comic("Batman 001.cbz", 1000L, 1);
        comic("Batman 002.cbz", 1000L, 1);
        comic("Superman 005.cbz", 1000L, 1);
        comic("Sub/Xmen 01.cbz", 1000L, 1);
        open();
        addLibrary();
        // Listing a folder records its comics. Sub is listed first so that Xmen 01 is already
        // known when its folder is marked a favourite.
        list(FOLDER + "Sub/");
        List<ComicDatabase.BookEntry> folder = list(FOLDER);
        assertTrue(list("app://favorites").isEmpty());

        // The selection marks a comic, a series group, a folder group and a folder row.
        SelectionState selection = new SelectionState();
        selection.addEntry(find(folder, "Superman 005.cbz"));
        selection.addEntry(find(list("app://series"), "Batman"));
        selection.addEntry(find(list("app://folder"), "Sub"));
        // Sub is selected twice, as a folder group and as a folder row, yet the favourites show it
        // once.
        selection.addEntry(find(folder, "Sub"));
        selection.applyFavorites(true);
        List<ComicDatabase.BookEntry> favourites = list("app://favorites");
        // Xmen 01 appears as a comic because its folder Sub was marked; Batman appears as a group
        // and Superman 005 as a comic.
        assertEquals(Arrays.asList("Batman", "Sub", "Superman 005.cbz", "Xmen 01.cbz"), sorted(names(favourites)));
        ComicDatabase.BookEntry series = find(favourites, "Batman");
        assertTrue(series.isFolder() && series.checked);
        // For a series group this is its number of comics: two Batman issues.
        assertEquals(2, series.readPages);
        assertEquals(Uri.parse("app://series/Batman"), series.feed.getUri());
        assertEquals(Uri.parse("app://folder/Sub"), find(favourites, "Sub").feed.getUri());
        assertTrue(find(list("app://series"), "Batman").checked);
        assertFalse(find(list("app://series"), "Superman").checked);
        // flagsA is 1 on a favourite comic and on a favourite folder row alike.
        assertEquals(1, find(list(FOLDER), "Superman 005.cbz").flagsA);
        assertEquals(1, find(list(FOLDER), "Sub").flagsA);

        selection.applyFavorites(false);
        assertTrue(list("app://favorites").isEmpty());
    }

    /**
     * A folder named with a glob character: indexing it again drops a comic deleted from it, and
     * marking it a favourite marks no comic of a folder that the character would match.
     */
    @Test
    public void aFolderNamedWithAGlobCharacterMatchesOnlyItself() throws Exception {
        // "Best of" is a name the pattern Best* would match as a glob, so its comic must stay out
        // of every step that touches Best*.
        File gone = comic("Best*/Batman 001.cbz", 1000L, 1);
        comic("Best*/Batman 002.cbz", 1000L, 1);
        comic("Best of/Xmen 01.cbz", 1000L, 1);
        open();
        addLibrary();
        assertTrue(db.indexFolder(app, Uri.parse(FOLDER)));
        // Both Best* issues are indexed before the delete.
        assertEquals(2, find(list("app://series"), "Batman").readPages);

        assertTrue(gone.delete());
        // The reindexed address keeps '*' unencoded; only that folder is walked, and the deleted
        // issue drops out of the series count.
        assertTrue(db.indexFolder(app, Uri.parse(FOLDER + "Best*/")));
        assertEquals(1, find(list("app://series"), "Batman").readPages);

        SelectionState selection = new SelectionState();
        selection.addEntry(find(list(FOLDER), "Best*"));
        selection.applyFavorites(true);
        // Only the remaining Best* issue; Xmen 01 from "Best of" is not marked.
        assertEquals(Arrays.asList("Batman 002.cbz"), names(list("app://favorites")));
    }

    @Test
    public void libraryViewsGroupCountAndSearch() throws Exception {
        comic("Batman 001 (2010).cbz", 1000L, 1);
        comic("Batman 002 (2010).cbz", 1000L, 2);
        comic("Superman 005.cbz", 1000L, 1);
        comic("Sub/Batman 003 (2010).cbz", 1000L, 1);
        comic("Sub/Xmen 01.cbz", 1000L, 1);
        open();
        addLibrary();
        // The background service indexes the whole location, sub-folders included.
        assertTrue(db.indexFolder(app, Uri.parse(FOLDER)));

        List<ComicDatabase.BookEntry> series = list("app://series");
        assertEquals(Arrays.asList("Batman", "Superman", "Xmen"), sorted(names(series)));
        assertEquals(3, find(series, "Batman").readPages);
        assertTrue(find(series, "Batman").isFolder());
        List<ComicDatabase.BookEntry> folders = list("app://folder");
        assertEquals(Arrays.asList("Comics", "Sub"), sorted(names(folders)));
        // Counts comics directly in each folder: Batman 001, Batman 002 and Superman 005 in
        // Comics; Batman 003 and Xmen 01 in Sub.
        assertEquals(3, find(folders, "Comics").readPages);
        assertEquals(2, find(folders, "Sub").readPages);
        assertEquals(Arrays.asList("Batman 001 (2010).cbz", "Batman 002 (2010).cbz", "Batman 003 (2010).cbz"),
                names(list("app://series/Batman")));
        assertEquals(Arrays.asList("Batman 003 (2010).cbz", "Xmen 01.cbz"), names(list("app://folder/Sub")));

        // Reading status: read, reading (with the next issue suggested) and unread.
        long first = find(list(FOLDER), "Batman 001 (2010).cbz").dbId;
        // Marking the first issue read moves the next issue, 002, into "reading", and it is
        // counted as the one new chapter.
        db.resetStatus(first, 2);
        assertEquals(Arrays.asList("Batman 001 (2010).cbz"), names(list("app://read")));
        assertEquals(Arrays.asList("Batman 002 (2010).cbz"), names(list("app://reading")));
        assertEquals(1, db.countNewChapters());
        assertEquals(Arrays.asList("Batman 002 (2010).cbz", "Batman 003 (2010).cbz", "Superman 005.cbz", "Xmen 01.cbz"),
                sorted(names(list("app://unread"))));
        ComicDatabase.BookEntry batman = find(list("app://series"), "Batman");
        assertEquals(1, batman.flagsC);
        assertEquals(2, batman.flagsD);

        // Downloads: a comic with a local copy.
        long superman = find(list(FOLDER), "Superman 005.cbz").dbId;
        // The copy file is never created, yet the usage below equals Superman's own length, so the
        // stats use the recorded comic's length rather than the copy's.
        db.setLocalCopy(superman, Uri.fromFile(new File(root, "copy.cbz")));
        assertEquals(Arrays.asList("Superman 005.cbz"), names(list("app://download")));
        // A zeroed count and length that getLocalStats fills in.
        ComicDatabase.IndexedValue usage = new ComicDatabase.IndexedValue(0, 0L);
        db.getLocalStats(usage);
        assertEquals(1, usage.count);
        assertEquals(new File(root, "Superman 005.cbz").length(), usage.totalLength);

        // Search by title, by series and by folder; an empty search lists nothing.
        assertEquals(Arrays.asList("Batman 001 (2010).cbz", "Batman 002 (2010).cbz", "Batman 003 (2010).cbz"),
                sorted(names(list("app://query?q=batman&t=0"))));
        assertEquals(Arrays.asList("Batman 003 (2010).cbz"), names(list("app://query?q=batman%203&t=0")));
        assertEquals(Arrays.asList("Batman", "Superman"), sorted(names(list("app://query?q=man&t=1"))));
        assertEquals(Arrays.asList("Sub"), names(list("app://query?q=su&t=2")));
        // Without a q parameter nothing is listed.
        assertTrue(list("app://query").isEmpty());
    }

    @Test
    public void turningOffACategoryDropsItsComics() throws Exception {
        comic("Batman 001.cbz", 1000L, 1);
        // All three files are written by TestFiles.cbz and differ only in extension, so the
        // category switches below act on the extension.
        comic("Old 01.zip", 1000L, 1);
        comic("Doc 01.pdf", 1000L, 1);
        open();
        addLibrary();
        list(FOLDER);
        assertEquals(Arrays.asList("Batman 001.cbz", "Doc 01.pdf", "Old 01.zip"), sorted(names(list("app://unread"))));
        // Plain archives, then PDFs, stop being comics: their rows go (in the background), the
        // rest stay.
        AppSettings.setArchivesAreComics(app, false);
        // The setting change removes rows in the background. waitFor polls for up to 5000 ms until
        // getLength goes negative, which it does once the row is gone.
        TestHost.waitFor(() -> db.getLength(uri("Old 01.zip")) < 0, 5000);
        assertEquals(Arrays.asList("Batman 001.cbz", "Doc 01.pdf"), sorted(names(list("app://unread"))));
        AppSettings.setEnablePdf(app, false);
        TestHost.waitFor(() -> db.getLength(uri("Doc 01.pdf")) < 0, 5000);
        assertEquals(Arrays.asList("Batman 001.cbz"), names(list("app://unread")));
    }

    @Test
    public void locationsAddEditReorderDelete() throws Exception {
        comic("Batman 001.cbz", 1000L, 1);
        new File(Environment.getExternalStorageDirectory(), "Other").mkdirs();
        open();
        // The "Comics" folder row of the storage listing is added to the library from the selection.
        SelectionState selection = new SelectionState();
        // The storage root lists Comics as a folder row.
        selection.addEntry(find(list("media://primary/"), "Comics"));
        // Adding that row makes a location named after the folder, whose uri is the folder's
        // address with its trailing slash.
        selection.updateLabels(null, 1);
        ComicDatabase.Location comics = (ComicDatabase.Location) db.getLocations(false).get(0);
        assertEquals("Comics", comics.name);
        assertEquals(Uri.parse(FOLDER), comics.uri);
        // A second one from the location editor.
        ComicDatabase.Location other = db.insertLocation(db.getWritableDatabase(), "Other", 0, null, null,
                Uri.parse("media://primary/Other/"));
        // New locations follow the order in which they were added.
        assertEquals(Arrays.asList(comics.id, other.id), ids(db.getLocations(false)));
        list(FOLDER);
        assertEquals(Arrays.asList("Batman"), names(list("app://series")));

        // Edited: renamed and taken out of the library, its comics leave the library views.
        db.updateLocation(comics.id, "Renamed", 1 | 2, null, null, Uri.parse(FOLDER));
        ComicDatabase.Location edited = (ComicDatabase.Location) db.getLocations(false).get(0);
        assertEquals("Renamed", edited.name);
        assertEquals(3, edited.flags);
        assertTrue(list("app://series").isEmpty());
        db.updateLocation(comics.id, "Renamed", 1, null, null, Uri.parse(FOLDER));
        assertEquals(Arrays.asList("Batman"), names(list("app://series")));

        // Reordered by dragging, then listed on the home screen (pinned ones only).
        List locations = db.getLocations(false);
        Collections.reverse(locations);
        // Stores the order of the list it is given, so reversing the list swaps the two locations.
        db.saveLocationOrder(locations);
        assertEquals(Arrays.asList(other.id, comics.id), ids(db.getLocations(false)));
        List entries = new ArrayList();
        List pinned = new ArrayList();
        // Fills both lists; only the location with flags 1 is pinned, because Other was added with
        // flags 0.
        db.loadLocationEntries(entries, pinned);
        assertEquals(Arrays.asList(comics.id), ids(pinned));
        // The home entry shows the edited name, not the folder's name.
        assertEquals("Renamed", ((ComicDatabase.BookEntry) entries.get(0)).title);

        // Deleted: gone from the list and from the library views.
        db.deleteLocation(comics.id, false);
        assertEquals(Arrays.asList(other.id), ids(db.getLocations(false)));
        assertTrue(list("app://series").isEmpty());
    }

    private static List<Long> ids(List locations) {
        // getLocations returns a raw List, so each element is cast back to Location.
        List<Long> ids = new ArrayList<>();
        for (Object location : locations) {
            ids.add(((ComicDatabase.Location) location).id);
        }
        return ids;
    }

    @Test
    public void sortsAListingByEachOrder() throws Exception {
        comic("Avengers 01.cbz", 3000000L, 1);
        comic("The Batman 01.cbz", 1000000L, 3);
        comic("Catwoman 01.cbz", 2000000L, 2);
        comic("Zeta/Xmen 01.cbz", 1000L, 1);
        open();
        addLibrary();
        list(FOLDER);
        // Catwoman is the only comic with a page read.
        db.markPageRead(find(list(FOLDER), "Catwoman 01.cbz").dbId, 1);
        String a = "Avengers 01.cbz", b = "The Batman 01.cbz", c = "Catwoman 01.cbz";
        // Dates are a=3000000, b=1000000, c=2000000 and pages are 1, 3, 2. Orders 2 and 5 give b,
        // c, a, matching ascending date; orders 3 and 4 give a, c, b, matching ascending page
        // count. Order 7 puts Catwoman, the only started comic, first. Orders 0 and 1 differ by
        // plain only in where "The Batman" falls.
        assertOrder(0, true, a, c, b);
        assertOrder(0, false, a, b, c);
        assertOrder(1, true, b, c, a);
        assertOrder(1, false, c, b, a);
        assertOrder(2, false, b, c, a);
        assertOrder(3, false, a, c, b);
        assertOrder(4, false, a, c, b);
        assertOrder(5, false, b, c, a);
        assertOrder(6, false, b, a, c);
        assertOrder(7, false, c, a, b);
        // Any other order keeps the folder first and the listing order after it.
        List<String> byPath = names(list(FOLDER, 8, false));
        // Order 8 still puts the folder and the separator first; the order of the three comics
        // after them is not asserted, so they are sorted in place before comparing.
        assertEquals(Arrays.asList("Zeta", "|"), byPath.subList(0, 2));
        assertEquals(Arrays.asList(a, c, b), sorted(byPath.subList(2, 5)));
    }

    private void assertOrder(int mode, boolean plain, String... comics) throws Exception {
        // Every order keeps the Zeta folder and the separator ahead of the comics.
        List<String> expected = new ArrayList<>(Arrays.asList("Zeta", "|"));
        expected.addAll(Arrays.asList(comics));
        // The message names the order and the plain flag, so a failure shows which case broke.
        assertEquals("sort " + mode + (plain ? " plain" : ""), expected, names(list(FOLDER, mode, plain)));
    }

    @Test
    public void findsTheNextAndPreviousComic() throws Exception {
        comic("Batman 001 (2010).cbz", 1000L, 1);
        comic("Batman 002 (2010).cbz", 1000L, 1);
        comic("Superman 001.cbz", 1000L, 1);
        comic("Sub/Batman 003 (2010).cbz", 1000L, 1);
        open();
        addLibrary();
        // Indexed so that Sub/Batman 003 is known to the series lookup below.
        assertTrue(db.indexFolder(app, Uri.parse(FOLDER)));

        // In the folder, as the reader asks when the end or the start of a comic is passed.
        assertEquals(uri("Batman 002 (2010).cbz"), db.lookupComic(app, uri("Batman 001 (2010).cbz"), true).getCoverUri());
        assertEquals(uri("Superman 001.cbz"), db.lookupComic(app, uri("Batman 002 (2010).cbz"), true).getCoverUri());
        assertEquals(uri("Batman 001 (2010).cbz"), db.lookupComic(app, uri("Batman 002 (2010).cbz"), false).getCoverUri());
        assertNull(db.lookupComic(app, uri("Superman 001.cbz"), true));
        assertNull(db.lookupComic(app, uri("Batman 001 (2010).cbz"), false));
        ComicDatabase.ComicItem next = db.lookupComic(app, uri("Batman 001 (2010).cbz"), true);
        assertEquals(find(list(FOLDER), "Batman 002 (2010).cbz").dbId, next.getId());

        // In the series, across folders.
        assertEquals(uri("Sub/Batman 003 (2010).cbz"), db.resolveComic(app, uri("Batman 002 (2010).cbz"), true).getCoverUri());
        assertEquals(uri("Batman 002 (2010).cbz"), db.resolveComic(app, uri("Sub/Batman 003 (2010).cbz"), false).getCoverUri());
        assertEquals(uri("Superman 001.cbz"), db.resolveComic(app, uri("Sub/Batman 003 (2010).cbz"), true).getCoverUri());
    }
}
