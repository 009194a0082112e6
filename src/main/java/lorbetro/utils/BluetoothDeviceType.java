/*
 * String constants naming two Bluetooth device kinds, LIGHT and FULL.
 */
package lorbetro.utils;

public class BluetoothDeviceType {
	public static final String LIGHT = "LIGHT";
	public static final String FULL = "FULL";
}
