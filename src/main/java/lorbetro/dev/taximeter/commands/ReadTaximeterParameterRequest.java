/*
 * Command that reads one taximeter parameter selected by a 16-bit code, expecting a 14-byte reply.
 */
package lorbetro.dev.taximeter.commands;

public class ReadTaximeterParameterRequest extends HaleRequest {

	private short pcode;
	
	public ReadTaximeterParameterRequest(short pcode)
	{
		esc = 0x04;
		pra = (byte)0xA7;
		onr = 0x00;
		mnr = new byte[] { 0x00, 0x0D };
		dlc = new byte[] { 0x02 };
		this.pcode = pcode;
		expLength = 14;
	}
	
	@Override
	public byte[] getBytes()
	{
		// 10 bytes in all: the 5 fixed header bytes, 2 for mnr, 1 for dlc and 2 for the code.
		byte res[] = new byte[mnr.length + dlc.length + (Short.SIZE / Byte.SIZE) + 5];
		int index = 0;
		
		res[index++] = (byte)(expLength & 0xFF);
		res[index++] = (byte)((expLength & 0xFF00)>>8);
		res[index++] = esc;
		res[index++] = pra;
		res[index++] = onr;
		
		for (byte val : mnr)
			res[index++] = val;
		
		for (byte val : dlc)
			res[index++] = val;
		
		// The parameter code is written high byte first, while the length prefix at the front of
		// the frame is low byte first.
		res[index++] = (byte)((pcode & 0xFF00)>>8);
		res[index++] = (byte)(pcode & 0xFF);
		
		return res;
	}
}
