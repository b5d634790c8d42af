/*
 * Robolectric tests drive the settings screen through the views a user touches, then check the
 * values stored through AppSettings and shared preferences, and the effect on the browse screen,
 * the toolbars and the reader. setUp writes two comic archives into fresh storage, one of them in
 * a dot-folder, and then starts the main screen. openSettings and reopenSettings reach the screen
 * through the toolbar and back navigation, so a value that survives reopening must have been read
 * from storage, not kept in live views. Static helpers find popups, bottom sheets, dialogs and
 * list rows in the view tree and click them, idling between steps so posted work finishes before
 * any assertion.
 */
package com.galdenor.cdisplay.settings;

import static com.galdenor.cdisplay.TestHost.click;
import static com.galdenor.cdisplay.TestHost.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.actions.OptionListSheet;
import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.TestFiles;
import com.galdenor.cdisplay.TestHost;
import com.galdenor.cdisplay.browser.BrowseFragment;
import com.galdenor.cdisplay.reader.ReaderActivity;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, opened from the home list's toolbar as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest {
    /**
     * Main activity started in setUp; every helper reads its fragment manager and its
     * browser_toolbar.
     */
    private MainActivity main;

    /**
     * Storage root from TestHost.setUp; the archives go under it, and the reader and
     * download-folder tests build file paths from it.
     */
    private File storage;

    @Before
    public void setUp() throws Exception {
        // Storage must exist, and the archives must be written, before the main screen starts, so
        // they are there when any screen lists storage.
        storage = TestHost.setUp();
        // Alpha's archive holds two pages given as RGB, red then green; its red first page is the
        // cover the browse test reads back as the opaque pixel 0xffff0000.
        TestFiles.cbz(new File(storage, "Comics/Alpha 01.cbz"), 0xff0000, 0x00ff00);
        // Beta sits in a dot-folder, so it is listed only while hidden folders are shown; its
        // single blue page becomes that folder's cover.
        TestFiles.cbz(new File(storage, ".secret/Beta 02.cbz"), 0x0000ff);
        main = TestHost.startMainScreen();
    }

    /** The home list's settings item, or the current view's toolbar item with that id. */
    static SettingsFragment openSettings(MainActivity main) {
        // Idling first lets pending work from the previous screen finish, so the toolbar menu is
        // current before the item is triggered.
        TestHost.idle();
        Toolbar toolbar = main.findViewById(R.id.browser_toolbar);
        // Id 6 is the settings nav code, index 6 in the NAV_GROUPS order; performIdentifierAction
        // runs the item by id, whether it sits in the toolbar or in the overflow.
        toolbar.getMenu().performIdentifierAction(6, 0);
        TestHost.idle();
        // The cast throws if the container holds another fragment, so a test fails right here when
        // the shortcut did not open the settings.
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Back to the home list, then into the settings again. */
    static SettingsFragment reopenSettings(MainActivity main) {
        // The settings fragment built after going back is new, so whatever it shows must come from
        // stored settings.
        main.onBackPressed();
        return openSettings(main);
    }

    /** Picks entry index of the chip spinner's popup. */
    static void pick(View chip, int index) {
        // The click opens the chip's popup; idling lets it appear before Robolectric's most
        // recently shown popup window is read.
        chip.performClick();
        TestHost.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Relies on the chip's popup being the newest popup shown and on its content holding a
        // ListView.
        ListView list = findList(popup.getContentView());
        // The row view is taken from the adapter, not the list's children, so the click works even
        // if the popup list was never laid out; the index serves as both position and id.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        // Lets the stored value and the chip's text update before callers read them.
        TestHost.idle();
    }

    /**
     * Depth-first search that returns the first ListView met, or null when the tree holds none; a
     * ListView is returned without searching inside it.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView list = findList(group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * Each row pairs a switch's view id with the AppSettings getter for the value that switch
     * stores; the row index names the switch in assertion messages.
     */
    private static final Object[][] SWITCHES = {
            {R.id.setting_use_sdcard_switch, (Predicate<Context>) AppSettings::isArchivesAreComics},
            {R.id.setting_original_comic_switch, (Predicate<Context>) AppSettings::areFoldersComics},
            {R.id.setting_original_downloads_switch, (Predicate<Context>) AppSettings::isEnablePdf},
            {R.id.setting_show_hidden_switch, (Predicate<Context>) AppSettings::isHiddenFolders},
            {R.id.setting_show_folder_stats_switch, (Predicate<Context>) AppSettings::isShowFolderStats},
            {R.id.setting_show_folder_grid_switch, (Predicate<Context>) AppSettings::isShowFolderGrid},
            {R.id.setting_suggestions_on_switch, (Predicate<Context>) AppSettings::isMakeSuggestions},
            {R.id.setting_nested_stats_switch, (Predicate<Context>) AppSettings::isNestedStats},
            {R.id.setting_enable_thumbnails_switch, (Predicate<Context>) AppSettings::isStreamThumbs},
            {R.id.setting_original_filename_switch, (Predicate<Context>) AppSettings::isUseOriginalFilename},
            {R.id.setting_original_sort_books_switch, (Predicate<Context>) AppSettings::isOriginalNextBook},
            {R.id.setting_find_series_folder_switch, (Predicate<Context>) AppSettings::isFindNextComicInFolder},
            {R.id.setting_original_sort_switch, (Predicate<Context>) AppSettings::isOriginalSort},
            {R.id.setting_fulltext_search_switch, (Predicate<Context>) AppSettings::isFullTextSearch},
            {R.id.setting_original_colors_switch, (Predicate<Context>) AppSettings::isTrueColor},
            {R.id.setting_back_reopen_switch, (Predicate<Context>) AppSettings::isReopenLastComic},
            {R.id.setting_total_pages_switch, (Predicate<Context>) AppSettings::isOpenComicAtLastPage},
            {R.id.setting_keep_screen_on_switch, (Predicate<Context>) AppSettings::isKeepScreenOn},
            {R.id.setting_cutout_switch, (Predicate<Context>) AppSettings::isDisplayCutoutNotch},
            {R.id.setting_fullscreen_switch, (Predicate<Context>) AppSettings::isImmersiveReader},
            {R.id.setting_restore_nav_switch, (Predicate<Context>) AppSettings::isAutoBackground},
            {R.id.setting_fit_width_switch, (Predicate<Context>) AppSettings::isCropImage},
            {R.id.setting_slide_transition_switch, (Predicate<Context>) AppSettings::isSlideTransition},
            {R.id.setting_tap_edges_switch, (Predicate<Context>) AppSettings::isTapTransition},
            {R.id.setting_double_flip_switch, (Predicate<Context>) AppSettings::isRightToLeft},
            {R.id.setting_tap_zoom_switch, (Predicate<Context>) AppSettings::isDoubleTapScroll},
            {R.id.setting_scroll_sync_arabic_switch, (Predicate<Context>) AppSettings::isAutoColor},
            {R.id.setting_reverse_x_switch, (Predicate<Context>) AppSettings::isReverseRtl},
            {R.id.setting_soft_rgb_switch, (Predicate<Context>) AppSettings::isSoftEncodeRgb565},
            {R.id.setting_ignore_ssl_switch, (Predicate<Context>) AppSettings::isIgnoreSslWarnings},
    };

    @SuppressWarnings("unchecked")
    private static boolean stored(int row) {
        // Casts the row's getter back from Object and reads the stored value for the application
        // context, not the switch's checked state.
        return ((Predicate<Context>) SWITCHES[row][1]).test(RuntimeEnvironment.getApplication());
    }

    /**
     * Each switch shows its stored value, a tap stores the other value and touches no other
     * setting, and the screen shows the new value after leaving and coming back.
     */
    @Test
    public void eachSwitchStoresItsOwnValueAndKeepsIt() {
        View root = openSettings(main).getView();
        boolean[] before = new boolean[SWITCHES.length];
        // First pass records every stored value and checks each switch shows it, before any tap
        // changes anything.
        for (int i = 0; i < SWITCHES.length; i++) {
            before[i] = stored(i);
            assertEquals("row " + i, before[i], ((SwitchCompat) root.findViewById((int) SWITCHES[i][0])).isChecked());
        }
        // Flips one switch at a time; after row i is tapped, rows 0 to i must differ from their
        // first value and the rest must keep it. E.g. after row 2, rows 0, 1 and 2 are flipped and
        // row 3 is unchanged, so a tap that also wrote another key fails here.
        for (int i = 0; i < SWITCHES.length; i++) {
            SwitchCompat item = root.findViewById((int) SWITCHES[i][0]);
            // Each switch must be enabled, since a user cannot tap a disabled one.
            assertTrue("row " + i + " enabled", item.isEnabled());
            item.performClick();
            for (int j = 0; j < SWITCHES.length; j++) {
                assertEquals("after row " + i + ", row " + j, j <= i ? !before[j] : before[j], stored(j));
            }
        }
        // After reopening, every switch must show its flipped value.
        root = reopenSettings(main).getView();
        for (int i = 0; i < SWITCHES.length; i++) {
            assertEquals("row " + i, !before[i], ((SwitchCompat) root.findViewById((int) SWITCHES[i][0])).isChecked());
        }
    }

    /**
     * Each spinner stores the value of the entry picked, and shows that entry after leaving and
     * coming back.
     */
    @Test
    public void eachSpinnerStoresThePickedEntry() {
        Context app = RuntimeEnvironment.getApplication();
        // Each row holds the spinner's view id, the entry index to pick, the value the getter must
        // then return, and the getter. E.g. the portrait-columns spinner picks entry 2 and expects
        // 3.0, the book-aspect one picks entry 0 and expects 0.0. The rows must stay in the same
        // order as ENTRIES.
        Object[][] spinners = {
                {R.id.setting_smb_mode, 1, 1.0, (ToDoubleFunction<Context>) AppSettings::getSmbMode},
                {R.id.setting_portrait_cols_spin, 2, 3.0, (ToDoubleFunction<Context>) AppSettings::getPortraitCols},
                {R.id.setting_landscape_cols_spin, 1, 3.0, (ToDoubleFunction<Context>) AppSettings::getLandscapeCols},
                {R.id.setting_autoscroll_distance_spin, 3, 0.7, (ToDoubleFunction<Context>) AppSettings::getAutoscrollDistance},
                {R.id.setting_autoscroll_duration_spin, 10, 2000.0, (ToDoubleFunction<Context>) AppSettings::getAutoscrollDuration},
                {R.id.setting_autozoom_duration_spin, 1, 200.0, (ToDoubleFunction<Context>) AppSettings::getAutozoomDuration},
                {R.id.setting_series_aspect_spin, 3, 3.0, (ToDoubleFunction<Context>) AppSettings::getAspectRatioSeries},
                {R.id.setting_book_aspect_spin, 0, 0.0, (ToDoubleFunction<Context>) AppSettings::getAspectRatioBooks},
        };
        View root = openSettings(main).getView();
        CharSequence[] shown = new CharSequence[spinners.length];
        for (int i = 0; i < spinners.length; i++) {
            ChipSpinner chip = root.findViewById((int) spinners[i][0]);
            pick(chip, (int) spinners[i][1]);
            // The chip's text right after the pick is kept, so the reopened screen can be compared
            // with it.
            shown[i] = chip.getText();
            // The 1e-6 tolerance lets fractional values such as 0.7 compare equal after conversion
            // to double.
            assertEquals("spinner " + i, (double) spinners[i][2], ((ToDoubleFunction<Context>) spinners[i][3]).applyAsDouble(app), 1e-6);
        }
        root = reopenSettings(main).getView();
        for (int i = 0; i < spinners.length; i++) {
            ChipSpinner chip = root.findViewById((int) spinners[i][0]);
            // The reopened chip must show the same text as before, and that text must be the
            // picked label in its entries array, found through ENTRIES at the same index.
            assertEquals("spinner " + i, shown[i].toString(), chip.getText().toString());
            assertEquals("spinner " + i, app.getResources().getTextArray(ENTRIES[i])[(int) spinners[i][1]].toString(),
                    chip.getText().toString());
        }
    }

    /**
     * Entry arrays parallel to the spinners table, index for index; the two duration spinners
     * share one array, as do the two aspect spinners.
     */
    private static final int[] ENTRIES = {R.array.smb_mode_entries, R.array.portrait_cols_entries,
            R.array.landscape_cols_entries, R.array.autoscroll_distance_entries, R.array.duration_entries,
            R.array.duration_entries, R.array.aspect_entries, R.array.aspect_entries};

    /**
     * The browse screen follows the column count, the hidden-folders switch and the folder
     * statistics, which show folders by their cover instead of their name.
     */
    @Test
    public void browseScreenFollowsColumnsHiddenFoldersAndFolderCovers() {
        View root = openSettings(main).getView();
        // Entry 3 of the portrait columns, checked below as a span count of 4.
        pick(root.findViewById(R.id.setting_portrait_cols_spin), 3);
        // The assertions below hold only if these taps turn hidden folders and folder statistics
        // on from their starting values.
        root.findViewById(R.id.setting_show_hidden_switch).performClick();
        root.findViewById(R.id.setting_show_folder_stats_switch).performClick();
        root.findViewById(R.id.setting_show_folder_grid_switch).performClick();
        main.onBackPressed();
        RecyclerView list = browseStorage(main);
        assertEquals(4, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
        // shown sorts its URIs, so the dot-folder comes first whatever the grid order.
        assertEquals(List.of("media://primary/.secret/", "media://primary/Comics/"), shown(list));
        // Comics' cover is Alpha's red first page; the hidden folder's is Beta's blue one.
        TestHost.waitFor(() -> coverColors(list).equals(List.of(0xffff0000, 0xff0000ff)), 5000);

        // Second round picks entry 0 and flips hidden folders and statistics back; the folder-grid
        // switch stays as the first round left it.
        main.onBackPressed();
        root = openSettings(main).getView();
        pick(root.findViewById(R.id.setting_portrait_cols_spin), 0);
        root.findViewById(R.id.setting_show_hidden_switch).performClick();
        root.findViewById(R.id.setting_show_folder_stats_switch).performClick();
        main.onBackPressed();
        RecyclerView names = browseStorage(main);
        // The list may still show the old entries at first, so the test waits until only Comics is
        // listed.
        TestHost.waitFor(() -> shown(names).equals(List.of("media://primary/Comics/")), 5000);
        // Entry 0 of the portrait columns gives two columns.
        assertEquals(2, ((StaggeredGridLayoutManager) names.getLayoutManager()).getSpanCount());
        // With statistics off no cell shows a bitmap cover, so the list of colors is empty.
        assertEquals(List.of(), coverColors(names));
    }

    /** The entries the browse list shows, sorted. */
    private static List<String> shown(RecyclerView list) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // Only FileHolder rows carry a feed URI; other holder types are skipped.
            if (holder instanceof BrowseFragment.FileHolder) {
                uris.add(((BrowseFragment.FileHolder) holder).item.feed.getUri().toString());
            }
        }
        // Sorting keeps comparisons independent of grid order.
        java.util.Collections.sort(uris);
        return uris;
    }

    /** The centre pixel of each cell's cover, for cells that show a picture. */
    private static List<Integer> coverColors(RecyclerView list) {
        // Unlike shown, colors keep child order, so an expected list also checks which cell comes
        // first.
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView thumbnail = list.getChildAt(i).findViewById(R.id.cell_thumbnail);
            // Cells with no thumbnail view, or whose drawable is not a bitmap, add nothing.
            if (thumbnail != null && thumbnail.getDrawable() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
                // getPixel returns ARGB, so an opaque red page reads 0xffff0000.
                colors.add(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
            }
        }
        return colors;
    }

    /** From the home list, the primary volume's row: the browse list once it shows a cell. */
    static RecyclerView browseStorage(MainActivity main) {
        TestHost.idle();
        // Taps the volume's row by its visible text in the current fragment's view, as a user
        // would.
        click(current(main).getView(), "Internal Storage");
        Fragment f = current(main);
        assertTrue(f instanceof BrowseFragment);
        RecyclerView list = f.getView().findViewById(R.id.fragment_recyclerView);
        // A first child with a cell_thumbnail means a cell has been bound, so callers can inspect
        // cells at once.
        TestHost.waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.cell_thumbnail) != null, 5000);
        return list;
    }

    static Fragment current(MainActivity main) {
        // The fragment in the activity's single container, or null when it holds none.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Settings groups in AppSettings' nav-code order: favorites, series, folders, reading, read, unread, settings, downloads. */
    private static final int[][] NAV_GROUPS = {
            {R.id.setting_all_nav_hide, R.id.setting_all_nav_show, R.id.setting_all_nav_more},
            {R.id.setting_series_hide, R.id.setting_series_show, R.id.setting_series_more},
            {R.id.setting_folder_hide, R.id.setting_folder_show, R.id.setting_folder_more},
            {R.id.setting_read_hide, R.id.setting_read_show, R.id.setting_read_more},
            {R.id.setting_read_status_hide, R.id.setting_read_status_show, R.id.setting_read_status_more},
            {R.id.setting_unread_status_hide, R.id.setting_unread_status_show, R.id.setting_unread_status_more},
            {R.id.setting_favorite_status_hide, R.id.setting_favorite_status_show, R.id.setting_favorite_status_more},
            {R.id.setting_status_hide, R.id.setting_status_show, R.id.setting_status_more},
    };

    /**
     * Each shortcut group hides its shortcut, shows it in the toolbar or puts it in the overflow,
     * in the settings' own toolbar and in the browse screen's, whose settings shortcut then opens
     * the settings.
     */
    @Test
    public void navigationShortcutsAreHiddenShownOrInTheOverflow() {
        // Option per nav code, indexing each group as 0 hide, 1 show in the toolbar, 2 overflow.
        // Code 6, the settings shortcut, is shown; the last step relies on that to reopen the
        // settings from the browse toolbar.
        int[] options = {1, 0, 2, 0, 1, 2, 1, 2};
        View root = openSettings(main).getView();
        for (int code = 0; code < NAV_GROUPS.length; code++) {
            root.findViewById(NAV_GROUPS[code][options[code]]).performClick();
        }
        TestHost.idle();
        // On the settings' own toolbar code 6 is passed as absent, so the settings shortcut must
        // be missing there even though it is set to show.
        assertShortcuts(toolbarMenu(), options, 6);

        root = reopenSettings(main).getView();
        // After reopening, exactly one button per group is checked: the one clicked.
        for (int code = 0; code < NAV_GROUPS.length; code++) {
            for (int option = 0; option < 3; option++) {
                assertEquals(code + "/" + option, option == options[code],
                        ((MaterialButton) root.findViewById(NAV_GROUPS[code][option])).isChecked());
            }
        }
        main.onBackPressed();
        browseStorage(main);
        // On the browse screen no code is exempt, so every shortcut follows its option.
        assertShortcuts(toolbarMenu(), options, -1);
        // Triggers the shown settings shortcut by its nav code.
        toolbarMenu().performIdentifierAction(6, 0);
        TestHost.idle();
        assertTrue(current(main) instanceof SettingsFragment);
    }

    private Menu toolbarMenu() {
        // Both screens put their items in the activity's browser_toolbar, so this reads whichever
        // screen is current.
        return ((Toolbar) main.findViewById(R.id.browser_toolbar)).getMenu();
    }

    /** Shortcut items have their nav code as id (the browse screen's view-mode item has id 0 too). */
    private static void assertShortcuts(Menu menu, int[] options, int absent) {
        // The view-mode title tells that item apart from the shortcut with code 0.
        String viewMode = RuntimeEnvironment.getApplication().getString(R.string.menu_view_mode);
        for (int code = 0; code < options.length; code++) {
            MenuItem item = null;
            for (int i = 0; i < menu.size(); i++) {
                // Scans every item; if several match, the last one wins.
                if (menu.getItem(i).getItemId() == code && !viewMode.equals(menu.getItem(i).getTitle().toString())) {
                    item = menu.getItem(i);
                }
            }
            // Hidden codes and the exempt code must have no item at all.
            if (options[code] == 0 || code == absent) {
                assertNull("code " + code, item);
            } else {
                assertNotNull("code " + code, item);
                // A shown shortcut must require an action button, and an overflow one must not.
                assertEquals("code " + code, options[code] == 1, ((MenuItemImpl) item).requiresActionButton());
            }
        }
    }

    /** Buttons of the 24 control slots, in slot order (tap zones, long-press zones, volume keys, navigation). */
    private static final int[] CONTROLS = {R.id.image_enable_next, R.id.image_disable_next, R.id.image_enable_prev,
            R.id.image_disable_prev, R.id.image_toggle, R.id.image_toc_button, R.id.image_reading_button,
            R.id.image_reading_buttond, R.id.image_reading_buttonc, R.id.image_setting_button,
            R.id.image_feedback_button, R.id.image_download_button, R.id.image_fullscreen, R.id.image_fullscreenc,
            R.id.image_thumb_button, R.id.image_slider_buttond, R.id.image_spread, R.id.image_slider,
            R.id.image_autoscroll_enabled, R.id.image_autoscroll_disabled, R.id.image_autozoom_enabled,
            R.id.image_autozoom_disabled, R.id.image_draw_button, R.id.image_draw_buttonc};

    /** The picker's rows, top to bottom. */
    private static final int[] PICKER_ACTIONS = {1, 2, 3, 4, 5, 6, 8, 9, 7, 10, 0};

    /**
     * Each tap zone and key gets the action picked for it, its button shows that action's icon,
     * and the reader acts by it: the volume-up key, given "close the reader", closes it.
     */
    @Test
    public void eachTapZoneAndKeyGetsThePickedAction() {
        Context app = RuntimeEnvironment.getApplication();
        View root = openSettings(main).getView();
        int[] actions = new int[CONTROLS.length];
        for (int slot = 0; slot < CONTROLS.length; slot++) {
            // Slot s gets picker row (s + 2) mod 11, which cycles through every row over the 24
            // slots. E.g. slot 0 takes row 2, action 3; slot 8 takes row 10, action 0; slot 18
            // takes row 9, action 10.
            int row = (slot + 2) % PICKER_ACTIONS.length;
            actions[slot] = PICKER_ACTIONS[row];
            // Clicking a slot's button opens the action picker sheet.
            root.findViewById(CONTROLS[slot]).performClick();
            TestHost.idle();
            ListView rows = sheetList(main);
            rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
            TestHost.idle();
            // The stored action is checked right after each pick, before the next slot opens its
            // sheet.
            assertEquals("slot " + slot, actions[slot], AppSettings.getControlAction(app, slot));
        }
        root = reopenSettings(main).getView();
        for (int slot = 0; slot < CONTROLS.length; slot++) {
            ImageView button = root.findViewById(CONTROLS[slot]);
            // A button with no drawable counts as icon 0; otherwise the resource the drawable was
            // created from must match AppSettings.getIconRes for the action.
            int icon = button.getDrawable() == null ? 0 : shadowOf(button.getDrawable()).getCreatedFromResId();
            assertEquals("slot " + slot, AppSettings.getIconRes(actions[slot]), icon);
        }
        // Guards the reader step below: slot 18 must hold action 10, as traced above.
        assertEquals(10, actions[18]);

        // The reader is built directly from a VIEW intent for Alpha's archive, not through the UI;
        // setup brings it to the resumed state.
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(storage, "Comics/Alpha 01.cbz")))).setup().get();
        // The key is sent only once a page item exists.
        TestHost.waitFor(() -> reader.getCurrentPageItem() != null, 5000);
        // Down and up are both sent, as a real key press delivers them.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // isFinishing turns true once finish() has been called.
        assertTrue(reader.isFinishing());
    }

    /** The list of the bottom sheet on top. */
    static ListView sheetList(MainActivity main) {
        // One-element array, so the lambda can hand its result out.
        ListView[] out = new ListView[1];
        TestHost.waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Only a resumed sheet with a view counts, so a sheet not yet shown or being
                // removed is skipped; the last match in fragment order wins.
                if (f instanceof OptionListSheet && f.getView() != null && f.isResumed()) {
                    out[0] = f.getView().findViewById(android.R.id.list);
                }
            }
            return out[0] != null;
        }, 5000);
        return out[0];
    }

    /** The reader cache size dialog stores the size entered, which the screen shows after coming back. */
    @Test
    public void readerCacheSizeIsPickedInItsDialog() {
        View root = openSettings(main).getView();
        root.findViewById(R.id.cache_size_btn).performClick();
        TestHost.idle();
        // The newest dialog is taken to be the one the button opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.picker);
        // NumberPicker's text field is a framework view, found by its system resource name.
        EditText input = picker.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
        // NumberPicker applies typed text when its field loses focus, so the text is set between
        // gaining and clearing focus; without clearFocus the picker would keep its old value.
        input.requestFocus();
        input.setText("37");
        input.clearFocus();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // 37 is read back from storage, and the screen shows it with its unit before and after
        // reopening.
        assertEquals(37, AppSettings.getReaderCacheSize(main));
        assertEquals("37 MP", ((TextView) root.findViewById(R.id.cache_size_text)).getText().toString());
        root = reopenSettings(main).getView();
        assertEquals("37 MP", ((TextView) root.findViewById(R.id.cache_size_text)).getText().toString());
    }

    /**
     * The all-files switch opens the system's grant screen; on return it shows the real grant,
     * whatever was tapped, and stores it.
     */
    @Test
    public void storagePermissionSwitchFollowsTheGrant() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
        int uid = app.getApplicationInfo().uid;
        // The grant starts ignored, so the switch must begin off.
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        SwitchCompat access = openSettings(main).getView().findViewById(R.id.file_access);
        assertFalse(access.isChecked());

        access.performClick();
        // The tap starts an activity for a result instead of toggling the switch itself.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, so bits a host activity may add above them do not
        // matter.
        assertEquals(12874, started.requestCode & 0xffff);
        Intent request = started.intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.getAction());
        // The request names this app's package, so the system screen opens on it.
        assertEquals("package:" + app.getPackageName(), request.getData().toString());
        // The grant changes before the result arrives, as if the user granted it on the system
        // screen.
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // RESULT_CANCELED while the grant is on: the switch must follow the grant, not the result
        // code.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(access.isChecked());
        // The default false shows that a true was actually written.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("storage_manager", false));

        access.performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The grant is revoked this time, so the second result must turn the switch off.
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(access.isChecked());
        // The default true shows that a false was actually written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("storage_manager", true));
    }

    /**
     * A long press on the download-folder button browses the storage: open a folder, create a
     * folder in it and use that. A plain click opens the system's folder picker, whose pick is
     * stored as the tree's root document.
     */
    @Test
    public void downloadFolderIsPickedWithTheFolderBrowserOrTheSystemPicker() {
        Context app = RuntimeEnvironment.getApplication();
        View root = openSettings(main).getView();
        // The long press opens the in-app folder browser dialog.
        root.findViewById(R.id.setting_download_folder_button).performLongClick();
        TestHost.idle();
        androidx.appcompat.app.AlertDialog browser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.view.ViewGroup roots = browser.findViewById(R.id.root_scroller);
        // The first root's tag plus a slash, with normalizeScheme lowercasing the scheme, must be
        // the primary volume's media URI.
        assertEquals(Uri.parse("media://primary/"), Uri.parse(roots.getChildAt(0).getTag().toString() + "/").normalizeScheme());
        roots.getChildAt(0).performClick();
        ListView folders = browser.findViewById(android.R.id.list);
        // Opens the primary root, then waits for the Comics row and clicks it.
        clickRow(folders, "Comics");
        TextView title = browser.findViewById(R.id.title);
        // The title shows the path inside the volume, with slashes at both ends.
        TestHost.waitFor(() -> title.getText().toString().equals("/Comics/"), 5000);

        // The create button opens a second dialog asking for the folder's name.
        browser.findViewById(R.id.create).performClick();
        TestHost.idle();
        androidx.appcompat.app.AlertDialog name = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findEditText(name.getWindow().getDecorView())).setText("New");
        // Confirming the name creates the folder on disk and opens it in the browser.
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        File created = new File(storage, "Comics/New");
        assertTrue(created.isDirectory());
        TestHost.waitFor(() -> title.getText().toString().equals("/Comics/New/"), 5000);
        // The browser's positive button stores the folder it currently shows.
        browser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // Stored as a file URI with a trailing slash; the text shows the volume-relative path.
        assertEquals(Uri.fromFile(created) + "/", AppSettings.getDownloadFolder(app).toString());
        assertEquals("/Comics/New/", ((TextView) root.findViewById(R.id.setting_download_folder_text)).getText().toString());

        // A plain click opens the system tree picker instead.
        root.findViewById(R.id.setting_download_folder_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Again only the low 16 bits of the request code are compared.
        assertEquals(57157, started.requestCode & 0xffff);
        Intent request = started.intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AComics");
        // Answers the picker with a tree URI, as the system returns it.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree));
        // The stored value is the tree URI plus /document/ and the tree's own document id, which
        // is its root document.
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3AComics/document/primary%3AComics",
                PreferenceManager.getDefaultSharedPreferences(app).getString("download_folder", null));
    }

    /** Clicks the list's row that shows this text, once the list has it. */
    static void clickRow(ListView list, String label) {
        // One-element array, so the lambda can hand the found position out.
        int[] at = new int[1];
        TestHost.waitFor(() -> {
            // Reset on every poll, so a row found on an earlier poll does not count unless it is
            // still there.
            at[0] = -1;
            // Guards against an adapter not yet set; if several rows show the label, the last one
            // wins.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (findText(list.getAdapter().getView(i, null, list), label) != null) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        }, 5000);
        // Clicks with a row view from the adapter; the position serves as both position and id.
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
        TestHost.idle();
    }

    /**
     * Depth-first search for the first EditText, or null when the tree holds none.
     */
    private static View findEditText(View v) {
        if (v instanceof EditText) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
