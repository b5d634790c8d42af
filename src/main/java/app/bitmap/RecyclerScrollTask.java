/*
 * Runnable that calls the app's own RecyclerView.applyScroll on the view it was built with.
 */
package app.bitmap;

import com.galdenor.cdisplay.browser.RecyclerView;

public final class RecyclerScrollTask implements Runnable {
    public final RecyclerView recycler;

    public RecyclerScrollTask(RecyclerView recycler) {
        this.recycler = recycler;
    }

    @Override
    public final void run() {
        RecyclerView.applyScroll(this.recycler);
    }
}
