package com.galdenor.cdisplay.settings;

import app.actions.SettingsActionsDialog;
import app.comics.ComicDatabase;
import app.comics.SafFile;
import app.comics.UriUtils;
import app.content.CDisplayApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galdenor.cdisplay.R;

/**
 * The add/edit dialog of a library location: name, address, credentials and the three location
 * flags (bit 1 pinned to the home screen, bit 2 left out of the library, bit 4 not watched).
 * It saves through ComicDatabase and reports the result to the target fragment when that is an
 * ItemActionListener. SettingsActionsDialog is the class that is shown.
 */
public abstract class ItemActions extends DialogFragment
        implements View.OnClickListener, FolderBrowserDialog.FolderSelectedListener {

    /**
     * Told about a location saved or removed by the dialog.
     */
    public interface ItemActionListener {
        void onItemUpdated(ComicDatabase.Location location);

        void onItemDeleted(ComicDatabase.Location location);
    }

    private static final int TREE_REQUEST = 57158;

    private EditText nameInput;
    private EditText addressInput;
    private EditText userInput;
    private EditText passwordInput;
    private CheckBox pinnedBox;
    private CheckBox libraryBox;
    private CheckBox monitorBox;

    /**
     * Opens the editor. An id of -1 adds a new location; the uri may carry only the scheme
     * ("media:", "smb:", "ftp:"), which selects the fields shown. The fragment must be attached.
     */
    public static void openLocationEditor(Fragment target, long id, String name, boolean pinned, boolean notInLibrary,
            boolean notMonitored, String user, String password, Uri uri) {
        FragmentActivity activity = target.getActivity();
        if (activity != null) {
            Bundle args = new Bundle();
            args.putLong("id", id);
            args.putString("name", name);
            args.putBoolean("pinned", pinned);
            args.putBoolean("notinlib", notInLibrary);
            args.putBoolean("nomonitor", notMonitored);
            args.putString("user", user);
            args.putString("password", password);
            args.putParcelable("uri", uri);

            ItemActions dialog = new SettingsActionsDialog();
            dialog.setArguments(args);
            dialog.setTargetFragment(target, 0);
            dialog.show(activity.getSupportFragmentManager(), "");
        }
    }

    public static void editLocation(Fragment target, ComicDatabase.Location location) {
        openLocationEditor(target, location.id, location.name, (location.flags & 1) != 0, (location.flags & 2) != 0,
                (location.flags & 4) != 0, location.user, location.password, location.fullUri);
    }

    /**
     * A bare scheme shows an empty local address (to be browsed) or "scheme://" to be completed.
     */
    private static String addressOf(Uri uri) {
        if (uri == null) {
            return "";
        }
        if (hasAddress(uri)) {
            return uri.toString();
        }
        return UriUtils.isLocal(uri) ? "" : uri.getScheme() + "://";
    }

    // Whether the uri names a host or a path, not just a scheme.
    private static boolean hasAddress(Uri uri) {
        String authority = uri.getEncodedAuthority();
        String path = uri.getEncodedPath();
        return (authority != null && !authority.isEmpty()) || (path != null && !path.isEmpty());
    }

    private static String textOf(EditText input) {
        String text = input.getText().toString().trim();
        return text.isEmpty() ? null : text;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final FragmentActivity activity = requireActivity();
        UriUtils.setup(activity);

        View content = LayoutInflater.from(activity).inflate(R.layout.location_editor, null);
        nameInput = content.findViewById(R.id.location_name);
        addressInput = content.findViewById(R.id.location_address);
        userInput = content.findViewById(R.id.location_user);
        passwordInput = content.findViewById(R.id.location_password);
        pinnedBox = content.findViewById(R.id.location_pinned);
        libraryBox = content.findViewById(R.id.location_in_library);
        monitorBox = content.findViewById(R.id.location_monitored);

        Uri uri = args.getParcelable("uri");
        // On re-creation the views restore what the user typed.
        if (savedInstanceState == null) {
            nameInput.setText(args.getString("name"));
            addressInput.setText(addressOf(uri));
            userInput.setText(args.getString("user"));
            passwordInput.setText(args.getString("password"));
            pinnedBox.setChecked(args.getBoolean("pinned"));
            // The library and watch boxes show the inverse of their flag bits.
            libraryBox.setChecked(!args.getBoolean("notinlib"));
            monitorBox.setChecked(!args.getBoolean("nomonitor"));
        }

        // Local folders are browsed for; network ones take credentials.
        boolean local = uri == null || UriUtils.isLocal(uri);
        View browse = content.findViewById(R.id.location_browse);
        browse.setVisibility(local ? View.VISIBLE : View.GONE);
        browse.setOnClickListener(this);
        userInput.setVisibility(local ? View.GONE : View.VISIBLE);
        passwordInput.setVisibility(local ? View.GONE : View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(args.getLong("id") < 0 ? R.string.location_add_title : R.string.location_edit_title)
                .setView(content)
                .setPositiveButton(R.string.location_save, null)
                .setNegativeButton(R.string.cancel, null);
        if (args.getLong("id") >= 0) {
            builder.setNeutralButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteLocation();
                }
            });
        }
        final AlertDialog dialog = builder.create();
        // The save button is wired after showing, so an incomplete address keeps the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (saveLocation()) {
                            dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Returns false, and saves nothing, when the address has no supported scheme or no host or
     * path.
     */
    private boolean saveLocation() {
        Bundle args = requireArguments();
        String address = addressInput.getText().toString().trim();
        Uri uri = Uri.parse(address);
        if (!UriUtils.isSupportedScheme(uri) || !hasAddress(uri)) {
            CDisplayApp.postErrorToast(R.string.location_invalid_address);
            return false;
        }
        boolean network = UriUtils.isNetworkScheme(uri);
        int flags = (pinnedBox.isChecked() ? 1 : 0) | (libraryBox.isChecked() ? 0 : 2) | (monitorBox.isChecked() ? 0 : 4);
        String name = textOf(nameInput);
        String user = network ? textOf(userInput) : null;
        String password = network ? textOf(passwordInput) : null;

        ComicDatabase database = ComicDatabase.getInstance(CDisplayApp.getInstance());
        long id = args.getLong("id");
        ComicDatabase.Location location;
        if (id < 0) {
            location = database.insertLocation(database.getWritableDatabase(), name, flags, user, password, uri);
        } else {
            location = database.updateLocation(id, name, flags, user, password, uri);
        }
        // The background service scans network locations when asked.
        if (network) {
            CDisplayApp.getInstance().sendRequest(location);
        }

        Fragment target = getTargetFragment();
        if (target instanceof ItemActionListener) {
            ((ItemActionListener) target).onItemUpdated(location);
        }
        return true;
    }

    private void deleteLocation() {
        Bundle args = requireArguments();
        ComicDatabase.Location location = new ComicDatabase.Location();
        location.id = args.getLong("id");
        location.name = args.getString("name");
        location.user = args.getString("user");
        location.password = args.getString("password");
        location.fullUri = args.getParcelable("uri");
        location.uri = location.fullUri;

        ComicDatabase database = ComicDatabase.getInstance(CDisplayApp.getInstance());
        database.deleteLocation(location.id, location.uri != null && UriUtils.isNetworkScheme(location.uri));
        CDisplayApp.getInstance().sendPositionUpdate(location.id);

        Fragment target = getTargetFragment();
        if (target instanceof ItemActionListener) {
            ((ItemActionListener) target).onItemDeleted(location);
        }
    }

    /**
     * The browse button: with file access the app's folder browser, otherwise the system tree
     * picker, whose grant is kept.
     */
    @Override
    public void onClick(View view) {
        if (UriUtils.hasFileAccess()) {
            Uri start = Uri.parse(addressInput.getText().toString().trim());
            FolderBrowserDialog.show2(this, UriUtils.isMediaUri(start) ? start : Uri.parse("media://primary"), null, false);
        } else {
            UriUtils.requestFileAccess(this, Uri.parse("media://primary/"), TREE_REQUEST);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TREE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri tree = data.getData();
            requireActivity().getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The service is told about the new grant; the location keeps the app's media address.
            CDisplayApp.getInstance().sendUri(tree);
            onFolderSelected(SafFile.toMediaUri(tree, true));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFolderSelected(Uri uri) {
        if (addressInput != null) {
            addressInput.setText(uri.toString());
        }
    }
}
