/*
 * Byte codes for POS terminal kinds. 0x05 is not assigned, so FDL_D200 is 0x06.
 */
package lorbetro.utils;

public class PosTerminal
{
	// NONE = 0
	// POINT = 1
	// FIRSTDATA = 2
	public static final byte NONE = 0x00;
	public static final byte POINT = 0x01;
	public static final byte FIRSTDATA = 0x02;
	public static final byte INPAS = 0x03;
	public static final byte HALECARDREADER = 0x04;
	public static final byte FDL_D200 = 0x06;
}
