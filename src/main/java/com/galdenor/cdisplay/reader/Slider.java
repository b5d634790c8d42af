package com.galdenor.cdisplay.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.galdenor.cdisplay.free.R;

/**
 * The reader's page slider: a material Slider that also marks bookmarked positions on its track.
 * Bookmark keys are 0-based item indices, and the slider's values are those indices plus one.
 */
public class Slider extends com.google.android.material.slider.Slider {

    private SparseBooleanArray bookmarks = null;
    private final Paint bookmarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Slider(Context context) {
        this(context, null);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        bookmarkPaint.setColor(context.getResources().getColor(R.color.reader_bookmark));
    }

    /**
     * The array is read on every draw, so later changes to it show on the next invalidate.
     */
    public void setBookmarks(SparseBooleanArray bookmarks) {
        this.bookmarks = bookmarks;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float from = getValueFrom();
        float range = getValueTo() - from;
        if (bookmarks == null || range <= 0) {
            return;
        }
        float trackWidth = getTrackWidth();
        float start = getTrackSidePadding();
        float y = getHeight() / 2f;
        float radius = Math.max(2f, getTrackHeight());
        boolean mirrored = ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL;
        for (int i = 0; i < bookmarks.size(); i++) {
            if (!bookmarks.valueAt(i)) {
                continue;
            }
            float fraction = (bookmarks.keyAt(i) + 1 - from) / range;
            if (fraction < 0 || fraction > 1) {
                continue;
            }
            if (mirrored) {
                fraction = 1 - fraction;
            }
            canvas.drawCircle(start + fraction * trackWidth, y - radius * 2, radius, bookmarkPaint);
        }
    }
}
