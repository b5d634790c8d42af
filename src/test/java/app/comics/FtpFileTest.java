package app.comics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.content.CDisplayApp;
import app.content.PageLoader;

import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.TestFiles;
import com.galdenor.cdisplay.TestHost;
import com.galdenor.cdisplay.browser.BrowseFragmentTest;
import com.galdenor.cdisplay.reader.ReaderActivity;
import com.galdenor.cdisplay.settings.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * FTP and FTPS locations against an Apache FtpServer on the loopback address, holding comics the
 * test makes: added in the settings screen, opened from the home list, browsed with thumbnails,
 * and read after the reader has copied the comic whole.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FtpFileTest {
    private static final String[] TRUST_PROPERTIES = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
            "javax.net.ssl.trustStoreType"};

    private File home;
    private FtpServer server;
    private int port;
    private final String[] savedTrust = new String[TRUST_PROPERTIES.length];

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        TestHost.connectWifi();
        home = Files.createTempDirectory("ftp").toFile();
        TestFiles.cbz(new File(home, "Comics/Alpha 01.cbz"), 0xff0000, 0x00ff00);
        // "%41" stays three characters only when the path is decoded once.
        TestFiles.cbz(new File(home, "Comics/Beta %41 02.cbz"), 0x0000ff);
        for (int i = 0; i < TRUST_PROPERTIES.length; i++) {
            savedTrust[i] = System.getProperty(TRUST_PROPERTIES[i]);
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        for (int i = 0; i < TRUST_PROPERTIES.length; i++) {
            if (savedTrust[i] == null) {
                System.clearProperty(TRUST_PROPERTIES[i]);
            } else {
                System.setProperty(TRUST_PROPERTIES[i], savedTrust[i]);
            }
        }
    }

    /** Starts the server with the user reader/s3cret and anonymous access; with TLS, AUTH TLS. */
    private void startServer(File keyStore) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        if (keyStore != null) {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keyStore);
            ssl.setKeystoreType("PKCS12");
            ssl.setKeystorePassword("changeit");
            listener.setSslConfiguration(ssl.createSslConfiguration());
        }
        factory.addListener("default", listener.createListener());
        for (String name : new String[]{"reader", "anonymous"}) {
            BaseUser user = new BaseUser();
            user.setName(name);
            user.setPassword("reader".equals(name) ? "s3cret" : null);
            user.setHomeDirectory(home.getPath());
            factory.getUserManager().save(user);
        }
        server = factory.createServer();
        server.start();
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /**
     * A self-signed certificate for 127.0.0.1 made with the JDK's keytool; the JVM's trust store
     * gets it, as a device whose user installed it would.
     */
    private File selfSignedKeyStore(String startDate) throws Exception {
        File keyStore = new File(home.getParentFile(), home.getName() + "-server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-startdate", startDate, "-validity", "2", "-keystore", keyStore.getPath(),
                "-storetype", "PKCS12", "-storepass", "changeit").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ftp", keys.getCertificate("ftp"));
        File trustStore = new File(home.getParentFile(), home.getName() + "-trust.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return keyStore;
    }

    /**
     * Browses the location, sees each comic's cover as its thumbnail, opens the first one and sees
     * its first page, read from a local copy even on Wi-Fi (FTP gives no random access).
     */
    private void browseAndRead(MainActivity main, String location) {
        RemoteScreens.open(main, location, "Alpha 01.cbz", "Beta %41 02.cbz");
        RemoteScreens.waitForThumbnail(main, "Alpha 01.cbz", 0xff0000);
        RemoteScreens.waitForThumbnail(main, "Beta %41 02.cbz", 0x0000ff);
        ReaderActivity reader = RemoteScreens.openReader(main, "Alpha 01.cbz");
        RemoteScreens.waitForPage(reader, 0xff0000);
        assertEquals("file", reader.readerState.currentUri.getScheme());
    }

    /** A plain FTP location with a user name and password. */
    @Test
    public void ftpLocationWithLoginIsBrowsedAndItsComicRead() throws Exception {
        startServer(null);
        MainActivity main = TestHost.startMainScreen();
        RemoteScreens.addLocation(main, 2, "Comics on FTP", "ftp://127.0.0.1:" + port + "/Comics/", "reader", "s3cret");
        browseAndRead(main, "Comics on FTP");
    }

    /** Two locations of one user on one server: the login of the right password serves no wrong one. */
    @Test
    public void wrongPasswordAfterTheRightOneListsNothing() throws Exception {
        startServer(null);
        MainActivity main = TestHost.startMainScreen();
        String address = "ftp://127.0.0.1:" + port + "/Comics/";
        RemoteScreens.addLocation(main, 2, "Harbor", address, "reader", "s3cret");
        RemoteScreens.addLocation(main, 2, "Harbor wrong", address, "reader", "wrong");
        RemoteScreens.open(main, "Harbor", "Alpha 01.cbz");
        main.onBackPressed();
        RemoteScreens.open(main, "Harbor wrong");
        TestHost.waitForLoader(RemoteScreens.WAIT);
        assertNull(RemoteScreens.find(main, "Alpha 01.cbz"));
    }

    /** Back from a folder to the root of a location shows the location's name as the title. */
    @Test
    public void backToTheLocationRootShowsItsName() throws Exception {
        startServer(null);
        MainActivity main = TestHost.startMainScreen();
        RemoteScreens.addLocation(main, 2, "Harbor", "ftp://127.0.0.1:" + port + "/", "reader", "s3cret");
        RemoteScreens.open(main, "Harbor", "Comics");
        RemoteScreens.open(main, "Comics", "Alpha 01.cbz");
        main.onBackPressed();
        TestHost.idle();
        assertEquals("Harbor", ((Toolbar) main.findViewById(R.id.browser_toolbar)).getTitle().toString());
    }

    /** A folder picked under a login address becomes a location on the same port, its login kept apart. */
    @Test
    public void folderAddedUnderALoginAddressKeepsThePort() throws Exception {
        startServer(null);
        MainActivity main = TestHost.startMainScreen();
        main.onLinkOpened(Uri.parse("ftp://reader:s3cret@127.0.0.1:" + port + "/"), "Harbor");
        BrowseFragmentTest.longClick(main, "Comics");
        BrowseFragmentTest.selectionAction(main, R.id.selection_add_location);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        ComicDatabase.Location location = (ComicDatabase.Location) ComicDatabase.getInstance(main).getLocations(false).get(0);
        assertEquals(Uri.parse("ftp://127.0.0.1:" + port + "/Comics/"), location.uri);
        assertEquals("reader", location.user);
    }

    /** With thumbnails of network comics off, the listing streams no comic to make covers. */
    @Test
    public void networkCoversWaitForTheThumbnailSetting() throws Exception {
        startServer(null);
        AppSettings.setStreamThumbs(RuntimeEnvironment.getApplication(), false);
        MainActivity main = TestHost.startMainScreen();
        RemoteScreens.addLocation(main, 2, "Comics on FTP", "ftp://127.0.0.1:" + port + "/Comics/", "reader", "s3cret");
        RemoteScreens.open(main, "Comics on FTP", "Alpha 01.cbz", "Beta %41 02.cbz");
        TestHost.waitFor(() -> CDisplayApp.getInstance().openKeys.size() >= 2, 20000);
        assertEquals(0, ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getTotalDownloadNumber());
    }

    /** An FTPS location (AUTH TLS, self-signed certificate in the trust store), logged in anonymously. */
    @Test
    public void anonymousFtpsLocationIsBrowsedAndItsComicRead() throws Exception {
        startServer(selfSignedKeyStore("-1d"));
        MainActivity main = TestHost.startMainScreen();
        RemoteScreens.addLocation(main, 2, "Comics on FTPS", "ftps://127.0.0.1:" + port + "/Comics/", "", "");
        browseAndRead(main, "Comics on FTPS");
    }

    /**
     * The loader's pooled login outlives what the app does with it: a comic streamed to the end
     * and closed (the transfer completed), a transfer the server refuses, another comic, all on
     * one login; the entry of a file that is gone then reports no size and no date instead of
     * failing.
     */
    @Test
    public void pooledLoginOutlivesStreamsRefusalsAndMissingEntries() throws Exception {
        startServer(null);
        Uri folder = Uri.parse("ftp://reader:s3cret@127.0.0.1:" + port + "/Comics/");
        for (String name : new String[]{"Alpha 01.cbz", "Gone.cbz", "Beta %41 02.cbz"}) {
            try (InputStream in = UriUtils.openStream(folder.buildUpon().appendPath(name).build())) {
                File file = new File(home, "Comics/" + name);
                assertArrayEquals(name, file.exists() ? Files.readAllBytes(file.toPath()) : null,
                        in != null ? in.readAllBytes() : null);
            }
        }
        assertEquals(1, ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getTotalLoginNumber());
        FtpFile gone = new FtpFile(folder.buildUpon().appendPath("Gone.cbz").build(), -1L, -1L, false);
        assertEquals(0L, gone.getSize());
        assertEquals(-1L, gone.getLastModified());
        assertNull(gone.getRawFile());
    }

    /**
     * An expired certificate is refused while SSL warnings are heeded, and accepted once the
     * ignore_SSL_warnings setting is on; the certificate is still checked against the trust store.
     */
    @Test
    public void expiredCertificateIsAcceptedOnlyWhenSslWarningsAreIgnored() throws Exception {
        startServer(selfSignedKeyStore("-10d"));
        Uri uri = Uri.parse("ftps://127.0.0.1:" + port + "/Comics/Alpha%2001.cbz");
        assertNull(UriUtils.openStream(uri));
        AppSettings.setIgnoreSslWarnings(RuntimeEnvironment.getApplication(), true);
        try (InputStream in = UriUtils.openStream(uri)) {
            assertArrayEquals(Files.readAllBytes(new File(home, "Comics/Alpha 01.cbz").toPath()), in.readAllBytes());
        }
        // a new login, with a certificate the platform does not trust
        PageLoader.cleanUp(CDisplayApp.getTaskHost());
        System.clearProperty("javax.net.ssl.trustStore");
        assertNull(UriUtils.openStream(uri));
    }
}
