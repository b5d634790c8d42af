/*
 * Adds no members of its own and only places ValueProvider under this package.
 */
package Veid;

import app.supply.ValueProvider;

public interface ValueSource extends ValueProvider {
}
