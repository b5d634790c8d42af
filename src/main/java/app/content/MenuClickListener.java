/*
 * Relays popup menu item clicks to the toolbar search view. The view's onOptionItem result tells
 * the popup whether the click was consumed.
 */
package app.content;

import android.view.MenuItem;

/**
 * Menu item click listener forwarding to the toolbar search view.
 */
public final class MenuClickListener implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
    public final BrowserActivity.ToolbarSearchView menuHandler;

    public MenuClickListener(BrowserActivity.ToolbarSearchView handler) {
        this.menuHandler = handler;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem selectedItem) {
        return menuHandler.onOptionItem(selectedItem);
    }
}
