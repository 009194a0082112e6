/*
 * Builds an 11-byte frame whose three-byte payload packs a price and a type, prefixed by the
 * expected reply length.
 */
package lorbetro.dev.taximeter.commands;

public class WriteFixedPriceRequest extends HaleRequest {
	
	private byte type;
	private int price;
	
	public WriteFixedPriceRequest(byte type, int price) {
		
		esc = 0x04;
		pra = (byte)0xa7;
		onr = 0x00;
		mnr = new byte[] {0x01,0x06};
		dlc = new byte[] {0x03};
		this.type = type;
		this.price = price;
		expLength = 8;
	}

	@Override
	public byte[] getBytes() {
		byte fps[] = new byte[11];
		int rdx = 0;
		int xat = 0;
		fps[rdx++] = (byte)(expLength & 0x00ff);
		fps[rdx++] = (byte)((expLength & 0xff00) >> 8);
		fps[rdx++] = esc;
		fps[rdx++] = pra;
		fps[rdx++] = onr;
		xat = 0;
		
		while(xat < mnr.length){
			fps[rdx++] = mnr[xat++];
		}
		
		xat = 0;
		
		while(xat < dlc.length){
			fps[rdx++] = dlc[xat++];
		}
		
		// type sits at bit 20 above the price. For example, type 1 and price 500 give 0x1001F4,
		// sent as 0x10, 0x01, 0xF4. Price bits from 20 up overlap type, and bits above 23 are
		// dropped.
		int f = 0 |(price) | (type << 20);
		fps[rdx++] = (byte)((f & 0xff0000) >> 16);
		fps[rdx++] = (byte)((f & 0xff00) >> 8);
		fps[rdx++] = (byte)(f & 0x00ff);
		return fps;
	}
}
