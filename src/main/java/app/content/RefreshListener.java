/*
 * Starts a forced reload of the owning list's items whenever a pull-to-refresh gesture fires.
 */
package app.content;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	public final BaseItemList owner;
	
	public RefreshListener(BaseItemList owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onRefresh() {
		this.owner.forceLoadItems();
	}
}
