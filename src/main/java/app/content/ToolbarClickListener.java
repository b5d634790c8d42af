/*
 * Forwards view clicks to the toolbar search view's static onOptionsClick handler, passing the
 * search view captured at construction.
 */
package app.content;

import android.view.View;

public final class ToolbarClickListener implements View.OnClickListener {
	public final BrowserActivity.ToolbarSearchView owner;
	
	public ToolbarClickListener(BrowserActivity.ToolbarSearchView owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onClick(View v) {
		BrowserActivity.ToolbarSearchView.onOptionsClick(owner, v);
	}
}
