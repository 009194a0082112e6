/*
 * Integer codes for supported banks, with NONE as zero.
 */
package lorbetro.utils;

public class BankType
{
	// NONE = 0
	// SEB = 1
	// SWED = 2
	
	public static int NONE = 0;
	public static int SEB = 1;
	public static int SWED = 2;
}
