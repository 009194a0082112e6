/*
 * Decodes the reply to a trip-info request and exposes payload fields at fixed offsets. For newer
 * taximeters, the reply starts with a 20-character shift ID, so the header is read after that
 * offset. getPaycheck hands the payload to PaycheckParser and stamps it with the shift ID. The
 * getters read single fields straight from data and expect a normal reply with enough bytes.
 */
package lorbetro.dev.taximeter.commands;

import lorbetro.dev.taximeter.PaycheckParser;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.log.Log;

public class ReadTripInfoResponse extends HaleResponse {
	private final String TAG = ReadTripInfoResponse.class.getSimpleName();
	
	/**
	 * Stays 0 for older taximeters or when the shift ID text cannot be parsed.
	 */
	private long shiftId = 0;
	
	public ReadTripInfoResponse(byte response[], boolean isNewTaximeter)
	{
		int offset = 0;

		// New taximeters prefix the response with a 20-byte shift ID
		if (isNewTaximeter)
		{
			offset = 20;

			// Decoded with the default charset. Long.parseLong rejects spaces or other non-digits,
			// which leaves shiftId at 0 and logs the failure.
			String strShiftId = new String(response, 0, 20);
			shiftId = 0;
			try
			{
				shiftId = Long.parseLong(strShiftId);
			}
			catch (NumberFormatException e)
			{
				Log.e("TRIP_INFO", "Cannot parse SHIFT_ID", e);
			}

			Log.d("TRIP_INFO", "SHIFT ID = " + strShiftId);
			Log.d("TRIP_INFO", "SHIFT ID (long) = " + shiftId);
		}

		esc = response[offset++];
		pra = response[offset++];
		onr = response[offset++];
		mnr = new byte[] { response[offset++], response[offset++] };
		dlc = new byte[] { response[offset++] };
		
		if (pra == (byte)0xA7)
		{
			exception = false;
			
			err = new byte[] { response[offset++], response[offset++] };
			// The payload is everything after the header, whether or not the 20-byte prefix was
			// present.
			data = new byte[response.length - offset];
			System.arraycopy(response, offset, data, 0, response.length - offset);
		}
		else if (pra == (byte)0xA0)
		{
			exception = true;
			err = new byte[] { response[offset++], response[offset++] };
		}
	}
	
	/**
	 * Returns null unless hasPaycheck would return true; both use the same condition.
	 */
	public Paycheck getPaycheck()
	{
		if (!exception && err[0] == 0 && err[1] == 0 && (data != null && data.length != 0))
		{
			Paycheck p = PaycheckParser.parsePaycheck(data, 0);
			p.SHIFT_ID = shiftId;
			return p;
		}
		return null;
	}
	
	public boolean hasPaycheck()
	{
		return !exception && err[0] == 0 && err[1] == 0 && (data != null && data.length != 0);
	}
	
	public byte getTaximeterStatus()
	{
		// Low nibble of data[36]; getTaximeterSubstatus takes the high nibble. For example, 0x53
		// gives status 3 and substatus 5.
		return (byte)(data[36] & 0x0F);
	}
	
	public byte getTaximeterSubstatus()
	{
		return (byte)((data[36] & 0xF0) >> 4);
	}
	
	public int getReceiptNum()
	{
		// Unsigned 16-bit big-endian value from data[27..28], corrected as in the other getters
		// here.
		int res = (short)(((data[27] << 8) & 0xFF00) + ((data[28] << 0) & 0xFF));
		if (res < 0) res+=0xFFFF + 1;
		Log.d(TAG, "RECEIPT NUM = " + res);
		return res;
	}
	
	public int getFare()
	{
		// 24-bit big-endian value from data[6..8]. It is always non-negative, so no correction is
		// needed.
		int res = ((data[6] << 16) & 0xFF0000) + ((data[7] << 8) & 0xFF00) + ((data[8] << 0) & 0xFF);
		Log.d(TAG, "FARE = " + res);
		return res;
	}
	
	public int getExtras()
	{
		int res = (short)(((data[9] << 8) & 0xFF00) + ((data[10] << 0) & 0xFF));
		if (res < 0) res+=0xFFFF + 1;
		Log.d(TAG, "EXTRAS = " + res);
		return res;
	}
	
	public int getTips()
	{
		int res = (short)(((data[23] << 8) & 0xFF00) + ((data[24] << 0) & 0xFF));
		if (res < 0) res+=0xFFFF + 1;
		Log.d(TAG, "TIPS = " + res);
		return res;
	}
	
	public boolean isStornofahrt()
	{
		// True when bit 1 of data[19] is set.
		byte b = (byte)((data[19] >> 1) & 0x01);
		return (b == 0x01);
	}
	
	@Override
	public String getCommandName()
	{
		return "GET RECEIPT";
	}
}
