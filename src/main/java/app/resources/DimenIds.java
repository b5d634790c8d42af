/*
 * Two int id constants kept as compile-time values.
 */
package app.resources;

public abstract class DimenIds {

	public static final int dimenA = 2131165280;
	public static final int dimenB = 2131165279;

}
