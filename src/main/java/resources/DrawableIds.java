/*
 * Declares 13 distinct int compile-time constants, which javac inlines into callers, in a class
 * that holds no behaviour.
 */
package resources;

public abstract class DrawableIds {
	/**
	 * These are not declared in numeric order: drawable04 (2131165206) is the smallest and
	 * drawable03 (2131165986) the largest.
	 */
	public static final int drawable01 = 2131165982;
	public static final int drawable02 = 2131165207;
	public static final int drawable03 = 2131165986;
	public static final int drawable04 = 2131165206;
	public static final int drawable05 = 2131165239;
	public static final int drawable06 = 2131165983;
	public static final int drawable07 = 2131165226;
	public static final int drawable08 = 2131165243;
	public static final int drawable09 = 2131165238;
	public static final int drawable10 = 2131165245;
	public static final int drawable11 = 2131165225;
	public static final int drawable12 = 2131165985;
	public static final int drawable13 = 2131165244;
}
