/*
 * Holds one image's url, key, size, rank and list position, and persists the sizes of a list of
 * entries in a per-key file in the cache directory's metas folder. The file holds a version int of
 * 2, an entry count, then key, width and height for each entry in list order. load reads the file
 * only when some entry still lacks a width or height. The read fails if the version or count
 * differs, if an entry key differs, or if a size is not positive.
 */
package app.data;

import android.content.Context;

import com.galdenor.cdisplay.imaging.MediaUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CacheEntry {

	public long key;
	public String url;
	public int width;
	public int height;
	public int rank;

	public int position;
	public CacheEntry()
	{
		key = 0;
		url = null;
		// Zero sizes mark the entry as unmeasured, which makes load turn to the meta file.
		width = height = 0;
		rank = -1;
		position = -1;
	}
	public static boolean save(Context context, long key2, List<CacheEntry> Imgs) {
		File metaFile = metaFile (context, key2);
		return writeFile (metaFile, Imgs);
	}
	private static File metaFile(Context context, long key) {
		File metaDir = new File (context.getCacheDir().getPath() + "/metas");
		if (!metaDir.exists())
			metaDir.mkdir();
		return new File (metaDir, "meta-" + Long.toString(key) + ".bin");
	}
	private static boolean readFile(File metaFile, List<CacheEntry> Imgs) {
		if (!metaFile.exists())
			return false;
		// A failure to open or read is reported the same way as a missing file, as false.
		try (FileInputStream fis = new FileInputStream (metaFile))
		{
			DataInputStream dfs = new DataInputStream (fis);
			return readList (dfs, Imgs);
		}
		catch(Exception ex)
		{			
		}
		return false;
	}
	private static boolean writeList(DataOutputStream dfs, List<CacheEntry> Imgs)
	{
		try
		{
			dfs.writeInt(2);
			int count = Imgs.size();
			dfs.writeInt(count);
			for (int i = 0; i < count; i++)
			{
				final CacheEntry img = Imgs.get(i);
				img.writeMeta (dfs);
			}
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}
    private boolean readMeta(DataInputStream dfs) throws IOException
    {
    	final long roh = dfs.readLong();
    	// A key mismatch stops loading, but entries read before it keep the sizes already written
    	// into them.
    	if (roh != key)
    		return false;
		width = dfs.readInt();
		height = dfs.readInt();
		return width > 0 && height > 0;
    }
    private static boolean readList(DataInputStream dfs, List<CacheEntry> Imgs)
    {
		try
		{
			Integer count;
			Integer version = dfs.readInt();
			if (version != 2)
				return false;
			count = dfs.readInt();
			// The stored count must equal the list size, so the file only applies to a list of the
			// same length.
			if (count != Imgs.size())
				return false;
			for (int i = 0; i < count; i++)
			{
				CacheEntry img = Imgs.get(i);
				if (!img.readMeta(dfs))
					return false;
			}
		}
		catch (IOException e)
		{
			return false;
		}
		return true;
	}

	private void writeMeta(DataOutputStream dfs) throws IOException {
		dfs.writeLong(key);
		dfs.writeInt(width);
		dfs.writeInt(height);
	}
	public static boolean load(Context c, long key2, List<CacheEntry> Imgs) {
		boolean cached = true;
		for (int i = 0; i < Imgs.size(); i++)
		{
			final CacheEntry img = Imgs.get(i);
			if (img.height == 0 || img.width ==0)
			{
				cached = false;
				break;
			}
		}
		if (!cached)
		{
			File metaFile = metaFile (c, key2);
			return readFile (metaFile, Imgs);
		}
		return true;
	}
	private static boolean writeFile(File metaFile, List<CacheEntry> Imgs) {
		try (FileOutputStream fos = new FileOutputStream (metaFile))
		{
			DataOutputStream dfs = new DataOutputStream (fos);
			return writeList(dfs, Imgs);
		}
		catch(Exception ex)
		{			
		}
		return false;
	}
	public boolean isPortrait() {
		return MediaUtils.isPortrait(width, height);
	}
	/**
	 * Compares the part of each url before its last slash. Two null urls match, while one null url
	 * does not. Urls with no slash, or with a slash at index 0, match whenever the slash index
	 * agrees. Example: "a/b/1.jpg" and "a/b/2.jpg" both give "a/b".
	 */
	public boolean isSameDirectory(CacheEntry next) {
		if (url == null || next.url == null)
			return url == null && next.url == null;
		int d0 = url.lastIndexOf('/');
		int d1 = next.url.lastIndexOf('/');
		if (d0 != d1)
			return false;
		if (d0 > 0)
		{
			String f0 = url.substring(0,d0);
			String f1 = next.url.substring(0,d1);
			return f0.equals(f1);
		}
		return true;
	}
	public int area() {
		return width * height;
	}
}
