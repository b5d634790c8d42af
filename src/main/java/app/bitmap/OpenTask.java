/*
 * Runnable holding a fragment, a pinned flag and an activity. Running it calls
 * BrowseFragment.loadEntriesNoCache with all three, as BrowserLoadTask does with
 * loadEntriesStatic.
 */
package app.bitmap;

import androidx.fragment.app.FragmentActivity;

import com.galdenor.cdisplay.browser.BrowseFragment;

public final class OpenTask implements Runnable {
    public final BrowseFragment browser;
    public final boolean pinned;
    public final FragmentActivity activity;

    public OpenTask(BrowseFragment browser, boolean pinned, FragmentActivity activity) {
        this.browser = browser;
        this.pinned = pinned;
        this.activity = activity;
    }

    @Override
    public final void run() {
        BrowseFragment.loadEntriesNoCache(this.browser, this.pinned, this.activity);
    }
}
