package com.galdenor.cdisplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.galdenor.cdisplay.service.Main;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Gives Robolectric what a device has and it leaves out: the app's uid, the external storage
 * volume and the background service's real binder. Returns the external storage folder.
 */
public final class TestHost {
    private TestHost() {
    }

    public static File setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        File storage = ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Main.class),
                Robolectric.setupService(Main.class).onBind(null));
        return storage;
    }
}
