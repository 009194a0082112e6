/*
 * Serializable per-trip state: the last counter value, fixed price, discount, tariff, auto-payment
 * card, voucher and added extras, plus the file name constant TRIP_FILE_NAME. The constructor and
 * clear() set the same defaults, so a cleared instance matches a fresh one. list() renders the
 * scalar fields as text for logging.
 */
package lorbetro.utils;

import java.io.Serializable;
import java.util.ArrayList;

import lorbetro.log.Log;

public class TripRuntimeSettings implements Serializable
{
	public final static String TRIP_FILE_NAME = "trip.xmain";
	
	/**
	 * This is a non-transient instance field, so it is written along with each serialized object.
	 */
	private final String TAG = TripRuntimeSettings.class.getSimpleName();
	
	/**
	 * -1 is the reset value set by both the constructor and clear().
	 */
	public int lastValue_Counter_11 = -1;
	public long fixedPriceId = 0;
	public long discountId = 0;
	public String discountCard = "";
	public double discountPerCent = 0.0;
	public long tariffId = 0;
	public String autoPaymentCard = "";
	public String autoPaymentCardOwner = "";
	/**
	 * extras stays null until the first addExtra, and clear() sets it back to null, so readers
	 * must check for null.
	 */
	public ArrayList<PredefinedExtra> extras;
	
	public String voucherUUID = "";
	public long voucherId = 0;
	
	public TripRuntimeSettings()
	{
		Log.d(TAG, "new instance");
		lastValue_Counter_11 = -1;
		fixedPriceId = 0;
		discountId = 0;
		discountCard = "";
		discountPerCent = 0.0;
		tariffId = 0;
		autoPaymentCard = "";
		autoPaymentCardOwner = "";
		voucherUUID = "";
		voucherId = 0;
		if (extras != null)
		{
			extras.clear();
			extras = null;
		}
	}

	/**
	 * The list is created on first use, and duplicate entries are kept.
	 */
	public void addExtra(PredefinedExtra pe)
	{
		if (this.extras == null)
			this.extras = new ArrayList<PredefinedExtra>();
		this.extras.add(pe);
	}
	
	public void clear()
	{
		Log.d(TAG, "clear()");
		lastValue_Counter_11 = -1;
		fixedPriceId = 0;
		discountId = 0;
		discountCard = "";
		discountPerCent = 0.0;
		tariffId = 0;
		autoPaymentCard = "";
		autoPaymentCardOwner = "";
		voucherUUID = "";
		voucherId = 0;
		// The list is emptied before the reference is dropped, which also empties it for any other
		// holder of the same list.
		if (this.extras != null)
		{
			this.extras.clear();
			this.extras = null;
		}
	}
	
	/**
	 * Only the scalar fields are listed. extras and TAG are left out.
	 */
	public String list()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("lastValue_Counter_11 = " + lastValue_Counter_11 + "\n");
		sb.append("fixedPriceId = " + fixedPriceId + "\n");
		sb.append("discountId = " + discountId + "\n");
		sb.append("discountCard = " + discountCard + "\n");
		sb.append("discountPerCent = " + discountPerCent + "\n");
		sb.append("tariffId = " + tariffId + "\n");
		sb.append("autoPaymentCard = " + autoPaymentCard + "\n");
		sb.append("autoPaymentCardOwner = " + autoPaymentCardOwner + "\n");
		sb.append("voucherUUID = " + voucherUUID + "\n");
		sb.append("voucherId = " + voucherId + "\n");
		return sb.toString();
	}
}
