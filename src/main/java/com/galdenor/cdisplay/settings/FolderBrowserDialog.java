/*
 * A dialog lets the user browse folders from a starting Uri, optionally create a subfolder, and
 * hand the chosen folder to the target fragment when the positive button is pressed. show2 sets
 * the starting folder, authority and create flag; onCreateDialog restores saved state and builds
 * the view; onResume creates the adapter, whose constructor queues an asynchronous listing that
 * arrives in onEntriesLoaded. Every move (list click, up button, root buttons, folder creation)
 * goes through navigateTo and then adapter.refresh, which reloads the list for the new folder. The
 * current folder and a stack of earlier query-based folders are shared by all these paths and are
 * kept across instance-state saves.
 */
package com.galdenor.cdisplay.settings;

import app.comics.ComicDatabase.BookEntry;
import app.comics.SafFile;
import app.comics.UriUtils;

import app.content.CDisplayApp;
import app.content.PageLoader;

import app.media.MediaVolumes;
import app.media.UriFiles;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.imaging.MediaUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

/**
 * Serves as the dialog's button listener, the list's item listener and the click listener for the
 * root buttons added in createContentView.
 */
public class FolderBrowserDialog extends DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Implemented by the target fragment, which is called with the current folder only when the
     * positive button is pressed.
     */
    public interface FolderSelectedListener {
        void onFolderSelected(Uri uri);
    }

    /**
     * Pairs a loaded entry with its display label; the label is used both for the row text and for
     * sorting.
     */
    private static class ListItem {
        BookEntry entry;
        String label;

        ListItem(final BookEntry entry, final String label) {
            this.entry = entry;
            this.label = label;
        }

        /**
         * Reuses a recycled row when one is given and inflates a new one only otherwise; either
         * way the row is bound again for this item.
         */
        public View getView2(View v, ViewGroup parent) {
            if (v == null) {
                UriUtils.setup(parent.getContext());
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_folder, parent, false);
            }
            bindViews(v);
            return v;
        }

        void bindViews(View v) {
            TextView labelView = v.findViewById(R.id.name);
            ImageView image = v.findViewById(R.id.icon);
            // The icon is the resource id that entry.findIndex() returns.
            image.setImageResource(entry.findIndex());
            labelView.setText(label);
        }
    }

    /**
     * Implements PageLoader.Target so the queued listing calls back onEntriesLoaded; the
     * constructor starts that load, so it must run only after progressBar has been looked up.
     */
    private class FolderListAdapter extends ArrayAdapter implements PageLoader.Target {
        private Comparator comparator = new Comparator() {
            // Compares lowercased labels, so "comics" sorts before "Manga", whereas a plain
            // compareTo would put "Manga" first because uppercase letters come first.
            public int compareByName(ListItem a, ListItem b) {
                return a.label.toLowerCase().compareTo(b.label.toLowerCase());
            }

            public int compare(Object a, Object b) {
                return this.compareByName((ListItem) a, (ListItem) b);
            }
        };

        FolderListAdapter(Context context) {
            super(context, 0);

            this.loadEntries();
        }

        private void addItem(BookEntry entry, String label) {
            // Entries without a label are dropped silently rather than shown blank.
            if (entry != null && label != null)
                this.add(new ListItem(entry, label));
        }

        private void addEntry(BookEntry entry) {
            // The label is the feed's name, so a feed with a null name never reaches the list.
            this.addItem(entry, entry.feed.getName());
        }

        public View getView(int i, View v, ViewGroup parent) {
            return ((ListItem) this.getItem(i)).getView2(v, parent);
        }

        /**
         * Queues a listing of the current folder under the stored authority, passing the
         * hidden-folder and article-sorting settings; if the fragment is detached, nothing is
         * queued and the progress bar is left as it was.
         */
        void loadEntries() {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                boolean hiddenFolders = AppSettings.isHiddenFolders(activity);
                CDisplayApp.getTaskHost().queuePageList(FolderBrowserDialog.this.folder, FolderBrowserDialog.this.authority, true, 0, true, true, false, false,
                        hiddenFolders, true, AppSettings.isSortUsingArticle(activity), this);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The load is asynchronous, so the list is shown empty until onEntriesLoaded adds the new
         * entries.
         */
        void refresh() {
            // Clearing before loading keeps rows of the previous folder out of the new listing.
            updateTitle();
            clear();
            loadEntries();
            notifyDataSetChanged();
        }

        @Override
        public void onEntriesLoaded(List list, boolean ok) {
            if (list != null) {
                for (int t = 0; t < list.size(); t++) {
                    BookEntry entry = (BookEntry) list.get(t);
                    if (entry.feed.isDirectory())
                        addEntry(entry);
                }
                sort(comparator);
            }
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Passed to the page loader with every listing and saved with the instance state.
     */
    private String authority;
    private FolderListAdapter adapter = null;
    /**
     * The folder being shown; it is also the value handed to the listener on selection.
     */
    private Uri folder;
    /**
     * Holds folders to return to when the current folder is query-based and cannot be climbed by
     * dropping path segments; bottom is the oldest.
     */
    private Stack folderStack;
    private ListView listView;
    private ImageButton upButton;
    private ProgressBar progressBar;
    private TextView titleView;
    /**
     * Shows the create button and limits the root buttons to writable volumes.
     */
    private boolean canCreate;
    /**
     * Compared with each volume's path to choose the home icon rather than the storage icon.
     */
    private String rootPath;

    public FolderBrowserDialog() {
        this.rootPath = Environment.getExternalStorageDirectory().getPath();
        this.folderStack = new Stack();
    }

    /**
     * Builds the browser view and keeps references to the up button, list, title and progress bar;
     * navigateTo and updateTitle rely on these, so they work only after this has run.
     */
    private View createContentView() {
        View v = LayoutInflater.from(this.getActivity()).inflate(R.layout.folder_browser, (ViewGroup) this.getView());

        upButton = v.findViewById(R.id.up);
        upButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Query-based folders go back through the stack, path-based ones drop their last segment
                if (!UriUtils.isMediaUri(FolderBrowserDialog.this.folder) && FolderBrowserDialog.this.folder.getQuery() != null) {
                    // updateUpButton hides this button while a query folder has no history, which
                    // keeps pop from running on an empty stack.
                    Uri previous = (Uri) FolderBrowserDialog.this.folderStack.pop();
                    if (previous != null) {
                        FolderBrowserDialog.this.navigateTo(previous, false);
                        FolderBrowserDialog.this.adapter.refresh();
                    }
                } else {
                    // Rebuilds the path without its last segment and with a trailing separator:
                    // segments a, b, c give /a/b/, while a path with no segments leaves the folder
                    // unchanged.
                    Uri.Builder builder = FolderBrowserDialog.this.folder.buildUpon();
                    builder.path(null);
                    List<String> path = FolderBrowserDialog.this.folder.getPathSegments();
                    if (path.size() > 0) {
                        for (int t = 0; t < path.size() - 1; t++) {
                            builder.appendPath(path.get(t));
                        }
                        builder.appendPath("");
                        FolderBrowserDialog.this.navigateTo(builder.build(), false);
                        FolderBrowserDialog.this.adapter.refresh();
                    }
                }
            }
        });
        this.updateUpButton();

        ImageButton create = v.findViewById(R.id.create);
        // Without create rights the button is neither wired nor made visible.
        if (canCreate) {
            create.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = getContext();
                    if (context != null) {
                        UriUtils.setup(context);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.create);
                        final EditText input = new EditText(context);
                        input.requestFocus();
                        builder.setView(input);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (UriUtils.isFileUri(folder)) {
                                    // mkdirs also creates missing parents, and an existing folder
                                    // of that name is simply opened; if creation fails, the dialog
                                    // stays on the current folder.
                                    File file = new File(folder.getPath(), input.getText().toString());
                                    if (file.exists() || file.mkdirs()) {
                                        navigateTo(UriFiles.fileToUri(file), false);
                                        adapter.refresh();
                                    }
                                } else if (UriUtils.isMediaUri(folder)) {
                                    String name = input.getText().toString();
                                    Uri created = null;
                                    if (UriUtils.hasFileAccess()) {
                                        // With file access the folder is made on the file system,
                                        // as in the file branch, and shown by its media address.
                                        File parentDir = SafFile.resolveToFile(context, folder, null);
                                        File file = parentDir != null ? new File(parentDir, name) : null;
                                        if (file != null && (file.exists() || file.mkdirs())) {
                                            created = SafFile.fromFileUri(context, UriFiles.fileToUri(file), null);
                                        }
                                    } else {
                                        // Otherwise through the document tree granted for it.
                                        DocumentFile df = DocumentFile.fromTreeUri(context, SafFile.buildTreeDocumentUri(folder));
                                        if (df != null) {
                                            // An existing child with that name is opened rather
                                            // than created again; a non-directory with that name
                                            // leads to no navigation.
                                            DocumentFile file = df.findFile(name);
                                            if (file == null) {
                                                file = df.createDirectory(name);
                                            }
                                            if (file != null && file.isDirectory()) {
                                                created = SafFile.toMediaUri(file.getUri(), true);
                                            }
                                        }
                                    }
                                    // Either branch leaves created null on failure, and then
                                    // nothing changes.
                                    if (created != null) {
                                        navigateTo(created, false);
                                        adapter.refresh();
                                    }
                                }
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                        AlertDialog d = builder.create();
                        d.show();
                    }
                }
            });
            create.setVisibility(View.VISIBLE);
        }

        LinearLayout scroll = v.findViewById(R.id.root_scroller);
        // Media folders get one button per readable volume (also writable when creating is
        // allowed); other folders get one home button at their own root.
        if (UriUtils.isMediaUri(folder)) {
            List<MediaVolumes.Volume> volumes = MediaVolumes.listVolumes(this.getContext());
            if (volumes != null) {
                for (MediaVolumes.Volume volume : volumes) {
                    String volumePath = volume.getPath2();
                    File file = new File(volumePath);
                    if (file.canRead() && (!canCreate || file.canWrite())) {
                        ImageButton button;
                        button = new ImageButton(scroll.getContext());
                        // Copying the up button's layout params gives the root buttons the same
                        // size.
                        button.setLayoutParams(new LinearLayout.LayoutParams(upButton.getLayoutParams()));
                        button.setBackground(VectorDrawableCompat.create(getResources(), volumePath.equals(rootPath) ? R.drawable.ic_baseline_home_24 : R.drawable.ic_baseline_sd_storage_24,
                                getContext().getTheme()));
                        // The tag carries the target Uri that onClick(View) reads.
                        button.setTag(volume.getMediaUri());
                        button.setOnClickListener(this);
                        scroll.addView(button);
                    }
                }
            }
        } else {
            ImageButton button;
            button = new ImageButton(scroll.getContext());
            button.setLayoutParams(new LinearLayout.LayoutParams(upButton.getLayoutParams()));
            button.setBackground(VectorDrawableCompat.create(getResources(), R.drawable.ic_baseline_home_24,
                    getContext().getTheme()));
            // The home target keeps the folder's scheme and authority but empties both path and
            // query.
            button.setTag(folder.buildUpon().path("").query("").build());
            button.setOnClickListener(this);
            scroll.addView(button);
        }

        this.listView = (ListView) v.findViewById(android.R.id.list);
        this.listView.setOnItemClickListener(this);
        this.listView.setChoiceMode(android.widget.ListView.CHOICE_MODE_NONE);

        this.titleView = v.findViewById(R.id.title);
        this.progressBar = v.findViewById(R.id.progress);

        return v;
    }

    private void updateTitle() {
        this.titleView.setText(MediaUtils.getFilePath(folder));
    }

    /**
     * The fields are set directly on the new instance; onSaveInstanceState carries them across
     * recreation. The fragment must be attached, since its activity's fragment manager shows the
     * dialog.
     */
    public static void show2(Fragment fragment, Uri uri, String authority, boolean canCreate) {
        FolderBrowserDialog dialog = new FolderBrowserDialog();

        dialog.folder = uri;
        dialog.authority = authority;
        dialog.canCreate = canCreate;

        dialog.setTargetFragment(fragment, 0);
        dialog.show(fragment.getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Only pushes the old folder when asked; it does not reload, so every caller follows it with
     * adapter.refresh.
     */
    private void navigateTo(Uri uri, boolean addBack) {
        if (addBack)
            this.folderStack.push(this.folder);

        this.folder = uri;
        this.updateUpButton();
    }

    private void updateUpButton() {
        // Hidden only for a query folder with no history; path folders always keep it, even at a
        // root where a click changes nothing.
        this.upButton.setVisibility(this.folder.getQuery() != null && this.folderStack.size() <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    public void onClick(DialogInterface dialog, int id) {
        // -1 is the positive button; the cancel button has no listener, and a target that does not
        // implement the interface receives nothing.
        if (id == -1) {
            Fragment fragment = this.getTargetFragment();
            if (fragment instanceof FolderSelectedListener) {
                ((FolderSelectedListener) fragment).onFolderSelected(this.folder);
            }
        }
    }

    public void onClick(View view) {
        // Jumping to a root discards the back history.
        this.folderStack.clear();
        navigateTo((Uri) view.getTag(), false);
        adapter.refresh();
    }

    public Dialog onCreateDialog(Bundle state) {
        // State is restored before createContentView, which reads folder and canCreate; pushing in
        // saved order rebuilds the stack bottom to top.
        if (state != null) {
            this.folder = state.getParcelable("folder");
            Parcelable[] ps = state.getParcelableArray("stack");
            if (ps != null) {
                for (Parcelable p : ps) {
                    this.folderStack.push((Uri) p);
                }
            }
            this.authority = state.getString("auth");
            this.canCreate = state.getBoolean("can_create");
        }

        UriUtils.setup(this.getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setPositiveButton(R.string.folder_select, this)
                .setNegativeButton(R.string.cancel, null)
                .setView(this.createContentView());
        return builder.create();
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {
        ListItem item = (ListItem) this.adapter.getItem(position);
        if (item != null) {
            Uri newFolder = item.entry.feed.getUri();
            // The current folder is pushed only when the new folder is query-based, matching the
            // up button's use of the stack.
            navigateTo(newFolder, newFolder.getQuery() != null);
            adapter.refresh();
        }
    }

    public void onResume() {
        super.onResume();

        // The adapter is made once, after the view exists; its constructor starts the first
        // listing.
        if (this.adapter == null) {
            this.adapter = new FolderBrowserDialog.FolderListAdapter(this.getActivity());
            this.listView.setAdapter(this.adapter);
        }

        this.updateTitle();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("folder", this.folder);

        // Saved from index 0, the bottom of the stack, so onCreateDialog's pushes restore the same
        // order.
        Parcelable[] ps = new Parcelable[this.folderStack.size()];
        for (int t = 0; t < this.folderStack.size(); t++) {
            ps[t] = (Parcelable) this.folderStack.get(t);
        }
        outState.putParcelableArray("stack", ps);
        outState.putString("auth", this.authority);
        outState.putBoolean("can_create", this.canCreate);
    }
}
