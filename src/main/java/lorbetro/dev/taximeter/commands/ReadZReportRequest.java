/*
 * Command that requests the Z-report, expecting a reply of up to 150 bytes.
 */
package lorbetro.dev.taximeter.commands;

public class ReadZReportRequest extends HaleRequest {

	public ReadZReportRequest()
	{
		esc = 0x04;
		pra = (byte)0xA7;
		onr = 0x00;
		mnr = new byte[] { 0x01, 0x0C };
		dlc = new byte[] { 0x00 };
		expLength = 150;
	}
	
	@Override
	public byte[] getBytes()
	{
		// 8-byte frame; 150 becomes the length prefix 0x96 0x00.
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
