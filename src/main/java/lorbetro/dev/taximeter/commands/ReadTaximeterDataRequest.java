/*
 * Command that asks the taximeter for its identification data, answered by a reply of expected
 * length 37.
 */
package lorbetro.dev.taximeter.commands;

public class ReadTaximeterDataRequest extends HaleRequest {
	
	public ReadTaximeterDataRequest()
	{
		esc = 0x04;
		pra = (byte)0xA7;
		onr = 0x00;
		mnr = new byte[] { 0x01, 0x09 };
		dlc = new byte[] { 0x00 };
		expLength = 37;
	}
	
	@Override
	public byte[] getBytes()
	{
		// Frame is the expected reply length as two bytes, low byte first, then esc, pra, onr, mnr
		// and dlc. For example, 37 becomes 0x25 0x00 and the frame is 8 bytes long.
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
