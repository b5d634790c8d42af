/*
 * Layers a byte buffer over another InputStream and tracks stream offsets so buffered bytes
 * survive mark and reset. totalLoaded counts bytes taken from the source, bufferStart is the
 * stream offset of buffer[0] and bufferPos is the next unread index. totalLoaded - bufferStart -
 * bufferPos is therefore the loaded but unread count that read, mark and skip rely on. mark copies
 * the unread bytes aside and marks the source. reset puts those bytes back at the front of the
 * buffer and resets the source, so replay serves the copied bytes first.
 */
package app.data;

import java.io.IOException;
import java.io.InputStream;

public class BufferedCacheStream extends InputStream {

	private final InputStream source;
	private int totalLoaded;
	private int bufferStart;
	private int bufferPos;
	private byte[] buffer = null;
	private int bufferLimit = 0;
	private final int bufferSize;
	private byte[] markPending = new byte[0];
	private int markLoaded = 0;
	
	public BufferedCacheStream(InputStream raw, int size)
	{
		this.source = raw;
		this.totalLoaded = 0;
		this.bufferSize = size;
		allocateBuffer();
	}
	/**
	 * Allocates only while bufferLimit is below bufferSize, which stops being true after the first
	 * call, so later calls keep the array and its positions.
	 */
	void allocateBuffer() {
		if (bufferLimit < bufferSize)
		{
			if (bufferLimit > 0)
			{
				buffer = null;
			}
			buffer = new byte[bufferSize];
			bufferLimit = bufferSize;
			bufferStart = totalLoaded - (bufferPos = 0);
		}
	}
	@Override
	public int available() throws IOException {
		return source.available();
	}

	@Override
	public void close() throws IOException {
		source.close();
	}

	@Override
	public void mark(int readlimit) {
		synchronized(this)
		{
		source.mark(readlimit);
		markLoaded = totalLoaded;
		// Example: 100 bytes loaded from offset 0 with bufferPos 40 leaves 60 pending bytes. After
		// reset, bufferStart becomes 100 - 60 = 40 and those 60 bytes are read again.
		markPending = new byte[totalLoaded - bufferStart - bufferPos];
		System.arraycopy(buffer, bufferPos, markPending, 0, markPending.length);
		}
	}

	@Override
	public boolean markSupported() {
		return source.markSupported();
	}

	@Override
	public int read() throws IOException {
		byte single[] = new byte [1];
	    return (read(single, 0, 1) == 1) ? single[0] & 0xFF : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int l = len;
		if (len > 0)
		{
			int available,r;
			int start = off;
			while (l > 0)
			{
				available = totalLoaded - bufferStart - bufferPos;
				if (available > 0)
				{
					r = Math.min(l, available);
					System.arraycopy(buffer, bufferPos, b, start, r);
					l -= r;
					start += r;
					bufferPos += r;
				}
				else
				{
					allocateBuffer();
					int l1 =bufferSize;
					int o = (bufferLimit - bufferPos < l1) ? 0 : bufferPos;
					try
					{
					r = source.read(buffer, o, l1);
					if (r > 0)
					{
		                // Maps buffer[o] to the offset where the source left off, so the unread
		                // count becomes r.
		                bufferStart = totalLoaded - o;
		                bufferPos = o;
		                totalLoaded += r;					
					}
					else return l == len ? -1 : len - l;
					}
					catch(IOException ex)
					{
						// An IOException returns the partial count when bytes were copied,
						// otherwise it is rethrown.
						if (l != len) return len - l;
						throw ex;
					}
					continue;
				}
			}
				
		}
		return len - l;
	}

	@Override
	public void reset() throws IOException {
        synchronized(this)
        {
		source.reset();
		System.arraycopy(markPending, 0, buffer, 0, markPending.length);
		bufferPos = 0;
		totalLoaded = markLoaded;
		bufferStart = totalLoaded - markPending.length;
        }
	}

	@Override
	public long skip(long n) throws IOException {
		int totalPosition = bufferStart + (int) n + bufferPos;
		// A skip that stays within loaded data only moves bufferPos. Otherwise the buffer position
		// is dropped and the source skips what is left past the loaded but unread bytes.
		if (totalPosition >= bufferStart && totalPosition <= totalLoaded)
		{
			bufferPos = totalPosition - bufferStart;
			return n;
		}
		bufferPos = 0;
		// Example: with bufferStart 0, bufferPos 40 and totalLoaded 100, n 150 gives totalPosition
		// 190. unread is then 60, the source is asked for 90, and a full skip returns 150.
		long unread = totalLoaded - (totalPosition - n);
	    long skipped = source.skip (n - unread);
	    bufferStart = totalLoaded = (int) (totalLoaded + skipped);
	    return unread + skipped;
	}
}
