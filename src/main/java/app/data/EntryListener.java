/*
 * Receives each listed entry's url, size and image dimensions.
 */
package app.data;

public interface EntryListener
{
	public void addEntry (String url, long fileSize, int width, int height);
}
