package app.content;

import android.view.MenuItem;

/**
 * Menu item click listener forwarding to the toolbar search view.
 */
public final class MenuClickListener implements androidx.appcompat.widget.o6ov_2.mu5a_2 {
    public final BrowserActivity.ToolbarSearchView menuHandler;

    public MenuClickListener(BrowserActivity.ToolbarSearchView handler) {
        this.menuHandler = handler;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem selectedItem) {
        return menuHandler.onOptionItem(selectedItem);
    }
}
