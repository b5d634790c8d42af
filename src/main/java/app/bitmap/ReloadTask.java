/*
 * Runnable that calls BrowseFragment.refreshIfIdle on its fragment when run.
 */
package app.bitmap;

import com.galdenor.cdisplay.browser.BrowseFragment;

public final class ReloadTask implements Runnable {
    public final BrowseFragment browser;

    public ReloadTask(BrowseFragment browser) {
        this.browser = browser;
    }

    @Override
    public final void run() {
        BrowseFragment.refreshIfIdle(this.browser);
    }
}
