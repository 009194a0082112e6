/*
 * Integer codes for how a driver registers: none, PIN, card or key.
 */
package belmeria.utils;

public class DriverRegistrationType {
	public static final int REG_NONE = 666;
	public static final int REG_PIN = 1;
	public static final int REG_CARD = 2;
	public static final int REG_KEY = 3;


}
