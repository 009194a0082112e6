/*
 * Builds a 10-byte frame carrying a 16-bit tips value, prefixed by the expected reply length and
 * the fixed header.
 */
package lorbetro.dev.taximeter.commands;

public class WriteTipsRequest extends HaleRequest {
	
	private short tips;
	
	public WriteTipsRequest(short tips) {
		
		esc = 0x04;
		pra = (byte)0xa7;
		onr = 0x00;
		mnr = new byte[] {0x00,0x08};
		dlc = new byte[] {0x02};
		this.tips = tips;
		expLength = 8;
	}

	@Override
	public byte[] getBytes() {
		byte tps[] = new byte[10];
		int rdx = 0;
		int xat = 0;
		// Here the length is little-endian (0x08, 0x00), but the tips value below is big-endian.
		tps[rdx++] = (byte)(expLength & 0x00ff);
		tps[rdx++] = (byte)((expLength & 0xff00) >> 8);
		tps[rdx++] = esc;
		tps[rdx++] = pra;
		tps[rdx++] = onr;
		xat = 0;
		
		while(xat < mnr.length){
			tps[rdx++] = mnr[xat++];
		}
		
		xat = 0;
		
		while(xat < dlc.length){
			tps[rdx++] = dlc[xat++];
		}
		
		// The value goes high byte first: 250 is 0x00FA, sent as 0x00, 0xFA.
		tps[rdx++] = (byte)((tips & 0xff00) >> 8);
		tps[rdx++] = (byte)(tips & 0x00ff);
		return tps;
	}
}
