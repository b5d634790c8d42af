/*
 * Boots the app under Robolectric with native graphics and checks that the application made from
 * the manifest is MainApplication and that the CDisplayApp singleton is set. It then launches the
 * activity a device would pick: the launcher entry, or, given app.open, the activity that handles
 * a VIEW of that file or URI. After giving background work about three seconds to post its
 * results, it prints every visible text and writes a PNG screenshot. TestHost.setUp runs before
 * the launch so that storage, the database and the service binder are in place when the activity
 * starts.
 */
package com.galdenor.cdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.content.CDisplayApp;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would: MainApplication from the manifest, then the launcher activity,
 * or, given -Dapp.open=FILE_OR_URI, the reader on that file. Prints the texts on screen and writes
 * a screenshot of the window to target/screenshot.png (or -Dapp.shot=PATH).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        CDisplayApp app = (CDisplayApp) RuntimeEnvironment.getApplication();
        assertEquals(MainApplication.class, app.getClass());
        assertNotNull(CDisplayApp.getInstance());
        // Must come before the activity is built, because the activity reads the storage volume
        // and binds the background service while it starts.
        TestHost.setUp();
        String open = System.getProperty("app.open");
        Intent intent;
        if (open == null || open.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else {
            // A value with a colon is taken as a URI such as content: or file:; anything else is a
            // path, made absolute and turned into a file: URI.
            Uri uri = open.contains(":") ? Uri.parse(open) : Uri.fromFile(new File(open).getAbsoluteFile());
            intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(app.getPackageName());
        }
        // The package set on the intent limits resolution to this app's activities; a null result
        // fails the assertion below with the intent in its message.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, target);
        // Makes the intent explicit for the resolved activity, whose class is then loaded by name
        // so Robolectric can build it.
        intent.setClassName(app, target.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Background work (listing, decoding) posts its results to the main thread.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The cast needs an AndroidX LifecycleOwner activity; RESUMED shows that setup took the
        // activity through its whole start.
        assertEquals(Lifecycle.State.RESUMED, ((LifecycleOwner) activity).getLifecycle().getCurrentState());

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " shows:");
        printTexts(root);
        Bitmap shot = TestHost.screenshot(activity);
        // The default path is relative to the working directory; mkdirs creates its folder, so an
        // unset property still writes target/screenshot.png.
        File file = new File(System.getProperty("app.shot", "target/screenshot.png"));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first in child order, printing each non-empty text; a view that is
     * not VISIBLE hides its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
