/*
 * Checks the launcher path through SplashActivity: the manifest's application object, the
 * three-page intro pager, the storage-permission page and its buttons, and the hand-over to
 * MainActivity. launch resolves the launcher intent for the app's package and sets up the activity
 * it names, so every test starts the way the launcher would; titles and storagePage read only the
 * pages the ViewPager has built. The last test shows the choice made on the intro persists, since
 * a later launch goes straight on to the main screen.
 */
package com.galdenor.cdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import app.content.CDisplayApp;
import app.media.UsbStorageMonitor;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** The app's start and its intro screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Asserts that the launcher intent resolves to SplashActivity before building it; setup
     * carries the activity through to resumed.
     */
    private static SplashActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(SplashActivity.class.getName(), target.activityInfo.name);
        intent.setClassName(app, target.activityInfo.name);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** The titles of the pages the pager has built, in page order. */
    private static String titles(SplashActivity splash) {
        ViewPager pager = splash.findViewById(R.id.splash_pager);
        StringBuilder titles = new StringBuilder();
        // Only built children are visited, so with three pages and the first shown, two titles
        // appear, each followed by '|'.
        for (int i = 0; i < pager.getChildCount(); i++) {
            titles.append(((TextView) pager.getChildAt(i).findViewById(R.id.splash_page_title)).getText()).append('|');
        }
        return titles.toString();
    }

    /** The storage page (the pager builds it next to the page shown). */
    private static View storagePage(SplashActivity splash) {
        ViewPager pager = splash.findViewById(R.id.splash_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Matches by title text because the pager's child order and count depend on which
            // pages it has built.
            if (splash.getString(R.string.splash_permission_title).contentEquals(((TextView) page.findViewById(R.id.splash_page_title)).getText())) {
                return page;
            }
        }
        throw new AssertionError("no storage page");
    }

    /**
     * The application from the manifest started before the test host gave Robolectric anything,
     * and ran its onCreate to the end (its last step registers the USB storage monitor); the
     * launcher's intro shows its welcome page, which moves on to the storage page by itself.
     */
    @Test
    public void appStartsOnTheIntroScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(MainApplication.class, app.getClass());
        assertSame(app, CDisplayApp.getInstance());
        boolean monitor = false;
        // A receiver of class UsbStorageMonitor among the registered receivers is the sign that
        // onCreate reached its end.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            monitor |= receiver instanceof UsbStorageMonitor;
        }
        assertTrue("onCreate did not reach its end", monitor);

        TestHost.setUp();
        SplashActivity splash = launch();
        assertEquals(Lifecycle.State.RESUMED, splash.getLifecycle().getCurrentState());
        ViewPager pager = splash.findViewById(R.id.splash_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(SplashActivity.PAGE_WELCOME, pager.getCurrentItem());
        // Two titles though the adapter has three pages: only the welcome page and its neighbour
        // are built.
        assertEquals(splash.getString(R.string.splash_welcome_title) + "|" + splash.getString(R.string.splash_permission_title) + "|", titles(splash));

        // Idling the main looper for five seconds lets the welcome page move on by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(SplashActivity.PAGE_PERMISSION, pager.getCurrentItem());
    }

    /**
     * Without all-files access the storage page says so; Allow opens the system page that grants
     * it for this app; once granted and back, the intro moves on to its last page. Settings opens
     * the app's details page.
     */
    @Test
    public void allowAsksForAllFilesAccess() {
        TestHost.setUp();
        Context app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        int uid = app.getApplicationInfo().uid;
        // All-files access is refused before launch, so the storage page starts in its missing
        // state with Allow enabled.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);

        SplashActivity splash = launch();
        splash.findViewById(R.id.splash_next).performClick();
        ViewPager pager = splash.findViewById(R.id.splash_pager);
        assertEquals(SplashActivity.PAGE_PERMISSION, pager.getCurrentItem());
        View page = storagePage(splash);
        TextView state = page.findViewById(R.id.splash_permission_state);
        assertEquals(splash.getString(R.string.splash_permission_missing), state.getText().toString());
        assertTrue(page.findViewById(R.id.splash_allow).isEnabled());

        page.findViewById(R.id.splash_allow).performClick();
        // Allow starts the system page for a result, with the app's package URI as its data.
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.getAction());
        assertEquals("package:" + app.getPackageName(), request.intent.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result is RESULT_CANCELED, yet the intro moves to its last page once the mode is
        // allowed: the outcome follows the permission state, not the result code.
        shadowOf(splash).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(SplashActivity.PAGE_READY, pager.getCurrentItem());
        assertEquals(splash.getString(R.string.splash_permission_granted), state.getText().toString());
        // Once granted, Allow is disabled and the state text reports the grant.
        assertFalse(page.findViewById(R.id.splash_allow).isEnabled());

        page.findViewById(R.id.splash_settings).performClick();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    /**
     * Quit closes the app; Continue opens the main screen and closes the intro, and from then on
     * the launcher goes straight to the main screen.
     */
    @Test
    public void quitClosesAndContinueOpensTheMainScreen() {
        TestHost.setUp();
        SplashActivity first = launch();
        first.findViewById(R.id.splash_quit).performClick();
        assertTrue(first.isFinishing());
        // Quit finishes the intro without starting any other activity.
        assertNull(shadowOf(first).getNextStartedActivity());

        SplashActivity splash = launch();
        assertFalse(splash.isFinishing());
        splash.findViewById(R.id.splash_continue).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The intent that Continue started builds MainActivity, which must reach resumed with its
        // list; it is torn down before the next launch.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        assertEquals(Lifecycle.State.RESUMED, main.get().getLifecycle().getCurrentState());
        assertNotNull(main.get().findViewById(android.R.id.list));
        main.pause().stop().destroy();

        SplashActivity again = launch();
        assertTrue(again.isFinishing());
        // The third launch finishes at once and starts MainActivity, so the intro is skipped once
        // Continue has been used.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
