/*
 * Has the same shape as BrowserLayoutListener but forwards to a different method. Each layout
 * callback passes its bounds and size, with the captured fragment and activity, to
 * BrowseFragment.reapplySettingsStatic.
 */
package app.bitmap;

import androidx.fragment.app.FragmentActivity;

import com.galdenor.cdisplay.browser.BrowseFragment;
import com.galdenor.cdisplay.imaging.MediaUtils;

public final class BrowserSizeListenerWithActivity implements MediaUtils.GridLayoutListener {
    public final BrowseFragment browser;
    public final FragmentActivity activity;

    public BrowserSizeListenerWithActivity(BrowseFragment browser, FragmentActivity activity) {
        this.browser = browser;
        this.activity = activity;
    }

    @Override
    public final void onLayout(int left, int top, int right, int bottom, int width, int height) {
        BrowseFragment.reapplySettingsStatic(this.browser, this.activity, left, top, right, bottom, width, height);
    }
}
