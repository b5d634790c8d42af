package com.galdenor.cdisplay.reader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import app.bitmap.ImageSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the items of a PageView adapter, one page the size of the pager per position.
 * Pages lie side by side along the paging axis (mirrored for right-to-left reading) and the
 * pager moves them by translation; the scroll position is counted in pages. Drags come from the
 * page views, which hand over what they cannot pan themselves (see drag), or, when the pager is
 * not controlled, from its own touch handling. Dragging past the first or last page shows a
 * preview of the neighbouring book, and letting go far enough opens it.
 */
public class PagerView extends ViewGroup {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /** How far, in pages, a drag may go past the first or last page. */
    private static final float MAX_OVERSCROLL = 0.5f;
    /** Letting go further than this past an end opens the neighbouring book. */
    private static final float PREVIEW_TRIGGER = 0.25f;
    /** A release faster than this (dp per second) turns the page whatever the offset. */
    private static final int MIN_FLING_VELOCITY = 400;

    public interface OnPageChangeListener {
        /**
         * position is the first page showing and offset (0..1) how far the next one has come in;
         * force is set when the pager was laid out anew, so cached page pairs are stale.
         */
        void onPageScrolled(int position, float offset, int offsetPixels, boolean force);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);

        /** A page turn that the pager animated has ended on a new page. */
        void onPageShown(int position);

        /** Opens the next book; called when a drag past the last page is let go. */
        void nextImage();

        /** Opens the previous book; called when a drag past the first page is let go. */
        void previousImage();

        /**
         * The cover of the next (forward) or previous book, retained once for the caller, or
         * null while it is not ready.
         */
        ImageSource getCurrentBitmap(boolean forward);

        /** Adjusts the size (right, bottom) the preview image is drawn at. */
        void adjustImageSize(RectF size);

        /** Text drawn under the preview, or null. */
        String getStatusText();
    }

    /**
     * A bound page: the adapter's holder and the position it shows.
     */
    public static class ItemInfo {
        public Object holder;
        public int position;
    }

    public final List<ItemInfo> items = new ArrayList<>();
    public int currentPosition = 0;

    private PageView adapter;
    private OnPageChangeListener listener;
    private final List<PageView.PageViewHolder> recycledHolders = new ArrayList<>();
    private int pagingMode = 0;
    private boolean vertical = false;
    private boolean rightToLeft = false;
    private boolean controlled = false;
    private int maxSettleDuration = 300;

    /** Position plus offset, in pages. */
    private float scrollPosition = 0;
    /** The page at rest when the present turn began. */
    private int startPosition = 0;
    private int scrollState = SCROLL_STATE_IDLE;
    private ValueAnimator settleAnimator = null;
    private int settleTarget = 0;
    /** Pages per second, smoothed over the last moves. */
    private float dragVelocity = 0;
    private long lastDragTime = 0;
    private int lastWidth = 0, lastHeight = 0;

    private final int touchSlop;
    private final float minFlingVelocity;
    private boolean touchDragging = false;
    private boolean touchVertical = false;
    private float touchX, touchY;

    private ImageSource shownPreview = null;
    private Paint previewPaint = null;
    private final RectF previewRect = new RectF();

    public PagerView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minFlingVelocity = MIN_FLING_VELOCITY * context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * When controlled, the pager takes no touches itself and moves only through drag.
     */
    public void setIsControlled(boolean controlled) {
        this.controlled = controlled;
    }

    /** Duration of a whole-page settle; shorter distances take proportionally less. */
    public void setMaxSettleDuration(int duration) {
        maxSettleDuration = duration;
    }

    public void setRightToLeft(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
        applyScroll();
    }

    public int getPagingMode() {
        return pagingMode;
    }

    /**
     * 0 pages horizontally, 1 vertically, 2 along whichever axis a drag takes (horizontally for
     * turns the pager starts itself, until a vertical drag).
     */
    public void setPagingMode(int mode) {
        pagingMode = mode;
        if (mode != 2 && vertical != (mode == 1)) {
            stopScroll();
            vertical = mode == 1;
            applyScroll();
        }
    }

    public boolean isVertical() {
        return vertical;
    }

    /**
     * Every bound holder is let go; the position goes back to 0 until setCurrentItem.
     */
    public void setAdapter(PageView adapter) {
        stopScroll();
        for (int i = items.size() - 1; i >= 0; i--) {
            recycleItem(items.remove(i));
        }
        if (adapter != this.adapter) {
            recycledHolders.clear();
        }
        releasePreview();
        this.adapter = adapter;
        currentPosition = 0;
        startPosition = 0;
        scrollPosition = 0;
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int position) {
        scrollToItem(position, false);
    }

    /**
     * A smooth move animates one page turn (a longer jump first moves next to the target); any
     * other move is immediate. The new position is selected at once either way.
     */
    public void scrollToItem(int position, boolean smoothScroll) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        position = Math.max(0, Math.min(count - 1, position));
        stopScroll();
        if (!smoothScroll || getWidth() == 0 || getHeight() == 0) {
            boolean changed = position != currentPosition;
            currentPosition = position;
            startPosition = position;
            populate();
            if (changed && listener != null) {
                listener.onPageSelected(position);
            }
            setScrollPosition(position);
            return;
        }
        if (position == currentPosition) {
            return;
        }
        int step = position > currentPosition ? 1 : -1;
        if (Math.abs(position - currentPosition) > 1) {
            currentPosition = position - step;
            scrollPosition = currentPosition;
        }
        startPosition = currentPosition;
        populate();
        settleTo(position);
    }

    /**
     * Ends a settle at its target at once, and drops a drag back onto the current page.
     */
    public void stopScroll() {
        if (scrollState == SCROLL_STATE_SETTLING) {
            cancelSettle();
            finishSettle(settleTarget);
        } else if (scrollState == SCROLL_STATE_DRAGGING) {
            finishSettle(currentPosition);
        }
    }

    /**
     * 0 at rest; otherwise 1 backward and 2 forward along the horizontal axis, 3 backward and 4
     * forward along the vertical one, measured from the page the turn started on.
     */
    public int getAnimDirection() {
        if (scrollState == SCROLL_STATE_IDLE || scrollPosition == startPosition) {
            return 0;
        }
        boolean forward = scrollPosition > startPosition;
        if (vertical) {
            return forward ? 4 : 3;
        }
        return forward ? 2 : 1;
    }

    /** True while a page turn is under way, dragged or settling. */
    public boolean isDragging() {
        return scrollState != SCROLL_STATE_IDLE;
    }

    /**
     * Whether a drag along the axis may turn pages: the paging mode must allow it, and a turn
     * under way keeps its axis.
     */
    public boolean canDrag(boolean alongVertical) {
        if (getCount() == 0) {
            return false;
        }
        if (scrollState != SCROLL_STATE_IDLE) {
            return alongVertical == vertical;
        }
        switch (pagingMode) {
            case 0:
                return !alongVertical;
            case 1:
                return alongVertical;
            default:
                return true;
        }
    }

    /**
     * Moves the pages by delta pixels of finger travel along the axis (positive right or down).
     * A drag that comes back to the page it started from ends there and returns false, so the
     * page view pans again; false also means the axis cannot page now.
     */
    public boolean drag(boolean alongVertical, float delta, boolean continueDrag) {
        int size = alongVertical ? getHeight() : getWidth();
        if (!canDrag(alongVertical) || size <= 0) {
            return false;
        }
        if (scrollState != SCROLL_STATE_DRAGGING) {
            cancelSettle();
            if (scrollState == SCROLL_STATE_IDLE) {
                startPosition = currentPosition;
                if (vertical != alongVertical) {
                    vertical = alongVertical;
                    applyScroll();
                }
            }
            dragVelocity = 0;
            lastDragTime = SystemClock.uptimeMillis();
            setScrollState(SCROLL_STATE_DRAGGING);
        }
        float pages = delta / size;
        // A finger moving against the reading direction turns forward.
        if (!alongVertical && rightToLeft) {
            pages = -pages;
        }
        int count = getCount();
        float low = startPosition > 0 ? startPosition - 1 : -MAX_OVERSCROLL;
        float high = startPosition < count - 1 ? startPosition + 1 : count - 1 + MAX_OVERSCROLL;
        float target = Math.max(low, Math.min(high, scrollPosition - pages));
        float before = scrollPosition - startPosition;
        float after = target - startPosition;
        if ((before > 0 && after <= 0) || (before < 0 && after >= 0)) {
            finishSettle(startPosition);
            return false;
        }
        long now = SystemClock.uptimeMillis();
        long elapsed = now - lastDragTime;
        if (elapsed > 0) {
            float velocity = (target - scrollPosition) * 1000f / elapsed;
            dragVelocity = continueDrag ? (dragVelocity + velocity) / 2 : velocity;
            lastDragTime = now;
        }
        setScrollPosition(target);
        return true;
    }

    /**
     * Lets go of a drag: the pages settle on the nearer page, or on the next one in the drag's
     * direction after a quick release. Past the last or first page far enough, the neighbouring
     * book is opened while the pages settle back.
     */
    public void endDrag() {
        if (scrollState != SCROLL_STATE_DRAGGING) {
            return;
        }
        int count = getCount();
        if (count == 0) {
            finishSettle(0);
            return;
        }
        if (listener != null) {
            if (scrollPosition > count - 1 + PREVIEW_TRIGGER) {
                listener.nextImage();
            } else if (scrollPosition < -PREVIEW_TRIGGER) {
                listener.previousImage();
            }
        }
        float offset = scrollPosition - startPosition;
        int size = vertical ? getHeight() : getWidth();
        boolean fling = size > 0 && Math.abs(dragVelocity) > minFlingVelocity / size
                && Math.signum(dragVelocity) == Math.signum(offset);
        int target = startPosition;
        if (fling || Math.abs(offset) >= 0.5f) {
            target += (int) Math.signum(offset);
        }
        settleTo(Math.max(0, Math.min(count - 1, target)));
    }

    /**
     * Shows image as the preview past the ends instead of the listener's cover, until the
     * adapter changes.
     */
    public void showPreview(ImageSource image) {
        releasePreview();
        if (image != null) {
            image.retain();
            shownPreview = image;
        }
        invalidate();
    }

    private void releasePreview() {
        if (shownPreview != null) {
            shownPreview.release();
            shownPreview = null;
        }
    }

    private int getCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private void setScrollState(int state) {
        if (scrollState != state) {
            scrollState = state;
            if (listener != null) {
                listener.onPageScrollStateChanged(state);
            }
        }
    }

    private void setScrollPosition(float position) {
        scrollPosition = position;
        applyScroll();
        dispatchScrolled(false);
    }

    private void settleTo(int target) {
        setScrollState(SCROLL_STATE_SETTLING);
        if (target != currentPosition) {
            currentPosition = target;
            populate();
            if (listener != null) {
                listener.onPageSelected(target);
            }
        }
        float distance = Math.abs(target - scrollPosition);
        if (distance < 0.0001f || maxSettleDuration <= 0) {
            finishSettle(target);
            return;
        }
        settleTarget = target;
        final ValueAnimator animator = ValueAnimator.ofFloat(scrollPosition, target);
        animator.setDuration(Math.max(1, (long) (maxSettleDuration * Math.min(1f, distance))));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            if (animation == settleAnimator) {
                setScrollPosition((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation == settleAnimator) {
                    settleAnimator = null;
                    finishSettle(settleTarget);
                }
            }
        });
        settleAnimator = animator;
        animator.start();
    }

    private void cancelSettle() {
        if (settleAnimator != null) {
            ValueAnimator animator = settleAnimator;
            settleAnimator = null;
            animator.cancel();
        }
    }

    /**
     * Puts the pages at rest on target; a turn that ended on another page than it started from
     * is reported through onPageShown.
     */
    private void finishSettle(int target) {
        boolean moved = target != startPosition;
        if (target != currentPosition && getCount() > 0) {
            currentPosition = target;
            if (listener != null) {
                listener.onPageSelected(target);
            }
        }
        startPosition = target;
        populate();
        setScrollPosition(target);
        setScrollState(SCROLL_STATE_IDLE);
        if (moved && listener != null && getCount() > 0) {
            listener.onPageShown(target);
        }
    }

    /**
     * Keeps holders bound for the pages around the current one and the one the turn started
     * from (as many on each side as the adapter's span), and lets the others go.
     */
    private void populate() {
        int count = getCount();
        if (count == 0) {
            for (int i = items.size() - 1; i >= 0; i--) {
                recycleItem(items.remove(i));
            }
            return;
        }
        currentPosition = Math.max(0, Math.min(count - 1, currentPosition));
        int span = Math.max(1, adapter.getItemSpan(currentPosition));
        int first = Math.max(0, Math.min(currentPosition, startPosition) - span);
        int last = Math.min(count - 1, Math.max(currentPosition, startPosition) + span);
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo info = items.get(i);
            if (info.position < first || info.position > last) {
                items.remove(i);
                recycleItem(info);
            }
        }
        for (int position = first; position <= last; position++) {
            if (findItem(position) == null) {
                addItem(position);
            }
        }
        applyScroll();
    }

    private ItemInfo findItem(int position) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).position == position) {
                return items.get(i);
            }
        }
        return null;
    }

    private void addItem(int position) {
        PageView.PageViewHolder holder = recycledHolders.isEmpty()
                ? adapter.createPageItem(this, 0) : recycledHolders.remove(recycledHolders.size() - 1);
        if (holder.view.getParent() == null) {
            addView(holder.view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        ItemInfo info = new ItemInfo();
        info.holder = holder;
        info.position = position;
        items.add(info);
        adapter.bindPageItem(holder, position);
    }

    private void recycleItem(ItemInfo info) {
        PageView.PageViewHolder holder = (PageView.PageViewHolder) info.holder;
        holder.onRecycled(this);
        if (recycledHolders.size() < 3) {
            recycledHolders.add(holder);
        }
    }

    /**
     * Places every bound page at its distance from the scroll position along the paging axis.
     */
    private void applyScroll() {
        int width = getWidth();
        int height = getHeight();
        for (int i = 0; i < items.size(); i++) {
            ItemInfo info = items.get(i);
            View view = ((PageView.PageViewHolder) info.holder).view;
            float distance = info.position - scrollPosition;
            if (vertical) {
                view.setTranslationX(0);
                view.setTranslationY(distance * height);
            } else {
                view.setTranslationY(0);
                view.setTranslationX((rightToLeft ? -distance : distance) * width);
            }
        }
        invalidate();
    }

    private void dispatchScrolled(boolean force) {
        int count = getCount();
        if (listener == null || count == 0) {
            return;
        }
        float position = Math.max(0, Math.min(count - 1, scrollPosition));
        int page = (int) Math.floor(position);
        float offset = position - page;
        int size = vertical ? getHeight() : getWidth();
        listener.onPageScrolled(page, offset, Math.round(offset * size), force);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    /**
     * A change of size places the pages again and reports a forced scroll.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, width, height);
        }
        if (items.isEmpty() && getCount() > 0) {
            populate();
        }
        applyScroll();
        if (width != lastWidth || height != lastHeight) {
            lastWidth = width;
            lastHeight = height;
            dispatchScrolled(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (controlled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getRawX();
                touchY = event.getRawY();
                // A settling turn is caught by the new touch.
                touchDragging = scrollState == SCROLL_STATE_SETTLING;
                touchVertical = vertical;
                return touchDragging;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - touchX;
                float dy = event.getRawY() - touchY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && canDrag(false)) {
                    touchVertical = false;
                } else if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx) && canDrag(true)) {
                    touchVertical = true;
                } else {
                    return false;
                }
                touchDragging = true;
                drag(touchVertical, touchVertical ? dy : dx, false);
                touchX = event.getRawX();
                touchY = event.getRawY();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (controlled || !touchDragging) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                drag(touchVertical, touchVertical ? event.getRawY() - touchY : event.getRawX() - touchX, true);
                touchX = event.getRawX();
                touchY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                touchDragging = false;
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawPreview(canvas);
    }

    /**
     * Past the last (or before the first) page, the neighbouring book's cover is drawn centred
     * in the slot a next page would take, no larger than the pager, with the status text below.
     */
    private void drawPreview(Canvas canvas) {
        int count = getCount();
        if (listener == null || count == 0 || (scrollPosition <= count - 1 && scrollPosition >= 0)) {
            return;
        }
        boolean forward = scrollPosition > count - 1;
        int width = getWidth();
        int height = getHeight();
        float distance = (forward ? count : -1) - scrollPosition;
        float left = vertical ? 0 : (rightToLeft ? -distance : distance) * width;
        float top = vertical ? distance * height : 0;
        if (previewPaint == null) {
            previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            previewPaint.setTextSize(18 * getResources().getDisplayMetrics().density);
            previewPaint.setTextAlign(Paint.Align.CENTER);
            previewPaint.setShadowLayer(2, 1, 1, Color.BLACK);
        }
        float textY = top + height / 2f;
        ImageSource image = shownPreview;
        if (image != null) {
            image.retain();
        } else {
            image = listener.getCurrentBitmap(forward);
        }
        if (image != null) {
            try {
                Bitmap bitmap = image.getBitmap();
                if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    previewRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    listener.adjustImageSize(previewRect);
                    float scale = Math.min(1f, Math.min(width / previewRect.width(), height / previewRect.height()));
                    float imageWidth = previewRect.width() * scale;
                    float imageHeight = previewRect.height() * scale;
                    previewRect.left = left + (width - imageWidth) / 2;
                    previewRect.top = top + (height - imageHeight) / 2;
                    previewRect.right = previewRect.left + imageWidth;
                    previewRect.bottom = previewRect.top + imageHeight;
                    canvas.drawBitmap(bitmap, null, previewRect, previewPaint);
                    textY = Math.min(previewRect.bottom + previewPaint.getTextSize() * 1.5f,
                            top + height - previewPaint.getTextSize());
                }
            } finally {
                image.release();
            }
        }
        String text = listener.getStatusText();
        if (text != null) {
            previewPaint.setColor(Color.WHITE);
            canvas.drawText(text, left + width / 2f, textY, previewPaint);
        }
    }
}
