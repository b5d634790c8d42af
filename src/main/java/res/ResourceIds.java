/*
 * Copies the primaryView and secondaryView IDs from the generated R class into constants.
 */
package res;

import com.galdenor.cdisplay.R;

public abstract class ResourceIds {
	public static final int primaryViewId;
	public static final int secondaryViewId;
	
	static {
		primaryViewId = R.id.primaryView;
		secondaryViewId = R.id.secondaryView;
	}
}
