package com.galdenor.cdisplay.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.comics.ComicDatabase;
import app.content.CDisplayApp;

import com.galdenor.cdisplay.TestFiles;
import com.galdenor.cdisplay.TestHost;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The background service: each message CDisplayApp sends it (1 scan a new network
 * location, 2 a location deleted or reset, 3 clear a location's cached covers, 5 close, 6 flush,
 * 7 a newly granted folder tree) does its work on the library; a start rescans the locations.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private CDisplayApp app;
    private File comics;
    private ServiceController<Main> controller;
    private Main service;
    private ComicDatabase database;

    @Before
    public void setUp() throws Exception {
        File storage = TestHost.setUp();
        comics = new File(storage, "Library");
        TestFiles.cbz(new File(comics, "Alpha 01.cbz"), 0xff0000);
        TestFiles.cbz(new File(comics, "Beta 02.cbz"), 0x00ff00);
        app = CDisplayApp.getInstance();
        database = ComicDatabase.getInstance(app);
        // This test's own service instance stands behind the app's binding.
        controller = Robolectric.buildService(Main.class).create();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Main.class), service.onBind(null));
        app.startBackgroundService();
        TestHost.idle();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
    }

    /** Forgets the database helper, as a new process would: the next use opens it afresh. */
    private static void forgetDatabase() throws Exception {
        Field instance = ComicDatabase.class.getDeclaredField("cb");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private ComicDatabase.Location addLocation(String name, Uri uri, String user, String password) {
        return database.insertLocation(database.getWritableDatabase(), name, 1, user, password, uri);
    }

    /**
     * The indexed comics' paths under this test's folders, in id order (the folders are this
     * test's own, so work another test left running cannot add to them).
     */
    private List<String> indexed() {
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = ComicDatabase.getInstance(app).getReadableDatabase().rawQuery("select path from comics where path glob ?"
                + " or path glob ? or path glob ? order by id", new String[]{"media://primary/Library/*", "media://primary/Shelf/*", "ftp://*"})) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }

    private void waitForIndexed(int count) {
        TestHost.waitFor(() -> indexed().size() == count, 5000);
    }

    /**
     * 1: a new network location (FTP, with a user and password) is scanned, while the service
     * runs in the foreground, which it leaves when done.
     */
    @Test
    public void scansANewNetworkLocation() throws Exception {
        File home = Files.createTempDirectory("ftp").toFile();
        TestFiles.cbz(new File(home, "Comics/Remote 05.cbz"), 0x0000ff);
        FtpServer server = TestHost.startFtpServer(home, "reader", "s3cret");
        try {
            int port = TestHost.ftpPort(server);
            ComicDatabase.Location location = addLocation("Remote", Uri.parse("ftp://127.0.0.1:" + port + "/Comics/"), "reader", "s3cret");
            app.sendRequest(location);
            waitForIndexed(1);
            assertTrue(indexed().get(0), indexed().get(0).startsWith("ftp://127.0.0.1:" + port + "/Comics/Remote"));
        } finally {
            server.stop();
        }
        TestHost.waitFor(() -> shadowOf(service).isForegroundStopped(), 2000);
    }

    /**
     * A start rescans the local locations; 2 on a deleted location drops its comics, but not
     * those another location still covers; 2 on a location that still exists (reset) indexes it
     * again, finding a new file.
     */
    @Test
    public void locationResetOrDeleted() throws Exception {
        ComicDatabase.Location location = addLocation("Comics", Uri.parse("media://primary/Library/"), null, null);
        ComicDatabase.Location inner = addLocation("Inner", Uri.parse("media://primary/Library/Inner/"), null, null);
        ComicDatabase.Location other = addLocation("Other", Uri.parse("media://primary/Shelf/"), null, null);
        TestFiles.cbz(new File(comics, "Inner/Gamma 03.cbz"), 0x123456);
        TestFiles.cbz(new File(comics.getParentFile(), "Shelf/Omega 09.cbz"), 0x999999);
        controller.startCommand(0, 1);
        waitForIndexed(4);

        TestFiles.cbz(new File(comics, "Delta 04.cbz"), 0x654321);
        app.sendPositionUpdate(location.id);
        waitForIndexed(5);

        database.deleteLocation(inner.id, false);
        app.sendPositionUpdate(inner.id);
        database.deleteLocation(other.id, false);
        app.sendPositionUpdate(other.id);
        // One worker takes the jobs in order: once Other's comic is gone, Inner's deletion ran.
        waitForIndexed(4);
        assertTrue("the outer location still covers it", indexed().contains("media://primary/Library/Inner/Gamma%2003.cbz"));

        database.deleteLocation(location.id, false);
        app.sendPositionUpdate(location.id);
        waitForIndexed(0);
    }

    /** 3: the cached covers of the location's comics are deleted, other comics' stay. */
    @Test
    public void clearsALocationsCachedCovers() throws Exception {
        TestFiles.cbz(new File(comics.getParentFile(), "Shelf/Omega 09.cbz"), 0x999999);
        ComicDatabase.Location location = addLocation("Comics", Uri.parse("media://primary/Library/"), null, null);
        ComicDatabase.Location other = addLocation("Other", Uri.parse("media://primary/Shelf/"), null, null);
        app.sendRequest(location);
        app.sendRequest(other);
        waitForIndexed(3);
        File covers = new File(app.getCacheDir(), "covers");
        covers.mkdirs();
        List<File> inside = new ArrayList<>();
        File outside = null;
        try (Cursor cursor = database.getReadableDatabase().rawQuery("select id, path from comics where path is not null", null)) {
            while (cursor.moveToNext()) {
                File cover = new File(covers, "cover-" + cursor.getLong(0) + ".webp");
                new FileOutputStream(cover).close();
                if (cursor.getString(1).startsWith("media://primary/Library/")) {
                    inside.add(cover);
                } else {
                    outside = cover;
                }
            }
        }
        assertEquals(2, inside.size());

        app.sendLongMessage(location.id);
        TestHost.waitFor(() -> !inside.get(0).exists() && !inside.get(1).exists(), 3000);
        assertTrue("another location's cover", outside.exists());
        assertEquals("the comics stay", 3, indexed().size());
    }

    /** 5: the service stops itself. */
    @Test
    public void closeStopsTheService() {
        app.sendCloseRequest();
        TestHost.idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * 6: the database's pending work is done, here the index rebuild an upgrade from version 24
     * asks for: the comic's series and title are parsed from its name again.
     */
    @Test
    public void flushDoesTheDatabasesPendingWork() throws Exception {
        SQLiteDatabase db = database.getWritableDatabase();
        db.execSQL("insert into comics (path) values (?)", new Object[]{"media://primary/Library/Alpha%2001.cbz"});
        db.setVersion(24);
        database.close();
        forgetDatabase();
        ComicDatabase upgraded = ComicDatabase.getInstance(app);
        assertTrue(upgraded.hasPendingWork());

        app.sendFlushRequest();
        TestHost.waitFor(() -> !upgraded.hasPendingWork(), 5000);
        try (Cursor cursor = upgraded.getReadableDatabase().rawQuery("select serie from comics where path = ?", new String[]{"media://primary/Library/Alpha%2001.cbz"})) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Alpha", cursor.getString(0));
        }
    }

    /**
     * 7: the locations inside a newly granted folder tree are indexed (not those outside it), and
     * open lists hear that the library changed.
     */
    @Test
    public void indexesLocationsInANewlyGrantedTree() throws Exception {
        TestFiles.cbz(new File(comics.getParentFile(), "Shelf/Omega 09.cbz"), 0x999999);
        addLocation("Comics", Uri.parse("media://primary/Library/"), null, null);
        addLocation("Other", Uri.parse("media://primary/Shelf/"), null, null);
        final int[] changes = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes[0]++;
            }
        }, new IntentFilter(Main.ACTION_LIBRARY_CHANGED));

        app.sendUri(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ALibrary"));
        waitForIndexed(2);
        for (String path : indexed()) {
            assertTrue(path, path.startsWith("media://primary/Library/"));
        }
        TestHost.waitFor(() -> changes[0] == 1, 2000);
    }
}
