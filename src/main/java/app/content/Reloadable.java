package app.content;

/**
 * A screen that can reload its items, such as the home list after a location was deleted.
 */
public interface Reloadable {
    void loadItems();
}
