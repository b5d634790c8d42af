/*
 * Click listener that forwards each click to BrowserActivity.handleHomeClick together with the
 * activity it was built for.
 */
package app.content;

import android.view.View;

public final class ClickDelegate implements View.OnClickListener {
    public final BrowserActivity target;

    public ClickDelegate(BrowserActivity target) {
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        BrowserActivity.handleHomeClick(this.target, view);
    }
}
