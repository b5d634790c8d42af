/*
 * Swipe-to-refresh listener that calls startScan on the BrowseFragment given at construction
 * whenever a refresh is triggered.
 */
package app.bitmap;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galdenor.cdisplay.browser.BrowseFragment;

public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final BrowseFragment browser;

    public RefreshListener(BrowseFragment browser) {
        this.browser = browser;
    }

    @Override
    public final void onRefresh() {
        this.browser.startScan();
    }
}
