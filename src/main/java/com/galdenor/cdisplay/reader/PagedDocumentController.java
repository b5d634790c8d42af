/*
 * Runs a paged image reader. setPageData takes the page list and builds display groups: one page
 * per group, pairs of facing portrait pages, or a single group holding every page in continuous
 * modes. updatePreload (paged modes) or relayoutPages (continuous modes) then decides which pages
 * to render and which only to pre-fetch as files around the current position. Each page's load
 * state lives in a PageSlot kept in the slots map under its page index. Async callbacks
 * (setPageFile, onPageRendered, setSearchResult, renderPage) write results back into those slots
 * and into the host activity's views. The expected order is loadDocument, then setPageData, then
 * repeated updatePreload or relayoutPages calls. destroy sets a flag that makes later callbacks do
 * nothing.
 */
package com.galdenor.cdisplay.reader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.util.LruCache;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;

import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.settings.AppSettings;

import app.bitmap.ImageSource;
import app.comics.ComicDatabase;
import app.comics.UriUtils;
import app.content.CDisplayApp;
import app.content.PageLoader;
import app.data.CacheEntry;
import app.data.CacheInputStream;
import app.frame.FrameHandle;
import app.frame.FrameTimeline;
import app.media.UriFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds the state of a paged document reader: page loading, caching,
 * layout modes and page selection.
 *
 * <p>The controller can be re-attached to another {@link AbstractReaderActivity}
 * via {@link #setHost(AbstractReaderActivity)}.
 */
public abstract class PagedDocumentController {

    /** View mode to apply when the document URI is a PDF file. */
    public static int pdfViewMode = 1;

    /** Initial view mode. */
    public static int defaultViewMode;

    // Per-page load state
    private static class PageSlot {
        /**
         * Holds the group key last passed to getSlot, not the page index. That key is the group
         * index in paged modes and 0 in continuous modes. onPageRendered uses it to find the view
         * holder. It is reset to -1 on recycle.
         */
        int pageIndex = -1;
        int backgroundColor = Color.BLACK;
        FrameHandle bitmap = null;    // rendered at current zoom
        /**
         * Set by loadPage when the existing bitmap no longer fits the current budget. While it is
         * set, loadPage re-queues a render, and isPageLoaded treats the slot as still wanting a
         * bitmap.
         */
        boolean stale = false;
        /**
         * Cached image file for this page. It comes from a file task, a render task or the file
         * cache. On recycle it goes back into the file cache under the page index.
         */
        File cacheFile = null;
        int renderWidth = 0;           // pixel budget of the current render (for canFitPage)
        float renderZoom = 1.0f;       // zoom used for current render (for mismatch detection)
        /**
         * Results are only taken in state 2. setPageFile turns state 1 back into 0, and
         * onPageRendered moves state 2 to 0 before it uses the image.
         */
        int state = 0; // 0=unloaded, 1=file task queued, 2=render task queued

        /**
         * Frees the slot for reuse by getSlot. The bitmap is released, and the cache file is
         * handed back to the file cache keyed by idx, so a later load of the same page can decode
         * from the file. destroy passes a null cache, so the file reference is just dropped.
         */
        void recycle(int idx, FileCache fileCache) {
            if (bitmap != null) {
                bitmap.releaseIfUnused();
                bitmap = null;
                stale = false;
            }
            if (cacheFile != null && fileCache != null) {
                fileCache.put(idx, cacheFile);
                cacheFile = null;
            }
            state = 0;
            pageIndex = -1;
            backgroundColor = Color.BLACK;
        }
    }

    // Document identity
    /**
     * The URI of the document associated with this controller.
     */
    public Uri documentUri;
    /**
     * Zero means the document has no database record. loadDocument then skips the copy into app
     * storage, and saveProgress writes nothing.
     */
    private long documentId = 0;
    /**
     * The actual URI currently used for reading (may be a temporary copy).
     */
    public Uri currentUri;
    /**
     * When true, destroy queues deletion of currentUri, because the document was read from a copy
     * not owned by the database record.
     */
    private boolean hasTempUri;
    /**
     * Label list delivered with the page data.
     */
    public List pageLabels;

    // Page cache
    private SparseArray groupCache;
    /**
     * LRU map from page index to cached file. Files evicted by size are queued for deletion unless
     * suppressDelete is set.
     */
    private FileCache fileCache;

    // View mode state
    /** Current view mode. */
    public int viewMode = defaultViewMode;
    public boolean pendingLoad = false;
    /**
     * Image from the last completed search/image task. It is retained here, and startRender hands
     * it out with one more retain per call.
     */
    private ImageSource renderResult = null;
    private String searchText = null;
    /**
     * True while an image task is queued and its answer has not arrived. It stops startRender from
     * queueing duplicates.
     */
    private boolean renderRequested = false;
    private boolean backward; // search flag of the last render request
    /** Viewport width in pixels. */
    public int viewWidth = 0;
    /** Viewport height in pixels. */
    public int viewHeight = 0;

    // State
    private boolean closing = false;
    float zoomScale = 1.0f;
    // Preloading (direction heuristic)
    boolean scrollForward = false;   // preload direction; flipped in updatePreload when the move direction changes
    private int preloadStep = 0;     // consecutive moves in the same direction (grows preload range)

    private boolean destroyed = false; // true after destroy() — guards async callbacks

    /**
     * Bookmarks keyed by page index, restored from the reading state and saved through
     * saveProgress.
     */
    private SparseBooleanArray checkedPages;
    /**
     * Keyed by group index: true when any page of that group is in checkedPages. buildPageGroups
     * rebuilds it and setPageChecked updates it.
     */
    private final SparseBooleanArray selectedPages;
    private List pageEntries;   // page entries (null until setPageData)
    protected List pageGroups;    // built by buildPageGroups()
    /**
     * Cleared group lists waiting to be reused by obtainGroup, so rebuilding groups does not
     * allocate new lists.
     */
    private final Queue listPool;
    /**
     * Slots freed by recycle, taken again by getSlot before a new PageSlot is created.
     */
    private Queue recycledSlots;
    private final SparseArray slots; // keyed by page index
    /** Current 0-based group index. */
    private int currentPage;
    /**
     * Page indices of the first and last frames on screen, written by relayoutPages. They feed the
     * indicator text and saveProgress in continuous modes.
     */
    private int firstVisiblePage;
    private int lastVisiblePage;
    int renderedPage;    // page target cached by updatePreload
    // Layout / display
    public int pageSpacing;
    public float density;
    /**
     * Pixel budget: the cache-size setting times 1,000,000 (a setting of 50 gives 50,000,000
     * pixels). updatePreload and relayoutPages share it out across page areas.
     */
    private final int memoryLimit;
    /**
     * Grouping mode as switched on in buildPageGroups: 0 gives one page per group, 1 and 2 pair
     * pages, 3 and 4 put every page in one group. updatePreload and relayoutPages also split on
     * values below and from 3.
     */
    int layoutMode;
    boolean rightToLeft;
    /**
     * Read from the up-to-down setting. modeFor and getLayoutMode use it as the continuous flag.
     */
    boolean doublePage;
    boolean invertColors;
    public boolean fitToWidth;
    public boolean antialias;
    /**
     * Stays 0 unless setPageData detects a slow or incomplete source and raises it to 4. At 0,
     * preloadStep is clamped to 0 and no extra groups are pre-fetched.
     */
    private int preloadDistance = 0; // upper bound for preloadStep

    // Host activity
    private AbstractReaderActivity host;

    /**
     * Seeds all display flags from the host's global settings. applySettings later overrides them
     * with per-document values from the reading state.
     */
    PagedDocumentController(AbstractReaderActivity host) {
        invertColors = AppSettings.isAutoColor(host);
        antialias = AppSettings.isAutoBackground(host);
        recycledSlots = new LinkedBlockingQueue();
        listPool = new LinkedBlockingQueue();
        slots = new SparseArray();
        groupCache = new SparseArray();
        // Keeps at most 50 page files; LruCache counts each entry as one unless sizeOf is
        // overridden.
        fileCache = new FileCache(50);
        pageEntries = null;
        pageLabels = null;
        currentUri = null;
        hasTempUri = false;
        // Layout mode comes from the double-page setting, while doublePage below comes from the
        // up-to-down setting; the two are separate flags.
        layoutMode = AppSettings.getDoublePage(host);
        rightToLeft = AppSettings.isRightToLeft(host);
        doublePage = AppSettings.isUpToDown(host);
        fitToWidth = AppSettings.isCropImage(host);
        this.host = host;
        Resources resources = host.getResources();
        pageSpacing = (int) resources.getDimension(R.dimen.page_thumb_height);
        this.density = resources.getDisplayMetrics().density;
        this.memoryLimit = AppSettings.getReaderCacheSize(host) * 1000000;
        currentPage = 0;
        firstVisiblePage = 0;
        lastVisiblePage = 0;
        renderedPage = 0;
        checkedPages = null;
        selectedPages = new SparseBooleanArray();
    }

    /**
     * Returns every group list to listPool after clearing it, then empties pageGroups. Callers
     * must have pageGroups non-null. groupCache may still point at these lists, so reload and
     * setLayoutMode clear it first.
     */
    private void recycleGroups() {
        for (int i = 0; i < pageGroups.size(); i++) {
            List group = (List) pageGroups.get(i);
            if (group != null) {
                group.clear();
                listPool.offer(group);
            }
        }
        pageGroups.clear();
    }

    /**
     * Static entry point that forwards a view size to the given controller; only height and width
     * are kept.
     */
    public static void updateViewSize(PagedDocumentController controller, int left, int top, int height, int width, int oldLeft, int oldTop) {
        controller.applyViewSize(left, top, height, width, oldLeft, oldTop);
    }

    private void applyViewSize(int left, int top, int height, int width, int oldLeft, int oldTop) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * On entry currentPage holds a page index (from getTargetPage, applySettings or the clamp in
     * setPageData). Modes 1 and 2 convert it to the index of the group holding that page, and
     * continuous modes reset it to 0. The first and last visible pages start out at that page
     * index.
     */
    private void buildPageGroups() {
        if (pageEntries == null) return;
        // Restarting the step means the pre-fetch range grows again from its smallest size after
        // any regrouping.
        preloadStep = 0;
        if (pageGroups == null) pageGroups = new ArrayList();
        else {
            recycleGroups();
        }

        lastVisiblePage = this.currentPage;
        firstVisiblePage = this.currentPage;
        // Rebuilt below from checkedPages, keyed by the new group indices.
        selectedPages.clear();
        switch (layoutMode) {
            // Continuous modes: one group with every page and rank 0 for all. The scroll position
            // then lives in renderedPage and the visible range, not in currentPage.
            case 3:
            case 4:
                List allGroup = obtainGroup();
                for (int i = 0; i < pageEntries.size(); i++) {
                    ((CacheEntry) pageEntries.get(i)).rank = 0;
                    allGroup.add(i);
                }
                pageGroups.add(allGroup);
                currentPage = 0;
                return;
            // Pairs each page with the next when both are portrait and in the same directory. rank
            // records each page's group index. In mode 2, colHi marks a page that must stay
            // single. With five portrait pages in one directory, mode 1 gives [0,1],[2,3],[4] and
            // mode 2 gives [0],[1,2],[3,4], because page 0 is not greater than colHi = 0.
            case 1:
            case 2:
                int colHi = 0;
                boolean cotinious = layoutMode == 2;
                int origCurrent = currentPage;

                int i2 = 0;
                int total = pageEntries.size();
                int row, page;
                for (row = 0; i2 < total; row++) {
                    CacheEntry currentEntry = (CacheEntry) pageEntries.get(i2);
                    currentEntry.rank = row;
                    List group = createGroup(i2);
                    // pageGroups.size() is the index this group is about to get, so the selection
                    // key matches the group index.
                    if (checkedPages != null && checkedPages.get(i2, false))
                        selectedPages.put(pageGroups.size(), true);

                    // When the saved page opens a group, scrollForward is cleared so getTargetPage
                    // later returns the first page of the pair, not the second.
                    if (i2 == currentPage) {
                        scrollForward = false;
                        origCurrent = row;
                    }
                    // Pairing is only tried in mode 1, or in mode 2 once the page is past the
                    // colHi boundary.
                    if (!cotinious || i2 > colHi) {
                        page = i2 + 1;
                        if (page < total) {
                            CacheEntry nextEntry = (CacheEntry) pageEntries.get(page);
                            if (currentEntry.isPortrait() && nextEntry.isPortrait()) {
                                if (currentEntry.isSameDirectory(nextEntry)) {
                                    group.add(page);
                                    if (checkedPages != null && checkedPages.get(page, false))
                                        selectedPages.put(pageGroups.size(), true);

                                    nextEntry.rank = row;
                                    if (page == currentPage) {
                                        // The saved page is the second of a pair, so scrollForward
                                        // is set and getTargetPage returns this same page later.
                                        scrollForward = true;
                                        origCurrent = row;
                                    }
                                    // Moves the cursor onto the paired page so the ++i2 below
                                    // skips past it.
                                    i2 = page;
                                } else {
                                    // Two portrait pages from different directories stay apart; in
                                    // mode 2 the next page becomes the new boundary and will not
                                    // pair backward.
                                    colHi = page;
                                }
                            } else if (!currentEntry.isSameDirectory(nextEntry)) {
                                colHi = page;
                            }
                        }
                    } else if (i2 == colHi && !currentEntry.isPortrait()) {
                        // In mode 2 a landscape page at the boundary pushes the boundary one page
                        // on, so the page after it also stays single.
                        colHi = i2 + 1;
                    }
                    ++i2;

                    pageGroups.add(group);
                }
                // The saved page index is turned into its group row.
                currentPage = origCurrent;
                break;
            // One page per group, so group index equals page index and currentPage needs no
            // change.
            case 0:
                for (page = 0; page < pageEntries.size(); page++) {
                    ((CacheEntry) pageEntries.get(page)).rank = page;
                    pageGroups.add(createGroup(page));
                    if (checkedPages != null && checkedPages.get(page, false))
                        selectedPages.put(page, true);

                }
                return;
        }
    }

    private List createGroup(int pageIndex) {
        List group = obtainGroup();
        group.add(pageIndex);
        return group;
    }

    /**
     * Reuses a pooled list when there is one; pooled lists were cleared by recycleGroups.
     */
    private List obtainGroup() {
        List group = (List) listPool.poll();
        if (group == null) group = new ArrayList();
        return group;
    }

    /**
     * width is the area scale from updatePreload, not a pixel width. Each page's budget is
     * round(scale × page area). When a pair has unequal heights, the shorter page gets zoom
     * taller/shorter so both match in height. For h1 = 2000 and h2 = 1600, page two is queued at
     * zoom 1.25. Nothing happens without a host or for an unknown group.
     */
    private void loadGroupAt(int groupIndex, float width) {
        List pages = findGroup(groupIndex);
        if (pages != null && host != null) {
            switch (pages.size()) {
                case 1:
                    int srcIdx = (Integer) pages.get(0);
                    if (srcIdx >= 0)
                        loadPage(srcIdx, groupIndex, Math.round(width * ((CacheEntry) pageEntries.get(srcIdx)).area()), 1.0f);
                    break;
                case 2:
                    int srcIdx1 = (Integer) pages.get(0);
                    int srcIdx2 = (Integer) pages.get(1);
                    if (srcIdx1 >= 0 && srcIdx2 > 0) {
                        int h1 = ((CacheEntry) pageEntries.get(srcIdx1)).height;
                        int h2 = ((CacheEntry) pageEntries.get(srcIdx2)).height;
                        if (h1 == h2) {
                            loadPage(srcIdx1, groupIndex, Math.round(width * ((CacheEntry) pageEntries.get(srcIdx1)).area()), 1.0f);
                            loadPage(srcIdx2, groupIndex, Math.round(width * ((CacheEntry) pageEntries.get(srcIdx2)).area()), 1.0f);
                        } else if (h1 > h2) {
                            loadPage(srcIdx1, groupIndex, Math.round(width * ((CacheEntry) pageEntries.get(srcIdx1)).area()), 1.0f);
                            loadPage(srcIdx2, groupIndex, Math.round(((CacheEntry) pageEntries.get(srcIdx2)).area() * width), (float) h1 / h2);
                        } else {
                            loadPage(srcIdx1, groupIndex, Math.round(width * ((CacheEntry) pageEntries.get(srcIdx1)).area()), (float) h2 / h1);
                            loadPage(srcIdx2, groupIndex, Math.round(width * ((CacheEntry) pageEntries.get(srcIdx2)).area()), 1.0f);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Keeps, re-queues or updates one page's render request. An existing non-stale bitmap is kept
     * if its zoom nearly matches or canFitPage accepts its size (slot.bitmap.getDuration() is
     * passed as that size). Otherwise the slot is marked stale and falls through to queue a new
     * render by state.
     */
    private void loadPage(int pageIndex, int slotKey, int tileArea, float zoom) {
        // tileArea is the pixel budget for this page
        CacheEntry info = (CacheEntry) pageEntries.get(pageIndex);
        PageSlot slot = getSlot(pageIndex, slotKey);
        if (slot.bitmap != null && !slot.stale) {
            if (!MediaUtils.almostEqual(slot.renderZoom, zoom) && !canFitPage(slot.bitmap.getDuration(), info.area(), tileArea, zoom)) {
                slot.stale = true; // existing bitmap does not fit the current budget, re-queue
            } else {
                // Keeping the bitmap resets state to 0, so any render still in flight for this
                // page is ignored by onPageRendered, which only takes results in state 2.
                slot.renderZoom = zoom;
                slot.state = 0;
                return;
            }
        }

        PageLoader app = CDisplayApp.getTaskHost();
        switch (slot.state) {
            case 0:  // Unloaded: queue thumbnail or full-resolution render
                if (slot.cacheFile == null) {
                    // remove, not get: the file now belongs to the slot and goes back to the cache
                    // only on recycle. A remove does not count as an eviction, so the file is not
                    // deleted.
                    slot.cacheFile = (File) fileCache.remove(pageIndex);
                }
                // A cached file is decoded as a thumbnail. Without one, the page is rendered from
                // the document itself.
                if (slot.cacheFile != null) {
                    app.queueThumbnail(pageIndex, slot.cacheFile.getPath(), this, invertColors, antialias, fitToWidth, tileArea, zoom);
                } else {
                    app.queuePageRender(pageIndex, this, false, invertColors, false, antialias, fitToWidth, tileArea, zoom);
                }
                // State 2 makes onPageRendered take the result, and renderWidth/renderZoom become
                // the budget it is checked against.
                slot.state = 2;
                slot.renderWidth = tileArea;
                slot.renderZoom = zoom;
                break;
            case 1:  // File loading in progress — upgrade state so file result queues render task
                // The file task already queued will see state 2 in setPageFile and queue the
                // decode itself, so nothing is queued here.
                slot.state = 2;
                slot.renderWidth = tileArea;
                slot.renderZoom = zoom;
                break;
            case 2:  // Render task already queued — update its parameters
                slot.renderWidth = tileArea;
                slot.renderZoom = zoom;
                break;
        }
    }

    /**
     * Pre-fetches files only, for groups inside the cache window but outside the visible range; no
     * bitmaps are rendered.
     */
    private void preloadGroup(int groupIndex) {
        List pages = findGroup(groupIndex);
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                int srcIdx = (Integer) pages.get(i);
                if (srcIdx >= 0) preloadPage(srcIdx, groupIndex);
            }
        }
    }

    /**
     * Acts only on unloaded slots. If the page's file is already cached it just moves into the
     * slot and state stays 0. Otherwise a file task is queued and state becomes 1 until
     * setPageFile answers.
     */
    private void preloadPage(int pageIndex, int slotKey) {
        PageSlot slot = getSlot(pageIndex, slotKey);
        if (slot.state == 0) {
            // Unloaded: check file cache, queue file task if needed
            if (slot.cacheFile == null) {
                slot.cacheFile = (File) fileCache.remove(pageIndex);
            }
            if (slot.cacheFile == null) {
                CDisplayApp.getTaskHost().queueCoverTask(pageIndex, this);
                slot.state = 1;
            }
        }
    }

    /**
     * Width of a group drawn at height pageSpacing. A shorter second page is scaled up to the
     * first page's height. For 1000×2000 and 800×1600, w2 becomes 800×2000/1600 = 1000, total
     * 2000, and with pageSpacing 200 the result is round(2000×200/2000) = 200. It returns 0 for a
     * bad index or a zero height.
     */
    int getGroupWidth(int slot) {
        int width = 0;
        if (slot >= 0 && pageEntries != null && pageGroups != null && slot < pageGroups.size()) {
            List group = (List) pageGroups.get(slot);
            int w1, h1;

            if (group.size() > 0 && ((Integer) group.get(0)).intValue() >= 0) {
                CacheEntry entry = (CacheEntry) pageEntries.get((Integer) group.get(0));
                w1 = entry.width;
                h1 = entry.height;
            } else {
                w1 = 0;
                h1 = 0;
            }
            int w2, h2;

            if (group.size() > 1 && ((Integer) group.get(1)).intValue() >= 0) {
                CacheEntry entry = (CacheEntry) pageEntries.get((Integer) group.get(1));
                w2 = entry.width;
                h2 = entry.height;
            } else {
                w2 = 0;
                h2 = 0;
            }
            if (h1 != 0 && h2 != 0 && h1 != h2) {
                if (h1 > h2) w2 = w2 * h1 / h2;
                else {
                    w1 = w1 * h2 / h1;
                    h1 = h2;
                }
            }

            int totalWidth = w1 + w2;
            if (h1 > 0) width = Math.round((float) (totalWidth * pageSpacing) / h1);
        }

        return width;
    }

    public int getLastPageIndex() {
        int result = 0;
        if (pageEntries != null) {
            result = pageEntries.size();
            // The pre-decrement leaves result at the last page index. In continuous modes, when
            // that last page is on screen it is returned directly; otherwise the target page is
            // used.
            if (layoutMode >= 3 && lastVisiblePage == --result) {
                result = lastVisiblePage;
            } else {
                result = getTargetPage();
            }
        }

        return result;
    }

    /**
     * Returns the 1-based label of a group in paged modes, with pair order reversed for
     * right-to-left. Group [4,5] gives "5-6", or "6-5" in right-to-left. It returns null in
     * continuous modes or for an out-of-range group.
     */
    String formatPageLabel(int slot) {
        String label = null;
        if (pageGroups != null && slot >= 0 && slot < pageGroups.size()) {
            if (layoutMode < 3) {
                List pages = (List) pageGroups.get(slot);
                if (pages.size() > 1 && ((Integer) pages.get(1)).intValue() >= 0) {
                    label = rightToLeft
                            ? String.format(Locale.US, "%d-%d", ((Integer) pages.get(1)).intValue() + 1, ((Integer) pages.get(0)).intValue() + 1)
                            : String.format(Locale.US, "%d-%d", ((Integer) pages.get(0)).intValue() + 1, ((Integer) pages.get(1)).intValue() + 1);
                } else {
                    label = rightToLeft
                            ? String.format(Locale.US, "%d", ((Integer) pages.get(0)).intValue() + 1)
                            : String.format(Locale.US, "%d", ((Integer) pages.get(0)).intValue() + 1);
                }
            }
        }

        return label;
    }

    /**
     * A null URI closes the host. When the document has a record, it tries to copy the content to
     * the app-resolved URI. On success it records that URI and reads from the copy. If no target
     * URI is resolved or the copy fails, the given URI is read directly and marked temporary, so
     * destroy deletes it. Finally the page load for this controller is queued.
     */
    public void loadDocument(Uri uri, String name) {
        if (!this.destroyed) {
            this.pendingLoad = false;
            if (uri == null) {
                if (this.host != null) {
                    this.host.finish();
                }
            } else {
                if (this.documentId > 0) {
                    CDisplayApp app = (MainApplication) CDisplayApp.getInstance();
                    Uri appUri = app.resolveDocumentUri(this.documentUri, name);
                    boolean isTemp;
                    if (appUri != null) {
                        if (UriFiles.copyFile(app, uri, appUri)) {
                            CDisplayApp.getTaskHost().queueUriUpdate(this.documentId, appUri);
                            uri = appUri;
                            isTemp = false;
                        } else {
                            isTemp = true;
                        }
                    } else {
                        isTemp = true;
                    }
                    this.hasTempUri = isTemp;
                } else {
                    this.hasTempUri = true;
                }
                this.setCurrentUri(uri);
                CDisplayApp.getTaskHost().queuePageLoad(this);
            }
        }
    }

    public long getDocumentId() {
        return documentId;
    }

    /**
     * Requires a non-null URI. A pdf extension switches viewMode to pdfViewMode; any other
     * extension leaves viewMode as it was.
     */
    void setCurrentUri(Uri uri) {
        currentUri = uri;
        if ("pdf".equals(MediaUtils.getExtension(uri.getLastPathSegment())))
            viewMode = pdfViewMode;
    }

    /**
     * Under the slots lock, each slot is recycled with its page key so its file returns to the
     * file cache, then it is queued for reuse. With cacheThumbs, updatePreload re-queues loads
     * around the current group on the emptied map before the thumbs directory is deleted.
     */
    void releaseAll(AbstractReaderActivity activity, boolean isReload, boolean cacheThumbs) {
        synchronized (slots) {
            // Recycle the slot objects so getSlot() can reuse them.
            for (int i = 0; i < slots.size(); i++) {
                PageSlot slot = (PageSlot) slots.valueAt(i);
                if (slot != null) {
                    slot.recycle(slots.keyAt(i), fileCache);
                    recycledSlots.offer(slot);
                }
            }
            slots.clear();
        }

        if (cacheThumbs) {
            updatePreload(currentPage);
            MediaUtils.deleteRecursively(activity.getThumbsDirectory().getPath(), isReload);
        }
    }

    /**
     * Saves the position as a page index. In continuous modes the last visible page is used once
     * it is the final page. Per-document overrides are encoded as 0 when they equal the global
     * setting, and otherwise as modeFor for direction or 1/2 for off/on. For example, global
     * right-to-left false with local true and not continuous stores layoutChange 2.
     */
    void saveProgress(Context context) {
        if (documentId > 0 && pageEntries != null) {
            int total = pageEntries.size();
            int current = layoutMode < 3 ? getTargetPage() :
                    (lastVisiblePage == total - 1 ? lastVisiblePage : getTargetPage());
            boolean savedRtl = AppSettings.isRightToLeft(context);
            boolean savedContinuous = AppSettings.isUpToDown(context);
            boolean currentRtl = rightToLeft;
            boolean currentDouble = doublePage;

            int layoutChange = 0;
            if (savedRtl != currentRtl || savedContinuous != currentDouble) {
                layoutChange = modeFor(currentRtl, currentDouble);
            }
            boolean fitChangeWas = AppSettings.isCropImage(context);
            int fitToWidthChange = 0;
            if (fitChangeWas != fitToWidth)
                fitToWidthChange = fitToWidth ? 2 : 1;
            boolean autoInvertWas = AppSettings.isAutoColor(context);
            int autoColorChange = 0;
            if (autoInvertWas != invertColors)
                autoColorChange = invertColors ? 2 : 1;

            CDisplayApp.getTaskHost().queueProgressUpdate(documentId, documentUri, current, total, layoutChange, fitToWidthChange, autoColorChange, checkedPages);
        }
    }

    /**
     * Codes: left-to-right 1, right-to-left 2, left-to-right continuous 3, right-to-left
     * continuous 4. applySettings decodes the same numbering.
     */
    public int modeFor(boolean rtl, boolean continuous) {
        return rtl ? (continuous ? 4 : 2)
                : (continuous ? 3 : 1);
    }

    /**
     * Undoes saveProgress's encoding. A direction outside 1 to 4, or a crop or color value of 0,
     * keeps the current flag. A value of 1 turns the flag off and any other positive value turns
     * it on. The saved last page is used only when the open-at-last-page setting is on; it is a
     * page index that buildPageGroups later turns into a group.
     */
    public void applySettings(ComicDatabase.ReadingState record) {

        if (AppSettings.isOpenComicAtLastPage(CDisplayApp.getInstance())) {
            currentPage = record.lastPage;
            firstVisiblePage = record.lastPage;
            lastVisiblePage = record.lastPage;
            renderedPage = record.lastPage;
        }
        switch (record.direction) {
            default:
                break;
            case 1:
                rightToLeft = false;
                doublePage = false;
                break;
            case 2:
                rightToLeft = true;
                doublePage = false;
                break;
            case 3:
                rightToLeft = false;
                doublePage = true;
                break;
            case 4:
                rightToLeft = true;
                doublePage = true;
                break;
        }
        if (record.crop > 0) {
            fitToWidth = record.crop != 1;
        }
        if (record.color > 0) {
            invertColors = record.color != 1;
        }
        checkedPages = record.bookmarks;
    }

    public AbstractReaderActivity getHost() {
        return host;
    }

    int getGroupCount() {
        return pageGroups != null ? pageGroups.size() : 0;
    }

    /**
     * Sizes the frame from the page entry and queues a render with budget 0 and zoom 1; the flag
     * passed as true here is false in loadPage's renders.
     */
    public void printPage(int pageIndex, FrameTimeline batch, int index) {
        if (pageEntries != null) {
            CacheEntry info = (CacheEntry) pageEntries.get(pageIndex);
            batch.setFrameTimeAndSize(index, info.width, info.height, pageSpacing, pageIndex);
            CDisplayApp.getTaskHost().queuePageRender(pageIndex, this, true, invertColors, false, false, false, 0, 1.0f);
        }
    }

    /**
     * Detaches the pager adapter first so it does not read groups while they are rebuilt.
     * currentPage becomes a page index via getTargetPage and groupCache is cleared because its
     * lists are recycled. The groups are rebuilt, loads are queued and the pager is set up again.
     */
    public void reload() {
        if (this.host != null) {
            this.host.pager.setAdapter(null);
            this.currentPage = this.getTargetPage();
            this.groupCache.clear();
            if (this.pageGroups != null) {
                this.buildPageGroups();
                this.updatePreload(this.currentPage);
                this.host.setupPager(this.currentPage, this.rightToLeft);
            }
        }
    }

    public void setDocumentUri(Uri uri) {
        documentUri = uri;
        if ("pdf".equals(MediaUtils.getExtension(uri.getLastPathSegment())))
            viewMode = pdfViewMode;
    }

    /**
     * Paged modes only. In a pair, value together with rightToLeft picks the page: index 0 when
     * value equals rightToLeft, otherwise index 1. In left-to-right, value true on [6,7] toggles
     * page 7. Unchecking keeps the group selected only if the other page is still checked.
     */
    public void setPageChecked(int slot, boolean value) {
        if (layoutMode <= 2) {
            if (pageGroups != null && slot >= 0 && slot < pageGroups.size()) {
                if (checkedPages == null) checkedPages = new SparseBooleanArray();

                List pages = (List) pageGroups.get(slot);
                if (pages != null && pages.size() > 0) {
                    int index = (pages.size() <= 1 || value == rightToLeft) ? 0 : 1;
                    int pageIndex = ((Integer) pages.get(index)).intValue();
                    if (checkedPages.get(pageIndex, false)) {
                        checkedPages.delete(pageIndex);
                        if (pages.size() == 1 || !checkedPages.get(((Integer) pages.get(1 - index)).intValue(), false))
                            selectedPages.delete(slot);
                        else
                            selectedPages.put(slot, true);
                    } else {
                        checkedPages.put(pageIndex, true);
                        selectedPages.put(slot, true);
                    }
                }
            }
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public Uri getDocumentUri() {
        return documentUri;
    }

    /**
     * Returns a retained cached image whose search flag matches, and the caller owns that
     * reference. A mismatched image is released. A new task is queued only when the flag changed
     * or none is pending, and null is returned until setSearchResult delivers. A zero height first
     * triggers a layout size computation from the pager.
     */
    public ImageSource startRender(boolean isSearch) {
        if (!hasHost()) return null;
        if (viewHeight == 0) {
            View zoomView = this.getHost().pager;
            MediaUtils.computeGridLayout(this.getHost(), zoomView.getWidth(), zoomView.getHeight(), new ViewSizeListener(this));
        }
        if (renderResult != null) {
            if (isSearch == backward) {
                renderResult.retain();
                return renderResult;
            }
            renderResult.release();
            renderResult = null;
            renderRequested = false;
        }
        // renderRequested was cleared above when an old result was dropped, so a changed flag
        // always queues a fresh task.
        if (backward != isSearch || !renderRequested) {
            backward = isSearch;
            renderRequested = true;
            searchText = null;

            CDisplayApp.getTaskHost().queueImageTask(getDocumentUri(), isSearch, viewHeight, viewWidth, this);
        }
        return null;
    }

    /**
     * Continuous modes only. The budget is shared over the summed frame area of
     * tileFirst..tileLast: with a limit of 50,000,000 and a sum of 100,000,000, scale is 0.5 and
     * each page gets half its area. Loading starts at the on-screen end for the reading direction,
     * so visible pages queue first. pageCount 0 loads the whole tile range, 2 only the visible
     * range, and other values load nothing.
     */
    void relayoutPages(FrameTimeline batch, int first, int visible, int tileFirst, int tileLast, float baseZoom, int pageCount) {
        synchronized (slots) {
            if (this.pageEntries != null && this.pageEntries.size() > 0) {
                // These page indices feed getPageIndicator, formatPageNumber, saveProgress and
                // getLastPageIndex.
                this.firstVisiblePage = batch.getFrameTime(first);
                this.lastVisiblePage = batch.getFrameTime(visible);
                if (this.layoutMode >= 3) {
                    int i;
                    float width = batch.sumFrameAreas(tileFirst, tileLast);
                    float scale = (float) this.memoryLimit / width;
                    switch (pageCount) {
                        default:
                            break;
                        case 0:
                            if (this.rightToLeft) {
                                for (i = visible; i >= tileFirst; i--) {
                                    this.loadPage(batch.getFrameTime(i), 0, Math.round(batch.getFrameArea(i) * scale), batch.getFrameZoom(i, baseZoom));
                                }
                                for (i = visible + 1; i <= tileLast; i++) {
                                    this.loadPage(batch.getFrameTime(i), 0, Math.round(batch.getFrameArea(i) * scale), batch.getFrameZoom(i, baseZoom));
                                }
                            } else {
                                for (i = first; i <= tileLast; i++) {
                                    this.loadPage(batch.getFrameTime(i), 0, Math.round(batch.getFrameArea(i) * scale), batch.getFrameZoom(i, baseZoom));
                                }
                                for (i = first - 1; i >= tileFirst; i--) {
                                    this.loadPage(batch.getFrameTime(i), 0, Math.round(batch.getFrameArea(i) * scale), batch.getFrameZoom(i, baseZoom));
                                }
                            }
                            break;
                        case 2:
                            if (this.rightToLeft) {
                                for (i = visible; i >= first; i--) {
                                    this.loadPage(batch.getFrameTime(i), 0, Math.round(batch.getFrameArea(i) * scale), batch.getFrameZoom(i, baseZoom));
                                }
                            } else {
                                for (i = first; i <= visible; i++) {
                                    this.loadPage(batch.getFrameTime(i), 0, Math.round(batch.getFrameArea(i) * scale), batch.getFrameZoom(i, baseZoom));
                                }
                            }
                            break;
                    }

                    int lowPage = batch.getFrameTime(tileFirst);
                    int highPage = batch.getFrameTime(tileLast);
                    // In right-to-left the tile range can run backward, so the bounds are swapped
                    // to get low ≤ high.
                    if (highPage <= lowPage) {
                        i = highPage;
                        highPage = lowPage;
                        lowPage = i;
                    }

                    i = 0;
                    // The index only advances when nothing is removed, because removeAt shifts the
                    // next entry into position i.
                    while (i < this.slots.size()) {
                        int key = this.slots.keyAt(i);
                        if (key < lowPage || key > highPage) {
                            PageSlot slot = (PageSlot) this.slots.valueAt(i);
                            slot.recycle(this.slots.keyAt(i), this.fileCache);
                            this.recycledSlots.offer(slot);
                            this.slots.removeAt(i);
                        } else {
                            i++;
                        }
                    }

                    // For pageCount 0 or 1, frames outside the kept page range are also dropped
                    // from the batch.
                    if (pageCount <= 1) {
                        for (i = 0; i < lowPage; i++) {
                            batch.removeFrameByTime(i);
                        }
                        for (i = highPage + 1; i < this.pageEntries.size(); i++) {
                            batch.removeFrameByTime(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Paged modes only; continuous modes just store the group. scrollForward is true after moves
     * toward lower group indices. A move against it flips it and resets preloadStep. Mode 1
     * example: moving from 12 to 10 with distance 4 flips it on, step 1, visible 9..11, cache
     * 8..11, so group 8 is only pre-fetched. With distance 0, cache and visible ranges are equal.
     */
    void updatePreload(int group) {
        synchronized (this.slots) {
            if (this.pageEntries != null && this.pageEntries.size() > 0) {
                int visibleSpan;
                switch (this.layoutMode) {
                    case 0:
                        // Mode 0 keeps two groups beyond the current one in the trailing
                        // direction; paired modes keep one.
                        visibleSpan = 2;
                        break;
                    case 1:
                    case 2:
                        visibleSpan = 1;
                        break;
                    default:
                        this.currentPage = group;
                        return;
                }
                if (group != this.currentPage && this.scrollForward != group < this.currentPage) {
                    this.preloadStep = 0;
                    this.scrollForward = !this.scrollForward;
                }

                this.preloadStep = Math.min(this.preloadDistance, this.preloadStep + 1);
                int cacheHigh = group + (this.scrollForward ? 1 : visibleSpan);
                int cacheLow = group - (!this.scrollForward ? 1 : visibleSpan);
                int cacheGroupHigh = Math.min(this.pageGroups.size() - 1, cacheHigh + (this.scrollForward ? 0 : this.preloadStep));
                int cacheGroupLow = Math.max(0, cacheLow - (this.scrollForward ? this.preloadStep : 0));
                int visibleGroupHigh = Math.min(cacheGroupHigh, cacheHigh);
                int visibleIsGroup = Math.max(cacheGroupLow, cacheLow);
                int totalArea = 0;

                int i;
                for (i = visibleIsGroup; i <= visibleGroupHigh; i++) {
                    List groupPages = (List) this.pageGroups.get(i);

                    for (int j = 0; j < groupPages.size(); j++) {
                        totalArea += ((CacheEntry) this.pageEntries.get((Integer) groupPages.get(j))).area();
                    }
                }

                // Budget divided by the total area of the visible groups. A ratio between 0.95 and
                // 1 is treated as 1 so a small shortfall does not force downscaled renders.
                float fitArea = (float) this.memoryLimit / totalArea;
                if (fitArea < 1.0f && fitArea > 0.95f) {
                    fitArea = 1.0f;
                }

                // The current group is queued before its neighbours so its renders come first.
                this.loadGroupAt(group, fitArea);

                i = 0;
                // Groups outside the cache window lose their slots here, and their files go back
                // into the file cache. Only pages held in groupCache entries are freed this way.
                while (i < this.groupCache.size()) {
                    int cacheKey = this.groupCache.keyAt(i);
                    if (cacheKey >= cacheGroupLow && cacheKey <= cacheGroupHigh) {
                        i++;
                        continue;
                    }
                    List outPages = (List) this.groupCache.valueAt(i);
                    if (outPages.size() > 0 && (Integer) outPages.get(0) >= 0) {
                        PageSlot slot = (PageSlot) this.slots.get((Integer) outPages.get(0));
                        if (slot != null) {
                            slot.recycle((Integer) outPages.get(0), this.fileCache);
                            this.recycledSlots.offer(slot);
                            this.slots.remove((Integer) outPages.get(0));
                        }
                    }

                    if (outPages.size() > 1 && (Integer) outPages.get(1) >= 0) {
                        PageSlot slot = (PageSlot) this.slots.get((Integer) outPages.get(1));
                        if (slot != null) {
                            slot.recycle((Integer) outPages.get(1), this.fileCache);
                            this.recycledSlots.offer(slot);
                            this.slots.remove((Integer) outPages.get(1));
                        }
                    }

                    this.groupCache.removeAt(i);
                }

                if (this.scrollForward) {
                    // The loop leaves i just below the visible range, so the while loop continues
                    // with pre-fetch from there down to cacheGroupLow.
                    for (i = group - 1; i >= visibleIsGroup; i--) {
                        this.loadGroupAt(i, fitArea);
                    }

                    while (i >= cacheGroupLow) {
                        this.preloadGroup(i);
                        i--;
                    }

                    for (i = group + 1; i <= visibleGroupHigh; i++) {
                        this.loadGroupAt(i, fitArea);
                    }

                    while (i <= cacheGroupHigh) {
                        this.preloadGroup(i);
                        i++;
                    }
                } else {
                    // Mirror of the other branch: the side the move heads toward (higher indices
                    // here) is loaded and pre-fetched first.
                    for (i = group + 1; i <= visibleGroupHigh; i++) {
                        this.loadGroupAt(i, fitArea);
                    }

                    while (i <= cacheGroupHigh) {
                        this.preloadGroup(i);
                        i++;
                    }

                    for (i = group - 1; i >= visibleIsGroup; i--) {
                        this.loadGroupAt(i, fitArea);
                    }

                    while (i >= cacheGroupLow) {
                        this.preloadGroup(i);
                        i--;
                    }
                }
            }

            this.currentPage = group;
        }

        // Cached outside the lock so saveProgress and getTargetPage in continuous modes see the
        // page matching the new group.
        this.renderedPage = this.getTargetPage();
    }

    /**
     * tileArea is the existing render's pixel count. It is rejected if it exceeds the budget. It
     * is accepted if it already covers the zoom-adjusted page area (area×zoom² when zoom < 1), and
     * rejected if that area is below the budget, since a bigger render would fit. Otherwise it is
     * accepted only when exactly at budget: for budget 4,000,000 and area 6,000,000, a 4,000,000
     * render passes and 3,000,000 fails.
     */
    private boolean canFitPage(int tileArea, int pageArea, int budget, float zoom) {
        if (tileArea > budget) return false;
        float effectiveArea = zoom < 1.0f ? pageArea * zoom * zoom : pageArea;
        if (effectiveArea == tileArea || effectiveArea < tileArea) return true;
        if (effectiveArea < budget) return false;
        return budget == tileArea;
    }

    public boolean isRenderCurrent(boolean isSearch) {
        return renderRequested && isSearch == backward && !destroyed;
    }

    /**
     * getTargetPage runs under the old mode so currentPage is a page index, and buildPageGroups
     * turns it back into a group index in the new mode.
     */
    public void setLayoutMode(int mode) {
        if (this.host != null) {
            this.host.pager.setAdapter(null);
        }

        this.currentPage = this.getTargetPage();
        this.layoutMode = mode;
        this.groupCache.clear();
        this.buildPageGroups();
        this.updatePreload(this.currentPage);
        if (this.host != null) {
            this.host.setupPager(this.currentPage, this.rightToLeft);
        }
    }

    public void setDocumentId(long id) {
        documentId = id;
    }

    /**
     * Slots are keyed by page index. pageIndex is overwritten with the caller's slot key on every
     * call, even for an existing slot.
     */
    private PageSlot getSlot(int idx, int slot) {
        PageSlot result = (PageSlot) this.slots.get(idx);
        if (result == null) {
            result = (PageSlot) this.recycledSlots.poll();
            if (result == null) {
                result = new PageSlot();
            }

            this.slots.put(idx, result);
        }

        result.pageIndex = slot;
        return result;
    }

    /**
     * Clears the closing flag set by close, so close can queue again.
     */
    public void notifyRenderComplete(ComicDatabase.ComicItem item) {
        closing = false;
        if (host != null && item != null) {
            host.openRecentItem(item);
        }
    }

    /**
     * Memoizes through groupCache. pageGroups must be non-null, and an out-of-range index returns
     * null.
     */
    private List findGroup(int slot) {
        List group = (List) this.groupCache.get(slot);
        if (group == null && slot >= 0 && slot < this.pageGroups.size()) {
            group = (List) this.pageGroups.get(slot);
            this.groupCache.put(slot, group);
        }

        return group;
    }

    public List getPages() {
        return pageEntries;
    }

    public boolean isClosing() { return closing; }

    /**
     * Null detaches the host. The same host is a no-op. A new host rereads its resources and
     * rebuilds groups if its layout setting differs; otherwise it only sets up the pager at the
     * current group.
     */
    public void setHost(AbstractReaderActivity activity) {
        if (activity == null) {
            host = null;
            return;
        }
        if (this.host == null || !this.host.equals(activity)) {
            Resources resources = activity.getResources();
            pageSpacing = (int) resources.getDimension(R.dimen.page_thumb_height);
            density = resources.getDisplayMetrics().density;
            this.host = activity;
            int layoutMode = AppSettings.getDoublePage(activity);
            if (this.layoutMode != layoutMode) {
                this.setLayoutMode(layoutMode);
            } else {
                activity.setupPager(currentPage, rightToLeft);
            }
        }
    }

    /**
     * Mode 4 skips rebuilding the pager; only the flag changes.
     */
    void toggleRightToLeft() {
        rightToLeft = !rightToLeft;
        if (host != null && layoutMode != 4) {
            host.pager.setAdapter(null);
            host.setupPager(currentPage, rightToLeft);
        }
    }

    void setRenderedPage(int page) {
        this.renderedPage = page;
    }

    /**
     * Runs once until notifyRenderComplete clears closing.
     */
    public void close(boolean closeApp) {
        if (!closing) {
            closing = true;
            CDisplayApp.getTaskHost().queueListFetch(getDocumentUri(), closeApp, this);
        }
    }


    /**
     * Page order is reversed for right-to-left except in mode 4. Every frame gets its page
     * dimensions, but only pages with a bitmap get an image. The timeline is unlocked in finally
     * so a failure while filling it does not leave it locked. group must be a valid index.
     */
    FrameTimeline createRenderBatch(int group) {
        if (pageEntries != null && pageGroups != null) {
            List pages = (List) pageGroups.get(group);
            FrameTimeline frameTimeline = new FrameTimeline(layoutMode != 4, pages.size());
            frameTimeline.lock();

            try {
                boolean reverse = rightToLeft && layoutMode != 4;

                for (int i = 0; i < pages.size(); i++) {
                    int srcIdx = (Integer) pages.get(reverse ? pages.size() - 1 - i : i);
                    PageSlot slot = (PageSlot) slots.get(srcIdx);
                    if (slot != null && slot.bitmap != null) {
                        frameTimeline.setFrame(i, slot.bitmap, slot.backgroundColor, srcIdx);
                    }

                    CacheEntry entry = (CacheEntry) pageEntries.get(srcIdx);
                    frameTimeline.setFrameDimensions(i, entry.width, entry.height, srcIdx);
                }
            } finally {
                frameTimeline.unlock();
            }

            return frameTimeline;
        }

        return null;
    }

    /**
     * Right-to-left puts the total first and uses a backslash. For group [4,5] of 20 pages,
     * left-to-right gives "5-6 / 20" and right-to-left gives "20 \ 6-5". Continuous modes use the
     * visible page range instead of the current group.
     */
    String getPageIndicator() {
        int total = pageEntries != null ? pageEntries.size() : 0;
        String result = null;
        if (pageGroups != null) {
            if (layoutMode >= 3) {
                result = firstVisiblePage != lastVisiblePage
                        ? (rightToLeft
                        ? String.format(Locale.US, "%d \\ %d-%d", total, lastVisiblePage + 1, firstVisiblePage + 1)
                        : String.format(Locale.US, "%d-%d / %d", firstVisiblePage + 1, lastVisiblePage + 1, total))
                        : (rightToLeft
                        ? String.format(Locale.US, "%d \\ %d", total, firstVisiblePage + 1)
                        : String.format(Locale.US, "%d / %d", firstVisiblePage + 1, total));
            } else {
                List pages = (List) pageGroups.get(currentPage);
                result = pages.size() > 1 && (Integer) pages.get(1) >= 0
                        ? (rightToLeft
                        ? String.format(Locale.US, "%d \\ %d-%d", total, ((Integer) pages.get(1)).intValue() + 1, ((Integer) pages.get(0)).intValue() + 1)
                        : String.format(Locale.US, "%d-%d / %d", ((Integer) pages.get(0)).intValue() + 1, ((Integer) pages.get(1)).intValue() + 1, total))
                        : (rightToLeft
                        ? String.format(Locale.US, "%d \\ %d", total, ((Integer) pages.get(0)).intValue() + 1)
                        : String.format(Locale.US, "%d / %d", ((Integer) pages.get(0)).intValue() + 1, total));
            }
        }

        return result;
    }

    void toggleInvert() {
        invertColors = !invertColors;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public CacheEntry getPage(int pageIndex) {
        return (CacheEntry) pageEntries.get(pageIndex);
    }

    public int getLayoutMode() {
        return modeFor(rightToLeft, doublePage);
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * checked needs at least two elements. Entries follow screen order, so right-to-left swaps
     * which array slot each page of a pair fills. Continuous modes or a missing group leave both
     * false.
     */
    public void getCheckedState(int group, boolean[] checked) {
        checked[0] = false;
        checked[1] = false;
        if (this.layoutMode <= 2 && this.checkedPages != null && this.pageGroups != null && group >= 0 && group < this.pageGroups.size()) {
            List pages = (List) this.pageGroups.get(group);
            if (pages != null && pages.size() > 0) {
                if (pages.size() == 1) {
                    checked[0] = this.checkedPages.get((Integer) pages.get(0), false);
                } else {
                    checked[this.rightToLeft ? 1 : 0] = this.checkedPages.get((Integer) pages.get(0), false);
                    checked[this.rightToLeft ? 0 : 1] = this.checkedPages.get((Integer) pages.get(1), false);
                }
            }
        }
    }

    /**
     * Turns the current group back into one page index. For a pair it gives the second page when
     * scrollForward is set or on the last group, otherwise the first. Continuous modes use
     * renderedPage with negatives raised to 0. Without groups, currentPage is returned as is.
     */
    int getTargetPage() {
        int result = currentPage;
        if (pageGroups != null) {
            if (layoutMode >= 3) {
                result = renderedPage >= 0 ? renderedPage : 0;
            } else {
                List groupPages = (List) pageGroups.get(currentPage);
                if (groupPages.size() > 1 && (Integer) groupPages.get(1) >= 0) {
                    result = scrollForward || currentPage == pageGroups.size() - 1 ? (Integer) groupPages.get(1) : (Integer) groupPages.get(0);
                } else {
                    result = (Integer) groupPages.get(0);
                }
            }
        }

        return result;
    }

    public boolean hasPages() {
        return pageGroups != null && pageEntries != null;
    }

    public SparseBooleanArray getSelectedPages() {
        return selectedPages;
    }

    /**
     * File-task callback. With a slot, the file is stored. State 1 goes back to 0 since the
     * pre-fetch is done, and state 2 queues the decode with the saved budget and zoom, keeping
     * state 2 for the result. A slot in state 0 just keeps the file. Without a slot the file goes
     * into the file cache for a later load.
     */
    public void setPageFile(int page, File file) {
        if (!this.destroyed) {
            PageSlot slot = (PageSlot) this.slots.get(page);
            PageLoader app = CDisplayApp.getTaskHost();
            if (slot != null) {
                if (file != null) {
                    slot.cacheFile = file;
                }
                switch (slot.state) {
                    case 1:
                        slot.state = 0;
                        break;
                    case 2:
                        if (file != null) {
                            app.queueThumbnail(page, file.getPath(), this, this.invertColors, this.antialias, this.fitToWidth, slot.renderWidth, slot.renderZoom);
                        }
                }
            } else if (file != null) {
                this.fileCache.put(page, file);
            }
        }
    }

    /**
     * Saved settings are applied before grouping so the restored page and direction shape the
     * groups. An SMB source not yet done, or a failed or pending load, raises the pre-fetch
     * distance to 4. An empty or null page list closes the host.
     */
    public void setPageData(List pageInfos, List pageLabels, int loadStatus, ComicDatabase.ReadingState state) {
        if (!this.destroyed) {
            if (state != null) {
                this.applySettings(state);
            }

            if (pageInfos != null && pageInfos.size() != 0) {
                if (UriUtils.isSmbScheme(this.currentUri) && loadStatus != CacheInputStream.STATUS_DONE || loadStatus == CacheInputStream.STATUS_FAILED || loadStatus == CacheInputStream.STATUS_PENDING) {
                    this.preloadDistance = 4;
                }

                this.pageEntries = pageInfos;
                this.pageLabels = pageLabels;
                // The restored page may be past the end of a shorter list, so all position fields
                // are clamped to the last page.
                if (this.currentPage >= pageInfos.size()) {
                    this.currentPage = pageInfos.size() - 1;
                    this.firstVisiblePage = this.currentPage;
                    this.lastVisiblePage = this.currentPage;
                    this.renderedPage = this.currentPage;
                }

                this.buildPageGroups();
                this.updatePreload(this.currentPage);
                if (this.host != null) {
                    this.host.updateIcons();
                    this.host.setupPager(this.currentPage, this.rightToLeft);
                }
            } else if (this.host != null) {
                this.host.finish();
            }
        }
    }

    /**
     * Render callback; only slots in state 2 take the image. The old bitmap is released first. The
     * image is kept if its crop factor nearly equals the requested zoom or canFitPage accepts its
     * pixel count. Otherwise it is shown once through a temporary handle and the page is queued
     * again. With no slot, the file is cached.
     */
    public void onPageRendered(int pageIndex, ImageSource imageSource, int backgroundColor, float cropFactor, File file) {
        if (!this.destroyed) {
            PageSlot slot = (PageSlot) this.slots.get(pageIndex);
            if (slot != null) {
                if (file != null) {
                    slot.cacheFile = file;
                }

                if (slot.state == 2) {
                    if (slot.bitmap != null) {
                        slot.bitmap.releaseIfUnused();
                        slot.bitmap = null;
                        slot.stale = false;
                    }

                    slot.state = 0;
                    if (imageSource != null && (MediaUtils.almostEqual(cropFactor, slot.renderZoom) || this.canFitPage(imageSource.getPixelCount(), ((CacheEntry) this.pageEntries.get(pageIndex)).area(), slot.renderWidth, slot.renderZoom))) {
                        slot.bitmap = new FrameHandle(imageSource);
                        slot.backgroundColor = backgroundColor;
                        if (this.host != null) {
                            AbstractReaderActivity.PageItem viewHolder = this.host.findPageHolderByIndex(slot.pageIndex);
                            if (viewHolder != null) {
                                viewHolder.setBitmap(pageIndex, slot.bitmap, slot.backgroundColor);
                            }
                        }
                    } else {
                        if (this.host != null && imageSource != null) {
                            AbstractReaderActivity.PageItem viewHolder = this.host.findPageHolderByIndex(slot.pageIndex);
                            if (viewHolder != null) {
                                FrameHandle ref = new FrameHandle(imageSource);

                                try {
                                    viewHolder.setBitmap(pageIndex, ref, backgroundColor);
                                } finally {
                                    // Releases the temporary handle if the view holder did not
                                    // keep it, so an image that was not kept is not leaked.
                                    ref.releaseIfUnused();
                                }
                            }
                        }

                        // State is already 0 and the bitmap cleared, so loadPage queues a fresh
                        // render with the recorded budget and zoom.
                        this.loadPage(pageIndex, slot.pageIndex, slot.renderWidth, slot.renderZoom);
                    }
                }
            } else if (file != null) {
                this.fileCache.put(pageIndex, file);
            }
        }
    }

    public boolean hasHost() {
        return this.host != null;
    }

    /**
     * LruCache calls entryRemoved for evictions and also for remove or replace. Only size
     * evictions queue the old file for deletion, and never while suppressDelete is set.
     */
    private static class FileCache extends LruCache {

        public boolean suppressDelete = false;

        FileCache(int max) {
            super(max);
        }

        protected void onFileEvicted(boolean evicted, Integer key, File oldValue, File newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            if (!this.suppressDelete && evicted && oldValue != null) {
                CDisplayApp.getTaskHost().queueFileUri(oldValue);
            }
        }

        @Override
        protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
            this.onFileEvicted(evicted, (Integer) key, (File) oldValue, (File) newValue);
        }
    }

    /**
     * Takes its own reference to the new image, releasing the previous one. A non-null result
     * clears renderRequested so startRender returns it. The text is stored even when the result is
     * null. The pager is invalidated to redraw.
     */
    public void setSearchResult(ImageSource result, String text) {
        if (renderResult != null) {
            renderResult.release();
            renderResult = null;
        }

        if (result != null) {
            result.retain();
            renderResult = result;
            renderRequested = false;
        }

        searchText = text;
        if (host != null) {
            host.pager.invalidate();
        }
    }

    public boolean isValidPage(int pageIndex) {
        return pageEntries != null && pageIndex >= 0 && pageIndex < pageEntries.size();
    }

    /**
     * Same layout as getPageIndicator without the total, using " | " between a pair; a single page
     * is the bare 1-based number.
     */
    String formatPageNumber(int index) {
        String result = null;
        if (this.pageGroups != null) {
            if (this.layoutMode >= 3) {
                result = this.firstVisiblePage != this.lastVisiblePage ? (this.rightToLeft ? String.format(Locale.US, "%d | %d", this.lastVisiblePage + 1, this.firstVisiblePage + 1) : String.format(Locale.US, "%d | %d", this.firstVisiblePage + 1, this.lastVisiblePage + 1)) : Integer.toString(this.firstVisiblePage + 1);
            } else {
                List page = (List) this.pageGroups.get(index);
                result = page.size() <= 1 || (Integer) page.get(1) < 0 ? Integer.toString((Integer) page.get(0) + 1) : (this.rightToLeft ? String.format(Locale.US, "%d | %d", (Integer) page.get(1) + 1, (Integer) page.get(0) + 1) : String.format(Locale.US, "%d | %d", (Integer) page.get(0) + 1, (Integer) page.get(1) + 1));
            }
        }
        return result;
    }

    /**
     * rank is the group index written by buildPageGroups; an invalid page gives -1.
     */
    public int getGroupIndex(int pageIndex) {
        return this.pageEntries != null && pageIndex >= 0 && pageIndex < this.pageEntries.size() ? ((CacheEntry) this.pageEntries.get(pageIndex)).rank : -1;
    }

    /**
     * Search results go to the host preview. Otherwise the page is mapped to its group via rank
     * and the image is handed to the host's thumbnail handler.
     */
    public void renderPage(int index, ImageSource result, boolean searchResult) {
        if (!this.destroyed) {
            if (this.host != null && this.pageEntries != null && result != null) {
                if (searchResult) {
                    if (this.host.preview != null) {
                        this.host.preview.showPreview(result);
                    }
                } else if (this.pageGroups != null) {
                    int group = ((CacheEntry) this.pageEntries.get(index)).rank;
                    this.host.onThumbnailLoaded(group, index, result);
                }
            }
        }
    }

    /**
     * With checkVisible, it asks the host: a preview exists, or the page's group has a pending
     * thumbnail. Otherwise it is true when the slot exists, has no usable bitmap (none or stale)
     * and its recorded zoom nearly equals zoom.
     */
    public boolean isPageLoaded(int page, boolean checkVisible, boolean isPreview, float zoom) {
        boolean result = true;
        if (checkVisible) {
            AbstractReaderActivity host = this.getHost();
            if (isPreview) {
                result = host != null && host.preview != null;
            } else if (this.pageEntries != null) {
                int group = ((CacheEntry) this.pageEntries.get(page)).rank;
                result = host != null && host.isThumbnailPending(group);
            } else {
                result = false;
            }
        } else {
            synchronized (this.slots) {
                PageSlot slot = (PageSlot) this.slots.get(page);
                result = this.host != null && slot != null && (slot.bitmap == null || slot.stale) && MediaUtils.almostEqual(slot.renderZoom, zoom);
            }
        }

        return result;
    }

    /**
     * Re-runs preload for the current group when groups exist and reports whether it did.
     */
    boolean refreshGroups() {
        boolean result = false;
        if (this.pageGroups != null && this.pageGroups.size() > 0) {
            result = true;
            this.updatePreload(this.currentPage);
        }

        return result;
    }

    /**
     * A temporary copy is queued for deletion. Slots are recycled with a null cache so their files
     * are not put back. suppressDelete is set before evictAll so the cached files are not queued
     * for deletion. The destroyed flag turns later async callbacks into no-ops.
     */
    public void destroy() {
        if (hasTempUri && currentUri != null)
            CDisplayApp.getTaskHost().queueUriDelete(currentUri);

        currentUri = null;
        if (pageEntries != null) {
            pageEntries.clear();
            pageEntries = null;
        }
        pageLabels = null;
        hasTempUri = false;
        for (int i = 0; i < slots.size(); i++)
            ((PageSlot) slots.valueAt(i)).recycle(0, null);
        slots.clear();
        groupCache.clear();
        groupCache = null;
        recycledSlots.clear();
        recycledSlots = null;
        fileCache.suppressDelete = true;
        fileCache.evictAll();
        fileCache = null;
        if (renderResult != null) {
            renderResult.release();
            renderResult = null;
        }
        host = null;
        currentPage = 0;
        firstVisiblePage = 0;
        lastVisiblePage = 0;
        renderedPage = 0;
        checkedPages = null;
        selectedPages.clear();
        documentId = 0;
        destroyed = true;
    }
}
