package app.bitmap;

import com.galdenor.cdisplay.browser.BrowseFragment;

public final class SaveTask implements Runnable {
    public final BrowseFragment browser;

    public SaveTask(BrowseFragment browser) {
        this.browser = browser;
    }

    /**
     * Hides the browser fragment's refresh indicator through hideRefresh.
     */
    @Override
    public final void run() {
        BrowseFragment.hideRefresh(this.browser);
    }
}
