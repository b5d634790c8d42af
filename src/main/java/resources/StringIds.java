/*
 * Holds a single int compile-time constant that javac inlines into any class using it.
 */
package resources;

public abstract class StringIds {
	public static final int string01 = 2131034112;
}
