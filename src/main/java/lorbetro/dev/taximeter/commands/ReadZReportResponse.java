/*
 * Splits the Z-report reply into header, error code and an unparsed payload.
 */
package lorbetro.dev.taximeter.commands;

public class ReadZReportResponse extends HaleResponse {

	public ReadZReportResponse(byte response[])
	{
		esc = response[0];
		pra = response[1];
		onr = response[2];
		mnr = new byte[] { response[3], response[4] };
		
		if (pra == (byte)0xA7) 
		{
			exception = false;
			
			// TODO: parse data
			dlc = new byte[] { response[5], response[6], response[7], response[8] };
			err = new byte[] { response[9], response[10] };
			data = new byte[response.length - 11];
			System.arraycopy(response, 11, data, 0, response.length - 11);
		}
		else if (pra == (byte)0xA0)
		{
			exception = true;
			// An exception reply keeps the usual one-byte dlc layout, with the ERC at bytes 6 and
			// 7.
			dlc = new byte[] { response[5] };
			err = new byte[] { response[6], response[7] };
		}
	}
	
	@Override
	public String getCommandName()
	{
		return "GET Z-REPORT";
	}
}
