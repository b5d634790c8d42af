/*
 * Click listener bound to one FileHolder, so that a view can trigger
 * FileHolder.cancelDownloadStatic for that holder without keeping a reference to it.
 */
package app.bitmap;

import android.view.View;

import com.galdenor.cdisplay.browser.BrowseFragment;

public final class ItemClickListener implements View.OnClickListener {
    public final BrowseFragment.FileHolder holder;

    public ItemClickListener(BrowseFragment.FileHolder holder) {
        this.holder = holder;
    }

    /**
     * Hands the file holder and the clicked view to cancelDownloadStatic.
     */
    @Override
    public final void onClick(View view) {
        BrowseFragment.FileHolder.cancelDownloadStatic(this.holder, view);
    }
}
