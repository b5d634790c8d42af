package com.galdenor.cdisplay.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.bitmap.RecyclerScrollTask;

/**
 * RecyclerView that reports size changes. A change of an already laid out view (rotation, window
 * resize) posts a RecyclerScrollTask: it runs the listener set with setOnSizeChanged outside the
 * layout pass, then scrolls back to the item that was first on screen before the change. The
 * first layout (from size 0) reports nothing.
 */
public class RecyclerView extends androidx.recyclerview.widget.RecyclerView {
    private Runnable onSizeChanged = null;
    private int scrollPosition = NO_POSITION;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSizeChanged(Runnable listener) {
        this.onSizeChanged = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (onSizeChanged != null && (oldw > 0 || oldh > 0) && (w != oldw || h != oldh)) {
            final View first = getChildCount() > 0 ? getChildAt(0) : null;
            scrollPosition = first != null ? getChildAdapterPosition(first) : NO_POSITION;
            post(new RecyclerScrollTask(this));
        }
    }

    /**
     * Runs the size listener, then restores the saved first position, if any.
     */
    public static void applyScroll(RecyclerView view) {
        if (view.onSizeChanged != null)
            view.onSizeChanged.run();
        if (view.scrollPosition != NO_POSITION) {
            view.scrollToPosition(view.scrollPosition);
            view.scrollPosition = NO_POSITION;
        }
    }
}
