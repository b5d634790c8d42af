/*
 * Shows a FrameTimeline as one long page that can be zoomed and panned. Frames sit end to end down
 * the view or, when isFlipped() is true, across it. All placement rests on two shared values,
 * scale and translate, where a view coordinate equals the source coordinate times scale plus
 * translate, and constrainBounds keeps both in range. Touches pass from onTouchEvent through the
 * GestureDetector into handleTouch, which changes scale and translate directly or hands drags past
 * the page edge to an OverDragListener. ZoomAnimator only sets up an animation; onDraw advances it
 * each frame, draws the visible frames and reports page and frame-range changes.
 */
package app.frame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.settings.AppSettings;

/**
 * Draws nothing but its background until setTileSet supplies a FrameTimeline with positive extents
 * and the view has been laid out with a nonzero size; until then every coordinate conversion
 * returns NaN or null.
 */
public class ZoomPageView extends View {
    /**
     * Source of frames and their layout; its getSecondaryExtent() and getPrimaryExtent() become
     * sourceWidth and sourceHeight, and getCumulativeEnd(i) is read as the start offset of frame i
     * along the stacking axis, as onDraw uses it when placing each frame.
     */
    private FrameTimeline pageSource;
    /**
     * Created lazily on the first onDraw together with paint, tmpRectF and drawMatrix, then reused
     * for every later frame.
     */
    private Rect textBounds;
    private Paint paint;
    private RectF tmpRectF;
    /**
     * Set once by checkReadyAndNotify when a page source first exists; cleared only by
     * resetState(true); returned by isInitialized.
     */
    private boolean sourceLaidOut;
    /**
     * Becomes true in checkReadyState once view and source both have sizes; gates ensureAnimator,
     * so no animation can be created before it, and is cleared only by resetState(true).
     */
    private boolean ready;
    /**
     * Integer copies of the source extents; zero in either means no source, which getMinimumScale,
     * getMultiFrameMinScale, onMeasure and onDraw all treat as nothing to lay out.
     */
    private int sourceWidth;
    private int sourceHeight;
    private Matrix drawMatrix;
    /**
     * View pixels per source unit; always written back through clampScale by constrainTranslation,
     * except during a pinch before it is bounded.
     */
    private float scale;
    /**
     * Scale when the current pinch started or was last re-anchored; the pinch scale is the ratio
     * of finger spacings times this value.
     */
    private float startScale;
    /**
     * Copy of translate taken at each touch event and at each animation frame, before translate
     * changes.
     */
    private PointF lastTranslate;
    /**
     * View position of the source origin: view x = source x × scale + translate.x. Meaningless
     * until translateSet is true.
     */
    private PointF translate;
    /**
     * Translate at the moment the current drag or pinch was anchored; moves are computed as
     * offsets from it and it is moved whenever bounding cuts a move.
     */
    private PointF touchOrigin;
    private float minScale;
    private float maxScale;
    /**
     * Bounds mode read by constrainBounds: 3 lets a page edge come in as far as the view centre, 2
     * lets the page slide until it just leaves the view, and any other value keeps a large page
     * covering the view and a small one centred.
     */
    private int panLimit;
    private boolean panEnabled;
    /**
     * When false, handleTouch refuses every touch, so panning and over-drag stop as well as
     * pinching.
     */
    private boolean zoomEnabled;
    /**
     * Scale a double tap zooms in to; also replaced by the final scale of a pinch that did not
     * snap.
     */
    private float doubleTapZoomScaleMax;
    /**
     * Floor for double-tap zoom-out; doubleTapZoom keeps the maximum at no less than twice this.
     */
    private float doubleTapZoomScaleMin;
    /**
     * 3 jumps at once, 1 animates around the tapped point, 2 animates to centre on it; see
     * doubleTapZoom for how zoom direction and panning affect the choice.
     */
    private int doubleTapZoomStyle;
    private int doubleTapZoomDuration;
    /**
     * True once translate holds a real placement; conversions return NaN or null and onTouchEvent
     * ignores gestures until then.
     */
    private boolean translateSet;
    /**
     * Source point to put at the view centre when a pending scale is applied; written by
     * onSizeChanged and setScaleAndCenter.
     */
    private float fitCenterX;
    private float fitCenterY;
    /**
     * Set with pendingScale to ask applyPendingScale to restore a saved zoom on the next draw;
     * applyPendingScale clears it after use.
     */
    private boolean needsRestore;
    /**
     * Set by setScaleAndCenter: while panning is off, pinch and double-tap zooms centre on pivotX
     * and pivotY instead of the page centre.
     */
    private boolean pivotMode;
    private float pivotX;
    private float pivotY;
    /**
     * Listeners are optional and usually null-checked; overDragging is only ever set while
     * overDragListener is non-null, which the move path relies on when it calls the listener
     * without a check.
     */
    private OverDragListener overDragListener;
    private TapListener tapListener;
    private PageChangeListener pageChangeListener;
    private ImageEventListener imageEventListener;
    /**
     * Created on first use by ensureAnimator and reused for every later animation; its running
     * flag is what onDraw, touch handling, stopAnimation and zoomBy test.
     */
    private ZoomAnimator animator;
    /**
     * Replaced by initGestureDetector on every resetState and on each qualifying double tap.
     */
    private GestureDetector gestureDetector;
    /**
     * Set once a pinch moves past its 5 px dead zone; while it stays set, single-pointer moves are
     * ignored.
     */
    private boolean multiTouch;
    /**
     * True once a drag or pinch has really moved the page; lets later small moves continue without
     * the touchSlop check.
     */
    private boolean isPanning;
    /**
     * Finger position (or two-finger midpoint) at the anchor; moves are measured from here.
     */
    private PointF touchStart;
    /**
     * True from a quick-scroll double tap until the following lift; moves then scroll
     * proportionally instead of panning.
     */
    private boolean singleTouchDrag;
    /**
     * True while drag deltas go to overDragListener instead of moving translate;
     * overDragHorizontal picks which pair of listener methods is used.
     */
    private boolean overDragging;
    private boolean overDragHorizontal;
    /**
     * Raw screen coordinate at the previous over-drag step; each move passes only the change since
     * then.
     */
    private float overDragStartRaw;
    /**
     * Set as soon as a quick-scroll double tap turns into a drag; if still false at lift, the
     * double tap zooms instead.
     */
    private boolean doubleTapDrag;
    /**
     * Source point under the second tap of a quick-scroll double tap; the zoom at lift centres on
     * it.
     */
    private PointF doubleTapPoint;
    /**
     * Highest pointer count seen in the current gesture; zero makes handleTouch ignore moves,
     * which is how a gesture is abandoned or handed to the parent.
     */
    private int activePointers;
    /**
     * Position stored at single-finger down and passed to the hold callback when message 1 fires.
     */
    private float downX;
    private float downY;
    private boolean quickScrollEnabled;
    /**
     * Scale saved by onSizeChanged or setScaleAndCenter; zero means nothing is waiting to be
     * applied.
     */
    private float pendingScale;
    /**
     * Finger spacing in view pixels at pinch start; zero means no pinch was set up, so two-pointer
     * moves skip the pinch path.
     */
    private float startDistance;
    /**
     * Five density-independent pixels expressed in view pixels, e.g. 15 at density 3; separates
     * taps from drags and, times four, sizes the snap window.
     */
    private final float touchSlop;
    private boolean drawPageNumber;
    private boolean drawPageBorder;
    /**
     * Text colour for page numbers over dark frame colours; black is used over light ones.
     */
    private int whiteTextColor;
    /**
     * Last value sent to onPageChanged; -1 forces the next draw to report whatever page is
     * current.
     */
    private int currentPageIndex;
    /**
     * Direction code of the last updateTileRange call: 0 outside scale animations, 1 while a
     * zoom-in animates, 2 when an animation starts; -1 makes the next call count as a direction
     * change.
     */
    private int scrollDirection;
    /**
     * Cache of the last range passed to onTileLoaded, used by updateTileRange to suppress repeats;
     * -1 in all four forces the next report.
     */
    private int lastRowStart;
    private int lastTileRow;
    private int lastRowEnd;
    private int lastColumn;
    /**
     * Set during a pinch that ends unsnapped above the double-tap minimum; at lift the final scale
     * becomes the new double-tap target.
     */
    private boolean scaleChanged;
    /**
     * True while the pinch scale is held at exactly one screen height (snappedHorizontal false) or
     * width (true).
     */
    private boolean snapped;
    private boolean snappedHorizontal;
    /**
     * Rounded count of screens the page spans at the pinch scale; sent to onPageSwipe when a snap
     * is released.
     */
    private int snapRound;
    /**
     * True when Build.BOARD equals "windows"; together with event flag bit 0x8 it routes flings
     * and touches down a separate path.
     */
    private static final boolean windowsBoard = "windows".equals(Build.BOARD);
    /**
     * Static, so the time gap passed to onFling2 is shared across every instance of this view.
     */
    private static long lastEventTime = 0;

    /**
     * Carries message 1, the 600 ms hold check queued at single-finger down, and message 2, a
     * delayed redraw queued from onDraw.
     */
    private Handler handler;

    /**
     * Receives drags that continue past the page edge; the view calls it only while overDragging
     * or at the moment a clamped pan is handed off.
     */
    public interface OverDragListener {
        /**
         * During an over-drag, called with the raw delta since the previous step and continueDrag
         * true, where a false return ends the over-drag; the first call at hand-off passes the
         * amount bounding cut from the pan, with continueDrag false, and its result is ignored.
         */
        boolean dragHorizontal(float rawDeltaX, boolean continueDrag);

        boolean dragVertical(float rawDeltaY, boolean continueDrag);

        /**
         * canDragLeft with canDragDown, or canDragRight with canDragUp, starts an over-drag at
         * touch down before any panning; canDragDown or canDragUp alone lets a pan that hits the
         * edge be handed off.
         */
        boolean canDragLeft();

        boolean canDragRight();

        boolean canDragUp();

        boolean canDragDown();

        /**
         * Called once when an over-drag ends, whether by lift, by a refused step or by
         * resetState(true).
         */
        void releaseHorizontal();

        void releaseVertical();
    }

    /**
     * Lets a client delay drawing and learn when the view becomes usable.
     */
    public interface ImageEventListener {
        /**
         * Checked on every onDraw after the animation step; false skips drawing frames and
         * reporting tiles for that frame.
         */
        boolean canDraw();

        /**
         * Called each time the view goes from not ready to ready, after any pending scale is
         * applied.
         */
        void onReady();
    }

    /**
     * Receives taps, holds, wheel and fling events and supplies the double-tap zoom target.
     */
    public interface TapListener {
        /**
         * isSingleTap true comes from a confirmed single tap and the result is ignored; false
         * comes from a finger held still for 600 ms, and returning true then abandons the current
         * gesture.
         */
        boolean onSingleTap(boolean isSingleTap, float x, float y);

        /**
         * Reports a new resting zoom: at the lift of a pinch that changed scale without snapping,
         * and when doubleTapZoom raises its maximum to twice the minimum.
         */
        void onScaleEnd(float scale);

        /**
         * Read at each double-tap zoom; the value takes effect only when it is above
         * doubleTapZoomScaleMin.
         */
        float getDoubleTapScale();

        /**
         * Called when a touch event's button state is exactly the tertiary button; that event then
         * goes no further in handleTouch.
         */
        void onButtonPress();

        /**
         * Gets the event-time gap since the previous such call, the travel along the dominant axis
         * or the wheel's vertical scroll value, and the event's start position.
         */
        void onFling2(long eventDelta, float distance, float x, float y);

        /**
         * Called at lift after a pinch snapped to one screen, with the rounded screen count and
         * whether the width (true) or the height matched.
         */
        void onPageSwipe(int round, boolean horizontal);
    }

    /**
     * Reports the page under the view and the frame range around the visible window.
     */
    public interface PageChangeListener {
        /**
         * Called with getFrameTime of the chosen frame, only when it differs from the previous
         * value sent.
         */
        void onPageChanged(int pageIndex);

        /**
         * Called with the first and last visible frame indices, the widened range from
         * updateTileRange, the scale and the direction code.
         */
        void onTileLoaded(FrameTimeline page, int start, int end, int from, int to, float scale, int direction);
    }

    /**
     * Holds one animation's parameters: a configure method fills them, start() records the start
     * scale and time and sets running, and onDraw does the per-frame easing. Configuring the same
     * instance again replaces any animation in progress.
     */
    public class ZoomAnimator {

        /**
         * Scratch point for the source coordinate at the view centre when start() runs.
         */
        private PointF center = new PointF();
        /**
         * Source point the animation carries along; onDraw shifts translate each frame so this
         * point sits on the eased focus.
         */
        private PointF sourceCenter = new PointF();
        /**
         * View position of sourceCenter when configured; start of the eased focus path.
         */
        private PointF viewCenter = new PointF();
        /**
         * View point where sourceCenter should end up: the view centre, or the pivot corrected for
         * bounds.
         */
        private PointF targetTranslate = new PointF();
        /**
         * startScale is read from the view in start(); endScale is already bounded by clampScale
         * in configure.
         */
        private float startScale;
        private float endScale;
        /**
         * Milliseconds from System.currentTimeMillis, compared against duration in onDraw and
         * against minDuration in zoomBy.
         */
        private long startTime;
        private long duration;
        /**
         * When false, onTouchEvent swallows touches until the animation ends and stopAnimation
         * leaves it running.
         */
        private boolean interruptible;
        /**
         * 1 ease-out, 2 ease-in-out (the configure default), 3 exponential ease-out.
         */
        private int easingType;
        /**
         * The raw target arguments, kept so zoomBy can compound a new request onto the same point.
         */
        private float targetX;
        private float targetY;
        /**
         * Set by start(), cleared when onDraw sees the duration pass, and cleared early by
         * touches, resizes, setScaleAndCenter or a new configure.
         */
        private boolean running = false;
        /**
         * View point to keep under the zoom; null means the focus ends at the view centre.
         */
        private PointF pivot;

        /**
         * Keeps the current scale and moves so the source point (x, y), as far as bounds allow,
         * ends at the view centre.
         */
        private ZoomAnimator startCenterAnimation(float x, float y) {
            return configure(scale, true, x, y, true, null);
        }

        /**
         * Like startCenterAnimation, but with viewCoords false the source point is used as given,
         * without first bounding it as a centre.
         */
        private ZoomAnimator startAnimation(float x, float y, boolean viewCoords) {
            return configure(scale, true, x, y, viewCoords, null);
        }

        /**
         * New scale, centred on the source point (x, y) as far as bounds allow at that scale.
         */
        private ZoomAnimator startZoomAt(float newScale, float x, float y) {
            return configure(newScale, true, x, y, true, null);
        }

        /**
         * Resets every parameter for a new animation without starting it; clearing running stops
         * any animation in progress, so a configured but unstarted animator leaves the view still.
         * Duration defaults to 500 ms, ease-in-out, interruptible.
         */
        private ZoomAnimator configure(float targetScale, boolean useTarget, float x, float y, boolean convertFromView, PointF pivot) {
            running = false;
            duration = 500L;
            interruptible = true;
            easingType = 2;
            endScale = clampScale(targetScale);
            targetX = x;
            targetY = y;
            if (useTarget) {
                // animator here is the outer field, which ensureAnimator sets to this instance.
                // convertFromView true bounds the requested source centre through
                // viewToSourceCenter at the end scale; false takes it as given.
                if (convertFromView) viewToSourceCenter(x, y, animator.endScale, animator.sourceCenter);
                else animator.sourceCenter.set(x, y);
            }  else {
                // useTarget false centres on the current view centre, read in source units.
                if (convertFromView) viewToSourceCenter(ZoomPageView.this.getCenterX(), ZoomPageView.this.getCenterY(), animator.endScale, animator.sourceCenter);
                else getCenterPoint(animator.sourceCenter);
            }
            // Needs translateSet; converts sourceCenter at the current scale and translate, giving
            // the start of the eased focus path.
            toViewPoint(animator.sourceCenter, animator.viewCenter);
            this.pivot = pivot;
            return this;
        }

        private ZoomAnimator startZoomWithPivot(float newScale, float x, float y, PointF pivot) {
            return configure(newScale, true, x, y, true, pivot);
        }

        /**
         * Captures the current centre and scale, chooses the final view focus and starts the
         * clock; onDraw does the rest. With a scale change and a page listener it also reports the
         * frame range for the end scale at once.
         */
        public void start() {
            ZoomPageView.this.getCenterPoint(center);
            if (pivot != null) {
                float newScale = endScale;
                // Translate that would put the current source centre under the pivot at the end
                // scale; bounding it and adding the shift to the pivot yields a reachable focus.
                // Example: pivot x 300, centre x 400, end scale 2 gives −500; if bounding moves it
                // to −400, the focus x becomes 400.
                float vTranslateXEnd = pivot.x - (center.x * newScale);
                float vTranslateYEnd =  pivot.y - (center.y * newScale);
                targetTranslate.set(vTranslateXEnd, vTranslateYEnd);
                // Only the clamped translate is used; the bounded scale returned here is ignored.
                constrainBounds(true, newScale, targetTranslate);
                targetTranslate.set(pivot.x + (targetTranslate.x - vTranslateXEnd), pivot.y + (targetTranslate.y - vTranslateYEnd));
            } else {
                // Without a pivot the focus ends at the view centre, in whole pixels.
                int width = ZoomPageView.this.getWidth() / 2;
                int height = ZoomPageView.this.getHeight() / 2;
                targetTranslate.set(width, height);
            }
            startScale = ZoomPageView.this.scale;
            startTime = System.currentTimeMillis();
            running = true;
            // Only scale changes are reported here; pans leave tile reporting to onDraw.
            if (pageSource != null && pageChangeListener != null && startScale != endScale) {
                // sourceCenter times endScale minus the end focus is minus the end translate, so
                // dividing by endScale gives the source coordinate of the view's leading edge.
                // Example: endScale 2, sourceCenter.y 1500, focus y 1000 gives 2000, so in a 2000
                // px tall view the window runs from 1000 to 2000 source units.
                float cumFrom = sourceCenter.x * endScale - targetTranslate.x;
                float cumTo = sourceCenter.y * endScale - targetTranslate.y;
                float dim;
                // The flipped layout reads the x value; otherwise the y value replaces it.
                if (pageSource.isFlipped()) {
                    float width = ZoomPageView.this.getWidth();
                    cumFrom /= endScale;
                    dim = width / endScale;
                } else {
                    float height = ZoomPageView.this.getHeight();
                    cumFrom = cumTo / endScale;
                    dim = height / endScale;
                }
                float cumTo2 = cumFrom + dim;
                // Visible frame indices at the end scale, reported with direction 2, which always
                // produces a callback.
                int start = pageSource.findUpperIndex(cumFrom);
                int end = pageSource.findLowerIndex(cumTo2);
                updateTileRange(start, end, cumFrom, cumTo2, dim, endScale, 2);
            }
            ZoomPageView.this.invalidate();
        }

        public ZoomAnimator setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public ZoomAnimator setInterruptible(boolean interruptible) {
            this.interruptible = interruptible;
            return this;
        }

        ZoomAnimator setEasingStyle(int easing) {
            this.easingType = easing;
            return this;
        }
    }

    public ZoomPageView(Context context) {
        this(context, null);
    }

    /**
     * Defaults: pan and zoom on, quick scroll off, double-tap zoom animated around the tap (style
     * 1) over 500 ms, double-tap maximum 1. maxScale starts at 2, but setMinimumDpi(160) then
     * replaces it with densityDpi / 160 in integer arithmetic, e.g. 3 at 480 dpi and 2 at 420 dpi.
     */
    public ZoomPageView(Context context, AttributeSet attr) {
        super(context, attr);
        this.maxScale = 2F;
        // Neither the source nor the view has a size yet, so getMinimumScale returns 0 here.
        this.minScale = getMinimumScale();
        this.panLimit = 1;
        this.panEnabled = true;
        this.zoomEnabled = true;
        this.quickScrollEnabled = false;
        this.doubleTapZoomScaleMax = 1F;
        this.doubleTapZoomScaleMin = 0F;
        this.doubleTapZoomStyle = 1;
        this.doubleTapZoomDuration = 500;
        this.translateSet = false;
        this.needsRestore = false;
        this.pivotMode = false;
        this.overDragging = false;
        this.overDragHorizontal = false;
        this.overDragStartRaw = 0f;
        this.downX = 0f;
        this.downY = 0f;
        this.drawPageNumber = false;
        this.drawPageBorder = false;
        this.whiteTextColor = 0xffffffff;
        this.scaleChanged = false;
        this.snapped = false;
        this.snappedHorizontal = false;
        this.snapRound = 0;
        touchSlop = getResources().getDisplayMetrics().density * 5f;
        setMinimumDpi(160);
        // Also integer arithmetic: densityDpi / 160 replaces the maximum of 1 only when above the
        // minimum of 0, so at 120 dpi the result 0 is rejected.
        setDoubleTapZoomMaxDpi(160);
        initGestureDetector(context);
        // Handler(Callback) binds to the looper of the constructing thread; MessageCallback is
        // handed this view.
        handler = new Handler(new MessageCallback(this));
    }

    /**
     * Returns null when the view is not ready; otherwise an unstarted animation to a source
     * centre.
     */
    private ZoomAnimator newAnimation(float startTx, float startTy, boolean isView) {
        return ensureAnimator() ? animator.startAnimation(startTx, startTy, isView) : null;
    }

    /**
     * Message 1 is the delayed hold check queued at single-finger down; message 2 is a redraw
     * queued by onDraw for frames with a positive getByteCount(). Every message is reported
     * handled.
     */
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // A listener that claims the hold ends the gesture: activePointers 0 makes later
                // moves return early.
                if (tapListener != null && tapListener.onSingleTap(false, downX, downY)) {
                    activePointers = 0;
                    singleTouchDrag = false;
                }
                break;
            case 2:
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Forward mapping used by animation and drawing; NaN until translateSet.
     */
    private float sourceToViewX(float sx) {
        if (translateSet)
            return sx * scale + translate.x;
        else
            return Float.NaN;
    }

    private float sourceToViewY(float sy) {
        if (translateSet)
            return sy * scale + translate.y;
        else
            return Float.NaN;
    }

    /**
     * Runs only for events the gesture detector did not handle and returns true when the event was
     * consumed. Down events record anchors; moves pinch, pan, quick-scroll or over-drag; up events
     * finish snaps, scale reports and over-drags and may turn a pinch into a pan.
     */
    private boolean handleTouch(MotionEvent event) {
        if (!zoomEnabled) {
            return false;
        }
        if ((tapListener != null)  && (event.getButtonState() == MotionEvent.BUTTON_TERTIARY)) {
            tapListener.onButtonPress();
            return false;
        }
        int touchesCount = event.getPointerCount();
        // a mouse is handled as a single pointer
        if ((touchesCount >= 2) && event.getDevice().supportsSource(InputDevice.SOURCE_MOUSE)) {
            touchesCount = 1;
        }
        // An over-drag already owns the gesture, so a second finger does not start a pinch.
        if ((touchesCount >= 2) && overDragging) {
            return false;
        }
        // The action is compared unmasked, so a second finger reported as pointer index 1 arrives
        // as ACTION_POINTER_2_DOWN and is caught by that case.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
                // Any new finger stops an animation in place, whether or not it is interruptible.
                if (animator != null) {
                    animator.running = false;
                }
                // Keeps the parent from intercepting while this view handles the gesture; handed
                // back when a drag runs off the page with no listener, or when panning is off.
                requestParentDisallow(true);
                // Keeps the highest pointer count of the gesture.
                activePointers = Math.max(activePointers, touchesCount);
                if (touchesCount >= 2) {
                    // Pinch anchors: finger spacing, scale, translate and the midpoint of the
                    // first two pointers.
                    float distance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
                    if (zoomEnabled) {
                        startDistance = distance;
                        startScale = scale;
                        touchOrigin.set(translate.x, translate.y);
                        touchStart.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    } else {
                        activePointers = 0;
                    }
                    // A second finger cancels the pending hold check.
                    handler.removeMessages(1);
                } else {
                    touchOrigin.set(translate.x, translate.y);
                    touchStart.set(event.getX(), event.getY());
                    // If the listener already accepts drags in one of the matching pairs of
                    // directions, the gesture becomes an over-drag immediately and never pans the
                    // page.
                    if ((overDragListener != null) && overDragListener.canDragLeft() && overDragListener.canDragDown()) {
                        overDragging = true;
                        overDragHorizontal = true;
                        overDragStartRaw = event.getRawX();
                    } else if ((overDragListener != null) && overDragListener.canDragRight() && overDragListener.canDragUp()) {
                        overDragging = true;
                        overDragHorizontal = false;
                        overDragStartRaw = event.getRawY();
                    } else {
                        // Only a plain touch records a hold position and queues message 1 for 600
                        // ms; any handled move or lift removes it.
                        downX = event.getX();
                        downY = event.getY();
                        handler.sendEmptyMessageDelayed(1, 600);
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // activePointers is 0 before any down and after a gesture is abandoned or given to
                // the parent, so moves are not handled then.
                if (activePointers > 0) {
                    if ((touchesCount >= 2) && (startDistance > 0)) {
                        float vDistEnd = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
                        float vCenterEndX = (event.getX(0) + event.getX(1)) / 2;
                        float vCenterEndY = (event.getY(0) + event.getY(1)) / 2;
                        if (!zoomEnabled) {
                            return false;
                        }
                        // Dead zone: until the midpoint moves or the spacing changes by more than
                        // 5 px, the pinch does not start.
                        if (!isPanning && !(distance(touchStart.x, vCenterEndX, touchStart.y, vCenterEndY) > 5)
                                && !(Math.abs(vDistEnd - startDistance) > 5)) {
                            return false;
                        }
                        multiTouch = true;
                        isPanning = true;
                        float previousScale = scale;
                        // Example: fingers 200 px apart at start, now 300, startScale 1 gives 1.5,
                        // capped at maxScale; the lower bound is handled further down.
                        scale = Math.min(maxScale, (vDistEnd / startDistance) * startScale);
                        snapped = false;
                        snappedHorizontal = false;
                        snapRound = 0;
                        // snap to a scale that fits exactly one screen height or width
                        int measuredHeight = getMeasuredHeight();
                        if (measuredHeight > 0) {
                            // Example with touchSlop 15: source 3000 tall, view 2000 tall, scale
                            // 0.68 gives round 1 and snapScale 0.6667; 3000 × 0.0133 is 40 px,
                            // under 60, so the scale snaps. At 0.70 the gap is 100 px and it does
                            // not.
                            int round = Math.round(sourceHeight * scale / measuredHeight);
                            // snapRound keeps the rounded count even when no snap happens.
                            snapRound = round;
                            if (round == 1) {
                                float snapScale = (float) (round * measuredHeight) / sourceHeight;
                                if (Math.abs(sourceHeight * (scale - snapScale)) < touchSlop * 4) {
                                    scale = snapScale;
                                    snapped = true;
                                    snappedHorizontal = false;
                                }
                            }
                        }
                        // Width is tried only when height did not snap.
                        if (!snapped) {
                            int measuredWidth = getMeasuredWidth();
                            if (measuredWidth > 0) {
                                int round = Math.round(sourceWidth * scale / measuredWidth);
                                snapRound = round;
                                if (round == 1) {
                                    float snapScale = (float) (round * measuredWidth) / sourceWidth;
                                    if (Math.abs(sourceWidth * (scale - snapScale)) < touchSlop * 4) {
                                        scale = snapScale;
                                        snapped = true;
                                        snappedHorizontal = true;
                                    }
                                }
                            }
                        }
                        // A pinch that did not snap and sits above the double-tap minimum counts
                        // as a new preferred zoom at lift.
                        scaleChanged = !snapped && doubleTapZoomScaleMin < scale;
                        // clampScale(0) yields the lowest scale allowed for this source and view.
                        float lowestScale = clampScale(0f);
                        // At the floor the page is only bounded and centred.
                        if (MediaUtils.almostEqual(scale, lowestScale)) {
                            constrainTranslation(true);
                        } else if (scale < lowestScale) {
                            // Below the floor the pinch is re-anchored at the floor, so spreading
                            // the fingers again zooms in at once instead of first making up the
                            // distance lost below it.
                            startDistance = vDistEnd;
                            startScale = lowestScale;
                            touchStart.set(vCenterEndX, vCenterEndY);
                            touchOrigin.set(translate);
                            constrainTranslation(true);
                        } else if (panEnabled) {
                            // Keeps the source point under the starting midpoint under the current
                            // midpoint. Example: start midpoint x 500, start translate x 100, so
                            // 400 px from the origin; at twice the start scale translate.x becomes
                            // the midpoint x minus 800.
                            float vLeftStart = touchStart.x - touchOrigin.x;
                            float vTopStart = touchStart.y - touchOrigin.y;
                            translate.x = vCenterEndX - vLeftStart * (scale / startScale);
                            translate.y = vCenterEndY - vTopStart * (scale / startScale);
                            // When the page first grows to fill the view's height or width, the
                            // pinch is re-anchored at the current state.
                            if ((getSourceHeight() * previousScale < getHeight() && scale * getSourceHeight() >= getHeight())
                                    || (getSourceWidth() * previousScale < getWidth() && scale * getSourceWidth() >= getWidth())) {
                                touchStart.set(vCenterEndX, vCenterEndY);
                                touchOrigin.set(translate);
                                startScale = scale;
                                startDistance = vDistEnd;
                            }
                            // A snapped scale is applied through a pivot animation at the finger
                            // midpoint instead of a jump; unsnapped changes are bounded at once.
                            if (snapped && scale != previousScale) {
                                stopAnimation();
                                ZoomAnimator anim = animateScaleAround(scale, viewToSourceX(vCenterEndX), viewToSourceY(vCenterEndY), new PointF(vCenterEndX, vCenterEndY));
                                if (anim != null) {
                                    anim.start();
                                }
                            } else {
                                constrainTranslation(true);
                            }
                        } else if (pivotMode) {
                            // With panning off, the fingers' midpoint is ignored and zoom stays
                            // around the setScaleAndCenter point or, failing that, the page centre.
                            translate.x = (getWidth() / 2.0f) - (scale * pivotX);
                            translate.y = (getHeight() / 2.0f) - (scale * pivotY);
                            constrainTranslation(true);
                        } else {
                            // Pan disabled and no pivot point: the page centre stays at the view
                            // centre.
                            translate.x = (getWidth() / 2.0f) - (scale * (getSourceWidth() / 2.0f));
                            translate.y = (getHeight() / 2.0f) - (scale * (getSourceHeight() / 2.0f));
                            constrainTranslation(true);
                        }
                    } else if (singleTouchDrag) {
                        // Quick-scroll drag after a double tap: moves within touchSlop on both
                        // axes are ignored until scrolling has begun.
                        float dx = Math.abs(event.getX() - touchStart.x);
                        float dy = Math.abs(event.getY() - touchStart.y);
                        if (!(dx > touchSlop) && !(dy > touchSlop) && !isPanning) {
                            return false;
                        }
                        isPanning = true;
                        // Finger travel is multiplied by the larger ratio of scaled page to view
                        // and applied opposite to the finger. Example: page 6000 px tall at the
                        // current scale in a 2000 px view gives 3, so a 10 px drag down moves
                        // translate 30 px up.
                        float multiplier = Math.max(getSHeight() * scale / getHeight(), getSWidth() * scale / getWidth());
                        translate.x = touchOrigin.x - (event.getX() - touchStart.x) * multiplier;
                        translate.y = touchOrigin.y - (event.getY() - touchStart.y) * multiplier;
                        float lastX = translate.x;
                        float lastY = translate.y;
                        constrainTranslation(true);
                        // After a clamp the anchor moves to the clamped point, so reversing
                        // direction responds without first undoing the overshoot.
                        if (lastY != translate.y) {
                            touchOrigin.y = translate.y;
                            touchStart.y = event.getY();
                        }
                        if (lastX != translate.x) {
                            touchOrigin.x = translate.x;
                            touchStart.x = event.getX();
                        }
                        // Marks that the double tap turned into a drag, so lifting does not zoom.
                        doubleTapDrag = true;
                    } else {
                        // Moves while a pinch is still flagged are ignored here.
                        if (multiTouch) {
                            return false;
                        }
                        // Distance between the current translate and where the finger would put
                        // it; at the first move translate equals touchOrigin, so this is the
                        // finger's travel.
                        float dx = Math.abs(translate.x - (touchOrigin.x + (event.getX() - touchStart.x)));
                        float dy = Math.abs(translate.y - (touchOrigin.y + (event.getY() - touchStart.y)));
                        // Below touchSlop on both axes nothing happens until panning or an
                        // over-drag has begun.
                        if (!(dx > touchSlop) && !(dy > touchSlop) && !isPanning && !overDragging) {
                            return false;
                        }
                        // During an over-drag each move passes the raw delta since the previous
                        // step; the page itself does not move.
                        if (overDragging) {
                            isPanning = false;
                            if (overDragHorizontal) {
                                // A refusal ends the over-drag and re-anchors that axis, so the
                                // pan continues from here without a jump.
                                if (!overDragListener.dragHorizontal(event.getRawX() - overDragStartRaw, true)) {
                                    overDragging = false;
                                    overDragListener.releaseHorizontal();
                                    touchOrigin.x = translate.x;
                                    touchStart.x = event.getX();
                                }
                                // The other axis is re-anchored on every step, so movement across
                                // the over-drag axis is discarded rather than saved up for later.
                                overDragStartRaw = event.getRawX();
                                touchOrigin.y = translate.y;
                                touchStart.y = event.getY();
                            } else {
                                if (!overDragListener.dragVertical(event.getRawY() - overDragStartRaw, true)) {
                                    overDragging = false;
                                    overDragListener.releaseVertical();
                                    touchOrigin.y = translate.y;
                                    touchStart.y = event.getY();
                                }
                                overDragStartRaw = event.getRawY();
                                touchOrigin.x = translate.x;
                                touchStart.x = event.getX();
                            }
                        }
                        if (!overDragging) {
                            // Source coordinates at the view centre before the move, to tell
                            // whether bounding let the page move at all.
                            float oldCenterY = viewToSourceY(getHeight() / 2);
                            float oldCenterX = viewToSourceX(getWidth() / 2);
                            // Plain pan: translate follows the finger one to one from the anchor.
                            translate.x = touchOrigin.x + (event.getX() - touchStart.x);
                            translate.y = touchOrigin.y + (event.getY() - touchStart.y);
                            float lastX = translate.x;
                            float lastY = translate.y;
                            constrainTranslation(true);
                            boolean centerChanged = oldCenterY != viewToSourceY(getHeight() / 2);
                            if (!centerChanged) {
                                centerChanged = oldCenterX != viewToSourceX(getWidth() / 2);
                            }
                            // clampedX and clampedY mean bounds cut the move on that axis; edgeX
                            // and edgeY mean the cut is on the drag's dominant axis; freeX and
                            // freeY mean an axis moved unclamped past touchSlop.
                            boolean clampedX = lastX != translate.x;
                            boolean clampedY = lastY != translate.y;
                            boolean edgeX = clampedX && dx > dy;
                            boolean edgeY = clampedY && dx < dy;
                            boolean freeY = lastY == translate.y && dy > touchSlop;
                            boolean freeX = lastX == translate.x && dx > touchSlop;
                            // The pan stands while it is not blocked on its dominant axis and
                            // either some axis moved freely or the centre changed.
                            if (!edgeX && !edgeY && (!clampedX || !clampedY || freeY || freeX || centerChanged)) {
                                isPanning = true;
                                if (lastY != translate.y) {
                                    touchOrigin.y = translate.y;
                                    touchStart.y = event.getY();
                                }
                                if (lastX != translate.x) {
                                    touchOrigin.x = translate.x;
                                    touchStart.x = event.getX();
                                }
                            } else if (dx > dy && (scale > getWidthScale() || dx > touchSlop || scale == getMinimumScale())) {
                                // the page edge is reached horizontally: hand the drag over
                                if (overDragListener != null && overDragListener.canDragDown()) {
                                    // Hand-off: the hold check is cancelled and the first call
                                    // reports how far bounding cut the move, with continueDrag
                                    // false.
                                    handler.removeMessages(1);
                                    overDragging = true;
                                    overDragHorizontal = true;
                                    overDragStartRaw = event.getRawX();
                                    overDragListener.dragHorizontal(lastX - translate.x, false);
                                } else if (overDragListener == null) {
                                    // With no listener, the view drops the gesture and lets the
                                    // parent intercept the remaining events.
                                    activePointers = 0;
                                    requestParentDisallow(false);
                                }
                            } else if (dy > dx && (scale > getHeightScale() || dy > touchSlop || scale == getMinimumScale())) {
                                // the page edge is reached vertically: hand the drag over
                                if (overDragListener != null && overDragListener.canDragUp()) {
                                    handler.removeMessages(1);
                                    overDragging = true;
                                    overDragHorizontal = false;
                                    overDragStartRaw = event.getRawY();
                                    overDragListener.dragVertical(lastY - translate.y, false);
                                } else if (overDragListener == null) {
                                    activePointers = 0;
                                    requestParentDisallow(false);
                                }
                            } else {
                                // A clamp off the dominant axis, or one too small to hand off,
                                // only re-anchors the clamped axes.
                                if (lastY != translate.y) {
                                    touchOrigin.y = translate.y;
                                    touchStart.y = event.getY();
                                }
                                if (lastX != translate.x) {
                                    touchOrigin.x = translate.x;
                                    touchStart.x = event.getX();
                                }
                            }
                        }
                        // With panning disabled, translate returns to the anchor and the parent
                        // may take the gesture.
                        if (!panEnabled) {
                            translate.x = touchOrigin.x;
                            translate.y = touchOrigin.y;
                            requestParentDisallow(false);
                        }
                    }
                    // Any handled move cancels the pending hold check and redraws.
                    handler.removeMessages(1);
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
                // Every lift, of one finger or the last, cancels the hold check.
                handler.removeMessages(1);
                // A quick-scroll double tap that never dragged zooms at the tapped source point,
                // with the tap as focus.
                if (singleTouchDrag) {
                    singleTouchDrag = false;
                    if (!doubleTapDrag) {
                        doubleTapZoom(doubleTapPoint.x, doubleTapPoint.y, touchStart);
                    }
                }
                // An over-drag always ends at a lift, even when other fingers remain.
                if (overDragging && (overDragListener != null)) {
                    if (overDragHorizontal) {
                        overDragListener.releaseHorizontal();
                    } else {
                        overDragListener.releaseVertical();
                    }
                    overDragging = false;
                }
                // A snapped pinch reports its screen count and axis once, at lift.
                if (snapped) {
                    if (tapListener != null) {
                        tapListener.onPageSwipe(snapRound, snappedHorizontal);
                    }
                    snapped = false;
                }
                // The pinch's final scale becomes the double-tap target directly, bypassing the
                // minimum check in setDoubleTapZoomScaleMax.
                if (scaleChanged) {
                    doubleTapZoomScaleMax = scale;
                    if (tapListener != null) {
                        tapListener.onScaleEnd(scale);
                    }
                    scaleChanged = false;
                }
                // After a pinch or pan, lifting one of two fingers turns the gesture into a pan
                // anchored on the remaining finger.
                if (activePointers > 0 && (multiTouch || isPanning)) {
                    if (multiTouch && (touchesCount == 2)) {
                        isPanning = true;
                        touchOrigin.set(translate.x, translate.y);
                        // The action index is the lifting pointer; the other one becomes the pan
                        // anchor.
                        if (event.getActionIndex() == 1) {
                            touchStart.set(event.getX(0), event.getY(0));
                        } else {
                            touchStart.set(event.getX(1), event.getY(1));
                        }
                        // Resetting scrollDirection makes the next updateTileRange count its
                        // direction as changed and report again.
                        if (scrollDirection >= 0) {
                            scrollDirection = -1;
                            invalidate();
                        }
                    }
                    // getPointerCount still includes the lifting pointer, so each count here is
                    // one more than the fingers that remain.
                    if (touchesCount < 3) {
                        multiTouch = false;
                    }
                    if (touchesCount < 2) {
                        isPanning = false;
                        activePointers = 0;
                    }
                    return true;
                }
                // Final lift of a gesture that never panned or pinched.
                if (touchesCount == 1) {
                    multiTouch = false;
                    isPanning = false;
                    activePointers = 0;
                }
                return true;
            default:
                return false;
        }

    }

    /**
     * Alpha is ignored and the weights sum to 1. Example: grey 0xFF808080 gives 128 and counts as
     * light; grey 0xFF646464 gives 100 and counts as dark.
     */
    private static boolean isDarkColor(int color) {
        int r = (0x00FF0000 & color) >> 16;
        int g = (0x0000FF00 & color) >> 8;
        int b = (0x000000FF & color);
        // Rec. 709 luma of the RGB channels
        double brightness = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        return brightness < 120;
    }

    /**
     * Static entry to the private handleMessage; the result is always true.
     */
    public static boolean dispatchMessage(ZoomPageView view, Message msg) {
        return view.handleMessage(msg);
    }

    /**
     * Installs a timeline and rereads its extents. When the new extents differ from a known size,
     * resetState(false) first drops scale and translate so the new page is fitted afresh; the same
     * size keeps the current zoom and position.
     */
    private void applyPageSource(FrameTimeline page) {
        synchronized (this) {
            if ((sourceWidth > 0) && (sourceHeight > 0) && ((sourceWidth != page.getSecondaryExtent()) || (sourceHeight != page.getPrimaryExtent()))) {
                resetState(false);
            }
            // The outgoing timeline releases its frames before it is replaced.
            if (pageSource != null && pageSource != page) {
                pageSource.clearFrames();
            }
            pageSource = page;
            // -1 in these caches makes the next draw report the page and the tile range even if
            // they match earlier values.
            currentPageIndex = -1;
            scrollDirection = -1;
            lastRowStart = -1;
            lastTileRow = -1;
            lastRowEnd = -1;
            lastColumn = -1;
            sourceWidth = (int) page.getSecondaryExtent();
            sourceHeight = (int) page.getPrimaryExtent();
            // Both readiness checks run; either may apply a pending scale and fire its hook.
            boolean sizeReady = checkReadyState();
            boolean ok = checkReadyAndNotify();
            if (sizeReady || ok) {
                invalidate();
                requestLayout();
            }
        }
    }

    /**
     * Ready needs a laid-out view, positive source extents and a timeline. On the first transition
     * the pending scale is applied before ready is set, so constrainBounds treats panLimit 2 and 3
     * as off for that call; then onImageReady and the listener run once.
     */
    private boolean checkReadyState() {
        boolean ready = (getWidth() > 0) && (getHeight() > 0) && (sourceWidth > 0) && (sourceHeight > 0) && (pageSource != null);
        if (!this.ready && ready) {
            applyPendingScale();
            this.ready = true;
            this.onImageReady();
            if (imageEventListener != null) {
                imageEventListener.onReady();
            }
        }
        return ready;
    }

    private int getSourceHeight() {
        return sourceHeight;
    }

    /**
     * Example: duration 500, b 0: at 125 ms t is 0.5 and the result is 0.125c; at 375 ms t becomes
     * 0.5 after the decrement and the result is 0.875c; at 500 ms it is c.
     */
    private static float easeInOutQuad(long time, float b, float c, long duration) {
        float t = time / (duration / 2f);
        if (t < 1) {
            return c / 2 * t * t + b;
        }
        t--;
        return -c / 2 * (t * (t - 2) - 1) + b;
    }

    /**
     * Zooms in to the double-tap target or out to the floor, centred on a source point. The tap's
     * view position vFocus is the pivot for style 1.
     */
    private void doubleTapZoom(float sx, float sy, PointF vFocus) {
        // With panning off, the zoom centres on the setScaleAndCenter point or the page centre instead
        // of the tap.
        if (!panEnabled) {
            if (pivotMode) {
                sx = pivotX;
                sy = pivotY;
            } else {
                sx = getSourceWidth() / 2;
                sy = getSourceHeight() / 2;
            }
        }
        // The listener's target replaces the maximum only when above the minimum; the maximum is
        // then kept at no less than twice the minimum, and such a raise is reported through
        // onScaleEnd.
        if (tapListener != null) {
            setDoubleTapZoomScaleMax(tapListener.getDoubleTapScale());
            if (doubleTapZoomScaleMax < doubleTapZoomScaleMin * 2) {
                doubleTapZoomScaleMax = doubleTapZoomScaleMin * 2;
                tapListener.onScaleEnd(doubleTapZoomScaleMax);
            }
        }
        // Example: target 2, floor 0.5: at scale 0.6 the gap up (1.4) beats the gap down (0.1), so
        // it zooms in; at 1.5 it zooms out to 0.5. The 1e-06 lets a scale a rounding error below
        // the floor still zoom in.
        float targetScale = Math.min(maxScale, doubleTapZoomScaleMax);
        float lowestScale = Math.max(getMinimumScale(), doubleTapZoomScaleMin);
        // zoom in when the current scale is nearer to the minimum, otherwise zoom out
        boolean zoomIn = (targetScale - scale > scale - lowestScale) && (scale + 1e-06f >= lowestScale);
        if (!zoomIn) {
            targetScale = lowestScale;
        }
        // Style 3 jumps through setScaleAndCenter. Zooming in with style 1 and panning on animates
        // around the tap as pivot. Style 2, any zoom-out, or disabled panning animates to centre
        // on the point. Other styles zooming in do nothing beyond the redraw.
        if (doubleTapZoomStyle == 3) {
            setScaleAndCenter(targetScale, sx, sy);
        } else if (doubleTapZoomStyle != 2 && zoomIn && panEnabled) {
            if (doubleTapZoomStyle == 1) {
                ZoomAnimator anim = animateScaleAround(targetScale, sx, sy, vFocus);
                if (anim != null) {
                    // Double-tap animations cannot be interrupted by touches.
                    anim.setInterruptible(false).setDuration(doubleTapZoomDuration).start();
                }
            }
        } else {
            ZoomAnimator anim = animateScaleTo(targetScale, sx, sy);
            if (anim != null) {
                anim.setInterruptible(false).setDuration(doubleTapZoomDuration).start();
            }
        }
        invalidate();
    }

    /**
     * The floor is the larger of the whole-page fit and the multi-frame floor; maxScale wins when
     * the floor exceeds it. Example: floor 0.333 and maxScale 2 leave 1.5 as is, turn 0 into 0.333
     * and turn 5 into 2.
     */
    private float clampScale(float targetScale) {
        float lowest = Math.max(getMinimumScale(), targetScale);
        float lowestForFrames = Math.max(getMultiFrameMinScale(), lowest);
        return Math.min(maxScale, lowestForFrames);
    }

    /**
     * sx and sy are source coordinates: the translate that would centre them is bounded, and the
     * source point then at the view centre is returned. Example: view 1000 wide, source 800 wide,
     * scale 2, sx 100 gives translate 300, bounded to 0, so the centre is 500 / 2 = 250.
     */
    private void viewToSourceCenter(float sx, float sy, float scale, PointF out) {
        translateForCenter(sx, sy, scale, out);
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        out.set((cx - out.x) / scale, (cy - out.y) / scale);
    }

    /**
     * Types 1 to 3 select the curve; onDraw passes elapsed already capped at the duration.
     */
    private float computeEasing(int easing, long elapsed, float from, float delta, long duration) {
        switch (easing) {
            case 1:
                return easeOutQuad(elapsed, from, delta, duration);
            case 2:
                return easeInOutQuad(elapsed, from, delta, duration);
            case 3:
                return easeOutExpo(elapsed, from, delta, duration);
            default:
                return delta;
        }
    }

    // with more than two frames the scale may go down to a sixth of one frame across the view
    private float getMultiFrameMinScale() {
        // Returns 0 unless the source has size and the timeline has more than two frames, leaving
        // the floor to getMinimumScale. Example: view 1000 wide, source 800 wide, not flipped
        // gives 1000 / 4800 ≈ 0.208, which raises the floor for an 800×20000 source whose fit
        // would be 0.1.
        if ((sourceWidth > 0) && (sourceHeight > 0)) {
            if (pageSource != null && pageSource.getFrameCount() > 2) {
                float viewSize;
                int sourceSize;
                if (pageSource.isFlipped()) {
                    viewSize = getHeight();
                    sourceSize = sourceHeight;
                } else {
                    viewSize = getWidth();
                    sourceSize = sourceWidth;
                }
                return viewSize / (sourceSize * 6);
            }
        }
        return 0f;
    }

    /**
     * Because the exponent uses four times the duration, at elapsed = duration the curve has
     * covered 1 − 2^−2.5, about 82% of c.
     */
    private static float easeOutExpo(long time, float b, float c, long duration) {
        return (float) (c * (-Math.pow(2.0, time / (duration * 4.0f) * -10.0f) + 1.0) + b);
    }

    /**
     * Bounds scale and translate together and writes the bounded scale back. The first call after
     * translateSet is cleared also places the source centre at the view centre.
     */
    private void constrainTranslation(boolean center) {
        if (translate == null) {
            translate = new PointF(0f, 0f);
        }
        scale = constrainBounds(center, scale, translate);
        if (!translateSet) {
            translateForCenter(getSourceWidth() / 2, getSourceHeight() / 2, scale, translate);
            translateSet = true;
        }
    }

    private int getSourceWidth() {
        return sourceWidth;
    }

    /**
     * Translate that puts source point (sx, sy) at the view centre using integer halves of the
     * view size, then bounded with centring on.
     */
    private void translateForCenter(float sx, float sy, float scale, PointF out) {
        out.set(getWidth() / 2 - sx * scale, getHeight() / 2 - sy * scale);
        constrainBounds(true, scale, out);
    }

    /**
     * Notes that a page source exists; the first time it does, any pending scale is applied and
     * onImageLoaded runs. sourceLaidOut is cleared only by resetState(true).
     */
    private boolean checkReadyAndNotify() {
        boolean ready = hasPageSource();
        if (!sourceLaidOut && ready) {
            applyPendingScale();
            sourceLaidOut = true;
            onImageLoaded();
        }
        return ready;
    }

    /**
     * Clamps t in place for the given scale and returns that scale bounded by clampScale; t is
     * clamped against the bounded scale even when a caller ignores the return. The lower limit is
     * applied first, so when the limits cross the upper one wins.
     */
    private float constrainBounds(boolean anchorCenter, float scale, PointF t) {
        if (panLimit == 2 && isReady()) {
            anchorCenter = false;
        }
        scale = clampScale(scale);
        float scaleWidth = getSourceWidth() * scale;
        float scaleHeight = getSourceHeight() * scale;
        // panLimit 3: the page's far edge may come in to the view centre and its near edge out to
        // the view centre.
        if (panLimit == 3 && isReady()) {
            t.x = Math.max(t.x, (getWidth() / 2.0f) - scaleWidth);
            t.y = Math.max(t.y, (getHeight() / 2.0f) - scaleHeight);
        } else if (anchorCenter) {
            t.x = Math.max(t.x, getWidth() - scaleWidth);
            t.y = Math.max(t.y, getHeight() - scaleHeight);
        } else {
            // Free mode: the page may slide until it just leaves the view on either side.
            t.x = Math.max(t.x, -scaleWidth);
            t.y = Math.max(t.y, -scaleHeight);
        }
        float xPaddingRatio;
        float yPaddingRatio;
        if (panLimit == 3 && isReady()) {
            xPaddingRatio = Math.max(0, getWidth() / 2);
            yPaddingRatio = Math.max(0, getHeight() / 2);
        } else if (anchorCenter) {
            xPaddingRatio = Math.max(0f, (getWidth() - scaleWidth) * 0.5f);
            yPaddingRatio = Math.max(0f, (getHeight() - scaleHeight) * 0.5f);
        } else {
            xPaddingRatio = Math.max(0, getWidth());
            yPaddingRatio = Math.max(0, getHeight());
        }
        t.x = Math.min(t.x, xPaddingRatio);
        t.y = Math.min(t.y, yPaddingRatio);
        return scale;
    }

    /**
     * Widens the visible frame range by one view span, or two when the view's longer side lies
     * across the stacking axis, and reports it to pageChangeListener; callers ensure pageSource
     * and pageChangeListener are non-null. An unchanged range is reported again only for direction
     * 2 or when the direction changed.
     */
    private void updateTileRange(int rowStart, int rowEnd, float scrollFraction, float windowFraction, float windowSize, float scale, int direction) {
        int w = getWidth();
        int h = getHeight();
        boolean notify = true;
        int scrollDirInt = ((w > h) == pageSource.isFlipped()) ? 1 : 2;
        float windowExtent = scrollDirInt * windowSize;
        // The outer indices are looked up from the visible ones, using points windowExtent before
        // the window start and after the window end.
        int startIndex = pageSource.findIndexBefore(rowStart, scrollFraction - windowExtent);
        int endIndex = pageSource.findFirstAtOrAfter(rowEnd, windowExtent + windowFraction);
        boolean directionChanged = direction == 2 || scrollDirection != direction;
        // For direction 2 a changed rowStart alone does not refresh the cache, but the call still
        // reports because direction 2 always counts as changed.
        if (((direction <= 1) && (rowStart != lastRowStart)) || (rowEnd != lastTileRow) || (startIndex != lastRowEnd) || (endIndex != lastColumn)) {
            lastRowStart = rowStart;
            lastTileRow = rowEnd;
            lastRowEnd = startIndex;
            lastColumn = endIndex;
        } else {
            notify = directionChanged;
        }
        scrollDirection = direction;
        if (notify) {
            pageChangeListener.onTileLoaded(pageSource, rowStart, rowEnd, startIndex, endIndex, scale, direction);
        }
    }

    /**
     * Counts the steps a distance needs. Rounding to three decimals first keeps float noise from
     * adding a step: 2.0004 gives 2, while 2.3 gives 3. Example: 1500 to go in steps of 0.9 × 1000
     * gives 1.667, so 2 steps of 750.
     */
    private static int roundUpStep(float value) {
        return (int) Math.ceil(Math.round(value * 1000.0f) / 1000.0f);
    }

    /**
     * Example: at half the duration (t 0.5) it gives 0.75 of c; at the full duration it reaches b
     * + c.
     */
    private static float easeOutQuad(long time, float b, float c, long duration) {
        float t = (float) time / duration;
        return -c * t * (t - 2) + b;
    }

    /**
     * No parent, as before attachment, means nothing to tell.
     */
    private void requestParentDisallow(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Parameters run x0, x1, y0, y1, not point by point.
     */
    private float distance(float x0, float x1, float y0, float y1) {
        float x = x0 - x1;
        float y = y0 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Builds a new detector whose callbacks handle double tap, fling and confirmed single tap;
     * replacing the detector drops any partly seen gesture.
     */
    private void initGestureDetector(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Needs zoom on, readiness and a set translate; otherwise the tap falls through to
                // the default.
                if (zoomEnabled && ready && translateSet) {
                    // A fresh detector replaces this one at once, dropping its current tap state.
                    initGestureDetector(context);
                    // Quick scroll defers the zoom: the tapped source point is stored, and
                    // returning false lets the same event continue into handleTouch, which either
                    // drags or, at a lift without movement, zooms.
                    if (quickScrollEnabled) {
                        touchStart.set(event.getX(), event.getY());
                        touchOrigin.set(translate.x, translate.y);
                        singleTouchDrag = true;
                        if (doubleTapPoint == null) {
                            doubleTapPoint = new PointF();
                        }
                        viewToSourcePointFromPoint(touchStart, doubleTapPoint);
                        doubleTapDrag = false;
                        return false;
                    } else {
                        touchStart.set(event.getX(), event.getY());
                        // Without quick scroll the zoom happens now, centred on the tapped source
                        // point.
                        doubleTapZoom(viewToSourceX(event.getX()), viewToSourceY(event.getY()), touchStart);
                    }
                    return true;
                }
                return super.onDoubleTapEvent(event);
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
                // A fling needs panning on, a set translate, both events, more than 50 px of
                // travel on an axis and more than 500 px/s on an axis, with no pinch in the
                // gesture.
                if (panEnabled && ready && translateSet && e1 != null && e2 != null) {
                    if ((Math.abs(e1.getX() - e2.getX()) > 50) || (Math.abs(e1.getY() - e2.getY()) > 50)) {
                        if (((Math.abs(velocityX) > 500) || (Math.abs(velocityY) > 500)) && !multiTouch) {
                            // On a windows board with event flag bit 0x8 set, flings go to the tap
                            // listener as one-axis distances instead of moving the view.
                            if (windowsBoard && ((e1.getFlags() & 0x8) != 0)) {
                                if (tapListener != null) {
                                    long now = e2.getEventTime();
                                    // The gap runs from the second event of the previous call to
                                    // the first event of this fling.
                                    long delta = e1.getEventTime() - lastEventTime;
                                    lastEventTime = now;
                                    if (Math.abs(e2.getY() - e1.getY()) > Math.abs(e2.getX() - e1.getX())) {
                                        tapListener.onFling2(delta, e2.getY() - e1.getY(), e1.getX(), e1.getY());
                                    } else {
                                        tapListener.onFling2(delta, e2.getX() - e1.getX(), e1.getX(), e1.getY());
                                    }
                                }
                            } else {
                                // Glide distance is velocity times half the autoscroll duration in
                                // seconds. Example: 1000 ms and a vertical velocity of −3000 px/s
                                // move translate 1500 px up; the animation aims at the matching
                                // source centre without pre-bounding it, onDraw bounds each frame,
                                // and it eases out over the full duration.
                                int fadeTime = AppSettings.getAutoscrollDuration(getContext());
                                float v = fadeTime / 2000F;
                                float vTranslateX = translate.x + (velocityX * v);
                                float vTranslateY = translate.y + (v * velocityY);
                                float sCenterXTarget = (getWidth() / 2f - vTranslateX) / scale;
                                float sCenterYTarget = (getHeight() / 2f - vTranslateY) / scale;
                                ZoomAnimator anim = newAnimation(sCenterXTarget, sCenterYTarget, false);
                                if (anim != null) {
                                    anim.setEasingStyle(1).setDuration(fadeTime).start();
                                }
                            }
                            // Returns false after starting, so onTouchEvent still passes the event
                            // to handleTouch.
                            return false;
                        }
                    }
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (tapListener != null) {
                    tapListener.onSingleTap(true, event.getX(), event.getY());
                }
                // Also runs View's standard click handling.
                performClick();
                return true;
            }
        });
    }

    /**
     * clear false drops only zoom, translate and gesture state, as when a new page has other
     * extents; clear true also ends an over-drag, releases the frames, forgets the source and
     * clears ready and sourceLaidOut.
     */
    private void resetState(boolean clear) {
        scale = 0F;
        startScale = 0F;
        translateSet = false;
        pendingScale = 0F;
        needsRestore = false;
        pivotMode = false;
        multiTouch = false;
        isPanning = false;
        singleTouchDrag = false;
        activePointers = 0;
        startDistance = 0;
        doubleTapDrag = false;
        if (animator != null) {
            animator.running = false;
        }
        if (clear) {
            if ((overDragging) && (overDragListener != null)) {
                if (overDragHorizontal) {
                    overDragListener.releaseHorizontal();
                } else {
                    overDragListener.releaseVertical();
                }
                overDragging = false;
            }
            if (pageSource != null) {
                pageSource.clearFrames();
            }
            sourceWidth = 0;
            sourceHeight = 0;
            ready = false;
            sourceLaidOut = false;
            pageSource = null;
            lastRowStart = -1;
            lastTileRow = -1;
            lastRowEnd = -1;
            lastColumn = -1;
            scrollDirection = -1;
            currentPageIndex = -1;
        }
        // A new detector forgets any half-seen tap.
        initGestureDetector(getContext());
    }

    /**
     * Animations need a ready view; false makes every animate method return null, so callers skip
     * start().
     */
    private boolean ensureAnimator() {
        if (!isReady()) {
            return false;
        }
        if (animator == null) {
            animator = new ZoomAnimator();
        }
        return true;
    }

    private boolean hasPageSource() {
        return pageSource != null;
    }

    /**
     * Returns out filled, or null before translate is set, leaving out untouched.
     */
    public final PointF viewToSourcePoint(float vx, float vy, PointF out) {
        if (translateSet) {
            out.set(viewToSourceX(vx), viewToSourceY(vy));
            return out;
        } else return null;
    }

    /**
     * True once a page source has been seen, even if the view is not yet ready.
     */
    public final boolean isInitialized() {
        return sourceLaidOut;
    }

    public final PointF viewToSourcePointFromPoint(PointF vxy, PointF sTarget) {
        return viewToSourcePoint(vxy.x, vxy.y, sTarget);
    }

    /**
     * Steps forward or back within the current frame, in equal steps no larger than screenFraction
     * of the view, and falls back to scrollHorizontal when no step applies. Each branch tries two
     * moves in a fixed order and starts the first that applies; alignToTile swaps that order and
     * sets the other axis differently. Returns true when an animation started.
     */
    public boolean scrollEdge(boolean forward, boolean alignToTile, float screenFraction, int durationMs) {
        if (pageSource != null && translateSet) {
            if (!pageSource.isFlipped()) {
                // Vertical stacking: the visible window along y in source units; topIdx and
                // bottomIdx are the frames at its top and bottom edges.
                float viewSpan = getHeight() / scale;
                float topSource = -translate.y / scale;
                float bottomSource = topSource + viewSpan;
                int topIdx = pageSource.findUpperIndex(topSource);
                int bottomIdx = pageSource.findLowerIndex(bottomSource);
                if (forward) {
                    // Forward picks the frame to work on: the lowest visible frame at the page
                    // end, otherwise the next frame when more of it shows than remains of the top
                    // one.
                    if (bottomSource >= pageSource.getPrimaryExtent() - 1f) {
                        topIdx = bottomIdx;
                    } else if (bottomIdx > topIdx && topSource > 0f) {
                        float topRemaining = pageSource.getCumulativeEnd(topIdx + 1) - topSource;
                        float bottomVisible = Math.min(pageSource.getCumulativeEnd(topIdx + 2), bottomSource) - pageSource.getCumulativeEnd(topIdx + 1);
                        if (bottomVisible > topRemaining) {
                            topIdx++;
                        }
                    }
                    if (alignToTile) {
                        // Aligned, first move: when the frame starts above the view and is taller
                        // than it, step up toward its start, keeping x.
                        float tileTop = pageSource.getCumulativeEnd(topIdx);
                        if (tileTop < topSource) {
                            float topDelta = topSource - tileTop;
                            if (topDelta > 2f && pageSource.getFrameExtent(topIdx) > viewSpan) {
                                // Example: 1500 units still above, view 1000 units tall,
                                // screenFraction 0.9 gives 2 steps, so this move is 750.
                                float scrollAmount = topDelta / roundUpStep(topDelta / (viewSpan * screenFraction));
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f), viewToSourceY(getHeight() / 2f) - scrollAmount);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                        // Second move: if more than 2 units of the page lie to the right, step
                        // right and set y. A frame no taller than the view is centred together
                        // with the following frames that fit and are wholly visible; a taller one
                        // is moved down by its overflow beyond the view height.
                        float width = pageSource.getSecondaryExtent();
                        float widthSpan = getWidth() / scale;
                        float rightEdge = -translate.x / scale + widthSpan;
                        if (width > rightEdge) {
                            float rightDelta = width - rightEdge;
                            if (rightDelta > 2f) {
                                float stepX = rightDelta / roundUpStep(rightDelta / (widthSpan * screenFraction));
                                float accumulatedHeight = pageSource.getFrameExtent(topIdx);
                                float alignOffset;
                                if (!(accumulatedHeight > viewSpan)) {
                                    int idx = topIdx + 1;
                                    while (idx <= bottomIdx) {
                                        float nextHeight = pageSource.getFrameExtent(idx) + accumulatedHeight;
                                        if (!(nextHeight <= viewSpan)) {
                                            break;
                                        }
                                        idx++;
                                        if (!(pageSource.getCumulativeEnd(idx) <= bottomSource + 1f)) {
                                            break;
                                        }
                                        accumulatedHeight = nextHeight;
                                    }
                                    alignOffset = pageSource.getCumulativeEnd(topIdx) - topSource - (viewSpan - accumulatedHeight) / 2f;
                                } else {
                                    alignOffset = accumulatedHeight - viewSpan;
                                }
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f) + stepX, viewToSourceY(getHeight() / 2f) + alignOffset);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                    } else {
                        // Without alignment, the rightward step comes first; a frame taller than
                        // the view keeps its y.
                        float pageWidth = pageSource.getSecondaryExtent();
                        float widthSpan2 = getWidth() / scale;
                        float rightEdge2 = -translate.x / scale + widthSpan2;
                        if (pageWidth > rightEdge2) {
                            float rightDelta2 = pageWidth - rightEdge2;
                            if (rightDelta2 > 2f) {
                                float stepX2 = rightDelta2 / roundUpStep(rightDelta2 / (widthSpan2 * screenFraction));
                                float stackHeight = pageSource.getFrameExtent(topIdx);
                                float alignOffset2;
                                if (!(stackHeight > viewSpan)) {
                                    int idx = topIdx + 1;
                                    while (idx <= bottomIdx) {
                                        float nextHeight = pageSource.getFrameExtent(idx) + stackHeight;
                                        if (!(nextHeight <= viewSpan)) {
                                            break;
                                        }
                                        idx++;
                                        if (!(pageSource.getCumulativeEnd(idx) <= bottomSource + 1f)) {
                                            break;
                                        }
                                        stackHeight = nextHeight;
                                    }
                                    alignOffset2 = pageSource.getCumulativeEnd(topIdx) - topSource - (viewSpan - stackHeight) / 2f;
                                } else {
                                    alignOffset2 = 0f;
                                }
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f) + stepX2, viewToSourceY(getHeight() / 2f) + alignOffset2);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                        // Then step up toward the frame's start, with x 0 so bounding puts the
                        // view at the page's left edge.
                        float tileTop2 = pageSource.getCumulativeEnd(topIdx);
                        if (tileTop2 < topSource) {
                            float topDelta2 = topSource - tileTop2;
                            if (topDelta2 > 2f && pageSource.getFrameExtent(topIdx) > viewSpan) {
                                float topScale = topDelta2 / roundUpStep(topDelta2 / (viewSpan * screenFraction));
                                ZoomAnimator anim = animateCenter(0f, viewToSourceY(getHeight() / 2f) - topScale);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    // Backward picks the frame to work on: the top one at the page start,
                    // otherwise the lower visible frame unless the frame above shows more.
                    if (topSource <= 0f) {
                        bottomIdx = topIdx;
                    } else if (bottomIdx > topIdx && bottomSource < pageSource.getPrimaryExtent() - 1f) {
                        float topRemaining2 = bottomSource - pageSource.getCumulativeEnd(bottomIdx);
                        float bottomTotal = pageSource.getCumulativeEnd(bottomIdx) - Math.max(pageSource.getCumulativeEnd(bottomIdx - 1), topSource);
                        if (bottomTotal > topRemaining2) {
                            bottomIdx--;
                        }
                    }
                    if (alignToTile) {
                        // Aligned, first move: step up toward the frame's start while it is taller
                        // than the view, keeping the current centre x.
                        float visibleExtent = pageSource.getCumulativeEnd(bottomIdx);
                        if (visibleExtent < topSource) {
                            float remaining = topSource - visibleExtent;
                            if (remaining > 2f && pageSource.getFrameExtent(bottomIdx) > viewSpan) {
                                float topScale2 = remaining / roundUpStep(remaining / (viewSpan * screenFraction));
                                ZoomAnimator anim = animateCenter(getCenterX(), viewToSourceY(getHeight() / 2f) - topScale2);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                        // Second move: if the view is more than 2 units from the page's left edge,
                        // step left; a short frame is centred with the earlier frames that fit and
                        // are wholly visible, and a tall one moves down by its overflow.
                        float widthSpan3 = getWidth() / scale;
                        float leftEdge3 = -translate.x / scale;
                        if (leftEdge3 > 0f && leftEdge3 > 2f) {
                            float stepX3 = leftEdge3 / roundUpStep(leftEdge3 / (widthSpan3 * screenFraction));
                            float accumulatedHeight = pageSource.getFrameExtent(bottomIdx);
                            float alignOffset3;
                            if (!(accumulatedHeight > viewSpan)) {
                                int idx = bottomIdx - 1;
                                while (idx >= topIdx) {
                                    float nextHeight = pageSource.getFrameExtent(idx) + accumulatedHeight;
                                    if (!(nextHeight <= viewSpan) || !(pageSource.getCumulativeEnd(idx + 1) >= topSource + 1f)) {
                                        break;
                                    }
                                    idx--;
                                    accumulatedHeight = nextHeight;
                                }
                                alignOffset3 = bottomSource - pageSource.getCumulativeEnd(bottomIdx + 1) - (viewSpan - accumulatedHeight) / 2f;
                            } else {
                                alignOffset3 = viewSpan - accumulatedHeight;
                            }
                            ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f) - stepX3, viewToSourceY(getHeight() / 2f) - alignOffset3);
                            if (anim != null) {
                                anim.setDuration(durationMs).start();
                                return true;
                            }
                        }
                    } else {
                        // Without alignment, step left first; a frame taller than the view keeps
                        // its y.
                        float widthSpan4 = getWidth() / scale;
                        float leftEdge4 = -translate.x / scale;
                        if (leftEdge4 > 0f && leftEdge4 > 2f) {
                            float stepX4 = leftEdge4 / roundUpStep(leftEdge4 / (widthSpan4 * screenFraction));
                            float accumulatedHeight = pageSource.getFrameExtent(bottomIdx);
                            float alignOffset4;
                            if (!(accumulatedHeight > viewSpan)) {
                                int idx = bottomIdx - 1;
                                while (idx >= topIdx) {
                                    float nextHeight = pageSource.getFrameExtent(idx) + accumulatedHeight;
                                    if (!(nextHeight <= viewSpan) || !(pageSource.getCumulativeEnd(idx + 1) >= topSource + 1f)) {
                                        break;
                                    }
                                    idx--;
                                    accumulatedHeight = nextHeight;
                                }
                                alignOffset4 = bottomSource - pageSource.getCumulativeEnd(bottomIdx + 1) - (viewSpan - accumulatedHeight) / 2f;
                            } else {
                                alignOffset4 = 0f;
                            }
                            ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f) - stepX4, viewToSourceY(getHeight() / 2f) - alignOffset4);
                            if (anim != null) {
                                anim.setDuration(durationMs).start();
                                return true;
                            }
                        }
                        // Then step up toward the frame's start with x at the page width, which
                        // bounding turns into the right edge.
                        float leftTop = pageSource.getCumulativeEnd(bottomIdx);
                        if (leftTop < topSource) {
                            float topDelta3 = topSource - leftTop;
                            if (topDelta3 > 2f && pageSource.getFrameExtent(bottomIdx) > viewSpan) {
                                float scaledDelta = topDelta3 / roundUpStep(topDelta3 / (viewSpan * screenFraction));
                                ZoomAnimator anim = animateCenter(pageSource.getSecondaryExtent(), viewToSourceY(getHeight() / 2f) - scaledDelta);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Horizontal stacking: the same choices with the window taken along x; moves
                // between frames change x and moves within a frame change y.
                float viewSpan = getWidth() / scale;
                float leftSource = -translate.x / scale;
                float rightSource = leftSource + viewSpan;
                int topIdx = pageSource.findUpperIndex(leftSource);
                int bottomIdx = pageSource.findLowerIndex(rightSource);
                // Forward picks the frame as in the vertical case, comparing widths instead of
                // heights.
                if (forward) {
                    if (rightSource >= pageSource.getSecondaryExtent() - 1f) {
                        topIdx = bottomIdx;
                    } else if (bottomIdx > topIdx && leftSource > 0f) {
                        float topRemaining = pageSource.getCumulativeEnd(topIdx + 1) - leftSource;
                        float bottomVisible = Math.min(pageSource.getCumulativeEnd(topIdx + 2), rightSource) - pageSource.getCumulativeEnd(topIdx + 1);
                        if (bottomVisible > topRemaining) {
                            topIdx++;
                        }
                    }
                    if (alignToTile) {
                        // Aligned, first move: if the page top is more than 2 units above the
                        // view, step up and shift x so a narrow frame is centred together with the
                        // following frames that fit wholly on screen.
                        float topOffset = viewToSourceY(0f);
                        if (topOffset > 0f) {
                            float heightSpan = getHeight() / scale;
                            if (topOffset > 2f) {
                                float stepY = topOffset / roundUpStep(topOffset / (heightSpan * screenFraction));
                                float tileStart = pageSource.getCumulativeEnd(topIdx);
                                float stackWidth = pageSource.getFrameSecondaryExtent(topIdx);
                                float centerOffset = 0f;
                                if (!(stackWidth > viewSpan)) {
                                    int idx = topIdx + 1;
                                    while (idx <= bottomIdx) {
                                        float nextWidth = pageSource.getFrameSecondaryExtent(idx) + stackWidth;
                                        if (!(nextWidth <= viewSpan)) {
                                            break;
                                        }
                                        idx++;
                                        if (!(pageSource.getCumulativeEnd(idx) <= rightSource + 1f)) {
                                            break;
                                        }
                                        stackWidth = nextWidth;
                                    }
                                    float alignSource = tileStart - leftSource - (viewSpan - stackWidth) / 2f;
                                    // The x shift is worked out in source units and scaled to view
                                    // pixels, because it is added to the view-space centre before
                                    // conversion back.
                                    centerOffset = scale * alignSource;
                                }
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f + centerOffset), viewToSourceY(getHeight() / 2f) - stepY);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                        // Second move: if the next frame starts right of the view, step right by
                        // one unit more than the split step, plus half the spare width when the
                        // frame is narrower than the view, with y at the page height, the bottom
                        // once bounded.
                        float nextStart = pageSource.getCumulativeEnd(topIdx + 1);
                        if (nextStart > rightSource) {
                            float delta = nextStart - rightSource;
                            if (delta > 2f) {
                                float stepX = delta / roundUpStep(delta / (viewSpan * screenFraction)) + 1f;
                                float gap = viewSpan - pageSource.getFrameSecondaryExtent(topIdx);
                                float shift = gap > 0f ? stepX + gap / 2f : stepX;
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f) + shift, pageSource.getPrimaryExtent());
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                    } else {
                        // Without alignment, the step toward the next frame comes first and keeps
                        // y; then the step up, aligned as above except that a wide frame is lined
                        // up at its start.
                        int nextIdx = topIdx + 1;
                        float nextStart = pageSource.getCumulativeEnd(nextIdx);
                        if (nextStart > rightSource) {
                            float delta = nextStart - rightSource;
                            if (delta > 2f) {
                                float stepX = delta / roundUpStep(delta / (viewSpan * screenFraction)) + 1f;
                                float gap = viewSpan - pageSource.getFrameSecondaryExtent(topIdx);
                                float shift = gap > 0f ? stepX + gap / 2f : stepX;
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f) + shift, viewToSourceY(getHeight() / 2f));
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                        float topOffset = viewToSourceY(0f);
                        if (topOffset > 0f) {
                            float heightSpan = getHeight() / scale;
                            if (topOffset > 2f) {
                                float stepY = topOffset / roundUpStep(topOffset / (heightSpan * screenFraction));
                                float tileStart = pageSource.getCumulativeEnd(topIdx);
                                float stackWidth = pageSource.getFrameSecondaryExtent(topIdx);
                                float alignSource;
                                if (!(stackWidth > viewSpan)) {
                                    while (nextIdx <= bottomIdx) {
                                        float nextWidth = pageSource.getFrameSecondaryExtent(nextIdx) + stackWidth;
                                        if (!(nextWidth <= viewSpan)) {
                                            break;
                                        }
                                        nextIdx++;
                                        if (!(pageSource.getCumulativeEnd(nextIdx) <= rightSource + 1f)) {
                                            break;
                                        }
                                        stackWidth = nextWidth;
                                    }
                                    alignSource = tileStart - leftSource - (viewSpan - stackWidth) / 2f;
                                } else {
                                    alignSource = tileStart - leftSource;
                                }
                                float offset = alignSource * scale;
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f + offset), viewToSourceY(getHeight() / 2f) - stepY);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    // Backward picks the frame as in the vertical case, comparing widths.
                    if (leftSource <= 0f) {
                        bottomIdx = topIdx;
                    } else if (bottomIdx > topIdx && rightSource < pageSource.getSecondaryExtent() - 1f) {
                        float rightRemaining = rightSource - pageSource.getCumulativeEnd(bottomIdx);
                        float lastTotal = pageSource.getCumulativeEnd(bottomIdx) - Math.max(pageSource.getCumulativeEnd(bottomIdx - 1), leftSource);
                        if (lastTotal > rightRemaining) {
                            bottomIdx--;
                        }
                    }
                    if (alignToTile) {
                        // Aligned: step up with a narrow frame centred together with the earlier
                        // frames that fit; then step left toward the frame's start with y at the
                        // page height.
                        float topOffset = viewToSourceY(0f);
                        if (topOffset > 0f) {
                            float heightSpan = getHeight() / scale;
                            if (topOffset > 2f) {
                                float stepY = topOffset / roundUpStep(topOffset / (heightSpan * screenFraction));
                                float tileEnd = pageSource.getCumulativeEnd(bottomIdx + 1);
                                float stackWidth = pageSource.getFrameSecondaryExtent(bottomIdx);
                                float offset;
                                if (!(stackWidth > viewSpan)) {
                                    int idx = bottomIdx - 1;
                                    while (idx >= topIdx) {
                                        float nextWidth = pageSource.getFrameSecondaryExtent(idx) + stackWidth;
                                        if (!(nextWidth <= viewSpan) || !(pageSource.getCumulativeEnd(idx) >= leftSource - 1f)) {
                                            break;
                                        }
                                        idx--;
                                        stackWidth = nextWidth;
                                    }
                                    float alignSource = rightSource - tileEnd - (viewSpan - stackWidth) / 2f;
                                    offset = scale * alignSource;
                                } else {
                                    offset = 0f;
                                }
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f - offset), viewToSourceY(getHeight() / 2f) - stepY);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                        float tileStart = pageSource.getCumulativeEnd(bottomIdx);
                        if (tileStart < leftSource) {
                            float delta = leftSource - tileStart;
                            if (delta > 2f) {
                                float stepX = delta / roundUpStep(delta / (viewSpan * screenFraction));
                                float gap = viewSpan - pageSource.getFrameSecondaryExtent(bottomIdx);
                                float shift = gap > 0f ? stepX + gap / 2f : stepX;
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f) - shift, pageSource.getPrimaryExtent());
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                    } else {
                        // Without alignment, step left first keeping y, then up with the frames
                        // lined up to the view's right edge.
                        float tileStart = pageSource.getCumulativeEnd(bottomIdx);
                        if (tileStart < leftSource) {
                            float delta = leftSource - tileStart;
                            if (delta > 2f) {
                                float stepX = delta / roundUpStep(delta / (viewSpan * screenFraction));
                                float gap = viewSpan - pageSource.getFrameSecondaryExtent(bottomIdx);
                                float shift = gap > 0f ? stepX + gap / 2f : stepX;
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f) - shift, viewToSourceY(getHeight() / 2f));
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                        float topOffset = viewToSourceY(0f);
                        if (topOffset > 0f) {
                            float heightSpan = getHeight() / scale;
                            if (topOffset > 2f) {
                                float stepY = topOffset / roundUpStep(topOffset / (heightSpan * screenFraction));
                                float tileEnd = pageSource.getCumulativeEnd(bottomIdx + 1);
                                float stackWidth = pageSource.getFrameSecondaryExtent(bottomIdx);
                                float alignSource;
                                if (!(stackWidth > viewSpan)) {
                                    int idx = bottomIdx - 1;
                                    while (idx >= topIdx) {
                                        float nextWidth = pageSource.getFrameSecondaryExtent(idx) + stackWidth;
                                        if (!(nextWidth <= viewSpan) || !(pageSource.getCumulativeEnd(idx) >= leftSource - 1f)) {
                                            break;
                                        }
                                        idx--;
                                        stackWidth = nextWidth;
                                    }
                                    alignSource = rightSource - tileEnd - (viewSpan - stackWidth) / 2f;
                                } else {
                                    alignSource = rightSource - tileEnd;
                                }
                                float offset = alignSource * scale;
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f - offset), viewToSourceY(getHeight() / 2f) - stepY);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // No step within the frame applies, so move by whole frames.
        return scrollHorizontal(forward, durationMs);
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * Returns an unstarted animation to a bounded source centre, or null when not ready; callers
     * must call start(). If an animation was already running, the new one uses ease-out, which
     * starts at its fastest, instead of the default in-out curve.
     */
    public ZoomAnimator animateCenter(float cx, float cy) {
        if (ensureAnimator()) {
            boolean wasRunning = animator.running;
            animator.startCenterAnimation(cx, cy);
            if (wasRunning) {
                animator.setEasingStyle(1);
            }
            return animator;
        }
        return null;
    }

    /**
     * Scale at which the source height exactly fills the view; 0 without a source.
     */
    public float getHeightScale() {
        if (sourceHeight > 0) {
            return (float) getHeight() / sourceHeight;
        }
        return 0F;
    }

    /**
     * Mirror of scrollEdge: it steps down where scrollEdge steps up and left where it steps right,
     * and falls back to scrollVertical. The same rules apply: two moves per branch, order swapped
     * by alignToTile, true when an animation started.
     */
    public boolean scrollEdgeReverse(boolean forward, boolean alignToTile, float screenFraction, int durationMs) {
        if (pageSource != null && translateSet) {
            if (!pageSource.isFlipped()) {
                float viewSpan = getHeight() / scale;
                float topSource = -translate.y / scale;
                float bottomSource = topSource + viewSpan;
                int topIdx = pageSource.findUpperIndex(topSource);
                int bottomIdx = pageSource.findLowerIndex(bottomSource);
                if (forward) {
                    // Forward here picks the frame the way scrollEdge's backward branch does.
                    if (topSource <= 0f) {
                        bottomIdx = topIdx;
                    } else if (bottomIdx > topIdx && bottomSource < pageSource.getPrimaryExtent() - 1f) {
                        float bottomRemaining = bottomSource - pageSource.getCumulativeEnd(bottomIdx);
                        float bottomTotal = pageSource.getCumulativeEnd(bottomIdx) - Math.max(pageSource.getCumulativeEnd(bottomIdx - 1), topSource);
                        if (bottomTotal > bottomRemaining) {
                            bottomIdx--;
                        }
                    }
                    if (alignToTile) {
                        // Aligned, first move: when the frame ends below the view and is taller
                        // than it, step down toward its end, keeping x.
                        float nextStart = pageSource.getCumulativeEnd(bottomIdx + 1);
                        if (nextStart > bottomSource) {
                            float delta = nextStart - bottomSource;
                            if (delta > 2f && pageSource.getFrameExtent(bottomIdx) > viewSpan) {
                                float step = delta / roundUpStep(delta / (viewSpan * screenFraction));
                                ZoomAnimator anim = animateCenter(getCenterX(), viewToSourceY(getHeight() / 2f) + step);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                        // Second move: if the view is more than 2 units from the left edge, step
                        // left; a short frame is centred with the earlier frames that fit, and a
                        // tall one moves up by its overflow.
                        float widthSpan = getWidth() / scale;
                        float leftEdge = -translate.x / scale;
                        if (leftEdge > 0f && leftEdge > 2f) {
                            float stepX = leftEdge / roundUpStep(leftEdge / (widthSpan * screenFraction));
                            float stackHeight = pageSource.getFrameExtent(bottomIdx);
                            float alignOffset;
                            if (!(stackHeight > viewSpan)) {
                                int idx = bottomIdx - 1;
                                while (idx >= topIdx) {
                                    float nextHeight = pageSource.getFrameExtent(idx) + stackHeight;
                                    if (!(nextHeight <= viewSpan) || !(pageSource.getCumulativeEnd(idx + 1) >= topSource + 1f)) {
                                        break;
                                    }
                                    idx--;
                                    stackHeight = nextHeight;
                                }
                                alignOffset = bottomSource - pageSource.getCumulativeEnd(bottomIdx + 1) - (viewSpan - stackHeight) / 2f;
                            } else {
                                alignOffset = stackHeight - viewSpan;
                            }
                            ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f) - stepX, viewToSourceY(getHeight() / 2f) - alignOffset);
                            if (anim != null) {
                                anim.setDuration(durationMs).start();
                                return true;
                            }
                        }
                    } else {
                        // Without alignment: left first, a tall frame keeping its y; then down
                        // toward the frame's end with x at the page width.
                        float widthSpan = getWidth() / scale;
                        float leftEdge = -translate.x / scale;
                        if (leftEdge > 0f && leftEdge > 2f) {
                            float stepX = leftEdge / roundUpStep(leftEdge / (widthSpan * screenFraction));
                            float stackHeight = pageSource.getFrameExtent(bottomIdx);
                            float alignOffset;
                            if (!(stackHeight > viewSpan)) {
                                int idx = bottomIdx - 1;
                                while (idx >= topIdx) {
                                    float nextHeight = pageSource.getFrameExtent(idx) + stackHeight;
                                    if (!(nextHeight <= viewSpan) || !(pageSource.getCumulativeEnd(idx + 1) >= topSource + 1f)) {
                                        break;
                                    }
                                    idx--;
                                    stackHeight = nextHeight;
                                }
                                alignOffset = bottomSource - pageSource.getCumulativeEnd(bottomIdx + 1) - (viewSpan - stackHeight) / 2f;
                            } else {
                                alignOffset = 0f;
                            }
                            ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f) - stepX, viewToSourceY(getHeight() / 2f) - alignOffset);
                            if (anim != null) {
                                anim.setDuration(durationMs).start();
                                return true;
                            }
                        }
                        float nextStart = pageSource.getCumulativeEnd(bottomIdx + 1);
                        if (nextStart > bottomSource) {
                            float delta = nextStart - bottomSource;
                            if (delta > 2f && pageSource.getFrameExtent(bottomIdx) > viewSpan) {
                                float step = delta / roundUpStep(delta / (viewSpan * screenFraction));
                                ZoomAnimator anim = animateCenter(pageSource.getSecondaryExtent(), viewToSourceY(getHeight() / 2f) + step);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    // Backward picks the frame the way scrollEdge's forward branch does.
                    if (bottomSource >= pageSource.getPrimaryExtent() - 1f) {
                        topIdx = bottomIdx;
                    } else if (bottomIdx > topIdx && topSource > 0f) {
                        float topRemaining = pageSource.getCumulativeEnd(topIdx + 1) - topSource;
                        float bottomVisible = Math.min(pageSource.getCumulativeEnd(topIdx + 2), bottomSource) - pageSource.getCumulativeEnd(topIdx + 1);
                        if (bottomVisible > topRemaining) {
                            topIdx++;
                        }
                    }
                    if (alignToTile) {
                        // Aligned: step down toward the end of a tall frame; then step right, with
                        // a short frame centred with the following frames and a tall one moved up
                        // by its overflow.
                        int nextIdx = topIdx + 1;
                        float nextStart = pageSource.getCumulativeEnd(nextIdx);
                        if (nextStart > bottomSource) {
                            float delta = nextStart - bottomSource;
                            if (delta > 2f && pageSource.getFrameExtent(topIdx) > viewSpan) {
                                float step = delta / roundUpStep(delta / (viewSpan * screenFraction));
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f), viewToSourceY(getHeight() / 2f) + step);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                        float pageWidth = pageSource.getSecondaryExtent();
                        float widthSpan = getWidth() / scale;
                        float rightEdge = -translate.x / scale + widthSpan;
                        if (pageWidth > rightEdge) {
                            float rightDelta = pageWidth - rightEdge;
                            if (rightDelta > 2f) {
                                float stepX = rightDelta / roundUpStep(rightDelta / (widthSpan * screenFraction));
                                float stackHeight = pageSource.getFrameExtent(topIdx);
                                float alignOffset;
                                if (!(stackHeight > viewSpan)) {
                                    while (nextIdx <= bottomIdx) {
                                        float nextHeight = pageSource.getFrameExtent(nextIdx) + stackHeight;
                                        if (!(nextHeight <= viewSpan)) {
                                            break;
                                        }
                                        nextIdx++;
                                        if (!(pageSource.getCumulativeEnd(nextIdx) <= bottomSource + 1f)) {
                                            break;
                                        }
                                        stackHeight = nextHeight;
                                    }
                                    alignOffset = pageSource.getCumulativeEnd(topIdx) - topSource - (viewSpan - stackHeight) / 2f;
                                } else {
                                    alignOffset = viewSpan - stackHeight;
                                }
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f) + stepX, viewToSourceY(getHeight() / 2f) + alignOffset);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                    } else {
                        // Without alignment: right first, a tall frame keeping its y; then down
                        // toward the frame's end with x 0.
                        float pageWidth = pageSource.getSecondaryExtent();
                        float widthSpan = getWidth() / scale;
                        float rightEdge = -translate.x / scale + widthSpan;
                        if (pageWidth > rightEdge) {
                            float rightDelta = pageWidth - rightEdge;
                            if (rightDelta > 2f) {
                                float stepX = rightDelta / roundUpStep(rightDelta / (widthSpan * screenFraction));
                                float stackHeight = pageSource.getFrameExtent(topIdx);
                                float alignOffset;
                                if (!(stackHeight > viewSpan)) {
                                    int idx = topIdx + 1;
                                    while (idx <= bottomIdx) {
                                        float nextHeight = pageSource.getFrameExtent(idx) + stackHeight;
                                        if (!(nextHeight <= viewSpan)) {
                                            break;
                                        }
                                        idx++;
                                        if (!(pageSource.getCumulativeEnd(idx) <= bottomSource + 1f)) {
                                            break;
                                        }
                                        stackHeight = nextHeight;
                                    }
                                    alignOffset = pageSource.getCumulativeEnd(topIdx) - topSource - (viewSpan - stackHeight) / 2f;
                                } else {
                                    alignOffset = 0f;
                                }
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f) + stepX, viewToSourceY(getHeight() / 2f) + alignOffset);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                        float nextStart = pageSource.getCumulativeEnd(topIdx + 1);
                        if (nextStart > bottomSource) {
                            float delta = nextStart - bottomSource;
                            if (delta > 2f && pageSource.getFrameExtent(topIdx) > viewSpan) {
                                float step = delta / roundUpStep(delta / (viewSpan * screenFraction));
                                ZoomAnimator anim = animateCenter(0f, viewToSourceY(getHeight() / 2f) + step);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Horizontal stacking, mirrored: moves between frames go left or right, moves
                // within a frame go down.
                float viewSpan = getWidth() / scale;
                float heightSpan = getHeight() / scale;
                float leftSource = -translate.x / scale;
                float rightSource = leftSource + viewSpan;
                int topIdx = pageSource.findUpperIndex(leftSource);
                int bottomIdx = pageSource.findLowerIndex(rightSource);
                if (forward) {
                    // Forward chooses targetIdx the way scrollEdge's backward branch chooses its
                    // frame.
                    int targetIdx;
                    if (leftSource <= 0f) {
                        targetIdx = topIdx;
                    } else if (bottomIdx > topIdx && rightSource < pageSource.getSecondaryExtent() - 1f) {
                        float rightRemaining = rightSource - pageSource.getCumulativeEnd(bottomIdx);
                        float lastStart = pageSource.getCumulativeEnd(bottomIdx);
                        targetIdx = bottomIdx - 1;
                        if (!(lastStart - Math.max(pageSource.getCumulativeEnd(targetIdx), leftSource) > rightRemaining)) {
                            targetIdx = bottomIdx;
                        }
                    } else {
                        targetIdx = bottomIdx;
                    }
                    if (alignToTile) {
                        // Aligned: if the page bottom is more than 2 units below the view, step
                        // down one unit past the split step, with a narrow frame centred with the
                        // following frames; then step left toward the frame's start with y 0, the
                        // top.
                        float pageHeight = pageSource.getPrimaryExtent();
                        float bottomVisible = viewToSourceY(getHeight());
                        if (pageHeight > bottomVisible) {
                            float delta = pageHeight - bottomVisible;
                            if (delta > 2f) {
                                float stepY = delta / roundUpStep(delta / (heightSpan * screenFraction)) + 1f;
                                float stackWidth = pageSource.getFrameSecondaryExtent(targetIdx);
                                float offset;
                                if (!(stackWidth > viewSpan)) {
                                    int idx = targetIdx + 1;
                                    while (idx <= bottomIdx) {
                                        float nextWidth = pageSource.getFrameSecondaryExtent(idx) + stackWidth;
                                        if (!(nextWidth <= viewSpan)) {
                                            break;
                                        }
                                        idx++;
                                        if (!(pageSource.getCumulativeEnd(idx) <= rightSource + 1f)) {
                                            break;
                                        }
                                        stackWidth = nextWidth;
                                    }
                                    offset = (pageSource.getCumulativeEnd(targetIdx) - leftSource - (viewSpan - stackWidth) / 2f) * scale;
                                } else {
                                    offset = 0f;
                                }
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f + offset), viewToSourceY(getHeight() / 2f) + stepY);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                        float tileStart = pageSource.getCumulativeEnd(targetIdx);
                        if (tileStart < leftSource) {
                            float delta = leftSource - tileStart;
                            if (delta > 2f) {
                                float stepX = delta / roundUpStep(delta / (viewSpan * screenFraction));
                                float gap = viewSpan - pageSource.getFrameSecondaryExtent(targetIdx);
                                float shift = gap > 0f ? stepX + gap / 2f : stepX;
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f) - shift, 0f);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                    } else {
                        // Without alignment: left first keeping y, then down with the frames lined
                        // up to the view's right edge.
                        float tileStart = pageSource.getCumulativeEnd(targetIdx);
                        if (tileStart < leftSource) {
                            float delta = leftSource - tileStart;
                            if (delta > 2f) {
                                float stepX = delta / roundUpStep(delta / (viewSpan * screenFraction));
                                float gap = viewSpan - pageSource.getFrameSecondaryExtent(targetIdx);
                                float shift = gap > 0f ? stepX + gap / 2f : stepX;
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f) - shift, viewToSourceY(getHeight() / 2f));
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                        float bottomVisible = viewToSourceY(getHeight());
                        float pageHeight = pageSource.getPrimaryExtent();
                        if (pageHeight > bottomVisible) {
                            float delta = pageHeight - bottomVisible;
                            if (delta > 2f) {
                                float stepY = delta / roundUpStep(delta / (heightSpan * screenFraction));
                                float tileEnd = pageSource.getCumulativeEnd(targetIdx + 1);
                                float stackWidth = pageSource.getFrameSecondaryExtent(targetIdx);
                                float alignSource;
                                if (!(stackWidth > viewSpan)) {
                                    int idx = targetIdx - 1;
                                    while (idx >= topIdx) {
                                        float nextWidth = pageSource.getFrameSecondaryExtent(idx) + stackWidth;
                                        if (!(nextWidth <= viewSpan) || !(pageSource.getCumulativeEnd(idx) >= leftSource - 1f)) {
                                            break;
                                        }
                                        idx--;
                                        stackWidth = nextWidth;
                                    }
                                    alignSource = rightSource - tileEnd - (viewSpan - stackWidth) / 2f;
                                } else {
                                    alignSource = rightSource - tileEnd;
                                }
                                float offset = alignSource * scale;
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f - offset), viewToSourceY(getHeight() / 2f) + stepY);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    // Backward picks the frame as scrollEdge's forward branch does in this layout.
                    if (rightSource >= pageSource.getSecondaryExtent() - 1f) {
                        topIdx = bottomIdx;
                    } else if (bottomIdx > topIdx && leftSource > 0f) {
                        float topRemaining = pageSource.getCumulativeEnd(topIdx + 1) - leftSource;
                        float nextVisible = Math.min(pageSource.getCumulativeEnd(topIdx + 2), rightSource) - pageSource.getCumulativeEnd(topIdx + 1);
                        if (nextVisible > topRemaining) {
                            topIdx++;
                        }
                    }
                    if (alignToTile) {
                        // Aligned: step down with the following frames centred, then right toward
                        // the next frame with y 0.
                        float pageHeight = pageSource.getPrimaryExtent();
                        float bottomVisible = viewToSourceY(getHeight());
                        if (pageHeight > bottomVisible) {
                            float delta = pageHeight - bottomVisible;
                            if (delta > 2f) {
                                float stepY = delta / roundUpStep(delta / (heightSpan * screenFraction)) + 1f;
                                float stackWidth = pageSource.getFrameSecondaryExtent(topIdx);
                                float offset;
                                if (!(stackWidth > viewSpan)) {
                                    int idx = topIdx + 1;
                                    while (idx <= bottomIdx) {
                                        float nextWidth = pageSource.getFrameSecondaryExtent(idx) + stackWidth;
                                        if (!(nextWidth <= viewSpan)) {
                                            break;
                                        }
                                        idx++;
                                        if (!(pageSource.getCumulativeEnd(idx) <= rightSource + 1f)) {
                                            break;
                                        }
                                        stackWidth = nextWidth;
                                    }
                                    float alignSource = pageSource.getCumulativeEnd(topIdx) - leftSource - (viewSpan - stackWidth) / 2f;
                                    offset = scale * alignSource;
                                } else {
                                    offset = 0f;
                                }
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f + offset), viewToSourceY(getHeight() / 2f) + stepY);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                        float nextStart = pageSource.getCumulativeEnd(topIdx + 1);
                        if (nextStart > rightSource) {
                            float delta = nextStart - rightSource;
                            if (delta > 2f) {
                                float stepX = delta / roundUpStep(delta / (viewSpan * screenFraction)) + 1f;
                                float gap = viewSpan - pageSource.getFrameSecondaryExtent(topIdx);
                                float shift = gap > 0f ? stepX + gap / 2f : stepX;
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f) + shift, 0f);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                    } else {
                        // Without alignment: right first keeping y, then down with the frames
                        // lined up from the frame's start.
                        int nextIdx = topIdx + 1;
                        float nextStart = pageSource.getCumulativeEnd(nextIdx);
                        if (nextStart > rightSource) {
                            float delta = nextStart - rightSource;
                            if (delta > 2f) {
                                float stepX = delta / roundUpStep(delta / (viewSpan * screenFraction)) + 1f;
                                float gap = viewSpan - pageSource.getFrameSecondaryExtent(topIdx);
                                float shift = gap > 0f ? stepX + gap / 2f : stepX;
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f) + shift, viewToSourceY(getHeight() / 2f));
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                        float bottomVisible = viewToSourceY(getHeight());
                        float pageHeight = pageSource.getPrimaryExtent();
                        if (pageHeight > bottomVisible) {
                            float delta = pageHeight - bottomVisible;
                            if (delta > 2f) {
                                float stepY = delta / roundUpStep(delta / (heightSpan * screenFraction));
                                float tileStart = pageSource.getCumulativeEnd(topIdx);
                                float stackWidth = pageSource.getFrameSecondaryExtent(topIdx);
                                float alignSource;
                                if (!(stackWidth > viewSpan)) {
                                    while (nextIdx <= bottomIdx) {
                                        float nextWidth = pageSource.getFrameSecondaryExtent(nextIdx) + stackWidth;
                                        if (!(nextWidth <= viewSpan)) {
                                            break;
                                        }
                                        nextIdx++;
                                        if (!(pageSource.getCumulativeEnd(nextIdx) <= rightSource + 1f)) {
                                            break;
                                        }
                                        stackWidth = nextWidth;
                                    }
                                    alignSource = tileStart - leftSource - (viewSpan - stackWidth) / 2f;
                                } else {
                                    alignSource = tileStart - leftSource;
                                }
                                float offset = alignSource * scale;
                                ZoomAnimator anim = animateCenter(viewToSourceX(getWidth() / 2f + offset), viewToSourceY(getHeight() / 2f) + stepY);
                                if (anim != null) {
                                    anim.setDuration(durationMs).start();
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // No step within the frame applies, so move by whole frames.
        return scrollVertical(forward, durationMs);
    }

    /**
     * Releases the frames and clears the page and tile caches so the next draw reports them again;
     * extents and zoom are kept.
     */
    public void refresh() {
        if (pageSource != null) {
            pageSource.clearFrames();
            lastRowEnd = -1;
            lastColumn = -1;
            lastRowStart = -1;
            lastTileRow = -1;
            currentPageIndex = -1;
            scrollDirection = -1;
            invalidate();
        }
    }

    /**
     * Zooms by a factor around a source point, merging rapid repeats. Idle: the target is scale ×
     * factor. Running and within minDuration of its start, or minDuration ≤ 0: a zoom-in request
     * reverses a zoom-out from the current scale; otherwise the factor compounds on the running
     * target, e.g. 2.0 × 1.5 retargets 3.0 before clamping, keeping the earlier point, eased out.
     * Later requests are ignored.
     */
    public void zoomBy(float factor, long minDuration, float px, float py, long durationMs) {
        if (ensureAnimator()) {
            if (!animator.running) {
                animator.startZoomAt(scale * factor, px, py).setDuration(durationMs).start();
            } else if (minDuration <= 0 || (System.currentTimeMillis() - animator.startTime) <= minDuration) {
                if (animator.endScale < animator.startScale && factor > 1f) {
                    animator.startZoomAt(scale * factor, px, py).setDuration(durationMs).start();
                } else {
                    animator.startZoomAt(animator.endScale * factor, animator.targetX, animator.targetY).setDuration(durationMs).setEasingStyle(1).start();
                }
            }
        }
    }

    /**
     * Unstarted animation to a new scale centred, as bounds allow, on a source point; null when
     * not ready.
     */
    public ZoomAnimator animateScaleTo(float newScale, float px, float py) {
        if (ensureAnimator()) {
            return animator.startZoomAt(newScale, px, py);
        }
        return null;
    }

    /**
     * Example: translate.x −200, scale 2, vx 500 gives 350.
     */
    public float viewToSourceX(float vx) {
        if (translateSet) {
            return (vx - translate.x) / scale;
        } else return Float.NaN;
    }

    public float getWidthScale() {
        if (sourceWidth > 0) {
            return (float) getWidth() / sourceWidth;
        }
        return 0F;
    }

    /**
     * Scale that fits the whole source inside the view. Example: view 1000×2000, source 800×6000
     * gives min(1.25, 0.333) = 0.333.
     */
    public float getMinimumScale() {
        if ((sourceWidth > 0) && (sourceHeight > 0)) {
            return Math.min((float) getWidth() / sourceWidth, (float) getHeight() / sourceHeight);
        }
        return 0;
    }

    public void recycle() {
        resetState(true);
    }

    /**
     * An interruptible animation is frozen in place by saving the current scale and centre for the
     * next draw; a non-interruptible one keeps running and false is returned. True when nothing is
     * running.
     */
    public boolean stopAnimation() {
        if ((animator != null) && animator.running) {
            if (animator.interruptible) {
                setScaleAndCenter(scale, getCenterX(), getCenterY());
            }
            return !animator.running;
        } else return true;
    }

    /**
     * Moves by whole frames. In the flipped layout forward brings in the frames after the view and
     * backward those before, with y at the bottom; in the vertical layout both directions go to
     * the frames above, forward with x at the left edge and backward at the right. False when
     * there is nowhere to go.
     */
    public boolean scrollHorizontal(boolean forward, int durationMs) {
        if ((pageSource != null) && translateSet) {
            if (pageSource.isFlipped()) {
                float viewWidth = getWidth();
                float widthSource = viewWidth / scale;
                float leftSource = -translate.x / scale;
                int topIdx = pageSource.findUpperIndex(leftSource);
                float rightSource = leftSource + widthSource;
                int bottomIdx = pageSource.findLowerIndex(rightSource);
                if (forward) {
                    // When a single frame spans the window, the next frame becomes the target.
                    if (topIdx == bottomIdx) {
                        bottomIdx++;
                    }
                    if (bottomIdx < pageSource.getFrameCount()) {
                        int idx = bottomIdx + 1;
                        // Only when the target frame runs more than a unit past the view's right
                        // edge.
                        if (pageSource.getCumulativeEnd(idx) > rightSource + 1f) {
                            float accTopW = pageSource.getFrameSecondaryExtent(bottomIdx);
                            // Stacks following frames while their total width fits. Example: view
                            // 1000 units, widths 600, 300, 500 stack to 900; the centre becomes
                            // start + 450, so the group sits with 50 units spare on each side.
                            while (idx < pageSource.getFrameCount()) {
                                float w = pageSource.getFrameSecondaryExtent(idx) + accTopW;
                                if (!(w <= widthSource)) {
                                    break;
                                }
                                idx++;
                                accTopW = w;
                            }
                            float targetLeftX = pageSource.getCumulativeEnd(bottomIdx);
                            ZoomAnimator anim = animateCenter((accTopW < widthSource ? targetLeftX - (widthSource - accTopW) / 2f : targetLeftX) + widthSource / 2f,
                                    pageSource.getPrimaryExtent());
                            if (anim != null) {
                                anim.setDuration(durationMs).start();
                                return true;
                            }
                            return false;
                        }
                    }
                } else {
                    // When a single frame spans the window, the frame before it becomes the
                    // target.
                    if (topIdx == bottomIdx) {
                        topIdx--;
                    }
                    if (topIdx >= 0 && leftSource > 0f) {
                        float scaledLeft = pageSource.getFrameSecondaryExtent(topIdx);
                        int idx = topIdx - 1;
                        while (idx >= 0) {
                            float w = pageSource.getFrameSecondaryExtent(idx) + scaledLeft;
                            if (!(w <= widthSource)) {
                                break;
                            }
                            idx--;
                            scaledLeft = w;
                        }
                        float targetLeftX = pageSource.getCumulativeEnd(topIdx + 1);
                        ZoomAnimator anim = animateCenter((scaledLeft < widthSource ? targetLeftX + (widthSource - scaledLeft) / 2f : targetLeftX) - widthSource / 2f - 1f,
                                pageSource.getPrimaryExtent());
                        if (anim != null) {
                            anim.setDuration(durationMs).start();
                            return true;
                        }
                        return false;
                    }
                }
            } else {
                // Vertical stacking: the frames above the view are stacked while they fit and
                // centred in the window.
                float viewHeight = getHeight();
                float heightSource = viewHeight / scale;
                float topSource = -translate.y / scale;
                int topIdx = pageSource.findUpperIndex(topSource);
                if (topIdx == pageSource.findLowerIndex(topSource + heightSource)) {
                    topIdx--;
                }
                if (topIdx >= 0 && topSource > 0f) {
                    float scaledTop = pageSource.getFrameExtent(topIdx);
                    int idx = topIdx - 1;
                    while (idx >= 0) {
                        float h = pageSource.getFrameExtent(idx) + scaledTop;
                        if (!(h <= heightSource)) {
                            break;
                        }
                        idx--;
                        scaledTop = h;
                    }
                    float targetTopY = pageSource.getCumulativeEnd(topIdx + 1);
                    float scaledT = (scaledTop < heightSource ? targetTopY + (heightSource - scaledTop) / 2f : targetTopY) - heightSource / 2f;
                    ZoomAnimator anim = animateCenter(!forward ? pageSource.getSecondaryExtent() : 0f, scaledT);
                    if (anim != null) {
                        anim.setDuration(durationMs).start();
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    public final PointF sourceToViewPoint(float sx, float sy, PointF vTarget) {
        if (translateSet) {
            vTarget.set(sourceToViewX(sx), sourceToViewY(sy));
            return vTarget;
        } else return null;
    }

    public float viewToSourceY(float vy) {
        if (translateSet) {
            return (vy - translate.y) / scale;
        } else return Float.NaN;
    }

    /**
     * True only when the timeline reports active frames, not merely when one is set.
     */
    public boolean isImageLoaded() {
        return (pageSource != null) && pageSource.hasActiveFrames();
    }

    /**
     * Null is rejected; with resetScaleAndCenter the old source and zoom are dropped first,
     * otherwise a page of the same size keeps its position.
     */
    public final void setTileSet(FrameTimeline page, boolean resetScaleAndCenter) {
        if (page == null) {
            throw new NullPointerException("page is null");
        }
        if (resetScaleAndCenter) {
            this.resetState(true);
        }
        this.applyPageSource(page);
    }

    /**
     * Subclass hook, called when the view becomes ready.
     */
    protected void onImageReady() {}

    public boolean isPageLoaded() {
        return pageSource != null;
    }

    /**
     * Fills sTarget with the source point at the view centre; leaves it untouched before translate
     * is set.
     */
    public void getCenterPoint(PointF sTarget) {
        viewToSourcePoint(getWidth() / 2, getHeight() / 2, sTarget);
    }

    /**
     * Applies a scale and centre saved by onSizeChanged or setScaleAndCenter, then bounds the
     * translation; it does nothing until the view and source both have sizes.
     */
    public void applyPendingScale() {
        if ((getWidth() != 0) && (getHeight() != 0) && (sourceWidth > 0) && (sourceHeight > 0)) {
            // pendingScale must be positive; zero means nothing was stored.
            if (needsRestore && (pendingScale > 0)) {
                scale = pendingScale;
                if (translate == null) {
                    translate = new PointF();
                }
                // Places the saved source centre at the view centre at the saved scale.
                translate.x = (getWidth() / 2.0f) - (scale * fitCenterX);
                translate.y = (getHeight() / 2.0f) - (scale * fitCenterY);
                needsRestore = false;
                pendingScale = 0;
                translateSet = true;
                constrainTranslation(true);
            }
            // Runs on every call: it bounds the current translate, or creates a centred one when
            // none is set yet.
            constrainTranslation(false);
        }
    }

    /**
     * Subclass hook, called once when a page source is first seen.
     */
    protected void onImageLoaded() {}

    public final PointF toViewPoint(PointF sxy, PointF vTarget) {
        return sourceToViewPoint(sxy.x, sxy.y, vTarget);
    }

    /**
     * Source x at the view centre, using the integer half width; NaN before translate is set.
     */
    public float getCenterX() {
        return viewToSourceX(getWidth() / 2);
    }

    public float getCenterY() {
        return viewToSourceY(getHeight() / 2);
    }

    public float getDoubleTapZoomScaleMax() {
        return doubleTapZoomScaleMax;
    }

    public float getDoubleTapZoomScaleMin() {
        return doubleTapZoomScaleMin;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public final int getSHeight() {
        return sourceHeight;
    }

    public final int getSWidth() {
        return sourceWidth;
    }

    public final float getScale() {
        return scale;
    }

    /**
     * 0 before translate is set.
     */
    public final float getTranslateX() {
        if (translateSet) {
            return translate.x;
        }
        return 0f;
    }

    public final float getTranslateY() {
        if (translateSet) {
            return translate.y;
        }
        return 0f;
    }

    /**
     * Unstarted animation to a new scale with the view point pivot as focus; the source point (px,
     * py), bounded as a centre, is eased from its current view position toward the pivot-based
     * focus worked out in start(). Null when not ready.
     */
    public ZoomAnimator animateScaleAround(float newScale, float px, float py, PointF pivot) {
        return ensureAnimator() ? animator.startZoomWithPivot(newScale, px, py, pivot) : null;
    }

    /**
     * Counterpart of scrollHorizontal. Flipped: forward moves to the frames before the view and
     * backward to those after, with y at the top. Vertical: both go to the frames below, forward
     * with x at the right edge and backward at the left.
     */
    public boolean scrollVertical(boolean forward, int durationMs) {
        if ((pageSource != null) && translateSet) {
            if (pageSource.isFlipped()) {
                float viewWidth = getWidth();
                float widthSource = viewWidth / scale;
                float leftSource = -translate.x / scale;
                int topIdx = pageSource.findUpperIndex(leftSource);
                float rightSource = leftSource + widthSource;
                int bottomIdx = pageSource.findLowerIndex(rightSource);
                if (forward) {
                    if (topIdx == bottomIdx) {
                        topIdx--;
                    }
                    if (topIdx >= 0 && leftSource > 0f) {
                        float scaledLeft = pageSource.getFrameSecondaryExtent(topIdx);
                        int idx = topIdx - 1;
                        while (idx >= 0) {
                            float w = pageSource.getFrameSecondaryExtent(idx) + scaledLeft;
                            if (!(w <= widthSource)) {
                                break;
                            }
                            idx--;
                            scaledLeft = w;
                        }
                        float targetLeftX = pageSource.getCumulativeEnd(topIdx + 1);
                        ZoomAnimator anim = animateCenter((scaledLeft < widthSource ? targetLeftX + (widthSource - scaledLeft) / 2f : targetLeftX) - widthSource / 2f - 1f, 0f);
                        if (anim != null) {
                            anim.setDuration(durationMs).start();
                            return true;
                        }
                        return false;
                    }
                } else {
                    if (topIdx == bottomIdx) {
                        bottomIdx++;
                    }
                    if (bottomIdx < pageSource.getFrameCount()) {
                        int idx = bottomIdx + 1;
                        if (pageSource.getCumulativeEnd(idx) > rightSource + 1f) {
                            float accTopW = pageSource.getFrameSecondaryExtent(bottomIdx);
                            while (idx < pageSource.getFrameCount()) {
                                float w = pageSource.getFrameSecondaryExtent(idx) + accTopW;
                                if (!(w <= widthSource)) {
                                    break;
                                }
                                idx++;
                                accTopW = w;
                            }
                            float targetLeftX = pageSource.getCumulativeEnd(bottomIdx);
                            ZoomAnimator anim = animateCenter((accTopW < widthSource ? targetLeftX - (widthSource - accTopW) / 2f : targetLeftX) + widthSource / 2f, 0f);
                            if (anim != null) {
                                anim.setDuration(durationMs).start();
                                return true;
                            }
                            return false;
                        }
                    }
                }
            } else {
                float viewHeight = getHeight();
                float heightSource = viewHeight / scale;
                float topSource = -translate.y / scale;
                float visibleTopSource = topSource + heightSource;
                int topIdx = pageSource.findUpperIndex(topSource);
                int bottomIdx = pageSource.findLowerIndex(visibleTopSource);
                if (topIdx == bottomIdx) {
                    bottomIdx++;
                }
                // Only when frames remain below and the view's bottom is more than a unit above
                // the page bottom.
                if ((bottomIdx < pageSource.getFrameCount()) && (visibleTopSource < pageSource.getPrimaryExtent() - 1f)) {
                    float accTopH = pageSource.getFrameExtent(bottomIdx);
                    int idx = bottomIdx + 1;
                    while (idx < pageSource.getFrameCount()) {
                        float h = pageSource.getFrameExtent(idx) + accTopH;
                        if (!(h <= heightSource)) {
                            break;
                        }
                        idx++;
                        accTopH = h;
                    }
                    float targetTopY = pageSource.getCumulativeEnd(bottomIdx);
                    // Example: view 1000 units tall, stack of 900 starting at frame start s gives
                    // a centre of s + 450.
                    float scaledT = (accTopH < heightSource ? targetTopY - (heightSource - accTopH) / 2f : targetTopY) + heightSource / 2f;
                    ZoomAnimator anim = animateCenter(forward ? pageSource.getSecondaryExtent() : 0f, scaledT);
                    if (anim != null) {
                        anim.setDuration(durationMs).start();
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Advances any animation, then draws the frames that meet the view along the stacking axis,
     * with optional colour fills, borders and page numbers, and reports the current page and frame
     * range. While sizes are missing or the view is not ready it only bounds translate and
     * returns.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing objects are made once: stroke width one dp, text 18 dp, bitmap filtering and
        // dithering on.
        if (paint == null) {
            paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setDither(true);
            float density = getResources().getDisplayMetrics().density;
            paint.setStrokeWidth(density);
            paint.setTextSize(density * 18);
            textBounds = new Rect();
            tmpRectF = new RectF();
            drawMatrix = new Matrix();
        }
        if ((sourceWidth == 0) || (sourceHeight == 0) || (getWidth() == 0) || (getHeight() == 0)) {
            constrainTranslation(false);
            return;
        }
        if (!checkReadyState()) {
            constrainTranslation(false);
            return;
        }
        // Applies any restore saved by onSizeChanged or setScaleAndCenter before this frame's animation
        // step.
        applyPendingScale();
        // The animator's running flag is true while an animation runs: start() sets it and this
        // block clears it once the duration has passed. Each frame takes the eased scale and eases
        // the view focus from viewCenter toward targetTranslate. It then shifts translate so that
        // sourceCenter lands on that eased focus.
        if ((animator != null) && animator.running) {
            if (lastTranslate == null) {
                lastTranslate = new PointF(0, 0);
            }
            lastTranslate.set(translate);
            // Elapsed time is capped at the duration, so the curves are never evaluated past their
            // end.
            long scaleElapsed = System.currentTimeMillis() - animator.startTime;
            boolean finished = scaleElapsed > animator.duration;
            long scaleElapsed2 = Math.min(scaleElapsed, animator.duration);
            scale = computeEasing(animator.easingType, scaleElapsed2, animator.startScale, animator.endScale - animator.startScale, animator.duration);
            float vFocusStartX = computeEasing(animator.easingType, scaleElapsed2, animator.viewCenter.x, animator.targetTranslate.x - animator.viewCenter.x, animator.duration);
            float vFocusStartY = computeEasing(animator.easingType, scaleElapsed2, animator.viewCenter.y, animator.targetTranslate.y - animator.viewCenter.y, animator.duration);
            translate.x -= (sourceToViewX(animator.sourceCenter.x) - vFocusStartX);
            translate.y -= (sourceToViewY(animator.sourceCenter.y) - vFocusStartY);
            // The final frame, or a move without scale change, is bounded with centring;
            // intermediate zoom frames use the looser bound.
            constrainTranslation(finished || (animator.startScale == animator.endScale));
            if (finished) {
                animator.running = false;
            }
            // Keeps requesting frames until the animation finishes.
            invalidate();
        }
        if (pageSource == null) {
            return;
        }
        if ((imageEventListener != null) && !imageEventListener.canDraw()) {
            return;
        }
        float scaledPageSpan;
        float start;
        float end;
        int startIndex;
        int endIndex = -1;
        // Flipped: frames run along x, each placed at its getCumulativeEnd offset; the loop stops
        // at the first frame starting past the view's end.
        if (pageSource.isFlipped()) {
            scaledPageSpan = getWidth() / scale;
            start = -translate.x / scale;
            end = scaledPageSpan + start;
            float centerX = (start + end) / 2.0f;
            startIndex = pageSource.findUpperIndex(start);
            for (int index = startIndex; index < pageSource.getFrameCount(); index++) {
                float frameHeight = pageSource.getFrameExtent(index);
                float frameWidth = pageSource.getFrameSecondaryExtent(index);
                float frameStart = pageSource.getCumulativeEnd(index);
                if (frameStart > end) {
                    break;
                }
                if (pageChangeListener != null) {
                    int localCurrentPageIndex;
                    // Page choice: the first frame when the view is at the start, the last when
                    // its end equals the page extent exactly, otherwise the frame spanning the
                    // view centre; frames not chosen report nothing.
                    if (start == 0f) {
                        localCurrentPageIndex = 0;
                    } else if (end == pageSource.getSecondaryExtent()) {
                        localCurrentPageIndex = pageSource.getFrameCount() - 1;
                    } else if (frameStart < centerX && pageSource.getCumulativeEnd(index + 1) > centerX) {
                        localCurrentPageIndex = index;
                    } else {
                        localCurrentPageIndex = -1;
                    }
                    if (localCurrentPageIndex >= 0) {
                        int page = pageSource.getFrameTime(localCurrentPageIndex);
                        if (page != currentPageIndex) {
                            currentPageIndex = page;
                            pageChangeListener.onPageChanged(page);
                        }
                    }
                }
                // getFrameDelay(index) supplies a fill colour; 0 and opaque black skip the fill.
                // The first visible fill starts at the view edge, the last frame's fill runs to
                // the far edge, and each other fill adds 1 px.
                int bgColor = pageSource.getFrameDelay(index);
                if ((bgColor != 0) && (bgColor != 0xff000000)) {
                    paint.setColor(bgColor);
                    tmpRectF.top = 0F;
                    tmpRectF.bottom = getHeight();
                    float vGap = scale * frameStart + translate.x;
                    tmpRectF.left = index == startIndex ? 0 : vGap;
                    tmpRectF.right = index == pageSource.getFrameCount() - 1 ? getWidth() : vGap + scale * frameWidth + 1;
                    canvas.drawRect(tmpRectF, paint);
                }
                FrameHandle frame = pageSource.getFrame(index);
                if ((frame != null) && frame.hasBitmap()) {
                    drawMatrix.reset();
                    float bHeight = frame.getHeight();
                    float wWidth = frame.getWidth();
                    // The draw scale is slightly enlarged: at width 1000 and scale 0.5 it is
                    // 0.501, so a 1000 px frame covers 501 px, about one pixel more than its slot.
                    float frameScale = scale + 1.0f / getWidth();
                    // A bitmap whose height differs from the frame's extent is stretched to the
                    // frame on each axis.
                    if (bHeight != frameHeight) {
                        drawMatrix.postScale(frameScale * frameWidth / wWidth, frameScale * frameHeight / bHeight);
                    } else {
                        drawMatrix.postScale(frameScale, frameScale);
                    }
                    drawMatrix.postTranslate(translate.x + scale * frameStart, translate.y);
                    canvas.drawBitmap(frame.getBitmap(), drawMatrix, paint);
                    // A positive getByteCount() value is a delay in milliseconds before message 2
                    // redraws the view.
                    int sortOrder = frame.getByteCount();
                    if (sortOrder > 0) {
                        handler.sendEmptyMessageDelayed(2, sortOrder);
                    }
                }
                // Black outline of each frame, one dp wide.
                if (drawPageBorder) {
                    float bTop = translate.y + scale;
                    float bBottom = frameHeight * scale + translate.y;
                    float tLeft = translate.x + frameStart * scale;
                    float tRight = translate.x + (frameStart + frameWidth) * scale;
                    paint.setColor(0xff000000);
                    canvas.drawLine(tLeft, bTop, tRight, bTop, paint);
                    canvas.drawLine(tLeft, bTop, tLeft, bBottom, paint);
                    canvas.drawLine(tLeft, bBottom, tRight, bBottom, paint);
                    canvas.drawLine(tRight, bTop, tRight, bBottom, paint);
                }
                // endIndex ends as the last frame drawn, for the tile report.
                endIndex = index;
                if (drawPageNumber) {
                    float indicatorHeight = paint.getTextSize() / 2;
                    float indicatorOverlap = paint.getTextSize() / 4;
                    // The number shown is getFrameTime plus one; the label is centred on the
                    // frame's width near its bottom edge, kept on screen, and its text colour
                    // follows isDarkColor of the frame colour.
                    String pageNumber = Integer.toString(pageSource.getFrameTime(index) + 1);
                    paint.getTextBounds(pageNumber, 0, pageNumber.length(), textBounds);
                    float vTextX = translate.x + (frameStart + frameWidth / 2f) * scale - textBounds.width() / 2f;
                    float minTextY = frameHeight * scale + translate.y - indicatorHeight + indicatorOverlap;
                    float maxTextY = translate.y + frameHeight * scale + textBounds.height() + indicatorHeight;
                    float vTextY = Math.max(Math.min(getHeight() - indicatorHeight + indicatorOverlap, maxTextY), minTextY);
                    tmpRectF.left = textBounds.left + vTextX - indicatorHeight;
                    tmpRectF.right = textBounds.right + vTextX + indicatorHeight;
                    tmpRectF.top = textBounds.top + vTextY - indicatorHeight;
                    tmpRectF.bottom = textBounds.bottom + vTextY + indicatorHeight;
                    if (textBounds.bottom + minTextY + indicatorHeight - indicatorOverlap > tmpRectF.top) {
                        paint.setColor(pageSource.getFrameDelay(index));
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRoundRect(tmpRectF, indicatorOverlap, indicatorOverlap, paint);
                    }
                    paint.setColor(isDarkColor(pageSource.getFrameDelay(index)) ? whiteTextColor : 0xFF000000);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawText(pageNumber, vTextX, vTextY, paint);
                }
            }
        } else {
            // Vertical stacking: the same steps along y.
            scaledPageSpan = getHeight() / scale;
            start = -translate.y / scale;
            end = scaledPageSpan + start;
            float centerY = (start + end) / 2.0f;
            startIndex = pageSource.findUpperIndex(start);
            for (int index = startIndex; index < pageSource.getFrameCount(); index++) {
                float frameHeight = pageSource.getFrameExtent(index);
                float frameWidth = pageSource.getFrameSecondaryExtent(index);
                float frameStart = pageSource.getCumulativeEnd(index);
                if (frameStart > end) {
                    break;
                }
                if (pageChangeListener != null) {
                    int localCurrentPageIndex;
                    if (start == 0f) {
                        localCurrentPageIndex = 0;
                    } else if (end == pageSource.getPrimaryExtent()) {
                        localCurrentPageIndex = pageSource.getFrameCount() - 1;
                    } else if (frameStart < centerY && pageSource.getCumulativeEnd(index + 1) > centerY) {
                        localCurrentPageIndex = index;
                    } else {
                        localCurrentPageIndex = -1;
                    }
                    if (localCurrentPageIndex >= 0) {
                        int page = pageSource.getFrameTime(localCurrentPageIndex);
                        if (page != currentPageIndex) {
                            currentPageIndex = page;
                            pageChangeListener.onPageChanged(page);
                        }
                    }
                }
                int bgColor = pageSource.getFrameDelay(index);
                if ((bgColor != 0) && (bgColor != 0xff000000)) {
                    paint.setColor(bgColor);
                    tmpRectF.left = 0F;
                    tmpRectF.right = getWidth();
                    float h = scale * frameStart + translate.y;
                    tmpRectF.top = index == startIndex ? 0F : h;
                    tmpRectF.bottom = index == pageSource.getFrameCount() - 1 ? getHeight() : h + scale * frameHeight + 1;
                    canvas.drawRect(tmpRectF, paint);
                }
                FrameHandle frame = pageSource.getFrame(index);
                if ((frame != null) && frame.hasBitmap()) {
                    drawMatrix.reset();
                    float bHeight = frame.getHeight();
                    float wWidth = frame.getWidth();
                    // Here the enlargement uses 1 / height, and the stretch test compares widths.
                    float frameScale = scale + 1.0f / getHeight();
                    if (wWidth != frameWidth) {
                        drawMatrix.postScale(frameScale * frameWidth / wWidth, frameScale * frameHeight / bHeight);
                    } else {
                        drawMatrix.postScale(frameScale, frameScale);
                    }
                    drawMatrix.postTranslate(translate.x, translate.y + scale * frameStart);
                    canvas.drawBitmap(frame.getBitmap(), drawMatrix, paint);
                    int sortOrder = frame.getByteCount();
                    if (sortOrder > 0) {
                        handler.sendEmptyMessageDelayed(2, sortOrder);
                    }
                }
                if (drawPageBorder) {
                    float tLeft = translate.x + scale;
                    float tRight = translate.x + frameWidth * scale;
                    float bTop = translate.y + frameStart * scale;
                    float bBottom = translate.y + (frameStart + frameHeight) * scale;
                    paint.setColor(0xff000000);
                    canvas.drawLine(tLeft, bTop, tRight, bTop, paint);
                    canvas.drawLine(tLeft, bTop, tLeft, bBottom, paint);
                    canvas.drawLine(tLeft, bBottom, tRight, bBottom, paint);
                    canvas.drawLine(tRight, bTop, tRight, bBottom, paint);
                }
                endIndex = index;
                if (drawPageNumber) {
                    // In right-to-left layouts the label sits at the frame's right edge, otherwise
                    // at its left; either way it is centred on the frame's height and held inside
                    // the view.
                    boolean alignedLeft = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                    float indicatorHeight = paint.getTextSize() / 2;
                    float indicatorOverlap = paint.getTextSize() / 4;
                    String pageNumber = Integer.toString(pageSource.getFrameTime(index) + 1);
                    paint.getTextBounds(pageNumber, 0, pageNumber.length(), textBounds);
                    float vTextStart = translate.y + (frameStart + frameHeight / 2f) * scale - textBounds.height() / 2f;
                    float limitX;
                    float h;
                    if (alignedLeft) {
                        limitX = translate.x + scale * frameWidth - textBounds.width() - indicatorHeight + indicatorOverlap;
                        float vTextEnd = translate.x + frameWidth * scale + indicatorHeight;
                        h = Math.max(Math.min(getWidth() - textBounds.width() - indicatorHeight + indicatorOverlap, vTextEnd), limitX);
                    } else {
                        float x = translate.x;
                        limitX = x + indicatorOverlap;
                        h = Math.min(Math.max(indicatorHeight + 0f - indicatorOverlap, x - textBounds.width() - indicatorHeight - indicatorOverlap), limitX);
                    }
                    int boundsLeft = textBounds.left;
                    float rectLeft = tmpRectF.left = boundsLeft + h - indicatorHeight;
                    int boundsRight = textBounds.right;
                    float rectRight = tmpRectF.right = boundsRight + h + indicatorHeight;
                    tmpRectF.top = textBounds.top + vTextStart - indicatorHeight;
                    tmpRectF.bottom = textBounds.bottom + vTextStart + indicatorHeight;
                    if (alignedLeft ? boundsRight + limitX + indicatorHeight - indicatorOverlap > rectLeft
                            : boundsLeft + limitX - indicatorHeight + indicatorOverlap < rectRight) {
                        paint.setColor(pageSource.getFrameDelay(index));
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRoundRect(tmpRectF, indicatorOverlap, indicatorOverlap, paint);
                    }
                    paint.setColor(isDarkColor(pageSource.getFrameDelay(index)) ? whiteTextColor : 0xFF000000);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawText(pageNumber, h, vTextStart, paint);
                }
            }
        }
        // Tile reports: direction 1 while a zoom-in animates, none while a zoom-out animates,
        // direction 0 otherwise.
        if ((pageSource != null) && (pageChangeListener != null)) {
            if ((animator != null) && animator.running && animator.startScale != animator.endScale) {
                if (animator.startScale < animator.endScale) {
                    updateTileRange(startIndex, endIndex, start, end, scaledPageSpan, scale, 1);
                }
            } else {
                updateTileRange(startIndex, endIndex, start, end, scaledPageSpan, scale, 0);
            }
        }
    }

    /**
     * Wheel events from pointer devices go to onFling2 with the vertical scroll value and the
     * shared time gap; everything else follows View's default.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            if ((event.getAction() == MotionEvent.ACTION_SCROLL) && (tapListener != null)) {
                long now = event.getEventTime();
                long delta = now - lastEventTime;
                lastEventTime = now;
                tapListener.onFling2(delta, event.getAxisValue(MotionEvent.AXIS_VSCROLL), event.getX(), event.getY());
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Takes the source's aspect ratio on any side the parent does not fix. Example: exact width
     * 1080, free height, source 800×6000 gives a height of 8100; both free gives the source size;
     * no source gives the parent's sizes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthUnspecified;
        int heightUnspecified;
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        widthUnspecified = widthSpecMode != MeasureSpec.EXACTLY ? 1 : 0;
        heightUnspecified = heightSpecMode != MeasureSpec.EXACTLY ? 1 : 0;
        int calculatedWidth;
        int calculatedHeight;
        if ((sourceWidth > 0) && (sourceHeight > 0)) {
            if (widthUnspecified != 0 && heightUnspecified != 0) {
                calculatedWidth = getSourceWidth();
                calculatedHeight = getSourceHeight();
            } else if (heightUnspecified != 0) {
                calculatedHeight = (int) (((double) getSourceHeight() / (double) getSourceWidth()) * parentWidth);
                calculatedWidth = parentWidth;
            } else if (widthUnspecified != 0) {
                calculatedWidth = (int) (((double) getSourceWidth() / (double) getSourceHeight()) * parentHeight);
                calculatedHeight = parentHeight;
            } else {
                calculatedHeight = parentHeight;
                calculatedWidth = parentWidth;
            }
        } else {
            calculatedWidth = parentWidth;
            calculatedHeight = parentHeight;
        }
        setMeasuredDimension(Math.max(calculatedWidth, getSuggestedMinimumWidth()), Math.max(calculatedHeight, getSuggestedMinimumHeight()));
    }

    /**
     * On a resize of a ready view, stops the animation and saves scale and centre, so the next
     * applyPendingScale restores the same centre at the same scale.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (ready && translateSet) {
            if (animator != null) {
                animator.running = false;
            }
            pendingScale = scale;
            needsRestore = true;
            fitCenterX = getCenterX();
            fitCenterY = getCenterY();
        }
    }

    /**
     * A running non-interruptible animation swallows touches; an interruptible one stops. With
     * translate unset everything is consumed. The detector sees each event first unless a
     * quick-scroll drag or over-drag is under way; if it handles the event, gesture state resets.
     * Flagged events on a windows board stop there; the rest go to handleTouch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // withMouse is true for events carrying flag bit 0x8 on a windows board.
        boolean withMouse = windowsBoard && ((event.getFlags() & 0x8) != 0);
        if ((animator != null) && animator.running && !withMouse) {
            if (!animator.interruptible) {
                requestParentDisallow(true);
                return true;
            } else {
                animator.running = false;
            }
        }
        if (!translateSet) {
            return true;
        }
        if (!singleTouchDrag && !overDragging && ((gestureDetector == null) || gestureDetector.onTouchEvent(event))) {
            multiTouch = false;
            isPanning = false;
            activePointers = 0;
            return true;
        }
        if (withMouse) {
            return true;
        }
        // Touch anchors are created lazily, before handleTouch needs them.
        if (touchOrigin == null) {
            touchOrigin = new PointF(0, 0);
        }
        if (lastTranslate == null) {
            lastTranslate = new PointF(0, 0);
        }
        if (touchStart == null) {
            touchStart = new PointF(0, 0);
        }
        lastTranslate.set(translate);
        return handleTouch(event) || super.onTouchEvent(event);
    }

    /**
     * Negative durations become 0.
     */
    public final void setDoubleTapZoomDuration(int durationMs) {
        doubleTapZoomDuration = Math.max(0, durationMs);
    }

    /**
     * Integer division: 480 dpi with 160 gives 3; 120 dpi gives 0, which the setter rejects.
     */
    public final void setDoubleTapZoomMaxDpi(int dpi) {
        setDoubleTapZoomScaleMax(getResources().getDisplayMetrics().densityDpi / dpi);
    }

    public final void setDoubleTapZoomMinDpi(int dpi) {
        setDoubleTapZoomScaleMin(getResources().getDisplayMetrics().densityDpi / dpi);
    }

    /**
     * Values not above the minimum are ignored.
     */
    public final void setDoubleTapZoomScaleMax(float value) {
        if (value > doubleTapZoomScaleMin) doubleTapZoomScaleMax = value;
    }

    /**
     * Raises the maximum to match when needed, so this setter never leaves the maximum below the
     * minimum.
     */
    public final void setDoubleTapZoomScaleMin(float value) {
        doubleTapZoomScaleMin = value;
        if (value > doubleTapZoomScaleMax) doubleTapZoomScaleMax = value;
    }

    public final void setDoubleTapZoomStyle(int mode) {
        doubleTapZoomStyle = mode;
    }

    /**
     * Redraws only when the setting changes.
     */
    public void setDrawPageBorder(boolean drawPageBorder) {
        if (drawPageBorder != this.drawPageBorder) {
            this.drawPageBorder = drawPageBorder;
            invalidate();
        }
    }

    public void setDrawPageNumber(boolean drawPageNumber) {
        if (drawPageNumber != this.drawPageNumber) {
            this.drawPageNumber = drawPageNumber;
            invalidate();
        }
    }

    public final void setMaxScale(float v) {
        maxScale = v;
    }

    /**
     * Sets minScale to densityDpi / dpi in integer arithmetic.
     */
    public final void setMaximumDpi(int dpi) {
        setMinScale(getResources().getDisplayMetrics().densityDpi / dpi);
    }

    public final void setMinScale(float value) {
        minScale = value;
    }

    /**
     * Sets maxScale to densityDpi / dpi in integer arithmetic; the constructor uses 160.
     */
    public final void setMinimumDpi(int dpi) {
        setMaxScale(getResources().getDisplayMetrics().densityDpi / dpi);
    }

    public void setOnImageEventListener(ImageEventListener listener) {
        imageEventListener = listener;
    }

    public void setOnOverDragEventListener(OverDragListener listener) {
        overDragListener = listener;
    }

    public void setOnPageChange(PageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setOnTapListener(TapListener listener) {
        tapListener = listener;
    }

    /**
     * Turning panning off recentres the page at once, without bounding.
     */
    public final void setPanEnabled(boolean value) {
        panEnabled = value;
        if (!value && translateSet) {
            translate.x = (getWidth() / 2.0f) - (scale * (getSourceWidth() / 2.0f));
            translate.y = (getHeight() / 2.0f) - (scale * (getSourceHeight() / 2.0f));
            if (isReady()) {
                invalidate();
            }
        }
    }

    /**
     * Reapplies bounds under the new mode at once when ready.
     */
    public final void setPanLimit(int value) {
        panLimit = value;
        if (isReady()) {
            constrainTranslation(true);
            invalidate();
        }
    }

    /**
     * Read only at a double tap, so a change applies from the next one.
     */
    public final void setQuickScrollEnabled(boolean value) {
        quickScrollEnabled = value;
    }

    public void setWhiteText(int color) {
        whiteTextColor = color;
    }

    public final void setZoomEnabled(boolean value) {
        zoomEnabled = value;
    }

    /**
     * Rereads the timeline's extents without resetting zoom or readiness; with no timeline both
     * extents become 0 and drawing stops.
     */
    public void refreshTiles() {
        if (pageSource != null) {
            sourceWidth = (int) pageSource.getSecondaryExtent();
            sourceHeight = (int) pageSource.getPrimaryExtent();
        } else {
            sourceWidth = 0;
            sourceHeight = 0;
        }
        invalidate();
    }

    public boolean isSourcePortrait() {
        return MediaUtils.isPortrait(sourceWidth, sourceHeight);
    }

    /**
     * Stops any animation and saves the scale and source centre; the next draw applies them
     * through applyPendingScale. The point also becomes the fixed zoom centre used while panning
     * is off, until resetState clears pivotMode.
     */
    public final void setScaleAndCenter(float newScale, float bitmapX, float bitmapY) {
        if (animator != null) animator.running = false;
        pendingScale = newScale;
        fitCenterX = bitmapX;
        fitCenterY = bitmapY;
        needsRestore = true;
        pivotX = bitmapX;
        pivotY = bitmapY;
        pivotMode = true;
        invalidate();
    }
}
