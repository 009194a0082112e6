/*
 * Command that asks for trip or receipt data. The expected reply length is either fixed or derived
 * from a given payload size.
 */
package lorbetro.dev.taximeter.commands;

public class ReadTripInfoRequest extends HaleRequest {

	public ReadTripInfoRequest()
	{
		esc = 0x04;
		pra = (byte)0xA7;
		onr = 0x00;
		mnr = new byte[] { 0x01, 0x03 };
		dlc = new byte[] { 0x00 };
		expLength = 61;
	}

	/**
	 * Adds 8 for the header a reply carries before its payload: esc, pra, onr, two mnr bytes, dlc
	 * and two error bytes. The default constructor's 61 therefore means a 53-byte payload.
	 */
	public ReadTripInfoRequest(short paycheckDataLength)
	{
		esc = 0x04;
		pra = (byte)0xA7;
		onr = 0x00;
		mnr = new byte[] { 0x01, 0x03 };
		dlc = new byte[] { 0x00 };
		expLength = (short)(paycheckDataLength + 8);
	}

	@Override
	public byte[] getBytes()
	{
		// Builds the same 8-byte frame as the other parameterless requests, with the length prefix
		// low byte first.
		byte res[] = new byte[mnr.length + dlc.length + 5];
		int index = 0;
		
		res[index++] = (byte)(expLength & 0xFF);
		res[index++] = (byte)((expLength & 0xFF00) >> 8);
		res[index++] = esc;
		res[index++] = pra;
		res[index++] = onr;
		for (byte val : mnr)
			res[index++] = val;
		for (byte val : dlc)
			res[index++] = val;
		
		return res;
	}
}
