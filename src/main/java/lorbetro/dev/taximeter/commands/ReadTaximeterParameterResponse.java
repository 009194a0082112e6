/*
 * Decodes the reply to a parameter read. The constructor splits the header and copies the payload
 * after byte 8. The accessors then read that payload as a 2-byte code followed by a 4-byte value,
 * so data must hold at least 6 bytes; hasResult tells whether a payload is present.
 */
package lorbetro.dev.taximeter.commands;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

public class ReadTaximeterParameterResponse extends HaleResponse {

	public ReadTaximeterParameterResponse(byte response[])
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
		}
		else if (pra == (byte)0xA0)
		{
			exception = true;
			err = new byte[] { response[6], response[7] };
		}
	}
	
	/**
	 * Code from data[0..1], big-endian, returned as a signed short.
	 */
	public short getPinCode()
	{
		short res = (short)(((data[1] << 0) & 0xFF) + ((data[0] << 8) & 0xFF00));
		return res;
	}
	
	/**
	 * For codes 1 to 20, the value is data[2] times one million plus the 24-bit number in
	 * data[3..5]. For example, 2 and 0x00 0x01 0x00 give 2,000,256. Because data[2] is a signed
	 * byte, values of 0x80 and above count as negative. Other codes read data[2..5] as a
	 * big-endian int.
	 */
	public int getValue()
	{
		short pcode = getPinCode();
		if (pcode >= 1 && pcode <= 20)
		{
			byte bytes[] = { (byte)0x00, data[3], data[4], data[5] };
			ByteBuffer wrapped = ByteBuffer.wrap(bytes);   
			int num = wrapped.getInt();  
			return (data[2] * 1000000) + num;
		}
		else
		{
			ByteBuffer wrapped = ByteBuffer.wrap(data, 2, 4);   
			int num = wrapped.getInt();  
			return num;
		}
	}
	
	public byte[] getValueBytes()
	{
		return Arrays.copyOfRange(data, 2, 6);
	}
	
	/**
	 * Adds readable text only for codes 1792, 1840 and 1841; any other code gives an empty string.
	 * For code 1841, the year is read as a big-endian short from data[4..5].
	 */
	public String getParameterDetails()
	{
		String res = "";
		
		short pcode = getPinCode();
		switch (pcode)
		{
			case 1792:
				res = "P.CSU";
				break;
			case 1840:
				res = String.format(Locale.getDefault(), "TAX Time = %02d:%02d:%02d", data[3], data[4], data[5]);
				break;
			case 1841:
				res = String.format(Locale.getDefault(), "TAX Date = %02d.%02d.%04d", data[2], data[3], ByteBuffer.wrap(data, 4, 2).getShort());
				break;
		}
		
		return res;
	}
	
	/**
	 * Same test that ReadTripInfoResponse uses for a paycheck: a normal reply with a zero FERC and
	 * a non-empty payload.
	 */
	public boolean hasResult()
	{
		return !exception && err[0] == 0 && err[1] == 0 && (data != null && data.length != 0);
	}
	
	public String toReadableString()
	{
		String res = String.format(Locale.getDefault(), "PCODE = %d\nVALUE = %d\n\n%s", getPinCode(), getValue(), getParameterDetails());
		return res;
	}
	
	@Override
	public String getCommandName()
	{
		return "GET PARAMETER";
	}
}
