package app.media;

import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Prepares a menu before its items are added.
 */
public final class MenuHelper {
    private MenuHelper() {
    }

    /**
     * Lets items placed in the overflow or in a popup show their icons too. Menus that are not
     * an appcompat MenuBuilder are left as they are.
     */
    public static void initMenu(Menu menu) {
        if (menu instanceof MenuBuilder)
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
    }
}
