package app.comics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;

import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.TestFiles;
import com.galdenor.cdisplay.TestHost;
import com.galdenor.cdisplay.database.NetBufferAccess;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.reader.ReaderActivity;
import com.galdenor.cdisplay.settings.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * SMB locations against Samba's smbd on a loopback port with a private configuration, sharing
 * comics the test makes: browsed with each smb_mode, read in place, downloaded and exported.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetFileEntryTest {
    private static File folder;
    private static File share;
    private static Process smbd;
    private static int port;

    @BeforeClass
    public static void startSamba() throws Exception {
        folder = Files.createTempDirectory("smb").toFile();
        share = new File(folder, "share");
        TestFiles.cbz(new File(share, "Alpha 01.cbz"), 0xff0000, 0x00ff00);
        TestFiles.imageFolder(new File(share, "Pages"), 0xffff00, 0x00ffff, 0xff00ff);
        TestFiles.cbz(new File(share, "100% #1.cbz"), 0x00ff00);
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        StringBuilder conf = new StringBuilder("[global]\n");
        conf.append("smb ports = ").append(port).append('\n');
        for (String dir : new String[]{"state", "lock", "pid", "private", "cache", "ncalrpc"}) {
            new File(folder, dir).mkdirs();
            conf.append(dir.equals("private") ? "private dir" : dir.equals("ncalrpc") ? "ncalrpc dir" : dir + " directory")
                    .append(" = ").append(new File(folder, dir)).append('\n');
        }
        conf.append("interfaces = lo\nbind interfaces only = yes\ndisable netbios = yes\n")
                // jcifs 1.3.17 speaks SMB1 only
                .append("server min protocol = NT1\nmap to guest = Bad User\nguest account = root\n")
                .append("load printers = no\nprinting = bsd\nprintcap name = /dev/null\ndisable spoolss = yes\n")
                .append("log file = ").append(new File(folder, "log.%m")).append('\n')
                .append("[comics]\npath = ").append(share).append("\nguest ok = yes\nread only = yes\n");
        File confFile = new File(folder, "smb.conf");
        Files.write(confFile.toPath(), conf.toString().getBytes("UTF-8"));
        String binary = new File("/usr/sbin/smbd").exists() ? "/usr/sbin/smbd" : "smbd";
        // smbd makes its own process group: on stop it signals its whole group, which must not
        // hold this JVM.
        smbd = new ProcessBuilder(binary, "--foreground", "-s", confFile.getPath())
                .redirectErrorStream(true).redirectOutput(new File(folder, "smbd.out")).start();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (!smbd.isAlive() || System.currentTimeMillis() > end) {
                    throw new AssertionError("smbd did not start: "
                            + new String(Files.readAllBytes(new File(folder, "smbd.out").toPath()), "UTF-8"));
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        List<ProcessHandle> children = smbd.descendants().collect(Collectors.toList());
        smbd.destroy();
        smbd.waitFor();
        children.forEach(ProcessHandle::destroy);
    }

    @Before
    public void setUp() {
        TestHost.setUp();
        TestHost.connectWifi();
    }

    private String location() {
        return "smb://127.0.0.1:" + port + "/comics/";
    }

    /**
     * One share browsed with jcifs (1), SMB2 (2) and auto (0): each time a comic put on the share
     * just before shows, so the listing is new, with the other entries and their names intact. In
     * auto mode the server itself, whose shares SMB2 cannot list, is listed through jcifs.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void shareIsBrowsedWithEachSmbMode() throws Exception {
        MainActivity main = TestHost.startMainScreen();
        RemoteScreens.addLocation(main, 1, "Share", location(), "", "");
        RemoteScreens.addLocation(main, 1, "Server", "smb://127.0.0.1:" + port + "/", "", "");
        for (int mode : new int[]{1, 2, 0}) {
            AppSettings.setSmbMode(RuntimeEnvironment.getApplication(), mode);
            String added = "Mode " + mode + ".cbz";
            TestFiles.cbz(new File(share, added), 0x000080);
            RemoteScreens.open(main, "Share", added, "Alpha 01.cbz", "Pages", "100% #1.cbz");
            if (mode == 1) {
                // read through the address built from the jcifs name, '%' and '#' and all
                RemoteScreens.waitForThumbnail(main, "100% #1.cbz", 0x00ff00);
            }
            main.onBackPressed();
            TestHost.idle();
        }
        RemoteScreens.open(main, "Server", "comics");
        RemoteScreens.open(main, "comics", "Mode 0.cbz", "Alpha 01.cbz");
    }

    /**
     * On Wi-Fi a CBZ on the share is read in place: the reader shows its first page while the
     * document it reads stays the smb: address, so nothing was copied.
     */
    @Test
    public void cbzIsReadInPlace() throws Exception {
        MainActivity main = TestHost.startMainScreen();
        RemoteScreens.addLocation(main, 1, "Share", location(), "", "");
        RemoteScreens.open(main, "Share", "Alpha 01.cbz");
        ReaderActivity reader = RemoteScreens.openReader(main, "Alpha 01.cbz");
        RemoteScreens.waitForPage(reader, 0xff0000);
        assertEquals("smb", reader.readerState.currentUri.getScheme());
    }

    /**
     * With folders read as comics, an image folder on the share opens in the reader and turns to
     * its next page.
     */
    @Test
    public void imageFolderIsReadPageByPage() throws Exception {
        AppSettings.setFoldersAreComics(RuntimeEnvironment.getApplication(), true);
        MainActivity main = TestHost.startMainScreen();
        RemoteScreens.addLocation(main, 1, "Share", location(), "", "");
        RemoteScreens.open(main, "Share", "Pages");
        ReaderActivity reader = RemoteScreens.openReader(main, "Pages");
        RemoteScreens.waitForPage(reader, 0xffff00);
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PAGE_DOWN));
        RemoteScreens.waitForPage(reader, 0x00ffff);
    }

    /**
     * A CBZ and an image folder picked on the share and downloaded: the CBZ lands in the download
     * folder byte for byte, the folder as a zip that stores its pages unchanged.
     */
    @Test
    public void comicIsDownloadedAndImageFolderExportedAsZip() throws Exception {
        AppSettings.setFoldersAreComics(RuntimeEnvironment.getApplication(), true);
        MainActivity main = TestHost.startMainScreen();
        RemoteScreens.addLocation(main, 1, "Share", location(), "", "");
        RemoteScreens.open(main, "Share", "Alpha 01.cbz", "Pages");
        RemoteScreens.item(main, "Alpha 01.cbz").performLongClick();
        TestHost.idle();
        RemoteScreens.item(main, "Pages").performClick();
        TestHost.idle();
        shadowOf(main).clickMenuItem(R.id.selection_download);
        File downloads = new File(AppSettings.getDownloadFolder(main).getPath(), "comics");
        File cbz = new File(downloads, "Alpha 01.cbz");
        File zip = new File(downloads, "Pages.cbz");
        byte[] expected = Files.readAllBytes(new File(share, "Alpha 01.cbz").toPath());
        TestHost.waitFor(() -> Arrays.equals(expected, read(cbz)) && pages(zip).size() == 3, RemoteScreens.WAIT);
        for (int i = 1; i <= 3; i++) {
            String name = String.format("page%02d.png", i);
            assertArrayEquals(name, Files.readAllBytes(new File(share, "Pages/" + name).toPath()), pages(zip).get(name));
        }
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** The stored entries of a zip by name; empty while it cannot be read whole. */
    private static Map<String, byte[]> pages(File file) {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                assertEquals(ZipEntry.STORED, entry.getMethod());
                try (InputStream in = zip.getInputStream(entry)) {
                    entries.put(entry.getName(), in.readAllBytes());
                }
            }
        } catch (IOException e) {
            entries.clear();
        }
        return entries;
    }

    /**
     * Random access through either backend: seeks from the start, the current position and the
     * end, a read cut short at the end of the file (twice, so a cached read must not return more
     * than the file holds), then -1.
     */
    @Test
    public void bufferAccessReadsShortAtTheEndWithEachBackend() throws Exception {
        byte[] file = Files.readAllBytes(new File(share, "100% #1.cbz").toPath());
        Uri uri = Uri.parse(location()).buildUpon().appendPath("100% #1.cbz").build();
        for (int mode : new int[]{1, 2}) {
            AppSettings.setSmbMode(RuntimeEnvironment.getApplication(), mode);
            NetBufferAccess access = UriUtils.getBufferAccess(uri);
            try {
                assertEquals(file.length, access.seek(0, 2));
                assertEquals(10, access.seek(10, 0));
                assertEquals(30, access.seek(20, 1));
                byte[] buffer = new byte[512];
                assertEquals(4, access.read(buffer, 0, 4));
                assertArrayEquals(Arrays.copyOfRange(file, 30, 34), Arrays.copyOf(buffer, 4));
                for (int i = 0; i < 2; i++) {
                    assertEquals(file.length - 100, access.seek(-100, 2));
                    Arrays.fill(buffer, (byte) 0);
                    assertEquals("mode " + mode, 100, access.read(buffer, 0, 512));
                    assertArrayEquals(Arrays.copyOfRange(file, file.length - 100, file.length), Arrays.copyOf(buffer, 100));
                }
                assertEquals(-1, access.read(buffer, 0, 512));
            } finally {
                access.close();
            }
        }
    }

    /** Cancelling the export of an image folder stops it after the page in progress. */
    @Test
    public void folderExportStopsWhenCancelled() throws Exception {
        Uri folder = Uri.parse(location() + "Pages/");
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Pages.cbz");
        List<Long> reported = new ArrayList<>();
        assertFalse(UriUtils.copyUriToFile(folder, Uri.fromFile(target), new MediaUtils.CopyProgressListener() {
            @Override
            public boolean shouldContinue(long total) {
                return true;
            }

            @Override
            public boolean onProgress(long done, long total) {
                reported.add(done);
                return false;
            }
        }));
        assertEquals(Arrays.asList(1L), reported);
    }
}
