/*
 * Builds a 10-byte frame carrying a 16-bit function value under header code 0x00 0x04, after the
 * expected reply length.
 */
package lorbetro.dev.taximeter.commands;

public class WriteTaximeterFunctionRequest extends HaleRequest {
	
	private short tfc;
	
	public WriteTaximeterFunctionRequest(short tfc) {
		
		esc = 0x04;
		pra = (byte)0xa7;
		onr = 0x00;
		mnr = new byte[] {0x00,0x04};
		dlc = new byte[] {0x02};
		this.tfc = tfc;
		expLength = 8;
	}

	@Override
	public byte[] getBytes() {
		byte tfc[] = new byte[10];
		int rdx = 0;
		int xat = 0;
		// The reply length is written low byte first, the reverse of the payload order below.
		tfc[rdx++] = (byte)(expLength & 0x00ff);
		tfc[rdx++] = (byte)((expLength & 0xff00) >> 8);
		tfc[rdx++] = esc;
		tfc[rdx++] = pra;
		tfc[rdx++] = onr;
		xat = 0;
		
		while(xat < mnr.length){
			tfc[rdx++] = mnr[xat++];
		}
		
		xat = 0;
		
		while(xat < dlc.length){
			tfc[rdx++] = dlc[xat++];
		}
		
		// The value goes high byte first, so 0x0301 is sent as 0x03, 0x01.
		tfc[rdx++] = (byte)((this.tfc & 0xff00) >> 8);
		tfc[rdx++] = (byte)(this.tfc & 0x00ff);
		return tfc;
	}
}
