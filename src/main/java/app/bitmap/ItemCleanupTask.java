/*
 * Runnable bound to one BrowseFragment.FileHolder, so that refreshListStatic can be run for that
 * holder by anything that runs a Runnable.
 */
package app.bitmap;

import com.galdenor.cdisplay.browser.BrowseFragment;

public final class ItemCleanupTask implements Runnable {
    public final BrowseFragment.FileHolder holder;

    public ItemCleanupTask(BrowseFragment.FileHolder holder) {
        this.holder = holder;
    }

    /**
     * Calls refreshListStatic on the holder captured at construction.
     */
    @Override
    public final void run() {
        BrowseFragment.FileHolder.refreshListStatic(this.holder);
    }
}
