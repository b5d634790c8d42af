package app.bitmap;

import com.galdenor.cdisplay.browser.BrowseFragment;

public final class SaveTask implements Runnable {
    public final BrowseFragment browser;

    public SaveTask(BrowseFragment browser) {
        this.browser = browser;
    }

    /**
     * Shows the browser fragment's refresh spinner through refreshCardAll, if its load is still
     * pending.
     */
    @Override
    public final void run() {
        BrowseFragment.refreshCardAll(this.browser);
    }
}
