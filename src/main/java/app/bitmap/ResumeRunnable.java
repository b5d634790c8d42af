package app.bitmap;

import com.galdenor.cdisplay.browser.BrowseFragment;

/**
 * Posted by BrowseFragment.onResume; measures the list and reloads the folder through
 * updateLayout once the view has its size.
 */
public final class ResumeRunnable implements Runnable {
    public final BrowseFragment browser;

    public ResumeRunnable(BrowseFragment browser) {
        this.browser = browser;
    }

    @Override
    public final void run() {
        BrowseFragment.updateLayout(this.browser);
    }
}
