/*
 * Adapts MediaUtils.GridLayoutListener to BrowseFragment. Each layout callback passes its bounds
 * and size unchanged, along with the fragment and activity captured at construction, to
 * BrowseFragment.applySettingsStatic.
 */
package app.bitmap;

import androidx.fragment.app.FragmentActivity;

import com.galdenor.cdisplay.browser.BrowseFragment;
import com.galdenor.cdisplay.imaging.MediaUtils;

public final class BrowserLayoutListener implements MediaUtils.GridLayoutListener {
    public final BrowseFragment browser;
    public final FragmentActivity activity;

    public BrowserLayoutListener(BrowseFragment browser, FragmentActivity activity) {
        this.browser = browser;
        this.activity = activity;
    }

    @Override
    public final void onLayout(int left, int top, int right, int bottom, int width, int height) {
        BrowseFragment.applySettingsStatic(this.browser, this.activity, left, top, right, bottom, width, height);
    }
}
