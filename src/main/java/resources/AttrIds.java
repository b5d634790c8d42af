/*
 * Declares 39 named int constants and nothing else; callers read them statically, and no code in
 * the class runs.
 */
package resources;

/**
 * The class is abstract but has no abstract methods, so it can't be created with new yet can still
 * be subclassed. Each field is public static final with a literal value, which makes it a
 * compile-time constant that javac copies into every class that reads it. A changed value
 * therefore reaches a caller only after that caller is recompiled.
 */
public abstract class AttrIds {
	/**
	 * All 39 numbers are distinct, so any of them can label cases in one switch. Each also appears
	 * as an entry of Styleable.array13; for example, attr01's 2130969490 is one of them. Changing
	 * a number here without changing that array breaks the match.
	 */
	public static final int attr01 = 2130969490;
	public static final int attr02 = 2130968621;
	public static final int attr03 = 2130968751;
	public static final int attr04 = 2130968947;
	public static final int attr05 = 2130968582;
	public static final int attr06 = 2130968800;
	public static final int attr07 = 2130969278;
	public static final int attr08 = 2130968640;
	public static final int attr09 = 2130968802;
	public static final int attr10 = 2130968806;
	public static final int attr11 = 2130969469;
	public static final int attr12 = 2130968581;
	public static final int attr13 = 2130969710;
	public static final int attr14 = 2130969491;
	public static final int attr15 = 2130969538;
	public static final int attr16 = 2130968603;
	public static final int attr17 = 2130969467;
	public static final int attr18 = 2130968804;
	public static final int attr19 = 2130968856;
	public static final int attr20 = 2130968976;
	public static final int attr21 = 2130969434;
	public static final int attr22 = 2130968622;
	public static final int attr23 = 2130969135;
	public static final int attr24 = 2130969581;
	public static final int attr25 = 2130968723;
	public static final int attr26 = 2130969279;
	public static final int attr27 = 2130969709;
	public static final int attr28 = 2130968740;
	public static final int attr29 = 2130968588;
	public static final int attr30 = 2130968607;
	public static final int attr31 = 2130968589;
	public static final int attr32 = 2130969655;
	public static final int attr33 = 2130968611;
	public static final int attr34 = 2130968584;
	public static final int attr35 = 2130969454;
	public static final int attr36 = 2130968623;
	public static final int attr37 = 2130968982;
	public static final int attr38 = 2130968805;
	public static final int attr39 = 2130968610;
}
