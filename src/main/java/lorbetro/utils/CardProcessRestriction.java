/*
 * Wraps a byte bit mask of process-state restrictions, with one bit per state from bit 0 to bit 5.
 * The whole mask is read and written through getRestriction and setRestriction, and each bit has
 * its own test.
 */
package lorbetro.utils;

public class CardProcessRestriction
{
	public static final byte RESTRICTION_NOT_READY = 0x01;
	public static final byte RESTRICTION_READY = 0x02;
	public static final byte RESTRICTION_WAIT_CLIENT = 0x04;
	public static final byte RESTRICTION_CALLBACK = 0x08;
	public static final byte RESTRICTION_WITH_CLIENT = 0x10;
	public static final byte RESTRICTION_CHECKOUT = 0x20;
	
	/**
	 * The OR of all six flags is 0x3F, so bits 6 and 7 are never set by it.
	 */
	public static final byte ALL_AVAILABLE = RESTRICTION_NOT_READY | RESTRICTION_READY | RESTRICTION_WAIT_CLIENT | RESTRICTION_CALLBACK | RESTRICTION_WITH_CLIENT | RESTRICTION_CHECKOUT;
	
	private byte restriction = 0;
	
	public CardProcessRestriction(byte restriction)
	{
		this.restriction = restriction;
	}
	
	public void setRestriction(byte restriction)
	{
		this.restriction = restriction;
	}
	
	public byte getRestriction()
	{
		return this.restriction;
	}
	
	public boolean hasRestrictionNotReady()
	{
		// Each test shifts its bit down to position 0 and masks with 1. For a mask of 0x06 this
		// test gives false, while the ready and wait-client tests give true.
		return ((byte)(((this.restriction) >> 0) & 0x01)) == 1;
	}
	
	public boolean hasRestrictionReady()
	{
		return ((byte)(((this.restriction) >> 1) & 0x01)) == 1;
	}
	
	public boolean hasRestrictionWaitClient()
	{
		return ((byte)(((this.restriction) >> 2) & 0x01)) == 1;
	}
	
	public boolean hasRestrictionCallback()
	{
		return ((byte)(((this.restriction) >> 3) & 0x01)) == 1;
	}
	
	public boolean hasRestrictionWithClient()
	{
		return ((byte)(((this.restriction) >> 4) & 0x01)) == 1;
	}
	
	public boolean hasRestrictionCheckout()
	{
		return ((byte)(((this.restriction) >> 5) & 0x01)) == 1;
	}
}
