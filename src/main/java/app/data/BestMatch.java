/*
 * Receives listed entries while keeping CacheInputStream behaviour. It counts the entries and
 * remembers the name that FileNameParser.compare ranks lowest, along with that entry's position.
 */
package app.data;

import app.media.FileNameParser;

public class BestMatch extends CacheInputStream implements EntryListener
{
	public int entryCount;
	public String bestKey;
	public long bestValue;

	public BestMatch()
	{
		this.entryCount = 0;
		this.bestKey = null;
		this.bestValue = 0;
	}

	@Override
	public void releaseNative()
	{
		super.releaseNative();

		entryCount = 0;
		bestValue = 0;
		bestKey = null;
	}

	/* EntryListener implementation */
	@Override
	public void addEntry(String entry, long position, int index, int entries)
	{
		entryCount++;
		// The first entry always wins because bestKey starts as null. A later entry replaces it
		// only when it compares strictly lower, so ties keep the earlier entry.
		if ( bestKey == null
				||
			FileNameParser.compare(entry, bestKey, false) < 0 )
		{
			bestKey = entry;
			bestValue = position;
		}
	}
}
