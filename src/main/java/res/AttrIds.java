/*
 * Pairs an array of sixteen attribute resource IDs with named constants that give each attribute's
 * position in that array.
 */
package res;

public abstract class AttrIds {
	public static final int alphaAttr;
	public static final int textColorAttr;
	public static final int iconAttr;
	public static final int textSizeAttr;
	public static final int titleAttr;
	public static final int strokeAttr;
	public static final int paddingAttr;
	public static final int progressAttr;
	public static final int maxAttr;
	public static final int minAttr;
	public static final int colorAttr;
	public static final int widthAttr;
	public static final int heightAttr;
	public static final int styleAttr;
	public static final int gravityAttr;
	public static final int backgroundAttr;
	public static final int[] attrIds;
	
	// The single values are positions in attrIds.
	static {
		alphaAttr = 8;
		textColorAttr = 14;
		iconAttr = 0;
		textSizeAttr = 15;
		titleAttr = 11;
		strokeAttr = 4;
		paddingAttr = 9;
		progressAttr = 12;
		maxAttr = 13;
		minAttr = 2;
		colorAttr = 5;
		widthAttr = 3;
		heightAttr = 7;
		styleAttr = 1;
		gravityAttr = 10;
		backgroundAttr = 6;
		// Each index from 0 through 15 is used by exactly one constant, so every entry has a name.
		// Reordering this array changes which attribute a constant selects, e.g. iconAttr always
		// picks the first element.
		attrIds = new int[] { 2130968905, 2130968906, 2130968907,
				2130968908, 2130968909, 2130968910, 2130968911,
				2130968912, 2130968913, 2130968914, 2130968915,
				2130968916, 2130968917, 2130968918, 2130968919, 2130968920 };
	}
}
