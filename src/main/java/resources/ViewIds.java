/*
 * Declares 42 int compile-time constants, all distinct, in a class with no behaviour. Callers that
 * reference them get the numbers copied in when they are compiled.
 */
package resources;

/**
 * The class is abstract, so it can't be created with new. Every field is a constant variable, so
 * reading one never triggers initialization of this class.
 */
public abstract class ViewIds {
	/**
	 * Because all 42 are distinct, any subset can serve as case labels in one switch. They are not
	 * declared in numeric order: view12 (2131361856) is the smallest and view17 (2131362485) the
	 * largest.
	 */
	public static final int view01 = 2131362395;
	public static final int view02 = 2131361879;
	public static final int view03 = 2131361990;
	public static final int view04 = 2131362334;
	public static final int view05 = 2131361857;
	public static final int view06 = 2131362028;
	public static final int view07 = 2131362344;
	public static final int view08 = 2131361972;
	public static final int view09 = 2131362092;
	public static final int view10 = 2131362332;
	public static final int view11 = 2131362373;
	public static final int view12 = 2131361856;
	public static final int view13 = 2131362473;
	public static final int view14 = 2131362472;
	public static final int view15 = 2131362399;
	public static final int view16 = 2131362418;
	public static final int view17 = 2131362485;
	public static final int view18 = 2131361864;
	public static final int view19 = 2131362362;
	public static final int view20 = 2131362194;
	public static final int view21 = 2131362333;
	public static final int view22 = 2131362341;
	public static final int view23 = 2131362347;
	public static final int view24 = 2131361917;
	public static final int view25 = 2131362343;
	public static final int view26 = 2131362419;
	public static final int view27 = 2131361982;
	public static final int view28 = 2131362345;
	public static final int view29 = 2131362451;
	public static final int view30 = 2131361983;
	public static final int view31 = 2131361861;
	public static final int view32 = 2131361868;
	public static final int view33 = 2131361862;
	public static final int view34 = 2131362450;
	public static final int view35 = 2131361871;
	public static final int view36 = 2131361858;
	public static final int view37 = 2131362348;
	public static final int view38 = 2131361971;
	public static final int view39 = 2131362342;
	public static final int view40 = 2131362276;
	public static final int view41 = 2131361870;
	public static final int view42 = 2131362474;
}
