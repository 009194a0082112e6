/*
 * Splits a SET TIPS reply into header fields, a two-byte error code and any payload.
 */
package lorbetro.dev.taximeter.commands;

public class WriteTipsResponse extends HaleResponse {
	
	public WriteTipsResponse(byte[] data){
		esc = data[0];
		pra = data[1];
		onr = data[2];
		mnr = new byte[] {data[3],data[4]};
		dlc = new byte[] {data[5]};
		
		// This needs at least 8 bytes. With 0xa7, bytes from index 8 on become data. With 0xa0,
		// only exception and err are set.
		if(pra == (byte)0xa7){
			exception = false;
			err = new byte[] {data[6],data[7]};
			this.data = new byte[data.length - 8];
			System.arraycopy(data, 8, this.data, 0, data.length - 8);
		}else if(pra == (byte)0xa0){
			exception = true;
			err = new byte[] {data[6],data[7]};
		}
	}

	@Override
	public String getCommandName() {
		return "SET TIPS";
	}
}
