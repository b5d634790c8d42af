package app.bitmap;

import androidx.fragment.app.FragmentActivity;

import com.galdenor.cdisplay.browser.BrowseFragment;

public final class BrowserLoadTask implements Runnable {
    public final BrowseFragment browser;
    public final boolean pinned;
    public final FragmentActivity activity;

    public BrowserLoadTask(BrowseFragment browser, boolean pinned, FragmentActivity activity) {
        this.browser = browser;
        this.pinned = pinned;
        this.activity = activity;
    }

    /**
     * Loads the browser's entries through loadEntriesStatic with the pinned flag and activity captured
     * at construction.
     */
    @Override
    public final void run() {
        BrowseFragment.loadEntriesStatic(this.browser, this.pinned, this.activity);
    }
}
