/*
 * A home screen list fragment that shows mounted storage volumes, the books being read, a fixed
 * set of navigation rows, a statistics row and a usage row, all in one RecyclerView. Each refresh
 * builds a fresh list of ListItem rows in ItemAdapter.submitItems, and a ListDiffer compares it
 * with the current list by key and turns the differences into adapter notifications. setupContent
 * must run after the fragment has a view and a laid-out list, because it sizes the grid, starts
 * the volume receiver, creates the adapter and then calls loadItems. Loaded data comes back
 * through showData, and thumbnails come back through FileItem.onThumbnailReady.
 */
package app.content;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textview.MaterialTextView;
import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.settings.AppSettings;
import com.galdenor.cdisplay.settings.ItemActions;

import app.actions.CacheClearSheet;
import app.actions.StorageSourceSheet;
import app.bitmap.BrowserCallbacks;
import app.bitmap.ImageSource;
import app.bitmap.RecyclingBitmapDrawable;
import app.comics.ComicDatabase;
import app.comics.UriUtils;
import app.media.ListDiffer;
import app.media.MediaVolumes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Owns the list view, its adapter and the volume receiver. The adapter is created in setupContent,
 * so loadItems, onItemUpdated and onItemDeleted need setupContent to have run first.
 */
public class BaseItemList extends Fragment implements ItemActions.ItemActionListener, FragmentNavigator.Releasable, MenuItem.OnMenuItemClickListener, Reloadable {
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Created in onCreateView and started in setupContent. onPause and onDestroy both stop it, and
     * the next setupContent starts it again.
     */
    public MediaVolumes receiver;
    /**
     * Thumbnail size in pixels passed to queued cover tasks. Both values stay 0 until
     * applyThumbSize is first called.
     */
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    /**
     * Starts as UNDEFINED, so the first setupContent always counts as an orientation change and
     * clears the list.
     */
    public int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * The attached context cast to BrowserCallbacks in onAttach and cleared in onDetach. It is
     * used only by the settings menu item.
     */
    private BrowserCallbacks listener = null;

    /**
     * Static entry point that lets code outside the fragment set the thumbnail size. It forwards
     * every argument to applyThumbSize.
     */
    public static void setThumbSize(BaseItemList fragment, int outWidth, int outHeight, int width, int height, int extraWidth, int extraHeight) {
        fragment.applyThumbSize(outWidth, outHeight, width, height, extraWidth, extraHeight);
    }

    /**
     * Adds an always-visible action item whose clicks go to onMenuItemClick. The itemId passed
     * here must match the id checked there.
     */
    private void addMenuItem(Menu menu, int titleRes, int iconRes, int itemId) {
        menu.add(Menu.NONE, itemId, Menu.NONE, titleRes).setIcon(iconRes).setOnMenuItemClickListener(this).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Static entry point that lets code outside the fragment run the private setupContent.
     */
    public static void callSetupContent(BaseItemList setup) {
        setup.setupContent();
    }

    /**
     * Does nothing when the host is not a MainActivity or the fragment is detached. It reads the
     * list's current width and height, so it should run after layout, when those are non-zero.
     */
    private void setupContent() {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // Hands the list size to MediaUtils together with a listener bound to this fragment.
            MediaUtils.computeGridLayout(mainActivity, recyclerView.getWidth(), recyclerView.getHeight(), new LayoutChangeListener(this));
            receiver.startWatching(getActivity());
            // The adapter is created once and kept across calls, so the items already submitted
            // survive a resume.
            if (adapter == null) {
                adapter = new ItemAdapter();
                recyclerView.setAdapter(adapter);
            }
            mainActivity.hideBottomSheet();
            // The orientation is compared with the value stored on the previous call. For example,
            // going from portrait to landscape empties the differ before the reload.
            final int newConfig = mainActivity.getResources().getConfiguration().orientation;
            // The span count differs between orientations, so every row is rebound here before
            // loadItems reloads them.
            if  (newConfig != orientation) {
                adapter.items.clear();
                orientation = newConfig;
            }
            loadItems();
        }
    }

    /**
     * Stores only the thumbnail width and height. FileItem.bindView later passes them to
     * queueBitmapTask.
     */
    private void applyThumbSize(int outWidth, int outHeight, int width, int height, int extraWidth, int extraHeight) {
        thumbWidth = width;
        thumbHeight = height;
    }

    /**
     * Pull-to-refresh opens StorageSourceSheet for this fragment; it does not reload the list
     * directly.
     */
    public void requestRefresh() {
        StorageSourceSheet.show(this);
    }

    @Override
    public void onItemUpdated(@NonNull ComicDatabase.Location location) {
        loadItems();
    }

    /**
     * Marks the BookEntry of each FileItem currently in the adapter by setting skipEquals. Nothing
     * happens when the adapter has not been created yet.
     */
    @Override
    public void pause() {
        if (adapter != null) {
            for (final ListItem item: adapter.items.getItems()) {
                if (item instanceof FileItem) {
                    ((FileItem) item).info.skipEquals = true;
                }
            }
        }
    }

    /**
     * Receives loaded data and rebuilds the list. entries and locations are read in pairs by
     * index.
     */
    public void showData(List<ComicDatabase.BookEntry> entries, List<ComicDatabase.Location> locations, List<MediaVolumes.Volume> volumes, int countReading, int countUsage,
                         long usageSize, int favoritesCount) {
        // Attaches the adapter again if the list view has none.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }

        // Stops the refresh spinner only after the new rows are submitted.
        adapter.submitItems(entries, locations, volumes, countReading, countUsage, usageSize, favoritesCount);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Hook for subclasses. Anything added here goes at the top of the list, before the volumes
     * section.
     */
    public void addExtraItems(List<ListItem> newItems) {
        // No extra items by default
    }

    /**
     * When the list is empty, it first submits a list with no book data. The volumes are then read
     * from the receiver, so the navigation rows show before the load finishes.
     */
    public void loadItems() {
        if (adapter.items.size() == 0) {
            adapter.submitItems(null, null, null, 0, 0, 0L, 0);
        }
        // false asks for a normal load; forceLoadItems passes true instead.
        CDisplayApp.getTaskHost().requestLoad(this, false);
    }

    @Override
    public void onItemDeleted(@NonNull ComicDatabase.Location location) {
        loadItems();
    }

    /**
     * Same request as loadItems, with the force flag set and without the placeholder list.
     */
    public void forceLoadItems() {
        CDisplayApp.getTaskHost().requestLoad(this, true);
    }

    /**
     * The toolbar state is set before super.onAttach, and only when getActivity already returns a
     * host.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        BrowserActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setToolbarState(true, false, false);
        }
        // Throws ClassCastException if the host context does not implement BrowserCallbacks.
        listener = (BrowserCallbacks) context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        addMenuItem(menu, R.string.pref_category_title, R.drawable.ic_settings, 6);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the list, sets the span count and the refresh indicator, and builds the volume
     * receiver. It does not start the receiver or create the adapter; setupContent does both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            UriUtils.setup(container.getContext());
        }

        // Landscape uses two columns and every other orientation uses one. The span count is
        // changed only when the layout manager's current value differs.
        View view = inflater.inflate(R.layout.fragment_title_list, container, /*attach*/false);
        recyclerView = view.findViewById(android.R.id.list);
        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        int spanCount;
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 1;
        } else {
            spanCount = 2;
        }
        if (layoutManager != null && layoutManager.getSpanCount() != spanCount) {
            layoutManager.setSpanCount(spanCount);
        }

        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new RefreshListener(this));

        // Move the refresh indicator further down and shorten the pull distance accordingly
        int offset = swipeRefresh.getProgressViewStartOffset() * 3;
        // The start offset grows to four times its default value, and the pull needed shrinks by
        // three times the default start. For example, a start offset of 10 and an end offset of 64
        // give an offset of 30, a new start of 40 and a trigger distance of 34.
        swipeRefresh.setProgressViewOffset(false, swipeRefresh.getProgressViewStartOffset() + offset, swipeRefresh.getProgressViewEndOffset());
        swipeRefresh.setDistanceToTriggerSync(swipeRefresh.getProgressViewEndOffset() - offset);

        // On every volume broadcast the receiver clears the stored tree URIs and then reloads. The
        // base class handles the intent first.
        receiver = new MediaVolumes() {
            @Override
            public void onReceive(@NonNull Context context, @NonNull Intent intent) {
                super.onReceive(context, intent);
                CDisplayApp.clearTreeUris();
                loadItems();
            }
        };

        return view;
    }

    /**
     * Stops the receiver a second time in case onPause did not run.
     */
    @Override
    public void onDestroy() {
        receiver.stopWatching(getActivity());
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Only item id 6, the settings entry added in onCreateOptionsMenu, opens a link, and only
     * while a listener is attached.
     */
    @Override
    public boolean onMenuItemClick(@NonNull MenuItem item) {
        if (listener != null && item.getItemId() == 6) {
            listener.onLinkOpened(MediaUtils.SETTINGS_URI, null);
        }
        // Returning false leaves the click unconsumed, so the menu's normal item handling still
        // runs.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        receiver.stopWatching(getActivity());
    }

    /**
     * The task is posted to the list view instead of run inline, so it runs later on the UI
     * thread, after the work already queued for that view.
     */
    @Override
    public void onResume() {
        super.onResume();
        recyclerView.post(new ItemRunTask(this));
    }

    /**
     * Recycles the bitmap drawables of the rows that are currently on screen, then marks the book
     * entries through pause. Offscreen rows the RecyclerView has cached are not visited.
     */
    @Override
    public void release() {
        // release can run before onCreateView or after the view is gone, so recyclerView may be
        // null.
        if (recyclerView != null) {
            int count = recyclerView.getChildCount();
            for (int i = 0; i < count; i ++) {
                View row = recyclerView.getChildAt(i);
                if (row != null) {
                    ImageView v = row.findViewById(android.R.id.icon);
                    if (v != null) {
                        RecyclingBitmapDrawable.recycle(v);
                    }
                }
            }
        }

        pause();
    }

    /**
     * Looks up every child view by id. Header rows use a different layout, so these fields may be
     * null for them, which is why HeaderItem.bindView touches only itemView.
     */
    public static class RowHolder extends RecyclerView.ViewHolder {
        final LinearLayout container;
        final ImageView iconView;
        final TextView titleView;
        final TextView subtitleView;
        final ChipGroup chipGroup;

        public RowHolder(@NonNull View view) {
            super(view);
            container = view.findViewById(R.id.container);
            iconView = view.findViewById(android.R.id.icon);
            titleView = view.findViewById(android.R.id.title);
            subtitleView = view.findViewById(android.R.id.summary);
            chipGroup = view.findViewById(R.id.chip_group);
        }
    }

    /**
     * A raw adapter whose data lives only in the items differ. onBindViewHolder casts each holder
     * back to RowHolder.
     */
    protected class ItemAdapter extends RecyclerView.Adapter {
        // Forwards the list changes to the adapter
        private final ListDiffer<ListItem> items = new ListDiffer<ListItem>(new ArrayList<>()) {
            // The key decides which old and new rows the differ treats as the same row.
            @Override
            public String getKey(ListItem value) {
                return value.getKey();
            }

            @Override
            public void onItemMoved(int oldIndex, int newIndex) {
                ItemAdapter.this.notifyItemMoved(oldIndex, newIndex);
            }

            @Override
            public void onRangeChanged(int from, int count) {
                ItemAdapter.this.notifyItemRangeChanged(from, count);
            }

            @Override
            public void onRangeInserted(int from, int count) {
                ItemAdapter.this.notifyItemRangeInserted(from, count);
            }

            @Override
            public void onRangeRemoved(int from, int count) {
                ItemAdapter.this.notifyItemRangeRemoved(from, count);
            }
        };

        /**
         * The cast holds because onCreateViewHolder only ever returns RowHolder instances.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((RowHolder) holder, position);
        }

        /**
         * Calls UriUtils.setup with the parent's context before inflating, as onCreateView does.
         */
        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            UriUtils.setup(parent.getContext());
            View view;
            // Type 0 is an action row and type 1 a section header, matching getViewType in
            // ListItem and HeaderItem. Type 2, BuyItemList's buy row, uses the action layout but
            // keeps its own holders, since it recolours them.
            switch (viewType) {
                case 0:
                case 2:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_action, parent, false);
                    break;
                case 1:
                    // section header
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_header, parent, false);
                    break;
                // Any other view type gets no holder.
                default:
                    return null;
            }
            return new RowHolder(view);
        }

        /**
         * Rebuilds the whole row list in a fixed order and passes it to the differ. The order is:
         * the subclass extras, the volumes section, the reading section, then the information
         * header, the counts row, the five navigation rows and the usage row.
         */
        public void submitItems(List<ComicDatabase.BookEntry> entries, List<ComicDatabase.Location> locations, List<MediaVolumes.Volume> volumes, int countReading, int countUsage, long usageSize, int favoritesCount) {
            List<ListItem> newItems = new ArrayList<>();

            // The extras are added first, so they always sit above the volume rows.
            addExtraItems(newItems);

            // A null volume list is replaced with the receiver's currently mounted volumes. This
            // lets loadItems show the volumes without loaded data.
            if (volumes == null) {
                volumes = receiver.getMountedVolumes(CDisplayApp.getInstance());
            }
            // The header for a section is added only when the section has at least one row, so an
            // empty section leaves no heading behind.
            if (volumes != null && volumes.size() > 0) {
                newItems.add(new HeaderItem(R.string.external_devices));
                for (MediaVolumes.Volume volume : volumes) {
                    newItems.add(new TransferItem(volume));
                }
            }

            // locations must hold at least as many items as entries, because each entry is paired
            // with the location at the same index.
            if (entries != null && entries.size() > 0) {
                newItems.add(new HeaderItem(R.string.section_reading));
                for (int i = 0; i < entries.size(); i ++) {
                    newItems.add(new FileItem(entries.get(i), locations.get(i)));
                }
            }

            // This block is always added, even when no data was passed in.
            newItems.add(new HeaderItem(R.string.more_information));
            newItems.add(new CountsItem(countReading, favoritesCount));

            // The item class names do not match what they open; each opens the MediaUtils URI
            // passed to its constructor, and the first opens SERIES_URI.
            newItems.add(new ShareItem());
            newItems.add(new DeleteItem());
            newItems.add(new ReadItem());
            newItems.add(new FavoriteItem());
            newItems.add(new OpenItem());

            newItems.add(new UsageItem(countUsage, usageSize));

            // The differ replaces the current list and reports each move, insert, remove and
            // change through the callbacks above.
            items.updateList(newItems, false);

            // Jumps back to the top after every submission.
            recyclerView.scrollToPosition(0);
        }

        /**
         * The view type comes from the item itself: 0 for ordinary rows and 1 for headers.
         */
        @Override
        public int getItemViewType(int position) {
            return items.getItem(position).getViewType();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Binding is left to each item, which sets the holder up from its own fields.
         */
        public void bindItem(RowHolder holder, int position) {
            ListItem item = items.getItem(position);
            item.bindView(holder);
        }
    }

    // A single row of the list
    protected abstract class ListItem implements View.OnClickListener {
        /**
         * The row's identity. Navigation rows use fixed MediaUtils URIs, and HeaderItem passes
         * null.
         */
        public Uri uri;

        public ListItem(Uri itemUri) {
            uri = itemUri;
        }

        /**
         * Inflates a chip from the given layout into the holder's chip group. The group is emptied
         * by ListItem.bindView and shown by the caller.
         */
        Chip addChip(RowHolder holder, @LayoutRes int res) {
            Chip chip = (Chip) getLayoutInflater().inflate(res, holder.chipGroup, false);
            holder.chipGroup.addView(chip);
            return chip;
        }

        /**
         * Two items are equal when they have the same class and an equal uri. Subclasses add their
         * own content fields to this check.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ListItem that = (ListItem) o;
            return Objects.equals(uri, that.uri);
        }

        @Override
        public int hashCode() {
            return Objects.hash(uri);
        }

        /**
         * Throws NullPointerException when uri is null, so any item built with a null uri must
         * override this method, as HeaderItem does.
         */
        public String getKey() {
            return uri.toString();
        }

        /**
         * 0 selects the action row layout in onCreateViewHolder.
         */
        public int getViewType() {
            return 0;
        }

        /**
         * Holders are reused across all type-0 rows, so every bind first undoes whatever another
         * item may have set: the long click, the subtitle, the chips, the row height, and the
         * icon's size, clipping, background and scale.
         */
        public void bindView(@NonNull RowHolder holder) {
            holder.itemView.setOnClickListener(this);
            holder.itemView.setOnLongClickListener(null);
            holder.subtitleView.setVisibility(View.GONE);
            holder.chipGroup.removeAllViews();
            holder.chipGroup.setVisibility(View.GONE);
            // 48 dp is the base row height; FileItem raises it to 72 dp.
            holder.container.setMinimumHeight((int) MediaUtils.dpToPx(holder.itemView.getContext(), 48));
            FragmentActivity host = getActivity();
            if (host != null) {
                // The 24 dp icon with an 8 dp start margin undoes the 80 dp thumbnail layout that
                // FileItem applies.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.iconView.getLayoutParams();
                lp.width = lp.height = (int) MediaUtils.dpToPx(host, 24);
                lp.setMarginStart((int) MediaUtils.dpToPx(host, 8));
                holder.iconView.setLayoutParams(lp);
                holder.iconView.setClipToOutline(false);
                holder.iconView.setBackground(null);
                holder.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        }
    }

    /**
     * A row for one mounted storage volume, keyed by the volume's media URI.
     */
    private class TransferItem extends ListItem {
        public final MediaVolumes.Volume volume;
        final long size;

        public TransferItem(@NonNull MediaVolumes.Volume volume) {
            super(volume.getMediaUri());
            this.volume = volume;
            // The free space is sampled once, when the item is built, and equals compares it. A
            // change in free space between two loads therefore makes the differ see a changed row.
            this.size = volume.getFreeSpace2();

            // Registers a null tree URI for a removable volume that has none stored yet. Volumes
            // that already have an entry keep it.
            if (volume.isRemovable() && !CDisplayApp.hasTreeUri(volume.getPath2())) {
                CDisplayApp.putTreeUri(volume.getPath2(), null);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            TransferItem transferItem = (TransferItem) o;
            return size == transferItem.size && Objects.equals(volume, transferItem.volume);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), volume, size);
        }

        @Override
        public void bindView(@NonNull RowHolder holder) {
            super.bindView(holder);
            holder.iconView.clearColorFilter();

            Context context = holder.itemView.getContext();
            holder.iconView.setImageResource(volume.getIconRes());
            holder.titleView.setText(volume.getDescription(context));

            String description;

            // When the sampled size is 0 or less, the subtitle shows the media URI instead. When
            // it is positive, the subtitle reads the volume's free space again at bind time.
            if (size > 0) {
                description = holder.itemView.getResources().getString(R.string.free_space) + " " + Formatter.formatFileSize(context, volume.getFreeSpace2());
            } else {
                description = volume.getMediaUri().toString();
            }
            holder.subtitleView.setText(description);
            holder.subtitleView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        }

        /**
         * Opens the volume's URI, titled with its description.
         */
        @Override
        public void onClick(View view) {
            BrowserActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                String name = volume.getDescription(activity);
                activity.onLinkOpened(uri, name);
            }
        }
    }

    /**
     * A row with a fixed title and a drawable icon that opens its URI with that title.
     */
    private abstract class IconItem extends ListItem {
        public final String title;
        public final @DrawableRes
        int iconRes;

        public IconItem(Uri uri, String sectionTitle, int res) {
            super(uri);
            // A null or empty title falls back to the display name that UriUtils derives from the
            // URI.
            title = sectionTitle == null ||  sectionTitle.isEmpty() ? UriUtils.getDisplayName(uri) : sectionTitle;
            iconRes = res;
        }

        @Override
        public void bindView(@NonNull RowHolder holder) {
            super.bindView(holder);
            holder.iconView.clearColorFilter();
            holder.iconView.setImageResource(iconRes);
            holder.titleView.setText(title);
        }

        @Override
        public void onClick(View v) {
            BrowserActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.onLinkOpened(uri, title);
            }
        }
    }

    /**
     * Each of the five navigation rows has a fixed URI, icon and string, hides the subtitle and
     * opens its URI with no title.
     */
    private class ShareItem extends ListItem {
        public ShareItem() {
            super(MediaUtils.SERIES_URI);
        }

        @Override
        public void bindView(@NonNull RowHolder holder) {
            super.bindView(holder);
            holder.iconView.clearColorFilter();
            holder.iconView.setImageResource(R.drawable.ic_grid_vector);
            holder.titleView.setText(R.string.menu_series);
            holder.subtitleView.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            BrowserActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.onLinkOpened(uri, null);
            }
        }
    }

    private class DeleteItem extends ListItem {
        public DeleteItem() {
            super(MediaUtils.FOLDER_URI);
        }

        @Override
        public void bindView(@NonNull RowHolder holder) {
            super.bindView(holder);
            holder.iconView.clearColorFilter();
            holder.iconView.setImageResource(R.drawable.ic_folder_vector);
            holder.titleView.setText(R.string.menu_folders);
            holder.subtitleView.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            BrowserActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.onLinkOpened(uri, null);
            }
        }
    }

    private class ReadItem extends ListItem {
        public ReadItem() {
            super(MediaUtils.READ_URI);
        }

        @Override
        public void bindView(@NonNull RowHolder holder) {
            super.bindView(holder);
            holder.iconView.clearColorFilter();
            holder.iconView.setImageResource(R.drawable.ic_read);
            holder.titleView.setText(R.string.action_opened);
            holder.subtitleView.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            BrowserActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.onLinkOpened(uri, null);
            }
        }
    }

    private class FavoriteItem extends ListItem {
        public FavoriteItem() {
            super(MediaUtils.UNREAD_URI);
        }

        @Override
        public void bindView(@NonNull RowHolder holder) {
            super.bindView(holder);
            holder.iconView.clearColorFilter();
            holder.iconView.setImageResource(R.drawable.ic_book_unread_vector);
            holder.titleView.setText(R.string.menu_unread);
            holder.subtitleView.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            BrowserActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.onLinkOpened(uri, null);
            }
        }
    }

    private class OpenItem extends ListItem {
        public OpenItem() {
            super(MediaUtils.FAVORITES_URI);
        }

        @Override
        public void bindView(@NonNull RowHolder holder) {
            super.bindView(holder);
            holder.iconView.setImageResource(R.drawable.ic_cloud_favorite_vector);
            holder.titleView.setText(R.string.menu_favorites);
            holder.subtitleView.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            BrowserActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.onLinkOpened(uri, null);
            }
        }
    }

    /**
     * Shows the usage count and size, and compares both in equals so that a new total causes a
     * rebind.
     */
    private class UsageItem extends ListItem {
        private final int count;
        private final long size;

        public UsageItem(int count, long size) {
            super(MediaUtils.USAGE_URI);
            this.count = count;
            this.size = size;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            UsageItem usageItem = (UsageItem) o;
            return count == usageItem.count && size == usageItem.size;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), count, size);
        }

        @Override
        public void bindView(@NonNull RowHolder holder) {
            super.bindView(holder);
            holder.iconView.clearColorFilter();
            holder.iconView.setImageResource(R.drawable.ic_info);
            holder.titleView.setText(R.string.title_usage);
            // With a count of 0 the subtitle stays hidden. A count of 3 picks the plural form of
            // read_text for 3 and fills it with 3 and the formatted size.
            if (count > 0) {
                holder.subtitleView.setText(Formatter.formatFileSize(holder.itemView.getContext(), size));
                String size = Formatter.formatFileSize(holder.itemView.getContext(), this.size);
                holder.subtitleView.setText(String.format(holder.itemView.getResources().getQuantityString(R.plurals.read_text, count), count, size));

                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            BrowserActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.onLinkOpened(uri, null);
            }
        }
    }

    /**
     * Shows the reading count and the extra count as chips. submitItems passes countReading and
     * favoritesCount.
     */
    private class CountsItem extends ListItem {
        int count;
        int extraCount;

        public CountsItem(int count, int extraCount) {
            super(MediaUtils.READING_URI);
            this.count = count;
            this.extraCount = extraCount;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            CountsItem that = (CountsItem) o;
            return count == that.count && extraCount == that.extraCount;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), count);
        }

        @Override
        public void bindView(@NonNull RowHolder holder) {
            super.bindView(holder);

            holder.iconView.clearColorFilter();
            holder.iconView.setImageResource(R.drawable.ic_description);
            holder.titleView.setText(R.string.section_stats);
            // A count of 0 adds no chip, so with both values at 0 the chip group stays hidden.
            if (count > 0) {
                addChip(holder, R.layout.chip_libelle).setText(Integer.toString(count));
            }
            if (extraCount > 0) {
                addChip(holder, R.layout.chip_flag_b).setText(Integer.toString(extraCount));
            }
            // The group is shown only when at least one chip was added, since ListItem.bindView
            // left it hidden.
            if (holder.chipGroup.getChildCount() > 0) {
                holder.chipGroup.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            BrowserActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.onLinkOpened(uri, null);
            }
        }
    }

    /**
     * A section heading of view type 1. It does not call ListItem.bindView, because the header
     * layout has none of the action row's child views.
     */
    private class HeaderItem extends ListItem {
        private final @StringRes
        int titleRes;

        public HeaderItem(@StringRes int aTitleRes) {
            super(null);
            titleRes = aTitleRes;
        }

        /**
         * The key is built from the string resource id, which gives each heading a stable key and
         * avoids the null uri.
         */
        @Override
        public String getKey() {
            return "title:" + titleRes;
        }

        @Override
        public int getViewType() {
            return 1;
        }

        /**
         * The header's root view is used directly as the text view.
         */
        @Override
        public void bindView(@NonNull RowHolder holder) {
            ((MaterialTextView) holder.itemView).setText(titleRes);
            // The heading spans every column, so in the two-column landscape grid it sits on its
            // own line.
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) lp;
                params.setFullSpan(true);
                holder.itemView.setLayoutParams(params);
            }
        }

        @Override
        public void onClick(View view) {
        }
    }

    /**
     * A row for one book at one location. It shows reading progress as a subtitle and chips, and
     * optionally a cover thumbnail loaded in the background.
     */
    private class FileItem extends IconItem implements PageLoader.ResultCallback, View.OnLongClickListener {
        private final ComicDatabase.BookEntry info;
        private final ComicDatabase.Location entry;

        /**
         * The title is the book's own title when it is non-empty, otherwise the display name of
         * the location's URI. Both the row URI and the icon come from the cover URI.
         */
        public FileItem(ComicDatabase.BookEntry info, ComicDatabase.Location entry) {
            super(info.getCoverUri(), info.title != null && !info.title.isEmpty() ? info.title : UriUtils.getDisplayName(entry.uri), UriUtils.getIconRes(info.getCoverUri()));
            this.info = info;
            this.entry = entry;
        }

        @Override
        public void onThumbnailReady(ImageSource image, int pageCount, boolean mirrored) {
            // Any report from the thumbnail task rebinds this row, which then finds the cached
            // thumbnail.
            adapter.items.refreshItem(this);
        }

        /**
         * Adds the book entry and the location to the base comparison. hashCode hashes only the
         * entry, which still gives equal items equal hashes.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            FileItem fileItem = (FileItem) o;
            return Objects.equals(info, fileItem.info) && Objects.equals(entry, fileItem.entry);
        }

        @Override
        public ComicDatabase.LibraryItem getItem() {
            return info;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), info);
        }

        /**
         * The location id is the key, so two locations of the same book stay separate rows.
         */
        @Override
        public String getKey() {
            return "location:" + entry.id;
        }

        @Override
        public void bindView(@NonNull RowHolder holder) {
            super.bindView(holder);

            // Finish setting up
            holder.container.setMinimumHeight((int) MediaUtils.dpToPx(holder.itemView.getContext(), 72));

            // Only book rows react to a long click; the base bind clears this listener for every
            // other row.
            holder.itemView.setOnLongClickListener(this);

            // The default location gets an extra chip with no text.
            if (entry.isDefault()) {
                addChip(holder, R.layout.chip_file);
            }

            // Every progress detail, including the subtitle, shows only when at least one page has
            // been read. The subtitle uses the plural of readPages and formats info.modified as a
            // file size.
            if (info.readPages > 0) {
                String size = Formatter.formatFileSize(holder.itemView.getContext(), info.modified);
                holder.subtitleView.setText(String.format(holder.itemView.getResources().getQuantityString(R.plurals.read_text, info.readPages), info.readPages, size));

                if (info.rating > 0) {
                    addChip(holder, R.layout.chip_star).setText(Integer.toString(info.rating));
                }
                if (info.flagsB > 0) {
                    addChip(holder, R.layout.chip_flag_b).setText(Integer.toString(info.flagsB));
                }
                if (info.flagsA > 0) {
                    addChip(holder, R.layout.chip_flag_a).setText(Integer.toString(info.flagsA));
                }
                // A flagsC value equal to readPages gives a plain chip, while any other positive
                // value shows the number. For example, readPages 12 with flagsC 12 shows a plain
                // chip, and flagsC 5 shows "5".
                if (info.flagsC > 0) {
                    if (info.readPages == info.flagsC)
                        addChip(holder, R.layout.chip_flag_c);
                    else
                        addChip(holder, R.layout.chip_flag_c).setText(Integer.toString(info.flagsC));
                }

                holder.subtitleView.setVisibility(View.VISIBLE);
            }
            if (holder.chipGroup.getChildCount() > 0) {
                holder.chipGroup.setVisibility(View.VISIBLE);
            }

            // Thumbnails are used only when the folder stats setting is on. Otherwise the row
            // keeps the small icon set by IconItem.
            FragmentActivity host = getActivity();
            if (host != null && AppSettings.isShowFolderStats(host)) {
                CDisplayApp application = CDisplayApp.getInstance();

                String urlString = info.getCoverUri().toString();
                // The cover URI string is the cache key, both for the cached thumbnail and for
                // openKeys.
                ImageSource image = application.getCachedThumbnail(urlString);
                if (image != null) {
                    RecyclingBitmapDrawable.recycle(holder.iconView);
                    RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(image);
                    holder.iconView.setImageDrawable(drawable);
                } else if (!application.openKeys.contains(urlString) && (UriUtils.isMediaUri(info.getCoverUri()) || UriUtils.isSmbUri(info.getCoverUri()))) {
                    // When no thumbnail is cached, a task is queued only for media or SMB cover
                    // URIs not listed in openKeys. The icon is cleared until onThumbnailReady
                    // rebinds the row.
                    holder.iconView.setImageDrawable(null);
                    // The task receives the app's cache directory and the thumbnail size stored by
                    // applyThumbSize, which is 0 by 0 before the first call.
                    CDisplayApp.getTaskHost().queueBitmapTask(application.getCacheDir().getPath(), info, this, thumbWidth, thumbHeight);
                }

                // An 80 dp square with no margin, clipped to the thumbnail background.
                // ListItem.bindView undoes all of this when the holder is reused for another row.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.iconView.getLayoutParams();
                lp.width = lp.height = (int) MediaUtils.dpToPx(host, 80);
                lp.setMarginStart(0);
                holder.iconView.setLayoutParams(lp);
                holder.iconView.setBackgroundResource(R.drawable.material_thumbnail);
                holder.iconView.setClipToOutline(true);
                holder.iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        /**
         * Opens CacheClearSheet for this row's location.
         */
        @Override
        public boolean onLongClick(View view) {
            CacheClearSheet.showDialog(BaseItemList.this, entry);
            // Returning true consumes the long click after the sheet is shown.
            return true;
        }
    }
}
