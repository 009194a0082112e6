/*
 * Wraps a byte bit mask of accepted card reading methods, from QR at bit 0 through voucher at bit
 * 5. It offers one test per bit and a check for more than one enabled method.
 */
package lorbetro.utils;

public class CardReadingMethod
{
	public static final byte METHOD_QR = 0x01;
	public static final byte METHOD_MAG = 0x02;
	public static final byte METHOD_PASSW = 0x04;
	public static final byte METHOD_LHV = 0x08;
	public static final byte METHOD_MANUAL = 0x10;
	public static final byte METHOD_VOUCHER = 0x20;
	
	public static final byte ALL_AVAILABLE = METHOD_QR | METHOD_MAG | METHOD_PASSW | METHOD_LHV | METHOD_MANUAL | METHOD_VOUCHER;
	
	private byte method = 0;
	
	public CardReadingMethod(byte method)
	{
		this.method = method;
	}
	
	public void setMethod(byte method)
	{
		this.method = method;
	}
	
	public byte getMethod()
	{
		return this.method;
	}
	
	public boolean hasQrSupport()
	{
		// Each test uses the same shift and mask scheme, so bit n matches the constant with value
		// 1 << n.
		return ((byte)(((this.method) >> 0) & 0x01)) == 1;
	}
	
	public boolean hasMagStripeSupport()
	{
		return ((byte)(((this.method) >> 1) & 0x01)) == 1;
	}
	
	public boolean hasPasswordSupport()
	{
		return ((byte)(((this.method) >> 2) & 0x01)) == 1;
	}
	
	public boolean hasLHVSupport()
	{
		return ((byte)(((this.method) >> 3) & 0x01)) == 1;
	}
	
	public boolean hasManualSupport()
	{
		return ((byte)(((this.method) >> 4) & 0x01)) == 1;
	}
	
	public boolean hasVoucherSupport()
	{
		return ((byte)(((this.method) >> 5) & 0x01)) == 1;
	}
	
	public boolean hasMultipleMethodSupport()
	{
		// bitCount runs on the int widening of the byte. For 0x03 it counts 2 and returns true.
		// The defined flags stay below 0x40, so a mask built from them is positive and widening
		// adds no bits.
		return Integer.bitCount(this.method) > 1 ? true : false;
	}
}
