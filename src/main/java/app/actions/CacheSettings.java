/*
 * Static preference helpers for the cache image count stored under "cache_current_img_count".
 * getLabel always returns null and isFeatureDisabled always returns false.
 */
package app.actions;

import android.content.Context;

import app.content.CDisplayApp;
import com.galdenor.cdisplay.settings.AppSettings;

public abstract class CacheSettings extends AppSettings {
    public static String getLabel(CDisplayApp display) {
        return null;
    }

    public static int getCacheCount(Context context) {
        // Reads are capped at 19, which is also the default: a stored 25 gives 19, a stored 7
        // gives 7.
        return Math.min(AppSettings.getPrefs(context).getInt("cache_current_img_count", 19), 19);
    }

    public static void setCacheCount(Context context, int count) {
        // Stores the count as given; the cap applies only on read.
        AppSettings.getPrefs(context).edit().putInt("cache_current_img_count", count).apply();
    }

    public static boolean isFeatureDisabled(Context context) {
        return false;
    }
}
