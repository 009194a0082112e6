/*
 * Integer codes for the two FTP modes, active and passive.
 */
package lorbetro.utils;

public class FtpMode {

	public static int ACTIVE = 1;
	public static int PASSIVE = 2;
}
