/*
 * Bottom sheet for picking a new storage source: a local media folder, an SMB share or an FTP
 * folder. A click turns the row id into a URI that carries only that scheme, then opens the
 * location editor for a new entry with it.
 */
package app.actions;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.settings.ItemActions;

public class StorageSourceSheet extends OptionListSheet {

    public static void show(Fragment fragment) {
        // Builds the StorageSourceDialog subclass rather than this class.
        StorageSourceDialog dialog = new StorageSourceDialog();
        dialog.setTargetFragment(fragment, 0);
        dialog.show(fragment.getActivity().getSupportFragmentManager(), "");
    }

    protected Uri getUriForPosition(long id) {
        // ArrayAdapter reports each row's position as its id, so in populateOptions' order 0 is
        // media, 1 is smb and 2 is ftp. Any other id gives null.
        switch ((int) id) {
            case 1:
                return buildUri("smb");
            case 2:
                return buildUri("ftp");
            case 0:
                return buildUri("media");
        }
        return null;
    }

    Uri buildUri(String scheme) {
        // Only the scheme is set, with no host or path.
        return new Uri.Builder().scheme(scheme).build();
    }

    @Override
    public void populateOptions() {
        adapter.add(new OptionItem(0, R.drawable.ic_folder_white_24, R.string.open_local_folder));
        adapter.add(new OptionItem(1, R.drawable.ic_windows_white_24, R.string.open_network_share));
        adapter.add(new OptionItem(2, R.drawable.ic_ftp_24, R.string.open_remote_folder));
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Fragment target = getTargetFragment();
        ItemActions.openLocationEditor(target, -1L, null, false, false, false, null, null, getUriForPosition(id));
        dismiss();
    }
}
