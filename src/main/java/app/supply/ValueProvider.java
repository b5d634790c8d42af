/*
 * Declares a single method returning some value as a plain Object.
 */
package app.supply;

public interface ValueProvider {
    Object get();
}
