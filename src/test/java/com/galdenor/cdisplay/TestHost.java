package com.galdenor.cdisplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.comics.ComicDatabase;
import app.content.CDisplayApp;
import app.content.PageLoader;
import com.galdenor.cdisplay.service.Main;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gives Robolectric what a device has and it leaves out: the app's uid, the external storage
 * volume (media://primary) and the background service's real binder, and starts each test with a
 * fresh library database and an empty storage folder. Returns the external storage folder.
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
            for (Field field : PageLoader.class.getDeclaredFields()) {
                if (ExecutorService.class.isAssignableFrom(field.getType())) {
                    ExecutorService worker = ReflectionHelpers.getField(loader, field.getName());
                    worker.shutdownNow();
                    try {
                        worker.awaitTermination(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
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
            for (Field field : PageLoader.class.getDeclaredFields()) {
                if (ThreadPoolExecutor.class.isAssignableFrom(field.getType())) {
                    ThreadPoolExecutor worker = ReflectionHelpers.getField(loader, field.getName());
                    if (worker.getActiveCount() > 0 || !worker.getQueue().isEmpty()) {
                        return false;
                    }
                }
            }
            return shadowOf(Looper.getMainLooper()).isIdle();
        }, timeoutMillis);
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
