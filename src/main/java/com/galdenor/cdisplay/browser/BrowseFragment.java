/*
 * Lists the entries of one location URI in a RecyclerView with a StaggeredGridLayoutManager, and
 * lets the user open, select and navigate them by touch or D-pad in three view modes: basic, list
 * and grid. loadFolder or startScan runs a task through UriUtils.runWithPermission, which leads to
 * loadEntries queuing a page list on the PageLoader. The result comes back in onEntriesLoaded and
 * is handed to the adapter's ListDiffer, whose callbacks drive the RecyclerView notifications.
 * FileHolder.bindItem lays out each card for the current mode and either shows a cached thumbnail
 * or queues a bitmap task that answers in onThumbnailReady. Cell sizes and display flags arrive
 * from layout listeners through applySettings or reapplySettings. Download progress arrives from
 * MediaTaskQueue, which onAttach subscribes to and onDetach unsubscribes from.
 */
package com.galdenor.cdisplay.browser;

import app.bitmap.BrowserCallbacks;
import app.bitmap.BrowserLoadTask;
import app.bitmap.BrowserLayoutListener;
import app.bitmap.BrowserSizeListenerWithActivity;
import app.bitmap.ClearTask;
import app.bitmap.ImageSource;
import app.bitmap.ItemCleanupTask;
import app.bitmap.ItemClickListener;
import app.bitmap.MenuClickListener;
import app.bitmap.OpenTask;
import app.bitmap.RecyclingBitmapDrawable;
import app.bitmap.RefreshListener;
import app.bitmap.ReloadTask;
import app.bitmap.ResumeRunnable;
import app.bitmap.SaveTask;
import app.bitmap.SortSheetFragment;
import app.bitmap.UriClickListener;

import app.comics.ComicDatabase;
import app.comics.EmptyFileSource;
import app.comics.SafFile;
import app.comics.UriUtils;

import app.content.BrowserActivity;
import app.content.CDisplayApp;
import app.content.FragmentNavigator;
import app.content.MediaTaskQueue;
import app.content.PageLoader;
import app.content.SelectionState;

import app.media.ListDiffer;
import app.media.MenuHelper;
import app.media.TextEllipsis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.settings.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BrowseFragment extends Fragment implements PageLoader.Target, MediaTaskQueue.Listener, MenuItem.OnMenuItemClickListener, FragmentNavigator.Releasable {
    /**
     * The location being shown, read from the "browse-path" argument in onCreate or set by setUri.
     * The MediaUtils predicates, the sort and view-mode settings and every load are keyed on it,
     * and onEntriesLoaded calls getScheme on it, so it must be set before a load completes.
     */
    private Uri currentUri = null;
    /**
     * Taken from the "browse-title" argument. When it is null, onCreateView asks UriUtils.getTitle
     * for a title based on currentUri.
     */
    private String title = null;
    /**
     * The host activity cast in onAttach and cleared in onDetach. Most event handlers check it for
     * null, so taps and keys arriving after detach do nothing.
     */
    private BrowserCallbacks navigationListener = null;
    private RecyclerView recyclerView = null;
    private SwipeRefreshLayout refreshLayout = null;
    private AppCompatImageView emptyImage = null;
    /**
     * Created in onCreateView only when null. It therefore survives view recreation, and the list
     * held by its ListDiffer is kept.
     */
    private ItemAdapter adapter = null;
    /**
     * Pixel sizes come from the layout listeners through applySettings or reapplySettings, or from
     * dp conversions in onCreate. listThumbMode and gridCoverMode are aspect-ratio setting indexes
     * for books and folders. orientation is stored so reapplySettings can detect rotation.
     * sortMode is passed to every page-list request.
     */
    private int placeholderWidth, placeholderHeight, thumbnailWidth, thumbnailHeight, thumbnailSizeLarge,
            gridSpanCount = 1, listSpanCount = 1, listThumbMode = 2,
            gridCoverMode = 1, orientation = Configuration.ORIENTATION_UNDEFINED,
            sortMode = 0, iconSizeSmall, iconSizeLarge,
            badgePaddingWide, badgePaddingMedium, badgePaddingNarrow;
    // 0 = basic, 1 = list, 2 = grid
    public int viewMode = 2;
    /**
     * Read from AppSettings in applySettings and reapplySettings. showTitles picks the file name
     * over describe(), showDetails is passed to queuePageList, and showCounts and showChips decide
     * how favorite entries are laid out.
     */
    private boolean showTitles = false, showDetails = false, showCounts = false, showChips = false;
    /**
     * Created in onCreateOptionsMenu. setViewMode returns early until this exists, so a mode
     * change requested before the menu is built is dropped.
     */
    private MenuItem viewModeItem = null;
    /**
     * -1 means nothing to restore. onCreateView reads it from saved state, and the first
     * onEntriesLoaded that applies a list scrolls there and resets it.
     */
    private int restoreScrollPosition = -1;
    /**
     * Bound to the thread that constructs the fragment. setUri posts its delayed reload here, and
     * runRefreshBackThread inspects the queue to avoid a second load.
     */
    private final Handler handler = new Handler();
    /**
     * Set true by loadFolder and startScan, and set false in onEntriesLoaded. showRefresh shows
     * the spinner only while a load is in flight.
     */
    private boolean loading = false;

    /**
     * Runnables posted to a Handler are queued as messages with what equal to 0. A ReloadTask
     * still pending from setUri therefore makes this call skip its own load.
     */
    private void runRefreshBackThread() {
        if (!handler.hasMessages(0))
            loadFolder();
    }

    /**
     * The new path is written into an existing argument Bundle so a recreated fragment reopens it;
     * no Bundle is created here. The reload waits 600 ms, and each call within that window posts
     * its own ReloadTask.
     */
    public void setUri(Uri uri) {
        this.currentUri = uri;
        final Bundle args = getArguments();
        if (args != null)
            args.putString("browse-path", uri.toString());
        handler.postDelayed(new ReloadTask(BrowseFragment.this), 600);
    }

    public Uri getCurrentUri() {
        return currentUri;
    }

    private boolean isDownloadUri() {
        return MediaUtils.isDownloadUri(currentUri);
    }

    private boolean isFavoritesUri() {
        return MediaUtils.isFavoritesUri(currentUri);
    }

    private boolean isTitleMode() {
        return MediaUtils.isAppUri(currentUri);
    }

    private boolean isReadingUri() {
        return MediaUtils.isReadingUri(currentUri);
    }

    public boolean isQueryUri() {
        return MediaUtils.isQueryUri(currentUri);
    }

    /**
     * A fresh Bundle is attached with setArguments only when none exists. An existing Bundle is
     * changed in place, so calling setArguments again is not needed. currentUri is not touched
     * here; onCreate reads these keys later.
     */
    public void setBrowseArguments(Uri browseUri, String browseTitle) {
        Bundle args = getArguments();
        boolean needsUpdate = args == null;
        if (args == null) {
            args = new Bundle();
        }
        args.putString("browse-path", browseUri.toString());
        args.putString("browse-title", browseTitle);
        if (needsUpdate) {
            setArguments(args);
        }
    }

    /**
     * Returns without effect when the menu item, the activity or the layout manager is missing.
     * Mode 1 uses listSpanCount, mode 2 uses gridSpanCount, and mode 0 uses one column. Any other
     * value changes no span or icon but is still stored and saved for currentUri.
     */
    public void setViewMode(int viewMode) {
        if (viewModeItem == null)
            return;
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        if (manager == null)
            return;

        // When isComputingLayout() reports true nothing changes, not even the saved setting.
        if (!recyclerView.isComputingLayout()) {
            switch (viewMode) {
                case 1:
                    manager.setSpanCount(listSpanCount);
                    viewModeItem.setIcon(R.drawable.ic_comic_view_list);
                    break;
                case 2:
                    manager.setSpanCount(gridSpanCount);
                    viewModeItem.setIcon(R.drawable.ic_comic_view_grid);
                    break;
                case 0:
                    manager.setSpanCount(1);
                    viewModeItem.setIcon(R.drawable.ic_comic_view_basic);
                    break;
            }

            this.viewMode = viewMode;
            AppSettings.setViewMode(activity, viewMode, currentUri);
            adapter.selectionTracker.clear();
        }
    }

    /**
     * Holds no list itself: items live in selectionTracker, and every insert, move, change or
     * removal it detects is forwarded to the matching RecyclerView notification. It is also
     * installed as the RecyclerView's focus, key and touch listener, tracking the D-pad cell in
     * focusedPosition.
     */
    public class ItemAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter implements View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener {
        /**
         * Items are matched across updates by key: the database id as a string when it is
         * positive, otherwise the cover URI string. Example: id 42 gives "42", while id 0 falls
         * back to getCoverUri().toString(), so unsaved entries are told apart by URI.
         */
        final ListDiffer selectionTracker = new ListDiffer(null) {
            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                ItemAdapter.this.notifyItemMoved(fromPosition, toPosition);
            }

            public String keyOf(ComicDatabase.BookEntry item) {
                long id = item.getId();
                if (id <= 0L)
                    return item.getCoverUri().toString();
                return Long.toString(id);
            }

            @Override
            public Object getKey(Object item) {
                return keyOf((ComicDatabase.BookEntry) item);
            }

            @Override
            public void onRangeRemoved(int positionStart, int itemCount) {
                ItemAdapter.this.notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onRangeChanged(int positionStart, int itemCount) {
                ItemAdapter.this.notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onRangeInserted(int positionStart, int itemCount) {
                ItemAdapter.this.notifyItemRangeInserted(positionStart, itemCount);
            }
        };
        /**
         * Adapter position of the keyboard-focused cell, or -1 when none. It is set by
         * onFocusChange, onKey, the move methods and the first bindItem while the RecyclerView has
         * focus.
         */
        private int focusedPosition = -1;

        ItemAdapter() {
        }

        /**
         * A series entry steps back by one. Any other entry steps back by getSpanCount() when the manager is
         * a StaggeredGridLayoutManager. The scan then stops at the nearest series entry on the
         * way. Example: focus 7, getSpanCount() of 3, entry 5 a series and 6 not: focus goes to 5, not 4.
         */
        private boolean moveFocusUp() {
            if (focusedPosition >= 0) {
                int newPosition = focusedPosition;
                if (((ComicDatabase.BookEntry) selectionTracker.getItem(focusedPosition)).isFavorite()) {
                    newPosition--;
                } else {
                    androidx.recyclerview.widget.RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                    if (manager instanceof StaggeredGridLayoutManager)
                        newPosition -= ((StaggeredGridLayoutManager) manager).getSpanCount();
                }
                // No step was taken when the manager is not staggered and the entry is not a
                // favorite. In that case the method falls through to fullscreen and returns false.
                if (newPosition < focusedPosition) {
                    // stop at the closest series entry on the way up
                    for (int i = focusedPosition - 1; i >= newPosition && i >= 0; i--) {
                        if (((ComicDatabase.BookEntry) selectionTracker.getItem(i)).isFavorite()) {
                            newPosition = i;
                            break;
                        }
                    }
                    // A negative result means the focus was already in the top row with no
                    // favorite above. Example: focus 1, span 3 and no favorite at 0 gives -2, so
                    // the key is left unhandled and fullscreen is requested.
                    if (newPosition >= 0) {
                        setFocusedPosition(newPosition);

                        recyclerView.playSoundEffect(SoundEffectConstants.NAVIGATION_UP);

                        return true;
                    }
                }
            }
            // Reached at the top edge or with no focus. Returning false lets the key travel on to
            // other views such as the toolbar.
            if (navigationListener != null) {
                navigationListener.setFullscreen(true);
            }
            return false;
        }

        /**
         * Stops at position 0. Returning false there lets the system move focus out of the list.
         */
        private boolean moveFocusLeft() {
            final int newPosition;
            if (focusedPosition > 0) {
                newPosition = focusedPosition - 1;

                setFocusedPosition(newPosition);

                recyclerView.playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);

                return true;
            }
            return false;
        }

        /**
         * The old cell is unchecked only if its holder is currently attached. A detached one picks
         * up its state at its next bind, because bindItem compares the position with
         * focusedPosition.
         */
        private void setFocusedPosition(int newPosition) {
            int oldFocusedPosition = focusedPosition;
            focusedPosition = newPosition;
            if (oldFocusedPosition >= 0) {
                ItemHolder oldFocusedHolder = (ItemHolder) recyclerView.findViewHolderForAdapterPosition(oldFocusedPosition);
                if (oldFocusedHolder != null) {
                    oldFocusedHolder.setSelected(false);
                }
            }
            if (focusedPosition >= 0) {
                recyclerView.smoothScrollToPosition(focusedPosition);
                ItemHolder focusedHolder = (ItemHolder) recyclerView.findViewHolderForAdapterPosition(focusedPosition);
                if (focusedHolder != null) {
                    // When no holder exists for the position yet, notifyItemChanged is called for it. The later
                    // bindItem passes hasFocus because the position equals focusedPosition.
                    focusedHolder.setSelected(true);
                } else
                    notifyItemChanged(focusedPosition);
            }
        }

        /**
         * Unlike moveFocusUp there is no scan for favorites on the way down, and a step past the
         * last item is refused. Example: size 10, focus 8 and span 3 gives 11, so nothing moves
         * and false is returned.
         */
        private boolean moveFocusDown() {
            if (focusedPosition >= 0) {
                int newPosition = focusedPosition;
                if (((ComicDatabase.BookEntry) selectionTracker.getItem(focusedPosition)).isFavorite()) {
                    newPosition++;
                } else {
                    androidx.recyclerview.widget.RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                    if (manager instanceof StaggeredGridLayoutManager)
                        newPosition += ((StaggeredGridLayoutManager) manager).getSpanCount();
                }
                if (newPosition > focusedPosition && newPosition < selectionTracker.size()) {
                    setFocusedPosition(newPosition);

                    recyclerView.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);

                    return true;
                }
            }
            return false;
        }

        /**
         * Stops at the last item. When focusedPosition is -1 it would move to 0, but onKey handles
         * the unfocused case before calling this.
         */
        private boolean moveFocusRight() {
            final int newPosition;
            if (selectionTracker != null && focusedPosition < (selectionTracker.size() - 1)) {
                newPosition = focusedPosition + 1;

                setFocusedPosition(newPosition);

                recyclerView.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);

                return true;
            }
            return false;
        }

        /**
         * View type 0 inflates the card layout after UriUtils.setup has been given the context.
         * Every other type gets the separator placeholder.
         */
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                    UriUtils.setup(parent.getContext());
                    final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.slide_preview, parent, false);
                    return new FileHolder(itemView);
                default:
                    final View phView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_placeholder, parent, false);
                    return new PlaceholderHolder(phView);
            }
        }

        @Override
        public void onViewDetachedFromWindow(androidx.recyclerview.widget.RecyclerView.ViewHolder holder) {
            detachHolder((ItemHolder) holder);
        }

        @Override
        public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemHolder) holder, position);
        }

        /**
         * Nothing is bound when the fragment is not added or has no activity, so the holder keeps
         * its previous content. With no focused cell yet and the RecyclerView focused, the first
         * position bound becomes the focused one.
         */
        public void bindItem(ItemHolder holder, int position) {
            if (!BrowseFragment.this.isAdded())
                return;
            FragmentActivity activity = BrowseFragment.this.getActivity();
            if (activity == null)
                return;
            if (focusedPosition < 0 && recyclerView.isFocused())
                focusedPosition = position;
            holder.bindItem(activity, position, (ComicDatabase.BookEntry) selectionTracker.getItems().get(position), position == focusedPosition);
        }

        public void detachHolder(ItemHolder holder) {
            super.onViewDetachedFromWindow(holder);
        }

        public void recycleHolder(ItemHolder holder) {
            super.onViewRecycled(holder);
            // The thumbnail drawable is recycled after super.onViewRecycled so a reused holder starts
            // without the old bitmap.
            holder.clearThumbnail();
        }

        @Override
        public void onViewRecycled(androidx.recyclerview.widget.RecyclerView.ViewHolder holder) {
            recycleHolder((ItemHolder) holder);
        }

        /**
         * Entries whose cover URI is a separator URI use type 1 and the placeholder holder. A null
         * item falls back to type 0.
         */
        @Override
        public int getItemViewType(int position) {
            final ComicDatabase.BookEntry item = (ComicDatabase.BookEntry) this.selectionTracker.getItem(position);
            if (item != null && UriUtils.isSeparatorUri(item.getCoverUri())) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            return selectionTracker.size();
        }

        /**
         * On focus gain, the first value of manager.findFirstVisibleItemPositions(null) becomes the focused cell, or -1 when
         * the array is empty. On focus loss the focused cell is cleared and unselected.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                if (manager != null) {
                    int positions[] = manager.findFirstVisibleItemPositions(null);
                    final int newPosition;
                    if (positions.length > 0)
                        newPosition = positions[0];
                    else
                        newPosition = -1;
                    setFocusedPosition(newPosition);
                }
                // Focus entering the list leaves fullscreen so the surrounding chrome is visible
                // while navigating.
                if (navigationListener != null) {
                    navigationListener.setFullscreen(false);
                }
            } else if (focusedPosition >= 0) {
                setFocusedPosition(-1);
            }
        }

        /**
         * Only ACTION_DOWN is handled. The first press with no focused cell just picks the first
         * visible cell and returns false, so that press does not also move.
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (focusedPosition < 0) {
                    if (navigationListener != null)
                        navigationListener.setFullscreen(true);
                    StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                    if (manager != null) {
                        int positions[] = manager.findFirstVisibleItemPositions(null);
                        if (positions.length > 0) {
                            setFocusedPosition(positions[0]);
                        }
                    }
                    return false;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        return moveFocusUp();
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        return moveFocusDown();
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        return moveFocusLeft();
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        return moveFocusRight();
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // Confirm keys open the focused entry. Without a navigation listener the
                        // switch falls through to return false.
                        if (navigationListener != null) {
                            openItem((ComicDatabase.BookEntry) selectionTracker.getItem(focusedPosition));
                            recyclerView.playSoundEffect(SoundEffectConstants.CLICK);
                            return true;
                        }
                }
            }
            return false;
        }

        /**
         * Any touch on the list asks the host to reload. Returning false keeps scrolling and item
         * clicks working.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (navigationListener != null)
                navigationListener.onReloadRequested();
            return false;
        }
    }

    /**
     * Base type the adapter binds and recycles through. FileHolder serves real entries, and
     * PlaceholderHolder serves separator rows with empty implementations.
     */
    public abstract class ItemHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        public ItemHolder(View itemView) {
            super(itemView);
        }

        public abstract void setProgress(int progress);

        public abstract void bindItem(Context context, int position, ComicDatabase.BookEntry item, boolean hasFocus);

        public abstract void hideProgress();

        public abstract void clearThumbnail();

        public abstract void setSelected(boolean selected);

        /**
         * Has an effect only when the view's params are StaggeredGridLayoutManager params. The
         * params are set again so the layout manager notices the span change.
         */
        protected void setFullSpan(boolean fullSpan) {
            ViewGroup.LayoutParams viewLayout = this.itemView.getLayoutParams();
            if (viewLayout instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) viewLayout;
                lp.setFullSpan(fullSpan);
                this.itemView.setLayoutParams(lp);
            }
        }
    }

    /**
     * Binds one entry into a card. It is passed as the ResultCallback to queueBitmapTask, so a
     * decoded thumbnail comes back to this holder's onThumbnailReady and is drawn for whatever
     * item the holder holds at that moment.
     */
    public class FileHolder extends ItemHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, PageLoader.ResultCallback {
        public ComicDatabase.BookEntry item;
        /**
         * Pixel values computed once in the constructor. They stay 0 if the view has no context.
         */
        private int dp1, dp2, dp4, dp10Left, dp10Right;
        final MaterialCardView card;
        public final LinearLayout textContainer;
        public final LinearLayout contentContainer;
        final TextView titleView;
        final TextView subtitleView;
        final ChipGroup chipGroup;
        final TextView detailView;
        final ImageView thumbnail;
        final View overlay;
        final ImageView typeIcon;
        final TextView labelView;
        final TextView countBadge;
        final ProgressBar progressBar;
        final CircularProgressBar downloadProgress;

        FileHolder(View itemView) {
            super(itemView);

            MaterialCardView cv = (MaterialCardView) itemView;
            card = cv;
            final Context context = itemView.getContext();
            if (context != null) {
                dp1 = (int) MediaUtils.dpToPx(context, 1);
                dp2 = (int) MediaUtils.dpToPx(context, 2);
                dp4 = (int) MediaUtils.dpToPx(context, 4);
                dp10Left = (int) MediaUtils.dpToPx(context, 10);
                dp10Right = (int) MediaUtils.dpToPx(context, 10);
            }
            LinearLayout ll = itemView.findViewById(R.id.cell_text_container);
            textContainer = ll;
            LinearLayout cc = itemView.findViewById(R.id.card_content);
            contentContainer = cc;
            final TextView title = itemView.findViewById(R.id.cell_title);
            titleView = title;
            final TextView subtitle = itemView.findViewById(R.id.cell_subtitle);
            subtitleView = subtitle;
            final ChipGroup chips = itemView.findViewById(R.id.cell_chip_group);
            chipGroup = chips;
            final TextView detail0 = itemView.findViewById(R.id.cell_detail);
            detailView = detail0;
            final ImageView thumbnail0 = itemView.findViewById(R.id.cell_thumbnail);
            thumbnail = thumbnail0;
            final View overlay0 = itemView.findViewById(R.id.cell_overlay);
            this.overlay = overlay0;
            final ImageView typeIcon0 = itemView.findViewById(R.id.cell_type_icon);
            typeIcon = typeIcon0;
            final TextView label = itemView.findViewById(R.id.cell_label);
            labelView = label;
            final TextView countBadge0 = itemView.findViewById(R.id.cell_count_badge);
            this.countBadge = countBadge0;
            final ProgressBar pb = itemView.findViewById(R.id.cell_progress);
            progressBar = pb;
            final CircularProgressBar dpb = itemView.findViewById(R.id.download_progress);
            downloadProgress = dpb;
            dpb.setOnClickListener(new ItemClickListener(this));
        }

        /**
         * Centers an oversized bitmap inside the thumbnail by scrolling, using the layout params
         * as the frame. Example: frame 100 wide and 150 high (ratio 1.5) with a 200x400 bitmap
         * (ratio 2.0) scales the bitmap to 200 high, 50 too many, so scrollY becomes -25. Integer
         * division truncates odd overflows.
         */
        private void fitThumbnail(RecyclingBitmapDrawable drawable) {
            final Bitmap bitmap = drawable.getBitmap();
            ViewGroup.LayoutParams lp = thumbnail.getLayoutParams();
            float ivRatio = (float) lp.height / (float) lp.width, thRatio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
            int scrollY, scrollX;
            if (ivRatio < thRatio) {
                scrollX = thumbnail.getScrollX();
                scrollY = (lp.width * bitmap.getHeight() / bitmap.getWidth() - lp.height) / 2;
                scrollY = -scrollY;
            } else if (AppSettings.floatsNearlyEqual(thRatio, AppSettings.autosizeFactorForIndex(listThumbMode))) {
                return;
            } else {
                scrollY = thumbnail.getScrollY();
                scrollX = (lp.height * bitmap.getWidth() / bitmap.getHeight() - lp.width) / 2;
                // Right-to-left books are shifted the opposite way so their leading edge stays
                // visible.
                if (item.rightToLeft)
                    scrollX = -scrollX;
            }
            thumbnail.scrollTo(scrollX, scrollY);
        }

        /**
         * When a recycling drawable is already shown, a drawable of the requested size is fetched.
         * If it equals the current one, its extra source is released and the old drawable stays;
         * otherwise the old bitmap is recycled before the new one is sized and shown. With no such
         * drawable, the default icon is drawn at that size.
         */
        private void loadThumbnailSized(Context context, int size) {
            RecyclingBitmapDrawable oldDrawable = findDrawable(thumbnail);
            if (oldDrawable != null) {
                CDisplayApp app = CDisplayApp.getInstance();
                RecyclingBitmapDrawable newDrawable = app.getThumbnailDrawable(context, item.findIndex(), size, size);
                if (oldDrawable.equals(newDrawable))
                    newDrawable.releaseSource();
                else {
                    RecyclingBitmapDrawable.recycle(thumbnail);
                    setThumbnailSize(0, 0, size, size);
                    this.thumbnail.setImageDrawable(newDrawable);
                }
            } else {
                showDefaultThumbnail(context, true, size);
            }
        }

        /**
         * Applies the aspect ratio setting of books or folders to a freshly shown thumbnail.
         */
        private void applyThumbnailMode(RecyclingBitmapDrawable bd) {
            // Mode 0 resizes the frame to the bitmap. Modes 1 to 4 keep the frame and center by
            // scrolling. Any other index leaves the thumbnail untouched.
            switch (item.isFolder() ? gridCoverMode : listThumbMode) {
                case 0:
                    applyFitMode(bd);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    fitThumbnail(bd);
                    break;
            }
        }

        /**
         * The download is cancelled by database id; MediaTaskQueue later reports it through
         * onCancelled, which hides the ring.
         */
        private void cancelDownload(View view) {
            CDisplayApp.getMediaTaskQueue().cancel(item.dbId);
        }

        /**
         * Displays a series thumbnail sized from the given cell size and the folder aspect ratio setting.
         */
        private void showThumbnail(ImageSource img, int cellSize) {
            RecyclingBitmapDrawable bd = new RecyclingBitmapDrawable(img);
            switch (gridCoverMode) {
                case 0: {
                    // The height is derived from the cell and the ratio, then the width is
                    // recomputed from that height so both agree after truncation. Example: cell
                    // 200 and ratio 1.5 give height 300 and width 200. For ratio 0.75 the doubled
                    // ratio 1.5 gives the same 300 by 200.
                    float ratio = AppSettings.closestAspectRatio(img.getWidth(), img.getHeight());
                    int iw, ih;
                    if (ratio >= 1) {
                        iw = cellSize;
                        ih = (int) ((float) iw * ratio);
                        iw = (int) ((float) ih / ratio);
                    } else {
                        iw = cellSize;
                        ih = (int) ((float) iw * ratio * 2f);
                        iw = (int) ((float) ih / (ratio * 2f));
                    }
                    // The argument order is margins first, then height, then width.
                    setThumbnailSize(0, 0, ih, iw);
                    fitThumbnail(bd);
                    break;
                }
                case 1:
                    setThumbnailSize(0, 0, cellSize, cellSize);
                    fitThumbnail(bd);
                    break;
                case 2:
                case 3:
                case 4:
                    // Modes 2 to 4 keep the cell width and scale the height by the zoom factor of
                    // that index.
                    final float factor = AppSettings.zoomForIndex(gridCoverMode);
                    final int height = (int) ((float) cellSize * factor);
                    setThumbnailSize(0, 0, height, cellSize);
                    fitThumbnail(bd);
                    break;
            }
            // The drawable is set after sizing. fitThumbnail reads the bitmap from bd and the
            // frame from the layout params, so it does not need the drawable to be installed yet.
            thumbnail.setImageDrawable(bd);
        }

        /**
         * Used in basic mode: a small icon centered inside, with no background, instead of a
         * cover.
         */
        private void showIconPlaceholder() {
            CDisplayApp app = CDisplayApp.getInstance();
            thumbnail.setImageDrawable(app.getThumbnailDrawable(BrowseFragment.this.getActivity(), item.findIndex(), iconSizeSmall, iconSizeSmall));
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            thumbnail.setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * With withIcon false only the frame is resized, so whatever drawable the view already
         * holds stays. bindItem recycles it first, which leaves the frame empty until the
         * thumbnail task answers.
         */
        private void showDefaultThumbnail(Context context, boolean withIcon, int cellSize) {
            setThumbnailSize(0, 0, cellSize, cellSize);
            if (withIcon) {
                CDisplayApp app = CDisplayApp.getInstance();
                RecyclingBitmapDrawable bf = app.getThumbnailDrawable(context, item.findIndex(), cellSize, cellSize);
                this.thumbnail.setImageDrawable(bf);
            }
        }

        /**
         * Skipped entirely when isComputingLayout() reports true.
         */
        private void refreshList() {
            // A diff is not allowed while RecyclerView is computing layout, so the refresh is
            // dropped rather than deferred.
            if (!recyclerView.isComputingLayout()) {
                adapter.selectionTracker.detectChanges(false);
            }
        }

        /**
         * Static bridges that let the listener and task classes reach these private methods.
         */
        public static void refreshListStatic(FileHolder holder) {
            holder.refreshList();
        }

        public static void cancelDownloadStatic(FileHolder holder, View view) {
            holder.cancelDownload(view);
        }

        /**
         * Hidden entirely in the favorites view. Folders show the icon when checked, and books
         * show it when flagsA is positive.
         */
        void updateTypeIcon() {
            boolean show = false;
            if (!isFavoritesUri()) {
                if (item.isFolder())
                    show = item.checked;
                else if (item.flagsA > 0)
                    show = true;
            }
            typeIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        /**
         * Displays a book thumbnail and fits it to the current aspect ratio setting.
         */
        private void showThumbnailDirect(ImageSource img) {
            RecyclingBitmapDrawable bd = new RecyclingBitmapDrawable(img);
            thumbnail.setImageDrawable(bd);
            applyThumbnailMode(bd);
        }

        /**
         * The download ring is sized to half the thumbnail, rounded. Example: a 300x200 thumbnail
         * gives a 150x100 ring.
         */
        void setThumbnailSize(int marginStart, int marginEnd, int height, int width) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.thumbnail.getLayoutParams();
            lp.height = height;
            lp.width = width;
            lp.leftMargin = marginStart;
            lp.rightMargin = marginEnd;
            this.thumbnail.setLayoutParams(lp);

            final FrameLayout.LayoutParams dlp = (FrameLayout.LayoutParams) this.downloadProgress.getLayoutParams();

            dlp.height = Math.round(height * 0.5f);
            dlp.width = Math.round(width * 0.5f);
            this.downloadProgress.setLayoutParams(dlp);
        }

        /**
         * seriesIndex 0 is tinted black only in the reading view, 1 is green, and 2 is yellow when
         * pageCount is negative and red otherwise. The overlay is made visible at the end even
         * when the tint is transparent.
         */
        void updateOverlay() {
            switch (item.seriesIndex) {
                case 0:
                    if (isReadingUri())
                        overlay.setBackgroundColor(getResources().getColor(R.color.black_overlay));
                    else
                        overlay.setBackgroundColor(Color.TRANSPARENT);
                    break;
                case 1:
                    overlay.setBackgroundColor(getResources().getColor(R.color.green_overlay));
                    break;
                case 2:
                    overlay.setBackgroundColor(getResources().getColor(item.pageCount < 0 ? R.color.yellow_overlay : R.color.red_overlay));
                    break;
                default:
                    overlay.setBackgroundColor(Color.TRANSPARENT);
                    break;
            }
            overlay.setVisibility(View.VISIBLE);
        }

        /**
         * Fits the frame to the bitmap's nearest standard ratio instead of cropping. In list mode
         * the width follows the fixed height; in grid mode the height follows the fixed width.
         * Example: grid width 200 and ratio 1.5 give height 300.
         */
        private void applyFitMode(RecyclingBitmapDrawable bd) {
            final Bitmap bitmap = bd.getBitmap();
            ViewGroup.LayoutParams lp = thumbnail.getLayoutParams();
            float ratio = AppSettings.closestAspectRatio(bitmap.getWidth(), bitmap.getHeight());
            if (ratio >= 1) {
                // book has width < height
                switch (viewMode) {
                    case 1:
                        int width = (int) ((float) lp.height / ratio);
                        if (lp.width != width) {
                            lp.width = width;
                            thumbnail.setLayoutParams(lp);
                        }
                        break;
                    case 2:
                        int height = (int) ((float) lp.width * ratio);
                        if (lp.height != height) {
                            lp.height = height;
                            thumbnail.setLayoutParams(lp);
                        }
                        break;
                    default:
                        // Basic mode shows icons, so no fitting or scrolling is done.
                        return;
                }
                // After a portrait resize the bitmap is centered vertically with the same overflow
                // formula as fitThumbnail.
                int scrollX, scrollY;
                scrollX = thumbnail.getScrollX();
                scrollY = (lp.width * bitmap.getHeight() / bitmap.getWidth() - lp.height) / 2;
                scrollY = -scrollY;
                thumbnail.scrollTo(scrollX, scrollY);
            } else {
                // book has width > height
                switch (viewMode) {
                    case 1:
                        int width = (int) ((float) lp.height / (ratio * 2f));
                        if (lp.width != width) {
                            lp.width = width;
                            thumbnail.setLayoutParams(lp);
                        }
                        break;
                    case 2:
                        int height = (int) ((float) lp.width * (ratio * 2f));
                        if (lp.height != height) {
                            lp.height = height;
                            thumbnail.setLayoutParams(lp);
                        }
                        break;
                }
            }
        }

        /**
         * Only folders with more than one counted page show a badge. Padding is narrow below 10,
         * medium from 10 to 99 and wide above 99, and text drops from 12 to 10 above 99. Example:
         * 7 gives narrow padding at 12, and 150 gives wide padding at 10.
         */
        void updateCountBadge(boolean canShow) {
            if (canShow && item.readPages > 1 && item.isFolder()) {
                countBadge.setText(Integer.toString(item.readPages));
                countBadge.setPaddingRelative(0, 0, item.readPages < 10 ? badgePaddingNarrow
                                : item.readPages > 99 ? badgePaddingWide : badgePaddingMedium
                        , 0);
                countBadge.setTextSize(item.readPages > 99 ? 10 : 12);
                countBadge.setVisibility(View.VISIBLE);
            } else {
                countBadge.setVisibility(View.GONE);
            }
        }

        void setCardGravity(boolean centerVertical) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textContainer.getLayoutParams();
            lp.gravity = centerVertical ? Gravity.CENTER_VERTICAL : Gravity.TOP;
            textContainer.setLayoutParams(lp);
        }

        @Override
        public void onThumbnailReady(ImageSource img, int pageCount, boolean mirrored) {
            // A result for a fragment that is no longer added is dropped, since resources and the
            // activity may be gone.
            if (!BrowseFragment.this.isAdded())
                return;
            if (img != null) {
                // A page count reported with the thumbnail fills readPages for a book that has
                // none yet, so the subtitle and progress bar can use it.
                if (!item.isFavorite() && !item.isFolder() && item.readPages <= 0 && pageCount > 0)
                    item.readPages = pageCount;
                item.rightToLeft = mirrored;
                // Favorites show a cover only in list or grid mode with counts on; grid with chips
                // uses the grid cell width, otherwise the list size. In basic mode, or with counts
                // off, only the overlay is refreshed.
                if (item.isFavorite()) {
                    if (viewMode != 0 && showCounts) {
                        switch (viewMode) {
                            case 2:
                                if (showChips) {
                                    showThumbnail(img, thumbnailWidth);
                                    break;
                                }
                                // fall through
                            case 1:
                                showThumbnail(img, thumbnailSizeLarge);
                                break;
                        }
                    } else {
                        updateOverlay();
                    }
                } else {
                    // Books show the thumbnail in list and grid modes. Grid also updates the
                    // progress bar and hides the overlay, which is used only in basic mode.
                    switch (viewMode) {
                        case 0:
                            updateOverlay();
                            break;
                        case 1:
                            showThumbnailDirect(img);
                            break;
                        case 2:
                            showThumbnailDirect(img);
                            updateProgress();
                            overlay.setVisibility(View.GONE);
                            break;
                    }
                }
            } else {
                // No image: favorites load an icon or cover by size. The list size applies only
                // when the URI supports thumbnails and there are pages to count.
                if (item.isFavorite()) {
                    switch (viewMode) {
                        case 2:
                            if (showChips) {
                                setLabel(item.describe(), false);
                                loadThumbnailSized(BrowseFragment.this.getActivity(), thumbnailWidth);
                                break;
                            }
                            // fall through
                        case 1:
                            loadThumbnailSized(BrowseFragment.this.getActivity(), UriUtils.supportsThumbnails(item.getCoverUri()) && item.readPages > 0 ? thumbnailSizeLarge : iconSizeLarge);
                            break;
                    }
                } else {
                    // Books without an image get the generic placeholder bitmap at placeholder
                    // size, after the previous bitmap is recycled.
                    RecyclingBitmapDrawable.recycle(thumbnail);
                    CDisplayApp app = CDisplayApp.getInstance();
                    RecyclingBitmapDrawable bf2 = app.getThumbnailDrawable(BrowseFragment.this.getActivity(), R.drawable.ic_book_placeholder, placeholderWidth, placeholderHeight);
                    this.thumbnail.setImageDrawable(bf2);
                    if (viewMode == 2)
                        setLabel(showTitles ? item.feed.getFileName() : item.describe(), true);
                    if (item.isFolder() && viewMode == 2) {
                        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Folder placeholders are cropped and shifted down by a quarter of the
                        // frame width. Example: width 200 gives scrollY -50.
                        thumbnail.scrollTo(0, -thumbnail.getLayoutParams().width / 4);
                    }
                }
            }
        }

        /**
         * The bar's maximum is readPages, and the progress is pageCount plus one, or full when
         * pageCount is negative. Example: readPages 20 and pageCount 4 show 5 of 20. seriesIndex 1
         * uses the gray drawable, 2 the label drawable, and others hide the bar.
         */
        void updateProgress() {
            switch (item.seriesIndex) {
                case 1:
                    progressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.gray_progress, null));
                    progressBar.setMax(item.readPages);
                    progressBar.setProgress(item.pageCount < 0 ? item.readPages : item.pageCount + 1);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    progressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress_label, null));
                    progressBar.setMax(item.readPages);
                    progressBar.setProgress(item.pageCount < 0 ? item.readPages : item.pageCount + 1);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                default:
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }

        void updateChips() {
            chipGroup.removeAllViews();
            // Folder feeds and favorites get numbered chips for rating, flagsB, flagsA and flagsC,
            // each measured against readPages. flagsA is skipped in the favorites view.
            if ((item.feed instanceof ComicDatabase.FolderFeed) || item.isFavorite()) {
                addCountChip(R.layout.chip_red, item.rating, item.readPages);
                addCountChip(R.layout.chip_green, item.flagsB, item.readPages);
                if (!isFavoritesUri()) {
                    if (item.checked) {
                        updateTypeIcon();
                    }
                    addCountChip(R.layout.chip_orange, item.flagsA, item.readPages);
                }
                addCountChip(R.layout.chip_yellow, item.flagsC, item.readPages);
            } else {
                if (!isDownloadUri() && item.coverUri != null)
                    addChip(R.layout.chip_red);
                switch (item.seriesIndex) {
                    case 0:
                        if (isReadingUri())
                            addChip(R.layout.chip_black);
                        break;
                    case 1:
                        addChip(R.layout.chip_green);
                        break;
                }
                if (!isFavoritesUri() && item.flagsA > 0)
                    addChip(R.layout.chip_orange);
                if (item.seriesIndex == 2) {
                    if (item.pageCount < 0)
                        addChip(R.layout.chip_yellow);
                    else
                        addChip(R.layout.chip_red_yellow);
                }
            }
            // Visibility follows the result, so an entry with no applicable chip leaves no empty
            // row.
            if (chipGroup.getChildCount() > 0) {
                chipGroup.setVisibility(View.VISIBLE);
            } else {
                chipGroup.setVisibility(View.GONE);
            }
        }

        /**
         * Gravity and text color change together and only when the gravity differs. A label reused
         * with the same alignment keeps its color.
         */
        public void setLabel(String label, boolean topAlign) {
            labelView.setText(label);
            FrameLayout.LayoutParams textLp = (FrameLayout.LayoutParams) labelView.getLayoutParams();
            int newGravity = topAlign ? Gravity.TOP : Gravity.CENTER;
            if (textLp.gravity != newGravity) {
                textLp.gravity = newGravity;
                labelView.setTextColor(getResources().getColor(topAlign ? R.color.label_text_color : R.color.label_subtext_color));
                labelView.setLayoutParams(textLp);
            }
            labelView.setVisibility(View.VISIBLE);
        }

        /**
         * The value passed in is ignored; the ring rereads the queue state so pending and
         * cancelled tasks show correctly too.
         */
        @Override
        public void setProgress(int progress) {
            updateDownloadProgress();
        }

        @Override
        public void bindItem(Context context, int position, final ComicDatabase.BookEntry item, boolean hasFocus) {
            // The previous bitmap is recycled before the holder takes its new item, so a reused
            // holder does not keep the old cover alive.
            RecyclingBitmapDrawable.recycle(thumbnail);
            this.item = item;
            this.thumbnail.setTag(null);
            final CardView cv = (CardView) this.itemView;
            // These params are mutated by every branch below and applied together at the end of
            // the method.
            final ViewGroup.MarginLayoutParams clp = (StaggeredGridLayoutManager.LayoutParams) cv.getLayoutParams();
            final ViewGroup.LayoutParams clay = contentContainer.getLayoutParams();
            // Reset on every bind because some branches switch it to a fixed height or
            // WRAP_CONTENT, and a reused holder would otherwise keep the last value.
            clay.height = ViewGroup.LayoutParams.MATCH_PARENT;
            thumbnail.scrollTo(0, 0);
            CDisplayApp app = CDisplayApp.getInstance();
            // Favorites are laid out differently from books: compact rows, list-style cards or,
            // with chips in grid mode, book-like covers.
            if (item.isFavorite()) {
                if (viewMode != 0 && showCounts) {
                    switch (viewMode) {
                        case 2:
                            if (showChips) {
                                setFullSpan(false);
                                cv.setCardElevation(dp2);
                                clp.setMargins(0, dp4, dp4, 0);
                                textContainer.setVisibility(View.GONE);
                                this.thumbnail.clearColorFilter();
                                final float factor = AppSettings.zoomForIndex(gridCoverMode);
                                final int height = (int) ((float) thumbnailWidth * factor);
                                setThumbnailSize(0, 0, height, thumbnailWidth);
                                // With aspect mode 0 the card wraps the thumbnail's computed
                                // height; otherwise it is fixed to the zoomed height.
                                clay.height = gridCoverMode == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height;
                                this.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                this.thumbnail.setAlpha(1f);
                                labelView.setVisibility(View.GONE);
                                updateProgress();
                                updateCountBadge(true);
                                updateTypeIcon();
                                overlay.setVisibility(View.GONE);
                                chipGroup.setVisibility(View.GONE);
                                // Thumbnails are cached under the feed URI string, so a cache hit
                                // is drawn at once with no task.
                                final ImageSource img = app.getCachedThumbnail(item.feed.getUri().toString());
                                if (img != null) {
                                    showThumbnail(img, thumbnailWidth);
                                    break;
                                }
                                if (UriUtils.supportsThumbnails(item.feed.getUri())) {
                                    // When openKeys holds the URI, no task is queued: the icon and
                                    // the describe() label stand in for the cover.
                                    final boolean missing = app.openKeys.contains(item.feed.getUri().toString());
                                    showDefaultThumbnail(context, missing, thumbnailWidth);
                                    if (missing) {
                                        setLabel(item.describe(), false);
                                        break;
                                    }
                                    // The decode runs in the background and reports to
                                    // onThumbnailReady on this holder.
                                    CDisplayApp.getTaskHost().queueBitmapTask(app.getCacheDir().getPath(), item, this, placeholderWidth, placeholderHeight);
                                    break;
                                }
                                showDefaultThumbnail(context, true, thumbnailWidth);
                                break;
                            }
                            // fall through
                        case 1: {
                            // Grid mode without chips also lands here through the fall-through.
                            // That card takes the full row only when chips are off.
                            setFullSpan(!showChips);
                            setCardGravity(true);
                            this.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            this.thumbnail.clearColorFilter();
                            clp.setMargins(0, dp4, dp4, 0);
                            cv.setCardElevation(dp2);
                            titleView.setTypeface(null, Typeface.BOLD);
                            updateSubtitle();
                            updateChips();
                            overlay.setVisibility(View.GONE);
                            textContainer.setPadding(dp4, 0, 0, 0);
                            progressBar.setVisibility(View.GONE);
                            typeIcon.setVisibility(View.GONE);
                            titleView.setText(item.feed.getName());
                            titleView.setTextSize(16);
                            textContainer.setVisibility(View.VISIBLE);
                            detailView.setVisibility(View.GONE);
                            labelView.setVisibility(View.GONE);
                            updateCountBadge(false);
                            final ImageSource img = app.getCachedThumbnail(item.feed.getUri().toString());
                            if (img != null) {
                                showThumbnail(img, thumbnailSizeLarge);
                            } else if (UriUtils.supportsThumbnails(item.feed.getUri())) {
                                final boolean missing = app.openKeys.contains(item.feed.getUri().toString());
                                // A favorite with no counted pages shows the large icon rather
                                // than a cover-sized frame.
                                showDefaultThumbnail(context, missing, item.readPages <= 0 ? iconSizeLarge : thumbnailSizeLarge);
                                if (!missing)
                                    CDisplayApp.getTaskHost().queueBitmapTask(app.getCacheDir().getPath(), item, this, placeholderWidth, placeholderHeight);
                            } else {
                                showDefaultThumbnail(context, true, iconSizeLarge);
                            }
                            break;
                        }
                    }
                } else {
                    // Basic mode, or counts turned off: a flat, full-width row with a small icon
                    // and just the name.
                    setFullSpan(true);
                    setCardGravity(true);
                    showDefaultThumbnail(context, true, iconSizeSmall);
                    this.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    this.thumbnail.setBackgroundColor(Color.TRANSPARENT);
                    setThumbnailSize(dp10Left, dp10Right, iconSizeSmall, iconSizeSmall);
                    clp.setMargins(0, 0, dp4, 0);
                    subtitleView.setVisibility(View.GONE);
                    chipGroup.setVisibility(View.GONE);
                    cv.setCardElevation(0);
                    titleView.setTypeface(null, Typeface.NORMAL);
                    updateOverlay();
                    textContainer.setPadding(0, dp4 * 2, 0, dp4 * 2);
                    progressBar.setVisibility(View.GONE);
                    typeIcon.setVisibility(View.GONE);
                    titleView.setText(item.feed.getName());
                    titleView.setTextSize(16);
                    textContainer.setVisibility(View.VISIBLE);
                    detailView.setVisibility(View.GONE);
                    labelView.setVisibility(View.GONE);
                    updateCountBadge(false);
                }
                // Favorites carry no download, so the ring is hidden whatever the queue holds.
                downloadProgress.setVisibility(View.GONE);
            } else {
                // Books occupy a single span in every mode.
                setFullSpan(false);
                switch (viewMode) {
                    case 0:
                        showIconPlaceholder();
                        updateOverlay();
                        textContainer.setVisibility(View.VISIBLE);
                        setCardGravity(true);
                        titleView.setText(showTitles ? item.feed.getFileName() : item.describe());
                        titleView.setTypeface(null, Typeface.NORMAL);
                        titleView.setTextSize(16);
                        subtitleView.setVisibility(View.GONE);
                        chipGroup.setVisibility(View.GONE);
                        detailView.setVisibility(View.GONE);
                        labelView.setVisibility(View.GONE);
                        // The start margin is reduced by the narrow badge padding so the icon
                        // lines up with the badge it may carry.
                        setThumbnailSize(dp10Left - badgePaddingNarrow, dp10Right, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        cv.setCardElevation(dp1);
                        textContainer.setPadding(0, dp4 * 2, 0, dp4 * 2);
                        clp.setMargins(0, 1, dp4, 0);
                        progressBar.setVisibility(View.GONE);
                        typeIcon.setVisibility(View.GONE);
                        updateCountBadge(true);
                        break;
                    case 2: {
                        cv.setCardElevation(dp2);
                        clp.setMargins(0, dp4, dp4, 0);
                        textContainer.setVisibility(View.GONE);
                        this.thumbnail.clearColorFilter();
                        // Folders use the series aspect setting applied to the grid width. Books
                        // use the measured thumbnail height, or WRAP_CONTENT when the book aspect
                        // setting is 0.
                        if (item.isFolder()) {
                            final float factor = AppSettings.zoomForIndex(gridCoverMode);
                            final int height = (int) ((float) thumbnailWidth * factor);
                            setThumbnailSize(0, 0, height, thumbnailWidth);
                            clay.height = gridCoverMode == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height;
                        } else {
                            setThumbnailSize(0, 0, thumbnailHeight, thumbnailWidth);
                            clay.height = listThumbMode == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : thumbnailHeight;
                        }
                        this.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        this.thumbnail.setAlpha(1f);
                        labelView.setVisibility(View.GONE);
                        final ImageSource img = app.getCachedThumbnail(item.feed.getUri().toString());
                        if (img != null)
                            showThumbnailDirect(img);
                        else
                            CDisplayApp.getTaskHost().queueBitmapTask(app.getCacheDir().getPath(), item, this, placeholderWidth, placeholderHeight);
                        updateProgress();
                        updateCountBadge(true);
                        updateTypeIcon();
                        overlay.setVisibility(View.GONE);
                        chipGroup.setVisibility(View.GONE);
                        break;
                    }
                    case 1: {
                        cv.setCardElevation(dp2);
                        // The gap between cover and text sits on the side facing the cover,
                        // mirrored for right-to-left layouts.
                        if (CDisplayApp.isRtlLayout())
                            textContainer.setPadding(0, 0, dp4, 0);
                        else
                            textContainer.setPadding(dp4, 0, 0, 0);
                        clp.setMargins(0, dp4, dp4, 0);
                        textContainer.setVisibility(View.VISIBLE);
                        setCardGravity(true);
                        titleView.setText(showTitles ? item.feed.getFileName() : item.describe());
                        titleView.setTypeface(null, Typeface.BOLD);
                        titleView.setTextSize(16);
                        labelView.setVisibility(View.GONE);
                        updateSubtitle();
                        updateChips();
                        // Series and folder URIs get no detail line. Other entries show their
                        // parent location when original file names are on in an app view, and
                        // their file name or normalized app URI when file names are off.
                        if (!MediaUtils.isSeriesOrFolderUri(item.feed.getUri())) {
                            if (showTitles) {
                                if (isTitleMode()) {
                                    String parentUri;
                                    // SMB locations use the decoded parent URI, ellipsized with
                                    // TextEllipsis.ellipsize(text, 100, 2).
                                    if (UriUtils.isSmbScheme(item.feed.getUri())) {
                                        parentUri = MediaUtils.getParentUri(item.feed.getUri());
                                        parentUri = Uri.decode(parentUri);
                                        parentUri = TextEllipsis.ellipsize(parentUri, 100, 2);
                                    } else {
                                        parentUri = item.feed.getDirectoryPath();
                                        if (parentUri != null) {
                                            // Cuts the path at the last occurrence of the file
                                            // name. Example: "/sdcard/Comics/a.cbz" with name
                                            // "a.cbz" leaves "/sdcard/Comics/".
                                            parentUri = parentUri.substring(0, parentUri.lastIndexOf(item.feed.getFileName()));
                                            parentUri = TextEllipsis.ellipsize(parentUri, 100, 2);
                                        } else {
                                            parentUri = "";
                                        }
                                    }
                                    detailView.setText(parentUri);
                                    detailView.setVisibility(View.VISIBLE);
                                } else {
                                    detailView.setVisibility(View.GONE);
                                }
                            } else {
                                String text;
                                if (isTitleMode()) {
                                    text = MediaUtils.normalizeAppUri(item.feed.getUri());
                                    text = TextEllipsis.ellipsize(text, 100, 2);
                                } else {
                                    text = item.feed.getFileName();
                                }
                                detailView.setText(text);
                                detailView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            detailView.setVisibility(View.GONE);
                        }
                        this.thumbnail.clearColorFilter();
                        if (item.isFolder()) {
                            final float factor = AppSettings.zoomForIndex(gridCoverMode);
                            final int height = (int) ((float) thumbnailSizeLarge * factor);
                            setThumbnailSize(0, 0, height, thumbnailSizeLarge);
                            clay.height = gridCoverMode == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height;
                        } else {
                            final float factor = AppSettings.zoomForIndex(listThumbMode);
                            final int height = (int) ((float) thumbnailSizeLarge * factor);
                            setThumbnailSize(0, 0, height, thumbnailSizeLarge);
                            // listThumbMode > 0 here is the same test as the grid branch's
                            // comparison with 0 for non-negative modes, but written the other way
                            // round.
                            clay.height = listThumbMode > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                        this.thumbnail.setAlpha(1f);
                        final ImageSource img = app.getCachedThumbnail(item.feed.getUri().toString());
                        this.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        if (img != null)
                            showThumbnailDirect(img);
                        else
                            CDisplayApp.getTaskHost().queueBitmapTask(app.getCacheDir().getPath(), item, this, placeholderWidth, placeholderHeight);
                        progressBar.setVisibility(View.GONE);
                        overlay.setVisibility(View.GONE);
                        updateCountBadge(false);
                        break;
                    }
                }
                // Books refresh the download ring on every bind so a reused holder shows this
                // item's task, not the last one's.
                updateDownloadProgress();
            }
            this.contentContainer.setLayoutParams(clay);
            cv.setLayoutParams(clp);
            SelectionState selection = CDisplayApp.getSelectionState();
            // setSelected(true) sets the checked state from selection membership. A focused cell
            // that is not selected therefore ends up unchecked.
            setSelected(hasFocus || selection.containsEntry(this.item));
            // Listeners are reattached on every bind because the holder is their target and it may
            // have been recycled.
            this.itemView.setOnClickListener(this);
            this.itemView.setOnLongClickListener(this);
            this.itemView.setOnTouchListener(this);
        }

        @Override
        public void hideProgress() {
            downloadProgress.setVisibility(View.GONE);
        }

        /**
         * A queued task shows an empty ring. A running one shows its progress. A negative progress
         * from the queue hides the ring.
         */
        public void updateDownloadProgress() {
            MediaTaskQueue queue = CDisplayApp.getMediaTaskQueue();
            CircularProgressBar pb = downloadProgress;
            final long id = item.dbId;
            if (queue.isPending(id)) {
                pb.setProgress(0);
                pb.setVisibility(View.VISIBLE);
            } else {
                int progress = queue.getProgressFor(id);
                if (progress >= 0) {
                    pb.setProgress(progress);
                    pb.setVisibility(View.VISIBLE);
                } else {
                    pb.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Folder feeds show their flagA count and a size when positive. Favorites show readPages
         * and item.modified formatted as a size, and hide the line when readPages is 0.
         */
        void updateSubtitle() {
            if (item.feed instanceof ComicDatabase.FolderFeed) {
                final ComicDatabase.FolderFeed ff = (ComicDatabase.FolderFeed) item.feed;
                String sizeStr = "";
                if (item.feed.getSize() > 0) {
                    sizeStr = Formatter.formatFileSize(BrowseFragment.this.getContext(), item.feed.getSize());
                }
                subtitleView.setText(String.format(getResources().getQuantityString(R.plurals.subtitle_folder, ff.flagA),
                        ff.flagA, sizeStr));
            } else if (item.isFavorite()) {
                if (item.readPages > 0) {
                    String sizeStr = "";
                    if (item.modified > 0) {
                        sizeStr = Formatter.formatFileSize(getContext(), item.modified);
                    }
                    subtitleView.setText(String.format(getResources().getQuantityString(R.plurals.subtitle_folder, item.readPages),
                            item.readPages, sizeStr));
                } else {
                    subtitleView.setVisibility(View.GONE);
                    return;
                }
            } else {
                // Books always show a size, built as a leading space plus the formatted size plus
                // a period, whether or not pages are known.
                String sizeStr = " " + Formatter.formatFileSize(getContext(), item.feed.getSize()) + ".";
                if (item.readPages > 0) {
                    // A negative pageCount uses the remaining-pages plural. pageCount + 1 equal to
                    // readPages uses the finished-pages plural. Anything else shows position and
                    // total. Example: pageCount 4 and readPages 20 give 5 of 20.
                    if (item.pageCount < 0) {
                        subtitleView.setText(String.format(getResources().getQuantityString(R.plurals.subtitle_remain, item.readPages),
                                item.readPages, sizeStr));
                    } else if ((item.pageCount + 1) == item.readPages) {
                        subtitleView.setText(String.format(getResources().getQuantityString(R.plurals.subtitle_pages, item.readPages),
                                item.readPages, sizeStr));
                    } else
                        subtitleView.setText(String.format(getResources().getQuantityString(R.plurals.subtitle_position, item.pageCount + 1), item.pageCount + 1, item.readPages, sizeStr));
                } else {
                    subtitleView.setText(sizeStr);
                }
            }
            subtitleView.setVisibility(View.VISIBLE);
        }

        @Override
        public void clearThumbnail() {
            RecyclingBitmapDrawable.recycle(thumbnail);
        }

        Chip addChip(int layoutId) {
            // Inflated with the group as parent but not attached, so the group's layout params
            // apply before addView.
            Chip chip = (Chip) getLayoutInflater().inflate(layoutId, chipGroup, false);
            chipGroup.addView(chip);
            return chip;
        }

        @Override
        public ComicDatabase.LibraryItem getItem() {
            return item;
        }

        /**
         * Passing true does not force a check; the card shows true membership in the shared
         * selection. Passing false always clears it.
         */
        @Override
        public void setSelected(boolean selected) {
            if (selected) {
                SelectionState selection = CDisplayApp.getSelectionState();
                card.setChecked(selection.containsEntry(item));
            } else {
                card.setChecked(false);
            }
        }

        /**
         * With a selection in progress a tap toggles this entry's membership and asks the host to
         * close; otherwise it opens the entry.
         */
        @Override
        public void onClick(View v) {
            if (navigationListener != null) {
                SelectionState selection = CDisplayApp.getSelectionState();
                if (selection.isNotEmpty()) {
                    // selection started
                    if (selection.containsEntry(item)) {
                        selection.removeEntry(item);
                        setSelected(false);
                    } else {
                        selection.addEntry(item);
                        setSelected(true);
                    }
                    navigationListener.onClose();
                } else {
                    openItem(item);
                }
            }
        }

        /**
         * A long press replaces any existing selection with just this entry. The ItemCleanupTask
         * is posted so it runs after the current touch handling.
         */
        @Override
        public boolean onLongClick(View v) {
            if (navigationListener != null) {
                SelectionState selection = CDisplayApp.getSelectionState();
                if (selection.isNotEmpty()) {
                    selection.release();
                    selection.clearEntries();
                }
                item.skipEquals = true;
                selection.addEntry(item);
                recyclerView.post(new ItemCleanupTask(this));
                navigationListener.onClose();
                return true;
            }
            return false;
        }

        /**
         * Press feedback follows selection membership. ACTION_UP clears the card only when nothing
         * is selected. Returning false keeps click and long-click delivery working.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    SelectionState selection = CDisplayApp.getSelectionState();
                    if (!selection.containsEntry(item)) {
                        setSelected(true);
                    }
                }
                break;
                case MotionEvent.ACTION_UP: {
                    SelectionState selection = CDisplayApp.getSelectionState();
                    if (!selection.isNotEmpty()) {
                        setSelected(false);
                    }
                }
                break;
                case MotionEvent.ACTION_CANCEL: {
                    SelectionState selection = CDisplayApp.getSelectionState();
                    if (!selection.containsEntry(item)) {
                        setSelected(false);
                    }
                }
                break;
            }
            return false;
        }

        @Override
        public String toString() {
            return super.toString() + " '" + titleView.getText() + "'";
        }

        /**
         * A count of 0 or less adds nothing. A count below the total shows its number, and a count
         * equal to or above the total shows an empty chip. Example: 3 of 10 shows "3", and 10 of
         * 10 shows no number.
         */
        void addCountChip(int layoutId, int count, int total) {
            if (count > 0) {
                TextView chip = (Chip) getLayoutInflater().inflate(layoutId, chipGroup, false);
                if (count < total) {
                    chip.setText(Integer.toString(count));
                }
                chipGroup.addView(chip);
            }
        }
    }

    public class PlaceholderHolder extends ItemHolder {
        public PlaceholderHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setProgress(int progress) {
        }

        @Override
        public void bindItem(Context context, int position, ComicDatabase.BookEntry item, boolean hasFocus) {
            // A separator spans the full row only when the book and series aspect modes differ, so
            // differently shaped cells start on a new row.
            final boolean spanSeparately = gridCoverMode != listThumbMode;
            setFullSpan(spanSeparately);
        }

        @Override
        public void hideProgress() {
        }

        @Override
        public void clearThumbnail() {
        }

        @Override
        public void setSelected(boolean selected) {
        }
    }

    /**
     * The shown bitmap drawable is either the view's drawable itself or the second layer of a
     * TransitionDrawable. Other drawables yield null, which loadThumbnailSized treats as "no
     * thumbnail shown".
     */
    private static RecyclingBitmapDrawable findDrawable(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            if (drawable instanceof RecyclingBitmapDrawable)
                return (RecyclingBitmapDrawable) drawable;
            if (drawable instanceof TransitionDrawable) {
                Drawable layer = ((TransitionDrawable) drawable).getDrawable(1);
                if (layer instanceof RecyclingBitmapDrawable)
                    return (RecyclingBitmapDrawable) layer;
            }
        }
        return null;
    }

    // EVENT API -----------------------------------------------

    @Override
    public void onCompleted(long id, Uri coverUri) {
        // The first item with a matching database id takes the new cover URI and is rebound; any
        // later duplicate keeps the old one.
        for (int i = 0; i < adapter.selectionTracker.size(); i++) {
            final ComicDatabase.BookEntry item = (ComicDatabase.BookEntry) adapter.selectionTracker.getItem(i);
            if (item.dbId == id) {
                UriUtils.isExpired(id, item.getCoverUri());
                item.coverUri = coverUri;
                adapter.notifyItemChanged(i);
                break;
            }
        }
        // In the download view a finished download changes membership, so the whole folder is
        // reloaded.
        if (isDownloadUri())
            loadFolder();
    }

    @Override
    public void onProgress(long id, int progress) {
        // Only attached cells are updated. Cells off screen read the queue when next bound.
        final ItemHolder holder = findItemHolder(id);
        if (holder != null)
            holder.setProgress(progress);
    }

    @Override
    public void onCancelled(long id) {
        final ItemHolder holder = findItemHolder(id);
        if (holder != null)
            holder.hideProgress();
    }

    @Override
    public void onEntriesLoaded(List children, boolean ok) {
        // Results for a detached fragment are dropped, and loading stays true until a later result
        // arrives.
        if (!isAdded())
            return;
        loading = false;
        refreshLayout.setRefreshing(false);
        boolean showFullscreen;
        if (children != null && !children.isEmpty()) {
            emptyImage.setVisibility(View.GONE);
            showFullscreen = false;
        } else {
            // The empty-state icon is raised by a dimension resource; only the query view resets
            // it to 0.
            emptyImage.setTranslationY(-getResources().getDimension(R.dimen.folder_empty_trans_y));
            String scheme = currentUri.getScheme();
            int resId = 0;
            showFullscreen = false;
            // App URIs pick an icon by host. A media URI that failed to load uses the media icon
            // and asks for fullscreen toolbar handling. Other schemes get
            // UriUtils.getIconResForScheme. A resId of 0 hides the image.
            if (scheme != null) {
                String host = currentUri.getHost();
                if (host != null) {
                    if ("app".equals(scheme)) {
                        switch (host) {
                            default:
                                break;
                            case "favorites":
                                resId = R.drawable.ic_cloud_favorite_vector;
                                break;
                            case "read":
                                resId = R.drawable.ic_book_read_vector;
                                break;
                            case "unread":
                                resId = R.drawable.ic_book_unread_vector;
                                break;
                            case "reading":
                                resId = R.drawable.ic_reader_on_vector;
                                break;
                            case "folder":
                                resId = R.drawable.ic_folder_vector;
                                break;
                            case "series":
                                resId = R.drawable.ic_grid_vector;
                                break;
                            case "query":
                                resId = R.drawable.ic_magnify_vector;
                                emptyImage.setTranslationY(0f);
                                break;
                            case "download":
                                resId = R.drawable.ic_cloud_download_vector;
                                break;
                        }
                    } else if (!ok && "media".equals(scheme)) {
                        // A media folder that could not be listed refused access: it shows the
                        // media icon, and the toolbar offers the folder-access action below.
                        resId = R.drawable.ic_media_vector;
                        showFullscreen = true;
                    } else
                        resId = UriUtils.getIconResForScheme(scheme);
                }
            }
            if (resId > 0) {
                emptyImage.setImageResource(resId);
                emptyImage.setVisibility(View.VISIBLE);
            } else {
                emptyImage.setVisibility(View.GONE);
            }
            navigationListener.setFullscreen(true);
        }
        // A null result keeps the current list. The list is also kept when isComputingLayout()
        // reports true.
        if (children != null && !recyclerView.isComputingLayout()) {
            adapter.selectionTracker.updateList(children, false);
            // The saved scroll position is applied once, after the first list that arrives, and
            // then cleared.
            if (restoreScrollPosition >= 0) {
                recyclerView.scrollToPosition(restoreScrollPosition);
                restoreScrollPosition = -1;
            }
        }
        // A failed load tells the toolbar to change state. The third argument carries the
        // refused-access case from the media branch.
        if (!ok && navigationListener != null) {
            navigationListener.setToolbarState(true, true, showFullscreen);
        }
    }

    /**
     * Entries whose feed is an EmptyFileSource are skipped. Every row is then rebound so the
     * checked state shows, and nothing happens on an empty list.
     */
    public void addAllToSelection() {
        final SelectionState selection = CDisplayApp.getSelectionState();

        if (selection != null && navigationListener != null) {
            final List list = adapter.selectionTracker.getItems();

            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    final ComicDatabase.BookEntry item = (ComicDatabase.BookEntry) list.get(i);
                    if (!(item.feed instanceof EmptyFileSource))
                        selection.addEntry(item);
                }

                adapter.notifyItemRangeChanged(0, list.size());

                navigationListener.onClose();
            }
        }
    }

    /**
     * Same as loadFolder but runs a BrowserLoadTask instead of an OpenTask, and does so under the
     * same permission check.
     */
    public void startScan() {
        loading = true;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            final boolean hidden = AppSettings.isHiddenFolders(activity);
            UriUtils.runWithPermission(activity, currentUri, false, new BrowserLoadTask(BrowseFragment.this, hidden, activity), null);
        }
    }

    /**
     * The mode is persisted per URI before reloading, so it is used again the next time this
     * location opens.
     */
    public void changeSortMode(int sortMode) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            this.sortMode = sortMode;
            AppSettings.setSortMode(activity, sortMode, currentUri);
            loadFolder();
        }
    }

    /**
     * Mode 3 reloads. Mode 2 drops the selected entries from a copy, so the tracker's own list
     * stays intact for diffing. Mode 1 flags the selected entries. Other modes pass the list
     * through unchanged.
     */
    public void applySelectionAction(final int mode) {
        if (mode == 3) {
            loadFolder();
        } else {
            SelectionState selection = CDisplayApp.getSelectionState();
            List children = adapter.selectionTracker.getItems();
            if (mode == 2) {
                children = new ArrayList<>(children);
            }
            int i = 0;
            while (i < children.size()) {
                if (selection.containsEntry((ComicDatabase.BookEntry) children.get(i))) {
                    if (mode == 2) {
                        children.remove(i);
                        // i is not advanced after a removal because the next entry has shifted
                        // into slot i.
                        continue;
                    } else if (mode == 1) {
                        ((ComicDatabase.BookEntry) children.get(i)).skipEquals = true;
                    }
                }
                i++;
            }
            if (!recyclerView.isComputingLayout()) {
                adapter.selectionTracker.updateList(children, false);
            }
        }
    }

    @Override
    public void release() {
        // Bitmaps of attached cells are recycled before pausing. Holders in the recycled pool are
        // not visited here.
        ViewGroup parent = this.recyclerView;
        if (parent != null) {
            for (int i = 0, n = parent.getChildCount(); i < n; i++) {
                View child = this.recyclerView.getChildAt(i);
                if (child == null)
                    continue;
                ImageView iv = child.findViewById(R.id.cell_thumbnail);
                if (iv != null) {
                    RecyclingBitmapDrawable.recycle(iv);
                }
            }
        }
        pause();
    }

    @Override
    public void pause() {
        ItemAdapter adapter = this.adapter;
        if (adapter != null) {
            // Each item in the list is flagged, including ones off screen.
            for (final Object entry : adapter.selectionTracker.getItems()) {
                ((ComicDatabase.BookEntry) entry).skipEquals = true;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration depends on the application object existing. The host must implement
        // BrowserCallbacks, or the cast throws ClassCastException.
        if (CDisplayApp.getInstance() != null) {
            navigationListener = (BrowserCallbacks) context;
            CDisplayApp.getMediaTaskQueue().addListener(BrowseFragment.this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the location and title, then the per-URI sort mode, before any view exists. The dp
        // sizes are converted once here.
        if (getArguments() != null) {
            currentUri = Uri.parse(getArguments().getString("browse-path"));
            title = getArguments().getString("browse-title");
            FragmentActivity activity = getActivity();
            if (activity != null)
                sortMode = AppSettings.getSortMode(activity, currentUri);
        }
        final Context context = getContext();
        if (context != null) {
            badgePaddingWide = (int) MediaUtils.dpToPx(context, 1f);
            badgePaddingMedium = (int) MediaUtils.dpToPx(context, 2f);
            badgePaddingNarrow = (int) MediaUtils.dpToPx(context, 5f);
            iconSizeSmall = (int) MediaUtils.dpToPx(context, 24f);
            iconSizeLarge = (int) MediaUtils.dpToPx(context, 36f);
            thumbnailSizeLarge = (int) MediaUtils.dpToPx(context, 100f);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuHelper.initMenu(menu);
        // Shortcut entries are added in this order, and the index argument becomes each item's id,
        // which onMenuItemClick switches on.
        addMenuEntry(menu, R.string.menu_download, R.drawable.ic_cloud_download_vector, R.drawable.ic_cloud_download_active_vector, 7);
        addMenuEntry(menu, R.string.menu_favorites, R.drawable.ic_cloud_favorite_vector, R.drawable.ic_cloud_favorite_active_vector, 0);
        addMenuEntry(menu, R.string.menu_unread, R.drawable.ic_book_unread_vector, R.drawable.ic_book_unread_active_vector, 5);
        addMenuEntry(menu, R.string.menu_history, R.drawable.ic_book_read_vector, R.drawable.ic_book_read_active_vector, 4);
        addMenuEntry(menu, R.string.menu_folders, R.drawable.ic_folder_vector, R.drawable.ic_folder_active_vector, 2);
        addMenuEntry(menu, R.string.menu_series, R.drawable.ic_grid_vector, R.drawable.ic_grid_active_vector, 1);
        addMenuEntry(menu, R.string.menu_reading, R.drawable.ic_reader_on_vector, R.drawable.ic_reader_active_vector, 3);
        addMenuEntry(menu, R.string.menu_settings, R.drawable.ic_gear_vector, R.drawable.ic_gear_vector, 6);
        viewModeItem = menu.add(R.string.menu_view_mode);
        viewModeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The view-mode icon reflects viewMode as known at menu creation; setViewMode updates it
        // later.
        switch (viewMode) {
            case 1:
                viewModeItem.setIcon(R.drawable.ic_comic_view_list);
                break;
            case 2:
                viewModeItem.setIcon(R.drawable.ic_comic_view_grid);
                break;
            case 0:
                viewModeItem.setIcon(R.drawable.ic_comic_view_basic);
                break;
        }
        viewModeItem.setOnMenuItemClickListener(new MenuClickListener(this));
    }

    /**
     * Adds a shortcut menu entry; the index is both the menu item id and the settings key of its visibility.
     */
    private void addMenuEntry(Menu menu, int titleRes, int iconRes, int activeIconRes, int index) {
        BrowserActivity activity = (BrowserActivity) getActivity();
        if (activity != null) {
            boolean active;
            switch (index) {
                case 0:
                    active = MediaUtils.isFavoritesUri(currentUri);
                    break;
                case 1:
                    active = MediaUtils.isSeriesUri(currentUri);
                    break;
                case 2:
                    active = MediaUtils.isFolderUri(currentUri);
                    break;
                case 3:
                    active = MediaUtils.isReadingUri(currentUri);
                    break;
                case 4:
                    active = MediaUtils.isReadUri(currentUri);
                    break;
                case 5:
                    active = MediaUtils.isUnreadUri(currentUri);
                    break;
                case 6:
                    active = MediaUtils.isSettingsUri(currentUri);
                    break;
                case 7:
                    active = MediaUtils.isDownloadUri(currentUri);
                    break;
                default:
                    active = false;
                    break;
            }
            // Nav option 1 puts the shortcut in the toolbar with the active icon when it matches
            // currentUri. Option 2 puts it in the overflow with the plain icon. Any other value
            // adds nothing.
            int mode = AppSettings.getNavOption(activity, index);
            if (mode == 1) {
                menu.add(0, index, 0, titleRes).setIcon(active ? activeIconRes : iconRes).setOnMenuItemClickListener(this).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else if (mode == 2) {
                menu.add(0, index, 0, titleRes).setIcon(iconRes).setOnMenuItemClickListener(this).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    public void openFolderPicker() {
        // File URIs and other URIs use different request codes, so onActivityResult can handle
        // each kind of grant separately.
        if (UriUtils.isFileUri(currentUri)) {
            UriUtils.requestFileAccess(this, getCurrentUri(), 12874);
        } else
            UriUtils.requestFileAccess(this, getCurrentUri(), 62954);
    }

    public void setFavoritesOnly(boolean favoritesOnly) {
        // The flag is stored with setSortUsingArticle, which loadEntries passes to queuePageList,
        // and the list is reloaded to apply it.
        AppSettings.setSortUsingArticle(getContext(), favoritesOnly);
        loadFolder();
    }

    public void openItem(ComicDatabase.BookEntry item) {
        if (navigationListener != null) {
            Uri uri = item.feed.getUri();
            // Non-favorite entries whose URI needs tree access get a snackbar offering to grant it
            // instead of opening. With no view attached nothing is shown.
            if (getActivity() != null && !item.isFavorite() && SafFile.requiresTreeAccess(getActivity(), uri)) {
                View view = getView();
                if (view != null) {
                    Snackbar.make(view, R.string.message_missing_folder_permission, Snackbar.LENGTH_LONG).
                            setAction(R.string.action_open, new UriClickListener(this, uri))
                            .show();
                }
            } else
                navigationListener.onItemOpened(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View rootView;
        // UriUtils.setup runs before inflation whenever a container is supplied.
        if (container != null) {
            final Context context = container.getContext();
            UriUtils.setup(context);
        }
        rootView = inflater.inflate(R.layout.fragment_list, container, false);

        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            String title = this.title;
            if (title == null)
                title = UriUtils.getTitle(activity, currentUri);
            activity.setBottomText(title);
        }

        emptyImage = rootView.findViewById(R.id.fragment_emptyImage);

        recyclerView = rootView.findViewById(R.id.fragment_recyclerView);
        // ClearTask is installed as the size-change callback on this RecyclerView.
        recyclerView.setOnSizeChanged(new ClearTask(this));

        refreshLayout = rootView.findViewById(R.id.fragment_refreshLayout);

        refreshLayout.setOnRefreshListener(new RefreshListener(this));
        // The spinner's start is pushed down by three times its start offset, and the pull
        // distance is shortened by the same amount. Example: start 10 gives fromTop 30, so the
        // spinner starts at 40 and triggers at the end offset minus 30.
        final int fromTop = refreshLayout.getProgressViewStartOffset() * 3;
        refreshLayout.setProgressViewOffset(false, refreshLayout.getProgressViewStartOffset() + fromTop, refreshLayout.getProgressViewEndOffset());
        refreshLayout.setDistanceToTriggerSync(refreshLayout.getProgressViewEndOffset() - fromTop);

        if (adapter == null)
            adapter = new ItemAdapter();
        // Focusable for D-pad use but not in touch mode, so touching the list does not give it
        // focus.
        recyclerView.setFocusable(true);
        recyclerView.setFocusableInTouchMode(false);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnFocusChangeListener(adapter);
        recyclerView.setOnKeyListener(adapter);
        recyclerView.setOnTouchListener(adapter);

        // The span count is applied from the viewMode currently stored. applySettings later
        // corrects it once the layout has been measured.
        int spanCount = 1;
        if (viewMode == 1)
            spanCount = listSpanCount;
        else if (viewMode == 2)
            spanCount = gridSpanCount;
        final StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        if (manager != null) {
            if (manager.getSpanCount() != spanCount)
                manager.setSpanCount(spanCount);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("RESORE_POS"))
            restoreScrollPosition = savedInstanceState.getInt("RESORE_POS");

        // When focus is still in the toolbar, it moves into the list so D-pad navigation starts
        // here.
        if (activity != null) {
            View focusedView = activity.getCurrentFocus();
            if (focusedView != null) {
                if (focusedView.getParent() instanceof Toolbar)
                    recyclerView.requestFocus();
            }
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        // Cleared before unsubscribing, so queue callbacks arriving in between find no listener to
        // call.
        navigationListener = null;
        if (CDisplayApp.getInstance() != null) {
            CDisplayApp.getMediaTaskQueue().removeListener(BrowseFragment.this);
        }
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 12874:
                // For the file request, the toolbar is reset only if the location is now writable.
                if (UriUtils.isWritable(new File(currentUri.getPath()))) {
                    BrowserActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.setToolbarState(false, false, false);
                    }
                }
                break;
            case 62954:
                // A cancelled or empty result changes nothing. Only the external storage documents
                // provider is accepted, and its grant is persisted for both read and write before
                // being passed to the app.
                if (resultCode != Activity.RESULT_CANCELED && data != null) {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.setToolbarState(false, false, false);
                    }
                    Uri pickedUri = data.getData();
                    if (pickedUri != null && "com.android.externalstorage.documents".equals(pickedUri.getAuthority())) {
                        if (activity != null) {
                            activity.getContentResolver().takePersistableUriPermission(pickedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            CDisplayApp.getInstance().sendUri(pickedUri);
                        }
                    } else
                        CDisplayApp.postMessage("Please use external storage provider only");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void loadFolder() {
        // Marked as loading even when there is no activity; in that case no task starts and the
        // flag stays set.
        loading = true;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            final boolean hiddenFolders = AppSettings.isHiddenFolders(activity);
            UriUtils.runWithPermission(activity, currentUri, false, new OpenTask(BrowseFragment.this, hiddenFolders, activity), null);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (navigationListener != null) {
            // The ids are the index values given to addMenuEntry. Returning false lets the
            // framework continue its own menu handling.
            switch (item.getItemId()) {
                default:
                    break;
                case 0:
                    navigationListener.onLinkOpened(MediaUtils.FAVORITES_URI, null);
                    break;
                case 3:
                    navigationListener.onLinkOpened(MediaUtils.READING_URI, null);
                    break;
                case 2:
                    navigationListener.onLinkOpened(MediaUtils.FOLDER_URI, null);
                    break;
                case 1:
                    navigationListener.onLinkOpened(MediaUtils.SERIES_URI, null);
                    break;
                case 5:
                    navigationListener.onLinkOpened(MediaUtils.UNREAD_URI, null);
                    break;
                case 7:
                    navigationListener.onLinkOpened(MediaUtils.DOWNLOAD_URI, null);
                    break;
                case 4:
                    navigationListener.onLinkOpened(MediaUtils.READ_URI, null);
                    break;
                case 6:
                    navigationListener.onLinkOpened(MediaUtils.SETTINGS_URI, null);
                    break;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        // Posted so ResumeRunnable runs after the view's pending messages, such as the first
        // layout.
        this.recyclerView.post(new ResumeRunnable(this));
        super.onResume();
    }

    /**
     * Stores the first value of manager.findFirstVisibleItemPositions(null) only when it is 0 or more.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        final StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        if (manager != null) {
            int[] indices = manager.findFirstVisibleItemPositions(null);
            if (indices != null && indices.length > 0) {
                int index = indices[0];
                if (index >= 0)
                    savedInstanceState.putInt("RESORE_POS", index);
            }
        }
    }

    private boolean showSortDialog(final MenuItem item) {
        SortSheetFragment dd = new SortSheetFragment();
        dd.setTargetFragment(BrowseFragment.this, 0);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                // show throws IllegalStateException after state is saved; the exception is caught
                // and the sheet is simply not shown.
                dd.show(activity.getSupportFragmentManager(), "");
            } catch (IllegalStateException e) {
                // state already saved, the dialog is not shown
            }
        }
        return false;
    }

    /**
     * Only attached children are searched, so a matching item off screen gives null. Placeholder
     * rows are skipped.
     */
    private ItemHolder findItemHolder(long id) {
        final int count = recyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = recyclerView.getChildAt(i);
            if (child == null)
                continue;
            final BrowseFragment.ItemHolder ih = (BrowseFragment.ItemHolder) recyclerView.getChildViewHolder(child);
            if (ih instanceof BrowseFragment.FileHolder) {
                final ComicDatabase.BookEntry item = ((BrowseFragment.FileHolder) ih).item;
                if (item.dbId == id)
                    return ih;
            }
        }
        return null;
    }

    private void measureAndLoadGrid() {
        final int width = recyclerView.getWidth();
        final int height = recyclerView.getHeight();
        // A view not yet laid out reports 0, so measuring is skipped until a real size exists.
        if (width <= 0 || height <= 0)
            return;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Same measurement as measureAndLoad, but the result goes to a BrowserLayoutListener
            // instead of a BrowserSizeListenerWithActivity.
            MediaUtils.computeGridLayout(activity, width, height, new BrowserLayoutListener(this, activity));
        }
    }

    private void measureAndLoad() {
        final int width = recyclerView.getWidth();
        final int height = recyclerView.getHeight();
        if (width <= 0 || height <= 0)
            return;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            MediaUtils.computeGridLayout(activity, width, height, new BrowserSizeListenerWithActivity(this, activity));
        }
    }

    /**
     * Full rebuild: the adapter is detached and the pool cleared so every holder is created again
     * with the new sizes. Spans are set in between.
     */
    private void applySettings(FragmentActivity activity, int gridSpanCount, int listSpanCount, int placeholderWidth, int placeholderHeight, int thumbnailWidth, int thumbnailHeight) {
        this.gridSpanCount = gridSpanCount;
        this.listSpanCount = listSpanCount;
        this.placeholderWidth = placeholderWidth;
        this.placeholderHeight = placeholderHeight;
        this.thumbnailWidth = thumbnailWidth;
        this.thumbnailHeight = thumbnailHeight;
        this.listThumbMode = AppSettings.getAspectRatioBooks(activity);
        this.gridCoverMode = AppSettings.getAspectRatioSeries(activity);
        this.showTitles = AppSettings.isUseOriginalFilename(activity);
        this.showDetails = AppSettings.isOriginalSort(activity);
        this.showCounts = AppSettings.isShowFolderStats(activity);
        this.showChips = AppSettings.isShowFolderGrid(activity);
        // The view mode is read per URI, so each location keeps its own mode.
        this.viewMode = AppSettings.getViewMode(activity, currentUri);
        int newSpanCount = 1;
        switch (this.viewMode) {
            case 1:
                newSpanCount = this.listSpanCount;
                break;
            case 2:
                newSpanCount = this.gridSpanCount;
                break;
            default:
                break;
        }
        // Stored so reapplySettings can tell a rotation from a plain settings change.
        this.orientation = activity.getResources().getConfiguration().orientation;
        // reset adapter to clear layout cache, restore spans
        recyclerView.setAdapter(null);
        recyclerView.getRecycledViewPool().clear();
        final StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        if (manager != null) {
            if (manager.getSpanCount() != newSpanCount)
                manager.setSpanCount(newSpanCount);
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Lighter than applySettings: the adapter and pool are kept, spans are adjusted in place, the
     * list is cleared only when the mode or orientation changed, and the folder is reloaded.
     * SaveTask then runs 1000 ms later.
     */
    private void reapplySettings(FragmentActivity activity, int gridSpanCount, int listSpanCount, int placeholderWidth, int placeholderHeight, int thumbnailWidth, int thumbnailHeight) {
        this.gridSpanCount = gridSpanCount;
        this.listSpanCount = listSpanCount;
        this.placeholderWidth = placeholderWidth;
        this.placeholderHeight = placeholderHeight;
        this.thumbnailWidth = thumbnailWidth;
        this.thumbnailHeight = thumbnailHeight;
        this.listThumbMode = AppSettings.getAspectRatioBooks(activity);
        this.gridCoverMode = AppSettings.getAspectRatioSeries(activity);
        this.showTitles = AppSettings.isUseOriginalFilename(activity);
        this.showDetails = AppSettings.isOriginalSort(activity);
        this.showCounts = AppSettings.isShowFolderStats(activity);
        this.showChips = AppSettings.isShowFolderGrid(activity);

        final int newViewModeImmediate = AppSettings.getViewMode(activity, currentUri);
        final boolean modeChanged = newViewModeImmediate != viewMode;
        this.viewMode = newViewModeImmediate;

        int newSpanCount = 1;
        switch (viewMode) {
            case 1:
                newSpanCount = this.listSpanCount;
                break;
            case 2:
                newSpanCount = this.gridSpanCount;
                break;
            default:
                break;
        }

        final StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        if (manager != null) {
            if (manager.getSpanCount() != newSpanCount)
                manager.setSpanCount(newSpanCount);
        }

        final int newOrientationImmediate = activity.getResources().getConfiguration().orientation;
        final boolean orientationChanged = newOrientationImmediate != orientation;
        orientation = newOrientationImmediate;

        // Clearing is skipped while RecyclerView computes layout. The reload below still replaces
        // the list.
        if ((modeChanged || orientationChanged) && !recyclerView.isComputingLayout()) {
            adapter.selectionTracker.clear();
        }
        loadFolder();
        recyclerView.postDelayed(new SaveTask(this), 1000);
    }

    /**
     * Static bridges through which the task and listener classes reach this fragment's private
     * methods.
     */
    public static void loadEntriesStatic(BrowseFragment f, boolean refresh, FragmentActivity activity) {
        f.loadEntries(refresh, activity);
    }

    public static void updateLayout(BrowseFragment f) {
        f.measureAndLoad();
    }

    public static boolean handleMenuItem(BrowseFragment f, MenuItem item) {
        return f.showSortDialog(item);
    }

    public static void loadEntriesNoCache(BrowseFragment f, boolean refresh, FragmentActivity activity) {
        f.loadEntriesNoCacheFlag(refresh, activity);
    }

    public static void refreshCardAll(BrowseFragment f) {
        f.showRefresh();
    }

    public static void applySettingsStatic(BrowseFragment f, FragmentActivity activity, int gridSpanCount, int listSpanCount, int placeholderWidth, int placeholderHeight, int thumbnailWidth, int thumbnailHeight) {
        f.applySettings(activity, gridSpanCount, listSpanCount, placeholderWidth, placeholderHeight, thumbnailWidth, thumbnailHeight);
    }

    public static void pickFolderStatic(BrowseFragment f, Uri uri, View view) {
        f.pickFolder(uri, view);
    }

    public static void measureAndLoadStatic(BrowseFragment f) {
        f.measureAndLoadGrid();
    }

    public static void reapplySettingsStatic(BrowseFragment f, FragmentActivity activity, int gridSpanCount, int listSpanCount, int placeholderWidth, int placeholderHeight, int thumbnailWidth, int thumbnailHeight) {
        f.reapplySettings(activity, gridSpanCount, listSpanCount, placeholderWidth, placeholderHeight, thumbnailWidth, thumbnailHeight);
    }

    public static void refreshIfIdle(BrowseFragment f) {
        f.runRefreshBackThread();
    }

    private void loadEntries(boolean refresh, FragmentActivity activity) {
        PageLoader pageLoader = CDisplayApp.getTaskHost();
        Uri currentUri = this.currentUri;
        // Differs from loadEntriesNoCacheFlag only in the seventh argument, true here and false
        // there. Both use the current sort mode, showDetails and the reading-direction and article
        // settings.
        pageLoader.queuePageList(currentUri, null, UriUtils.isCacheable(currentUri), sortMode, showDetails, false, true, true, refresh,
                AppSettings.isRightToLeft(activity), AppSettings.isSortUsingArticle(activity), this);
    }

    private void loadEntriesNoCacheFlag(boolean refresh, FragmentActivity activity) {
        PageLoader pageLoader = CDisplayApp.getTaskHost();
        Uri currentUri = this.currentUri;
        pageLoader.queuePageList(currentUri, null, UriUtils.isCacheable(currentUri), sortMode, showDetails, false, false, true, refresh,
                AppSettings.isRightToLeft(activity), AppSettings.isSortUsingArticle(activity), this);
    }

    private void showRefresh() {
        // The spinner is shown only while a load started by loadFolder or startScan has not yet
        // returned.
        if (loading)
            refreshLayout.setRefreshing(true);
    }

    private void pickFolder(Uri path, View pickButton) {
        // Uses the same request code as the non-file branch of openFolderPicker, so the result is
        // handled by the document-provider branch of onActivityResult.
        UriUtils.requestFileAccess(BrowseFragment.this, path, 62954);
    }
}
