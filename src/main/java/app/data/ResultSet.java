/*
 * Holds an item list with a count and label, plus static helpers over item lists.
 */
package app.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ResultSet 
{
	public List items;
	public int count;
	public String label;
	
	public static List copyItems(List base) 
	{
		List copy;
		
		// A null input returns null, and an empty input returns a new empty list.
		if ( base == null )
		{
			copy = null;
		}
		else
		{
			copy = new ArrayList();
			if ( base.size() > 0 )
			{
				java.util.Objects.requireNonNull(base.get(0));
				throw null;
			}
		}
		
		return copy;
	}
	
	public static List filterItems(List pool) 
	{
		return null;
	}
}
