/*
 * Runnable that calls BrowseFragment.measureAndLoadStatic on the fragment it was built with.
 */
package app.bitmap;

import com.galdenor.cdisplay.browser.BrowseFragment;

public final class ClearTask implements Runnable {
    public final BrowseFragment browser;

    public ClearTask(BrowseFragment browser) {
        this.browser = browser;
    }

    @Override
    public final void run() {
        BrowseFragment.measureAndLoadStatic(this.browser);
    }
}
