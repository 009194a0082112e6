/*
 * Serializable byte bit mask of mobile payment providers, one bit per provider. It has per-bit
 * tests plus checks for whether any provider, or more than one, is enabled.
 */
package lorbetro.utils;

import java.io.Serializable;

public class MobilePaymentType implements Serializable
{
	private static final long serialVersionUID = 7646818959763654114L;
	
	public static final byte NONE = 0x00;
	public static final byte MOBILITY = 0x01;
	public static final byte PAYTAILOR = 0x02;
	public static final byte PAYME = 0x04;
	
	private byte type = 0;
	
	public MobilePaymentType(byte type)
	{
		this.type = type;
	}
	
	public void setType(byte type)
	{
		this.type = type;
	}
	
	public byte getType()
	{
		return this.type;
	}
	
	public boolean hasMobilePaymentSupport()
	{
		// Any nonzero mask counts as support, including bits that have no named provider.
		return this.type != NONE;
	}
	
	public boolean hasMobilitySupport()
	{
		return ((byte)(((this.type) >> 0) & 0x01)) == 1;
	}
	
	public boolean hasPaytailorSupport()
	{
		return ((byte)(((this.type) >> 1) & 0x01)) == 1;
	}
	
	public boolean hasPayMeSupport()
	{
		return ((byte)(((this.type) >> 2) & 0x01)) == 1;
	}
	
	public boolean hasMultipleTypeSupport()
	{
		// For a mask of 0x05, bitCount is 2, so this returns true.
		return Integer.bitCount(this.type) > 1 ? true : false;
	}
}
