/*
 * Checks the background page loader end to end through the screens that feed it: storage listings
 * joined with database rows, covers written to the disk cache, reader pages and saved progress,
 * FTP listings, downloads and deletions. Native graphics are on so that thumbnails and reader
 * pages can be drawn into bitmaps and sampled for colour. Each test builds its own files, starts
 * the main activity, navigates by tapping cells, then polls with waitFor until the loader's
 * results appear on screen or on disk. FTP tests run a local server and always stop it in a
 * finally block, and the chosen port is stored on the instance for the URLs.
 */
package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.comics.ComicDatabase;

import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.TestFiles;
import com.galdenor.cdisplay.TestHost;
import com.galdenor.cdisplay.browser.BrowseFragment;
import com.galdenor.cdisplay.reader.ReaderActivity;
import com.galdenor.cdisplay.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The background loader through the screens that hand it their work: folder listings merged with
 * the database, comic and image-folder covers cached on disk, reader pages and reading progress,
 * and downloads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageLoaderTest {
    /**
     * Milliseconds each waitFor polls before failing; loader work runs off the main thread.
     */
    private static final long WAIT = 10000;
    /**
     * 24-bit RGB values used both to paint test pages and to compare with sampled pixels, whose
     * alpha is masked off.
     */
    private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, WHITE = 0xffffff;

    /**
     * The application under test, cast so that its cache, low-memory handling and open keys can be
     * reached directly.
     */
    private CDisplayApp app;
    private File comics;

    @Before
    public void setUp() {
        File storage = TestHost.setUp();
        app = (CDisplayApp) RuntimeEnvironment.getApplication();
        // All-files access is granted in Robolectric's shadow, since these tests browse the
        // storage volume through Internal Storage.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        comics = new File(storage, "Comics");
        // The volume's folder outlives a test.
        deleteTree(comics);
        // The download test checks an exact path under Downloads, so an earlier copy there is
        // removed first.
        deleteTree(app.getExternalFilesDir("Downloads"));
    }

    @Test
    public void folderListsSortedAndMergedWithTheDatabase() throws Exception {
        TestFiles.cbz(new File(comics, "Beta 02.cbz"), BLUE);
        TestFiles.cbz(new File(comics, "Alpha 01.cbz"), RED, GREEN);
        MainActivity main = TestHost.startMainScreen();
        openComics(main);
        // Names are shown sorted, so Alpha comes before Beta, whatever order the files were
        // written in.
        assertEquals(Arrays.asList("Alpha 01.cbz", "Beta 02.cbz"), names(main));
        ComicDatabase.BookEntry alpha = entry(main, "Alpha 01.cbz");
        // A positive dbId shows the listed file was joined with or added to a database row.
        assertTrue(alpha.dbId > 0);
        // With no page count or read pages stored, no progress bar is shown.
        assertEquals(View.GONE, cell(main, "Alpha 01.cbz").findViewById(R.id.cell_progress).getVisibility());

        // Reading progress kept in the database shows when the folder is listed again.
        ComicDatabase db = ComicDatabase.getInstance(app);
        // Two pages with page 0 read should appear as a bar with max 2 and progress 1.
        db.setPageCount(alpha.dbId, 2);
        db.markPageRead(alpha.dbId, 0);
        main.onBackPressed();
        TestHost.idle();
        openComics(main);
        // A new entry object shows a fresh listing has been delivered; the old cells would still
        // hold the first one.
        TestHost.waitFor(() -> names(main).contains("Alpha 01.cbz") && entry(main, "Alpha 01.cbz") != alpha, WAIT);
        ProgressBar progress = cell(main, "Alpha 01.cbz").findViewById(R.id.cell_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(2, progress.getMax());
        assertEquals(1, progress.getProgress());
        // Listing again reuses the same database row instead of adding another.
        assertEquals(alpha.dbId, entry(main, "Alpha 01.cbz").dbId);
    }

    @Test
    public void coversOfAComicAndAnImageFolderAreMadeOnceAndReusedFromTheCache() throws Exception {
        // With this setting a folder of images is listed as a comic, so Gamma gets a cover too.
        AppSettings.setFoldersAreComics(app, true);
        TestFiles.cbz(new File(comics, "Alpha 01.cbz"), RED, GREEN);
        TestFiles.imageFolder(new File(comics, "Gamma"), GREEN, WHITE);
        MainActivity main = TestHost.startMainScreen();
        openComics(main);
        // A cover is drawn from the first page: RED for Alpha, GREEN for Gamma's first image.
        TestHost.waitFor(() -> thumbnailColor(main, "Alpha 01.cbz") == RED && thumbnailColor(main, "Gamma") == GREEN, WAIT);
        // Covers are cached as covers/cover-<dbId>.webp in the cache directory, so each is keyed
        // by the database row.
        File alphaCover = new File(app.getCacheDir(), "covers/cover-" + entry(main, "Alpha 01.cbz").dbId + ".webp");
        File gammaCover = new File(app.getCacheDir(), "covers/cover-" + entry(main, "Gamma").dbId + ".webp");
        assertTrue(alphaCover.length() > 0);
        assertTrue(gammaCover.length() > 0);

        // With the thumbnails dropped from memory, the saved covers are shown, not the first
        // pages: a blue cover file stands for one made earlier.
        for (File cover : new File[]{alphaCover, gammaCover}) {
            try (FileOutputStream out = new FileOutputStream(cover)) {
                out.write(TestFiles.png(40, 60, BLUE));
            }
        }
        app.onLowMemory();
        main.onBackPressed();
        TestHost.idle();
        openComics(main);
        // BLUE on both cells shows the cover files were read back instead of the first pages being
        // drawn again.
        TestHost.waitFor(() -> thumbnailColor(main, "Alpha 01.cbz") == BLUE && thumbnailColor(main, "Gamma") == BLUE, WAIT);
    }

    @Test
    public void readerShowsPagesAndSavesProgressWhenLeft() throws Exception {
        TestFiles.cbz(new File(comics, "Alpha 01.cbz"), RED, GREEN, BLUE);
        MainActivity main = TestHost.startMainScreen();
        openComics(main);
        long id = entry(main, "Alpha 01.cbz").dbId;
        cell(main, "Alpha 01.cbz").performClick();
        // Tapping a comic starts the reader through an intent, which Robolectric records; the
        // reader is then built from it and taken through setup.
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, started).setup();
        ReaderActivity reader = controller.get();
        // Page 0 is RED, so the centre of the screen turns red once the first page is shown.
        TestHost.waitFor(() -> screenColor(reader) == RED, WAIT);
        swipeToNextPage(reader);
        TestHost.waitFor(() -> screenColor(reader) == GREEN, WAIT);

        // Pausing the reader is what saves progress; lastPage counts from zero, so the GREEN
        // second page is 1.
        controller.pause();
        ComicDatabase db = ComicDatabase.getInstance(app);
        TestHost.waitFor(() -> db.getReadingState(id).lastPage == 1, WAIT);
    }

    @Test
    public void downloadCopiesAComicToTheDownloadFolderAndReportsProgress() throws Exception {
        // A temporary home keeps the server's files apart from the storage volume used by the
        // other tests.
        File home = Files.createTempDirectory("ftp").toFile();
        File source = TestFiles.cbz(new File(home, "Comics/Alpha 01.cbz"), RED, GREEN);
        FtpServer server = startFtpServer(home);
        try {
            MainActivity main = TestHost.startMainScreen();
            // The link is opened by URL, with the port the server chose, and the title given for
            // the screen.
            main.onLinkOpened(Uri.parse("ftp://127.0.0.1:" + port + "/Comics/"), "Comics on FTP");
            TestHost.waitFor(() -> names(main).contains("Alpha 01.cbz"), WAIT);
            List<Integer> progress = new ArrayList<>();
            // One-element holder, since the anonymous listener cannot assign a local variable.
            Uri[] done = {null};
            MediaTaskQueue.Listener listener = new MediaTaskQueue.Listener() {
                public void onProgress(long id, int percent) {
                    progress.add(percent);
                }

                public void onCompleted(long id, Uri uri) {
                    done[0] = uri;
                }

                public void onCancelled(long id) {
                }
            };
            // Listening on the shared task queue reports progress and completion for the download
            // started below.
            CDisplayApp.getMediaTaskQueue().addListener(listener);
            cell(main, "Alpha 01.cbz").performLongClick();
            TestHost.idle();
            Toolbar toolbar = main.findViewById(R.id.browser_toolbar);
            // The download action is only checked for visibility once an FTP entry is selected.
            assertTrue(toolbar.getMenu().findItem(R.id.selection_download).isVisible());
            toolbar.getMenu().performIdentifierAction(R.id.selection_download, 0);
            TestHost.waitFor(() -> done[0] != null, WAIT);

            File copy = new File(done[0].getPath());
            // The copy keeps the folder structure under the app's Downloads directory, so
            // Comics/Alpha 01.cbz ends up there.
            assertEquals(new File(app.getExternalFilesDir("Downloads"), "Comics/Alpha 01.cbz"), copy);
            assertTrue(Arrays.equals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath())));
            // Progress must start at 0 and end at 100; the steps between are not checked.
            assertEquals(0, (int) progress.get(0));
            assertEquals(100, (int) progress.get(progress.size() - 1));
        } finally {
            server.stop();
        }
    }

    @Test
    public void ftpDeletionsRemoveTheNamedFileAndWholeFolders() throws Exception {
        File home = Files.createTempDirectory("ftp").toFile();
        File alpha = TestFiles.cbz(new File(home, "Comics/Alpha 01.cbz"), RED);
        // "%41" names this file only when the path is decoded once.
        File beta = TestFiles.cbz(new File(home, "Comics/Beta %41 02.cbz"), GREEN);
        // This twin has the name a second decoding of the path would give, so it must survive the
        // deletion of Beta %41 02.
        File betaTwin = TestFiles.cbz(new File(home, "Comics/Beta A 02.cbz"), GREEN);
        File old = new File(home, "Comics/Old");
        // Old holds a nested folder with a comic, so deleting it needs the whole tree removed.
        TestFiles.cbz(new File(old, "Inner/Gamma 03.cbz"), BLUE);
        FtpServer server = startFtpServer(home);
        try {
            MainActivity main = TestHost.startMainScreen();
            main.onLinkOpened(Uri.parse("ftp://127.0.0.1:" + port + "/Comics/"), "Comics on FTP");
            TestHost.waitFor(() -> names(main).contains("Old"), WAIT);
            delete(main, "Beta %41 02.cbz");
            TestHost.waitFor(() -> !beta.exists(), WAIT);
            delete(main, "Old");
            TestHost.waitFor(() -> !old.exists(), WAIT);
            assertTrue(alpha.exists());
            assertTrue(betaTwin.exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void ftpClientsAreReusedAndClosedAfterAMinuteIdle() throws Exception {
        File home = Files.createTempDirectory("ftp").toFile();
        new File(home, "Comics/Empty").mkdirs();
        FtpServer server = startFtpServer(home);
        try {
            MainActivity main = TestHost.startMainScreen();
            // The server's statistics count connections, so reuse and closing of the app's FTP
            // client can be observed.
            FtpStatistics statistics = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
            // The same folder is opened three times; one connection in total means the client is
            // reused each time.
            for (int i = 0; i < 3; i++) {
                main.onLinkOpened(Uri.parse("ftp://127.0.0.1:" + port + "/Comics/"), "Comics on FTP");
                TestHost.waitFor(() -> names(main).contains("Empty"), WAIT);
                main.onBackPressed();
                TestHost.idle();
            }
            // Waits until the loader is idle, so no listing is still using the connection when it
            // is counted.
            TestHost.waitForLoader(WAIT);
            assertEquals(1, statistics.getTotalConnectionNumber());
            assertEquals(1, statistics.getCurrentConnectionNumber());
            // Robolectric moves the main looper's clock forward; after 59 s the connection is
            // still open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
            assertEquals(1, statistics.getCurrentConnectionNumber());
            // Two more seconds make 61 s of idle, past the minute, so the client should close and
            // the server count drop to 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            TestHost.waitFor(() -> statistics.getCurrentConnectionNumber() == 0, WAIT);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aNewerListingForTheSameScreenReplacesThePendingOneAndFailuresAreReported() throws Exception {
        TestFiles.cbz(new File(comics, "One/Alpha 01.cbz"), RED);
        TestFiles.cbz(new File(comics, "Two/Beta 02.cbz"), BLUE);
        List<String> delivered = new ArrayList<>();
        // Records each delivery as "ok:" followed by the file names; a null entry list records
        // only the flag.
        PageLoader.Target screen = (entries, ok) -> {
            StringBuilder text = new StringBuilder(ok + ":");
            for (Object entry : entries != null ? entries : new ArrayList<>()) {
                text.append(((ComicDatabase.BookEntry) entry).feed.getFileName());
            }
            delivered.add(text.toString());
        };
        PageLoader loader = CDisplayApp.getTaskHost();
        // Both requests go to the same target; the second one replaces the first before it is
        // delivered.
        loader.queuePageList(Uri.parse("media://primary/Comics/One/"), null, true, 0, false, false, false, false, false, false, false, screen);
        loader.queuePageList(Uri.parse("media://primary/Comics/Two/"), null, true, 0, false, false, false, false, false, false, false, screen);
        TestHost.waitFor(() -> !delivered.isEmpty(), WAIT);
        // A pause then an idle give a replaced listing the chance to arrive late, so the single
        // delivery below is a real check.
        Thread.sleep(200);
        TestHost.idle();
        assertEquals(Arrays.asList("true:Beta 02.cbz"), delivered);

        delivered.clear();
        // An app URI with nothing behind it must still reach the target, with ok false and no
        // entries.
        loader.queuePageList(Uri.parse("app://nowhere/"), null, true, 0, false, false, false, false, false, false, false, screen);
        TestHost.waitFor(() -> !delivered.isEmpty(), WAIT);
        assertEquals(Arrays.asList("false:"), delivered);
    }

    @Test
    public void anUnreadableComicGetsNoCoverAndIsRememberedAsMissing() throws Exception {
        TestFiles.cbz(new File(comics, "Alpha 01.cbz"), RED);
        try (FileOutputStream out = new FileOutputStream(new File(comics, "Broken 02.cbz"))) {
            // Bytes that are not an archive, so making a cover from this comic fails.
            out.write("not a comic".getBytes("US-ASCII"));
        }
        MainActivity main = TestHost.startMainScreen();
        openComics(main);
        TestHost.waitFor(() -> thumbnailColor(main, "Alpha 01.cbz") == RED, WAIT);
        ComicDatabase.BookEntry broken = entry(main, "Broken 02.cbz");
        // Waits until the broken comic's cover URI is in the app's openKeys; a cached thumbnail
        // and a cover file must both be missing.
        TestHost.waitFor(() -> app.openKeys.contains(broken.getCoverUri().toString()), WAIT);
        assertNull(app.getCachedThumbnail(broken.getCoverUri().toString()));
        assertFalse(new File(app.getCacheDir(), "covers/cover-" + broken.dbId + ".webp").exists());
    }

    // ---------------------------------------------------------------------------------------

    /** Home list: Internal Storage, then the Comics folder (from its parent when already inside). */
    private static void openComics(MainActivity main) {
        // list is null on the home list, where Internal Storage has to be tapped first; inside a
        // folder the Comics cell is already reachable.
        if (list(main) == null) {
            clickText(main.getWindow().getDecorView(), "Internal Storage");
        }
        TestHost.waitFor(() -> names(main).contains("Comics"), WAIT);
        cell(main, "Comics").performClick();
        // The listing is inside Comics once it is not empty and has no Comics cell.
        TestHost.waitFor(() -> !names(main).isEmpty() && !names(main).contains("Comics"), WAIT);
    }

    /**
     * Depth-first search for a TextView whose text matches; the click goes to it or to its nearest
     * clickable ancestor. It returns true after the first click, so later matches are left alone.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    v.performClick();
                    TestHost.idle();
                    return true;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The browse list, or null when the shown fragment is not a BrowseFragment or has no view yet.
     */
    private static RecyclerView list(MainActivity main) {
        androidx.fragment.app.Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f instanceof BrowseFragment && f.getView() != null ? f.getView().findViewById(R.id.fragment_recyclerView) : null;
    }

    /** File names of the cells shown, in order. */
    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        RecyclerView rv = list(main);
        // Only attached children are read, so entries scrolled off screen are missing and names
        // can be empty before the first layout.
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = rv.getChildViewHolder(rv.getChildAt(i));
            if (holder instanceof BrowseFragment.FileHolder) {
                names.add(((BrowseFragment.FileHolder) holder).item.feed.getFileName());
            }
        }
        return names;
    }

    private static View cell(MainActivity main, String name) {
        RecyclerView rv = list(main);
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = rv.getChildViewHolder(rv.getChildAt(i));
            if (holder instanceof BrowseFragment.FileHolder && name.equals(((BrowseFragment.FileHolder) holder).item.feed.getFileName())) {
                return holder.itemView;
            }
        }
        // The message lists the names shown, so a failed lookup tells what was on screen.
        throw new AssertionError("no cell " + name + " in " + names(main));
    }

    /**
     * The entry bound to the named cell, including its database id.
     */
    private static ComicDatabase.BookEntry entry(MainActivity main, String name) {
        return ((BrowseFragment.FileHolder) list(main).getChildViewHolder(cell(main, name))).item;
    }

    /** The colour at the middle of a cell's thumbnail. */
    private static int thumbnailColor(MainActivity main, String name) {
        View view = cell(main, name).findViewById(R.id.cell_thumbnail);
        // The view is drawn into a bitmap of its own size and the middle pixel sampled; the mask
        // drops alpha so it can be compared with the RGB constants.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2) & 0xffffff;
    }

    /**
     * Samples the centre of the whole reader window in the same way, where the current page is
     * drawn.
     */
    private static int screenColor(ReaderActivity reader) {
        View root = reader.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap.getPixel(root.getWidth() / 2, root.getHeight() / 2) & 0xffffff;
    }

    /** A quick right-to-left swipe over the pages. */
    private static void swipeToNextPage(ReaderActivity reader) {
        // With a width of 1000 px, the down event is at 900, eight moves follow 10 ms apart at
        // 800, 700 and on to 100, and the up lands at 100 at 90 ms.
        View pager = reader.pager;
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float x = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * pager.getWidth() * 0.1f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.8f, y, 0));
        TestHost.idle();
    }

    /**
     * Set by startFtpServer, and read only in tests that start a server.
     */
    private int port;

    /** An FTP server on the loopback address for anonymous users, serving home. */
    private FtpServer startFtpServer(File home) throws Exception {
        // Wi-Fi is connected before the server starts; the server takes the user name anonymous
        // with no password.
        TestHost.connectWifi();
        FtpServer server = TestHost.startFtpServer(home, "anonymous", null);
        port = TestHost.ftpPort(server);
        return server;
    }

    /** Selects the entry by a long press, then Delete in the menu, confirmed. */
    private static void delete(MainActivity main, String name) {
        cell(main, name).performLongClick();
        TestHost.idle();
        Toolbar toolbar = main.findViewById(R.id.browser_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.selection_delete, 0);
        TestHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    /**
     * Removes children first, then the file itself. listFiles is null for a plain file or a
     * missing path, so a missing folder is simply skipped; failed deletions are not checked.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }
}
