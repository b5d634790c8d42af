/*
 * Keeps the layout and render state of one open document for a viewer activity. rebuildRows groups
 * pages into rows (a single page, a pair, or one row holding every page), and updateWindow picks a
 * window of rows around the current slot: renderPage decodes the near rows at sizes shared out
 * from the cache budget, loadRow only extracts the farther ones, and page states outside the
 * window are released. The loader callbacks onThumbReady, onPageDecoded and onPageImage move each
 * PageState from EXTRACTING through RENDERING to IDLE and hand bitmaps to the host's holders. Page
 * files pass between PageState and an LRU FileCache, which deletes the files it evicts.
 * updateWindow, updateTiles, detachHost and isPageReady synchronize on pageStates, and destroy
 * releases everything so that the callbacks return early afterwards.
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

import loader.ImageLoader;
import loader.Services;

import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.util.FileUtils;
import com.galdenor.cdisplay.free.R;

import storage.UriUtils;

import com.galdenor.cdisplay.settings.Settings;

import graphics.BitmapRef;
import graphics.PageStrip;

import model.Page;
import model.PageMode;
import model.Section;

import render.PageRenderTask;

import document.PdfSupport;
import document.RenderEvents;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Controller for a single open document.
 */
public class DocumentViewer
{
    /** Page scale used for PDF documents. */
    public static int pdfMode = 1;
    /** Page scale used for other documents. */
    public static int defaultMode;

    private ViewerActivity host; // null until attached
    public Uri fileUri;
    private Queue<PageState> pageStatePool; // pool of free PageState instances
    private final SparseArray<PageState> pageStates; // state of individual pages
    private final Queue<List<Integer>> rowPool; // pool of free row lists
    /**
     * Holds only the rows that getCachedRow has handed out. updateWindow drops entries outside its
     * window and releases the page states of their pages.
     */
    private SparseArray<List<Integer>> rowCache; // rows in use, by slot
    protected List<List<Integer>> pageRows; // lists of page numbers that represent a row
    private FileCache fileCache; // cache for recently used page cache files - only page numbers are used as keys
    private List<Page> pages;
    /**
     * rebuildRows handles the values 0 to 4. Values 3 and 4 put every page in one row, and
     * updateWindow then leaves rendering to updateTiles.
     */
    int viewMode; // view mode
    boolean reversed, spreadMode;
    /**
     * Between computeTargetIndex and rebuildRows this holds a page index rather than a slot.
     * rebuildRows converts it back to a slot in modes 1 and 2; in mode 0 slots and page indices
     * coincide.
     */
    private int currentIndex; // current row slot
    private int firstIndex, lastIndex; // for thumbs view, first and last page number in viewport
    private int pageTarget; // cache for targeted page number
    private SparseBooleanArray bookmarks; // bookmarked pages
    private boolean fitToWidth, rendering;
    public int viewWidth, viewHeight;
    private boolean exporting = false;
    float zoom = 1.0f;
    boolean twoPage;
    public boolean showThumbnails, nightMode; // draw modes
    boolean scrollingDown;
    /**
     * preloadStep grows by one on each updateWindow call, up to preloadRange, and falls back to 0
     * when the scroll direction flips or the rows are rebuilt. This widens the loaded window
     * gradually.
     */
    private int preloadRange = 0, preloadStep = 0; // preloading range (0..range)
    private long documentId = 0; // in-app internal id
    /**
     * Takes the value of the static defaultMode at construction time. Setting a URI whose last
     * segment has the extension pdf switches it to pdfMode.
     */
    public int pageScale = defaultMode; // set to pdfMode for PDF documents
    public Uri pendingUri;

    public boolean pending = false;
    public int thumbHeight;
    public float density;

    /**
     * Settings.getCacheSize multiplied by 1,000,000. updateWindow and updateTiles divide this by
     * the summed page heights or measures to get a render scale.
     */
    private final int cacheBytes; // Image cache allocation
    public List<Section> outline;
    private boolean destroyed = false; // whether this is about to be released

    /**
     * Keyed by row slot, not by page index, so it has to be rebuilt whenever rows are regrouped.
     */
    private final SparseBooleanArray selectedPages; // rows that contain bookmarked pages
    private PageRenderTask renderTask = null; // current render task
    private String label = null; // label of the current render task

    /**
     * Reads the display flags and view mode from Settings for the host. Creates empty pools and a
     * file cache of 50 entries; pages stay null until setPages.
     */
    DocumentViewer(ViewerActivity host)
    {
	twoPage = Settings.isTwoPage(host);
	showThumbnails = Settings.isShowThumbnails(host);
	pageStatePool = new LinkedBlockingQueue<>();
	rowPool = new LinkedBlockingQueue<>();
	pageStates = new SparseArray<>();
	rowCache = new SparseArray<>();
	fileCache = new FileCache(50);
	pages = null;
	outline = null;
	pendingUri = null;
	ownsTempFile = false;
	viewMode = Settings.getViewMode(host);
	reversed = Settings.isReversed(host);
	spreadMode = Settings.isSpreadMode(host);
	nightMode = Settings.isNightMode(host);
	this.host = host;
	Resources res = host.getResources();
	thumbHeight = (int) res.getDimension(R.dimen.page_thumb_height);
	density = res.getDisplayMetrics().density;
	cacheBytes = Settings.getCacheSize(host) * 1000000;
	currentIndex = firstIndex = lastIndex = pageTarget = 0;
	bookmarks = null;
	selectedPages = new SparseBooleanArray();
    }

    /**
     * Decides whether an already decoded bitmap of renderedSize can be kept for a request of
     * allocatedSize. When rendererScale is below 1, the page height is reduced by the square of
     * the scale first. For example, scale 1, pageWidth 800, renderedSize 900 and allocatedSize
     * 1000 give 800 < 900, so it returns true. With pageWidth 1000, renderedSize 800 and
     * allocatedSize 900, no branch matches and it returns false.
     */
    private boolean fitsBudget(int renderedSize, int pageWidth, int allocatedSize, float rendererScale)
    {
	if (renderedSize > allocatedSize)
	    return false;
	// With rendererScale 0.5 and pageWidth 1000 this gives 250.
	float outWidth = rendererScale < 1.f ? pageWidth * rendererScale * rendererScale : pageWidth;
	if (outWidth == renderedSize)
	    return true;
	else if (outWidth < renderedSize)
	    return true;
	else if (outWidth < allocatedSize)
	    return false;
	else if (allocatedSize == renderedSize)
	    return true;
	return false;
    }

    /**
     * Starts extraction, but no decoding, for each page of the row in the slot. Slots outside
     * pageRows give a null row and are skipped.
     */
    private void loadRow(int slot)
    {
	List<Integer> row = getCachedRow(slot);
	if (row != null)
	    for (int r = 0; r < row.size(); ++r)
	    {
		int pn = row.get(r);
		if (pn >= 0)
		    ensureLoaded(pn, slot);
	    }
    }

    private void rebuildRows()
    {
	if (pages == null)
	    return;

	// Resetting the preload step makes the next updateWindow start again from a narrow window.
	preloadStep = 0;
	// groups pages into rows depending on view mode
	// clears caches
	if (pageRows == null)
	    pageRows = new ArrayList<>();
	else
	    recycleRows();

	// The first and last visible indices collapse onto currentIndex, which at this point may hold
	// a page index.
	lastIndex = firstIndex = currentIndex;
	selectedPages.clear();
	switch (viewMode)
	{
	case 0: // one page per row
	    for (int pn = 0; pn < pages.size(); ++pn)
	    {
		// In this mode the slot of each page equals its index, so currentIndex needs no
		// conversion.
		pages.get(pn).thumbHeight = pn;
		pageRows.add(singleRow(pn));
		// bookmarks
		if (bookmarks != null && bookmarks.get(pn, false))
		    selectedPages.put(pn, true);
	    }
	    break;
	case 1:
	case 2: // pages paired into rows
	    // In mode 2, last marks the highest page that must not start a pair. For example, if pages
	    // 0 and 1 are both paired but cannot pair with each other, last becomes 1; page 1 then
	    // gets a row of its own, and page 2 may pair with page 3. In mode 1, page 1 would try to
	    // pair with page 2 instead.
	    boolean forced = viewMode == 2;
	    int newSlot = currentIndex, y = 0;
	    int last = 0; // to handle withdrawn pairings
	    for (int pn = 0; pn < pages.size();)
	    {
		Page p = pages.get(pn);
		p.thumbHeight = y;
		List<Integer> row;
		row = singleRow(pn);

		// pageRows.size() is the slot this row is about to take, so the bookmark flag is stored by
		// slot.
		if (bookmarks != null && bookmarks.get(pn, false))
		    selectedPages.put(pageRows.size(), true);
		// Converts the page index held in currentIndex into its slot. scrollingDown is set to
		// false here and to true when the target is the second page of a pair, so that
		// computeTargetIndex returns the same page later.
		if (pn == currentIndex)
		{
		    scrollingDown = false;
		    newSlot = y;
		}
		// Only pages after the blocker try to pair. In mode 1 every page tries.
		if (!forced || pn > last)
		{
		    if (pn + 1 < pages.size())
		    {
			Page nextPage = pages.get(pn + 1);
			if (p.isPaired() && nextPage.isPaired())
			{
			    if (p.canPairWith(nextPage)) // try to pair
			    {
				row.add(pn + 1); // join pair
				// bookmarks
				if (bookmarks != null && bookmarks.get(pn + 1, false))
				    selectedPages.put(pageRows.size(), true);
				nextPage.thumbHeight = y;
				if (pn + 1 == currentIndex)
				{
				    scrollingDown = true;
				    newSlot = y;
				}
				++pn;
			    }
			    else
				last = pn + 1; // incomplete pair; here's the blocker for next check
			}
			else if (!p.canPairWith(nextPage))
			    last = pn + 1; // incomplete pair; here's the blocker for next check
		    }
		}
		else if (forced && pn == last && !p.isPaired()) // must claim right side alone
		    last = pn + 1; // here's the blocker for next check

		++pn;
		pageRows.add(row);
		++y;
	    }
	    currentIndex = newSlot;
	    break;
	case 3:
	case 4: // all pages in one row
	    // A single row receives every page, so each page's slot is 0 and the current slot resets
	    // to 0.
	    List<Integer> row = obtainRow();
	    for (int pn = 0; pn < pages.size(); ++pn)
	    {
		Page p = pages.get(pn);
		p.thumbHeight = 0;
		row.add(pn);
	    }
	    pageRows.add(row);
	    currentIndex = 0;
	    break;
	}
    }

    /**
     * Copies a row from pageRows into rowCache on first use. This lets updateWindow find and
     * release it later. Slots outside pageRows return null.
     */
    private List<Integer> getCachedRow(int draw)
    {
	List<Integer> row = rowCache.get(draw);
	if (row == null)
	    if (draw >= 0 && draw < pageRows.size())
	    {
		row = pageRows.get(draw);
		rowCache.put(draw, row);
	    }
	return row;
    }

    /**
     * Only the third and fourth arguments are used, taken as height and width in that order.
     */
    private void onViewSize(int left, int top, int height, int width, int right, int bottom)
    {
	viewWidth = width;
	viewHeight = height;
    }

    /**
     * Reuses a pooled PageState when the page has none. Each call records the slot, so later
     * holder lookups go to the row that last asked for the page.
     */
    private PageState getPageState(int index, int slot)
    {
	PageState state = pageStates.get(index);
	if (state == null)
	{
	    state = pageStatePool.poll();
	    if (state == null)
		state = new PageState();
	    pageStates.put(index, state);
	}
	state.slot = slot;
	return state;
    }

    /**
     * Renders each page of a one- or two-page row at its height times scale. In a pair with
     * unequal pageScale values, the page with the smaller value gets the ratio as its scale; for
     * example, pageScale 2 on the left and 1 on the right renders the right page at 2.0. Rows of
     * other lengths, such as the single row of modes 3 and 4, render nothing here.
     */
    private void scaleRow(int slot, float scale)
    {
	List<Integer> row = getCachedRow(slot);
	if (row == null || host == null)
	    return;

	switch (row.size())
	{
	case 2:
	    int left = row.get(0);
	    int right = row.get(1);
	    // The right entry must be above 0, while the left entry may be 0.
	    if (left >= 0 && right > 0)
	    {
		Page l = pages.get(left), r = pages.get(right);
		int d1 = l.pageScale, d2 = r.pageScale;
		if (d1 == d2)
		{
		    renderPage(left, slot, (int) Math.round(pages.get(left).getHeight() * scale), 1.f);
		    renderPage(right, slot, (int) Math.round(pages.get(right).getHeight() * scale), 1.f);
		}
		else if (d1 > d2)
		{
		    renderPage(left, slot, (int) Math.round(pages.get(left).getHeight() * scale), 1.f);
		    renderPage(right, slot, (int) Math.round(pages.get(right).getHeight() * scale), d1 / (float) d2);
		}
		else
		{
		    renderPage(left, slot, (int) Math.round(pages.get(left).getHeight() * scale), d2 / (float) d1);
		    renderPage(right, slot, (int) Math.round(pages.get(right).getHeight() * scale), 1.f);
		}
	    }
	    break;
	case 1:
	    int left1 = row.get(0);
	    if (left1 >= 0)
		renderPage(left1, slot, (int) Math.round(pages.get(left1).getHeight() * scale), 1.f);
	    break;
	}
    }

    /**
     * Lists come from the pool when one is free. recycleRows clears each list before returning it,
     * so lists handed out here start empty.
     */
    private List<Integer> obtainRow()
    {
	List<Integer> row = rowPool.poll();
	if (row == null)
	    row = new ArrayList<>();
	return row;
    }

    // Requests extraction of the page file unless it is already known
    private void ensureLoaded(int index, int slot)
    {
	PageState state = getPageState(index, slot);
	// The file is taken out of fileCache with remove, which moves it to the page state without
	// deleting it. Only when neither the state nor the cache has a file is extraction requested.
	// onThumbReady later moves the state on from EXTRACTING.
	if (state.state == PageState.IDLE && state.file == null && ((state.file = fileCache.remove(index)) == null))
	{
	    Services.getLoader().extractPage(index, this);
	    state.state = PageState.EXTRACTING;
	}
    }

    private List<Integer> singleRow(int pn)
    {
	List<Integer> row = obtainRow();
	row.add(pn);
	return row;
    }

    /**
     * Clears each row list and returns it to the pool before the list of rows is emptied, so the
     * pool can be reused by the next rebuild.
     */
    private void recycleRows()
    {
	for (int p = 0; p < pageRows.size(); ++p)
	{
	    List<Integer> row = pageRows.get(p);
	    if (row != null)
	    {
		row.clear();
		rowPool.offer(row);
	    }
	}
	pageRows.clear();
    }

    /**
     * Requests a bitmap for the page at the given size and scale unless the current, non-stale
     * bitmap has the same scale or still passes fitsBudget. A bitmap that does not pass is marked
     * stale but stays shown until a new one arrives.
     */
    private void renderPage(int index, int slot, int size, float scale)
    {
	Page page = pages.get(index);
	page.size = size;
	PageState state = getPageState(index, slot);

	if (state.bitmap != null && !state.stale)
	{
	    if (FileUtils.nearlyEqual(state.scale, scale) || fitsBudget(state.bitmap.getSize(), page.getHeight(), size, scale))
	    {
		// current bitmap is good enough
		state.scale = scale;
		state.state = PageState.IDLE;
		return;
	    }
	    else
		state.stale = true;
	}

	ImageLoader imgTasks = Services.getLoader();
	switch (state.state)
	{
	// While a page is still being extracted, only the target is recorded; onThumbReady starts the
	// decode once the file arrives.
	case PageState.EXTRACTING:
	    state.state = PageState.RENDERING;
	    state.size = size;
	    state.scale = scale;
	    break;
	// A decode is already in flight. Updating the target lets onPageDecoded compare the result
	// against the newest request.
	case PageState.RENDERING:
	    state.size = size;
	    state.scale = scale;
	    break;
	case PageState.IDLE:
	    // A page file from the cache is decoded directly; otherwise the loader decodes the page
	    // from the document.
	    if (state.file == null)
		state.file = fileCache.remove(index);
	    if (state.file != null)
		imgTasks.decodeFile(index, state.file.getPath(), this, twoPage, showThumbnails, nightMode, size, scale);
	    else
		imgTasks.decodePage(index, this, false, twoPage, false, showThumbnails, nightMode, size, scale);
	    state.state = PageState.RENDERING;
	    state.size = size;
	    state.scale = scale;
	    break;
	}
    }

    /**
     * Gets page object for index.
     *
     * @param pn
     *            0-based page index.
     * @return Page object.
     */
    public Page getPage(int pn)
    {
	return pages.get(pn);
    }

    /**
     * Releases all page states and, when closing, saves the position.
     */
    void detachHost(ViewerActivity oldHost, boolean history, boolean closing)
    {
	// Every page state is reset, its file is moved into fileCache under its page index, and the
	// state goes back to the pool. The next host then starts without bitmaps but can reuse the
	// files.
	synchronized (pageStates)
	{
	    for (int r = 0; r < pageStates.size(); ++r)
	    {
		PageState state = pageStates.valueAt(r);
		if (state != null)
		{
		    state.reset(pageStates.keyAt(r), fileCache);
		    pageStatePool.offer(state);
		}
	    }
	    pageStates.clear();
	}

	if (closing)
	{
	    // The window is rebuilt before the document is closed, so computeTargetIndex and
	    // pageTarget reflect the final position.
	    updateWindow(currentIndex);
	    FileUtils.closeDocument(oldHost.getDocument().getPath(), history);
	}
    }

    /**
     * Combines two flags into a mode number from 1 to 4.
     *
     * @param twoPage
     *            First flag.
     * @param spreadMode
     *            Second flag.
     * @return Mode number.
     */
    public int modeFor(boolean twoPage, boolean spreadMode)
    {
	// true/false gives 2, false/true gives 3, and both true give 4. applySettings decodes these
	// numbers back into reversed and spreadMode.
	return twoPage ? (spreadMode ? 4 : 2) : spreadMode ? 3 : 1;
    }

    /**
     * Returns the one-based page numbers of a row, such as "3-4", or "4-3" when reversed. It
     * returns null for modes 3 and 4 and for slots outside the rows.
     */
    String pageNumberText(int slot)
    {
	if (pageRows != null && slot >= 0 && slot < pageRows.size() && viewMode < 3)
	{
	    List<Integer> pages = pageRows.get(slot);
	    if (pages.size() > 1 && pages.get(1) >= 0)
		if (reversed)
		    return String.format(Locale.US, "%d-%d", pages.get(1) + 1, pages.get(0) + 1);
		else
		    return String.format(Locale.US, "%d-%d", pages.get(0) + 1, pages.get(1) + 1);
	    else if (reversed)
		return String.format(Locale.US, "%d", pages.get(0) + 1);
	    else
		return String.format(Locale.US, "%d", pages.get(0) + 1);
	}
	return null;
    }

    public boolean isRenderingFor(boolean fitToWidth)
    {
	// True only while a whole-document render requested for the same fitToWidth flag is still
	// pending. setRenderTask clears the flag.
	return rendering && (fitToWidth == this.fitToWidth) && !destroyed;
    }

    /**
     * Receives a decoded page bitmap, or null when decoding failed.
     *
     * @param pageOffset
     *            Page index.
     * @param renderTask
     *            Render task holding the bitmap, or null.
     * @param dominantColor
     *            Background color for the page.
     * @param pageScale
     *            Scale the bitmap was decoded for.
     * @param cache
     *            Page cache file otherwise null.
     */
    public void onPageDecoded(int pageOffset, PageRenderTask renderTask, int dominantColor, float pageScale, File cache)
    {
	if (destroyed)
	    return;

	// A page without a state is no longer in the window. Its file is still kept in fileCache so
	// that a later request can skip extraction.
	PageState state = pageStates.get(pageOffset);
	if (state == null)
	{
	    if (cache != null)
		fileCache.put(pageOffset, cache);
	    return;
	}
	if (cache != null)
	    state.file = cache;
	// Results that arrive in any state other than RENDERING are dropped.
	switch (state.state)
	{
	case PageState.RENDERING:
	    if (state.bitmap != null)
	    {
		// The stale bitmap is released before the result is judged, so a rejected result leaves
		// the page with no stored bitmap.
		state.bitmap.release();
		state.bitmap = null;
		state.stale = false;
	    }
	    state.state = PageState.IDLE;
	    // The result is rejected when it is missing, or when it was decoded for another scale and
	    // does not fit the newest target size. A rejected but non-null result is still shown once
	    // through a temporary reference, and the page is requested again.
	    if (renderTask == null || (!FileUtils.nearlyEqual(pageScale, state.scale)
		    && !fitsBudget(renderTask.getSize(), pages.get(pageOffset).getHeight(), state.size, state.scale)))
	    {
		if (host != null && renderTask != null)
		{
		    ViewerActivity.PageHolder holder = host.findHolder(state.slot);
		    if (holder != null)
		    {
			BitmapRef ref = new BitmapRef(renderTask);
			try
			{
			    holder.setBitmap(pageOffset, ref, dominantColor);
			}
			finally
			{
			    // release the temporary reference
			    ref.release();
			}
		    }
		}
		renderPage(pageOffset, state.slot, state.size, state.scale);
	    }
	    else
	    {
		// An accepted result is kept as the page's bitmap, so buildStrip and later holders can
		// reuse it without decoding again.
		state.bitmap = new BitmapRef(renderTask);
		state.backgroundColor = dominantColor;
		if (host != null)
		{
		    ViewerActivity.PageHolder holder = host.findHolder(state.slot);
		    if (holder != null)
			holder.setBitmap(pageOffset, state.bitmap, state.backgroundColor);
		}
	    }
	    break;
	default:
	    // stay
	    break;
	}
    }

    /**
     * Applies new settings.
     *
     * @param settings
     *            Current settings.
     */
    public void applySettings(RenderEvents.DocumentSettings settings)
    {
	// Restoring the page puts a page index, not a slot, into currentIndex. setPages relies on
	// rebuildRows to convert it.
	if (Settings.isRestorePage(Services.getInstance()))
	{
	    currentIndex = firstIndex = lastIndex = pageTarget = settings.pageIndex;
	}

	// The layout numbers are those of modeFor(reversed, spreadMode): 1 is neither flag, 2 is
	// reversed only, 3 is spread only, and 4 is both. Zero keeps the current flags.
	if (settings.layoutMode > 0)
	    switch (settings.layoutMode)
	    {
	    case 1:
		reversed = spreadMode = false;
		break;
	    case 2:
		reversed = true;
		spreadMode = false;
		break;
	    case 3:
		reversed = false;
		spreadMode = true;
		break;
	    case 4:
		reversed = spreadMode = true;
		break;
	    }

	// For nightMode and twoPage, 0 keeps the current value, 1 turns the flag off, and any other
	// positive value turns it on.
	if (settings.nightMode > 0)
	    nightMode = settings.nightMode != 1;

	// two page
	if (settings.twoPage > 0)
	    twoPage = settings.twoPage != 1;

	bookmarks = settings.bookmarks;
    }

    void saveState(Context activity)
    {
	// Stores the position and only those flags that differ from the global settings. 0 means
	// unchanged; otherwise the layout number, or 1 for off and 2 for on, is stored. These are the
	// codes applySettings reads back.
	if (documentId > 0 && pages != null)
	{
	    int numPages = pages.size();
	    int oldIndex;
	    // In single-row modes the last page is saved when it is visible, because
	    // computeTargetIndex would return pageTarget instead.
	    if (viewMode >= 3 && lastIndex == numPages - 1) // if thumb and last page was visible
		oldIndex = lastIndex;
	    else
		oldIndex = computeTargetIndex();
	    int oldMode = modeFor(Settings.isReversed(activity), Settings.isSpreadMode(activity));
	    int mode = modeFor(reversed, spreadMode);
	    int difMode = oldMode == mode ? 0 : mode;
	    boolean oldNight = Settings.isNightMode(activity);
	    int difNight = oldNight == nightMode ? 0 : nightMode ? 2 : 1;
	    boolean twoPage = Settings.isTwoPage(activity);
	    int difTwo = twoPage == this.twoPage ? 0 : this.twoPage ? 2 : 1;
	    Services.getLoader().saveDocumentState(documentId, fileUri, oldIndex, numPages, difMode, difNight, difTwo,
		    bookmarks);
	}
    }

    /**
     * Receives a prepared page image.
     *
     * @param pageOffset
     *            Page index.
     * @param temp
     *            Image task.
     * @param full
     *            Whether the image goes to the thumbnail pane.
     */
    public void onPageImage(int pageOffset, PageRenderTask temp, boolean full)
    {
	if (destroyed)
	    return;
	ViewerActivity activity = host;
	if (activity == null || pages == null || temp == null)
	{
	    // let recycle
	    return;
	}
	// Images for the thumbnail pane bypass the rows.
	if (full)
	{
	    // thumb pane
	    ScrollHelper tcl = activity.thumbPane;
	    if (tcl != null)
		tcl.setImage(temp);
	    return;
	}
	if (pageRows == null)
	{
	    // let recycle
	    return;
	}

	// The slot is read from the page's thumbHeight field, which rebuildRows sets to the row slot.
	int slot = pages.get(pageOffset).thumbHeight;
	host.setPageImage(slot, pageOffset, temp);
    }

    public void setDocumentUri(Uri uri)
    {
	this.fileUri = uri;
	String ext = FileUtils.getExtension(uri.getLastPathSegment());
	if ("pdf".equals(ext))
	    pageScale = pdfMode;
    }

    /**
     * Opens a document. For a stored document the URI is first copied to the
     * location the application gives for it.
     *
     * @param uri
     *            Document URI; null closes the host.
     * @param simpleType
     *            Passed on when resolving the copy location.
     */
    public void openDocument(Uri uri, String simpleType)
    {
	if (destroyed)
	    return;
	pending = false;
	if (uri == null)
	{
	    if (host != null)
		host.finish();
	    return;
	}

	// For a document with a stored id, the URI is copied to the application's location. On success
	// the stored URI is updated and the copy is not deleted on destroy. Otherwise the given URI is
	// opened, and destroy deletes it through the loader.
	if (documentId > 0)
	{
	    MainApplication app = (MainApplication) Services.getInstance();
	    Uri copyUri = app.getCopyUri(fileUri, simpleType);
	    if (copyUri != null)
	    {
		if (UriUtils.copy(app, uri, copyUri))
		{
		    Services.getLoader().updateDocumentUri(documentId, copyUri);
		    ownsTempFile = false;
		    uri = copyUri;
		}
		else
		    ownsTempFile = true;
	    }
	    else
		ownsTempFile = true;
	}
	else
	    ownsTempFile = true;

	setPendingUri(uri);
	Services.getLoader().loadPages(this);
    }

    boolean reloadIfLaidOut()
    {
	// Returns false before any rows exist, so the caller can tell whether the window was
	// refreshed.
	if (pageRows == null || pageRows.size() <= 0)
	    return false;

	updateWindow(currentIndex);
	return true;
    }

    /**
     * Turns the current slot into a page index. Modes 3 and 4 return pageTarget, or 0 when it is
     * negative. Otherwise the second page of a pair is returned when scrollingDown is set or the
     * row is the last one, and the first page in every other case. Without rows, currentIndex is
     * returned as it is.
     */
    int computeTargetIndex()
    {
	if (pageRows != null)
	{
	    if (viewMode >= 3)
	    {
		return pageTarget >= 0 ? pageTarget : 0;
	    }

	    // two and single
	    List<Integer> pages = pageRows.get(currentIndex);
	    if (pages.size() > 1 && pages.get(1) >= 0
		    && (scrollingDown || currentIndex == pageRows.size() - 1))
		return pages.get(1);
	    else
		return pages.get(0);
	}
	return currentIndex;
    }

    public boolean isPageReady(int pn, boolean withStrip, boolean thumbsPane, float scale)
    {
	// For strip requests, readiness means only that the target view exists: the thumbnail pane, or
	// a visible slot for the page's row.
	if (withStrip)
	{
	    ViewerActivity host = getHost();
	    if (thumbsPane)
		return host != null && host.thumbPane != null;
	    if (pages != null)
	    {
		int slot = pages.get(pn).thumbHeight;
		return host != null && host.isSlotVisible(slot);
	    }
	    return false;
	}

	synchronized(pageStates)
	{
	    PageState state = pageStates.get(pn);
	    // A page decode is still wanted only while the state exists, has no usable bitmap, and
	    // still targets the same scale.
	    return host != null && state != null &&
		    (state.bitmap == null || state.stale) && FileUtils.nearlyEqual(state.scale, scale);
	}
    }

    public void setViewMode(int newMode)
    {
	// The adapter is detached while rows are regrouped. currentIndex becomes a page index, so
	// rebuildRows can find that page in the new grouping.
	if (host != null)
	    host.pageList.setAdapter(null);
	currentIndex = computeTargetIndex();
	viewMode = newMode;
	rowCache.clear();
	rebuildRows();
	updateWindow(currentIndex);
	ViewerActivity activity = host;
	if (activity != null)
	    activity.showSlot(currentIndex, reversed);
    }

    public ViewerActivity getHost()
    {
	return host;
    }

    public void setHost(ViewerActivity host)
    {
	if (host == null)
	{
	    this.host = null;
	    return;
	}
	// Attaching the same host again changes nothing. A new host rereads the thumbnail height and
	// density, then either applies its stored view mode or scrolls to the current slot.
	if (this.host != null && this.host.equals(host))
	    return;
	Resources res = host.getResources();
	thumbHeight = (int) res.getDimension(R.dimen.page_thumb_height);
	density = res.getDisplayMetrics().density;
	this.host = host;
	int mode = Settings.getViewMode(host);
	if (viewMode != mode)
	    setViewMode(mode);
	else
	    host.showSlot(currentIndex, reversed);
    }

    public boolean isAttached()
    {
	return host != null;
    }

    /**
     * The new task is retained and any previous one released, so this controller holds exactly one
     * reference. Receiving a task ends the pending request, so obtainRenderTask can start another.
     */
    public void setRenderTask(PageRenderTask renderTask, String label)
    {
	if (this.renderTask != null)
	{
	    this.renderTask.release();
	    this.renderTask = null;
	}
	if (renderTask != null)
	{
	    renderTask.retain();
	    this.renderTask = renderTask;
	    rendering = false;
	}
	this.label = label;

	if (host != null)
	    host.pageList.invalidate();
    }

    public int getCurrentIndex()
    {
	return currentIndex;
    }

    public String getLabel()
    {
	return label;
    }

    void toggleTwoPage()
    {
	twoPage = !twoPage;
    }

    public void onRenderComplete(RenderEvents.Result message)
    {
	// The export flag is cleared before the host check, so a new export can start even if no host
	// shows this result.
	exporting = false;
	ViewerActivity activity = host;
	if (activity == null || message == null)
	    return;
	activity.showRenderResult(message);
    }

    /**
     * Builds the strip for a row. In mode 4 pages keep document order; otherwise the reversed flag
     * flips their order. Pages that already have a bitmap get it attached, and every page gets its
     * width and pageScale. endUpdate runs even if a call fails.
     */
    PageStrip buildStrip(int slot)
    {
	if (pages == null || pageRows == null)
	    return null;
	List<Integer> sequence = pageRows.get(slot);
	PageStrip composition = new PageStrip(viewMode != 4, sequence.size());
	composition.beginUpdate();
	try
	{
	    boolean reversed = this.reversed && viewMode != 4;
	    for (int h = 0; h < sequence.size(); ++h)
	    {
		int p = sequence.get(reversed ? sequence.size() - 1 - h : h);

		PageState state = pageStates.get(p);
		if (state != null && state.bitmap != null)
		    composition.setBitmap(h, state.bitmap, state.backgroundColor, p);

		Page page = pages.get(p);
		composition.setPage(h, page.width, page.pageScale, p);
	    }
	}
	finally
	{
	    composition.endUpdate();
	}
	return composition;
    }

    public void refreshLayout()
    {
	if (host == null)
	    return;
	host.pageList.setAdapter(null);
	// Converts to a page index first, as in setViewMode. Without rows there is nothing to regroup,
	// so the call returns after clearing the row cache.
	currentIndex = computeTargetIndex();
	rowCache.clear();
	if (pageRows == null)
	    return;
	rebuildRows();
	updateWindow(currentIndex);
	host.showSlot(currentIndex, reversed);
    }

    public Uri getFileUri()
    {
	return fileUri;
    }

    public boolean isExporting()
    {
	return exporting;
    }

    public void setDocumentId(long id)
    {
	documentId = id;
    }

    /**
     * Gets the row slot that holds the page.
     *
     * @param pn 0-based page index.
     * @return 0-based slot or -1.
     */
    public int getPageHeight(int pn)
    {
	if (pages == null || pn < 0 || pn >= pages.size())
	    return -1;
	return pages.get(pn).thumbHeight;
    }

    public SparseBooleanArray getSelectedPages()
    {
	return selectedPages;
    }

    /**
     * Returns the width of a row's pages at thumbnail height. The narrower-scaled page is widened
     * to the larger pageScale first. For example, widths 3 and 1 with scales 2 and 1 give 3 + 2 =
     * 5, and with thumbHeight 100 the result is round(5 * 100 / 2) = 250. Rows whose first page is
     * missing return 0.
     */
    int computePageOffset(int viewSlot)
    {
	int offset = 0;
	if (viewSlot >= 0 && pages != null && pageRows != null && viewSlot < pageRows.size())
	{
	    List<Integer> sequence = pageRows.get(viewSlot);
	    // width
	    int leftWidth = 0, paleScale = 0;
	    if (sequence.size() > 0 && sequence.get(0) >= 0)
	    {
		Page page = pages.get(sequence.get(0));
		leftWidth = page.width;
		paleScale = page.pageScale;
	    }

	    int rightWidth = 0, rightScale = 0;
	    if (sequence.size() > 1 && sequence.get(1) >= 0)
	    {
		Page page = pages.get(sequence.get(1));
		rightWidth = page.width;
		rightScale = page.pageScale;
	    }

	    if (paleScale != 0 && rightScale != 0 && paleScale != rightScale)
	    {
		// Integer arithmetic truncates here.
		if (paleScale > rightScale)
		    rightWidth = rightWidth * paleScale / rightScale;
		else
		{
		    leftWidth = leftWidth * rightScale / paleScale;
		    paleScale = rightScale;
		}
	    }

	    int width = leftWidth + rightWidth;
	    int outWidth = paleScale > 0 ? Math.round(width * thumbHeight / (float) paleScale) : 0;
	    offset = outWidth;
	}
	return offset;
    }

    public int getLayoutMode()
    {
	return modeFor(reversed, spreadMode);
    }

    /**
     * Gets the destroy status for this view model.
     *
     * @return True when this was destroyed and it is not usable.
     */
    public boolean isReleased()
    {
	return destroyed;
    }

    /**
     * Releases this controller. The controller can receive no further
     * commands.
     */
    public void destroy()
    {
	// Only a URI this controller owns, meaning one that was not copied to the application's
	// location, is deleted.
	if (ownsTempFile)
	{
	    if (pendingUri != null)
		Services.getLoader().deleteTempFile(pendingUri);
	}
	this.pendingUri = null;
	if (pages != null)
	{
	    pages.clear();
	    pages = null;
	}
	outline = null;
	ownsTempFile = false;

	// Resetting without a cache leaves files referenced by the states rather than moving them to
	// fileCache.
	for (int state = 0; state < pageStates.size(); ++state)
	    // releases the resources of every page state
	    pageStates.valueAt(state).reset(0, null);
	pageStates.clear();
	rowCache.clear();
	rowCache = null;
	pageStatePool.clear();
	pageStatePool = null;
	// Marking the cache closed before evictAll means entryRemoved deletes none of the files it
	// drops.
	fileCache.closed = true;
	fileCache.evictAll();
	fileCache = null;
	if (renderTask != null)
	{
	    renderTask.release();
	    renderTask = null;
	}
	host = null;
	currentIndex = firstIndex = lastIndex = pageTarget = 0;
	bookmarks = null;
	selectedPages.clear();
	documentId = 0;
	// onPageDecoded, onPageImage, onThumbReady, openDocument and setPages check this flag and
	// return early.
	destroyed = true;
    }

    /**
     * Writes bookmark flags for the row into target[0] and target[1] in display order, swapped
     * when reversed. target needs at least two entries. Modes 3 and 4 report no bookmarks.
     */
    public void readBookmarks(int slot, boolean[] target)
    {
	target[0] = target[1] = false;
	if (viewMode > 2 || bookmarks == null || pageRows == null)
	    return;
	if (slot >= 0 && slot < pageRows.size())
	{
	    List<Integer> sequence = pageRows.get(slot);
	    if (sequence != null && sequence.size() > 0)
	    {
		if (sequence.size() == 1)
		{
		    target[0] = bookmarks.get(sequence.get(0), false);
		}
		else
		{
		    target[reversed ? 1 : 0] = bookmarks.get(sequence.get(0), false);
		    target[!reversed ? 1 : 0] = bookmarks.get(sequence.get(1), false);
		}
	    }
	}
    }

    public void toggleBookmark(int slot, boolean joined)
    {
	if (viewMode > 2 || pageRows == null || slot < 0 || slot >= pageRows.size())
	    return;
	boolean mark = false;
	if (bookmarks == null)
	    bookmarks = new SparseBooleanArray();
	List<Integer> sequence = pageRows.get(slot);
	if (sequence == null || sequence.size() <= 0)
	    return;

	// joined picks the second page when not reversed and the first page when reversed; single-page
	// rows use offset 0. For example, joined true on a reversed pair toggles the first page of the
	// row.
	int offset = sequence.size() > 1 && (joined != reversed) ? 1 : 0;
	int p = sequence.get(offset);
	if (bookmarks.get(p, false)) {
	    bookmarks.delete(p);
	    // After removing a bookmark, the row stays selected if the other page of a pair is still
	    // bookmarked.
	    mark = sequence.size() == 1 ? false : bookmarks.get(sequence.get(1 - offset), false);
	} else{
	    bookmarks.put(p, true);
	    mark = true;
	}
	if (mark)
	    selectedPages.put(slot, true);
	else
	    selectedPages.delete(slot);

    }

    /**
     * Chooses the same page as saveState. It keeps the last page when that page is visible in a
     * single-row mode, and otherwise uses computeTargetIndex.
     */
    public int getAdjacentIndex()
    {
	if (pages != null)
	{
	    int pageNumber = pages.size();
	    // keep the last page when it is visible in one-row mode
	    if (viewMode >= 3 && lastIndex == --pageNumber)
		return lastIndex;
	    return computeTargetIndex();
	}
	return 0;
    }

    public void setPages(List<Page> result, List<Section> outline, int mode, RenderEvents.DocumentSettings settings)
    {
	if (destroyed)
	    return;
	// Settings are applied before the layout is built, so a restored page index and the layout
	// flags take part in rebuildRows.
	if (settings != null)
	    applySettings(settings);

	if (result == null || result.size() == 0)
	{
	    if (host != null)
		host.finish();
	    return;
	}

	// Extracted or converted pages, and PDFs not opened in DIRECT mode, get a preload range of 4.
	// Otherwise the range keeps its previous value.
	if ((PdfSupport.isSupported(pendingUri) && mode != PageMode.DIRECT)
		|| mode == PageMode.EXTRACTED || mode == PageMode.CONVERTED)
	{
	    preloadRange = 4;
	}

	this.pages = result;
	this.outline = outline;

	// Clamps a restored index that lies past the end of the document to the last page.
	if (currentIndex >= result.size()){
	    currentIndex = firstIndex = lastIndex = pageTarget = result.size() - 1;
	}

	rebuildRows();
	updateWindow(currentIndex);
	if (host != null){
	    host.onPagesReady();
	    host.showSlot(currentIndex, reversed);
	}
    }

    /**
     * Only modes 3 and 4 render here. firstIndex and lastIndex become the page indices at the
     * first and last visible positions. scaler divides the cache budget by the measure of the
     * preload range, and each page is rendered at its measure times scaler, into slot 0.
     */
    void updateTiles(PageStrip strip, int first, int last, int pagesFirst, int pagesLast, float scale, int state)
    {
	PageState pageState;
	int index;
	float bMeasure, scaler;
	synchronized (pageStates)
	{
	    if (pages == null || pages.size() <= 0)
		return;
	    firstIndex = strip.getPageIndex(first);
	    lastIndex = strip.getPageIndex(last);
	    if (viewMode >= 3)
	    {
		bMeasure = strip.measure(pagesFirst, pagesLast);
		scaler = cacheBytes / bMeasure;
		// State 0 renders the visible pages and then the preload range on both sides, starting
		// from the visible end nearest the reading start. State 2 renders only the visible pages.
		// Other states render nothing but still release states below.
		switch (state)
		{
		case 0: // scaling
		    if (reversed)
		    {
			for (int pn = last; pn >= pagesFirst; --pn)
			{
			    index = strip.getPageIndex(pn);
			    float aMeasure = strip.getMeasure(pn);
			    renderPage(index, 0, Math.round(aMeasure * scaler), strip.getScale(pn, scale));
			}
			for (int pn = last + 1; pn <= pagesLast; ++pn)
			{
			    index = strip.getPageIndex(pn);
			    float aMeasure = strip.getMeasure(pn);
			    renderPage(index, 0, Math.round(aMeasure * scaler), strip.getScale(pn, scale));
			}
		    }
		    else
		    {
			for (int pn = first; pn <= pagesLast; ++pn)
			{
			    index = strip.getPageIndex(pn);
			    float aMeasure = strip.getMeasure(pn);
			    renderPage(index, 0, Math.round(aMeasure * scaler), strip.getScale(pn, scale));
			}
			for (int pn = first - 1; pn >= pagesFirst; --pn)
			{
			    index = strip.getPageIndex(pn);
			    float aMeasure = strip.getMeasure(pn);
			    renderPage(index, 0, Math.round(aMeasure * scaler), strip.getScale(pn, scale));
			}
		    }
		    break;
		case 2: // visible pages only
		    if (reversed)
		    {
			for (int pn = last; pn >= first; --pn)
			{
			    index = strip.getPageIndex(pn);
			    float aMeasure = strip.getMeasure(pn);
			    renderPage(index, 0, Math.round(aMeasure * scaler), strip.getScale(pn, scale));
			}
		    }
		    else
		    {
			for (int pn = first; pn <= last; ++pn)
			{
			    index = strip.getPageIndex(pn);
			    float aMeasure = strip.getMeasure(pn);
			    renderPage(index, 0, Math.round(aMeasure * scaler), strip.getScale(pn, scale));
			}
		    }
		    break;
		}

		// release page states outside the preloaded range
		int lower = strip.getPageIndex(pagesFirst);
		int upper = strip.getPageIndex(pagesLast);
		// In a reversed strip the page index at pagesFirst can be higher than at pagesLast, so the
		// bounds are swapped.
		if (upper <= lower)
		{
		    int swap = upper;
		    upper = lower;
		    lower = swap;
		}
		// removeAt shifts later entries down, so the index only advances when an entry is kept.
		for (int a = 0; a < pageStates.size();)
		{
		    int e = pageStates.keyAt(a);
		    if (e < lower || e > upper)
		    {
			pageState = pageStates.valueAt(a);
			pageState.reset(pageStates.keyAt(a), fileCache);
			pageStatePool.offer(pageState);
			pageStates.removeAt(a);
		    }
		    else
			++a;
		}
		if (state <= 1)
		{
		    for (int i = 0; i < lower; ++i)
			strip.clearPage(i);
		    for (int i = upper + 1; i < pages.size(); ++i)
			strip.clearPage(i);
		}
	    }
	}
    }

    public void exportDocument(boolean asText)
    {
	// Only one export runs at a time; onRenderComplete clears the flag.
	if (exporting)
	    return;
	exporting = true;
	Services.getLoader().export(getAdjacentIndex(), asText, this);
    }

    /**
     * Sets a placeholder of the page's thumbnail size in the strip slot, then requests the page
     * decode with the strip flag set, size 0 and scale 1. onPageImage delivers the result to the
     * row.
     */
    public void drawPage(final int pn, final PageStrip strip, int slot)
    {
	if (pages == null)
	    return;
	Page page = pages.get(pn);
	strip.setThumb(slot, page.width, page.pageScale, thumbHeight, pn);
	Services.getLoader().decodePage(pn, this, true, twoPage, false, false, false, 0, 1.f);
    }

    public long getDocumentId()
    {
	return documentId;
    }

    void setPendingUri(Uri uri)
    {
	pendingUri = uri;
	String ext = FileUtils.getExtension(uri.getLastPathSegment());
	if ("pdf".equals(ext))
	    pageScale = pdfMode;
    }

    /**
     * Whether the pending URI is released when destroyed.
     */
    private boolean ownsTempFile;

    int getRowCount()
    {
	return pageRows != null ? pageRows.size() : 0;
    }

    /**
     * Returns the current render task when it fits, otherwise requests a new
     * one and returns null.
     *
     * @param fitToWidth Whether for scaled page.
     * @return As described.
     */
    public PageRenderTask obtainRenderTask(boolean fitToWidth)
    {
	// Returns the held task retained once more for the caller when its fitToWidth flag matches. A
	// task with the other flag is dropped. A new document render starts only when the flag changed
	// or no request is pending, and null is returned until setRenderTask delivers the result.
	if (!isAttached())
	    return null;

	// The view is measured first when no size is known yet, since the render request passes
	// viewHeight and viewWidth.
	if (viewHeight == 0)
	{
	    View view = getHost().pageList;
	    DocumentViewer viewer = this;
	    FileUtils.measureView(getHost(), view.getWidth(), view.getHeight(), (a, b, c, d, e, f) -> viewer.onViewSize(a, b, c, d, e, f));
	}

	if (renderTask != null)
	{
	    if (fitToWidth == this.fitToWidth)
	    {
		renderTask.retain();
		return renderTask;
	    }
	    else{
		renderTask.release();
		renderTask = null;
		rendering = false;
	    }
	}
	if (this.fitToWidth != fitToWidth || !rendering)
	{
	    this.fitToWidth = fitToWidth;
	    rendering = true;
	    label = null;
	    Services.getLoader().renderDocument(getFileUri(), fitToWidth, viewHeight, viewWidth, this);
	}
	return null;
    }

    public boolean isLaidOut()
    {
	return pageRows != null && pages != null;
    }

    public List<Page> getPages()
    {
	return pages;
    }

    /**
     * Render state of a single page.
     */
    private static class PageState
    {
	/**
	 * IDLE means no request is pending. EXTRACTING means a page file was requested. RENDERING
	 * means a decode was requested or will start once the file arrives.
	 */
	static final int IDLE = 0, EXTRACTING = 1, RENDERING = 2;

	File file = null;
	boolean stale = false;
	BitmapRef bitmap = null;
	int size = 0;
	int slot = -1;
	float scale = 1.f;
	int state = IDLE;
	int backgroundColor = Color.BLACK;

	/**
	 * Releases the bitmap and, when a cache is given, moves the file into it under the page index,
	 * so that extraction can be skipped later. Without a cache the file reference is kept.
	 */
	void reset(int index, FileCache cache)
	{
	    if (bitmap != null)
	    {
		bitmap.release();
		bitmap = null;
		stale = false;
	    }
	    if (file != null)
	    {
		if (cache != null)
		{
		    cache.put(index, file);
		    file = null;
		}
	    }
	    state = IDLE;
	    slot = -1;
	    backgroundColor = Color.BLACK;
	}
    }

    /**
     * Deletes page files evicted from the cache unless the cache is closed.
     */
    private static class FileCache extends LruCache<Integer, File>
    {
	/**
	 * LruCache counts entries here, so at most 50 files are kept. Files taken out with remove, or
	 * replaced by put, are not deleted, because evicted is false then.
	 */
	public boolean closed = false;

	FileCache(int maxSize)
	{
	    super(maxSize);
	}

	@Override
	protected void entryRemoved(boolean evicted, Integer key, File oldValue, File newValue)
	{
	    super.entryRemoved(evicted, key, oldValue, newValue);
	    if (!closed && evicted && oldValue != null)
		Services.getLoader().deleteFile(oldValue);
	}
    }

    void setPageTarget(int pn)
    {
	pageTarget = pn;
    }

    public boolean isValidPage(int pn)
    {
	return pages != null && pn >= 0 && pn < pages.size();
    }

    void toggleReversed()
    {
	reversed = !reversed;
	// Mode 4 ignores the reversed flag, so no redraw is needed.
	if (host != null && viewMode != 4)
	{
	    host.pageList.setAdapter(null);
	    host.showSlot(currentIndex, reversed);
	}
    }

    /**
     * Formats the position as "first-last / count", or "count \ last-first" when reversed.
     * Single-row modes use the visible range from updateTiles; other modes use the pages of the
     * current row.
     */
    String getPageIndicator()
    {
	int count = pages != null ? pages.size() : 0;
	if (pageRows == null)
	    return null;
	else if (viewMode >= 3)
	{
	    int first = firstIndex, last = lastIndex;
	    if (first != last)
		if (reversed)
		    return String.format(Locale.US, "%d \\ %d-%d", count, last + 1, first + 1);
		else
		    return String.format(Locale.US, "%d-%d / %d", first + 1, last + 1, count);
	    else if (reversed)
		return String.format(Locale.US, "%d \\ %d", count, first + 1);
	    else
		return String.format(Locale.US, "%d / %d", first + 1, count);
	}
	else
	{
	    List<Integer> pages = pageRows.get(currentIndex);
	    if (pages.size() > 1 && pages.get(1) >= 0)
		if (reversed)
		    return String.format(Locale.US, "%d \\ %d-%d", count, pages.get(1) + 1, pages.get(0) + 1);
		else
		    return String.format(Locale.US, "%d-%d / %d", pages.get(0) + 1, pages.get(1) + 1, count);
	    else if (reversed)
		return String.format(Locale.US, "%d \\ %d", count, pages.get(0) + 1);
	    else
		return String.format(Locale.US, "%d / %d", pages.get(0) + 1, count);
	}
    }

    public void onThumbReady(int pn, File thumbFile)
    {
	if (destroyed)
	    return;

	// This callback brings the extracted page file. A page without a state keeps its file in
	// fileCache.
	PageState state = pageStates.get(pn);
	ImageLoader imgTasks = Services.getLoader();
	if (state != null)
	{
	    if (thumbFile != null)
		state.file = thumbFile;
	    switch (state.state)
	    {
	    case PageState.EXTRACTING:
		state.state = PageState.IDLE;
		break;
	    case PageState.RENDERING:
		// A page that was asked to render during extraction is decoded now, at the target recorded
		// by renderPage.
		if (thumbFile != null)
		    imgTasks.decodeFile(pn, thumbFile.getPath(), this, twoPage, showThumbnails, nightMode, state.size, state.scale);
		break;
	    }
	}
	else if (thumbFile != null)
	{
	    fileCache.put(pn, thumbFile);
	}
    }

    /**
     * Like getPageIndicator but without the total, and with " | " between the two page numbers.
     */
    String getPageTitle(int slot)
    {
	if (pageRows == null)
	    return null;
	else if (viewMode >= 3)
	{
	    int first = firstIndex, last = lastIndex;
	    if (first != last)
		if (reversed)
		    return String.format(Locale.US, "%d | %d", last + 1, first + 1);
		else
		    return String.format(Locale.US, "%d | %d", first + 1, last + 1);
	    else
		return Integer.toString(first + 1);
	}
	else
	{
	    List<Integer> pages = pageRows.get(slot);
	    if (pages.size() > 1 && pages.get(1) >= 0)
		if (reversed)
		    return String.format(Locale.US, "%d | %d", pages.get(1) + 1, pages.get(0) + 1);
		else
		    return String.format(Locale.US, "%d | %d", pages.get(0) + 1, pages.get(1) + 1);
	    else
		return Integer.toString(pages.get(0) + 1);
	}
    }

    void updateWindow(int newSlot)
    {
	synchronized (pageStates)
	{
	    // computes the visible range and scales or loads its rows
	    if (pages != null && pages.size() > 0)
	    {
		// Single-row modes only record the slot. The return also skips the pageTarget update at
		// the end, leaving pageTarget to updateTiles and setPageTarget.
		if (viewMode != 0 && viewMode != 1 && viewMode != 2)
		{
		    currentIndex = newSlot;
		    return;
		}
		int step = viewMode == 0 ? 2 : 1;
		// A move to a lower slot ends with scrollingDown true, and a move to a higher slot ends
		// with it false. A flip restarts the preload growth.
		if (newSlot != currentIndex && scrollingDown != (newSlot < currentIndex))
		{
		    preloadStep = 0;
		    scrollingDown = !scrollingDown;
		}
		preloadStep = Math.min(preloadRange, preloadStep + 1);

		// The window reaches one row behind the direction of travel and step rows ahead, and it
		// grows by preloadStep in the direction of travel. For example, in mode 1 at slot 6 moving
		// up with preloadStep 1, rows 5 to 7 are scaled and row 8 is only loaded.
		final int minPage = newSlot - (scrollingDown ? step : 1), maxPage = newSlot + (scrollingDown ? 1 : step);
		final int maxRow = Math.min(pageRows.size() - 1, maxPage + (scrollingDown ? 0 : preloadStep));
		final int minRow = Math.max(0, minPage - (scrollingDown ? preloadStep : 0));
		final int lastScaled = Math.min(maxRow, maxPage);
		final int firstScaled = Math.max(minRow, minPage);
		int d = 0;
		for (int a = firstScaled; a <= lastScaled; ++a)
		{
		    List<Integer> pages = pageRows.get(a);
		    for (int p = 0; p < pages.size(); ++p)
			d += this.pages.get(pages.get(p)).getHeight();
		}

		// The budget is shared by the summed heights of all scaled rows. Scales just under 1 are
		// rounded up to 1, so bitmaps at full size keep passing the scale comparison in
		// renderPage.
		float f = cacheBytes / (float) d;
		if (f < 1.f && f > .95f)
		    f = 1.f;
		// The current row is requested first, so its decodes are queued before those of the
		// neighbouring rows.
		scaleRow(newSlot, f);
		// release rows outside the window
		for (int a = 0; a < rowCache.size();)
		{
		    int slot = rowCache.keyAt(a);
		    if (slot < minRow || slot > maxRow)
		    {
			List<Integer> row = rowCache.valueAt(a);

			// Only the first two pages of a released row have their states reset. Their files move
			// to fileCache.
			if (row.size() > 0 && row.get(0) >= 0)
			{
			    PageState imgData = pageStates.get(row.get(0));
			    if (imgData != null)
			    {
				imgData.reset(row.get(0), fileCache);
				pageStatePool.offer(imgData);
				pageStates.remove(row.get(0));
			    }
			}
			if (row.size() > 1 && row.get(1) >= 0)
			{
			    PageState image = pageStates.get(row.get(1));
			    if (image != null)
			    {
				image.reset(row.get(1), fileCache);
				pageStatePool.offer(image);
				pageStates.remove(row.get(1));
			    }
			}
			rowCache.removeAt(a);
		    }
		    else
			++a;
		}

		// near rows are scaled, farther rows only loaded
		if (scrollingDown)
		{
		    int a;
		    for (a = newSlot - 1; a >= firstScaled; a--)
			scaleRow(a, f);
		    for (; a >= minRow; a--)
			loadRow(a);

		    for (a = newSlot + 1; a <= lastScaled; a++)
			scaleRow(a, f);
		    for (; a <= maxRow; a++)
			loadRow(a);
		}
		else
		{
		    int a;
		    for (a = newSlot + 1; a <= lastScaled; a++)
			scaleRow(a, f);
		    for (; a <= maxRow; a++)
			loadRow(a);

		    for (a = newSlot - 1; a >= firstScaled; a--)
			scaleRow(a, f);
		    for (; a >= minRow; a--)
			loadRow(a);
		}
	    }
	    currentIndex = newSlot;
	}
	// pageTarget tracks the page shown in the current row after every window update in modes 0 to
	// 2.
	pageTarget = computeTargetIndex();
    }
}
