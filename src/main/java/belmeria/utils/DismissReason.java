/*
 * Integer codes for the three ways a dismissal happens, numbered 1 to 3.
 */
package belmeria.utils;

public class DismissReason {
	
	public static final int DISMISS_BY_ZONE_RESOLVER = 1;
	public static final int DISMISS_BY_HAND = 2;
	public static final int DISMISS_BY_TIMEOUT = 3;
}
