/*
 * Holds one string constant naming a Bluetooth protocol version.
 */
package lorbetro.utils;

public class BluetoothProtocol {
	public static final String BT3 = "3";
}
