/*
 * Int arrays of attribute ids plus int positions into those arrays, so a value read in the order
 * of an array can be looked up by a fixed index instead of by searching. The arrays and the index
 * constants are separate: no code here ties an index to a particular array, so each index is only
 * meaningful for an array long enough to hold it. Adding, removing or reordering an entry in an
 * array shifts the positions after it, so every index used with that array must change along with
 * it.
 */
package app.resources;

public abstract class StyleableIndices {

	/**
	 * Every array is in ascending numeric order; an inserted id has to keep that order, and the
	 * indices that follow it move up by one.
	 */
	public static final int[] styleableAttrs1 = {2130969466, 2130969507};
	/**
	 * Its last two entries equal AttrIds.attrB and AttrIds.attrA, in that order, and its first
	 * entry also opens styleableAttrs6.
	 */
	public static final int[] styleableAttrs2 = {16843173, 16843551, 16844359, 2130968627, 2130969183};
	public static final int[] styleableAttrs3 = {2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088};
	public static final int[] styleableAttrs4 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969080, 2130969089, 2130969090, 2130969091, 2130969740};
	public static final int[] styleableAttrs5 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
	public static final int[] styleableAttrs6 = {16843173, 16844052};

	/**
	 * Each index must be below the length of the array it reads; for example 5 fits
	 * styleableAttrs2 only as its last slot, not at all.
	 */
	public static final int styleableIndex01 = 5;
	public static final int styleableIndex02 = 1;
	public static final int styleableIndex03 = 6;
	public static final int styleableIndex04 = 0;
	public static final int styleableIndex05 = 4;
	public static final int styleableIndex06 = 1;
	public static final int styleableIndex07 = 4;
	public static final int styleableIndex08 = 4;
	/**
	 * 11 is valid only for styleableAttrs5, the sole array with twelve entries, where it picks the
	 * last slot.
	 */
	public static final int styleableIndex09 = 11;
	public static final int styleableIndex10 = 6;
	public static final int styleableIndex11 = 7;
	public static final int styleableIndex12 = 1;
	public static final int styleableIndex13 = 3;
	public static final int styleableIndex14 = 3;
	public static final int styleableIndex15 = 2;
	public static final int styleableIndex16 = 5;
	public static final int styleableIndex17 = 7;
	public static final int styleableIndex18 = 1;
	public static final int styleableIndex19 = 2;
	public static final int styleableIndex20 = 9;
	public static final int styleableIndex21 = 8;
	public static final int styleableIndex22 = 5;
	public static final int styleableIndex23 = 0;
	/**
	 * 10 is past the end of styleableAttrs4, whose ten entries end at index 9, so this index also
	 * fits only styleableAttrs5.
	 */
	public static final int styleableIndex24 = 10;
	public static final int styleableIndex25 = 6;
	public static final int styleableIndex26 = 1;
	public static final int styleableIndex27 = 4;
	public static final int styleableIndex28 = 2;
	public static final int styleableIndex29 = 9;
	public static final int styleableIndex30 = 0;
	public static final int styleableIndex31 = 0;
	public static final int styleableIndex32 = 2;
	public static final int styleableIndex33 = 3;
	public static final int styleableIndex34 = 8;
	public static final int styleableIndex35 = 3;
	public static final int styleableIndex36 = 0;

}
