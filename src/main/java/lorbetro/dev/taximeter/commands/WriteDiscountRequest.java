/*
 * Command that sends a discount percentage to the taximeter and expects only the 8-byte header as
 * its reply.
 */
package lorbetro.dev.taximeter.commands;

public class WriteDiscountRequest extends HaleRequest {

	private short discount;
	
	public WriteDiscountRequest(short percent)
	{
		esc = 0x04;
		pra = (byte)0xA7;
		onr = 0x00;
		mnr = new byte[] { 0x01, 0x0B };
		dlc = new byte[] { 0x02 };
		discount = percent;
		expLength = 8;
	}
	
	@Override
	public byte[] getBytes()
	{
		// 10 bytes: the 5 fixed header bytes, 2 for mnr, 1 for dlc and 2 for the discount.
		byte res[] = new byte[mnr.length + dlc.length + (Short.SIZE / Byte.SIZE) + 5];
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
		
		// Discount is written high byte first; for example, 15 becomes 0x00 0x0F.
		res[index++] = (byte)((discount & 0xFF00) >> 8);
		res[index++] = (byte)(discount & 0xFF);
		
		return res;
	}
}
