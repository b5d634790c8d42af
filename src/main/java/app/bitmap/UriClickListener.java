/*
 * Click listener bound to a fragment and a Uri. Each click passes both, with the clicked view, to
 * BrowseFragment.pickFolderStatic.
 */
package app.bitmap;

import android.net.Uri;
import android.view.View;

import com.galdenor.cdisplay.browser.BrowseFragment;

public final class UriClickListener implements View.OnClickListener {
    public final BrowseFragment browser;
    public final Uri uri;

    public UriClickListener(BrowseFragment browser, Uri uri) {
        this.browser = browser;
        this.uri = uri;
    }

    @Override
    public final void onClick(View view) {
        BrowseFragment.pickFolderStatic(this.browser, this.uri, view);
    }
}
