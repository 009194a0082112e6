/*
 * Declares a single callback, refresh, that takes and returns nothing.
 */
package belmeria.network;

public interface FPO_UpdateListener {
	void refresh();
}
