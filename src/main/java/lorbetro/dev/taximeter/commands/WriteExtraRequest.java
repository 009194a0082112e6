/*
 * Builds a 10-byte frame whose 16-bit payload is the extra amount, with a flag from code placed in
 * its top bit.
 */
package lorbetro.dev.taximeter.commands;

public class WriteExtraRequest extends HaleRequest {
	
	private byte code;
	private short extra;
	
	public WriteExtraRequest(byte code, short extra) {
		
		esc = 0x04;
		pra = (byte)0xa7;
		onr = 0x00;
		mnr = new byte[] {0x00,0x05};
		dlc = new byte[] {0x02};
		this.code = code;
		this.extra = extra;
		expLength = 8;
	}

	@Override
	public byte[] getBytes() {
		byte extra[] = new byte[10];
		int rdx = 0;
		int xat = 0;
		extra[rdx++] = (byte)(expLength & 0x00ff);
		extra[rdx++] = (byte)((expLength & 0xff00) >> 8);
		extra[rdx++] = esc;
		extra[rdx++] = pra;
		extra[rdx++] = onr;
		xat = 0;
		
		while(xat < mnr.length){
			extra[rdx++] = mnr[xat++];
		}
		
		xat = 0;
		
		while(xat < dlc.length){
			extra[rdx++] = dlc[xat++];
		}
		
		// Only bit 0 of code survives the cast back to short, so code 1 with extra 0x0123 sends
		// 0x81, 0x23. The field keeps the ORed bit after the call.
		this.extra |= code<<15;
		extra[rdx++] = (byte)((this.extra & 0xff00) >> 8);
		extra[rdx++] = (byte)(this.extra & 0x00ff);
		return extra;
	}
}
