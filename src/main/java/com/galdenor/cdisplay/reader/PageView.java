package com.galdenor.cdisplay.reader;

import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter that supplies the pages of a PagerView. The pager creates holders through
 * createPageItem, binds them to positions and hands them back through PageViewHolder.onRecycled
 * when they leave its window; recycled holders are bound again to other positions.
 */
public abstract class PageView {

    /**
     * One page view held by the pager.
     */
    public static class PageViewHolder {
        public final View view;

        public PageViewHolder(View view) {
            this.view = view;
        }

        /**
         * Called when the pager lets go of the holder; the view leaves the group.
         */
        public void onRecycled(ViewGroup group) {
            group.removeView(view);
        }
    }

    public abstract PageViewHolder createPageItem(ViewGroup parent, int viewType);

    public abstract void bindPageItem(PageViewHolder holder, int position);

    public abstract int getItemCount();

    /**
     * How many positions on each side of this one the pager keeps bound while it is current.
     */
    public abstract int getItemSpan(int position);
}
