/*
 * Builds a 9-byte frame that writes a single tariff number byte after the expected reply length
 * and header.
 */
package lorbetro.dev.taximeter.commands;

public class WriteTariffNumRequest extends HaleRequest {
	
	private byte tariffNum;
	
	public WriteTariffNumRequest(byte tariffNum) {
		
		esc = 0x04;
		pra = (byte)0xa7;
		onr = 0x00;
		mnr = new byte[] {0x00,0x07};
		dlc = new byte[] {0x01};
		this.tariffNum = tariffNum;
		expLength = 8;
	}

    @Override
	public byte[] getBytes() {
		byte mp[] = new byte[9];
		int rdx = 0;
		int xat = 0;
		// The length 8 goes out little-endian as 0x08, 0x00. The header then takes seven bytes,
		// leaving index 8 for the tariff byte.
		mp[rdx++] = (byte)(expLength & 0x00ff);
		mp[rdx++] = (byte)((expLength & 0xff00) >> 8);
		mp[rdx++] = esc;
		mp[rdx++] = pra;
		mp[rdx++] = onr;
		xat = 0;
		
		while(xat < mnr.length){
			mp[rdx++] = mnr[xat++];
		}
		
		xat = 0;
		
		while(xat < dlc.length){
			mp[rdx++] = dlc[xat++];
		}
		
		mp[rdx++] = tariffNum;
		return mp;
	}
}
