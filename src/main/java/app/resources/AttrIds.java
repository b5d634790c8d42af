/*
 * Three int attribute id constants, two also listed in StyleableIndices.
 */
package app.resources;

public abstract class AttrIds {

	public static final int attrA = 2130969183;
	
	/**
	 * Same value as the fourth entry (index 3) of styleableAttrs2; attrA matches its fifth entry.
	 */
	public static final int attrB = 2130968627;
	public static final int attrC = 2130969412;

}
