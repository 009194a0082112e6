/*
 * Builds a 10-byte frame that writes a 16-bit driver number: a two-byte expected reply length, the
 * fixed header, then the value.
 */
package lorbetro.dev.taximeter.commands;

public class WriteDriverNumberRequest extends HaleRequest {
	
	private short driverNum;
	
	public WriteDriverNumberRequest(short driverNum) {
		
		esc = 0x04;
		pra = (byte)0xa7;
		onr = 0x00;
		mnr = new byte[] {0x00,0x01};
		dlc = new byte[] {0x02};
		this.driverNum = driverNum;
		expLength = 8;
	}

	@Override
	public byte[] getBytes() {
		byte driverNum[] = new byte[10];
		int rdx = 0;
		int xat = 0;
		// expLength goes out low byte first (8 becomes 0x08, 0x00), while the payload later goes
		// high byte first.
		driverNum[rdx++] = (byte)(expLength & 0x00ff);
		driverNum[rdx++] = (byte)((expLength & 0xff00) >> 8);
		driverNum[rdx++] = esc;
		driverNum[rdx++] = pra;
		driverNum[rdx++] = onr;
		xat = 0;
		
		while(xat < mnr.length){
			driverNum[rdx++] = mnr[xat++];
		}
		
		xat = 0;
		
		while(xat < dlc.length){
			driverNum[rdx++] = dlc[xat++];
		}
		
		// The value is written high byte first, so 0x1234 ends as 0x12, 0x34.
		driverNum[rdx++] = (byte)((this.driverNum & 0xff00) >> 8);
		driverNum[rdx++] = (byte)(this.driverNum & 0x00ff);
		return driverNum;
	}
}
