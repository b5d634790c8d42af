/*
 * Menu listener that passes each click, with its fragment, to BrowseFragment.handleMenuItem and
 * returns that result as the consumed flag.
 */
package app.bitmap;

import android.view.MenuItem;

import com.galdenor.cdisplay.browser.BrowseFragment;

public final class MenuClickListener implements MenuItem.OnMenuItemClickListener {
    public final BrowseFragment browser;

    public MenuClickListener(BrowseFragment browser) {
        this.browser = browser;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return BrowseFragment.handleMenuItem(this.browser, item);
    }
}
