package com.galdenor.cdisplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.comics.ComicDatabase;
import app.content.CDisplayApp;
import app.content.PageLoader;
import com.galdenor.cdisplay.service.Main;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gives Robolectric what a device has and it leaves out: the app's uid, the external storage
 * volume (media://primary) and the background service's real binder, and starts each test with a
 * fresh library database and an empty storage folder (setUp returns it). Also the helpers that
 * the tests share: starting the app, waiting for its background work, finding and clicking
 * texts on screen, a screenshot, and a local FTP server on a connected Wi-Fi network.
 */
public final class TestHost {
    private TestHost() {
    }

    private static CDisplayApp lastApp;
    private static Main lastService;

    public static File setUp() {
        stopLastTest();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        File storage = ShadowEnvironment.addExternalDir("sdcard-" + System.nanoTime());
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // The database singleton outlives each test's application and its data folder.
        ComicDatabase database = ReflectionHelpers.getStaticField(ComicDatabase.class, "cb");
        if (database != null) {
            database.close();
            ReflectionHelpers.setStaticField(ComicDatabase.class, "cb", null);
        }
        // The broadcast manager is one per JVM: the receivers of the last tests' screens go.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        lastService = Robolectric.setupService(Main.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Main.class),
                lastService.onBind(null));
        lastApp = (CDisplayApp) app;
        return storage;
    }

    /**
     * The tests share one JVM: the last test's background service and loader threads are stopped,
     * so that they write nothing into this test's database and folders.
     */
    private static void stopLastTest() {
        if (lastService != null) {
            lastService.onDestroy();
            lastService = null;
        }
        PageLoader loader = lastApp != null ? ReflectionHelpers.getField(lastApp, "taskHost") : null;
        if (loader != null) {
            for (ThreadPoolExecutor worker : workers(loader)) {
                worker.shutdownNow();
                try {
                    worker.awaitTermination(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        lastApp = null;
    }

    /**
     * Starts the app as a user does: the launcher's intro screen, then its Continue button, and
     * returns the main screen that it opened, resumed.
     */
    public static MainActivity startMainScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.splash_continue).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        Assert.assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /**
     * Waits until the loader's workers have no task left, running what they post to the main
     * thread, so that a test may move the clock on afterwards.
     */
    public static void waitForLoader(long timeoutMillis) {
        PageLoader loader = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "taskHost");
        waitFor(() -> {
            for (ThreadPoolExecutor worker : workers(loader)) {
                if (worker.getActiveCount() > 0 || !worker.getQueue().isEmpty()) {
                    return false;
                }
            }
            return shadowOf(Looper.getMainLooper()).isIdle();
        }, timeoutMillis);
    }

    /** The loader's worker threads. */
    private static List<ThreadPoolExecutor> workers(PageLoader loader) {
        List<ThreadPoolExecutor> workers = new ArrayList<>();
        for (Field field : PageLoader.class.getDeclaredFields()) {
            if (ThreadPoolExecutor.class.isAssignableFrom(field.getType())) {
                workers.add(ReflectionHelpers.getField(loader, field.getName()));
            }
        }
        return workers;
    }

    /** A connected Wi-Fi network, on which the app goes to network locations. */
    public static void connectWifi() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Starts an FTP server on the loopback address that serves home, with write access, to
     * userName; a null password lets the user in without one.
     */
    public static FtpServer startFtpServer(File home, String userName, String password) throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(userName);
        user.setPassword(password);
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(Arrays.asList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /** The port that a server of startFtpServer listens on. */
    public static int ftpPort(FtpServer server) {
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /** Clicks the view under root that shows this text (or is described by it), once it is on screen. */
    public static void click(View root, String text) {
        View[] out = new View[1];
        waitFor(() -> (out[0] = findText(root, text)) != null, 5000);
        View v = out[0];
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /** The first shown view under v whose text or description is text, or null. */
    public static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((v instanceof TextView && text.equals(((TextView) v).getText().toString()))
                || (v.getContentDescription() != null && text.equals(v.getContentDescription().toString()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity's window laid out on a 720 x 1280 screen and drawn into a bitmap. */
    public static Bitmap screenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        return shot;
    }

    /** Runs what is queued on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets background work (listing, decoding, database) post its results to the main thread,
     * and runs them, until the condition holds; fails after timeoutMillis.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Assert.assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
