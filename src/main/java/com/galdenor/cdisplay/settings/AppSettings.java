/*
 * Central store for the reader's user settings, exposed as static get/set pairs over Android
 * SharedPreferences. Most values live in the default preferences file. Layout values that depend
 * on orientation go through getActivityInt and putActivityInt instead, which pick a separate
 * "portrait" or "landscape" file from the activity's current configuration. Sort and view modes
 * are keyed by the browse-location URI, so each library listing keeps its own choice while a
 * general fallback key is also updated. Every write ends in apply(), so the in-memory value
 * changes at once and the disk write happens later; a few setters also invalidate a content
 * category or restart the background service.
 */
package com.galdenor.cdisplay.settings;

import app.comics.UriUtils;
import app.content.BrowserActivity;
import app.content.CDisplayApp;
import app.content.ExternalStorageAccess;
import app.media.UriFiles;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.reader.AbstractReaderActivity;

import java.io.File;
import java.util.Locale;

/**
 * Holds only static members and is never instantiated here; all persistent state lives in
 * SharedPreferences, not in fields of this class.
 */
public abstract class AppSettings {
    /**
     * A plain key string in the default preferences file, readable and writable through
     * getBooleanPref and setBooleanPref like any other boolean key.
     */
    public static String deleteDontAskKey = "delete_dont_ask";

    /**
     * Indexed by ctrlCode in getControlAction and setControlAction, so the order is part of the
     * stored data. Codes 0 to 8 are the tap zones of a 3x3 grid read row by row, 9 to 17 the same
     * grid for long presses, 18 and 19 the volume keys, and 20 to 23 the navigation keys.
     * Reordering entries would remap every saved action and the default table in getControlAction;
     * any code outside 0 to 23 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] controlKeys = {
        "ctrl_tap_top_left", "ctrl_tap_top", "ctrl_tap_top_right",
        "ctrl_tap_left", "ctrl_tap_middle", "ctrl_tap_right",
        "ctrl_tap_bottom_left", "ctrl_tap_bottom", "ctrl_tap_bottom_right",
        "ctrl_long_top_left", "ctrl_long_top", "ctrl_long_top_right",
        "ctrl_long_left", "ctrl_long_middle", "ctrl_long_right",
        "ctrl_long_bottom_left", "ctrl_long_bottom", "ctrl_long_bottom_right",
        "ctrl_volume_up", "ctrl_volume_down",
        "ctrl_navigation_a", "ctrl_navigation_b", "ctrl_navigation_c", "ctrl_navigation_d"
    };

    /**
     * Parallel to navOptionDefaults and indexed by the same navCode, so both arrays must keep the
     * same length (eight) and the same order.
     */
    private static final String[] navOptionKeys = {
        "nav_option_favorite",
        "nav_option_series",
        "nav_option_folder",
        "nav_option_reading",
        "nav_option_read",
        "nav_option_unread",
        "nav_option_settings",
        "nav_option_downloads"
    };

    /**
     * Per-index defaults for navOptionKeys: the series, folder and reading entries default to 1,
     * and every other entry defaults to 0.
     */
    private static final int[] navOptionDefaults = {
        0,
        1,
        1,
        1,
        0,
        0,
        0,
        0
    };
    
    /**
     * Evaluated once when the class loads. Its only use is to flip the default of isWheelZoom,
     * which makes wheel zoom off by default on that board.
     */
    private static final boolean isWindowsBoard = "windows".equals(Build.BOARD);

    /**
     * Every setting that is not orientation-specific is read from and written to this one default
     * file, which clearAll also wipes.
     */
    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Opens the same "portrait" and "landscape" files that getActivityPreferences selects, so
     * initDefaults and clearAll can reach them without an Activity.
     */
    private static SharedPreferences getNamedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // Per-orientation preferences, falling back to the default ones for other orientations
    private static SharedPreferences getActivityPreferences(Activity activity) {
        // A value written while the device is in portrait lands only in the "portrait" file. For
        // example, after setPagingMode(activity, 0) in portrait, a landscape read of paging_mode
        // still returns its stored landscape value or the default 2. An undefined orientation uses
        // the default file.
        int orientation = activity.getResources().getConfiguration().orientation;
        switch (orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            return activity.getSharedPreferences("portrait", Context.MODE_PRIVATE);
        case Configuration.ORIENTATION_LANDSCAPE:
            return activity.getSharedPreferences("landscape", Context.MODE_PRIVATE);
        default:
            return getPrefs(activity);
        }
    }
    
    // When unset, the cache size is derived from the device's total memory in GB
    public static int getReaderCacheSize(Context context) {
        // 0 marks "not set", so storing 0 through setReaderCacheSize brings back the memory-based
        // size computed below.
        int n = getPrefs(context).getInt("reader_cache_size", 0);
        if (n == 0) {
            final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(info);
            // Integer division by 2^30 floors the byte count. Traces: 1.9 GB gives 1 and returns
            // 12; 2.5 GB gives 2 and returns 14; 3.8 GB gives 3 and returns 16; 8 GB returns 24
            // unless the system reports low memory, which gives 16. Under 1 GB the quotient is 0,
            // the block is skipped, and the result is 24.
            long nTotalMemInGB = info.totalMem / 1073741824;
            if (nTotalMemInGB > 0 ) {
                if (nTotalMemInGB <= 1) {
                    return 12;
                } else if (nTotalMemInGB <= 2) {
                    return 14;
                } else if (info.lowMemory || (nTotalMemInGB <= 3)) {
                    return 16;
                }
            }
            return 24;
        }
        return n;
    }
    
    /**
     * The getter treats a stored 0 as unset, so only positive sizes stay fixed.
     */
    public static void setReaderCacheSize(Context context, int size) {
        getPrefs(context).edit().putInt("reader_cache_size", size).apply();
    }

    /**
     * Stored as an index, not a ratio; decrementAspectRatios shifts it down by one.
     */
    public static int getAspectRatioBooks(Context context) {
        return getPrefs(context).getInt("aspect_ratio_books", 2);
    }


    public static void setAspectRatioBooks(Context context, int value) {
        getPrefs(context).edit().putInt("aspect_ratio_books", value).apply();
    }

    public static int getAspectRatioSeries(Context context) {
        return getPrefs(context).getInt("aspect_ratio_series", 1);
    }


    public static void setAspectRatioSeries(Context context, int value) {
        getPrefs(context).edit().putInt("aspect_ratio_series", value).apply();
    }
    
    /**
     * Uses the application instance rather than a caller's context. The -1 default means an absent
     * key is never written, so the getters keep returning their defaults. Only positive values
     * drop by one, so the floor is 0: a stored 2 becomes 1, and a stored 0 stays 0.
     */
    public static void decrementAspectRatios( ) {
        Context context = CDisplayApp.getInstance();
        SharedPreferences prefs = getPrefs(context);
        int v = prefs.getInt("aspect_ratio_books", -1);
        if (v > 0) {
            prefs.edit().putInt("aspect_ratio_books", v - 1).apply();
        }
        v = prefs.getInt("aspect_ratio_series", -1);
        if (v > 0) {
            prefs.edit().putInt("aspect_ratio_series", v - 1).apply();
        }
    }

    public static int getPagingMode(Activity activity) {
        // Per-orientation value; 2 when nothing is stored for the current orientation.
        return getActivityInt(activity, "paging_mode", 2);
    }

    public static void setPagingMode(Activity activity, int pagingMode) {
        putActivityInt(activity, "paging_mode", pagingMode);
    }

    public static boolean isDisplayCutoutNotch(Context context) {
        return getPrefs(context).getBoolean("display_cutout_notch", false);
    }

    static void setDisplayCutoutNotch(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("display_cutout_notch", value).apply();
    }

    public static boolean isRightToLeft(Context context) {
        // Until a value is stored, the default follows the device language at each call: true when
        // it is "ja" and false otherwise. Changing the locale therefore changes the result until
        // setRightToLeft writes an explicit value.
        return getPrefs(context).getBoolean("right_to_left", Locale.getDefault().getLanguage().equals("ja"));
    }


    public static void setRightToLeft(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("right_to_left", value).apply();
    }

    public static int getRotation(Context context) {
        // -1 is returned while no rotation has been stored.
        return getPrefs(context).getInt("rotation", -1);
    }

    public static void setRotation(Context context, int value) {
        getPrefs(context).edit().putInt("rotation", value).apply();
    }

    public static boolean isShowFolderGrid(Context context) {
        return getPrefs(context).getBoolean("show_folder_grid", false);
    }

    public static void setShowFolderGrid(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("show_folder_grid", value).apply();
    }

    /**
     * Whether the bare folder and series listings put their groups first. No control writes it, so
     * the default applies.
     */
    public static boolean isFoldersFirst(Context context) {
        // The default is true, so listings put their groups first.
        return getPrefs(context).getBoolean("folders_first", true);
    }

    public static boolean isFindNextComicInFolder(Context context) {
        return getPrefs(context).getBoolean("find_next_comic_in_folder", false);
    }

    public static void setFindNextComicInFolder(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("find_next_comic_in_folder", value).apply();
    }

    public static boolean isCleanDbNetworkLocations(Context context) {
        return getPrefs(context).getBoolean("clean_db_network_locations", false);
    }

    public static void setCleanDbNetworkLocations(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("clean_db_network_locations", value).apply();
    }

    public static boolean isOriginalSort(Context context) {
        return getPrefs(context).getBoolean("original_sort", false);
    }

    public static void setOriginalSort(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("original_sort", value).apply();
    }

    public static boolean isOriginalNextBook(Context context) {
        return getPrefs(context).getBoolean("original_next_book", false);
    }

    public static void setOriginalNextBook(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("original_next_book", value).apply();
    }

    public static boolean isSortUsingArticle(Context context) {
        return getPrefs(context).getBoolean("sort_using_article", false);
    }

    public static void setSortUsingArticle(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("sort_using_article", value).apply();
    }

    public static int getTransitionEffectHorz(Activity activity) {
        return getActivityInt(activity, "transition_effect_horz", 1);
    }

    public static void setTransitionEffectHorz(Activity activity, int value) {
        putActivityInt(activity, "transition_effect_horz", value);
    }

    public static int getTransitionEffectVert(Activity activity) {
        return getActivityInt(activity, "transition_effect_vert", 1);
    }

    public static void setTransitionEffectVert(Activity activity, int value) {
        putActivityInt(activity, "transition_effect_vert", value);
    }

    public static boolean isIgnoreSslWarnings(Context context) {
        return getPrefs(context).getBoolean("ignore_SSL_warnings", false);
    }

    public static void setIgnoreSslWarnings(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("ignore_SSL_warnings", value).apply();
    }

    public static void setOnboarded(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("onboarded", value).apply();
    }

    public static boolean isOnboarded(Context context) {
        return getPrefs(context).getBoolean("onboarded", false);
    }

    public static boolean isImmersiveReader(Context context) {
       return getPrefs(context).getBoolean("immersive_reader", true);
    }

    public static void setImmersiveReader(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("immersive_reader", value).apply();
    }

    public static boolean isReverseRtl(Context context) {
        return getPrefs(context).getBoolean("reverse_rtl", true);
    }

    public static void setReverseRtl(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("reverse_rtl", value).apply();
    }

    public static boolean isDrawPageBorder(Context context) {
        return getPrefs(context).getBoolean("draw_page_border", false);
    }

    public static void setDrawPageBorder(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("draw_page_border", value).apply();
    }

    public static boolean isSlideTransition(Context context) {
        return getPrefs(context).getBoolean("slide_transition", true);
    }

    public static void setSlideTransition(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("slide_transition", value).apply();
    }

    public static boolean isTapTransition(Context context) {
        return getPrefs(context).getBoolean("tap_transition", true);
    }

    public static void setTapTransition(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("tap_transition", value).apply();
    }

    public static boolean isWheelZoom(Context context) {
        // Default false on the board that sets isWindowsBoard and true everywhere else; a stored
        // value overrides both.
        return getPrefs(context).getBoolean("wheel_zoom", !isWindowsBoard);
    }

    public static void setWheelZoom(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("wheel_zoom", value).apply();
    }

    public static boolean isDoubleTapScroll(Context context) {
        return getPrefs(context).getBoolean("double_tap_scroll", true);
    }

    public static void setDoubleTapScroll(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("double_tap_scroll", value).apply();
    }

    public static boolean isUseOriginalFilename(Context context) {
        return getPrefs(context).getBoolean("use_original_filename", false);
    }

    public static void setUseOriginalFilename(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("use_original_filename", value).apply();
    }

    public static boolean isWhiteBalance(Context context) {
        return getPrefs(context).getBoolean("white_balance", true);
    }

    public static void setWhiteBalance(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("white_balance", value).apply();
    }

    public static int getWhiteBalanceSensitivity(Context context) {
        // 0 until a sensitivity has been stored; the separate white_balance flag, which defaults
        // to true, controls whether it is used at all.
        return getPrefs(context).getInt("white_balance_sensitivity", 0);
    }

    public static void setWhiteBalanceSensitivity(Context context, int value) {
        getPrefs(context).edit().putInt("white_balance_sensitivity", value).apply();
    }

    public static boolean isSaturation(Context context) {
        return getPrefs(context).getBoolean("saturation", false);
    }

    public static void setSaturation(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("saturation", value).apply();
    }

    public static int getSaturationLevel(Context context) {
        return getPrefs(context).getInt("saturation_level", 0);
    }

    public static void setSaturationLevel(Context context, int value) {
        getPrefs(context).edit().putInt("saturation_level", value).apply();
    }

    public static boolean isGamma(Context context) {
        return getPrefs(context).getBoolean("gamma", false);
    }

    public static void setGamma(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("gamma", value).apply();
    }

    public static int getGammaB(Context context) {
        // Each of the three gamma channels keeps its own key and the same default of 20.
        return getPrefs(context).getInt("gamma_b", 20);
    }

    public static void setGammaB(Context context, int value) {
        getPrefs(context).edit().putInt("gamma_b", value).apply();
    }

    public static int getGammaG(Context context) {
        return getPrefs(context).getInt("gamma_g", 20);
    }

    public static void setGammaG(Context context, int value) {
        getPrefs(context).edit().putInt("gamma_g", value).apply();
    }

    public static int getGammaR(Context context) {
        return getPrefs(context).getInt("gamma_r", 20);
    }

    public static void setGammaR(Context context, int value) {
        getPrefs(context).edit().putInt("gamma_r", value).apply();
    }

    public static int getThumbsOffset(Context context) {
        // Also written by ensureThumbsVisible, which forces it to 1.
        return getPrefs(context).getInt("thumbs_offset", 0);
    }

    public static void setThumbsOffset(Context context, int value) {
        getPrefs(context).edit().putInt("thumbs_offset", value).apply();
    }

    public static void setSmbMode(Context context, int value) {
        getPrefs(context).edit().putInt("smb_mode", value).apply();
    }

    public static int getSmbMode(Context context) {
        // 2 while no mode has been stored.
        return getPrefs(context).getInt("smb_mode", 2);
    }

    public static void setStreamThumbs(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("stream_thumbs", value).apply();
    }

    public static boolean isStreamThumbs(Context context) {
        return getPrefs(context).getBoolean("stream_thumbs", true);
    }

    public static void setKeepScreenOn(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("keep_screen_on", value).apply();
    }

    public static boolean isKeepScreenOn(Context context) {
        return getPrefs(context).getBoolean("keep_screen_on", true);
    }

    public static boolean isSoftEncodeRgb565(Context context) {
        return getPrefs(context).getBoolean("soft_encode_rgb565", false);
    }

    public static void setSoftEncodeRgb565(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("soft_encode_rgb565", value).apply();
    }

    public static boolean isCropImage(Context context) {
        return getPrefs(context).getBoolean("crop_image", false);
    }

    public static void setCropImage(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("crop_image", value).apply();
    }

    public static boolean isFirstStart(Context context) {
        // Starts true and stays true until setFirstStart(false). clearAll removes the key, so the
        // result returns to true.
        return getPrefs(context).getBoolean("first_start", true);
    }

    public static void setFirstStart(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("first_start", value).apply();
    }

    public static boolean isStorageManagerEnabled(Context context) {
        // Both conditions must hold: the stored flag, default true, and the absence of all-files
        // access. Once all-files access is granted, this returns false whatever is stored.
        return getPrefs(context).getBoolean("storage_manager", true) && !ExternalStorageAccess.hasAllFilesAccess();
    }

    public static void updateStorageManager(Context context) {
        // Stores the current access state, not a user choice. Right after access is granted it
        // stores true, yet isStorageManagerEnabled still returns false for as long as access
        // holds. If access is later withdrawn, the stored true makes it return true.
        getPrefs(context).edit().putBoolean("storage_manager", ExternalStorageAccess.hasAllFilesAccess()).apply();
    }

    public static boolean canPostNotifications(Context context) {
        // True only when the user preference (default true) is on and the runtime permission check
        // returns PERMISSION_GRANTED; turning the preference on cannot grant the permission.
        return getPrefs(context).getBoolean("post_notifications", true)
            && androidx.core.content.ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static void setPostNotifications(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("post_notifications", value).apply();
    }

    public static boolean isTrueColor(Context context) {
        return getPrefs(context).getBoolean("true_color", false);
    }

    public static void setTrueColor(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("true_color", value).apply();
    }

    public static int getDoublePage(Activity activity) {
        // Per-orientation; 0 when nothing is stored.
        return getActivityInt(activity, "double_page", 0);
    }

    public static void setDoublePage(Activity activity, int value) {
        putActivityInt(activity, "double_page", value);
    }

    public static int getAutosizeMode(Activity activity, boolean portrait, boolean continuous) {
        // Four separate keys: continuous mode splits into vertical and horizontal, and paged mode
        // into portrait and landscape. Everything defaults to 1 except continuous horizontal,
        // which defaults to 2. The portrait argument chooses the key, while the current device
        // orientation chooses the file.
        if (continuous) {
            return portrait ? getActivityInt(activity, "autosize_continuous_vert", 1)
                    : getActivityInt(activity, "autosize_continuous_horz", 2);
        }
        return portrait ? getActivityInt(activity, "autosize_portrait", 1)
                : getActivityInt(activity, "autosize_landscape", 1);
    }
    
    public static int getAutosizeFactor(Activity activity, boolean portrait, boolean continuous, int autosizeMode) {
        // A null key means the combination has no factor, and the caller gets 0 instead of the
        // stored or default value 1.
        String key = autosizeFactorKey(portrait, continuous, autosizeMode);
        return key != null ? getActivityInt(activity, key, 1) : 0;
    }
    
    public static void setAutosize(Activity activity, boolean portrait, boolean continuous, int autosizeMode) {
        // In continuous mode the vertical layout ignores mode 2 and the horizontal one ignores
        // mode 1, returning without storing anything. For example, setAutosize(a, true, true, 2)
        // leaves autosize_continuous_vert unchanged, and the getter keeps returning its previous
        // value.
        if (continuous) {
            if (portrait) {
                if (autosizeMode == 2) return;
            } else {
                if (autosizeMode == 1) return;
            }
            putActivityInt(activity, portrait ? "autosize_continuous_vert" : "autosize_continuous_horz", autosizeMode);
        } else {
            putActivityInt(activity, portrait ? "autosize_portrait" : "autosize_landscape", autosizeMode);
        }
    }

    public static void setAutosizeFactor(Activity activity, boolean portrait, boolean continuous, int autoSizeMode, int factor) {
        // Does nothing when autosizeFactorKey gives null, matching the getter, which returns 0 for
        // the same combinations.
        String key = autosizeFactorKey(portrait, continuous, autoSizeMode);
        if (key != null) {
            putActivityInt(activity, key, factor);
        }
    }

    private static String autosizeFactorKey(boolean portrait, boolean continuous, int autosizeMode) {
        // Continuous portrait has a factor only for mode 1, and continuous landscape only for
        // modes other than 1. In paged layouts, mode 1 picks the width key and any other mode
        // picks the height key. Example: (false, false, 3) gives
        // "autosize_landscape_factor_height".
        if (continuous) {
            if (portrait) {
                return (autosizeMode == 1) ? "autosize_continuous_vert_factor" : null;
            }
            return (autosizeMode == 1) ? null : "autosize_continuous_horz_factor";
        }
        if (portrait) {
            return (autosizeMode == 1) ? "autosize_portrait_factor_width" : "autosize_portrait_factor_height";
        }
        return (autosizeMode == 1) ? "autosize_landscape_factor_width" : "autosize_landscape_factor_height";
    }

    public static boolean isHiddenFolders(Context context) {
        return getPrefs(context).getBoolean("hidden_folders", false);
    }

    public static void setHiddenFolders(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("hidden_folders", value).apply();
    }

    public static void setBooleanPref(Context context, String name, boolean value) {
        // The caller owns the key name. Nothing stops it from colliding with a key used by the
        // typed accessors in this class.
        getPrefs(context).edit().putBoolean(name, value).apply();
    }

    public static boolean getBooleanPref(Context context, String name, boolean defaultValue) {
        return getPrefs(context).getBoolean(name, defaultValue);
    }

    public static void setSearchTarget(Context context, int target) {
        getPrefs(context).edit().putInt("search_target", target).apply();
    }

    public static int getSearchTarget(Context context) {
        return getPrefs(context).getInt("search_target", 0);
    }

    public static boolean isAutoColor(Context context) {
        return getPrefs(context).getBoolean("auto_color", false);
    }

    public static void setAutoColor(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("auto_color", value).apply();
    }

    public static boolean isAutoBackground(Context context) {
        return getPrefs(context).getBoolean("auto_background", false);
    }

    public static void setAutoBackground(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("auto_background", value).apply();
    }

    public static int getSortMode(Context context, Uri uri) {
        // The URI must have a scheme, and an "app" URI must have a host, because a switch on a
        // null String throws NullPointerException. Only "app" URIs get location-specific keys; any
        // other scheme, or an unknown host, falls to the general key at the end. The key mapping
        // must stay identical to setSortMode's, or stored sorts would be read from the wrong key.
        switch (uri.getScheme()) {
        case "app":
            switch (uri.getHost()) {
            case "favorites":
                return getPrefs(context).getInt("sort_mode_favorite", 0);
            case "folder":
                if (uri.getLastPathSegment() == null) {
                    return getPrefs(context).getInt("sort_mode_folders", 0);
                } 
                return getPrefs(context).getInt("sort_mode_folder", 0);
            case "series":
                if (uri.getLastPathSegment() == null) {
                    return getPrefs(context).getInt("sort_mode_series", 0);
                } 
                return getPrefs(context).getInt("sort_mode_serie", 0);
            case "reading":
                // The one location whose default is 7 rather than 0.
                return getPrefs(context).getInt("sort_mode_reading", 7);
            case "read":
                return getPrefs(context).getInt("sort_mode_read", 0);
            case "unread":
                return getPrefs(context).getInt("sort_mode_unread", 0);
            case "download":
                return getPrefs(context).getInt("sort_mode_download", 0);
            case "query":
                return getPrefs(context).getInt("sort_mode_query", 0);
            default:
                break;
            }
            break;
        }
        
        // setSortMode writes this key on every call, so non-app URIs and unknown hosts read back
        // the most recent sort chosen in any listing.
        return getPrefs(context).getInt("sort_mode", 0);
    }

    public static void setSortMode(Context context, int sort, Uri uri) {
        switch (uri.getScheme()) {
        case "app":
            switch (uri.getHost()) {
            case "favorites":
                getPrefs(context).edit().putInt("sort_mode_favorite", sort).apply();
                break;
            case "folder":
                if (uri.getLastPathSegment() == null) {
                    getPrefs(context).edit().putInt("sort_mode_folders", sort).apply();
                } else {
                    getPrefs(context).edit().putInt("sort_mode_folder", sort).apply();
                }
                break;
            case "series":
                if (uri.getLastPathSegment() == null) {
                    getPrefs(context).edit().putInt("sort_mode_series", sort).apply();
                } else {
                    getPrefs(context).edit().putInt("sort_mode_serie", sort).apply();
                }
                break;
            case "reading":
                getPrefs(context).edit().putInt("sort_mode_reading", sort).apply();
                break;
            case "read":
                getPrefs(context).edit().putInt("sort_mode_read", sort).apply();
                break;
            case "unread":
                getPrefs(context).edit().putInt("sort_mode_unread", sort).apply();
                break;
            case "download":
                getPrefs(context).edit().putInt("sort_mode_download", sort).apply();
                break;
            case "query":
                getPrefs(context).edit().putInt("sort_mode_query", sort).apply();
                break;
            default:
                break;
            }
            break;
        }
        
        // the general sort mode is always stored as well
        getPrefs(context).edit().putInt("sort_mode", sort).apply();
    }

    public static int getViewMode(Activity activity, Uri uri) {
        // Same scheme and host preconditions as getSortMode, but the value comes from the
        // orientation-specific file. Bare folder and series listings, and queries, default to 1;
        // the other app locations default to 2. An unknown app host falls into the general branch
        // below.
        switch (uri.getScheme()) {
        case "app":
            switch (uri.getHost()) {
            case "favorites":
                return getActivityInt(activity, "view_mode_favorite", 2);
            case "folder":
                if (uri.getLastPathSegment() == null) {
                    return getActivityInt(activity, "view_mode_folders", 1);
                } 
                return getActivityInt(activity, "view_mode_folder", 2);
            case "series":
                if (uri.getLastPathSegment() == null) {
                    return getActivityInt(activity, "view_mode_series", 1);
                } 
                return getActivityInt(activity, "view_mode_serie", 2);
            case "reading":
                return getActivityInt(activity, "view_mode_reading", 2);
            case "read":
                return getActivityInt(activity, "view_mode_read", 2);
            case "unread":
                return getActivityInt(activity, "view_mode_unread", 2);
            case "download":
                return getActivityInt(activity, "view_mode_download", 2);
            case "query":
                return getActivityInt(activity, "view_mode_query", 1);
            default:
                break;
            }
            // no break on purpose
        default:
            // Local schemes default to 2 under "view_mode", and everything else defaults to 1
            // under "view_mode_network", with the split decided by UriUtils.isLocalScheme.
            if (UriUtils.isLocalScheme(uri.getScheme())) {
                return getActivityInt(activity, "view_mode", 2);
            } 
            return getActivityInt(activity, "view_mode_network", 1);
        }
    }
    
    /**
     * Known app hosts only break out of the inner switch, so every call also falls through and
     * stores the general "view_mode" or "view_mode_network" key, chosen by UriUtils.isLocalScheme.
     */
    public static void setViewMode(Activity activity, int viewMode, Uri uri) {
        switch (uri.getScheme()) {
        case "app":
            // The key mapping mirrors getViewMode, including the null-last-segment test that
            // separates bare listings from individual folders and series.
            switch (uri.getHost()) {
            case "favorites":
                putActivityInt(activity, "view_mode_favorite", viewMode);
                break;
            case "folder":
                if (uri.getLastPathSegment() == null) {
                    putActivityInt(activity, "view_mode_folders", viewMode);
                } else {
                    putActivityInt(activity, "view_mode_folder", viewMode);
                }
                break;
            case "series":
                if (uri.getLastPathSegment() == null) {
                    putActivityInt(activity, "view_mode_series", viewMode);
                } else {
                    putActivityInt(activity, "view_mode_serie", viewMode);
                }
                break;
            case "reading":
                putActivityInt(activity, "view_mode_reading", viewMode);
                break;
            case "read":
                putActivityInt(activity, "view_mode_read", viewMode);
                break;
            case "unread":
                putActivityInt(activity, "view_mode_unread", viewMode);
                break;
            case "download":
                putActivityInt(activity, "view_mode_download", viewMode);
                break;
            case "query":
                putActivityInt(activity, "view_mode_query", viewMode);
                break;
            default:
                break;
            }
            // no break on purpose
        default:
            // Because known app hosts fall through to here, a view chosen in an app listing also
            // overwrites whichever general key isLocalScheme selects for the "app" scheme. Later
            // listings that read that key see the new value.
            if (UriUtils.isLocalScheme(uri.getScheme())) {
                putActivityInt(activity, "view_mode", viewMode);
            } else {
                putActivityInt(activity, "view_mode_network", viewMode);
            }
            return;
        }
    }

    private static int getActivityInt(Activity activity, String name, int defaultInt) {
        // Reads and writes must both go through getActivityPreferences so that a value written in
        // one orientation is read back from the same file.
        SharedPreferences prefs = getActivityPreferences(activity);
        return prefs.getInt(name, defaultInt);
    }
    
    private static void putActivityInt(Activity activity, String name, int value) {
        SharedPreferences prefs = getActivityPreferences(activity);
        // Written to the file that matches the orientation at the moment of the call. A later
        // rotation reads the other file and does not see this value.
        prefs.edit().putInt(name, value).apply();
    }

    /**
     * Only disabling invalidates category 0 (folders); enabling triggers no invalidation.
     */
    public static void setFoldersAreComics(Context context, boolean value) {
        // The value is stored before the invalidation, and apply() updates memory synchronously,
        // so any read through areFoldersComics after this point sees the new value.
        getPrefs(context).edit().putBoolean("folders_are_comics", value).apply();
        if (!value) {
            CDisplayApp.getTaskHost().invalidateCategory(0);
        }
    }

    public static boolean areFoldersComics(Context context) {
        // Off by default, unlike the archive and PDF switches below, which default to true.
        return getPrefs(context).getBoolean("folders_are_comics", false);
    }

    /**
     * Only disabling invalidates category 1 (archives).
     */
    public static void setArchivesAreComics(Context context, boolean value) {
        // Same order as setFoldersAreComics: store first, then invalidate only when the value is
        // false.
        getPrefs(context).edit().putBoolean("archives_are_comics", value).apply();
        if (!value) {
            CDisplayApp.getTaskHost().invalidateCategory(1);
        }
    }
    
    public static boolean isArchivesAreComics( Context context ) {
        return getPrefs(context).getBoolean("archives_are_comics", true);
    }

    /**
     * Only disabling invalidates category 3 (pdf).
     */
    public static void setEnablePdf(Context context, boolean value) {
        // Enabling only stores the flag; nothing here rescans for PDF content.
        getPrefs(context).edit().putBoolean("enable_pdf", value).apply();
        if (!value) {
            CDisplayApp.getTaskHost().invalidateCategory(3);
        }
    }

    public static boolean isEnablePdf(Context context) {
        return getPrefs(context).getBoolean("enable_pdf", true);
    }

    public static boolean isMakeSuggestions(Context context) {
        return getPrefs(context).getBoolean("make_suggestions", true);
    }

    public static void setMakeSuggestions(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("make_suggestions", value).apply();
    }

    public static boolean isFullTextSearch(Context context) {
        return getPrefs(context).getBoolean("full_text_search", false);
    }

    public static void setFullTextSearch(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("full_text_search", value).apply();
    }

    public static boolean isShowFolderStats(Context context) {
        return getPrefs(context).getBoolean("show_folder_stats", false);
    }

    /**
     * The write comes first, and apply() updates the in-memory value at once, so the restarted
     * background service reads the new setting.
     */
    public static void setShowFolderStats(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("show_folder_stats", value).apply();
        CDisplayApp.getInstance().startBackgroundService();
    }


    public static int getHistorySize(Context context) {
        // 0 while no history has been recorded. The entries themselves live under indexed keys
        // that are separate from this count.
        return getPrefs(context).getInt("hist_size", 0);
    }

    public static void setHistorySize(Context context, int value) {
        getPrefs(context).edit().putInt("hist_size", value).apply();
    }

    public static String getHistoryTitle(Context context, int i) {
        // The key is built as "hist_title_" plus the index; an absent entry gives null.
        return getPrefs(context).getString("hist_title_" + i, null);
    }

    public static Uri getHistoryUri(Context context, int i) {
        // Returns null both for an absent entry and for one that was cleared.
        String uriStr = getPrefs(context).getString("hist_uri_" + i, null);
        return uriStr != null ? Uri.parse(uriStr) : null;
    }

    /**
     * Title and URI share one editor, so they are applied together. Passing null for either is the
     * same as removing that key, which is how clearHistory erases an entry.
     */
    public static void setHistoryEntry(Context context, int i, Uri uri, String title) {
        getPrefs(context)
            .edit()
            .putString("hist_title_" + i, title)
            .putString("hist_uri_" + i, uri != null ? uri.toString() : null)
            .apply();
    }

    public static void clearHistory(Context context) {
        // Runs from the stored size down to 0 inclusive, so a size of 3 removes entries 3, 2, 1
        // and 0, each with its own apply(). hist_size itself is not changed here.
        for (int i = getHistorySize(context); i >= 0; i--) {
            setHistoryEntry(context, i, null, null);
        }
    }

    public static void initDefaults(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // The "initialized" flag makes this run only once per data set. clearAll removes the flag,
        // so the next call writes the default again.
        if (!prefs.getBoolean("initialized", false)) {
            SharedPreferences portrait = getNamedPreferences(context, "portrait");
            // Written into the "portrait" file, so while the device is in portrait,
            // getAutosizeMode(activity, false, false) returns 2 instead of its default 1.
            // Landscape and the default file are left unchanged.
            portrait.edit().putInt("autosize_landscape", 2).apply();
            prefs.edit().putBoolean("initialized", true).apply();
        }
    }

    public static boolean isReopenLastComic(Context context) {
        return getPrefs(context).getBoolean("reopen_last_comic", false);
    }

    public static void setReopenLastComic(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("reopen_last_comic", value).apply();
    }

    public static boolean isOpenComicAtLastPage(Context context) {
        // Defaults to true, unlike reopen_last_comic, which defaults to false.
        return getPrefs(context).getBoolean("open_comic_at_last_page", true);
    }

    public static void setOpenComicAtLastPage(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("open_comic_at_last_page", value).apply();
    }

    public static void saveLastComic(Intent intent, Uri uri) {
        // uri must not be null. The first boolean passed to buildUriString is true when the path
        // is null, empty or ends in a slash: "/books/" gives true and "/books/a.cbz" gives false.
        String uriStr = uri.getPath();
        uriStr = UriUtils.buildUriString(uri, uriStr == null || uriStr.isEmpty() || uriStr.endsWith("/"), true, true);
        // Reads the "file", "id" and "title" extras from the intent. The id defaults to 0, and
        // file and title may be null.
        Uri file = intent.getParcelableExtra("file");
        String filestr = (file != null) ? UriUtils.buildUriString(file, false, false, false) : null;
        long id = intent.getLongExtra("id", 0);
        String title = intent.getStringExtra("title");
        // Stored in the application's preferences whatever context started the reader. All four
        // keys go through one editor, so they are applied together.
        getPrefs(CDisplayApp.getInstance())
            .edit()
            .putString("last_comic_uri", uriStr)
            .putLong("last_comic_id", id)
            .putString("last_comic_file", filestr)
            .putString("last_comic_title", title)
            .apply();
    }

    public static void resumeLastComic(BrowserActivity activity) {
        SharedPreferences prefs = getPrefs(CDisplayApp.getInstance());
        // The stored URI alone decides whether anything is resumed; the file, id and title may be
        // absent and are passed on as null or 0.
        String uri = prefs.getString("last_comic_uri", null);
        if (uri != null) {
            Uri u = Uri.parse(uri);
            long id = prefs.getLong("last_comic_id", 0);
            String f = prefs.getString("last_comic_file", null);
            Uri file = f != null ? Uri.parse(f) : null;
            String title = prefs.getString("last_comic_title", null);
            AbstractReaderActivity.startReader(activity, id, u, file, title);
        }
    }

    public static void clearLastComic( )  {
        // Removes only the URI key. The id, file and title stay stored, but resumeLastComic
        // ignores them until the next saveLastComic overwrites them.
        getPrefs(CDisplayApp.getInstance())
            .edit()
            .putString("last_comic_uri", null)
            .apply();
    }

    public static void clearAll(Context context) {
        // Wipes the default file, including the initialized, onboarded, first-start, history and
        // last-comic keys, and then both orientation files, so every getter returns to its
        // default.
        getPrefs(context).edit().clear().apply();
        getNamedPreferences(context, "portrait").edit().clear().apply();
        getNamedPreferences(context, "landscape").edit().clear().apply();
    }

    public static boolean isNestedStats(Context context) {
        return getPrefs(context).getBoolean("nested_stats", true);
    }

    public static void setNestedStats(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("nested_stats", value).apply();
    }


    public static int getPortraitCols(Context context) {
        // 0 while no column count has been stored, for both orientations.
        return getPrefs(context).getInt("portrait_cols", 0);
    }

    public static void setPortraitCols(Context context, int value) {
        getPrefs(context).edit().putInt("portrait_cols", value).apply();
    }

    public static int getLandscapeCols(Context context) {
        return getPrefs(context).getInt("landscape_cols", 0);
    }

    public static void setLandscapeCols(Context context, int value) {
        getPrefs(context).edit().putInt("landscape_cols", value).apply();
    }

    public static void setDownloadFolder(Context context, Uri uri) {
        // uri must not be null, because its toString() is stored directly.
        getPrefs(context).edit().putString("download_folder", uri.toString()).apply();
    }
   
    public static Uri getDownloadFolder(Context context) {
        // A stored folder is kept only while UriFiles.checkHasContent reports a non-zero result
        // for it.
        String uriStr = getPrefs(context).getString("download_folder", null);
        Uri uri = UriFiles.parseUri(uriStr);
        uri = (UriFiles.checkHasContent(context, uri) != 0) ? uri : null;
        if (uri == null) {
            File dir = context.getExternalFilesDir("Downloads");
            // Falls back to the app-specific external "Downloads" directory when it exists, and
            // otherwise to a cdisplayex/download folder under external storage, creating it if
            // missing.
            String filepath = (dir != null && dir.exists())
                    ? dir.getPath()
                    : Environment.getExternalStorageDirectory().getPath() + "/cdisplayex/download";
            File file = new File(filepath);
            if (!file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.mkdirs();
            }
            uri = UriFiles.fileToUri(file);
            // The fallback is saved only when nothing was stored before. A stored folder that
            // fails the check is left in place and checked again on the next call.
            if (uriStr == null) {
                setDownloadFolder(context, uri);
            }
        }
        return UriUtils.isFileUri(uri) && !uri.getPath().endsWith("/")
                ? uri.buildUpon().appendPath("").build()
                : uri;
    }

    public static void ensureThumbsVisible(Context context) {
        // Acts only when thumbs_visible is explicitly stored as false. It sets the offset to 1 but
        // leaves thumbs_visible as it is, so every later call sets the offset again.
        if (!getPrefs(context).getBoolean("thumbs_visible", true)) {
            setThumbsOffset(context, 1);
        }
    }

    public static int zoomValueForIndex(int i) {
        // Index 0 to 3 gives 100 to 400, 5 to 9 gives 600 to 1000, and 10 to 13 gives 2000 to
        // 5000. Index 4, and any index outside 0 to 13, falls to the default of 500.
        switch (i) {
            case 0:
                return 100;
            case 1:
                return 200;
            case 2:
                return 300;
            case 3:
                return 400;
            case 5:
                return 600;
            case 6:
                return 700;
            case 7:
                return 800;
            case 8:
                return 900;
            case 9:
                return 1000;
            case 10:
                return 2000;
            case 11:
                return 3000;
            case 12:
                return 4000;
            case 13:
                return 5000;
            default:
                return 500;
        }
    }

    public static int indexForScale(int zoomValue) {
        // Inverse of zoomValueForIndex. Any value without a case, such as 250, gives 4, which maps
        // back to 500, so a round trip only preserves the listed values.
        switch (zoomValue) {
            case 100: return 0;
            case 200: return 1;
            case 300: return 2;
            case 400: return 3;
            case 600: return 5;
            case 700: return 6;
            case 800: return 7;
            case 900: return 8;
            case 1000: return 9;
            case 2000: return 10;
            case 3000: return 11;
            case 4000: return 12;
            case 5000: return 13;
            default: return 4;
        }
    }

    public static float zoomForIndex(int i) {
        // Indices 1, 3 and 4 give 1.0, 4/3 and 1.4142857, and any other index gives 1.5294118.
        // These are the upper four ratios that closestAspectRatio can return.
        switch (i) {
            case 1:
                return 1.0f;
            case 3:
                return 4.0f / 3.0f;
            case 4:
                return 1.4142857f;
            default:
                return 1.5294118f;
        }
    }

    public static float autosizeFactorForIndex(int i) {
        // Each value is exactly half of zoomForIndex for the same index: 0.5, 2/3, 0.70714283 and
        // 0.7647059. These are the lower four ratios that closestAspectRatio can return.
        switch (i) {
            case 1:
                return 0.5f;
            case 3:
                return 2.0f / 3.0f;
            case 4:
                return 0.70714283f;
            default:
                return 0.7647059f;
        }
    }

    public static int getAutozoomDuration(Context context) {
        // The unit is only given by the setter's parameter name, millis; the default is 500.
        return getPrefs(context).getInt("autozoom_duration", 500);
    }

    public static void setAutozoomDuration(Context context, int millis) {
        getPrefs(context).edit().putInt("autozoom_duration", millis).apply();
    }

    public static int getAutoscrollDuration(Context context) {
        return getPrefs(context).getInt("autoscroll_duration", 500);
    }

    public static void setAutoscrollDuration(Context context, int millis) {
        getPrefs(context).edit().putInt("autoscroll_duration", millis).apply();
    }

    public static float getAutoscrollDistance(Context context) {
        // Read as a float, so the key must always be written with setAutoscrollDistance and never
        // as an int, or getFloat throws ClassCastException.
        return getPrefs(context).getFloat("autoscroll_distance", 1);
    }

    public static void setAutoscrollDistance(Context context, float scale) {
        getPrefs(context).edit().putFloat("autoscroll_distance", scale).apply();
    }

    public static boolean isUpToDown(Context context) {
        return getPrefs(context).getBoolean("up_to_down", false);
    }
    
    // Snaps the height/width ratio to the nearest of the supported aspect ratios
    public static float closestAspectRatio(int width, int height) {
        // The ratio is height over width. Example: 800 by 1200 gives 1.5, which is 0.0857 above
        // 1.4142857 and 0.0294 below 1.5294118, so it returns 1.5294118. A tie goes to the lower
        // ratio because the test is strict. A zero width makes r infinite or NaN; both pass every
        // test and return 1.5294118.
        float r = ((float)height) / ((float)width);
        if (r <= .5f) return .5f;
        if (r <= .66666667f) return (r - .5f > .66666667f - r) ? .66666667f : .5f;
        if (r <= .70714283f) return (r - .66666667f > .70714283f - r) ? .70714283f : .66666667f;
        if (r <= .7647059f) return (r - .70714283f > .7647059f - r) ? .7647059f : .70714283f;
        if (r <= 1) return (r - .7647059f > 1 - r) ? 1 : .7647059f;
        if (r <= 1.33333334f) return (r - 1 > 1.33333334f - r) ? 1.33333334f : 1;
        if (r <= 1.4142857f) return (r - 1.33333334f > 1.4142857f - r) ? 1.4142857f : 1.33333334f;
        if (r <= 1.5294118f) return (r - 1.4142857f > 1.5294118f - r) ? 1.5294118f : 1.4142857f;
        return 1.5294118f;
    }
    
    public static boolean floatsNearlyEqual(float f1, float f2) {
        // An absolute tolerance of 0.001, fine enough to tell the snapped ratios apart, since the
        // closest pair (0.66666667 and 0.70714283) differs by about 0.04.
        return (Math.abs(f1 - f2) < .001f);
    }
    
    public static int getControlAction(Context context, int ctrlCode) {
        int defaultAction;
        // Default actions, named as in getTitleRes: top-left, top and left taps go to previous
        // panel (2); top-right, right and bottom go to next panel (1); middle toggles tools (7);
        // bottom-left pans left (4); bottom-right pans right (3). Navigation keys a and b go to
        // previous image (9) and next image (8). Long presses, volume keys and navigation c and d
        // default to none (0).
        switch (ctrlCode) {
        case 0:
        case 1:
        case 3:
            defaultAction = 2;
            break;
        case 2:
        case 5:
        case 7:
            defaultAction = 1;
            break;
        case 4:
            defaultAction = 7;
            break;
        case 6:
            defaultAction = 4;
            break;
        case 8:
            defaultAction = 3;
            break;
        case 20:
            defaultAction = 9;
            break;
        case 21:
            defaultAction = 8;
            break;
        default:
            defaultAction = 0;
        }
        // The switch accepts any code, but indexing controlKeys throws
        // ArrayIndexOutOfBoundsException for codes outside 0 to 23.
        return getPrefs(context).getInt(controlKeys[ctrlCode], defaultAction);
    }

    public static void setControlAction(Context context, int ctrlCode, int action) {
        getPrefs(context).edit().putInt(controlKeys[ctrlCode], action).apply();
    }

    public static int getControlIcon(Context context, int ctrlCode) {
        // A control whose action is none (0) or unknown gives 0, which is not a valid drawable
        // resource ID.
        int action = getControlAction(context, ctrlCode);
        return getIconRes(action);
    }

    public static int getTitleRes(int action) {
        // Actions 0 to 10 have a string, and anything else gives 0. Unlike getIconRes, action 0
        // has a title ("none") here.
        switch (action) {
        case 0: return R.string.action_none;
        case 1: return R.string.action_next_panel;
        case 2: return R.string.action_previous_panel;
        case 3: return R.string.action_pan_right;
        case 4: return R.string.action_pan_left;
        case 5: return R.string.action_scroll_end;
        case 6: return R.string.action_scroll_start;
        case 7: return R.string.action_toggle_tools;
        case 8: return R.string.action_next_image;
        case 9: return R.string.action_previous_image;
        case 10: return R.string.action_exit;
        default:
            return 0;
        }
    }

    public static int getIconRes(int action) {
        // Action 0 has no case, so "none" gives 0 just like an unknown action.
        switch (action) {
        case 1: return R.drawable.ic_action_next_panel;
        case 2: return R.drawable.ic_action_previous_panel;
        case 3: return R.drawable.ic_action_pan_right;
        case 4: return R.drawable.ic_action_pan_left;
        case 5: return R.drawable.ic_action_scroll_end;
        case 6: return R.drawable.ic_action_scroll_start;
        case 7: return R.drawable.ic_action_toggle_tools;
        case 8: return R.drawable.ic_action_next_image;
        case 9: return R.drawable.ic_action_previous_image;
        case 10: return R.drawable.ic_action_exit;
        default:
            return 0;
        }
    }

    public static int getNavOption(Context context, int navCode) {
        // navCode indexes both arrays, so it must be in 0 to 7; any other value throws
        // ArrayIndexOutOfBoundsException.
        return getPrefs(context).getInt(navOptionKeys[navCode], navOptionDefaults[navCode]);
    }

    public static void setNavOption(Context context, int navCode, int option) {
        getPrefs(context).edit().putInt(navOptionKeys[navCode], option).apply();
    }

}
