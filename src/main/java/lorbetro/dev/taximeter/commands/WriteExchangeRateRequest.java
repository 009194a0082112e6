/*
 * Builds a 10-byte frame carrying a 16-bit value under header code 0x00 0x0a, prefixed by the
 * expected reply length.
 */
package lorbetro.dev.taximeter.commands;

public class WriteExchangeRateRequest extends HaleRequest {
	
	private short wuf;
	
	public WriteExchangeRateRequest(short wuf) {
		
		esc = 0x04;
		pra = (byte)0xa7;
		onr = 0x00;
		mnr = new byte[] {0x00,0x0a};
		dlc = new byte[] {0x02};
		this.wuf = wuf;
		expLength = 8;
	}

	@Override
	public byte[] getBytes() {
		byte wuf[] = new byte[10];
		int rdx = 0;
		int xat = 0;
		// The length prefix is little-endian (0x08, 0x00), but the value at the end is big-endian.
		wuf[rdx++] = (byte)(expLength & 0x00ff);
		wuf[rdx++] = (byte)((expLength & 0xff00) >> 8);
		wuf[rdx++] = esc;
		wuf[rdx++] = pra;
		wuf[rdx++] = onr;
		xat = 0;
		
		while(xat < mnr.length){
			wuf[rdx++] = mnr[xat++];
		}
		
		xat = 0;
		
		while(xat < dlc.length){
			wuf[rdx++] = dlc[xat++];
		}
		
		// The value is written high byte first: 0x0102 is sent as 0x01, 0x02.
		wuf[rdx++] = (byte)((this.wuf & 0xff00) >> 8);
		wuf[rdx++] = (byte)(this.wuf & 0x00ff);
		return wuf;
	}
}
