/*
 * Forty-five int view id constants used as fixed lookup keys. The numbers are all distinct:
 * thirty-three of them fill one unbroken run of consecutive values, and the other twelve sit in a
 * second, higher run with a single gap. The numbering of the constant names does not follow the
 * numeric order of the values, so a name's position says nothing about its value or its
 * neighbours. A new or changed value must not repeat an existing one, or two lookups would collide
 * and a switch over these constants would fail to compile.
 */
package app.resources;

public abstract class ViewIds {

	/**
	 * For example viewId12 holds the lowest value of the lower run and viewId01 its highest, so
	 * reading the names in order does not walk the values in order.
	 */
	public static final int viewId01 = 2131361854;
	public static final int viewId02 = 2131361831;
	public static final int viewId03 = 2131361837;
	public static final int viewId04 = 2131361844;
	public static final int viewId05 = 2131361823;
	public static final int viewId06 = 2131361838;
	public static final int viewId07 = 2131361848;
	public static final int viewId08 = 2131361834;
	public static final int viewId09 = 2131361839;
	public static final int viewId10 = 2131361842;
	public static final int viewId11 = 2131361853;
	public static final int viewId12 = 2131361822;
	/**
	 * This is where the higher run begins; within it, viewId15 holds the smallest value and
	 * viewId23 the largest.
	 */
	public static final int viewId13 = 2131362429;
	public static final int viewId14 = 2131362428;
	public static final int viewId15 = 2131362423;
	public static final int viewId16 = 2131362424;
	public static final int viewId17 = 2131362434;
	public static final int viewId18 = 2131362431;
	public static final int viewId19 = 2131361827;
	public static final int viewId20 = 2131361852;
	public static final int viewId21 = 2131362433;
	public static final int viewId22 = 2131361840;
	public static final int viewId23 = 2131362435;
	public static final int viewId24 = 2131361843;
	public static final int viewId25 = 2131361845;
	public static final int viewId26 = 2131361850;
	public static final int viewId27 = 2131361832;
	public static final int viewId28 = 2131361847;
	public static final int viewId29 = 2131362425;
	public static final int viewId30 = 2131361835;
	public static final int viewId31 = 2131361849;
	public static final int viewId32 = 2131362427;
	public static final int viewId33 = 2131361836;
	public static final int viewId34 = 2131361825;
	public static final int viewId35 = 2131361828;
	public static final int viewId36 = 2131361826;
	public static final int viewId37 = 2131362426;
	public static final int viewId38 = 2131361830;
	public static final int viewId39 = 2131361824;
	public static final int viewId40 = 2131361851;
	public static final int viewId41 = 2131361833;
	public static final int viewId42 = 2131361846;
	public static final int viewId43 = 2131361841;
	public static final int viewId44 = 2131361829;
	public static final int viewId45 = 2131362430;

}
