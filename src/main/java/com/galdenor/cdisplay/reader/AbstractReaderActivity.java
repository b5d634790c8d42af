/*
 * Runs the reader screen, where a PagerView shows page groups as zoomable ZoomPageView pages under
 * a top toolbar, three submenus, a bottom slider and a thumbnail strip. openDocument resolves the
 * intent's Uri and, where needed, copies a content or remote source to a temp file through the
 * task host. It then hands the document to the PagedDocumentController in readerState, and
 * setupPager attaches PageAdapter and moves to the stored page. Keys, taps, flings and tool
 * buttons all lead into the same navigation, zoom and setting methods, which read readerState and
 * store choices through AppSettings. During a swipe, onPageScrollStateChanged sets
 * pendingPageTurn, and onPageScrolled feeds layoutPagePair, which keeps the outgoing and incoming
 * pages' scale and position in step through the pair fields. onCreate must read the settings and
 * obtain readerState before the init methods run.
 */
package com.galdenor.cdisplay.reader;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.documentfile.provider.DocumentFile;

import com.github.ybq.android.spinkit.SpinKitView;
import com.galdenor.cdisplay.free.R;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.settings.AppSettings;

import app.bitmap.ImageSource;
import app.comics.ComicDatabase;
import app.comics.SafFile;
import app.comics.UriUtils;
import app.content.CDisplayApp;
import app.frame.FrameHandle;
import app.frame.FrameTimeline;
import app.frame.ZoomPageView;
import app.media.FileNameParser;
import app.media.MenuHelper;
import app.media.UriFiles;
import data.AppUtils;
import network.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Subclasses supply shouldBlockPan and onPageShown. The implemented listener interfaces route
 * pager, slider, tap, focus, system UI and popup menu events into this class.
 */
public abstract class AbstractReaderActivity extends AppCompatActivity implements ZoomPageView.TapListener,
		PagerView.OnPageChangeListener, View.OnFocusChangeListener,
		com.google.android.material.slider.LabelFormatter, com.google.android.material.slider.Slider.OnSliderTouchListener,
		View.OnSystemUiVisibilityChangeListener, PopupMenu.OnMenuItemClickListener {

	/**
	 * When the board reports "windows", getKeyRepeatCount counts key repeats itself instead of
	 * using KeyEvent.getRepeatCount.
	 */
	private static final boolean windowsBoard = "windows".equals(Build.BOARD);

	/**
	 * Whether the top toolbar and bottom tools are showing. It stays true while the hide animation
	 * runs and is cleared only in hideTools at the end of that animation.
	 */
	private boolean toolsVisible = false;
	/**
	 * Bottom tools state as labelled in setToolbarState: 0 shows thumbnails and tools, 1 shows
	 * tools only, 2 shows page info only. Continuous layouts 3 and 4 force 2.
	 */
	private int toolsMode = 0;
	/**
	 * Open submenu as handled by toolClickListener: 0 none, 1 page layout, 2 resize, 3 input. It
	 * is written only at the end of showToolsPanel.
	 */
	private int pagePanelMode = 0;
	/**
	 * Last state passed to onPageScrollStateChanged. A nonzero value marks a scroll under way, and
	 * applyPageState then treats pairFirstIndex as the current page.
	 */
	private int scrollState = 0;
	/**
	 * Read from isSlideTransition. Only when true does each PageItem hand over-drags to the pager,
	 * so edge drags can turn pages.
	 */
	private boolean pagingEnabled = true;
	/**
	 * Read from isTapTransition. When true, key and tap navigation scrolls the pager smoothly;
	 * when false, the jump is instant and onPageShown is called by the navigating method.
	 */
	private boolean pagingSwapEnabled = true;
	/**
	 * Horizontal transition effect, cycled 0 zoom, 1 translate, 2 page, 3 in place by its button
	 * and stored with setTransitionEffectHorz.
	 */
	private int pageTranslateMode = 0;
	private int verticalTranslateMode = 1;
	/**
	 * True from the pager leaving the idle state until it returns to it. While set, onPageScrolled
	 * routes every frame into layoutPagePair instead of applyPageState.
	 */
	private boolean pendingPageTurn = false;
	/**
	 * 0 means no page pair is set up yet. 1 is a forward pair, with the current page first and the
	 * next page second. 2 covers a backward pair, with the next page first and the current page
	 * second, and a lone page with no second.
	 */
	private int pageSwipeDirection = 0;
	/**
	 * Screen distance along the paging axis by which the pages travel beyond one view length
	 * during the swipe. It is only used when positive, and it is 0 when an effect mode of 0 is
	 * saved or the pair is incomplete.
	 */
	private float pendingPanOffset = 0;
	/**
	 * Copies of the two effect modes taken when a pair is set up, so that pressing a transition
	 * button mid-swipe does not change the running transition.
	 */
	private int savedTranslateMode = 1;
	private int savedVerticalMode = 1;
	/**
	 * Pager positions of the two pages being laid out together during a swipe.
	 */
	private int pairFirstIndex = 0, pairSecondIndex = 0;
	/**
	 * Scales the two pages had when the pair was set up; 0 marks a page that was missing or not
	 * yet sized.
	 */
	private float pairFirstScale = 0, pairSecondScale = 0;
	/**
	 * Source-coordinate centers of the two pages when the pair was set up; each frame's positions
	 * are computed from these.
	 */
	private final PointF pairFirstFocus = new PointF(), pairSecondFocus = new PointF();
	/**
	 * Centers computed for the current frame and passed to setScaleAndCenter at the end of
	 * layoutPagePair.
	 */
	private final PointF pairFirstPan = new PointF(), pairSecondPan = new PointF();
	/**
	 * Scales applied in the current frame. The zoom effect's fit methods may lower them below the
	 * pair scales.
	 */
	private float firstTargetScale = 0, secondTargetScale = 0;
	/**
	 * Last swipe offset seen by layoutPagePair. applyPageState replays it when a page of the pair
	 * finishes loading mid-swipe.
	 */
	private float pairProgress = 0;
	/**
	 * Safe insets of a display cutout, in pixels. They are set only by the insets listener in
	 * onCreate and stay 0 otherwise.
	 */
	private int cutoutTop = 0, cutoutLeft = 0, cutoutRight = 0, cutoutBottom = 0;
	/**
	 * Scratch point reused by the focus computations so that no PointF is allocated per frame.
	 */
	private final PointF tmpFocus = new PointF();

	/**
	 * Shared per-task controller holding the document, layout mode, direction and page data.
	 * reloadBook replaces it with a fresh one.
	 */
	public PagedDocumentController readerState;

	private LinearLayout pageTools, customLayout;
	private AppCompatTextView pageInfo;
	private AppCompatTextView pageInfoContinuous;
	private RecyclerView thumbList;
	private ImageButton thumbButton;
	private ImageButton pagingButton, horizontalTranslateButton, verticalTranslateButton;
	private ImageButton navigationButtonA, navigationButtonB;
	private ImageButton twoPagesButton, mangaButton, resizeButton, whiteBalanceButton;
	private TextView resizeTextVertical, resizeTextOne, resizeTextTwo;
	public TextView titleText;
	private FrameLayout resizeFrameOne, resizeFrameTwo;
	public CoordinatorLayout mainContent;
	private LinearLayout toolbarContainer,
			toolbarSubmenu, verticalToolbarContainer;
	public SpinKitView spinner;
	public ProgressBar loadingBar;
	public TextView progressText;
	private Slider pageSeek;
	private LinearLayout bottomToolsGroup;
	private ImageButton firstSubButton, secondSubButton, thirdSubButton,
			fourthSubButton, fifthSubButton;
	public ColorDialog colorDialog;
	/**
	 * Built in code by initViews rather than inflated, and inserted as the first child of
	 * mainContent.
	 */
	public PagerView pager;
	/**
	 * Receives a rendered preview while one is wanted, and is null otherwise.
	 */
	public PagerView preview;
	/**
	 * Created in initViews but only attached to the pager in setupPager.
	 */
	public PageAdapter pageAdapter;

	/**
	 * Every delayed runnable of this class is posted here, and onStop removes its messages with
	 * what value 0.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Maps a thumbnail position to the ThumbnailHolder still waiting for page images. All access
	 * synchronizes on the map itself.
	 */
	private final SparseArray pageHolderMap = new SparseArray<>();

	/**
	 * Lazily created runnables, cached so that each schedule method posts the same instance.
	 */
	private Runnable updateSliderRunnable = null;
	private boolean orientationLocked = false;
	private Runnable thumbnailRefreshRunnable = null;
	private Runnable hideSystemUiRunnable = null;

	/**
	 * Created once in initNavigationButtons and reattached to thumbList whenever the strip is
	 * rebuilt.
	 */
	private ThumbnailAdapter thumbAdapter;

	/**
	 * Autoscroll distance and duration used when key navigation first scrolls a zoomed page toward
	 * its edge.
	 */
	private float dragThreshold;
	private int settleDuration;
	/**
	 * Zoom animation length, used by key and wheel zooms and given to each page view for double
	 * taps.
	 */
	private int doubleTapZoomDuration;
	/**
	 * Immersive mode setting. When set, the system bars are hidden again on resume, after popups
	 * and two seconds after they reappear.
	 */
	private boolean fullscreenEnabled;
	/**
	 * Current page border choice, flipped by the popup menu and pushed to every bound page.
	 */
	private boolean pageBorderEnabled;

	/**
	 * Shared by the five submenu buttons and both resize frames. The view tag set in
	 * showToolsPanel selects the choice, and its meaning depends on pagePanelMode.
	 */
	private final View.OnClickListener toolClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			PageItem pageItem = getCurrentPageItem();
			int panelMode = pagePanelMode;
			// The tag is the new layout mode. Continuous layouts 3 and 4 force page-info-only
			// tools, while paged layouts restore the saved thumbnail state.
			if (panelMode == 1) { // page layout
				readerState.setLayoutMode((Integer) view.getTag());
				if (readerState.layoutMode >= 3)
					toolsMode = 2;
				else
					toolsMode = AppSettings.getThumbsOffset(AbstractReaderActivity.this);
				setToolbarState(toolsMode);
				updatePageNumbers();
				updateToolbarForPaging();
				syncSlider();
				switch (readerState.layoutMode) {
					case 0:
						twoPagesButton.setImageResource(R.drawable.ic_single_page);
						break;
					case 1:
						twoPagesButton.setImageResource(R.drawable.ic_double_page);
						break;
					case 2:
						twoPagesButton.setImageResource(!readerState.rightToLeft
								? R.drawable.ic_double_page_cover_left
								: R.drawable.ic_double_page_cover_right);
						break;
					case 3:
						twoPagesButton.setImageResource(R.drawable.ic_continue_horz);
						break;
					case 4:
						twoPagesButton.setImageResource(R.drawable.ic_continue_vert);
						break;
				}
				// The chosen layout is stored so that updateTwoPagesIcon and later sessions read
				// it back.
				AppSettings.setDoublePage(AbstractReaderActivity.this, readerState.layoutMode);
				updateSeekBar();
				if (pageItem != null)
					updateToolsForMode(pagePanelMode, true, pageItem);
			} else if (panelMode == 2) { // resize mode
				// A page is required because in paged layouts the fit setting is kept separately
				// for portrait and landscape pages.
				if (pageItem == null)
					return;
				int fitMode = getOverscanMode(pageItem);
				int tag = (Integer) view.getTag();
				// Tags 0 to 3 select a fit mode (0 none, 1 width, 2 height, 3 auto). Tag 4 adds a
				// page to the width or height count and tag 5 removes one.
				switch (tag) {
					case 0:
					case 1:
					case 2:
					case 3:
						applyFitMode(pageItem, tag);
						break;
					// The count is capped at 9, matching the plus button being dimmed at 9. For
					// example, width mode with 3 pages becomes 4 and resizeTextOne shows 4. In
					// none or auto mode the click returns without any refresh.
					case 4: // more pages
						if (fitMode == 1) {
							int count = getPageCountFor(pageItem, 1);
							if (count < 9) {
								int newCount = count + 1;
								applyPageCount(pageItem, 1, newCount);
								resizeTextOne.setText(Integer.toString(newCount));
							}
						} else if (fitMode == 2) {
							int count = getPageCountFor(pageItem, 2);
							if (count < 9) {
								int newCount = count + 1;
								applyPageCount(pageItem, 2, newCount);
								resizeTextTwo.setText(Integer.toString(newCount));
							}
						} else
							return;
						break;
					// The count never drops below 1, so with 1 already set nothing is stored.
					case 5: // fewer pages
						if (fitMode == 1 || fitMode == 2) {
							int count = getPageCountFor(pageItem, fitMode);
							if (count > 1)
								applyPageCount(pageItem, fitMode, count - 1);
						}
						break;
					default:
						return;
				}
				// After any resize change, the submenu highlight is refreshed and the fit is
				// applied again to every bound page, including the current one.
				updateToolsForMode(pagePanelMode, true, pageItem);
				refreshPageState(pageItem);
				refreshPages(true);
			} else if (panelMode == 3 && pageItem != null) { // input mode
				boolean changed = false;
				switch ((Integer) view.getTag()) {
					case 1:
						changed = readerState.rightToLeft;
						readerState.rightToLeft = false;
						readerState.doublePage = false;
						break;
					case 2:
						changed = !readerState.rightToLeft;
						readerState.rightToLeft = true;
						readerState.doublePage = false;
						break;
					case 3:
						changed = readerState.rightToLeft;
						readerState.rightToLeft = false;
						readerState.doublePage = true;
						break;
					case 4:
						changed = !readerState.rightToLeft;
						readerState.rightToLeft = true;
						readerState.doublePage = true;
						break;
				}
				updateToolsForMode(pagePanelMode, true, pageItem);
				// A direction change rebuilds the pager at the current page so that page order is
				// mirrored. Layout 4 keeps the pager as it is.
				if (changed && readerState.layoutMode != 4) {
					pager.setAdapter(null);
					setupPager(readerState.getCurrentPage(), readerState.rightToLeft);
				}
				syncSlider();
				if (readerState.layoutMode == 2)
					twoPagesButton.setImageResource(!readerState.rightToLeft
							? R.drawable.ic_double_page_cover_left
							: R.drawable.ic_double_page_cover_right);
				updateTranslateIcons();
				updateSeekBar();
			}
		}
	};

	/**
	 * Subclass hook. When it returns true for a page, canDragUp and canDragDown refuse, so an edge
	 * drag on that page does not become a page turn.
	 */
	protected abstract boolean shouldBlockPan(int position);

	/**
	 * Fit settings are keyed by (portrait, continuous): continuous horizontal uses (false, true),
	 * continuous vertical uses (true, true), and paged layouts use the page's own orientation with
	 * false. The next three methods use the same keying and must stay in step with this one.
	 */
	int getOverscanMode(PageItem pageItem) {
		switch (readerState.layoutMode) {
			case 3:
				return AppSettings.getAutosizeMode(this, false, true);
			case 4:
				return AppSettings.getAutosizeMode(this, true, true);
			default:
				return AppSettings.getAutosizeMode(this, pageItem.isPortraitPage(), false);
		}
	}

	/**
	 * Page count stored for the given fit mode under the same key as getOverscanMode.
	 */
	int getPageCountFor(PageItem pageItem, int fitMode) {
		switch (readerState.layoutMode) {
			case 3:
				return AppSettings.getAutosizeFactor(this, false, true, fitMode);
			case 4:
				return AppSettings.getAutosizeFactor(this, true, true, fitMode);
			default:
				return AppSettings.getAutosizeFactor(this, pageItem.isPortraitPage(), false, fitMode);
		}
	}

	/**
	 * Stores the fit mode under the key that getOverscanMode reads back.
	 */
	void applyFitMode(PageItem pageItem, int fitMode) {
		switch (readerState.layoutMode) {
			case 3:
				AppSettings.setAutosize(this, false, true, fitMode);
				break;
			case 4:
				AppSettings.setAutosize(this, true, true, fitMode);
				break;
			default:
				AppSettings.setAutosize(this, pageItem.isPortraitPage(), false, fitMode);
				break;
		}
	}

	/**
	 * Stores the page count under the key that getPageCountFor reads back.
	 */
	void applyPageCount(PageItem pageItem, int fitMode, int pageCount) {
		switch (readerState.layoutMode) {
			case 3:
				AppSettings.setAutosizeFactor(this, false, true, fitMode, pageCount);
				break;
			case 4:
				AppSettings.setAutosizeFactor(this, true, true, fitMode, pageCount);
				break;
			default:
				AppSettings.setAutosizeFactor(this, pageItem.isPortraitPage(), false, fitMode, pageCount);
				break;
		}
	}

	/**
	 * Pushes the border flag to each page view the pager currently holds; it returns null.
	 */
	public PageItem applyPageBorder(boolean enabled) {
		for (int i = 0; i < pager.items.size(); i++) {
			Object viewHolder = pager.items.get(i).holder;
			if (viewHolder != null)
				((PageItem) viewHolder).imageView.setDrawPageBorder(enabled);
		}
		return null;
	}

	/**
	 * Matches on the position a PageItem was bound to and skips pager slots with no holder yet.
	 * Returns null when the page is not bound.
	 */
	public PageItem findPageItem(int position) {
		for (int i = 0; i < pager.items.size(); i++) {
			Object viewHolder = pager.items.get(i).holder;
			if (viewHolder != null) {
				PageItem pageItem = (PageItem) viewHolder;
				if (pageItem.position == position)
					return pageItem;
			}
		}
		return null;
	}

	/**
	 * Matches on the pager's own item position and returns that slot's holder, which may still be
	 * null.
	 */
	public PageItem findPageHolderByIndex(int id) {
		for (int i = 0; i < pager.items.size(); i++) {
			PagerView.ItemInfo holder = pager.items.get(i);
			if (holder.position == id) {
				return (PageItem) holder.holder;
			}
		}
		return null;
	}

	public PageItem getCurrentPageItem() {
		return findPageItem(readerState.getCurrentPage());
	}

	/**
	 * Refreshes each bound page view and sets needsReload, so that its next loadPageImage rebuilds
	 * the tiles while keeping the current scale and center.
	 */
	public void resetPages(boolean reload) {
		for (int i = 0; i < pager.items.size(); i++) {
			Object viewHolder = pager.items.get(i).holder;
			if (viewHolder != null) {
				PageItem panel = (PageItem) viewHolder;
				panel.imageView.refresh();
				panel.needsReload = reload;
			}
		}
	}

	/**
	 * Applies the fit state again to each bound page. With includeCurrent false, the page at
	 * pager.currentPosition keeps its zoom and position.
	 */
	public void refreshPages(boolean includeCurrent) {
		for (int i = 0; i < pager.items.size(); i++) {
			PagerView.ItemInfo holder = pager.items.get(i);
			if (includeCurrent || holder.position != pager.currentPosition) {
				((PageItem) holder.holder).applyPageState(true);
			}
		}
	}

	/**
	 * A key consumed by handleKeyEvent never reaches the default dispatch, including focus
	 * navigation.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return handleKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	@Override
	public boolean isDestroyed() {
		return super.isDestroyed();
	}

	/**
	 * Keeps D-pad focus off tool buttons while the tools are hidden.
	 */
	private void setToolsFocusable(boolean focusable) {
		resizeButton.setFocusable(focusable);
		twoPagesButton.setFocusable(focusable);
		mangaButton.setFocusable(focusable);
		pagingButton.setFocusable(focusable);
		thumbList.setFocusable(focusable);
		thumbButton.setFocusable(focusable);
		navigationButtonA.setFocusable(focusable);
		navigationButtonB.setFocusable(focusable);
		whiteBalanceButton.setFocusable(focusable);
		horizontalTranslateButton.setFocusable(focusable);
	}

	/**
	 * Key zooms (navigation true) zoom around the current view center. Wheel zooms convert the
	 * pointer position to source coordinates and zoom around it. The step is 1.2, and zoomOut uses
	 * 1/1.2, so one step in and one out return to the same scale.
	 */
	private void zoomIn(boolean navigation, long delay, float x, float y) {
		PageItem panel = getCurrentPageItem();
		if (panel == null)
			return;
		ZoomPageView imagePager = panel.imageView;
		if (imagePager == null)
			return;
		float focusX, focusY;
		if (navigation) {
			focusX = imagePager.getCenterX();
			focusY = imagePager.getCenterY();
		} else {
			focusX = imagePager.viewToSourceX(x);
			focusY = imagePager.viewToSourceY(y);
		}
		imagePager.zoomBy(
				1.2f, delay, focusX, focusY, doubleTapZoomDuration);
	}

	private void zoomOut(boolean navigation, long delay, float x, float y) {
		PageItem panel = getCurrentPageItem();
		if (panel == null)
			return;
		ZoomPageView imagePager = panel.imageView;
		if (imagePager == null)
			return;
		float focusX, focusY;
		if (navigation) {
			focusX = imagePager.getCenterX();
			focusY = imagePager.getCenterY();
		} else {
			focusX = imagePager.viewToSourceX(x);
			focusY = imagePager.viewToSourceY(y);
		}
		imagePager.zoomBy(
				1 / 1.2f, delay, focusX, focusY, doubleTapZoomDuration);
	}

	/**
	 * Both image callbacks close the current document through the controller, with true for next
	 * and false for previous.
	 */
	@Override
	public void nextImage() {
		readerState.close(true);
	}

	@Override
	public void previousImage() {
		readerState.close(false);
	}

	/**
	 * Flips the wheel-zoom setting that onFling2 reads to choose between zooming and page
	 * navigation.
	 */
	@Override
	public void onButtonPress() {
		AppSettings.setWheelZoom(this, !AppSettings.isWheelZoom(this));
	}

	/**
	 * actionId is a control slot: 0 to 17 are tap areas, 18 and 19 the volume keys and 20 to 23
	 * the navigation buttons. AppSettings maps each slot to an action from 1 to 10. Returns false
	 * with no pages or an unassigned slot, so a key can fall through to default handling.
	 */
	private boolean handleToolAction(int actionId) {
		if (!readerState.hasPages())
			return false;
		switch (AppSettings.getControlAction(this, actionId)) {
			case 1:
				navigateNextPanel();
				break;
			case 2:
				navigatePreviousPanel();
				break;
			case 3:
				panRight();
				break;
			case 4:
				panLeft();
				break;
			case 5:
				scrollToEnd();
				break;
			case 6:
				scrollToStart();
				break;
			case 7:
				toggleTools();
				mainContent.playSoundEffect(SoundEffectConstants.CLICK);
				break;
			case 8:
				nextImage();
				break;
			case 9:
				previousImage();
				break;
			case 10:
				exitReader();
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public abstract void onPageShown(int position);

	/**
	 * Stores the new state only for paged layouts and only when it changes. In state 1, toolsMode
	 * is left unchanged until the slide ends, when showThumbnails sets it. The slide distance is
	 * pageSpacing plus 2dp, plus the slider height in continuous layouts.
	 */
	private void setToolbarState(int value) {
		if (toolsMode != value && readerState.layoutMode < 3)
			AppSettings.setThumbsOffset(this, value);
		Interpolator interpolator = getPageInterpolator();
		switch (value) {
			case 0: // thumbs and tools
				toolsMode = 0;
				thumbAdapter.notifyDataSetChanged();
				bottomToolsGroup.animate().translationY(0)
						.setInterpolator(interpolator).start();
				syncSlider();
				updatePageInfoText();
				break;
			// For example, with pageSpacing 200, a 48 px slider in a continuous layout and 2dp
			// taken as 5 px, the group slides down 253 px.
			case 1: { // tools only, thumbs shown at end of animation
				int height = readerState.layoutMode >= 3 ? pageSeek.getHeight() : 0;
				bottomToolsGroup
						.animate()
						.translationY(
								readerState.pageSpacing + height
										+ MediaUtils.dpToPx(this, 2))
						.setInterpolator(interpolator)
						.withEndAction(getShowThumbsAction()).start();
			}
			break;
			case 2: // page info only
				toolsMode = 2;
				bottomToolsGroup
						.animate()
						.translationY(
								readerState.pageSpacing + pageSeek.getHeight()
										+ MediaUtils.dpToPx(this, 2))
						.setInterpolator(interpolator).start();
				break;
		}
		// Only state 0 shows the strip, so only then can the strip take focus.
		thumbList.setFocusable(value == 0);
		thumbButton
				.setImageResource(value == 2 ? R.drawable.ic_chevron_up
						: R.drawable.ic_chevron_down);
	}

	private Runnable showThumbsRunnable = null;

	private Runnable getShowThumbsAction() {
		if (showThumbsRunnable == null)
			showThumbsRunnable = this::showThumbnails;
		return showThumbsRunnable;
	}

	/**
	 * Returns true only when a dialog opened, so a long press is consumed only with pages loaded.
	 */
	private boolean showColorDialog() {
		if (readerState.hasPages()) {
			new ColorDialog().show(getSupportFragmentManager(), "");
			return true;
		}
		return false;
	}

	/**
	 * Cached end action passed to every hide animation in toggleTools and run directly by
	 * hideToolsImmediately.
	 */
	private Runnable hideToolsAction = null;

	private Runnable getHideToolsAction() {
		if (hideToolsAction == null)
			hideToolsAction = this::hideTools;
		return hideToolsAction;
	}

	/**
	 * Resize button icon for the current fit mode. The vertical resize label stays hidden in every
	 * case.
	 */
	private void updateResizeIcon(PageItem panel) {
		int resizeMode = getOverscanMode(panel);
		switch (resizeMode) {
			case 0: // None
			{
				resizeButton
						.setImageResource(R.drawable.ic_settings_overscan_none);
				resizeTextVertical.setVisibility(View.GONE);
			}
			break;
			case 1: // Width
			{
				getPageCountFor(panel, 1);
				resizeButton
						.setImageResource(R.drawable.ic_settings_overscan_width);
				resizeTextVertical.setVisibility(View.GONE);
			}
			break;
			case 2: // Height
			{
				getPageCountFor(panel, 2);
				resizeButton
						.setImageResource(R.drawable.ic_settings_overscan_height);
				resizeTextVertical.setVisibility(View.GONE);
			}
			break;
			case 3: // Auto
			{
				resizeButton.setImageResource(R.drawable.ic_settings_overscan);
				resizeTextVertical.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Uses the stored double-page setting rather than readerState.layoutMode, so it shows what
	 * setDoublePage last saved.
	 */
	private void updateTwoPagesIcon() {
		int mode = AppSettings.getDoublePage(this);
		switch (mode) {
			case 0:
			{
				twoPagesButton.setImageResource(R.drawable.ic_single_page);
			}
			break;
			case 1:
			{
				twoPagesButton.setImageResource(R.drawable.ic_double_page);
			}
			break;
			case 2:
			{
				twoPagesButton
						.setImageResource(readerState.rightToLeft ? R.drawable.ic_double_page_cover_right
								: R.drawable.ic_double_page_cover_left);
			}
			break;
			case 3:
			{
				twoPagesButton.setImageResource(R.drawable.ic_continue_horz);
			}
			break;
			case 4:
			{
				twoPagesButton.setImageResource(R.drawable.ic_continue_vert);
			}
			break;
		}
	}

	/**
	 * Cycles the fit mode none, width, height, auto, none; each case comment names the mode being
	 * left. Does nothing until the current page view is ready, and applies the new mode to every
	 * bound page.
	 */
	private void toggleResizeMode() {
		PageItem panel = getCurrentPageItem();
		if (panel == null)
			return;
		ZoomPageView imagePager = panel.imageView;
		if (imagePager == null || !imagePager.isReady())
			return;
		int mode = getOverscanMode(panel);
		switch (mode) {
			case 0: // width
			{
				mode = 1;
				resizeButton
						.setImageResource(R.drawable.ic_settings_overscan_width);
				resizeTextVertical.setVisibility(View.GONE);
			}
			break;
			case 1: // height
			{
				mode = 2;
				resizeButton
						.setImageResource(R.drawable.ic_settings_overscan_height);
				resizeTextVertical.setVisibility(View.GONE);
			}
			break;
			case 2: // auto
			{
				mode = 3;
				resizeButton.setImageResource(R.drawable.ic_settings_overscan);
				resizeTextVertical.setVisibility(View.GONE);
			}
			break;
			case 3: // none
			{
				mode = 0;
				resizeButton
						.setImageResource(R.drawable.ic_settings_overscan_none);
				resizeTextVertical.setVisibility(View.GONE);
			}
			break;
		}
		applyFitMode(panel, mode);
		refreshPages(true);
	}

	/**
	 * Reads readerState.getLayoutMode(), not the layoutMode field. Its values 1 to 4 get the icons
	 * that the input submenu shows for tags 1 to 4.
	 */
	private void updateMangaIcon() {
		int inputMode = readerState.getLayoutMode();
		switch (inputMode) {
			case 1:
			{
				mangaButton.setImageResource(R.drawable.ic_input_horz_left);
			}
			break;
			case 2:
			{
				mangaButton.setImageResource(R.drawable.ic_input_horz_right);
			}
			break;
			case 3:
			{
				mangaButton.setImageResource(R.drawable.ic_input_vert_right);
			}
			break;
			case 4:
			{
				mangaButton.setImageResource(R.drawable.ic_input_vert_left);
			}
			break;
		}
	}

	private void handleBackAction() {
		if (toolsVisible)
			toggleTools();
		else
			exitReader();
	}

	/**
	 * The zoom and page effect icons have separate left-to-right and right-to-left variants;
	 * translate and in-place use one icon each.
	 */
	private void updateTranslateIcons() {
		switch (pageTranslateMode) {
			case 0: // zoom
				horizontalTranslateButton
						.setImageResource(readerState.rightToLeft ? R.drawable.ic_tra_mang_zoom
								: R.drawable.ic_tra_horz_zoom_manga);
				break;
			case 1: // translate
				horizontalTranslateButton
						.setImageResource(R.drawable.ic_tra_horz_translate);
				break;
			case 2: // page
				horizontalTranslateButton
						.setImageResource(readerState.rightToLeft ? R.drawable.ic_tra_horz_page_manga
								: R.drawable.ic_tra_horz_page);
				break;
			case 3: // in place
				horizontalTranslateButton
						.setImageResource(R.drawable.ic_tra_horz_inplace);
				break;
		}
		switch (verticalTranslateMode) {
			case 0: // zoom
				verticalTranslateButton
						.setImageResource(readerState.rightToLeft ? R.drawable.ic_tra_vert_zoom_manga
								: R.drawable.ic_tra_vert_zoom);
				break;
			case 1: // translate
				verticalTranslateButton
						.setImageResource(R.drawable.ic_tra_vert_translate);
				break;
			case 2: // page
				verticalTranslateButton
						.setImageResource(readerState.rightToLeft ? R.drawable.ic_tra_vert_page_manga
								: R.drawable.ic_tra_vert_page);
				break;
			case 3: // in place
				verticalTranslateButton
						.setImageResource(R.drawable.ic_tra_vert_inplace);
				break;
		}
	}

	/**
	 * Continuous layouts hold all pages in one tiled view, so this recenters on frame 0 at the
	 * current scale. Paged layouts jump to group 0 without animation.
	 */
	private void scrollToStart(){
		int mode = readerState.layoutMode;
		if (mode==3||mode==4){
			PageItem pageItem = getCurrentPageItem();
			if (pageItem == null)
				return;
			ZoomPageView imagePager = pageItem.imageView;
			FrameTimeline tileSource = pageItem.tiles;
			if (imagePager != null&&tileSource!=null&&tileSource.getFrameCount()>0){
				float scale = imagePager.getScale();
				pageItem.computeTileFocus(scale,0,tmpFocus);
				imagePager.setScaleAndCenter(
						scale, tmpFocus.x,tmpFocus.y);
			}
		}else{
			int currentItem = readerState.getCurrentPage();
			if (currentItem > 0)
				setCurrentPage(0, false);
		}
	}

	/**
	 * Same as scrollToStart, but targets the last frame of a continuous view or the last page
	 * group.
	 */
	private void scrollToEnd(){
		int mode = readerState.layoutMode;
		if (mode==3||mode==4){
			PageItem pageItem = getCurrentPageItem();
			if (pageItem == null)
				return;
			ZoomPageView imagePager = pageItem.imageView;
			FrameTimeline tileSource = pageItem.tiles;
			if (imagePager != null&&tileSource!=null&&tileSource.getFrameCount()>0){
				float scale = imagePager.getScale();
				pageItem.computeTileFocus(scale,tileSource.getFrameCount()-1,tmpFocus);
				imagePager.setScaleAndCenter(
						scale, tmpFocus.x,tmpFocus.y);
			}
		}else{
			int currentItem = readerState.getCurrentPage();
			int itemCount = readerState.getGroupCount();
			if (currentItem < itemCount - 1)
				setCurrentPage(itemCount - 1, false);
		}
	}

	private Interpolator pageInterpolator = null;

	/**
	 * One interpolator, created lazily and shared by every tool animation.
	 */
	private Interpolator getPageInterpolator() {
		if (pageInterpolator == null) {
			pageInterpolator = new AccelerateDecelerateInterpolator();
		}
		return pageInterpolator;
	}

	/**
	 * Flips the reading direction and refreshes the slider and icons but keeps the pager. The
	 * input submenu, by contrast, rebuilds the pager when the direction changes.
	 */
	private void toggleMangaMode() {
		readerState.toggleRightToLeft();
		syncSlider();
		mangaButton.setImageResource(readerState.rightToLeft
				? R.drawable.ic_input_horz_right
				: R.drawable.ic_input_horz_left);
		if (readerState.layoutMode == 2)
			twoPagesButton
					.setImageResource(readerState.rightToLeft ? R.drawable.ic_double_page_cover_right
							: R.drawable.ic_double_page_cover_left);
		updateTranslateIcons();
		updateSeekBar();
	}

	// counts repeats per device on boards that do not report the repeat count
	private int getKeyRepeatCount(KeyEvent event) {
		// Down events return the count seen before this event and then add one, and up events
		// reset it. A first press therefore gives 0, the first repeat 1 and the next 2.
		// handleKeyEvent also calls this on key up only to reset the count.
		if (windowsBoard) {
			if (keyRepeatMap == null)
				keyRepeatMap = new HashMap<>();
			// Counts are kept per device id, so holding a key on one keyboard does not mark
			// another keyboard's key as a repeat.
			int deviceId = event.getDevice().getId();
			SparseIntArray map = (SparseIntArray) keyRepeatMap.get(deviceId);
			if (map == null) {
				map = new SparseIntArray();
				keyRepeatMap.put(deviceId, map);
			}
			int code = event.getKeyCode();
			int result = 0;
			switch (event.getAction()) {
				case KeyEvent.ACTION_UP:
					map.put(code, 0);
					break;
				case KeyEvent.ACTION_DOWN:
					result = map.get(code);
					map.put(code, result + 1);
					break;
			}
			return result;
		} else
			return event.getRepeatCount();
	}

	/**
	 * With allowScroll, a zoomed page first scrolls toward its edge, and the page changes only
	 * when scrollEdge reports nothing left to scroll. Without it, continuous layouts scroll within
	 * the tiled view and paged layouts go straight to the previous group. Does nothing while the
	 * current page is unbound.
	 */
	private void navigatePrevious(boolean allowScroll) {
		int position = readerState.getCurrentPage();
		PageItem pageItem = getCurrentPageItem();
		if (pageItem != null && pageItem.imageView != null) {
			if (allowScroll
					&& pageItem.imageView.scrollEdge(readerState.rightToLeft,
					readerState.doublePage, dragThreshold, settleDuration)) {
				return;
			}
			if (!allowScroll && readerState.layoutMode >= 3) {
				pageItem.imageView.scrollHorizontal(
						readerState.rightToLeft, settleDuration);
				return;
			}
			// At group 0 the decremented position is -1, so nothing happens.
			position--;
			if (position >= 0) {
				setCurrentPage(position, pagingSwapEnabled);
				if (pagingSwapEnabled == false)
					onPageShown(position);
			}
		}
	}

	/**
	 * Mirror of navigatePrevious using scrollEdgeReverse, and scrollVertical when allowScroll is
	 * false. It stops at the last group.
	 */
	private void navigateNext(boolean allowScroll) {
		PageItem pageItem = getCurrentPageItem();
		if (pageItem == null)
			return;
		ZoomPageView imagePager = pageItem.imageView;
		if (imagePager == null)
			return;
		if (allowScroll
				&& imagePager.scrollEdgeReverse(readerState.rightToLeft,
				readerState.doublePage, dragThreshold, settleDuration)) {
			return;
		}
		if (!allowScroll && readerState.layoutMode >= 3) {
			imagePager.scrollVertical(
					readerState.rightToLeft, settleDuration);
			return;
		}
		int position = readerState.getCurrentPage() + 1;
		if (position < readerState.getGroupCount()) {
			setCurrentPage(position, pagingSwapEnabled);
			if (pagingSwapEnabled == false)
				onPageShown(position);
		}
	}

	private void navigatePreviousPanel() {
		navigatePrevious(true);
	}

	private void navigateNextPanel() {
		navigateNext(true);
	}

	private void panRight() {
		navigateNext(false);
	}

	private void panLeft() {
		navigatePrevious(false);
	}

	/**
	 * Stops any running scroll before jumping. Jumping back more than one group clears
	 * scrollForward: from 5 to 3, 4 is less than 5 so it is cleared, but from 5 to 4 it is kept.
	 * During a page turn, layoutPagePair places the pages, so they are not refreshed here.
	 */
	private void setCurrentPage(int position, boolean smoothScroll) {
		pager.stopScroll();
		int current = readerState.getCurrentPage();
		pager.scrollToItem(position,
				smoothScroll);
		if (position + 1 < current)
			readerState.scrollForward = false;
		if (!pendingPageTurn)
			refreshPages(false);
	}

	/**
	 * Paged layouts write to pageInfo and continuous layouts to pageInfoContinuous, the one
	 * updateToolbarForPaging leaves visible.
	 */
	public void updatePageInfoText() {
		if (toolsVisible) {
			PagedDocumentController state = readerState;
			if (state != null) {
				if (state.layoutMode < 3)
					pageInfo.setText(state.getPageIndicator());
				else
					pageInfoContinuous.setText(state.getPageIndicator());
			}
		}
	}

	/**
	 * Cycles single, double with cover, double, single (0 to 2 to 1 to 0). Continuous layouts 3
	 * and 4 are left unchanged, but the current mode is still stored and the slider refreshed.
	 */
	private void cyclePairMode() {
		switch (readerState.layoutMode) {
			case 0:
				readerState.setLayoutMode(2);
				twoPagesButton
						.setImageResource(readerState.rightToLeft ? R.drawable.ic_double_page_cover_right
								: R.drawable.ic_double_page_cover_left);
				break;
			case 1:
				readerState.setLayoutMode(0);
				twoPagesButton.setImageResource(R.drawable.ic_single_page);
				break;
			case 2:
				readerState.setLayoutMode(1);
				twoPagesButton.setImageResource(R.drawable.ic_double_page);
				break;
		}
		updateToolbarForPaging();
		syncSlider();
		AppSettings.setDoublePage(this, readerState.layoutMode);
		updateSeekBar();
	}

	/**
	 * Hiding slides the toolbar 68dp up and the bottom group down by its own height, and hideTools
	 * clears toolsVisible at the end. Showing sets toolsVisible first so that the slider,
	 * thumbnail and icon updates below take effect. The "tools" extra lets onCreate restore the
	 * state after recreation.
	 */
	private void toggleTools() {
		PageItem pageItem = getCurrentPageItem();
		Interpolator interpolator = getPageInterpolator();
		int orientation = getResources().getConfiguration().orientation;
		if (toolsVisible) {
			float offset = MediaUtils.dpToPx(this, 68);
			toolbarContainer.animate().translationY(-offset)
					.setInterpolator(interpolator).start();
			showToolsPanel(false, true, 0);
			bottomToolsGroup.animate()
					.translationY(bottomToolsGroup.getHeight())
					.setInterpolator(interpolator)
					.withEndAction(getHideToolsAction()).start();
			setToolsFocusable(false);
		} else {
			layoutToolbars();
			toolsVisible = true;
			thumbAdapter.notifyDataSetChanged();
			if (orientation == Configuration.ORIENTATION_PORTRAIT)
				showToolsPanel(true, true, 0);
			toolbarContainer.animate().translationY(cutoutTop)
					.setInterpolator(interpolator).start();
			refreshPageState(pageItem);
			updateSeekBar();
			setToolbarState(toolsMode);
			setToolsFocusable(true);
			getIntent().putExtra("tools", true);
			updatePageNumbers();
		}
	}

	/**
	 * Cycles the bottom tools state 0 to 1 to 2 and back to 0.
	 */
	private void onToolsToggleClick(View view) {
		if (readerState.hasPages())
			setToolbarState((toolsMode + 1) % 3);
	}

	private void onResizeClick(View view) {
		if (readerState.hasPages())
			toggleResizeMode();
	}

	/**
	 * The icon is set from the state before the toggle, so it shows the state being switched to.
	 * The pages are then fully reloaded with the new colors.
	 */
	private void onPaletteClick(View view) {
		if (readerState.hasPages()) {
			if (readerState.invertColors) {
				whiteBalanceButton
						.setImageResource(R.drawable.ic_palette);
			} else {
				whiteBalanceButton
						.setImageResource(R.drawable.ic_palette_color);
			}
			readerState.toggleInvert();
			reloadPages(true, true);
		}
	}

	private boolean showColorDialogFromView(View v) {
		return showColorDialog();
	}

	private void onMangaClick(View view) {
		toggleMangaMode();
	}

	/**
	 * Each menu pair (rotation lock, crop, page border) shows only the action that changes the
	 * current state, and the table of contents appears only when the document has page labels. In
	 * fullscreen, the immersive flags are applied again once the popup is shown.
	 */
	private void showPopupMenu(View view) {
		ContextThemeWrapper wrapperContext = new ContextThemeWrapper(this,
				R.style.PopupMenu);
		PopupMenu popup = new PopupMenu(wrapperContext, view);
		AppUtils.applyTheme(wrapperContext);
		popup.inflate(R.menu.reader_menu);
		if (readerState.pageLabels != null)
			popup.getMenu().findItem(R.id.table_of_contents)
					.setVisible(true);
		if (orientationLocked)
			popup.getMenu().findItem(R.id.lock_rotation)
					.setVisible(false);
		else {
			popup.getMenu().findItem(R.id.unlock_rotation)
					.setVisible(false);
		}
		if (readerState.fitToWidth)
			popup.getMenu().findItem(R.id.crop).setVisible(false);
		else
			popup.getMenu().findItem(R.id.crop_free).setVisible(false);
		if (pageBorderEnabled)
			popup.getMenu().findItem(R.id.page_border_on)
					.setVisible(false);
		else
			popup.getMenu().findItem(R.id.page_border_off)
					.setVisible(false);
		popup.setOnMenuItemClickListener(this);
		MenuHelper.initMenu(popup.getMenu());
		popup.show();
		if (fullscreenEnabled)
			updateVisibility(getWindow().getDecorView());
	}

	/**
	 * Page numbers are drawn on the page views only in continuous layouts and only while the tools
	 * are visible.
	 */
	public void updatePageNumbers() {
		boolean showPageNumber = toolsVisible && readerState != null
				&& readerState.layoutMode >= 3;
		for (int i = 0; i < pager.items.size(); i++) {
			Object viewHolder = pager.items.get(i).holder;
			if (viewHolder != null)
				((PageItem) viewHolder).imageView
						.setDrawPageNumber(showPageNumber);
		}
	}

	/**
	 * The slider is 1-based and mirrored for right-to-left reading. For example, with 12 groups
	 * and current index 4 it runs from 1 to 12 at value 5. A single group disables it instead,
	 * because a Material Slider needs valueFrom below valueTo.
	 */
	private void updateSeekBar() {
		ViewCompat.setLayoutDirection(pageSeek, readerState.rightToLeft ? 1 : 0);
		if (readerState.getGroupCount() > 1) {
			pageSeek.setValueFrom(1);
			pageSeek.setValueTo(readerState.getGroupCount());
			float value = Math.min(pageSeek.getValueTo(),
					Math.max(pageSeek.getValueFrom(),
							readerState.getCurrentPage() + 1));
			pageSeek.setValue(value);
			pageSeek.setEnabled(true);
			pageSeek.setBookmarks(readerState.getSelectedPages());
		} else {
			pageSeek.setEnabled(false);
		}
	}

	/**
	 * offset is the fractional swipe progress, so the thumb moves smoothly between pages; the
	 * value is clamped to the slider range. Skipped in state 2, where the slider is pushed off
	 * screen.
	 */
	private void updateSliderValue(int page, float offset) {
		if (toolsMode != 2) {
			float value = Math.min(pageSeek.getValueTo(),
					Math.max(pageSeek.getValueFrom(), page + 1 + offset));
			pageSeek.setValue(value);
		}
	}

	/**
	 * Moves the slider, and when the strip is shown, the thumbnails, to the current page without a
	 * swipe offset.
	 */
	private void syncSlider() {
		if (toolsVisible) {
			int pos = readerState.getCurrentPage();
			updateSliderValue(pos, 0);
			if (toolsMode == 0) {
				scrollThumbnails(pos, 0);
				thumbAdapter.setSelectedPosition(pos);
			}
		}
	}

	// keeps the outgoing and incoming pages aligned while the pager is being swiped
	private void layoutPagePair(int currentPage, float offset, boolean force) {
		// The labelled blocks pick one of three paths. Breaking out of resolved reuses the current
		// pair, or skips layout entirely when force leaves both pages null. Breaking out of
		// relayout, or falling through it, builds a new pair. A forward pair is reused when offset
		// is 0 or the pager still reports its first page. A backward pair is reused when the pager
		// reports its second page, and offset is set to 1 once the pager settles exactly on the
		// pair's far page.
		int direction = pageSwipeDirection;
		PageItem first;
		PageItem second;
		resolved:
		{
			relayout:
			{
				boolean continuous;
				if (direction == 1) {
					if (offset == 0) {
						first = findPageItem(pairFirstIndex);
						second = findPageItem(pairSecondIndex);
						if (currentPage == pairSecondIndex)
							offset = 1;
						break resolved;
					}
					if (pairFirstIndex == currentPage
							&& pairSecondIndex == currentPage + 1) {
						first = findPageItem(currentPage);
						second = findPageItem(currentPage + 1);
						break resolved;
					}
					clearPanLimits();
					continuous = false;
				} else if (direction == 2) {
					continuous = true;
				} else
					break relayout;
				if (force) {
					first = null;
					second = null;
					break resolved;
				}
				if (offset == 0) {
					first = findPageItem(pairFirstIndex);
					second = findPageItem(pairSecondIndex);
					if (currentPage == pairFirstIndex)
						offset = 1;
					break resolved;
				}
				if (continuous && pairFirstIndex == currentPage + 1
						&& pairSecondIndex == currentPage) {
					first = findPageItem(currentPage + 1);
					second = findPageItem(currentPage);
					break resolved;
				}
				clearPanLimits();
			}
			// Building a pair: the effect modes are frozen, and the pager's animation direction
			// chooses which neighbour joins the current page. Directions 1 and 3 pair the next
			// page as first with the current page as second (backward), and 2 and 4 pair current
			// with next (forward).
			savedTranslateMode = pageTranslateMode;
			savedVerticalMode = verticalTranslateMode;
			switch (pager.getAnimDirection()) {
				case 0: // none
				{
					int firstIndex = pairFirstIndex = readerState.getCurrentPage();
					if (force) {
						pairSecondIndex = -1;
						pageSwipeDirection = 2;
					} else if (firstIndex == currentPage) {
						if (offset == 0) {
							pairSecondIndex = -1;
							pageSwipeDirection = 2;
						} else {
							pairSecondIndex = currentPage + 1;
							pageSwipeDirection = 1;
						}
					} else {
						pairSecondIndex = currentPage;
						pageSwipeDirection = 2;
					}
				}
				break;
				case 1:
				case 3:
					pairFirstIndex = currentPage + 1;
					pairSecondIndex = currentPage;
					pageSwipeDirection = 2;
					break;
				case 2:
				case 4:
					pairFirstIndex = currentPage;
					pairSecondIndex = currentPage + 1;
					pageSwipeDirection = 1;
					break;
			}
			// An unready first page inherits the previous pair's second scale, so a half-loaded
			// page keeps moving with the last known size.
			first = findPageItem(pairFirstIndex);
			if (first != null && first.imageView.isReady()) {
				if ((pairFirstScale = first.imageView.getScale()) > 0)
					first.imageView.getCenterPoint(pairFirstFocus);
			} else
				pairFirstScale = pairSecondScale;
			second = findPageItem(pairSecondIndex);
			if (second != null) {
				pairSecondScale = second.getFitScale();
				// When the first page is zoomed away from its fit scale, the second page gets a
				// scale that makes the two pages the same on-screen height (vertical pager) or
				// width (horizontal pager). For example, a first page 1000 wide at 1.5 shows 1500
				// px, so a second page 1200 wide gets 1.25, raised to its minimum scale if that is
				// higher.
				if (first != null && pairFirstScale > 0
						&& Math.abs(first.getFitScale() - pairFirstScale) > 1e-6f) {
					if (pager.isVertical())
						pairSecondScale = first.imageView.getSHeight() * pairFirstScale
								/ second.imageView.getSHeight();
					else
						pairSecondScale = first.imageView.getSWidth() * pairFirstScale
								/ second.imageView.getSWidth();
					pairSecondScale = Math.max(
							pairSecondScale, second.imageView.getMinimumScale());
				}
				if (pairSecondScale != 0) {
					second.computeFocusPoint(
							pairSecondScale, pairFirstIndex, pairSecondFocus);
					second.imageView.setScaleAndCenter(
							pairSecondScale, pairSecondFocus.x,
							pairSecondFocus.y);
				}
			} else
				pairSecondScale = 0;
			// Only a complete pair is animated. Pan limit 2 is set on both views for the swipe,
			// and onPageScrollStateChanged or a new pair setup restores limit 1 through
			// clearPanLimits.
			if (first != null && second != null && pairSecondScale > 0
					&& pairFirstScale > 0) {
				firstTargetScale = pairFirstScale;
				secondTargetScale = pairSecondScale;
				if (pager.isVertical()) {
					pairFirstPan.x = pairFirstFocus.x;
					pairSecondPan.x = pairSecondFocus.x;
					// pendingPanOffset is the smaller of the first page's extent left past the
					// view edge and the second page's full extent, minus one view length. A
					// positive value means the pages must travel further than one screen.
					if (savedTranslateMode > 0) {
						float height = pager.getMeasuredHeight();
						pendingPanOffset = Math.min(pageSwipeDirection == 1
										? height - first.imageView.getTranslateY()
										: first.imageView.getSHeight() * pairFirstScale
										+ first.imageView.getTranslateY(),
								second.imageView.getSHeight() * pairSecondScale)
								- height;
					} else {
						pendingPanOffset = 0;
					}
				} else {
					pairFirstPan.y = pairFirstFocus.y;
					pairSecondPan.y = pairSecondFocus.y;
					if (savedVerticalMode > 0) {
						float width = pager.getMeasuredWidth();
						boolean forward = pageSwipeDirection == 1;
						pendingPanOffset = Math.min(forward != readerState.rightToLeft
										? width - first.imageView.getTranslateX()
										: first.imageView.getSWidth() * pairFirstScale
										+ first.imageView.getTranslateX(),
								second.imageView.getSWidth() * pairSecondScale)
								- width;
					} else {
						pendingPanOffset = 0;
					}
				}
				first.imageView.setPanLimit(2);
				second.imageView.setPanLimit(2);
				pairFirstPan.y = pairFirstFocus.y;
				pairSecondPan.y = pairSecondFocus.y;
				pairFirstPan.x = pairFirstFocus.x;
				pairSecondPan.x = pairSecondFocus.x;
			} else {
				pendingPanOffset = 0;
			}
		}
		// Per frame in a vertical pager, x follows the saved horizontal effect and y follows
		// pendingPanOffset; a horizontal pager mirrors this with the vertical effect. Backward
		// swipes pass 1 - offset so that each helper always sees progress toward the page being
		// entered.
		pairProgress = offset;
		if (first != null && second != null && pairSecondScale > 0
				&& pairFirstScale > 0) {
			if (pager.isVertical()) {
				switch (savedTranslateMode) {
					case 0: // zoom
						if (readerState.rightToLeft) {
							if (pageSwipeDirection == 1) {
								fitPageWidth(second, offset, true, true);
								fitPreviousWidth(first, offset, true, true);
							} else {
								float reverse = 1 - offset;
								fitPageWidth(second, reverse, false, true);
								fitPreviousWidth(first, reverse, false, true);
							}
						} else if (pageSwipeDirection == 1) {
							fitPageWidth(second, offset, true, false);
							fitPreviousWidth(first, offset, true, false);
						} else {
							float reverse = 1 - offset;
							fitPageWidth(second, reverse, false, false);
							fitPreviousWidth(first, reverse, false, false);
						}
						break;
					case 1: // translate
						if (readerState.rightToLeft) {
							if (pageSwipeDirection == 1) {
								adjustPageOffsetX(second, offset, true, true);
								adjustPreviousOffsetX(first, offset, true, true);
							} else {
								float reverse = 1 - offset;
								adjustPageOffsetX(second, reverse, false, true);
								adjustPreviousOffsetX(first, reverse, false, true);
							}
						} else if (pageSwipeDirection == 1) {
							adjustPageOffsetX(second, offset, true, false);
							adjustPreviousOffsetX(first, offset, true, false);
						} else {
							float reverse = 1 - offset;
							adjustPageOffsetX(second, reverse, false, false);
							adjustPreviousOffsetX(first, reverse, false, false);
						}
						break;
					case 2: // page
						if (readerState.rightToLeft) {
							if (pageSwipeDirection == 1) {
								// Page effect: the outgoing page slides sideways by one view width
								// over the swipe while the incoming page is aligned by
								// adjustPageOffsetX.
								pairFirstPan.x = pairFirstFocus.x
										+ first.imageView.getWidth() / pairFirstScale * offset;
								adjustPageOffsetX(second, offset, true, true);
							} else {
								adjustPreviousOffsetX(first, 1 - offset, false, true);
								pairSecondPan.x = pairSecondFocus.x
										+ second.imageView.getWidth() / pairSecondScale * offset;
							}
						} else if (pageSwipeDirection == 1) {
							pairFirstPan.x = pairFirstFocus.x
									- first.imageView.getWidth() / pairFirstScale * offset;
							adjustPageOffsetX(second, offset, true, false);
						} else {
							adjustPreviousOffsetX(first, 1 - offset, false, false);
							pairSecondPan.x = pairSecondFocus.x
									- second.imageView.getWidth() / pairSecondScale * offset;
						}
						break;
					// In place: both pages slide sideways in opposite directions. For example,
					// forward left-to-right at offset 0.5 with width 1080 and scale 1.5 moves the
					// first center 360 left and the second 360 right of its focus.
					case 3: // in place
						if (readerState.rightToLeft) {
							if (pageSwipeDirection == 1) {
								pairFirstPan.x = pairFirstFocus.x
										+ first.imageView.getWidth() / pairFirstScale * offset;
								pairSecondPan.x = pairSecondFocus.x
										- second.imageView.getWidth() / pairSecondScale * (1 - offset);
							} else {
								pairFirstPan.x = pairFirstFocus.x
										- first.imageView.getWidth() / pairFirstScale * (1 - offset);
								pairSecondPan.x = pairSecondFocus.x
										+ second.imageView.getWidth() / pairSecondScale * offset;
							}
						} else if (pageSwipeDirection == 1) {
							pairFirstPan.x = pairFirstFocus.x
									- first.imageView.getWidth() / pairFirstScale * offset;
							pairSecondPan.x = pairSecondFocus.x
									+ second.imageView.getWidth() / pairSecondScale * (1 - offset);
						} else {
							pairFirstPan.x = pairFirstFocus.x
									+ first.imageView.getWidth() / pairFirstScale * (1 - offset);
							pairSecondPan.x = pairSecondFocus.x
									- second.imageView.getWidth() / pairSecondScale * offset;
						}
						break;
				}
				// The extra travel is split by progress. The first page moves by offset times
				// panOffset and the second starts panOffset ahead and closes in as offset
				// approaches 1, both converted to source units by dividing by each page's scale.
				float panOffset = pendingPanOffset;
				if (panOffset > 0) {
					if (pageSwipeDirection == 1) {
						pairFirstPan.y = pairFirstFocus.y - panOffset / pairFirstScale * offset;
						pairSecondPan.y = pairSecondFocus.y + panOffset / pairSecondScale * (1 - offset);
					} else {
						pairFirstPan.y = pairFirstFocus.y + panOffset / pairFirstScale * (1 - offset);
						pairSecondPan.y = pairSecondFocus.y - panOffset / pairSecondScale * offset;
					}
				}
			} else {
				switch (savedVerticalMode) {
					case 0: // zoom
						if (pageSwipeDirection == 1) {
							fitPageHeight(second, offset, true);
							fitPreviousHeight(first, offset, true);
						} else {
							float reverse = 1 - offset;
							fitPageHeight(second, reverse, false);
							fitPreviousHeight(first, reverse, false);
						}
						break;
					case 1: // translate
						if (pageSwipeDirection == 1) {
							adjustPageOffsetY(second, offset, true);
							adjustPreviousOffsetY(first, offset, true);
						} else {
							float reverse = 1 - offset;
							adjustPageOffsetY(second, reverse, false);
							adjustPreviousOffsetY(first, reverse, false);
						}
						break;
					case 2: // page
						if (pageSwipeDirection == 1) {
							adjustPageOffsetY(second, offset, true);
							pairFirstPan.y = pairFirstFocus.y
									- first.imageView.getHeight() / pairFirstScale * offset;
						} else {
							adjustPreviousOffsetY(first, 1 - offset, false);
							pairSecondPan.y = pairSecondFocus.y
									- second.imageView.getHeight() / pairSecondScale * offset;
						}
						break;
					case 3: // in place
						if (pageSwipeDirection == 1) {
							pairFirstPan.y = pairFirstFocus.y
									- first.imageView.getHeight() / pairFirstScale * offset;
							pairSecondPan.y = pairSecondFocus.y
									+ second.imageView.getHeight() / pairSecondScale * (1 - offset);
						} else {
							pairFirstPan.y = pairFirstFocus.y
									+ first.imageView.getHeight() / pairFirstScale * (1 - offset);
							pairSecondPan.y = pairSecondFocus.y
									- second.imageView.getHeight() / pairSecondScale * offset;
						}
						break;
				}
				float panOffset = pendingPanOffset;
				if (panOffset > 0) {
					if (readerState.rightToLeft) {
						if (pageSwipeDirection == 1) {
							pairFirstPan.x = pairFirstFocus.x + panOffset / pairFirstScale * offset;
							pairSecondPan.x = pairSecondFocus.x - panOffset / pairSecondScale * (1 - offset);
						} else {
							pairFirstPan.x = pairFirstFocus.x - panOffset / pairFirstScale * (1 - offset);
							pairSecondPan.x = pairSecondFocus.x + panOffset / pairSecondScale * offset;
						}
					} else if (pageSwipeDirection == 1) {
						pairFirstPan.x = pairFirstFocus.x - panOffset / pairFirstScale * offset;
						pairSecondPan.x = pairSecondFocus.x + panOffset / pairSecondScale * (1 - offset);
					} else {
						pairFirstPan.x = pairFirstFocus.x + panOffset / pairFirstScale * (1 - offset);
						pairSecondPan.x = pairSecondFocus.x - panOffset / pairSecondScale * offset;
					}
				}
			}
			first.imageView.setScaleAndCenter(
					firstTargetScale, pairFirstPan.x, pairFirstPan.y);
			second.imageView.setScaleAndCenter(
					secondTargetScale, pairSecondPan.x, pairSecondPan.y);
		}
	}

	/**
	 * Places the vertical toolbar and submenu just below the top toolbar, lower by the top cutout.
	 * Side cutouts push the toolbar margins and the tool paddings inward, with the sides swapped
	 * for an RTL layout. For example, with cutoutLeft 80 and 2dp taken as 5 px, pageTools gets
	 * left padding 85 in LTR.
	 */
	private void layoutToolbars() {
		int top = toolbarContainer.getBottom() + cutoutTop;
		verticalToolbarContainer.setTranslationY(top);
		toolbarSubmenu.setTranslationY(top);
		if (cutoutLeft > 0 || cutoutRight > 0) {
			ViewGroup.LayoutParams layoutParams = toolbarContainer
					.getLayoutParams();
			if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams parameters = (ViewGroup.MarginLayoutParams) layoutParams;
				parameters.leftMargin = cutoutLeft;
				parameters.rightMargin = cutoutRight;
			}
			final int padding = (int) MediaUtils.dpToPx(this, 2);
			int direction = ViewCompat.getLayoutDirection(mainContent);
			if (direction == View.LAYOUT_DIRECTION_RTL) {
				pageTools.setPadding(padding,
						padding,
						padding + cutoutRight,
						padding);
				customLayout.setPadding(padding
								+ cutoutLeft,
						padding, padding, padding);
			} else {
				pageTools.setPadding(padding
								+ cutoutLeft,
						padding, padding, padding);
				customLayout.setPadding(padding,
						padding,
						padding + cutoutRight, padding);
			}
			pageSeek.setPadding(cutoutLeft, 0, cutoutRight, 0);
		}
		// Applies the submenu translation for the current panel, since the submenu's width may
		// have changed.
		showToolsPanel(toolsVisible, false, pagePanelMode);
	}

	/**
	 * Argument order is x1, x2, y1, y2, not two points.
	 */
	private float distance(float x1, float x2, float y1, float y2) {
		float x = x1 - x2;
		float y = y1 - y2;
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Source-coordinate pan targets set by held D-pad keys; 0 means no target on that axis, and
	 * animatePanZoom then keeps the current center there. panCount counts the pan keys held down.
	 */
	private int pendingPanX = 0, pendingPanY = 0;
	private int panCount = 0;

	/**
	 * The duration grows with distance in dp, zoom scale and zoomRatio, so longer pans and deeper
	 * zoom move more slowly; for example 300 dp at scale 2 with ratio 2 gives 1200 ms. Nothing
	 * starts for a distance of 1 px or less or when stopAnimation returns false.
	 */
	private void animatePanZoom(ZoomPageView imagePager, float zoomRatio) {
		float pageX = imagePager.getCenterX();
		float pageY = imagePager.getCenterY();
		int xPos = pendingPanX <= 0 ? (int) pageX : pendingPanX;
		int yPos = pendingPanY <= 0 ? (int) pageY : pendingPanY;
		float scale = imagePager.getScale();
		float targetX = xPos;
		float targetY = yPos;
		int distance = (int) distance(pageX, targetX, pageY, targetY);
		if (distance > 1 && imagePager.stopAnimation()) {
			ZoomPageView.ZoomAnimator animationBuilder = imagePager
					.animateCenter(targetX, targetY);
			if (animationBuilder != null)
				animationBuilder.setDuration(
						(long) (MediaUtils.pxToDp(this, distance) * scale * zoomRatio)).start();
		}
	}

	/**
	 * Each D-pad key aims the center half a view from one page edge, which puts that edge at the
	 * screen edge. For example, pager height 2000 at scale 2 gives y 500 for up. Space aims at the
	 * bottom with ratio 3, so it pans slower than the D-pad's 2.
	 */
	private void handleKeyPan(int keyCode) {
		PageItem panel = getCurrentPageItem();
		if (panel == null)
			return;
		ZoomPageView imagePager = panel.imageView;
		if (imagePager == null)
			return;
		float scale = imagePager.getScale();
		float zoomRatio;
		if (keyCode != KeyEvent.KEYCODE_SPACE) {
			zoomRatio = 2;
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					pendingPanY = (int) (pager.getHeight() / 2 / scale);
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					pendingPanY = imagePager.getSHeight()
							- (int) (pager.getHeight() / 2 / scale);
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					pendingPanX = (int) (pager.getWidth() / 2 / scale);
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					pendingPanX = imagePager.getSWidth()
							- (int) (pager.getWidth() / 2 / scale);
					break;
			}
		} else {
			zoomRatio = 3;
			pendingPanY = imagePager.getSHeight()
					- (int) (pager.getHeight() / 2 / scale);
		}
		++panCount;
		animatePanZoom(imagePager, zoomRatio);
	}

	/**
	 * Called on key up. It clears the released axis's target and continues toward the other axis
	 * while a key is still held. For example, releasing left while up is held keeps panning up
	 * only. panCount is floored at 0.
	 */
	private void panByKey(boolean hasPanX) {
		PageItem panel = getCurrentPageItem();
		if (panel == null)
			return;
		ZoomPageView imagePager = panel.imageView;
		if (imagePager == null)
			return;
		if (hasPanX) {
			pendingPanX = 0;
			--panCount;
			if (panCount <= 0) {
				imagePager.stopAnimation();
				panCount = 0;
			} else
				animatePanZoom(imagePager, 2);
		} else {
			pendingPanY = 0;
			--panCount;
			if (panCount <= 0) {
				imagePager.stopAnimation();
				panCount = 0;
			} else
				animatePanZoom(imagePager, 2);
		}
	}

	private Runnable panLayoutRunnable = null;

	/**
	 * Posted instead of called directly, so layoutToolbars runs after initToolbar and onCreate
	 * have returned and can read view positions set by layout.
	 */
	private void schedulePanLayout() {
		if (panLayoutRunnable == null) {
			panLayoutRunnable = new Runnable() {
				@Override
				public void run() {
					layoutToolbars();
				}
			};
		}
		uiHandler.postDelayed(panLayoutRunnable, 0);
	}

	private Runnable pageNumberRunnable = null;

	/**
	 * Refreshes icons, page info and spinner for the current page after the given delay.
	 */
	private void schedulePageNumber(long delay) {
		if (pageNumberRunnable == null) {
			pageNumberRunnable = new Runnable() {
				@Override
				public void run() {
					refreshPageState(getCurrentPageItem());
				}
			};
		}
		uiHandler.postDelayed(pageNumberRunnable,
				delay);
	}

	/**
	 * Applies the immersive flags again, hiding the system bars.
	 */
	private void showSystemUi() {
		updateVisibility(getWindow().getDecorView());
	}

	/**
	 * Used with a 2000 ms delay after any system UI change, so bars the user reveals hide again
	 * two seconds later.
	 */
	public void scheduleHideSystemUi(long delay) {
		if (hideSystemUiRunnable == null)
			hideSystemUiRunnable = this::showSystemUi;
		uiHandler.postDelayed(hideSystemUiRunnable,
				delay);
	}

	/**
	 * Sets the bottom group's position for toolsMode without animation, as the animated path in
	 * setToolbarState would. It is posted so that the view heights it reads are set.
	 */
	public void scheduleToolsLayout() {
		if (updateSliderRunnable == null) {
			updateSliderRunnable = new Runnable() {
				@Override
				public void run() {
					if (toolsVisible) {
						switch (toolsMode) {
							case 0:
								bottomToolsGroup.setTranslationY(0);
								break;
							case 1: {
								int height = readerState.layoutMode >= 3 ? pageSeek
										.getHeight() : 0;
								bottomToolsGroup.setTranslationY(
										readerState.pageSpacing + height
												+ MediaUtils.dpToPx(
												AbstractReaderActivity.this, 2));
								thumbList.setFocusable(false);
							}
							break;
							case 2:
								bottomToolsGroup
										.setTranslationY(readerState.pageSpacing
												+ pageSeek.getHeight()
												+ MediaUtils.dpToPx(
												AbstractReaderActivity.this, 2));
								thumbList.setFocusable(false);
								break;
						}
					}
				}
			};
		}
		uiHandler.postDelayed(updateSliderRunnable, 0);
	}

	/**
	 * Created only on a windows board. Maps a device id to a SparseIntArray of key code to repeat
	 * count.
	 */
	private HashMap keyRepeatMap = null;

	/**
	 * Refreshes the highlight of each visible thumbnail, for example after the selection moves.
	 * Returns early while the strip has no layout manager.
	 */
	public void scheduleThumbnailLoad(long delay) {
		if (thumbnailRefreshRunnable == null)
			thumbnailRefreshRunnable = new Runnable() {
				@Override
				public void run() {
					LinearLayoutManager layoutManager = (LinearLayoutManager) thumbList
							.getLayoutManager();
					if (layoutManager == null)
						return;
					int first = layoutManager.findFirstVisibleItemPosition();
					int last = layoutManager.findLastVisibleItemPosition();
					for (int i = first; i <= last; i++) {
						View view = layoutManager.findViewByPosition(i);
						if (view != null) {
							ThumbnailHolder holder = (ThumbnailHolder) view
									.getTag();
							holder.updateHighlight();
						}
					}
				}
			};
		uiHandler.postDelayed(thumbnailRefreshRunnable,
				delay);
	}

	/**
	 * Control slots 20 to 23 feed the four navigation buttons. An unassigned slot (action 0) hides
	 * its button, and an assigned one shows the action's icon. The strip gets a horizontal
	 * LinearLayoutManager, and one ThumbnailAdapter is kept across calls.
	 */
	private void initNavigationButtons() {
		pageTools = findViewById(R.id.page_tools);
		customLayout = findViewById(R.id.custom_layout);
		pageInfo = findViewById(R.id.page_info);
		pageInfoContinuous = findViewById(R.id.page_info_countinuous);
		thumbButton = findViewById(R.id.button_thumb);
		navigationButtonA = findViewById(R.id.button_navigation_A);
		navigationButtonB = findViewById(R.id.button_navigation_B);
		ImageButton navigationButtonC = findViewById(R.id.button_navigation_C);
		ImageButton navigationButtonD = findViewById(R.id.button_navigation_D);
		thumbButton.setOnFocusChangeListener(this);
		int action = AppSettings.getControlAction(this, 20);
		if (action != 0) {
			navigationButtonA
					.setImageResource(AppSettings.getIconRes(action));
			navigationButtonA.setOnFocusChangeListener(this);
			navigationButtonA.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (readerState.hasPages())
						handleToolAction(20);
				}
			});
		} else
			navigationButtonA.setVisibility(View.GONE);
		action = AppSettings.getControlAction(this, 21);
		if (action != 0) {
			navigationButtonB
					.setImageResource(AppSettings.getIconRes(action));
			navigationButtonB.setOnFocusChangeListener(this);
			navigationButtonB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (readerState.hasPages())
						handleToolAction(21);
				}
			});
		} else
			navigationButtonB.setVisibility(View.GONE);
		action = AppSettings.getControlAction(this, 22);
		if (action != 0) {
			navigationButtonC
					.setImageResource(AppSettings.getIconRes(action));
			navigationButtonC.setOnFocusChangeListener(this);
			navigationButtonC
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (readerState.hasPages())
								handleToolAction(22);
						}
					});
		} else
			navigationButtonC.setVisibility(View.GONE);
		action = AppSettings.getControlAction(this, 23);
		if (action != 0) {
			navigationButtonD
					.setImageResource(AppSettings.getIconRes(action));
			navigationButtonD.setOnFocusChangeListener(this);
			navigationButtonD
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (readerState.hasPages())
								handleToolAction(23);
						}
					});
		} else
			navigationButtonD.setVisibility(View.GONE);
		thumbButton
				.setImageResource(toolsMode == 2 ? R.drawable.ic_chevron_up
						: R.drawable.ic_chevron_down);
		thumbButton.setOnClickListener(this::onToolsToggleClick);
		RecyclerView.LayoutManager layoutManager = thumbList.getLayoutManager();
		if (!(layoutManager instanceof LinearLayoutManager)) {
			thumbList.setLayoutManager(new LinearLayoutManager(this, 0, false));
		} else {
			((LinearLayoutManager) layoutManager).setOrientation(0);
		}
		if (thumbAdapter == null) {
			thumbAdapter = new ThumbnailAdapter();
			thumbList.setOnFocusChangeListener(thumbAdapter);
		}
		thumbList
				.setAdapter(thumbAdapter);
		scheduleToolsLayout();
	}

	/**
	 * Portrait uses the vertical toolbar's buttons and a vertical submenu; landscape shows the
	 * horizontal toolbar's buttons and a horizontal submenu. Long presses on the layout, resize
	 * and input buttons open their submenus. A stored rotation other than unspecified locks
	 * orientation at once.
	 */
	private void initToolbar() {
		int orientation = getResources().getConfiguration().orientation;
		toolbarContainer = findViewById(R.id.toolbar_container);
		verticalToolbarContainer = findViewById(R.id.toolbar_container_vert);
		toolbarSubmenu = findViewById(R.id.toolbar_submenu);
		toolbarSubmenu
				.setOrientation(orientation == Configuration.ORIENTATION_PORTRAIT ? LinearLayout.VERTICAL
						: LinearLayout.HORIZONTAL);
		firstSubButton = findViewById(R.id.button_sub_1);
		secondSubButton = findViewById(R.id.button_sub_2);
		thirdSubButton = findViewById(R.id.button_sub_3);
		fourthSubButton = findViewById(R.id.button_sub_4);
		fifthSubButton = findViewById(R.id.button_sub_5);
		firstSubButton.setOnClickListener(toolClickListener);
		secondSubButton.setOnClickListener(toolClickListener);
		thirdSubButton.setOnClickListener(toolClickListener);
		fourthSubButton.setOnClickListener(toolClickListener);
		fifthSubButton.setOnClickListener(toolClickListener);
		resizeFrameOne = findViewById(R.id.frame_resize_1);
		resizeFrameTwo = findViewById(R.id.frame_resize_2);
		resizeTextOne = findViewById(R.id.text_resize_1);
		resizeTextTwo = findViewById(R.id.text_resize_2);
		resizeFrameOne
				.setOnClickListener(toolClickListener);
		resizeFrameTwo
				.setOnClickListener(toolClickListener);
		ImageButton backButton = findViewById(R.id.button_back);
		titleText = findViewById(R.id.text_title);
		ImageButton menuButton = findViewById(R.id.button_menu);
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			verticalToolbarContainer
					.setOnFocusChangeListener(this);
			twoPagesButton = findViewById(R.id.button_2pages_vert);
			mangaButton = findViewById(R.id.button_manga_vert);
			whiteBalanceButton = findViewById(R.id.button_white_balance_vert);
			resizeButton = findViewById(R.id.button_resize_vert);
			resizeTextVertical = findViewById(R.id.text_resize_vert);
		} else {
			twoPagesButton = findViewById(R.id.button_2pages);
			mangaButton = findViewById(R.id.button_manga);
			whiteBalanceButton = findViewById(R.id.button_white_balance);
			resizeButton = findViewById(R.id.button_resize);
			resizeTextVertical = findViewById(R.id.text_resize);
			twoPagesButton.setVisibility(View.VISIBLE);
			mangaButton.setVisibility(View.VISIBLE);
			whiteBalanceButton.setVisibility(View.VISIBLE);
			FrameLayout resizeFrame = findViewById(R.id.frame_resize);
			resizeFrame.setVisibility(View.VISIBLE);
		}

		toolbarContainer.setOnFocusChangeListener(this);
		twoPagesButton.setOnFocusChangeListener(this);
		mangaButton.setOnFocusChangeListener(this);
		resizeButton.setOnFocusChangeListener(this);
		menuButton.setOnFocusChangeListener(this);
		backButton.setOnFocusChangeListener(this);
		whiteBalanceButton.setOnFocusChangeListener(this);
		resizeButton.setOnClickListener(this::onResizeClick);
		if (readerState.invertColors) {
			whiteBalanceButton
					.setImageResource(R.drawable.ic_palette_color);
		}
		whiteBalanceButton.setOnClickListener(this::onPaletteClick);
		whiteBalanceButton.setOnLongClickListener(this::showColorDialogFromView);
		int requestedOrientation = AppSettings.getRotation(this);
		if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			orientationLocked = true;
			setRequestedOrientation(requestedOrientation);
		}
		mangaButton.setOnClickListener(this::onMangaClick);
		menuButton.setOnClickListener(this::showPopupMenu);

		updateTwoPagesIcon();
		twoPagesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!readerState.hasPages())
					return;
				cyclePairMode();
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitReader();
			}
		});
		twoPagesButton.setOnLongClickListener(v -> toggleSubmenu(1));
		resizeButton.setOnLongClickListener(v -> toggleSubmenu(2));
		mangaButton.setOnLongClickListener(v -> toggleSubmenu(3));

		// Tools restored as visible after recreation are placed without animation, and their
		// layout and icons are refreshed once views are laid out.
		if (toolsVisible) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT)
				showToolsPanel(true, false, 0);
			toolbarContainer.setTranslationY(cutoutTop);
			schedulePanLayout();
			schedulePageNumber(100);
		}
	}

	/**
	 * A long press on the layout, resize or input button opens its submenu, and on the button of
	 * the open submenu closes it again.
	 */
	private boolean toggleSubmenu(int mode) {
		if (!readerState.hasPages())
			return false;
		showToolsPanel(true, true, pagePanelMode == mode ? 0 : mode);
		return true;
	}

	/**
	 * Matches the input and color buttons to the controller's direction and inversion state.
	 */
	public void updateIcons() {
		mangaButton
				.setImageResource(readerState.rightToLeft ? R.drawable.ic_input_horz_right
						: R.drawable.ic_input_horz_left);
		whiteBalanceButton
				.setImageResource(readerState.invertColors ? R.drawable.ic_palette_color
						: R.drawable.ic_palette);
	}

	/**
	 * The pager is created here with the settle duration read in onCreate, so the settings must be
	 * loaded first. It is added as the first child of mainContent.
	 */
	private void initViews() {
		pageTranslateMode = AppSettings.getTransitionEffectHorz(this);
		verticalTranslateMode = AppSettings.getTransitionEffectVert(this);
		progressText = findViewById(R.id.progressText);
		spinner = findViewById(R.id.spinwait);
		loadingBar = findViewById(R.id.loadingBar);
		loadingBar.getProgressDrawable()
				.setColorFilter(
						getResources().getColor(R.color.colorAccent),
						PorterDuff.Mode.SRC_IN);
		pager = new PagerView(this);
		pager.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pager.setId(R.id.container);
		pager.setFocusable(false);
		pager.setOnPageChangeListener(this);
		pager.setIsControlled(true);
		pager.setMaxSettleDuration(settleDuration);
		mainContent.addView(pager, 0);
		pageAdapter = new PageAdapter();
	}

	/**
	 * Both transitions disabled hides all three paging buttons. Otherwise the stored paging mode
	 * (0 horizontal, 1 vertical, 2 both) sets the icon and which effect buttons are shown, and
	 * clicks cycle 0, 1, 2 and store the choice.
	 */
	private void initPagingButtons() {
		pagingButton = findViewById(R.id.button_paging);
		horizontalTranslateButton = findViewById(R.id.button_tra_horz);
		verticalTranslateButton = findViewById(R.id.button_tra_vert);
		if (pagingEnabled == false && pagingSwapEnabled == false) {
			pagingButton.setVisibility(View.GONE);
			horizontalTranslateButton.setVisibility(View.GONE);
			verticalTranslateButton.setVisibility(View.GONE);
		} else {
			pagingButton.setOnFocusChangeListener(this);
			horizontalTranslateButton.setOnFocusChangeListener(this);
			verticalTranslateButton.setOnFocusChangeListener(this);
		}
		if (pagingEnabled || pagingSwapEnabled) {
			int pageMode = AppSettings.getPagingMode(this);
			switch (pageMode) {
				case 0: // horizontal
					pagingButton
							.setImageResource(R.drawable.ic_swap_horizontal);
					verticalTranslateButton.setVisibility(View.GONE);
					horizontalTranslateButton.setVisibility(View.VISIBLE);
					break;
				case 1: // vertical
					pagingButton.setImageResource(R.drawable.ic_swap_vertical);
					verticalTranslateButton.setVisibility(View.VISIBLE);
					horizontalTranslateButton.setVisibility(View.GONE);
					break;
				case 2: // both directions
					pagingButton
							.setImageResource(R.drawable.ic_swap_all_directions);
					verticalTranslateButton.setVisibility(View.VISIBLE);
					horizontalTranslateButton.setVisibility(View.VISIBLE);
					break;
			}
			pagingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!readerState.hasPages())
						return;
					int pageMode = pager.getPagingMode();
					switch (pageMode) {
						case 0:
							AppSettings.setPagingMode(
									AbstractReaderActivity.this, 1);
							pager.setPagingMode(1);
							pagingButton
									.setImageResource(R.drawable.ic_swap_vertical);
							verticalTranslateButton.setVisibility(View.VISIBLE);
							horizontalTranslateButton.setVisibility(View.GONE);
							break;
						case 1:
							AppSettings.setPagingMode(
									AbstractReaderActivity.this, 2);
							pager.setPagingMode(2);
							pagingButton
									.setImageResource(R.drawable.ic_swap_all_directions);
							verticalTranslateButton.setVisibility(View.VISIBLE);
							horizontalTranslateButton.setVisibility(View.VISIBLE);
							break;
						case 2:
							AppSettings.setPagingMode(
									AbstractReaderActivity.this, 0);
							pager.setPagingMode(0);
							pagingButton
									.setImageResource(R.drawable.ic_swap_horizontal);
							verticalTranslateButton.setVisibility(View.GONE);
							horizontalTranslateButton.setVisibility(View.VISIBLE);
							break;
					}
				}
			});
			// Each click advances the horizontal effect zoom, translate, page, in place, zoom;
			// each case comment names the step taken.
			horizontalTranslateButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!readerState.hasPages())
								return;
							int pageMode = pageTranslateMode;
							switch (pageMode) {
								case 3:// in place to zoom
									pageMode = 0;
									horizontalTranslateButton
											.setImageResource(readerState.rightToLeft ? R.drawable.ic_tra_mang_zoom
													: R.drawable.ic_tra_horz_zoom_manga);
									break;
								case 0:// zoom to translate
									pageMode = 1;
									horizontalTranslateButton
											.setImageResource(R.drawable.ic_tra_horz_translate);
									break;
								case 1:// translate to page
									pageMode = 2;
									horizontalTranslateButton
											.setImageResource(readerState.rightToLeft ? R.drawable.ic_tra_horz_page_manga
													: R.drawable.ic_tra_horz_page);
									break;
								case 2:// page to in place
									pageMode = 3;
									horizontalTranslateButton
											.setImageResource(R.drawable.ic_tra_horz_inplace);
									break;
							}
							pageTranslateMode = pageMode;
							AppSettings.setTransitionEffectHorz(
									AbstractReaderActivity.this,
									pageTranslateMode);
						}
					});
			verticalTranslateButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!readerState.hasPages())
								return;
							int pageMode = verticalTranslateMode;
							switch (pageMode) {
								case 3:// in place to zoom
									pageMode = 0;
									verticalTranslateButton
											.setImageResource(R.drawable.ic_tra_vert_zoom);
									break;
								case 0:// zoom to translate
									pageMode = 1;
									verticalTranslateButton
											.setImageResource(R.drawable.ic_tra_vert_translate);
									break;
								case 1:// translate to page
									pageMode = 2;
									verticalTranslateButton
											.setImageResource(R.drawable.ic_tra_vert_page);
									break;
								case 2:// page to in place
									pageMode = 3;
									verticalTranslateButton
											.setImageResource(R.drawable.ic_tra_vert_inplace);
									break;
							}
							verticalTranslateMode = pageMode;
							AppSettings.setTransitionEffectVert(
									AbstractReaderActivity.this,
									verticalTranslateMode);
						}
					});
		}
	}

	/**
	 * Key up mostly ends D-pad or space pans and reports volume keys as consumed when an action is
	 * assigned, matching the down event. Key down acts only on the first press, which is a repeat
	 * count of 0. Repeats only move the thumbnail selection or zoom, and any other action value is
	 * ignored.
	 */
	public boolean handleKeyEvent(KeyEvent event) {
		int action = event.getAction();
		if (action == KeyEvent.ACTION_UP) {
			getKeyRepeatCount(event);
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					return AppSettings.getControlAction(this, 18) != 0;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					return AppSettings.getControlAction(this, 19) != 0;
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
					// A D-pad release on a gamepad ends the pan its press started. Without a
					// gamepad, or with tools shown, the press never started one.
					if (toolsVisible
							|| !event.getDevice().supportsSource(
							InputDevice.SOURCE_GAMEPAD))
						return false;
					panByKey(false);
					return true;
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (!toolsVisible && event.getDevice().supportsSource(
							InputDevice.SOURCE_GAMEPAD)) {
						panByKey(true);
						return true;
					}
					return false;
				case KeyEvent.KEYCODE_SPACE:
					panByKey(false);
					return true;
				default:
					return false;
			}
		}
		if (action != KeyEvent.ACTION_DOWN)
			return false;
		if (getKeyRepeatCount(event) == 0) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_DEL:
				case KeyEvent.KEYCODE_BUTTON_SELECT:
					handleBackAction();
					return true;
				case KeyEvent.KEYCODE_DPAD_UP:
					if (toolsVisible)
						return false;
					if (event.getDevice().supportsSource(
							InputDevice.SOURCE_GAMEPAD)) {
						handleKeyPan(KeyEvent.KEYCODE_DPAD_UP);
						return true;
					}
					navigatePreviousPanel();
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (toolsVisible)
						return false;
					if (event.getDevice().supportsSource(
							InputDevice.SOURCE_GAMEPAD)) {
						handleKeyPan(KeyEvent.KEYCODE_DPAD_DOWN);
						return true;
					}
					navigateNextPanel();
					return true;
				// Ctrl+Left jumps to the start, or to the end in right-to-left reading, where the
				// left side is the end. With tools shown it moves the strip selection if the strip
				// has focus; otherwise it returns false so default focus navigation moves among
				// the tools.
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (event.isCtrlPressed()) {
						if (readerState.rightToLeft)
							scrollToEnd();
						else
							scrollToStart();
						return true;
					}
					if (toolsVisible) {
						if (toolsMode == 0 && thumbList.hasFocus()) {
							if (readerState.rightToLeft)
								thumbAdapter.moveSelection(1);
							else
								thumbAdapter.moveSelection(-1);
							return true;
						}
						return false;
					}
					if (event.getDevice().supportsSource(
							InputDevice.SOURCE_GAMEPAD)) {
						handleKeyPan(KeyEvent.KEYCODE_DPAD_LEFT);
						return true;
					}
					// Left means earlier in left-to-right reading, so right-to-left reading swaps
					// the direction.
					if (readerState.rightToLeft)
						panRight();
					else
						panLeft();
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (event.isCtrlPressed()) {
						if (readerState.rightToLeft)
							scrollToStart();
						else
							scrollToEnd();
						return true;
					}
					if (toolsVisible) {
						if (toolsMode == 0 && thumbList.hasFocus()) {
							if (readerState.rightToLeft)
								thumbAdapter.moveSelection(-1);
							else
								thumbAdapter.moveSelection(1);
							return true;
						}
						return false;
					}
					if (event.getDevice().supportsSource(
							InputDevice.SOURCE_GAMEPAD)) {
						handleKeyPan(KeyEvent.KEYCODE_DPAD_RIGHT);
						return true;
					}
					if (readerState.rightToLeft)
						panLeft();
					else
						panRight();
					return true;
				// Confirm keys leave the switch and reach the confirm block below.
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_BUTTON_A:
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
					return handleToolAction(18);
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					return handleToolAction(19);
				case KeyEvent.KEYCODE_SPACE:
					handleKeyPan(KeyEvent.KEYCODE_SPACE);
					return true;
				// Enter opens the tools when they are hidden; with tools shown it acts as a
				// confirm key.
				case KeyEvent.KEYCODE_ENTER:
					if (!toolsVisible) {
						toggleTools();
						return true;
					}
					break;
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_BUTTON_START:
					toggleTools();
					return true;
				case KeyEvent.KEYCODE_PAGE_UP:
					panLeft();
					return true;
				case KeyEvent.KEYCODE_PAGE_DOWN:
					panRight();
					return true;
				case KeyEvent.KEYCODE_BUTTON_B:
					if (!toolsVisible)
						navigatePreviousPanel();
					else
						handleBackAction();
					return true;
				case KeyEvent.KEYCODE_BUTTON_X:
					if (!toolsVisible) {
						panRight();
						return true;
					}
					return false;
				case KeyEvent.KEYCODE_BUTTON_Y:
					if (!toolsVisible) {
						panLeft();
						return true;
					}
					return false;
				case KeyEvent.KEYCODE_BUTTON_L1:
					if (toolsVisible) {
						if (readerState.rightToLeft)
							scrollToEnd();
						else
							scrollToStart();
						return true;
					}
					zoomOut(true, 0, 0, 0);
					return true;
				case KeyEvent.KEYCODE_BUTTON_R1:
					if (toolsVisible) {
						if (readerState.rightToLeft)
							scrollToStart();
						else
							scrollToEnd();
						return true;
					}
					zoomIn(true, 0, 0, 0);
					return true;
				case KeyEvent.KEYCODE_BUTTON_L2:
				case KeyEvent.KEYCODE_BUTTON_2:
					zoomOut(true, 0, 0, 0);
					return true;
				case KeyEvent.KEYCODE_BUTTON_R2:
				case KeyEvent.KEYCODE_BUTTON_1:
					zoomIn(true, 0, 0, 0);
					return true;
				// Home and End scroll but still return false, so the event also goes to default
				// dispatch.
				case KeyEvent.KEYCODE_MOVE_HOME:
					scrollToStart();
					return false;
				case KeyEvent.KEYCODE_MOVE_END:
					scrollToEnd();
					return false;
				case KeyEvent.KEYCODE_F1:
					previousImage();
					return true;
				case KeyEvent.KEYCODE_F2:
					nextImage();
					return true;
				case KeyEvent.KEYCODE_F3:
					onButtonPress();
					return true;
				case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
					zoomOut(true, 0, 0, 0);
					return true;
				case KeyEvent.KEYCODE_NUMPAD_ADD:
					zoomIn(true, 0, 0, 0);
					return true;
				case KeyEvent.KEYCODE_BUTTON_3:
					nextImage();
					return true;
				case KeyEvent.KEYCODE_BUTTON_4:
					previousImage();
					return true;
				default:
					return false;
			}
			// confirm key: open the selected thumbnail, click the focused tool or move on
			if (toolsVisible) {
				View view = getCurrentFocus();
				if (view != null) {
					if (view.equals(thumbList)) {
						setCurrentPage(thumbAdapter.selectedPosition, false);
						toggleTools();
					} else
						view.performClick();
				}
			} else
				navigateNextPanel();
			return true;
		}
		// Repeats while the strip has focus keep moving the selection, so holding a D-pad key runs
		// through the thumbnails.
		if (toolsVisible && toolsMode == 0 && thumbList.hasFocus()) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (readerState.rightToLeft)
						thumbAdapter.moveSelection(1);
					else
						thumbAdapter.moveSelection(-1);
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (readerState.rightToLeft)
						thumbAdapter.moveSelection(-1);
					else
						thumbAdapter.moveSelection(1);
					return true;
				default:
					return false;
			}
		}
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BUTTON_L2:
			case KeyEvent.KEYCODE_BUTTON_2:
				zoomOut(true, 0, 0, 0);
				return true;
			case KeyEvent.KEYCODE_BUTTON_R2:
			case KeyEvent.KEYCODE_BUTTON_1:
				zoomIn(true, 0, 0, 0);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Sets pan limit 1 on every bound page view, undoing the limit 2 that layoutPagePair sets for
	 * a swipe.
	 */
	private void clearPanLimits(){
		for (int i = 0; i < pager.items.size(); i++) {
			PagerView.ItemInfo holder = pager.items.get(i);
			((PageItem) holder.holder).imageView.setPanLimit(1);
		}
	}

	/**
	 * Paged layouts restore the saved thumbnail state and paging mode. Continuous layouts fix the
	 * pager to horizontal (0) or vertical (1) paging, hide the page tools and force page-info-only
	 * state 2.
	 */
	private void updateToolbarForPaging() {
		switch (readerState.layoutMode) {
			case 0: // single page
			case 1: // two pages
			case 2: // two pages with cover
				toolsMode = AppSettings.getThumbsOffset(this);
				pager.setPagingMode(AppSettings.getPagingMode(this));
				pageTools.setVisibility(View.VISIBLE);
				thumbButton.setVisibility(View.VISIBLE);
				pageInfoContinuous.setVisibility(View.GONE);
				break;
			case 3: // continuous horizontal pages
				pager.setPagingMode(0);
				pageTools.setVisibility(View.GONE);
				thumbButton.setVisibility(View.GONE);
				pageInfoContinuous.setVisibility(View.VISIBLE);
				toolsMode = 2;
				break;
			case 4: // continuous vertical pages
				pager.setPagingMode(1);
				pageTools.setVisibility(View.GONE);
				thumbButton.setVisibility(View.GONE);
				pageInfoContinuous.setVisibility(View.VISIBLE);
				toolsMode = 2;
				break;
		}
		thumbButton.setImageResource(toolsMode == 2 ? R.drawable.ic_chevron_up
				: R.drawable.ic_chevron_down);
	}

	public void setupPager(int position, boolean rightToLeft) {
		// The pages are in, so a download shown by openDocument has ended.
		loadingBar.setVisibility(View.GONE);
		progressText.setVisibility(View.GONE);
		// The direction is set before the adapter so that the first pages are laid out in the
		// right order.
		pager.setRightToLeft(rightToLeft);
		pager.setAdapter(pageAdapter);
		LinearLayoutManager layoutManager = (LinearLayoutManager) thumbList
				.getLayoutManager();
		// The strip is reversed only when the reading direction differs from the app's layout
		// direction, because a horizontal LinearLayoutManager already runs right to left in an RTL
		// layout.
		if (layoutManager != null)
			layoutManager
					.setReverseLayout(rightToLeft != CDisplayApp.isRtlLayout());
		if (toolsVisible && toolsMode == 0) {
			RecyclerView.Adapter adapter = thumbList.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		// onPageShown is called directly for the starting page, and the page state is refreshed
		// shortly after the pages bind.
		pager.setCurrentItem(position);
		onPageShown(position);
		schedulePageNumber(1);
	}

	/**
	 * Restores saved extras, then exits when the intent has no data. A content Uri that maps to a
	 * file is switched to that file, keeping the original Uri in "file" and filling in id and
	 * title. Loading starts only when the controller has no pending load and no current Uri.
	 */
	protected void openDocument(Bundle savedInstanceState) {
		if (savedInstanceState != null)
			restoreIntentState(savedInstanceState);
		Intent intent = getIntent();
		Uri data = intent.getData();
		if (data == null) {
			exitReader();
			return;
		}
		if ("content".equals(data.getScheme())) {
			Uri originalUri = UriFiles.resolveFileDescriptorUri(this, data);
			if (UriFiles.checkHasContent(this, originalUri) == 1) {
				Uri fileUri = SafFile.fromFileUri(this, originalUri, null);
				if (fileUri != null) {
					// The original content Uri stays in "file", becomes dataPipe below and is set
					// as the current Uri. The file Uri only becomes the document Uri.
					intent.putExtra("file", data);
					intent.setData(fileUri);
					if (!intent.hasExtra("id")) {
						long id = ComicDatabase.getInstance(this)
								.getComicId(new SafFile(fileUri));
						if (id > 0)
							intent.putExtra("id", id);
						FileNameParser title = FileNameParser.obtain();
						title.parse2(fileUri);
						intent.putExtra("title", title.toString());
						title.recycle();
					}
					data = fileUri;
				}
			}
		}
		// When reopening is enabled, this document is stored as the last one; exitReader clears
		// it.
		if (AppSettings.isReopenLastComic(CDisplayApp.getInstance())) {
			AppSettings.saveLastComic(intent, data);
		}
		readerState.setDocumentUri(data);
		Uri dataPipe = null;
		if (intent.hasExtra("file"))
			dataPipe = (Uri) intent.getParcelableExtra("file");
		if (intent.hasExtra("title"))
			titleText.setText(intent.getStringExtra("title"));
		if (!readerState.pendingLoad && readerState.currentUri == null) {
			if (intent.hasExtra("id"))
				readerState.setDocumentId(
						intent.getLongExtra("id", 0));
			if ("content".equals(data.getScheme())) {
				// PDFs get their own view mode; other content gets the default mode.
				final boolean isPdf = "application/pdf".equals(intent.getType());
				DocumentFile entry = DocumentFile.fromSingleUri(this, data);
				if (entry != null) {
					// The display name is wrapped in a file Uri so that the parser sees a path
					// ending in that name. For example, "Story 01.cbz" is parsed as the last
					// segment of file:/Comic/Story%2001.cbz.
					FileNameParser title = FileNameParser.obtain();
					title.parse2(new Uri.Builder().scheme("file")
							.appendPath("Comic").appendPath(entry.getName())
							.build());
					titleText.setText(title.toString());
					title.recycle();
				}
				readerState.viewMode = isPdf ? PagedDocumentController.pdfViewMode : PagedDocumentController.defaultViewMode;
				readerState.setCurrentUri(data);
				File cacheDirectory = CDisplayApp.getInstance().getTempDir();
				final Uri targetUri = UriFiles
						.fileToUri(new File(cacheDirectory, UUID.randomUUID().toString()));
				CDisplayApp.getTaskHost().copy(data,
						targetUri, readerState);
				return;
			}
			if (dataPipe != null)
				readerState.setCurrentUri(dataPipe);
			// Only SMB can be read in place (random access); FTP is always copied first.
			else if (!UriUtils.isLocal(data)
					&& (!UriUtils.isSmbUri(data) || !NetworkUtils.canStream(this))) {
				// The indeterminate bar and downloading text stay until setupPager hides them.
				loadingBar.setProgress(0);
				loadingBar.setIndeterminate(true);
				loadingBar.setVisibility(View.VISIBLE);
				progressText.setText(R.string.downloading);
				progressText.setVisibility(View.VISIBLE);
				File cacheDirectory = CDisplayApp.getInstance().getTempDir();
				String extension;
				// A path ending in "/" is copied with a .cbz extension. Otherwise the last
				// segment's extension is kept only if it is a book extension: "vol1.cbr" keeps
				// ".cbr" when cbr qualifies, and an unlisted extension gives an empty one.
				if (data.getPath().endsWith("/"))
					extension = ".cbz";
				else {
					String segment = MediaUtils.getExtension(data
							.getLastPathSegment());
					extension = !segment.isEmpty() && MediaUtils.isBookExtension(
							segment, true, true) ? "." + segment : "";
				}
				final Uri targetUri = UriFiles
						.fileToUri(new File(cacheDirectory, UUID.randomUUID().toString() + extension));
				final Uri sourceUri = data;
				// The copy runs through UriUtils.runWithPermission for the source Uri rather than
				// being started here directly.
				UriUtils.runWithPermission(
						this, data, false, () -> saveDocumentCopy(
								sourceUri, targetUri), null);
				return;
			} else
				readerState.setCurrentUri(data);
			// Without a current Uri there is nothing to load, so the reader closes.
			if (readerState.currentUri != null)
				CDisplayApp.getTaskHost().queuePageLoad(readerState);
			else
				exitReader();
		}
	}

	private void saveDocumentCopy(Uri sourceUri, Uri targetUri) {
		CDisplayApp.getTaskHost().copy(sourceUri,
				targetUri, readerState);
	}

	/**
	 * Reaches the same hidden state as toggleTools without animating, and runs hideTools at once
	 * instead of at an animation end.
	 */
	private void hideToolsImmediately() {
		if (toolsVisible) {
			float off = MediaUtils.dpToPx(this, 68);
			toolbarContainer.setTranslationY(-off);
			showToolsPanel(false, false, 0);
			bottomToolsGroup.setTranslationY(bottomToolsGroup.getHeight());
			setToolsFocusable(false);
			getHideToolsAction().run();
			toolsVisible = false;
			updatePageNumbers();
		}
	}

	/**
	 * Only fades the view to half alpha. The view stays clickable, so toolClickListener checks the
	 * 1 to 9 range itself.
	 */
	private void setButtonEnabled(View view, boolean enable, boolean animate) {
		if (animate)
			view.animate().alpha(enable ? 1 : 0.5f).start();
		else
			view.setAlpha(enable ? 1 : 0.5f);
	}

	/**
	 * Centres the position's thumbnail in the strip and shifts it by offset times the mean of the
	 * current and neighbouring widths. For example, a 1000 px strip and a 120 px group (2dp as 5
	 * px) give (1000 - 125) / 2 = 437. At offset 0.5, with widths 130 and 140 averaging 135, this
	 * becomes 437 - 67 = 370.
	 */
	private void scrollThumbnails(int position, float offset) {
		int width = readerState.getGroupWidth(position);
		// A width of 0 means the group's size is not known yet, so no gap is added.
		if (width > 0)
			width = (int) (width + MediaUtils.dpToPx(this, 2));
		int targetWidth;
		if (offset != 0) {
			int itemWidth = readerState.getGroupWidth(position)
					+ (int) MediaUtils.dpToPx(this, 4);
			int currentPosition = readerState.getCurrentPage();
			if (currentPosition == position)
				targetWidth = (itemWidth + readerState
						.getGroupWidth(position + 1)) / 2;
			else
				targetWidth = (itemWidth + readerState
						.getGroupWidth(currentPosition)) / 2;
		} else
			targetWidth = width;
		int pos = (thumbList.getMeasuredWidth() - width) / 2 - (int) (targetWidth * offset);
		RecyclerView.LayoutManager layoutManager = thumbList.getLayoutManager();
		if (layoutManager instanceof LinearLayoutManager)
			((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(
					position, pos);
	}

	/**
	 * End action of the state 1 slide. Setting toolsMode to 1 makes ThumbnailAdapter report 0
	 * items, and clearing pageHolderMap drops thumbnail results still on their way.
	 */
	private void showThumbnails() {
		synchronized (pageHolderMap) {
			pageHolderMap.clear();
			toolsMode = 1;
			thumbAdapter.notifyDataSetChanged();
		}
		updatePageInfoText();
	}

	/**
	 * End of the hide animation. toolsVisible turns false only here, the adapter empties, and the
	 * "tools" extra is updated for recreation.
	 */
	private void hideTools() {
		synchronized (pageHolderMap) {
			pageHolderMap.clear();
			toolsVisible = false;
			thumbAdapter.notifyDataSetChanged();
			getIntent().putExtra("tools", toolsVisible);
			updatePageNumbers();
		}
	}

	/**
	 * Acts only when the scaled page is narrower than the view. Take page 800, scale 1 and view
	 * 1000: the ratio is 0.8 and the threshold 0.9. At factor 0.95, x = 400 + 50 = 450; below 0.9,
	 * x = 500, holding the page against one side. The two formulas meet at the threshold.
	 * Mirroring when forward equals rightToLeft moves the page to the other side.
	 */
	private void adjustPageOffsetX(
			PageItem page, float factor,
			boolean forward, boolean rightToLeft) {
		ZoomPageView imagePager = page.imageView;
		float pageWidth = imagePager.getSWidth();
		float viewWidth = imagePager.getWidth();
		float scale = pairSecondScale;
		float ratio = pageWidth * scale / viewWidth;
		if (ratio < 1) {
			if (factor >= ratio + (1 - ratio) / 2)
				pairSecondPan.x = pageWidth / 2 + viewWidth
						* (1 - factor) / scale;
			else
				pairSecondPan.x = viewWidth / 2 / scale;
			if (forward == rightToLeft)
				pairSecondPan.x = pageWidth - pairSecondPan.x;
		}
	}

	/**
	 * Same as adjustPageOffsetX for the outgoing page, measured with 1 - factor and the first
	 * page's scale, and mirrored on the opposite condition.
	 */
	private void adjustPreviousOffsetX(
			PageItem page, float factor,
			boolean forward, boolean rightToLeft) {
		ZoomPageView imagePager = page.imageView;
		float pageWidth = imagePager.getSWidth();
		float viewWidth = imagePager.getWidth();
		float scale = pairFirstScale;
		float ratio = pageWidth * scale / viewWidth;
		if (ratio < 1) {
			if ((1 - factor) >= ratio + (1 - ratio) / 2)
				pairFirstPan.x = pageWidth / 2 + viewWidth
						* factor / scale;
			else
				pairFirstPan.x = viewWidth / 2 / scale;
			if (forward != rightToLeft)
				pairFirstPan.x = pageWidth - pairFirstPan.x;
		}
	}

	/**
	 * Vertical version of adjustPageOffsetX; it mirrors on the forward flag alone because vertical
	 * paging has no reading direction.
	 */
	private void adjustPageOffsetY(
			PageItem page, float factor, boolean forward) {
		ZoomPageView imagePager = page.imageView;
		float pageHeight = imagePager.getSHeight();
		float viewHeight = imagePager.getHeight();
		float scale = pairSecondScale;
		float ratio = pageHeight * scale / viewHeight;
		if (ratio < 1) {
			if (factor >= ratio + (1 - ratio) / 2)
				pairSecondPan.y = pageHeight / 2 + viewHeight
						* (1 - factor) / scale;
			else
				pairSecondPan.y = viewHeight / 2 / scale;
			if (!forward)
				pairSecondPan.y = pageHeight - pairSecondPan.y;
		}
	}

	/**
	 * Vertical version of adjustPreviousOffsetX; forward swipes mirror the result.
	 */
	private void adjustPreviousOffsetY(
			PageItem page, float factor, boolean forward) {
		ZoomPageView imagePager = page.imageView;
		float pageHeight = imagePager.getSHeight();
		float viewHeight = imagePager.getHeight();
		float scale = pairFirstScale;
		float ratio = pageHeight * scale / viewHeight;
		if (ratio < 1) {
			if ((1 - factor) >= ratio + (1 - ratio) / 2)
				pairFirstPan.y = pageHeight / 2 + viewHeight
						* factor / scale;
			else
				pairFirstPan.y = viewHeight / 2 / scale;
			if (forward)
				pairFirstPan.y = pageHeight - pairFirstPan.y;
		}
	}

	/**
	 * Zoom effect for the incoming page. While the page at its pair scale is wider than the
	 * revealed part viewWidth * factor, its scale is blended from min(width-fit, pair scale) up to
	 * the pair scale. The blend starts once factor passes sizeRatio, or runs from factor 0.5 for
	 * pages wider than the view's aspect. Once the page fits, it is centered in the revealed part,
	 * so factor 1 puts x at pageWidth / 2.
	 */
	private void fitPageWidth(
			PageItem page, float factor,
			boolean forward, boolean rightToLeft) {
		ZoomPageView imagePager = page.imageView;
		float pageWidth = imagePager.getSWidth();
		float pageHeight = imagePager.getSHeight();
		float viewWidth = imagePager.getWidth();
		float viewHeight = imagePager.getHeight();
		// Page aspect divided by view aspect. For example, an 800x1200 page in a 1000x1000 view
		// gives 0.667.
		float sizeRatio = pageWidth * viewHeight / pageHeight / viewWidth;
		float scale = Math.min(page.imageView.getWidthScale(), pairSecondScale);
		float targetScale = pairSecondScale;
		if (pageWidth * targetScale + 1 > viewWidth * factor) {
			if (sizeRatio < factor) {
				float scaleToFit = Math.min(1, targetScale * pageWidth / viewWidth);
				scale += (pairSecondScale - scale)
						* (factor - sizeRatio)
						/ (scaleToFit - sizeRatio);
			} else if (sizeRatio > 1 && factor > 0.5f)
				scale += (targetScale - scale)
						* (factor - 0.5f) / 0.5f;
			pairSecondPan.x = viewWidth / 2 / scale;
			targetScale = scale;
		} else {
			pairSecondPan.x = pageWidth / 2 + viewWidth * (1 - factor)
					/ 2 / targetScale;
		}
		secondTargetScale = targetScale;
		if (forward == rightToLeft)
			pairSecondPan.x = pageWidth - pairSecondPan.x;
		float halfHeight = viewHeight / 2 / targetScale;
		pairSecondPan.y = halfHeight;
		if (!forward)
			pairSecondPan.y = pageHeight - halfHeight;
		// The vertical center is clamped so that the page edges stay at or beyond the screen, and
		// a page shorter than the view is centered. For example, page height 2000 in a 1000 view
		// at scale 1 keeps y between 500 and 1500, so a focus at 1700 becomes 1500.
		float maxY = pageHeight - halfHeight;
		if (halfHeight > maxY)
			pairSecondPan.y = (halfHeight + maxY) / 2;
		else {
			float focusY = pairSecondFocus.y;
			if (focusY < halfHeight)
				pairSecondPan.y = halfHeight;
			else if (focusY > maxY)
				pairSecondPan.y = maxY;
			else
				pairSecondPan.y = focusY;
		}
	}

	/**
	 * Zoom effect for the outgoing page, driven by the part still shown, 1 - factor. A page that
	 * still fits the shown part keeps the pair scale; otherwise its scale is blended as in
	 * fitPageWidth. When it no longer fills its half it slides as in adjustPreviousOffsetX.
	 */
	private void fitPreviousWidth(
			PageItem page, float factor,
			boolean forward, boolean rightToLeft) {
		ZoomPageView imagePager = page.imageView;
		float pageWidth = imagePager.getSWidth();
		float pageHeight = imagePager.getSHeight();
		float viewWidth = imagePager.getWidth();
		float viewHeight = imagePager.getHeight();
		float aspectRatio = pageWidth * viewHeight / pageHeight / viewWidth;
		float scale = Math.min(page.imageView.getWidthScale(), pairFirstScale);
		float positionFactor = 1 - factor;
		float targetScale = pairFirstScale;
		float visibleWidth = viewWidth * positionFactor;
		if ((pageWidth * targetScale + viewWidth) / 2 + 1 > visibleWidth) {
			if (aspectRatio < positionFactor) {
				if (!(visibleWidth < pageWidth * targetScale)) {
					scale = targetScale;
				} else {
					float scaleToFit = Math.min(1, targetScale * pageWidth / viewWidth);
					scale += (pairFirstScale - scale)
							* (positionFactor - aspectRatio)
							/ (scaleToFit - aspectRatio);
				}
			} else if (aspectRatio > 1 && positionFactor > 0.5f)
				scale += (targetScale - scale)
						* (positionFactor - 0.5f) / 0.5f;
			pairFirstPan.x = viewWidth / 2 / scale;
			targetScale = scale;
		} else if (positionFactor >= aspectRatio + (1 - aspectRatio) / 2)
			pairFirstPan.x = pageWidth / 2 + viewWidth
					* (1 - positionFactor) / targetScale;
		else
			pairFirstPan.x = viewWidth / 2 / targetScale;
		firstTargetScale = targetScale;
		if (forward != rightToLeft)
			pairFirstPan.x = pageWidth - pairFirstPan.x;
		float halfHeight = viewHeight / 2 / targetScale;
		float maxY = pageHeight - halfHeight;
		if (halfHeight > maxY)
			pairFirstPan.y = (halfHeight + maxY) / 2;
		else {
			float focusY = pairFirstFocus.y;
			if (focusY < halfHeight)
				pairFirstPan.y = halfHeight;
			else if (focusY > maxY)
				pairFirstPan.y = maxY;
			else
				pairFirstPan.y = focusY;
		}
	}

	/**
	 * Vertical version of fitPageWidth: the scale blends along height, and the horizontal center
	 * is clamped to keep the page edges at or beyond the screen.
	 */
	private void fitPageHeight(
			PageItem page, float factor, boolean forward) {
		ZoomPageView imagePager = page.imageView;
		float pageWidth = imagePager.getSWidth();
		float pageHeight = imagePager.getSHeight();
		float viewWidth = imagePager.getWidth();
		float viewHeight = imagePager.getHeight();
		float sizeRatio = pageHeight * viewWidth / pageWidth / viewHeight;
		float scale = Math.min(page.imageView.getHeightScale(), pairSecondScale);
		float targetScale = pairSecondScale;
		if (pageHeight * targetScale + 1 > viewHeight * factor) {
			if (sizeRatio < factor) {
				float scaleToFit = Math.min(1, targetScale * pageHeight / viewHeight);
				scale += (pairSecondScale - scale)
						* (factor - sizeRatio)
						/ (scaleToFit - sizeRatio);
			} else if (sizeRatio > 1 && factor > 0.5f)
				scale += (targetScale - scale)
						* (factor - 0.5f) / 0.5f;
			pairSecondPan.y = viewHeight / 2 / scale;
			targetScale = scale;
		} else {
			pairSecondPan.y = pageHeight / 2 + viewHeight * (1 - factor)
					/ 2 / targetScale;
		}
		secondTargetScale = targetScale;
		if (!forward)
			pairSecondPan.y = pageHeight - pairSecondPan.y;
		float halfWidth = viewWidth / 2 / targetScale;
		pairSecondPan.x = halfWidth;
		if (!forward)
			pairSecondPan.x = pageWidth - halfWidth;
		float maxX = pageWidth - halfWidth;
		if (halfWidth > maxX)
			pairSecondPan.x = (halfWidth + maxX) / 2;
		else {
			float focusX = pairSecondFocus.x;
			if (focusX < halfWidth)
				pairSecondPan.x = halfWidth;
			else if (focusX > maxX)
				pairSecondPan.x = maxX;
			else
				pairSecondPan.x = focusX;
		}
	}

	/**
	 * Vertical version of fitPreviousWidth for the outgoing page; forward swipes mirror the
	 * vertical center.
	 */
	private void fitPreviousHeight(
			PageItem page, float factor, boolean forward) {
		ZoomPageView imagePager = page.imageView;
		float pageWidth = imagePager.getSWidth();
		float pageHeight = imagePager.getSHeight();
		float viewWidth = imagePager.getWidth();
		float viewHeight = imagePager.getHeight();
		float aspectRatio = pageHeight * viewWidth / pageWidth / viewHeight;
		float scale = Math.min(page.imageView.getHeightScale(), pairFirstScale);
		float positionFactor = 1 - factor;
		float targetScale = pairFirstScale;
		float visibleHeight = viewHeight * positionFactor;
		if ((pageHeight * targetScale + viewHeight) / 2 + 1 > visibleHeight) {
			if (aspectRatio < positionFactor) {
				if (!(visibleHeight < pageHeight * targetScale)) {
					scale = targetScale;
				} else {
					float scaleToFit = Math.min(1, targetScale * pageHeight / viewHeight);
					scale += (pairFirstScale - scale)
							* (positionFactor - aspectRatio)
							/ (scaleToFit - aspectRatio);
				}
			} else if (aspectRatio > 1 && positionFactor > 0.5f)
				scale += (targetScale - scale)
						* (positionFactor - 0.5f) / 0.5f;
			pairFirstPan.y = viewHeight / 2 / scale;
			targetScale = scale;
		} else if (positionFactor >= aspectRatio + (1 - aspectRatio) / 2)
			pairFirstPan.y = pageHeight / 2 + viewHeight
					* (1 - positionFactor) / targetScale;
		else
			pairFirstPan.y = viewHeight / 2 / targetScale;
		firstTargetScale = targetScale;
		if (forward)
			pairFirstPan.y = pageHeight - pairFirstPan.y;
		float halfWidth = viewWidth / 2 / targetScale;
		float maxX = pageWidth - halfWidth;
		if (halfWidth > maxX)
			pairFirstPan.x = (halfWidth + maxX) / 2;
		else {
			float focusX = pairFirstFocus.x;
			if (focusX < halfWidth)
				pairFirstPan.x = halfWidth;
			else if (focusX > maxX)
				pairFirstPan.x = maxX;
			else
				pairFirstPan.x = focusX;
		}
	}

	private void setViewSelected(View view, boolean selected) {
		if (selected)
			view.setSelected(true);
		else
			view.setSelected(false);
	}

	/**
	 * Panel 0 restores the three tool icons. An open submenu highlights the current choice and
	 * turns its owning button into a chevron, with a different variant for portrait and landscape.
	 */
	private void updateToolsForMode(int panelMode, boolean animate,
									PageItem panel) {
		int orientation = getResources().getConfiguration().orientation;
		boolean verticalMode = orientation == Configuration.ORIENTATION_PORTRAIT;
		switch (panelMode) {
			case 0: { // root mode
				updateMangaIcon();
				updateTwoPagesIcon();
				updateResizeIcon(panel);
			}
			break;
			case 1: // page layout
			{
				int layoutMode = readerState.layoutMode;
				setViewSelected(firstSubButton, layoutMode == 0);
				setViewSelected(secondSubButton, layoutMode == 2);
				setViewSelected(thirdSubButton, layoutMode == 1);
				setViewSelected(fourthSubButton, layoutMode == 3);
				setViewSelected(fifthSubButton, layoutMode == 4);
				twoPagesButton
						.setImageResource(verticalMode ? R.drawable.ic_chevron_menu
								: R.drawable.ic_chevron_menu_down);
				updateResizeIcon(panel);
				updateMangaIcon();
			}
			break;
			case 2: // resize mode
			{
				int resizeMode = getOverscanMode(panel);
				setViewSelected(firstSubButton, resizeMode == 3);
				setViewSelected(secondSubButton, resizeMode == 0);
				setViewSelected(resizeFrameOne, resizeMode == 1);
				setViewSelected(resizeFrameTwo, resizeMode == 2);
				resizeTextOne.setText(Integer
						.toString(getPageCountFor(panel, 1)));
				resizeTextTwo.setText(Integer
						.toString(getPageCountFor(panel, 2)));
				// Plus and minus are active only in width or height fit, and within the 1 to 9
				// page range.
				if (resizeMode == 1 || resizeMode == 2) {
					int value = getPageCountFor(panel, resizeMode);
					setButtonEnabled(thirdSubButton, value < 9, animate);
					setButtonEnabled(fourthSubButton, value > 1, animate);
				} else {
					setButtonEnabled(thirdSubButton, false, animate);
					setButtonEnabled(fourthSubButton, false, animate);
				}
				resizeButton
						.setImageResource(verticalMode ? R.drawable.ic_chevron_menu
								: R.drawable.ic_chevron_menu_down);
				resizeTextVertical.setVisibility(View.INVISIBLE);
				updateTwoPagesIcon();
				updateMangaIcon();
			}
			break;
			case 3: // input mode
			{
				int inputMode = readerState.getLayoutMode();
				setViewSelected(firstSubButton, inputMode == 1);
				setViewSelected(secondSubButton, inputMode == 2);
				setViewSelected(thirdSubButton, inputMode == 3);
				setViewSelected(fourthSubButton, inputMode == 4);
				mangaButton
						.setImageResource(verticalMode ? R.drawable.ic_chevron_menu
								: R.drawable.ic_chevron_menu_down);
				updateTwoPagesIcon();
				updateResizeIcon(panel);
			}
			break;
		}
	}

	/**
	 * x is the submenu width, negated in an RTL layout, and swipex pulls the panels in by the side
	 * cutout. An open submenu sits at swipex and pushes the portrait toolbar aside by -x. Closing
	 * moves the submenu off by x, and hiding moves it off by 2x. Resize with no current page
	 * returns before pagePanelMode changes.
	 */
	private void showToolsPanel(boolean visible, boolean animated, int mode) {
		float x;
		float swipex;
		if (ViewCompat.getLayoutDirection(mainContent) == View.LAYOUT_DIRECTION_RTL) {
			x = -toolbarSubmenu.getWidth();
			swipex = cutoutLeft;
		} else {
			x = toolbarSubmenu.getWidth();
			swipex = -cutoutRight;
		}
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if (visible) {
			PageItem panel = getCurrentPageItem();
			switch (mode) {
				case 1: {
					resetAllButtons();
					firstSubButton
							.setImageResource(R.drawable.ic_single_page);
					secondSubButton
							.setImageResource(readerState.rightToLeft ? R.drawable.ic_double_page_cover_right
									: R.drawable.ic_double_page_cover_left);
					thirdSubButton
							.setImageResource(R.drawable.ic_double_page);
					fourthSubButton
							.setImageResource(R.drawable.ic_continue_horz);
					fifthSubButton
							.setImageResource(R.drawable.ic_continue_vert);
					// These tags are the layout modes that toolClickListener passes to
					// setLayoutMode.
					firstSubButton.setTag(0);
					secondSubButton.setTag(2);
					thirdSubButton.setTag(1);
					fourthSubButton.setTag(3);
					fifthSubButton.setTag(4);
					resizeFrameOne.setVisibility(View.GONE);
					resizeFrameTwo.setVisibility(View.GONE);
				}
				break;
				case 2: {
					if (panel == null)
						return;
					resetAllButtons();
					// Auto is offered only in paged layouts. Continuous horizontal drops width fit
					// and continuous vertical drops height fit.
					if (readerState.layoutMode < 3) {
						firstSubButton
								.setImageResource(R.drawable.ic_settings_overscan);
						firstSubButton.setTag(3);
						firstSubButton.setVisibility(View.VISIBLE);
					} else
						firstSubButton.setVisibility(View.GONE);
					secondSubButton
							.setImageResource(R.drawable.ic_settings_overscan_none);
					secondSubButton.setTag(0);
					secondSubButton.setVisibility(View.VISIBLE);
					if (readerState.layoutMode != 3) {
						resizeFrameOne.setTag(1);
						resizeFrameOne.setVisibility(View.VISIBLE);
					} else
						resizeFrameOne.setVisibility(View.GONE);
					if (readerState.layoutMode != 4) {
						resizeFrameTwo.setTag(2);
						resizeFrameTwo.setVisibility(View.VISIBLE);
					} else
						resizeFrameTwo.setVisibility(View.GONE);
					thirdSubButton.setImageResource(R.drawable.ic_plus);
					thirdSubButton.setTag(4);
					thirdSubButton.setVisibility(View.VISIBLE);
					fourthSubButton.setImageResource(R.drawable.ic_minus);
					fourthSubButton.setTag(5);
					fourthSubButton.setVisibility(View.VISIBLE);
					fifthSubButton.setVisibility(View.GONE);
				}
				break;
				case 3: {
					resetAllButtons();
					resizeFrameOne.setVisibility(View.GONE);
					resizeFrameTwo.setVisibility(View.GONE);
					firstSubButton
							.setImageResource(R.drawable.ic_input_horz_left);
					secondSubButton
							.setImageResource(R.drawable.ic_input_horz_right);
					thirdSubButton
							.setImageResource(R.drawable.ic_input_vert_right);
					fourthSubButton
							.setImageResource(R.drawable.ic_input_vert_left);
					fifthSubButton.setVisibility(View.GONE);
					firstSubButton.setTag(1);
					secondSubButton.setTag(2);
					thirdSubButton.setTag(3);
					fourthSubButton.setTag(4);
				}
				break;
			}
			if (panel != null)
				updateToolsForMode(mode, animated, panel);
			if (animated) {
				if (isPortrait)
					verticalToolbarContainer
							.animate()
							.translationX(
									mode > 0 ? -x
											: swipex)
							.start();
				toolbarSubmenu.animate()
						.translationX(mode > 0 ? swipex : x)
						.start();
			} else {
				if (isPortrait)
					verticalToolbarContainer.setTranslationX(mode > 0 ? -x
							: swipex);
				toolbarSubmenu.setTranslationX(mode > 0 ? swipex : x);
			}
		} else {
			if (animated) {
				if (isPortrait)
					verticalToolbarContainer
							.animate()
							.translationX(x)
							.setInterpolator(
									getPageInterpolator())
							.start();
				toolbarSubmenu.animate().translationX(2 * x)
						.setInterpolator(getPageInterpolator()).start();
			} else {
				if (isPortrait)
					verticalToolbarContainer.setTranslationX(x);
				toolbarSubmenu.setTranslationX(2 * x);
			}
		}
		pagePanelMode = mode;
	}

	/**
	 * The seven submenu views are reused by all three submenus, so each opening clears the
	 * selection, alpha and visibility left by the previous one.
	 */
	private void resetAllButtons() {
		resetButton(firstSubButton);
		resetButton(secondSubButton);
		resetButton(thirdSubButton);
		resetButton(fourthSubButton);
		resetButton(fifthSubButton);
		resetButton(resizeFrameOne);
		resetButton(resizeFrameTwo);
	}

	private void resetButton(View button) {
		button.setSelected(false);
		button.setElevation(MediaUtils.dpToPx(this, 6));
		button.setVisibility(View.VISIBLE);
		button.setAlpha(1);
	}

	/**
	 * Locks to the orientation currently shown, using display rotation to tell normal from
	 * reverse. For example, landscape at ROTATION_270 gives reverse landscape, and portrait at
	 * ROTATION_90 or ROTATION_180 gives reverse portrait. Unlocking stores UNSPECIFIED, which
	 * initToolbar treats as not locked.
	 */
	private void setOrientationLocked(boolean locked) {
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		if (locked) {
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			int current = getResources().getConfiguration().orientation;
			if (current == Configuration.ORIENTATION_PORTRAIT) {
				if (rotation != 1 && rotation != 2)
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				else
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else if (current == Configuration.ORIENTATION_LANDSCAPE) {
				if (rotation != 0 && rotation != 1)
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				else
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		AppSettings.setRotation(this, orientation);
		setRequestedOrientation(orientation);
		orientationLocked = locked;
	}

	/**
	 * page is a page index. Two-page layouts map it to its group, continuous layouts recentre the
	 * tiled view on that frame, and the tools close in every case.
	 */
	public void jumpToPage(int page) {
		int mode = readerState.layoutMode;
		if (mode == 1 || mode == 2)
			page = readerState.getGroupIndex(page);
		else if (mode == 3 || mode == 4) {
			PageItem pageItem = getCurrentPageItem();
			if (pageItem != null) {
				ZoomPageView imagePager = pageItem.imageView;
				FrameTimeline tileSource = pageItem.tiles;
				if (imagePager != null&&tileSource!=null&&tileSource.getFrameCount()>0){
					float scale = imagePager.getScale();
					pageItem.computeTileFocus(scale,page,tmpFocus);
					imagePager.setScaleAndCenter(
							scale, tmpFocus.x,tmpFocus.y);
				}
			}
			toggleTools();
			return;
		}
		if (readerState.getCurrentPage() != page)
			setCurrentPage(page, false);
		toggleTools();
	}

	/**
	 * "file" is added only when checkHasContent returns 1 for it.
	 */
	public static void startReader(AppCompatActivity context, long id, Uri uri,
								   Uri file, String title) {
		Intent intent = new Intent(context, ReaderActivity.class);
		intent.setData(uri);
		intent.putExtra("id", id);
		if (UriFiles.checkHasContent(context, file) == 1)
			intent.putExtra("file", file);
		intent.putExtra("title", title);
		context.startActivity(intent);
	}

	/**
	 * Releases the current document: saves progress, detaches the pager, drops pending thumbnails
	 * and swaps in a fresh controller for this task. Callers then call openDocument.
	 */
	private void reloadBook() {
		hideToolsImmediately();
		readerState.saveProgress(this);
		pager.setAdapter(null);
		synchronized (pageHolderMap) {
			pageHolderMap.clear();
		}
		thumbAdapter.notifyDataSetChanged();
		CDisplayApp.getInstance().closeReader(getTaskId());
		readerState = CDisplayApp.getInstance().getReaderFor(this);
	}

	/**
	 * The page changes only when the thumb is released, not while dragging.
	 */
	@Override
	public void onStartTrackingTouch(com.google.android.material.slider.Slider v) {
		onSliderTouchStart(v);
	}

	public void onSliderTouchStart(
			com.google.android.material.slider.Slider value) {
	}

	@Override
	public void onStopTrackingTouch(com.google.android.material.slider.Slider v) {
		onSliderChanged(v);
	}

	public void onSliderChanged(
			com.google.android.material.slider.Slider value) {
		// Slider values are 1-based, so value 7 goes to index 6.
		setCurrentPage(Math.round(value.getValue()) - 1, false);
	}

	/**
	 * With resetPager, everything is released and the strip is rebuilt if shown. Otherwise the
	 * spinner shows while images reload. The strip adapter is detached first so that it does not
	 * bind thumbnails during the release.
	 */
	public void reloadPages(boolean resetPager, boolean reloadImages) {
		resetPages(reloadImages);
		if (toolsMode == 0)
			thumbList.setAdapter(null);
		if (resetPager) {
			readerState.releaseAll(
					this, toolsMode == 0, true);
			if (toolsMode == 0) {
				thumbList.setAdapter(thumbAdapter);
				syncSlider();
			}
		} else {
			spinner.setVisibility(View.VISIBLE);
			readerState.releaseAll(this, false, false);
		}
	}

	/**
	 * One thumbnail item; a page group of several pages is drawn into a single FrameTimeline.
	 */
	public class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnLongClickListener,
			View.OnTouchListener {
		/**
		 * Filled by getCheckedState: index 0 drives the left bookmark and index 1 the right.
		 */
		final boolean[] pageSpread = {false, false};
		public int boundPosition = -1;
		public FrameTimeline tileSource = null;
		public List pageNumbers = new ArrayList<>();
		/**
		 * Page numbers whose images have not arrived; once it empties, onTileReady removes this
		 * holder from pageHolderMap.
		 */
		SparseBooleanArray pageSet = new SparseBooleanArray();
		/**
		 * Set by onTouch from which half was touched, and passed to setPageChecked so that a long
		 * press marks the left or right page.
		 */
		private boolean pressedRight = false;
		final ZoomPageView thumbImageView;
		final TextView pageNumText;
		final ImageView leftBookmark;
		final ImageView rightBookmark;

		/**
		 * The thumbnail view goes under the page number and bookmark views and takes no zoom or
		 * clicks, so the item view gets them.
		 */
		ThumbnailHolder(View itemView) {
			super(itemView);
			thumbImageView = new ZoomPageView(
					itemView.getContext());
			thumbImageView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			thumbImageView.setZoomEnabled(false);
			thumbImageView.setClickable(false);
			((FrameLayout) itemView).addView(thumbImageView, 0);
			pageNumText = itemView.findViewById(R.id.page_num);
			leftBookmark = itemView.findViewById(R.id.bookmark_left);
			rightBookmark = itemView.findViewById(R.id.bookmark_right);
		}

		/**
		 * Clears state only when tiles exist, so calling it again is harmless.
		 */
		private void releaseTiles() {
			if (tileSource != null) {
				thumbImageView.recycle();
				tileSource.clearFrames();
				tileSource = null;
				boundPosition = -1;
				pageNumbers.clear();
				pageSet.clear();
			}
		}

		/**
		 * Rebuilds only when the position changed or the group holds pages this holder lacks. It
		 * registers in pageHolderMap before requesting images, so results can find it. The
		 * FrameTimeline stays locked while each page is printed into slot i.
		 */
		void bindThumbnail(int position) {
			itemView.setTag(this);
			List pageNums = (List) readerState.pageGroups
					.get(position);
			if (position != boundPosition || !pageNums.containsAll(pageNumbers)) {
				releaseTiles();
				if (tileSource == null) {
					tileSource = new FrameTimeline(
							true, pageNums.size());
				}
				synchronized (pageHolderMap) {
					pageHolderMap.put(position, this);
					boundPosition = position;
				}
				pageNumbers.addAll(pageNums);
				tileSource.lock();
				try {
					for (int i = 0; i < pageNumbers.size(); i++) {
						int pageNumber = (Integer) pageNumbers.get(i);
						readerState.printPage(
								pageNumber,
								tileSource, i);
						pageSet.append(pageNumber, true);
					}
				} finally {
					tileSource.unlock();
				}
			}
			pageNumText
					.setText(readerState.formatPageLabel(position));
			updateHighlight();
			ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
			// Width comes from the tile set's secondary extent. When that is 0, it falls back to
			// pageSpacing divided by the zoom factor of the configured book aspect.
			layoutParams.width = (int) tileSource.getSecondaryExtent();
			if (!thumbImageView.isPageLoaded()) {
				thumbImageView.setTileSet(tileSource,
						true);
			} else
				thumbImageView.invalidate();
			if (layoutParams.width == 0) {
				float ratio = AppSettings.zoomForIndex(
						AppSettings.getAspectRatioBooks(AbstractReaderActivity.this));
				layoutParams.width = (int) (readerState.pageSpacing / ratio);
			}
			itemView.setLayoutParams(layoutParams);
			readerState.getCheckedState(position, pageSpread);
			leftBookmark.setVisibility(pageSpread[0] ? View.VISIBLE
					: View.GONE);
			rightBookmark.setVisibility(pageSpread[1] ? View.VISIBLE
					: View.GONE);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
			itemView.setOnTouchListener(this);
		}

		/**
		 * Ignores results for a holder rebound elsewhere or a page already filled. For
		 * right-to-left reading the slot is mirrored, so with two pages list index 0 fills slot 1.
		 */
		void onTileReady(int position, int pageNumber, ImageSource bitmap) {
			if (boundPosition == position) {
				if (!pageSet.get(pageNumber, false))
					return;
				for (int i = 0; i < pageNumbers.size(); i++) {
					if ((Integer) pageNumbers.get(i) == pageNumber) {
						int index = readerState.rightToLeft ? pageNumbers.size() - 1 - i : i;
						tileSource.setFrameFromSource(index, bitmap, Color.BLACK,
								pageNumber);
						thumbImageView.invalidate();
						updateHighlight();
						break;
					}
				}
				pageSet.delete(pageNumber);
				if (pageSet.size() == 0)
					pageHolderMap.delete(position);
			}
		}

		/**
		 * The background shows the keyboard selection only while the strip has focus; the
		 * underline marks the group being read.
		 */
		void updateHighlight() {
			boolean pagePosition = readerState.getCurrentPage() == boundPosition;
			boolean thumbnailPosition = thumbAdapter.selectedPosition == boundPosition;
			if (thumbnailPosition
					&& thumbList.hasFocus())
				pageNumText.setBackgroundColor(pageNumText.getResources()
						.getColor(R.color.autoSeparator));
			else
				pageNumText.setBackgroundColor(pageNumText.getResources()
						.getColor(R.color.autoBackground));
			if (pagePosition)
				pageNumText.setPaintFlags(pageNumText.getPaintFlags()
						| Paint.UNDERLINE_TEXT_FLAG);
			else
				pageNumText.setPaintFlags(pageNumText.getPaintFlags()
						& ~Paint.UNDERLINE_TEXT_FLAG);
		}

		@Override
		public void onClick(View v) {
			setCurrentPage(boundPosition, false);
			toggleTools();
		}

		/**
		 * Toggles the bookmark on the touched half, then redraws the item and the slider, which
		 * shows bookmarks.
		 */
		@Override
		public boolean onLongClick(View v) {
			readerState.setPageChecked(
					boundPosition, pressedRight);
			thumbAdapter.notifyItemChanged(boundPosition);
			pageSeek.invalidate();
			return true;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns false so that click and long-click handling still run after the half is
			// recorded.
			pressedRight = event.getX() > v.getWidth() / 2f;
			return false;
		}
	}

	@Override
	public ImageSource getCurrentBitmap(boolean current) {
		return readerState.startRender(current);
	}

	/**
	 * Moves the slider and strip with the swipe. A page turn lays out the page pair; otherwise
	 * only the reported page's fit is applied.
	 */
	@Override
	public void onPageScrolled(int currentPage, float offset, int offsetPixels, boolean force) {
		if (toolsVisible) {
			updateSliderValue(currentPage, offset);
			if (toolsMode == 0) {
				scrollThumbnails(currentPage, offset);
			}
		}
		if (pendingPageTurn)
			layoutPagePair(currentPage, offset, force);
		else {
			PageItem pageItem = findPageItem(currentPage);
			if (pageItem != null)
				pageItem.applyPageState(false);
		}
	}

	/**
	 * Images smaller than the view in both dimensions are scaled up with their aspect kept. For
	 * example, 500x400 in a 1000x1000 view scales by min(2, 2.5) to 1000x800. Larger images, or an
	 * unknown view size, leave the rectangle unchanged.
	 */
	@Override
	public void adjustImageSize(RectF size) {
		int maxWidth = readerState.viewWidth;
		int maxHeight = readerState.viewHeight;
		if (maxWidth > 0 && maxHeight > 0)
			if (size.right < maxWidth && size.bottom < maxHeight) {
				float scale = Math.min(maxWidth / size.right, maxHeight / size.bottom);
				size.right *= scale;
				size.bottom *= scale;
			}
	}

	/**
	 * The controller's preload moves first, then the strip selection and the tool state follow the
	 * new page.
	 */
	@Override
	public void onPageSelected(int position) {
		readerState.updatePreload(position);
		if (toolsVisible && toolsMode == 0) {
			thumbAdapter.setSelectedPosition(position);
			scheduleThumbnailLoad(0);
		}
		refreshPageState(getCurrentPageItem());
	}

	@Override
	public void onSystemUiVisibilityChange(int value) {
		scheduleHideSystemUi(2000);
	}

	@Override
	public String getStatusText() {
		return readerState.getSearchText();
	}

	/**
	 * Puts the saved Uri, id and file back on the intent, removing extras the bundle lacks so that
	 * stale values are not read.
	 */
	protected void restoreIntentState(Bundle savedInstanceState) {
		Intent intent = getIntent();
		if (savedInstanceState.containsKey("uri")) {
			intent.setData((Uri) savedInstanceState
					.getParcelable("uri"));
			if (savedInstanceState.containsKey("id"))
				intent.putExtra("id",
						savedInstanceState.getLong("id"));
			else
				intent.removeExtra("id");
			if (savedInstanceState.containsKey("file")) {
				intent.putExtra("file",
						(Parcelable) savedInstanceState
								.getParcelable("file"));
			} else
				intent.removeExtra("file");
		}
	}

	/**
	 * Turns the 1-based slider value back into an index for the controller's page label.
	 */
	@Override
	public String getFormattedValue(float value) {
		return readerState.formatPageNumber(Math.round(value) - 1);
	}

	/**
	 * One pager page: a ZoomPageView showing the FrameTimeline built for group position. Its drag
	 * callbacks hand edge drags over to the pager.
	 */
	public class PageItem extends PageView.PageViewHolder implements ZoomPageView.OverDragListener,
			ZoomPageView.ImageEventListener,
			ZoomPageView.PageChangeListener {
		public int position;
		FrameTimeline tiles;
		boolean needsReload;
		ZoomPageView imageView;

		/**
		 * Drag hand-over is attached only when slide transitions are on.
		 */
		PageItem() {
			super(new ZoomPageView(AbstractReaderActivity.this));
			needsReload = false;
			imageView = (ZoomPageView) view;
			imageView.setMinimumDpi(40);
			imageView.setDoubleTapZoomScaleMax(
					readerState.zoomScale);
			imageView.setDoubleTapZoomStyle(2);
			imageView.setDoubleTapZoomDuration(doubleTapZoomDuration);
			imageView.setQuickScrollEnabled(AppSettings
					.isDoubleTapScroll(AbstractReaderActivity.this));
			imageView.setOnTapListener(AbstractReaderActivity.this);
			if (pagingEnabled)
				imageView.setOnOverDragEventListener(this);
			imageView.setOnImageEventListener(this);
			imageView.setDrawPageNumber(toolsVisible
					&& readerState.layoutMode >= 3);
			imageView.setWhiteText(getResources().getColor(
					R.color.autoWhiteText));
			imageView.setDrawPageBorder(pageBorderEnabled);
		}

		/**
		 * The current page, or the pair's first page mid-scroll, animates to its fit scale
		 * anchored at the reading start corner. A page of a running turn is handed to
		 * layoutPagePair; any other page is placed at once at its focus point.
		 */
		private void applyPageState(boolean animate) {
			updateSpinner();
			float scale = getFitScale();
			if (scale > 0) {
				imageView.setDoubleTapZoomScaleMin(scale);
				int current = scrollState > 0 ? pairFirstIndex
						: readerState.getCurrentPage();
				if (animate && position == current) {
					ZoomPageView.ZoomAnimator animation;
					switch (readerState.layoutMode) {
						case 0:
						case 1:
						case 2:
							animation = imageView.animateScaleTo(scale,
									readerState.rightToLeft ? imageView.getSWidth() : 0, 0);
							break;
						case 3:
							animation = imageView.animateScaleTo(scale,
									imageView.getCenterX(), 0);
							break;
						case 4:
							animation = imageView.animateScaleTo(scale,
									readerState.rightToLeft ? imageView.getSWidth() : 0,
									imageView.getCenterY());
							break;
						default:
							animation = null;
							break;
					}
					if (animation != null)
						animation.setDuration(250).setInterruptible(false).start();
				} else {
					// A pair page that had no scale when the pair was built is placed now and
					// pageSwipeDirection is reset, so layoutPagePair rebuilds the pair with real
					// sizes. virtualPosition is the page the pager reports as current for that
					// direction, so the reuse checks match.
					if (pendingPageTurn
							&& (pairSecondIndex == position || pairFirstIndex == position)
							&& pageSwipeDirection > 0) {
						int virtualPosition = pageSwipeDirection == 1 ? pairFirstIndex
								: pairSecondIndex;
						if ((pairFirstIndex == position && pairFirstScale == 0)
								|| (pairSecondIndex == position && pairSecondScale == 0)) {
							computeFocusPoint(scale, current, tmpFocus);
							imageView.setScaleAndCenter(
									scale, tmpFocus.x, tmpFocus.y);
							imageView.applyPendingScale();
							pageSwipeDirection = 0;
						}
						layoutPagePair(virtualPosition, pairProgress, false);
						return;
					}
					// The incoming page keeps a matched pair scale larger than its own fit scale,
					// so it does not shrink as the turn ends.
					if (pendingPageTurn && pairSecondIndex == position
							&& pairSecondScale > scale)
						scale = pairSecondScale;
					if (tiles != null && readerState.layoutMode >= 3)
						computeTileFocus(
								scale, readerState.renderedPage, tmpFocus);
					else
						computeFocusPoint(scale, current, tmpFocus);
					imageView.setScaleAndCenter(
							scale, tmpFocus.x, tmpFocus.y);
				}
			}
		}

		/**
		 * Returns 0 until the source size is known. Mode 0 is actual size, 1 and 2 fit width or
		 * height times the page count, and 3 fits the whole page. For example, view width 1080,
		 * page 1500 and count 2 give 1.44.
		 */
		float getFitScale() {
			float pageHeight = imageView.getSHeight();
			float pageWidth = imageView.getSWidth();
			int viewHeight = pager.getMeasuredHeight();
			int viewWidth = pager.getMeasuredWidth();
			float scale = 0;
			if (pageWidth > 0 && pageHeight > 0) {
				switch (getOverscanMode(this)) {
					case 0:
						scale = 1;
						break;
					case 1: {
						scale = viewWidth / pageWidth;
						int count = getPageCountFor(this, 1);
						if (count > 1)
							scale = count * viewWidth / pageWidth;
					}
					break;
					case 2: {
						scale = viewHeight / pageHeight;
						int count = getPageCountFor(this, 2);
						if (count > 1)
							scale = count * viewHeight / pageHeight;
					}
					break;
					case 3:
						scale = Math.min(viewHeight / pageHeight,
								viewWidth / pageWidth);
						break;
				}
			}
			return scale;
		}

		/**
		 * A page before the target is placed at its end and one after at its start, so turning
		 * back lands on the end of the previous page. A page smaller than the view is centered.
		 * For example, page height 1500 in a 2000 view at scale 1 gives forward y = 500 + 250 =
		 * 750.
		 */
		void computeFocusPoint(float targetScale, int targetPosition,
							   PointF targetFocus) {
			if (targetScale > 0) {
				boolean forward = position < targetPosition || (position == targetPosition
						&& readerState.scrollForward);
				boolean manga = readerState.rightToLeft;
				float halfWidth = pager.getMeasuredWidth() / targetScale / 2;
				float halfHeight = pager.getMeasuredHeight() / targetScale / 2;
				if (forward) {
					targetFocus.x = (!manga ? imageView.getSWidth() - halfWidth : halfWidth);
					targetFocus.y = imageView.getSHeight() - halfHeight;
				} else {
					targetFocus.x = (manga ? imageView.getSWidth() - halfWidth : halfWidth);
					targetFocus.y = halfHeight;
				}
				float offset = imageView.getHeight() / targetScale
						- imageView.getSHeight();
				if (offset > 0) {
					if (forward)
						targetFocus.y += offset / 2;
					else
						targetFocus.y -= offset / 2;
				}
				offset = imageView.getWidth() / targetScale
						- imageView.getSWidth();
				if (offset > 0) {
					if (forward != manga)
						targetFocus.x += offset / 2;
					else
						targetFocus.x -= offset / 2;
				}
			}
		}

		/**
		 * Passes the new tile layout to the controller; page info text may change as a result.
		 */
		@Override
		public void onTileLoaded(FrameTimeline tileSet, int width,
								 int tileHeight, int imageWidth, int imageHeight, float scale, int index) {
			readerState.relayoutPages(tileSet, width, tileHeight,
					imageWidth, imageHeight, scale, index);
			if (toolsVisible)
				updatePageInfoText();
		}

		@Override
		public void onReady() {
			if (readerState.getCurrentPage() == position)
				refreshPageState(this);
		}

		/**
		 * Flipped timelines are horizontal strips: x is at the frame offset plus half the visible
		 * width, or at the frame's far end for right-to-left reading. Otherwise y is at the offset
		 * plus half the visible height, for example 6000 + 1600 / 2 = 6800 at scale 1. A page that
		 * is not found leaves targetFocus unchanged.
		 */
		void computeTileFocus(float targetScale, int tilePage,
							  PointF targetFocus) {
			int index = tiles.indexOfTime(tilePage);
			if (index >= 0) {
				float tileWidth = tiles.getFrameSecondaryExtent(index);
				float tileHeight = tiles.getFrameExtent(index);
				float tileOffset = tiles.getCumulativeEnd(index);
				float viewWidth = pager.getMeasuredWidth()
						/ targetScale;
				float viewHeight = pager.getMeasuredHeight()
						/ targetScale;
				if (tiles.isFlipped()) {
					if (readerState.rightToLeft) {
						targetFocus.x = tileOffset + tileWidth
								- Math.min(viewWidth, tileWidth) / 2;
					} else
						targetFocus.x = tileOffset
								+ Math.min(viewWidth, tileWidth)
								/ 2;
					targetFocus.y = 0;
				} else {
					if (readerState.rightToLeft) {
						targetFocus.x = tileWidth;
					} else {
						targetFocus.x = 0;
					}
					targetFocus.y = tileOffset
							+ Math.min(viewHeight, tileHeight)
							/ 2;
				}
			}
		}

		/**
		 * Reloads the image without a reset only when the frame was replaced.
		 */
		void setBitmap(int pageNumber, FrameHandle tile, int bestScreenSize) {
			FrameTimeline tileSet = tiles;
			if (tileSet != null
					&& tileSet.replaceFrameByTime(pageNumber, tile, bestScreenSize))
				loadPageImage(false);
		}

		@Override
		public void onRecycled(ViewGroup group) {
			tiles = null;
			imageView.recycle();
			super.onRecycled(group);
		}

		/**
		 * Continuous layouts listen for page changes so that the controller tracks the rendered
		 * page. A null batch leaves the view untouched.
		 */
		void bindPage(int pos) {
			position = pos;
			needsReload = false;
			tiles = readerState.createRenderBatch(pos);
			if (tiles != null) {
				if (readerState.layoutMode >= 3)
					imageView.setOnPageChange(this);
				else
					imageView.setOnPageChange(null);
				loadPageImage(true);
			}
		}

		void updateSpinner() {
			if (readerState.getCurrentPage() == position
					&& imageView.isImageLoaded())
				spinner.setVisibility(View.GONE);
		}

		/**
		 * A page marked for reload either keeps its scale and center over new tiles (reset) or
		 * refreshes in place. Continuous layouts just set or refresh tiles. Paged layouts then
		 * apply the fit state, first resetting pageSwipeDirection when a pair page's size changed
		 * so the pair is rebuilt.
		 */
		void loadPageImage(boolean reset) {
			FrameTimeline tileSet = tiles;
			if (tileSet == null)
				return;
			if (needsReload) {
				if (reset) {
					float scale = imageView.getScale();
					float originX = imageView.getCenterX();
					float originY = imageView.getCenterY();
					imageView.setTileSet(tiles, true);
					imageView.setScaleAndCenter(
							scale, originX, originY);
				} else
					imageView.refreshTiles();
				needsReload = false;
				updateSpinner();
			} else if (readerState.layoutMode >= 3) {
				if (reset)
					imageView.setTileSet(tileSet, true);
				else {
					updateSpinner();
					imageView.refreshTiles();
				}
			} else {
				if (pendingPageTurn
						&& (pairSecondIndex == position || pairFirstIndex == position)
						&& (imageView.getSWidth() != tiles.getSecondaryExtent() ||
						imageView.getSHeight() != tiles.getPrimaryExtent())) {
					pageSwipeDirection = 0;
				}
				if (reset)
					imageView.setTileSet(tiles, true);
				applyPageState(false);
			}
		}

		/**
		 * A page turn still under way along the horizontal axis takes a new touch at once.
		 */
		@Override
		public boolean canDragLeft() {
			return pager.isDragging() && !pager.isVertical();
		}

		/**
		 * Passes a vertical over-drag to the pager, which moves the page turn by that amount.
		 */
		@Override
		public boolean dragVertical(float delta, boolean continueDrag) {
			return pager.drag(true, delta, continueDrag);
		}

		/**
		 * A horizontal drag reaching the page edge goes on as a page turn.
		 */
		@Override
		public boolean canDragDown() {
			return !shouldBlockPan(position) && pager.canDrag(false);
		}

		/**
		 * A page turn still under way along the vertical axis takes a new touch at once.
		 */
		@Override
		public boolean canDragRight() {
			return pager.isDragging() && pager.isVertical();
		}

		@Override
		public void releaseHorizontal() {
			pager.endDrag();
		}

		@Override
		public void onPageChanged(int page) {
			readerState.setRenderedPage(page);
		}

		/**
		 * A vertical drag reaching the page edge goes on as a page turn.
		 */
		@Override
		public boolean canDragUp() {
			return !shouldBlockPan(position) && pager.canDrag(true);
		}

		@Override
		public boolean canDraw() {
			return true;
		}

		@Override
		public void releaseVertical() {
			pager.endDrag();
		}

		boolean isPortraitPage() {
			return imageView.isSourcePortrait();
		}

		@Override
		public boolean dragHorizontal(float delta, boolean continueDrag) {
			return pager.drag(false, delta, continueDrag);
		}
	}

	/**
	 * One pager item per page group, each spanning one slot and bound through PageItem.bindPage.
	 */
	public class PageAdapter extends PageView {
		@Override
		public void bindPageItem(PageView.PageViewHolder holder, int position) {
			if (holder instanceof PageItem)
				((PageItem) holder).bindPage(position);
		}

		PageAdapter() {
		}

		@Override
		public PageView.PageViewHolder createPageItem(ViewGroup parent, int viewType) {
			return new PageItem();
		}

		@Override
		public int getItemCount() {
			return readerState.getGroupCount();
		}

		@Override
		public int getItemSpan(int position) {
			return 1;
		}
	}

	/**
	 * Reports 0 items unless the tools are shown in state 0, so thumbnails are only bound while
	 * the strip is visible. selectedPosition is the keyboard selection.
	 */
	public class ThumbnailAdapter extends
			RecyclerView.Adapter implements
			View.OnFocusChangeListener {
		private int selectedPosition = 0;

		ThumbnailAdapter() {
		}

		/**
		 * Ignores moves past either end; a delta of 1 plays the right navigation sound and any
		 * other delta the left.
		 */
		void moveSelection(int delta) {
			int newPosition = selectedPosition + delta;
			if (newPosition >= 0 && newPosition < getItemCount()) {
				notifyItemChanged(selectedPosition);
				selectedPosition = newPosition;
				notifyItemChanged(newPosition);
				thumbList.scrollToPosition(selectedPosition);
				thumbList.playSoundEffect(delta == 1 ? SoundEffectConstants.NAVIGATION_RIGHT
						: SoundEffectConstants.NAVIGATION_LEFT);
			}
		}

		@Override
		public int getItemCount() {
			if (toolsVisible && toolsMode == 0)
				return readerState.getGroupCount();
			return 0;
		}

		/**
		 * Releasing the tiles makes a recycled holder drop its old images and stop matching late
		 * results.
		 */
		public void recycleHolder(ThumbnailHolder holder) {
			holder.releaseTiles();
			super.onViewRecycled(holder);
		}

		@Override
		public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			AppUtils.applyTheme(parent.getContext());
			View pageItemView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.page_thumbs, parent, false);
			return new ThumbnailHolder(pageItemView);
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			recycleHolder((ThumbnailHolder) holder);
		}

		void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHolder((ThumbnailHolder) holder, position);
		}

		/**
		 * Redraws the selected item so that its highlight follows strip focus.
		 */
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			notifyItemChanged(selectedPosition);
		}

		public void bindHolder(ThumbnailHolder holder, int position) {
			holder.bindThumbnail(position);
		}
	}

	/**
	 * Clears the last-comic record first so that this document is not reopened next time.
	 */
	public void exitReader() {
		AppSettings.clearLastComic();
		finish();
	}

	/**
	 * Per-task folder under cache/reader; for example, task 42 gets cache/reader/42.
	 */
	public File getCacheDirectory() {
		File dir = new File(getCacheDir().getPath() + "/reader");
		if (!dir.exists())
			dir.mkdir();
		File taskDir = new File(dir, Integer.toString(getTaskId()));
		if (!taskDir.exists())
			taskDir.mkdir();
		return taskDir;
	}

	public File getThumbsDirectory() {
		File dir = new File(getCacheDirectory(), "thumbs");
		if (!dir.exists())
			dir.mkdir();
		return dir;
	}

	/**
	 * For example, index 7 maps to thumbs/7.thumb in the task folder.
	 */
	public File getThumbFile(int index) {
		File dir = getThumbsDirectory();
		return new File(dir, index + ".thumb");
	}

	/**
	 * Rebuilds the strip only when the controller reports changed groups and the strip is shown.
	 */
	public void resumeThumbnails() {
		if (readerState.refreshGroups() && toolsMode == 0) {
			thumbList
					.setAdapter(thumbAdapter);
			syncSlider();
		}
	}

	/**
	 * With tools shown, refreshes every icon except the button whose submenu is open. The spinner
	 * hides once the image is loaded. Otherwise it shows for a bound page that is loading and
	 * hides with no page, and is left alone while the controller has a load pending.
	 */
	public void refreshPageState(PageItem panel) {
		if (toolsVisible) {
			updatePageInfoText();
			if (panel != null && panel.imageView.isInitialized()) {
				if (toolsVisible && pagePanelMode != 1)
					updateTwoPagesIcon();
				if (toolsVisible && pagePanelMode != 3)
					updateMangaIcon();
				if (toolsVisible && pagePanelMode == 2)
					updateToolsForMode(pagePanelMode, true, panel);
				else
					updateResizeIcon(panel);
			} else {
				resizeButton
						.setImageResource(R.drawable.ic_settings_overscan_none);
				resizeTextVertical.setVisibility(View.GONE);
			}
		}
		if (readerState.currentUri != null) {
			if (panel != null && panel.imageView.isImageLoaded())
				spinner.setVisibility(View.GONE);
			else if (!readerState.pendingLoad) {
				if (panel != null)
					spinner.setVisibility(View.VISIBLE);
				else
					spinner.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Writes the immersive sticky flags only when they differ from the view's current flags.
	 */
	public static void updateVisibility(View view) {
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		if (view.getSystemUiVisibility() != flags)
			view.setSystemUiVisibility(flags);
	}

	/**
	 * A page-view gesture chose width or height fit with a page count. Both are stored, and the
	 * resulting scale becomes the double-tap minimum.
	 */
	@Override
	public void onPageSwipe(int fitCount, boolean widthFit) {
		PageItem panel = getCurrentPageItem();
		if (panel == null)
			return;
		int fitType = widthFit ? 1 : 2;
		applyFitMode(panel, fitType);
		applyPageCount(panel, fitType, fitCount);
		ZoomPageView imagePager = panel.imageView;
		imagePager.setDoubleTapZoomScaleMin(imagePager.getScale());
		if (toolsVisible)
			refreshPageState(panel);
	}

	/**
	 * The screen is split into a 3x3 grid whose edge bands are a quarter of the shorter safe
	 * dimension. For example, 1080x2340 gives 270, so a tap at (100, 1000) is area 4. Single taps
	 * use slots area - 1, so area 4 gives 3; double taps use area + 8, giving 12.
	 */
	@Override
	public boolean onSingleTap(boolean singleTap, float x, float y) {
		if (toolsVisible) {
			toggleTools();
			return true;
		}
		boolean manga = readerState.rightToLeft;
		int height = mainContent.getHeight();
		int width = mainContent.getWidth();
		int zone = Math.min(height - cutoutTop - cutoutBottom,
				width - cutoutLeft - cutoutRight) / 4;
		// tap areas numbered 1..9 from top left to bottom right
		int area;
		if (x < cutoutLeft + zone) {
			if (y < cutoutTop + zone)
				area = 1;
			else if (y > height - zone - cutoutBottom)
				area = 7;
			else
				area = 4;
		} else if (x > width - zone - cutoutRight) {
			if (y < cutoutTop + zone)
				area = 3;
			else if (y > height - zone - cutoutBottom)
				area = 9;
			else
				area = 6;
		} else {
			if (y < cutoutTop + zone)
				area = 2;
			else if (y > height - zone - cutoutBottom)
				area = 8;
			else
				area = 5;
		}
		// With right-to-left reading and the reverse setting, left and right columns swap, so a
		// tap on the left acts like one on the right.
		if (manga && AppSettings.isReverseRtl(this)) {
			switch (area) {
				case 1:
					area = 3;
					break;
				case 3:
					area = 1;
					break;
				case 4:
					area = 6;
					break;
				case 6:
					area = 4;
					break;
				case 7:
					area = 9;
					break;
				case 9:
					area = 7;
					break;
			}
		}
		int tapAction;
		if (singleTap) {
			switch (area) {
				case 1:
					tapAction = 0;
					break;
				case 2:
					tapAction = 1;
					break;
				case 3:
					tapAction = 2;
					break;
				case 4:
					tapAction = 3;
					break;
				case 6:
					tapAction = 5;
					break;
				case 7:
					tapAction = 6;
					break;
				case 8:
					tapAction = 7;
					break;
				case 9:
					tapAction = 8;
					break;
				default:
					tapAction = 4;
					break;
			}
		} else {
			switch (area) {
				case 1:
					tapAction = 9;
					break;
				case 2:
					tapAction = 10;
					break;
				case 3:
					tapAction = 11;
					break;
				case 4:
					tapAction = 12;
					break;
				case 6:
					tapAction = 14;
					break;
				case 7:
					tapAction = 15;
					break;
				case 8:
					tapAction = 16;
					break;
				case 9:
					tapAction = 17;
					break;
				default:
					tapAction = 13;
					break;
			}
		}
		return handleToolAction(tapAction);
	}

	/**
	 * True only while the holder registered for this group is still bound to it.
	 */
	public boolean isThumbnailPending(int page) {
		synchronized (pageHolderMap) {
			ThumbnailHolder holder = (ThumbnailHolder) pageHolderMap.get(page);
			return holder != null && holder.boundPosition == page;
		}
	}

	/**
	 * Runs under the map lock, so a holder cannot be released from the map mid-update.
	 */
	public void onThumbnailLoaded(int position, int pageNumber, ImageSource bitmap) {
		synchronized (pageHolderMap) {
			ThumbnailHolder holder = (ThumbnailHolder) pageHolderMap.get(position);
			if (holder != null)
				holder.onTileReady(position, pageNumber, bitmap);
		}
	}

	@Override
	public float getDoubleTapScale() {
		return readerState.zoomScale;
	}

	@Override
	public void onScaleEnd(float value) {
		readerState.zoomScale = value;
	}

	/**
	 * With wheel zoom on, the wheel zooms at the pointer. Otherwise only flings lasting longer
	 * than 126 turn pages, a positive direction going back.
	 */
	@Override
	public void onFling2(long duration, float direction, float x, float y) {
		if (AppSettings.isWheelZoom(this)) {
			if (direction > 0)
				zoomIn(false, 0, x, y);
			else
				zoomOut(false, 0, x, y);
		} else if (duration > 126) {
			if (direction > 0)
				navigatePreviousPanel();
			else
				navigateNextPanel();
		}
	}

	/**
	 * Tears down the current book, points the intent at the chosen entry and opens it without a
	 * saved-state bundle.
	 */
	public void openRecentItem(ComicDatabase.ComicItem entry) {
		if (entry != null) {
			reloadBook();
			Intent intent = getIntent();
			intent.setData(entry.pathUri);
			intent.putExtra("id", entry.comicId);
			Uri fileUri = entry.localUri;
			if (fileUri != null) {
				intent.putExtra("file", fileUri);
			} else
				intent.removeExtra("file");
			FileNameParser title = FileNameParser.obtain();
			Uri uri = entry.pathUri;
			if (uri != null && title.parse2(uri)) {
				intent.putExtra("title", title.toString());
			}
			title.recycle();
			openDocument(null);
		}
	}

	/**
	 * Leaving idle starts a page turn and forgets the old pair; returning to idle ends it and
	 * restores pan limits. For example, 0 to 1 starts, 1 to 2 continues and 2 to 0 ends.
	 */
	@Override
	public void onPageScrollStateChanged(int newState) {
		int oldState = scrollState;
		if (oldState != 0) {
			if ((oldState == 1 || oldState == 2) && newState == 0) {
				if (pendingPageTurn)
					clearPanLimits();
				pendingPageTurn = false;
			}
		} else if (newState == 1 || newState == 2) {
			pageSwipeDirection = 0;
			pendingPageTurn = true;
		}
		scrollState = newState;
	}

	@Override
	public void onBackPressed() {
		if (toolsVisible)
			toggleTools();
		else
			super.onBackPressed();
	}

	/**
	 * Without a CDisplayApp the activity still calls super before finishing. The cutout mode is
	 * set before super.onCreate and the window feature before setContentView. readerState must
	 * exist before initToolbar reads it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Settings are read before any view is built, because initViews and each PageItem use
		// them.
		if (CDisplayApp.getInstance() == null) {
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		pagingEnabled = AppSettings.isSlideTransition(this);
		pagingSwapEnabled = AppSettings.isTapTransition(this);
		dragThreshold = AppSettings.getAutoscrollDistance(this);
		settleDuration = AppSettings.getAutoscrollDuration(this);
		doubleTapZoomDuration = AppSettings.getAutozoomDuration(this);
		fullscreenEnabled = AppSettings.isImmersiveReader(this);
		pageBorderEnabled = AppSettings.isDrawPageBorder(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (AppSettings.isKeepScreenOn(this))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (fullscreenEnabled && Build.VERSION.SDK_INT >= 28) {
			if (AppSettings.isDisplayCutoutNotch(this))
				getWindow().getAttributes().layoutInDisplayCutoutMode = 1;
			else
				getWindow().getAttributes().layoutInDisplayCutoutMode = 2;
		}
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		setContentView(R.layout.activity_reader);
		if (fullscreenEnabled) {
			updateVisibility(getWindow().getDecorView());
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
		}
		mainContent = findViewById(R.id.main_content);
		// Safe insets are recorded for layout, and tools already shown are shifted clear of the
		// cutout at once.
		if (fullscreenEnabled && Build.VERSION.SDK_INT >= 28 && AppSettings.isDisplayCutoutNotch(this)) {
			mainContent.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
					DisplayCutout displayCutout = insets.getDisplayCutout();
					if (displayCutout != null) {
						cutoutTop = displayCutout.getSafeInsetTop();
						cutoutRight = displayCutout.getSafeInsetRight();
						cutoutLeft = displayCutout.getSafeInsetLeft();
						cutoutBottom = displayCutout.getSafeInsetBottom();
						if (toolsVisible) {
							toolbarContainer.setTranslationY(cutoutTop);
							layoutToolbars();
						}
					}
					return insets.consumeDisplayCutout();
				}
			});
		}
		thumbList = findViewById(R.id.page_thumbs);
		thumbList.setItemAnimator(null);
		thumbList.setNextFocusUpId(R.id.button_thumb);
		thumbList.setFocusableInTouchMode(false);
		pageSeek = findViewById(R.id.page_seek);
		pageSeek.addOnSliderTouchListener(this);
		pageSeek.setLabelFormatter(this);
		bottomToolsGroup = findViewById(R.id.tools_group_bottom);
		// readerState must exist before the init methods, which read it.
		readerState = CDisplayApp.getInstance().getReaderFor(this);
		toolsVisible = getIntent().getBooleanExtra("tools", false);
		initViews();
		initNavigationButtons();
		initToolbar();
		readerState.setHost(this);
		updateToolbarForPaging();
		initPagingButtons();
		updateTranslateIcons();
		setToolsFocusable(toolsVisible);
		if (toolsVisible)
			updateSeekBar();
		// On API 23 to 29, the document opens only after the storage permission is granted,
		// through onRequestPermissionsResult.
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= 23 && sdk < 30) {
			if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0)
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
			else
				openDocument(savedInstanceState);
		} else
			openDocument(savedInstanceState);
		updateIcons();
	}

	/**
	 * The controller is closed only when the activity is not being recreated for a configuration
	 * change, so getReaderFor can hand the same one back.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PagerView currentPager = pager;
		if (currentPager != null)
			currentPager.setAdapter(null);
		if (CDisplayApp.getInstance() != null && !isChangingConfigurations())
			CDisplayApp.getInstance().closeReader(getTaskId());
	}

	/**
	 * Focused image buttons get the separator color as background so that D-pad focus is visible.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (view instanceof ImageButton) {
			if (hasFocus)
				view.setBackgroundColor(view.getResources().getColor(R.color.autoSeparator));
			else
				view.setBackgroundColor(view.getResources().getColor(R.color.autoBackgroundPaper));
		}
	}

	/**
	 * Crop changes reload the pages only when there are pages; the rotation and border items also
	 * store their choice.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.color_correction:
				showColorDialog();
				break;
			case R.id.crop:
				readerState.fitToWidth = true;
				if (readerState.hasPages())
					reloadPages(true, false);
				break;
			case R.id.crop_free:
				readerState.fitToWidth = false;
				if (readerState.hasPages())
					reloadPages(true, false);
				break;
			case R.id.lock_rotation:
				setOrientationLocked(true);
				break;
			case R.id.page_border_off:
				pageBorderEnabled = false;
				AppSettings.setDrawPageBorder(this, false);
				applyPageBorder(pageBorderEnabled);
				break;
			case R.id.page_border_on:
				pageBorderEnabled = true;
				AppSettings.setDrawPageBorder(this, true);
				applyPageBorder(pageBorderEnabled);
				break;
			case R.id.table_of_contents:
				if (readerState.pageLabels != null)
					TableOfContentsDialog.show(this);
				break;
			case R.id.unlock_rotation:
				setOrientationLocked(false);
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * An intent with data replaces the current book; one without data is ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null && intent.getData() != null) {
			setIntent(intent);
			reloadBook();
			openDocument(null);
		}
	}

	@Override
	protected void onPause() {
		readerState.saveProgress(this);
		super.onPause();
	}

	/**
	 * A result of 0, PERMISSION_GRANTED, opens the document and anything else closes the reader.
	 * An empty result array does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length > 0) {
			if (grantResults[0] == 0)
				openDocument(null);
			else
				exitReader();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		resumeThumbnails();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (fullscreenEnabled)
			updateVisibility(getWindow().getDecorView());
	}

	/**
	 * Stores the extras restoreIntentState reads back, removing "id" and "file" keys when the
	 * intent lacks them.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Intent intent = getIntent();
		outState.putParcelable("uri", intent.getData());
		if (intent.hasExtra("id"))
			outState.putLong("id", intent.getLongExtra("id", 0));
		else
			outState.remove("id");
		if (intent.hasExtra("file"))
			outState.putParcelable("file", intent.getParcelableExtra("file"));
		else
			outState.remove("file");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Releases page images with the spinner shown, and removes pending messages from uiHandler.
	 */
	@Override
	protected void onStop() {
		reloadPages(false, true);
		uiHandler.removeMessages(0);
		super.onStop();
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return super.onGenericMotionEvent(event);
	}
}
