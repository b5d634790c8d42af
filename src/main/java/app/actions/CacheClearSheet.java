/*
 * Bottom sheet offering three actions on one ComicDatabase.Location: edit it, delete it, or clear
 * its cache. showDialog stores the location in pendingItem before showing the sheet. onItemClick
 * switches on the list position, which follows the order populateOptions adds the rows, because
 * every row's value is 0. The clear action goes through UriUtils.runWithPermission, which is
 * handed a ClearActionRunnable that calls back into clearCache.
 */
package app.actions;

import app.comics.ComicDatabase;
import app.comics.UriUtils;
import app.content.CDisplayApp;
import app.content.Reloadable;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.settings.ItemActions;

public class CacheClearSheet extends OptionListSheet {
    /**
     * Set only by showDialog; onItemClick treats null as nothing to act on.
     */
    private ComicDatabase.Location pendingItem;

    public static void showDialog(Fragment targetFragment, ComicDatabase.Location location) {
        FragmentActivity activity = targetFragment.getActivity();
        // When the fragment has no activity, no sheet is created or shown.
        if (activity != null) {
            CacheClearSheet optionsDialog = new CacheClearSheet();
            optionsDialog.setTargetFragment(targetFragment, 0);
            optionsDialog.pendingItem = location;
            optionsDialog.show(activity.getSupportFragmentManager(), "");
        }
    }

    public static void runClearAction(CacheClearSheet cacheClearSheet) {
        cacheClearSheet.clearCache();
    }

    private void clearCache() {
        // Sends the location id, not its URI, through the app instance.
        CDisplayApp.getInstance().sendLongMessage(pendingItem.id);
    }

    @Override
    public void populateOptions() {
        // Row order fixes the positions onItemClick switches on: 0 edit, 1 delete, 2 clear cache.
        adapter.add(new OptionItem(0, R.drawable.ic_menu_copy_holo_dark, R.string.menu_edit_location));
        adapter.add(new OptionItem(0, R.drawable.ic_effect_24, R.string.menu_delete));
        adapter.add(new OptionItem(0, R.drawable.ic_checkbox_multiple_marked_circle_24, R.string.delete_cache_action));
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // With no location to act on, any row just closes the sheet.
        if (pendingItem == null) {
            dismiss();
            return;
        }
        switch (position) {
            case 2:
                UriUtils.runWithPermission(getActivity(), pendingItem.uri, false, new ClearActionRunnable(this), null);
                break;
            case 1:
                ComicDatabase database = ComicDatabase.getInstance(CDisplayApp.getInstance());
                // Deletes first, passing whether the URI uses a network scheme. It then announces
                // the id and reloads the target, so the target's list no longer shows the removed
                // entry.
                database.deleteLocation(pendingItem.id, UriUtils.isNetworkScheme(pendingItem.uri));
                CDisplayApp.getInstance().sendPositionUpdate(pendingItem.id);
                Fragment target = getTargetFragment();
                if (target instanceof Reloadable) ((Reloadable) target).loadItems();
                break;
            case 0:
                ItemActions.editLocation(getTargetFragment(), pendingItem);
                break;
        }
        // Runs after every case, including positions outside 0 to 2.
        dismiss();
    }

}
