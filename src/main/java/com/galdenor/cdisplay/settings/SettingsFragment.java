/*
 * Builds the settings screen: switches, chip spinners, button groups and icon buttons are filled
 * from AppSettings and write each change back through the fragment's onClick or onSettingChanged
 * handler. Navigation shortcuts go into the options menu according to their stored placement. A
 * download folder is chosen either with the system document tree picker or with an in-app folder
 * browser, and both paths end in onFolderSelected. A RecyclerView lists stored locations through
 * SettingsAdapter; its rows arrive from a task queued on the app's task host, and their drag order
 * is saved to ComicDatabase when a drag ends.
 */
package com.galdenor.cdisplay.settings;

import app.bitmap.BrowserCallbacks;
import app.comics.ComicDatabase;
import app.comics.SafFile;
import app.comics.UriUtils;
import app.actions.CacheLimitDialog;
import app.actions.ResourcePickerSheet;
import app.actions.StorageSourceSheet;
import app.content.BrowserActivity;
import app.content.CDisplayApp;
import app.media.ListDiffer;
import app.media.MenuHelper;
import app.media.UriFiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.imaging.MediaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One fragment acts as the listener for almost every control it shows, so onClick and
 * onSettingChanged tell controls apart by view type and then by resource id.
 */
public class SettingsFragment extends Fragment
		implements View.OnClickListener, FolderBrowserDialog.FolderSelectedListener, ChipSpinner.OnValueChangedListener,
		ItemActions.ItemActionListener, MenuItem.OnMenuItemClickListener {
	/**
	 * Host callbacks, set in onAttach and cleared in onDetach; onMenuItemClick checks it for null,
	 * but the donate tray click and the adapter's row clicks do not.
	 */
	private BrowserCallbacks navListener;
	/**
	 * Assigned only when the inflated layout's setting_recycler is a RecyclerView; getListAdapter
	 * and the adapter's drag handler read it without a null check.
	 */
	private RecyclerView recyclerView;
	/**
	 * The two request codes let onActivityResult tell the all-files-access screen apart from the
	 * document tree picker; any other code only reaches the super call.
	 */
	private static final int ACCESS_REQUEST = 12874;
	private static final int FOLDER_REQUEST = 57157;

	// navigation shortcuts, used as menu item ids. The values are AppSettings' nav codes, so
	// NAV_ALL is the favorites shortcut, NAV_FAVORITE the settings one and NAV_STATUS downloads.
	private static final int NAV_ALL = 0;
	private static final int NAV_SERIES = 1;
	private static final int NAV_FOLDER = 2;
	private static final int NAV_READING = 3;
	private static final int NAV_READ = 4;
	private static final int NAV_UNREAD = 5;
	private static final int NAV_FAVORITE = 6;
	private static final int NAV_STATUS = 7;

	// where a navigation shortcut is placed in the toolbar
	private static final int NAV_OPTION_HIDE = 0;
	/**
	 * Placement values stored per shortcut: addMenuItem adds nothing for HIDE or any unknown
	 * value, pins SHOW to the toolbar and sends MORE to the overflow menu.
	 */
	private static final int NAV_OPTION_SHOW = 1;
	private static final int NAV_OPTION_MORE = 2;

	/**
	 * The folder grid switch, which stays enabled only while the folder stats switch is on;
	 * onCreateView sets its starting state and onClick keeps it in step.
	 */
	private SwitchCompat dependentSwitch;

	/**
	 * Each added item uses the shortcut constant as its id and this fragment as its click
	 * listener, so onMenuItemClick can map the id back to a target URI. Without an activity the
	 * menu is left unchanged.
	 */
	private void addMenuItem(Menu parent, int label, int icon, int id) {
		BrowserActivity context = (BrowserActivity) getActivity();
		if (context != null) {
			switch (AppSettings.getNavOption(context, id)) {
				case NAV_OPTION_SHOW:
					MenuItem item = parent.add(Menu.NONE, id, 0, label).setIcon(icon)
							.setOnMenuItemClickListener(this);

					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					break;
				case NAV_OPTION_MORE:
					parent.add(Menu.NONE, id, 0, label).setIcon(icon)
							.setOnMenuItemClickListener(this)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
					break;
			}
		}
	}

	/**
	 * Invalidating the menu makes the activity rebuild it, so onCreateOptionsMenu runs again and
	 * addMenuItem picks up the placement just stored.
	 */
	private void refreshOptionsMenu() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.invalidateOptionsMenu();
		}
	}

	/**
	 * The index is the control slot whose icon is read from AppSettings; onClick passes the same
	 * slot to ResourcePickerSheet for this view id, so the two tables must give each id the same
	 * number.
	 */
	private void setupIconButton(View view, int id, int index) {
		AppCompatImageButton button = view.findViewById(id);
		button.setImageResource(AppSettings.getControlIcon(CDisplayApp.getInstance(), index));
		button.setOnClickListener(this);
	}

	/**
	 * The thumbnail cache is cleared even when the fragment is detached, while the files under the
	 * cache directory are cleared only when an activity is present.
	 */
	private void clearCacheAndRefresh() {
		CDisplayApp.getInstance().clearThumbnailCache();
		Context context = getActivity();
		if (context != null) {
			MediaUtils.clearFolder(MediaUtils.getFile(context.getCacheDir().getPath()), false);
		}
	}

	// long click on the download folder button: browse local storage when all files access is granted
	private boolean openFolderBrowser(View view) {
		// Used as the long click handler of the folder button: it returns false, so the long click
		// is not consumed, unless the platform is Android 11 or later and all-files access is
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && UriUtils.hasFileAccess()) {
			Uri uri = AppSettings.getDownloadFolder(getActivity());
			String scheme = uri.getScheme();
			Context context = getContext();
			if (context != null) {
				if (scheme != null) {
					if (scheme.equals("file")) {
						uri = SafFile.fromFileUri(context, uri, null);
					} else if (!scheme.equals("media")) {
						uri = null;
					}
				} else {
					uri = null;
				}
				FolderBrowserDialog.show2(this, uri == null ? Uri.parse("media://primary") : uri, null, true);
			}
			// Returns true once the access check passes, even when no context was available and no
			// dialog was shown.
			return true;
		}
		return false;
	}

	/**
	 * Returns null when no adapter is set; throws if recyclerView was never assigned because the
	 * layout held no RecyclerView.
	 */
	private SettingsAdapter getListAdapter() {
		return (SettingsAdapter) recyclerView.getAdapter();
	}

	/**
	 * Click handler of the folder button: opens the system tree picker, and the chosen tree comes
	 * back to onActivityResult under FOLDER_REQUEST.
	 */
	private void openFolderPicker(View view) {
		Uri uri = AppSettings.getDownloadFolder(getActivity());
		String scheme = uri.getScheme();
		Context context = getContext();
		if (context == null) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
		// The persistable grant flag is requested here so that onActivityResult can keep access to
		// the tree after a restart by calling takePersistableUriPermission.
		intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

		// DocumentsContract.EXTRA_INITIAL_URI exists only from Android 8.0, so older versions open
		// the picker at its default place. A file folder is converted to a document URI, a content
		// folder is passed as it is, and any other scheme sets no starting point.
		if (scheme != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (scheme.equals("file")) {
				intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, UriFiles.toDocumentUri(context, null, uri, false, null));
			} else if (scheme.equals("content")) {
				intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
			}
		}

		// Any failure to start the picker, such as no app handling the intent, is only printed,
		// and the user sees nothing happen.
		try {
			startActivityForResult(intent, FOLDER_REQUEST);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the background service to clear the location's cache.
	 */
	public static void removeCacheItem(ComicDatabase.Location location) {
		CDisplayApp.getInstance().sendLongMessage(location.id);
	}

	/**
	 * Static entry points let code that holds a fragment reference reach the two private folder
	 * actions; the view argument is not used by either.
	 */
	public static void onOpenFolderClick(SettingsFragment fragment, View view) {
		fragment.openFolderPicker(view);
	}

	public static boolean onFolderAccessClick(SettingsFragment fragment, View view) {
		return fragment.openFolderBrowser(view);
	}

	/**
	 * Checks the button matching the stored placement of navId, leaving all three unchecked for an
	 * unknown value; every button is routed to the MaterialButton branch of onClick, which stores
	 * the placement for that id.
	 */
	private void setupRadioGroup(View view, int hideId, int showId, int moreId, int navId) {
		MaterialButton hideButton = view.findViewById(hideId);
		MaterialButton showButton = view.findViewById(showId);
		MaterialButton moreButton = view.findViewById(moreId);

		switch (AppSettings.getNavOption(view.getContext(), navId)) {
			case NAV_OPTION_HIDE:
				hideButton.setChecked(true);
				break;
			case NAV_OPTION_SHOW:
				showButton.setChecked(true);
				break;
			case NAV_OPTION_MORE:
				moreButton.setChecked(true);
				break;
		}

		hideButton.setOnClickListener(this);
		showButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
	}

	/**
	 * removeCacheItem runs only as the callback of UriUtils.runWithPermission for the location's
	 * URI, with the null last argument passed unchanged.
	 */
	protected void showItemOptions(ComicDatabase.Location location) {
		UriUtils.runWithPermission(getActivity(), location.uri, false, () -> removeCacheItem(location), null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored for the access screen; the switch is reset from
		// UriUtils.hasFileAccess, so it shows the real grant state whatever the user did there.
		if (requestCode == ACCESS_REQUEST) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				View view = getView();
				if (view != null) {
					SwitchCompat item = view.findViewById(R.id.file_access);
					item.setChecked(UriUtils.hasFileAccess());

					Context context = getContext();
					if (context != null) {
						AppSettings.updateStorageManager(context);
					}
				}
			}
		} else if (requestCode == FOLDER_REQUEST) {
			// A cancelled picker or an empty result changes nothing. Otherwise the tree permission
			// is persisted, and the tree URI is turned into the document URI of the tree's own
			// root, built from getTreeDocumentId, before it is stored.
			if (resultCode != Activity.RESULT_CANCELED && data != null) {
				Uri uri = data.getData();
				FragmentActivity activity = getActivity();

				if (activity != null) {
					activity.getContentResolver()
							.takePersistableUriPermission(uri, 3);

					onFolderSelected(DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)));
				}
			}
		}

		// The super call runs last for every request code, after this fragment has handled its own
		// two.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		// The host activity has to implement BrowserCallbacks; any other host makes this cast
		// throw when the fragment attaches.
		navListener = (BrowserCallbacks) context;
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View view) {
		CDisplayApp app = CDisplayApp.getInstance();

		if (view instanceof SwitchCompat) {
			// A SwitchCompat has already toggled when its click listener runs, so this is the new
			// state the user just chose.
			final boolean active = ((SwitchCompat) view).isChecked();

			switch (view.getId()) {
				case R.id.setting_fullscreen_switch:
					AppSettings.setImmersiveReader(app, active);
					break;
				case R.id.setting_cutout_switch:
					AppSettings.setDisplayCutoutNotch(app, active);
					break;
				case R.id.setting_original_filename_switch:
					AppSettings.setUseOriginalFilename(app, active);

					// Changing the file name option restarts the background service; the folder
					// grid option does the same further down.
					app.startBackgroundService();
					break;
				case R.id.setting_original_sort_switch:
					AppSettings.setOriginalSort(app, active);
					break;
				case R.id.setting_keep_screen_on_switch:
					AppSettings.setKeepScreenOn(app, active);
					break;
				case R.id.setting_find_series_folder_switch:
					AppSettings.setFindNextComicInFolder(app, active);
					break;
				case R.id.setting_original_sort_books_switch:
					AppSettings.setOriginalNextBook(app, active);
					break;
				case R.id.setting_use_sdcard_switch:
					AppSettings.setArchivesAreComics(app, active);
					break;
				case R.id.setting_total_pages_switch:
					AppSettings.setOpenComicAtLastPage(app, active);
					break;
				case R.id.setting_fulltext_search_switch:
					AppSettings.setFullTextSearch(app, active);
					break;
				case R.id.setting_original_colors_switch:
					AppSettings.setTrueColor(app, active);
					break;
				case R.id.setting_original_downloads_switch:
					AppSettings.setEnablePdf(app, active);

					break;
				case R.id.setting_original_comic_switch:
					AppSettings.setFoldersAreComics(app, active);

					break;
				case R.id.setting_show_folder_stats_switch:
					AppSettings.setShowFolderStats(app, active);
					// Turning folder stats off only disables the grid switch; the stored grid
					// value is left as it was.
					dependentSwitch.setEnabled(active);
					break;
				case R.id.setting_show_folder_grid_switch:
					AppSettings.setShowFolderGrid(app, active);

					app.startBackgroundService();
					break;
				case R.id.setting_suggestions_on_switch:
					AppSettings.setMakeSuggestions(app, active);

					break;
				case R.id.setting_show_hidden_switch:
					AppSettings.setHiddenFolders(app, active);

					break;
				case R.id.setting_tap_edges_switch:
					AppSettings.setTapTransition(app, active);

					break;
				case R.id.setting_nested_stats_switch:
					AppSettings.setNestedStats(app, active);

					break;
				case R.id.setting_back_reopen_switch:
					AppSettings.setReopenLastComic(app, active);

					break;
				case R.id.setting_ignore_ssl_switch:
					AppSettings.setIgnoreSslWarnings(app, active);

					break;
				case R.id.setting_fit_width_switch:
					AppSettings.setCropImage(app, active);

					break;
				case R.id.setting_restore_nav_switch:
					AppSettings.setAutoBackground(app, active);

					break;
				case R.id.setting_slide_transition_switch:
					AppSettings.setSlideTransition(app, active);

					break;
				case R.id.setting_double_flip_switch:
					AppSettings.setRightToLeft(app, active);

					break;
				case R.id.setting_scroll_sync_arabic_switch:
					AppSettings.setAutoColor(app, active);

					break;
				case R.id.setting_tap_zoom_switch:
					AppSettings.setDoubleTapScroll(app, active);

					break;
				case R.id.setting_enable_thumbnails_switch:
					AppSettings.setStreamThumbs(app, active);

					break;
				// This switch stores nothing. It opens the system all-files-access screen, and
				// onActivityResult later resets the switch to the real grant state.
				case R.id.file_access:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						Activity activity = getActivity();

						if (activity != null) {
							Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
							intent.setData(Uri.fromParts("package", activity.getPackageName(), null));

							try {
								startActivityForResult(intent, ACCESS_REQUEST);
							} catch (ActivityNotFoundException ignored) {
								CDisplayApp.postErrorToast(
										R.string.unable_to_permissions_manually);
							}
						}
					}
					break;
				case R.id.setting_reverse_x_switch:
					AppSettings.setReverseRtl(app, active);

					break;
				case R.id.setting_soft_rgb_switch:
					AppSettings.setSoftEncodeRgb565(app, active);

					// Only enabling the option clears the thumbnail and cache folder; disabling it
					// keeps the cached images.
					if( active ) {
						clearCacheAndRefresh();
					}
					break;
			}
		} else if (view instanceof ImageButton) {
			// An unmatched id leaves slot 0. Each slot must match the index setupIconButton gave
			// the same view in onCreateView, because the picker receives both the slot and the
			// view id.
			int index = 0;
			switch (view.getId()) {
				case R.id.image_enable_next:
					index = 0;
					break;
				case R.id.image_disable_next:
					index = 1;
					break;
				case R.id.image_enable_prev:
					index = 2;
					break;
				case R.id.image_disable_prev:
					index = 3;
					break;
				case R.id.image_toggle:
					index = 4;
					break;
				case R.id.image_toc_button:
					index = 5;
					break;
				case R.id.image_reading_button:
					index = 6;
					break;
				case R.id.image_reading_buttond:
					index = 7;
					break;
				case R.id.image_reading_buttonc:
					index = 8;
					break;
				case R.id.image_setting_button:
					index = 9;
					break;
				case R.id.image_feedback_button:
					index = 10;
					break;
				case R.id.image_download_button:
					index = 11;
					break;
				case R.id.image_fullscreen:
					index = 12;
					break;
				case R.id.image_fullscreenc:
					index = 13;
					break;
				case R.id.image_thumb_button:
					index = 14;
					break;
				case R.id.image_slider_buttond:
					index = 15;
					break;
				case R.id.image_spread:
					index = 16;
					break;
				case R.id.image_slider:
					index = 17;
					break;
				case R.id.image_autoscroll_enabled:
					index = 18;
					break;
				case R.id.image_autoscroll_disabled:
					index = 19;
					break;
				case R.id.image_autozoom_enabled:
					index = 20;
					break;
				case R.id.image_autozoom_disabled:
					index = 21;
					break;
				case R.id.image_draw_button:
					index = 22;
					break;
				case R.id.image_draw_buttonc:
					index = 23;
					break;
			}

			ResourcePickerSheet.showPicker(this, index, view.getId());

		} else if (view instanceof LinearLayout) {
			// Only the cache size row is a clickable layout here; its dialog is shown with this
			// fragment as the owner.
			if (view.getId() == R.id.cache_size_btn) {
				CacheLimitDialog.show(this);
			}
		} else if (view instanceof MaterialButton) {
			// Each case stores one (shortcut, placement) pair, for example setting_folder_more
			// stores MORE for NAV_FOLDER, and then rebuilds the options menu so the change shows
			// at once.
			switch (view.getId()) {
				case R.id.setting_status_hide:
					AppSettings.setNavOption(app, NAV_STATUS,
							NAV_OPTION_HIDE);
					refreshOptionsMenu();
					break;
				case R.id.setting_status_more:
					AppSettings.setNavOption(app, NAV_STATUS,
							NAV_OPTION_MORE);
					refreshOptionsMenu();
					break;
				case R.id.setting_status_show:
					AppSettings.setNavOption(app, NAV_STATUS,
							NAV_OPTION_SHOW);
					refreshOptionsMenu();
					break;
				case R.id.setting_read_hide:
					AppSettings.setNavOption(app, NAV_READING,
							NAV_OPTION_HIDE);
					refreshOptionsMenu();
					break;
				case R.id.setting_read_more:
					AppSettings.setNavOption(app, NAV_READING,
							NAV_OPTION_MORE);
					refreshOptionsMenu();
					break;
				case R.id.setting_read_show:
					AppSettings.setNavOption(app, NAV_READING,
							NAV_OPTION_SHOW);
					refreshOptionsMenu();
					break;
				case R.id.setting_folder_hide:
					AppSettings.setNavOption(app, NAV_FOLDER,
							NAV_OPTION_HIDE);
					refreshOptionsMenu();
					break;
				case R.id.setting_folder_more:
					AppSettings.setNavOption(app, NAV_FOLDER,
							NAV_OPTION_MORE);
					refreshOptionsMenu();
					break;
				case R.id.setting_folder_show:
					AppSettings.setNavOption(app, NAV_FOLDER,
							NAV_OPTION_SHOW);
					refreshOptionsMenu();
					break;
				case R.id.setting_series_hide:
					AppSettings.setNavOption(app, NAV_SERIES,
							NAV_OPTION_HIDE);
					refreshOptionsMenu();
					break;
				case R.id.setting_series_more:
					AppSettings.setNavOption(app, NAV_SERIES,
							NAV_OPTION_MORE);
					refreshOptionsMenu();
					break;
				case R.id.setting_series_show:
					AppSettings.setNavOption(app, NAV_SERIES,
							NAV_OPTION_SHOW);
					refreshOptionsMenu();
					break;
				case R.id.setting_read_status_hide:
					AppSettings.setNavOption(app, NAV_READ,
							NAV_OPTION_HIDE);
					refreshOptionsMenu();
					break;
				case R.id.setting_read_status_more:
					AppSettings.setNavOption(app, NAV_READ,
							NAV_OPTION_MORE);
					refreshOptionsMenu();
					break;
				case R.id.setting_read_status_show:
					AppSettings.setNavOption(app, NAV_READ,
							NAV_OPTION_SHOW);
					refreshOptionsMenu();
					break;
				case R.id.setting_unread_status_hide:
					AppSettings.setNavOption(app, NAV_UNREAD,
							NAV_OPTION_HIDE);
					refreshOptionsMenu();
					break;
				case R.id.setting_unread_status_more:
					AppSettings.setNavOption(app, NAV_UNREAD,
							NAV_OPTION_MORE);
					refreshOptionsMenu();
					break;
				case R.id.setting_unread_status_show:
					AppSettings.setNavOption(app, NAV_UNREAD,
							NAV_OPTION_SHOW);
					refreshOptionsMenu();
					break;
				case R.id.setting_favorite_status_hide:
					AppSettings.setNavOption(app, NAV_FAVORITE,
							NAV_OPTION_HIDE);
					refreshOptionsMenu();
					break;
				case R.id.setting_favorite_status_more:
					AppSettings.setNavOption(app, NAV_FAVORITE,
							NAV_OPTION_MORE);
					refreshOptionsMenu();
					break;
				case R.id.setting_favorite_status_show:
					AppSettings.setNavOption(app, NAV_FAVORITE,
							NAV_OPTION_SHOW);
					refreshOptionsMenu();
					break;
				case R.id.setting_all_nav_hide:
					AppSettings.setNavOption(app, NAV_ALL,
							NAV_OPTION_HIDE);
					refreshOptionsMenu();
					break;
				case R.id.setting_all_nav_more:
					AppSettings.setNavOption(app, NAV_ALL,
							NAV_OPTION_MORE);
					refreshOptionsMenu();
					break;
				case R.id.setting_all_nav_show:
					AppSettings.setNavOption(app, NAV_ALL,
							NAV_OPTION_SHOW);
					refreshOptionsMenu();
					break;
			}
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call the fragment would never receive onCreateOptionsMenu, and no shortcut
		// items would appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		// The menu is prepared by MenuHelper first; the shortcuts are then added in this order,
		// each skipped when its stored placement is HIDE.
		MenuHelper.initMenu(menu);

		addMenuItem(menu, R.string.favorites_label, R.drawable.ic_star, NAV_ALL);
		addMenuItem(menu, R.string.recent_label, R.drawable.ic_world, NAV_STATUS);
		addMenuItem(menu, R.string.unread_label, R.drawable.ic_unvisibility, NAV_UNREAD);
		addMenuItem(menu, R.string.read_label, R.drawable.ic_visibility, NAV_READ);
		addMenuItem(menu, R.string.series_label, R.drawable.ic_comic, NAV_SERIES);
		addMenuItem(menu, R.string.top_label, R.drawable.ic_reading, NAV_READING);
		addMenuItem(menu, R.string.folders_label, R.drawable.ic_category, NAV_FOLDER);

	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// UriUtils is given a context before the adapter or the rows below call into it.
		if (container != null) {
			UriUtils.setup(container.getContext());
		}

		View root = inflater.inflate(R.layout.fragment_settings, container, false);
		View view = root.findViewById(R.id.setting_recycler);
		if (view instanceof RecyclerView) {
			final Context context = view.getContext();
			recyclerView = (RecyclerView) view;
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
			// navListener is already set here because onAttach runs before onCreateView; the
			// adapter keeps its own copy, which onDetach does not clear.
			recyclerView.setAdapter(new SettingsAdapter(navListener, recyclerView));
		}

		((ImageButton) root.findViewById(R.id.upload_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				StorageSourceSheet.show(SettingsFragment.this);
			}
		});

		TextView view2 = root.findViewById(R.id.version_view);
		view2.setText(String.format(Locale.US, "v %s", "1.3.75"));

		ImageButton folderButton = root.findViewById(R.id.setting_download_folder_button);
		// A short click always opens the system picker, while a long click opens the in-app
		// browser only when openFolderBrowser accepts it.
		folderButton.setOnClickListener(this::openFolderPicker);
		folderButton.setOnLongClickListener(this::openFolderBrowser);
		view2 = root.findViewById(R.id.setting_download_folder_text);
		view2.setText(MediaUtils.getFilePath( AppSettings.getDownloadFolder(getActivity())));

		root.findViewById(R.id.donate_tray).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The donate tray opens the favorites list through the host callbacks.
				navListener.onLinkOpened(MediaUtils.FAVORITES_URI, null);
			}
		});

		SwitchCompat switchCompat;
		CDisplayApp app = CDisplayApp.getInstance();

		// The file access switch is bound only on Android 11 and later; on older versions it keeps
		// its layout state and has no listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			switchCompat = root.findViewById(R.id.file_access);
			switchCompat.setChecked(UriUtils.hasFileAccess());
			switchCompat.setOnClickListener(this);
		}

		switchCompat = root.findViewById(R.id.setting_use_sdcard_switch);
		switchCompat.setChecked(AppSettings.isArchivesAreComics(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_original_comic_switch);
		switchCompat.setChecked(AppSettings.areFoldersComics(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_original_downloads_switch);
		switchCompat.setChecked(AppSettings.isEnablePdf(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_show_hidden_switch);
		switchCompat.setChecked(AppSettings.isHiddenFolders(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_show_folder_stats_switch);
		switchCompat.setChecked(AppSettings.isShowFolderStats(app));
		switchCompat.setOnClickListener(this);

		dependentSwitch = root.findViewById(R.id.setting_show_folder_grid_switch);
		dependentSwitch.setChecked(AppSettings.isShowFolderGrid(app));
		// switchCompat still refers to the folder stats switch here, so the grid switch starts
		// enabled only if stats are on; moving another assignment above this line would break that
		// link.
		dependentSwitch.setEnabled(switchCompat.isChecked());
		dependentSwitch.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_suggestions_on_switch);
		switchCompat.setChecked(AppSettings.isMakeSuggestions(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_nested_stats_switch);
		switchCompat.setChecked(AppSettings.isNestedStats(app));
		switchCompat.setOnClickListener(this);

		ChipSpinner chipSpinner = root.findViewById(R.id.setting_smb_mode);
		// The stored value is applied before the listener is attached, so filling the spinner does
		// not go through onSettingChanged.
		chipSpinner.setValue(AppSettings.getSmbMode(app), false);
		chipSpinner.setOnItemSelected(this);

		switchCompat = root.findViewById(R.id.setting_enable_thumbnails_switch);
		switchCompat.setChecked(AppSettings.isStreamThumbs(app));
		switchCompat.setOnClickListener(this);

		chipSpinner = root.findViewById(R.id.setting_portrait_cols_spin);
		int cols = AppSettings.getPortraitCols(app);
		// Stored portrait columns map to a spinner index by subtracting one above 1, and
		// onSettingChanged adds one back: stored 3 gives index 2, and choosing index 2 stores 3
		// again. A stored 0 stays index 0.
		chipSpinner.setValue(cols > 1 ? cols - 1 : cols, false);
		chipSpinner.setOnItemSelected(this);

		chipSpinner = root.findViewById(R.id.setting_landscape_cols_spin);
		cols = AppSettings.getLandscapeCols(app);
		// Landscape columns use an offset of two: stored 4 shows as index 2, and onSettingChanged
		// turns index 2 back into 4, while 0 maps to 0 both ways.
		chipSpinner.setValue(cols > 1 ? cols - 2 : cols, false);
		chipSpinner.setOnItemSelected(this);

		switchCompat = root.findViewById(R.id.setting_original_filename_switch);
		switchCompat.setChecked(AppSettings.isUseOriginalFilename(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_original_sort_books_switch);
		switchCompat.setChecked(AppSettings.isOriginalNextBook(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_find_series_folder_switch);
		switchCompat.setChecked(AppSettings.isFindNextComicInFolder(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_original_sort_switch);
		switchCompat.setChecked(AppSettings.isOriginalSort(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_fulltext_search_switch);
		switchCompat.setChecked(AppSettings.isFullTextSearch(app));
		switchCompat.setOnClickListener(this);

		// navigation shortcut options: hide, show, more
		setupRadioGroup(root, R.id.setting_folder_hide, R.id.setting_folder_show, R.id.setting_folder_more,
				NAV_FOLDER);
		setupRadioGroup(root, R.id.setting_read_hide, R.id.setting_read_show, R.id.setting_read_more,
				NAV_READING);
		setupRadioGroup(root, R.id.setting_series_hide, R.id.setting_series_show, R.id.setting_series_more,
				NAV_SERIES);
		setupRadioGroup(root, R.id.setting_read_status_hide, R.id.setting_read_status_show,
				R.id.setting_read_status_more, NAV_READ);
		setupRadioGroup(root, R.id.setting_unread_status_hide, R.id.setting_unread_status_show,
				R.id.setting_unread_status_more, NAV_UNREAD);
		setupRadioGroup(root, R.id.setting_status_hide, R.id.setting_status_show, R.id.setting_status_more,
				NAV_STATUS);
		setupRadioGroup(root, R.id.setting_all_nav_hide, R.id.setting_all_nav_show, R.id.setting_all_nav_more,
				NAV_ALL);
		setupRadioGroup(root, R.id.setting_favorite_status_hide, R.id.setting_favorite_status_show,
				R.id.setting_favorite_status_more, NAV_FAVORITE);

		switchCompat = root.findViewById(R.id.setting_original_colors_switch);
		switchCompat.setChecked(AppSettings.isTrueColor(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_back_reopen_switch);
		switchCompat.setChecked(AppSettings.isReopenLastComic(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_total_pages_switch);
		switchCompat.setChecked(AppSettings.isOpenComicAtLastPage(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_keep_screen_on_switch);
		switchCompat.setChecked(AppSettings.isKeepScreenOn(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_cutout_switch);
		switchCompat.setChecked(AppSettings.isDisplayCutoutNotch(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_fullscreen_switch);
		switchCompat.setChecked(AppSettings.isImmersiveReader(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_restore_nav_switch);
		switchCompat.setChecked(AppSettings.isAutoBackground(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_fit_width_switch);
		switchCompat.setChecked(AppSettings.isCropImage(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_slide_transition_switch);
		switchCompat.setChecked(AppSettings.isSlideTransition(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_tap_edges_switch);
		switchCompat.setChecked(AppSettings.isTapTransition(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_double_flip_switch);
		switchCompat.setChecked(AppSettings.isRightToLeft(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_tap_zoom_switch);
		switchCompat.setChecked(AppSettings.isDoubleTapScroll(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_scroll_sync_arabic_switch);
		switchCompat.setChecked(AppSettings.isAutoColor(app));
		switchCompat.setOnClickListener(this);

		final TextView mpTextView = root.findViewById(R.id.cache_size_text);
		// The reader cache size is displayed as a whole number of megapixels, for example 64 MP.
		mpTextView.setText(String.format(Locale.US, "%d MP", AppSettings.getReaderCacheSize(getActivity())));

		LinearLayout linearLayout = root.findViewById(R.id.cache_size_btn);
		linearLayout.setOnClickListener(this);

		chipSpinner = root.findViewById(R.id.setting_autoscroll_distance_spin);
		// The stored distance is a fraction shown as a reversed index: 0.5 gives 10 - 5 = index 5,
		// and onSettingChanged maps index 5 back to (10 - 5) / 10 = 0.5. A lower fraction shows as
		// a higher index.
		int distance = (int) (10.0f - AppSettings.getAutoscrollDistance(app) * 10.0f);
		chipSpinner.setValue(distance, false);
		chipSpinner.setOnItemSelected(this);

		chipSpinner = root.findViewById(R.id.setting_autoscroll_duration_spin);
		// The duration is shown as an index through indexForScale and stored back through
		// zoomValueForIndex in onSettingChanged. Those two must stay a matching pair, or the spinner
		// will not reopen on the stored choice.
		chipSpinner.setValue(AppSettings.indexForScale(AppSettings.getAutoscrollDuration(app)), false);
		chipSpinner.setOnItemSelected(this);

		chipSpinner = root.findViewById(R.id.setting_autozoom_duration_spin);
		chipSpinner.setValue(AppSettings.indexForScale(AppSettings.getAutozoomDuration(app)), false);
		chipSpinner.setOnItemSelected(this);

		switchCompat = root.findViewById(R.id.setting_reverse_x_switch);
		switchCompat.setChecked(AppSettings.isReverseRtl(app));
		switchCompat.setOnClickListener(this);

		switchCompat = root.findViewById(R.id.setting_soft_rgb_switch);
		switchCompat.setChecked(AppSettings.isSoftEncodeRgb565(app));
		switchCompat.setOnClickListener(this);

		chipSpinner = root.findViewById(R.id.setting_series_aspect_spin);
		chipSpinner.setValue(AppSettings.getAspectRatioSeries(app), false);
		chipSpinner.setOnItemSelected(this);

		chipSpinner = root.findViewById(R.id.setting_book_aspect_spin);
		chipSpinner.setValue(AppSettings.getAspectRatioBooks(app), false);
		chipSpinner.setOnItemSelected(this);

		switchCompat = root.findViewById(R.id.setting_ignore_ssl_switch);
		switchCompat.setChecked(AppSettings.isIgnoreSslWarnings(app));
		switchCompat.setOnClickListener(this);

		// reader toolbar control icons
		setupIconButton(root, R.id.image_enable_next, 0);
		// The indexes 0 to 23 given here must stay equal to the ones onClick gives the same view
		// ids, or the picker will change the icon of a different control slot.
		setupIconButton(root, R.id.image_disable_next, 1);
		setupIconButton(root, R.id.image_enable_prev, 2);
		setupIconButton(root, R.id.image_disable_prev, 3);
		setupIconButton(root, R.id.image_toggle, 4);
		setupIconButton(root, R.id.image_toc_button, 5);
		setupIconButton(root, R.id.image_reading_button, 6);
		setupIconButton(root, R.id.image_reading_buttond, 7);
		setupIconButton(root, R.id.image_reading_buttonc, 8);
		setupIconButton(root, R.id.image_setting_button, 9);
		setupIconButton(root, R.id.image_feedback_button, 10);
		setupIconButton(root, R.id.image_download_button, 11);
		setupIconButton(root, R.id.image_fullscreen, 12);
		setupIconButton(root, R.id.image_fullscreenc, 13);
		setupIconButton(root, R.id.image_thumb_button, 14);
		setupIconButton(root, R.id.image_slider_buttond, 15);
		setupIconButton(root, R.id.image_spread, 16);
		setupIconButton(root, R.id.image_slider, 17);
		setupIconButton(root, R.id.image_autoscroll_enabled, 18);
		setupIconButton(root, R.id.image_autoscroll_disabled, 19);
		setupIconButton(root, R.id.image_autozoom_enabled, 20);
		setupIconButton(root, R.id.image_autozoom_disabled, 21);
		setupIconButton(root, R.id.image_draw_button, 22);
		setupIconButton(root, R.id.image_draw_buttonc, 23);

		return root;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Only the fragment's reference is cleared; the adapter built in onCreateView still holds
		// the listener it was given.
		navListener = null;
	}

	@Override
	public void onFolderSelected(Uri uri) {
		FragmentActivity context = getActivity();

		if (context != null) {
			if( "media".equals(uri.getScheme()) ) {
				uri = SafFile.toFileUri(context, uri, null);
			}

			AppSettings.setDownloadFolder(context, uri);

			View view = getView();
			if( view != null ) {
				TextView textView = view.findViewById(R.id.setting_download_folder_text);
				if (textView != null) {
					textView.setText(MediaUtils.getFilePath(uri));
				}
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (navListener != null) {
			Uri uri;

			switch (item.getItemId()) {
				case NAV_ALL:
					uri = MediaUtils.FAVORITES_URI;
					break;
				case NAV_STATUS:
					uri = MediaUtils.DOWNLOAD_URI;
					break;
				case NAV_READING:
					uri = MediaUtils.READING_URI;
					break;
				case NAV_READ:
					uri = MediaUtils.READ_URI;
					break;
				case NAV_UNREAD:
					uri = MediaUtils.UNREAD_URI;
					break;
				case NAV_SERIES:
					uri = MediaUtils.SERIES_URI;
					break;
				case NAV_FOLDER:
					uri = MediaUtils.FOLDER_URI;
					break;
				default:
					uri = null;
			}

			if (uri != null) {
				navListener.onLinkOpened(uri, null);
				return false;
			}
		}
		return false;
	}

	@Override
	public void onItemDeleted(ComicDatabase.Location location) {
		final SettingsAdapter adapter = getListAdapter();
		CDisplayApp.getTaskHost().queueSettingsTask(adapter, 0L, false);
	}

	@Override
	public void onItemUpdated(ComicDatabase.Location location) {
		final SettingsAdapter adapter = getListAdapter();
		CDisplayApp.getTaskHost().queueSettingsTask(adapter, 0L, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The host is cast to MainActivity, so this fragment can only resume inside that activity;
		// resuming closes its bottom sheet.
		final MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.hideBottomSheet();
		}
	}

	@Override
	public void onSettingChanged(int id, int value) {
		final CDisplayApp app = CDisplayApp.getInstance();

		switch (id) {
			case R.id.setting_landscape_cols_spin: {
				int prevValue = AppSettings.getLandscapeCols(app);
				// Index 0 stores 0 and any other index adds two, so index 1 stores 3; a real
				// change also clears the caches and restarts the background service.
				int newValue = (value == 0) ? 0 : value + 2;

				if (prevValue != newValue) {
					AppSettings.setLandscapeCols(app, newValue);

					clearCacheAndRefresh();

					app.startBackgroundService();
				}
			}
			break;
			case R.id.setting_portrait_cols_spin: {
				int prevValue = AppSettings.getPortraitCols(app);
				int newValue = (value == 0) ? 0 : value + 1;

				if (prevValue != newValue) {
					AppSettings.setPortraitCols(app, newValue);

					clearCacheAndRefresh();

					app.startBackgroundService();
				}
			}
			break;
			case R.id.setting_smb_mode:
				// SMB mode stores the spinner index itself, with no conversion and no restart.
				if (AppSettings.getSmbMode(app) != value) {
					AppSettings.setSmbMode(app, value);
				}
				break;
			case R.id.setting_autoscroll_duration_spin: {
				int prevValue = AppSettings.getAutoscrollDuration(app);
				int newValue = AppSettings.zoomValueForIndex(value);

				if (prevValue != newValue) {
					AppSettings.setAutoscrollDuration(app, newValue);
				}
			}
			break;
			case R.id.setting_autozoom_duration_spin: {
				int prevValue = AppSettings.getAutozoomDuration(app);
				int newValue = AppSettings.zoomValueForIndex(value);

				if (prevValue != newValue) {
					AppSettings.setAutozoomDuration(app, newValue);
				}
			}
			break;
			case R.id.setting_autoscroll_distance_spin: {
				float prevValue = AppSettings.getAutoscrollDistance(app);
				// The inverse of the mapping in onCreateView: index 7 stores (10 - 7) / 10 = 0.3.
				// The floats are compared exactly, so any tiny difference is written back.
				float newValue = (10 - value) / 10f;

				if (prevValue != newValue) {
					AppSettings.setAutoscrollDistance(app, newValue);
				}
			}
			break;
			case R.id.setting_series_aspect_spin: {
				int prevValue = AppSettings.getAspectRatioSeries(app);
				int newValue = value;

				if (prevValue != newValue) {
					// Aspect ratio indexes are stored unchanged, and a change restarts the
					// background service for both series and books.
					AppSettings.setAspectRatioSeries(app, newValue);
					app.startBackgroundService();
				}
			}
			break;
			case R.id.setting_book_aspect_spin: {
				int prevValue = AppSettings.getAspectRatioBooks(app);
				int newValue = value;

				if (prevValue != newValue) {
					AppSettings.setAspectRatioBooks(app, newValue);
					app.startBackgroundService();
				}
			}
			break;

		}
	}

	/**
	 * An inner class, so its rows can call the fragment's getListAdapter, showItemOptions and
	 * getContext.
	 */
	public class SettingsAdapter extends RecyclerView.Adapter {
		/**
		 * Keyed by location id, so updateList can match the same location across reloads; each
		 * range callback is forwarded to the matching RecyclerView notify call.
		 */
		private final ListDiffer items;
		private final BrowserCallbacks navListener;

		SettingsAdapter(BrowserCallbacks navListener, RecyclerView recyclerView) {
			super();

			items = new ListDiffer(new ArrayList()) {
				public Long idOf(ComicDatabase.Location location) {
					return location.id;
				}

				@Override
				public void onItemMoved(int fromPosition, int toPosition) {
					SettingsAdapter.this.notifyItemMoved(fromPosition, toPosition);
				}

				@Override
				public void onRangeRemoved(int positionStart, int itemCount) {
					SettingsAdapter.this.notifyItemRangeRemoved(positionStart, itemCount);
				}

				@Override
				public void onRangeChanged(int positionStart, int itemCount) {
					SettingsAdapter.this.notifyItemRangeChanged(positionStart, itemCount);
				}

				@Override
				public void onRangeInserted(int positionStart, int itemCount) {
					SettingsAdapter.this.notifyItemRangeInserted(positionStart, itemCount);
				}

				@Override
				public Object getKey(Object item) {
					return idOf((ComicDatabase.Location) item);
				}
			};

			// The first load is queued as soon as the adapter exists, with the same 0 and false
			// arguments that the fragment's reload callbacks use.
			CDisplayApp.getTaskHost().queueSettingsTask(this, 0L, false);

			this.navListener = navListener;
			final ReorderCallback touchCallback = new ReorderCallback();
			// Attaches drag reordering to the list; swiping stays off because the callback returns
			// no swipe flags and disables swipe.
			new ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerView);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((SettingViewHolder) holder, position);
		}

		@Override
		public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			UriUtils.setup(parent.getContext());

			final View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_folder_setting, parent, false);

			return new SettingViewHolder(view);
		}

		public void bindItem(SettingViewHolder holder, int position) {
			holder.showItem((ComicDatabase.Location) items.getItem(position));
		}

		@Override
		public int getItemCount() {
			return items != null ? items.size() : 0;
		}

		/**
		 * Diffs the new list against the current one, so only the changed ranges are announced to
		 * the RecyclerView through the differ's callbacks.
		 */
		public void setItems(List updates) {
			this.items.updateList(updates, false);
		}

		class ReorderCallback extends ItemTouchHelper.Callback {
			final int dragFlags;

			ReorderCallback() {
				super();

				dragFlags = ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
			}

			@Override
			public boolean isItemViewSwipeEnabled() {
				return false;
			}

			@Override
			public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
				return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0);
			}

			@Override
			public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder fromViewHolder, @NonNull RecyclerView.ViewHolder toViewHolder) {
				// The dragged item moves by adjacent swaps in the differ's own list: from 1 to 3
				// swaps (1,2) and then (2,3), so the items that were at 2 and 3 each move up one
				// place.
				final int fromPosition = fromViewHolder.getAdapterPosition();
				final int toPosition = toViewHolder.getAdapterPosition();

				if (fromPosition < toPosition) {
					for (int i = fromPosition; i < toPosition; i++) {
						Collections.swap(items.getItems(), i, i + 1);
					}
				} else {
					for (int i = fromPosition; i > toPosition; i--) {
						Collections.swap(items.getItems(), i, i - 1);
					}
				}

				// Only the visible move is announced here; nothing is saved until clearView runs
				// at the end of the drag.
				SettingsAdapter.this.notifyItemMoved(fromPosition, toPosition);
				return true;
			}

			@Override
			public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int swipeDir) {
			}

			@Override
			public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
				// Runs once when the drag ends, so the whole current order is written to the
				// database in one call instead of once per step.
				super.clearView(recyclerView, viewHolder);

				ComicDatabase database = ComicDatabase.getInstance(CDisplayApp.getInstance());
				database.saveLocationOrder(getListAdapter().items.getItems());
			}
		}

		class SettingViewHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
			final View rowView;
			final TextView titleText;
			final TextView subtitleText;
			final ImageView icon;
			final ImageButton moreButton;
			/**
			 * The location last bound by showItem, read by the row click and the popup actions.
			 */
			ComicDatabase.Location item;

			SettingViewHolder(View view) {
				super(view);

				rowView = view;
				icon = view.findViewById(R.id.row_dialog_drawable);
				titleText = view.findViewById(R.id.dialog_main_text);
				subtitleText = view.findViewById(R.id.dialog_sub_text);
				moreButton = view.findViewById(R.id.row_dialog_more);

				rowView.setOnClickListener(this);

				moreButton.setOnClickListener(this);
			}

			/**
			 * The title falls back to the display name of fullUri when the name is null or empty.
			 * Local locations show a file path as subtitle; others show the decoded URI string
			 * built by UriUtils.
			 */
			void showItem(ComicDatabase.Location location) {
				item = location;

				icon.setImageResource(UriUtils.getIconRes(location.uri));

				if (location.name == null || location.name.isEmpty()) {
					titleText.setText(UriUtils.getDisplayName(location.fullUri));
				} else {
					titleText.setText(location.name);
				}

				if (UriUtils.isLocal(location.fullUri)) {
					subtitleText.setText(MediaUtils.getFilePath(location.fullUri));
				} else {
					subtitleText.setText(Uri.decode(UriUtils.buildUriString(location.fullUri, true, false, false)));
				}
			}

			@Override
			public void onClick(View view) {
				// A tap on the row passes its location to the host, while the more button opens a
				// themed popup with source_more forced visible.
				if (view.equals(rowView)) {
					navListener.onItemChanged(item);
				} else if (view.equals(moreButton)) {
					final ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getContext(),
							R.style.AppTheme_PopupOverlay);
					final PopupMenu popup = new PopupMenu(themeWrapper, view);
					UriUtils.setup(themeWrapper);

					popup.inflate(R.menu.browser_folder_bottom_menu);
					popup.getMenu().findItem(R.id.source_more).setVisible(true);
					popup.setOnMenuItemClickListener(this);
					MenuHelper.initMenu(popup.getMenu());
					popup.show();
				}
			}

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// source_more clears the location's cache once UriUtils has checked the
				// permission, and source_edit hands the location to ItemActions. source_reset
				// sends a position update and then reloads only this location id, flagged when its
				// URI uses a network scheme; it returns false when no adapter is found.
				switch (item.getItemId()) {
					case R.id.source_more:
						showItemOptions(this.item);
						return true;
					case R.id.source_edit:
						ItemActions.editLocation(SettingsFragment.this, this.item);
						return true;
					case R.id.source_reset: {
						CDisplayApp.getInstance().sendPositionUpdate(this.item.id);
						final SettingsAdapter adapter = SettingsFragment.this.getListAdapter();
						if (adapter != null) {
							CDisplayApp.getTaskHost().queueSettingsTask(adapter, this.item.id,
									UriUtils.isNetworkScheme(this.item.uri));
							return true;
						}
						return false;
					}
					default:
						return false;
				}
			}
		}
	}
}
