/*
 * Decodes the reply to the identification-data request. On a normal reply, it copies the payload
 * after the 8-byte header and parses it into a Kenndaten structure at fixed offsets. On an
 * exception reply, only the ERC code is kept and kenndaten stays null.
 */
package lorbetro.dev.taximeter.commands;

import lorbetro.dev.taximeter.structures.Kenndaten;
import lorbetro.log.Log;

public class ReadTaximeterDataResponse extends HaleResponse {
	public Kenndaten kenndaten;
	
	public ReadTaximeterDataResponse(byte[] response)
	{
		esc = response[0];
		pra = response[1];
		onr = response[2];
		mnr = new byte[] { response[3], response[4] };
		dlc = new byte[] { response[5] };
		
		if (pra == (byte)0xA7)
		{
			exception = false;
			
			err = new byte[] { response[6], response[7] };
			data = new byte[response.length - 8];
			System.arraycopy(response, 8, data, 0, response.length - 8);
			parseKenndaten(data);
		}
		else if (pra == (byte)0xA0)
		{
			exception = true;
			err = new byte[] { response[6], response[7] };
		}
	}
	
	/**
	 * Reads fixed offsets up to data[28], so the payload must be at least 29 bytes long.
	 */
	private void parseKenndaten(byte data[])
	{
		kenndaten = new Kenndaten();
		kenndaten.FORMAT = data[0];
		// The 16-bit big-endian value is cast to short and then raised by 0x10000 when negative,
		// so it reads as unsigned. For example, bytes 0xFF 0xFE give short -2, which becomes
		// 65534.
		int tmp = (short)(((data[1] << 8) & 0xFF00) + ((data[2] << 0) & 0xFF));
		if (tmp < 0) tmp+=0xFFFF + 1;
		kenndaten.ACTUAL_CRC = Integer.toString(tmp);
		
		tmp = (short)(((data[3] << 8) & 0xFF00) + ((data[4] << 0) & 0xFF));
		if (tmp < 0) tmp+=0xFFFF + 1;
		kenndaten.FUTURE_CRC = Integer.toString(tmp);
		
		// A 24-bit big-endian value always fits in a positive int, so no sign correction is needed
		// here.
		tmp = ((data[5] << 16) & 0xFF0000) + ((data[6] << 8) & 0xFF00) + (data[7] << 0 & 0xFF);
		kenndaten.TM_SERIAL = Integer.toString(tmp);
		
		kenndaten.TM_PATCHLEVEL = data[8];
		kenndaten.TM_STATUS = data[9];
		tmp = (short)(((data[10] << 8) & 0xFF00) + ((data[11] << 0) & 0xFF));
		if (tmp < 0) tmp+=0xFFFF + 1;
		kenndaten.DRIVER_NUM = Integer.toString(tmp);
		
		tmp = (short)((((data[12] << 8) & 0xFF00)) + ((data[13] << 0) & 0xFF));
		if (tmp < 0) tmp+=0xFFFF + 1;
		kenndaten.CAR_NUM = Integer.toString(tmp);
		
		tmp = (short)((((data[14]<<8)&0xFF00)) + ((data[15]<<0)&0xFF));
		if (tmp < 0) tmp+=0xFFFF + 1;
		kenndaten.IMPKM = tmp;
		kenndaten.TM_CATEGORY = data[16];
		kenndaten.TM_TYPE = data[17];
		// These string fields decode raw bytes with the platform default charset.
		kenndaten.SW_KENNUNG = new String(data, 18, 5);
		
		// This string is only logged; the stored date comes from the three bytes formatted below.
		String date = new String(data, 23, 3);
		Log.i("KENNDATEN", "DATE = " + date);
		
		byte day = data[23];
		byte month = data[24];
		byte year = data[25];
		// Each byte is printed as two hex digits and joined with dots. For example, 0x15 0x03 0x22
		// gives "15.03.22".
		kenndaten.SW_INITDATUM = String.format("%02X", day) + ".";
		kenndaten.SW_INITDATUM += String.format("%02X", month) + ".";
		kenndaten.SW_INITDATUM += String.format("%02X", year);

		kenndaten.SW_LANDERSTANDARD = new String(data, 26, 3);
		
		Log.d("KENNDATEN", "KENNDATEN: " + kenndaten.toString());
	}
	
	@Override
	public String getCommandName()
	{
		return "GET KENNDATEN";
	}
}
