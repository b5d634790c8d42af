/*
 * Collects the entries a remote source reports into entries, then sorts them and numbers each by
 * its index. openUri tries three comparators in turn. It moves to the next whenever
 * Collections.sort throws IllegalArgumentException, which it can raise for an inconsistent
 * comparator.
 */
package app.data;

import android.net.Uri;

import com.galdenor.cdisplay.imaging.MediaUtils;

import app.media.FileNameParser;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ResourceCache extends CacheInputStream implements EntryListener {

    private static final Comparator IGNORE_CASE_ORDER = new IgnoreCaseComparator();
    private static final Comparator PLAIN_ORDER = new PlainComparator();
    private static final Comparator NATURAL_ORDER = new UrlComparator();
    public static int compareUrl(CacheEntry a, CacheEntry b) {
        return compareNatural(a, b);
    }
    private static int compareNatural(CacheEntry a, CacheEntry b) {
        return (a.url.compareTo(b.url));
    }
    public static int compareIgnoreCase(CacheEntry a, CacheEntry b) {
        return compareIgnoringCase(a, b);
    }
    private static int compareIgnoringCase(CacheEntry a, CacheEntry b) {
        return FileNameParser.compare(a.url, b.url, false);
    }
    public static int comparePaths(CacheEntry a, CacheEntry b) {
        return comparePathsImpl (a, b);
    }
    private static int comparePathsImpl(CacheEntry a, CacheEntry b) {
        return MediaUtils.compareNatural(a.url, b.url);
    }
	
	public List<CacheEntry> entries = null;

	/**
	 * entries starts null, so a list must be assigned before openUri reports entries. The file
	 * size becomes the key, which CacheEntry later checks against its meta file.
	 */
	public void addEntry(String url, long fileSize, int width, int height) {
		CacheEntry info = new CacheEntry ();
		info.url = url;
		info.key = fileSize;
		info.width = width;
		info.height = height;
		entries.add(info);
		
	}
	
	@Override
	public int openUri (Uri uri, byte[] buffer)
	{
		int result = super.openUri (uri, buffer);
		// Sorting happens only for result 1, the directory-entry path; other results leave entries
		// as reported.
		if (result == 1)
		{

	            try {
	                Collections.sort(entries, IGNORE_CASE_ORDER);
	            } catch (IllegalArgumentException e) {
	                try {
	                    Collections.sort(entries, PLAIN_ORDER);
	                } catch (IllegalArgumentException ex) {
	                    try {
	                        Collections.sort(entries, NATURAL_ORDER);
	                    } catch (IllegalArgumentException e1) {
	                    }
	                }

	            }

			// Positions record each index after sorting, or after the last attempt if all three
			// sorts threw.
			for (int i = 0; i < entries.size(); i++)
			{
				CacheEntry info2 = entries.get(i);
				info2.position = i;
			}
		}
		return result;
		
	}

}
