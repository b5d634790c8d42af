package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.actions.CacheSettings;
import app.comics.ComicDatabase;
import app.content.CDisplayApp;
import app.content.ConsentManager;

import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.SplashActivity;
import com.galdenor.cdisplay.TestFiles;
import com.galdenor.cdisplay.TestHost;
import com.galdenor.cdisplay.reader.ReaderActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Ads and consent in the free app: consent is asked for at start; every 19th opened
 * comic asks for an interstitial, which the ad stand-in never has, so the house ad (the ad-free
 * app's store page) shows; the home list's buy row opens that page too.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdsTest {
    private static final String STORE_PAGE = "market://details?id=com.galdenor.cdisplay";

    @Before
    public void setUp() throws Exception {
        File storage = TestHost.setUp();
        TestFiles.cbz(new File(storage, "Comics/Alpha 01.cbz"), 0xff0000);
        ComicDatabase database = ComicDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.insertLocation(database.getWritableDatabase(), "My comics", 1, null, null, Uri.parse("media://primary/Comics/"));
        // Consent is asked for once per process.
        ConsentManager.consentForm = null;
    }

    /** As TestHost.startMainScreen, keeping the main screen's controller to pause and resume it. */
    private static ActivityController<MainActivity> startMainScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.splash_continue).performClick();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        TestHost.idle();
        return main;
    }

    private static void tap(MainActivity main, String text) {
        TestHost.click(main.getWindow().getDecorView(), text);
    }

    /** Browses the location and returns its comic's card. */
    private static View openLocation(MainActivity main) {
        tap(main, "My comics");
        RecyclerView list = main.findViewById(R.id.fragment_recyclerView);
        TestHost.waitFor(() -> list.getChildCount() > 0, 5000);
        return list.getChildAt(0);
    }

    /**
     * Consent is asked for at start. Each opened comic counts; the reader pausing the main screen
     * does not reset the count; the 19th asks for an ad, and with none the store page shows
     * before the reader; the countdown then starts over at 19, also in the stored count.
     */
    @Test
    public void every19thComicOpenedShowsTheHouseAd() {
        ActivityController<MainActivity> controller = startMainScreen();
        MainActivity main = controller.get();
        assertNotNull("consent was asked for", ConsentManager.consentForm);
        assertTrue(ConsentManager.consentForm.isUpdated());

        View comic = openLocation(main);
        for (int i = 1; i <= 19; i++) {
            comic.performClick();
            // The most recent start comes first.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals("open " + i, ReaderActivity.class.getName(), next.getComponent().getClassName());
            if (i == 19) {
                assertEquals(STORE_PAGE, shadowOf(main).getNextStartedActivity().getDataString());
            }
            assertNull(shadowOf(main).getNextStartedActivity());
            controller.pause().stop();
            controller.restart().resume();
            TestHost.idle();
        }
        assertEquals(19, CacheSettings.getCacheCount(main));
    }

    /**
     * The buy row opens the store page, or the same page on the web without a store app. With
     * no store app, the countdown's house ad closes the main screen (the first commit does so).
     */
    @Test
    public void buyRowAndNoStoreApp() {
        ActivityController<MainActivity> controller = startMainScreen();
        MainActivity main = controller.get();
        tap(main, main.getString(R.string.buy_title));
        assertEquals(STORE_PAGE, shadowOf(main).getNextStartedActivity().getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galdenor.cdisplay"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        tap(main, main.getString(R.string.buy_title));
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());

        CacheSettings.setCacheCount(main, 3);
        main.finish();
        controller.pause().stop().destroy();
        MainActivity again = startMainScreen().get();
        View comic = openLocation(again);
        comic.performClick();
        comic.performClick();
        assertFalse(again.isFinishing());
        comic.performClick();
        assertTrue(again.isFinishing());
    }
}
