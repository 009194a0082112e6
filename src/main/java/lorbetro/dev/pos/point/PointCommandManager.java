/*
 * Builds the byte frames the app sends to a payment terminal. getState and getLoyaltyCardData
 * assemble frames by hand: STX, fields separated by FS, ETX, then two check bytes from calcCrc,
 * trimmed to the written length. The other builders fill the data fields of packet objects and
 * return their getBytes output. Sale, void and batch requests are all StartOfOperation packets
 * that differ in which fields they set. ACK and NAK are single control bytes with no framing.
 */
package lorbetro.dev.pos.point;

import lorbetro.dev.pos.point.commands.ConnectionStatus;
import lorbetro.dev.pos.point.commands.Packet8;
import lorbetro.dev.pos.point.commands.PacketFA;
import lorbetro.dev.pos.point.commands.PacketFR;
import lorbetro.dev.pos.point.commands.PacketYA;
import lorbetro.dev.pos.point.commands.SendDataResponse;
import lorbetro.dev.pos.point.commands.StartOfOperation;
import lorbetro.log.Log;
import lorbetro.utils.BankType;

public class PointCommandManager {

	public static String TAG = "POINT_CMD";
	
	/**
	 * After the request code come the app version, the fixed "4.6.6" string and the
	 * start-of-operation code. The frame is built in a 200-byte buffer, so the version text must
	 * keep it within that size.
	 */
	public static byte[] getState() {
		Log.d(TAG, "getState()");
		byte[] arrToSend = new byte[200];
		int i = 0;
		arrToSend[i++] = CharacterSet.ERC_CMD_STX;
		arrToSend[i++] = CharacterSet.PCK_NR_GET_STATE_REQUEST;
		arrToSend[i++] = CharacterSet.ERC_CMD_FS;
		
		byte[] arrData = lorbetro.config.XBTConfig.APP_VER.getBytes();
		for (byte b : arrData) {
			arrToSend[i++] = b;
		}							
		arrToSend[i++] = CharacterSet.ERC_CMD_FS;
		
		arrData =  "4.6.6".getBytes();
		for (byte b : arrData) {
			arrToSend[i++] = b;
		}
		arrToSend[i++] = CharacterSet.ERC_CMD_FS;
		arrToSend[i++] = CharacterSet.PCK_NR_START_OF_OPERATION;
		arrToSend[i++] = CharacterSet.ERC_CMD_ETX;
		
		// Passing i after ETX makes the check cover everything from the request code through ETX.
		byte[] crc = calcCrc(arrToSend, i);
		for (byte b : crc) {
			arrToSend[i++] = b;
		}
		
		// Copies out only the i bytes written and drops the unused part of the buffer.
		byte[] result = new byte[i];
		System.arraycopy(arrToSend, 0, result, 0, i);
		
		return result;
	}
	
	/**
	 * Answers an input request by echoing its data field 1, followed by b1 as a one-byte field 2
	 * and the entered text as field 3.
	 */
	public static byte[] inputRequestAnswer(PacketFR rq, byte b1, String strInput) {
		Log.d(TAG, "inputRequestAnswer()");
		PacketFA packet = new PacketFA();
		packet.df1 = rq.getDataField(1);
		byte[] wrapper = new byte[1];
		wrapper[0] = b1;
		packet.df2 = wrapper;
		packet.df3 = strInput.getBytes();
		
		return packet.getBytes();
	}
	
	/**
	 * sum is sent unchanged as text. Only this builder and the void builder fill the currency
	 * field from BASE_CURRENCY.
	 */
	public static byte[] startOfOperation(String sum) {
		Log.d(TAG, "startOfOperation for " + sum);
		StartOfOperation sop = new StartOfOperation();
			sop.dt1 = "0".getBytes(); 	// 10 - operation type
			sop.dt2 = sum.getBytes(); 	// 11 - sum
			sop.dt3 = "1".getBytes();		// 12 - source
			sop.dt5 = "9".getBytes(); 	// 14 - force online authorization
			sop.dt7 = lorbetro.config.XBTConfig.BASE_CURRENCY.getBytes(); 	// 16 - currency
			sop.dt10 = "1".getBytes();	// 22 - additional services
			sop.dt12 = "4.6.6".getBytes();	// 56
			sop.dt13 = "4".getBytes();	// 65 - composition of the data elements set
			sop.dt14 = "1".getBytes();	// 66 - questions set
			sop.dt15 = "CF".getBytes();	// 71 - device info
			sop.dt16 = "UI".getBytes();	// 72 - user info
			sop.dt31 = lorbetro.config.XBTConfig.APP_VER.getBytes();
			
		return sop.getBytes();
	}
	
	public static byte[] startOfOperationBatch() {
		Log.d(TAG, "startOfOperationBatch");
		StartOfOperation sop = new StartOfOperation();
			sop.dt1 = "9".getBytes();		// 10 - get last batch details
			sop.dt2 = "0".getBytes(); 	// 11 - get all batches
			sop.dt3 = "1".getBytes();		// 12 - source
			sop.dt5 = "9".getBytes(); 	// 14 - force online authorization
			sop.dt10 = "1".getBytes();	// 22 - additional services
			sop.dt12 = "4.6.6".getBytes();	// 56
			sop.dt13 = "4".getBytes();	// 65 - composition of the data elements set
			sop.dt14 = "1".getBytes();	// 66 - questions set
			sop.dt15 = "CF".getBytes();	// 71 - device info
			sop.dt16 = "UI".getBytes();	// 72 - user info
			sop.dt31 = lorbetro.config.XBTConfig.APP_VER.getBytes();	// 110 - app version
			
		return sop.getBytes();
	}
	
	/**
	 * Sets fewer fields than the other requests: no sum, currency, questions set, or device and
	 * user info, and dt13 is "1" rather than "4".
	 */
	public static byte[] getLastBatch() {
		Log.d(TAG, "getLastBatch()");
		StartOfOperation sop = new StartOfOperation();
			sop.dt1 = "106".getBytes();   // 10 - list type
			sop.dt3 = "1".getBytes();		// 12 - source
			sop.dt5 = "9".getBytes();     // 14 - force online authorization
			sop.dt10 = "1".getBytes();	// 22 - additional services
			sop.dt12 = "4.6.6".getBytes();	// 56
			sop.dt13 = "1".getBytes();	// 65 - composition of the data elements set
			sop.dt31 = lorbetro.config.XBTConfig.APP_VER.getBytes();	// 110 - app version
		
		return sop.getBytes();
	}
	
	public static byte[] startOfOperationVoid(String voidNumber, String sum) {
		Log.d(TAG, "startOfOperationVoid() for " + voidNumber + ", " + sum);
		StartOfOperation sop = new StartOfOperation();
			sop.dt1 = "1".getBytes();	// 10 - operation type
			sop.dt2 = sum.getBytes(); // 11 - sum
			sop.dt3 = "1".getBytes(); // 12 - POS payment way
			sop.dt5 = "9".getBytes(); // 14 - force online authorization
			// voidNumber reaches the packet only when BANK_TYPE is SEB; for other banks it appears
			// only in the log line above.
			if (lorbetro.config.XBTConfig.BANK_TYPE == BankType.SEB) {
				sop.dt6 = voidNumber.getBytes(); // 15 - operation number for void
			}
			sop.dt7 = lorbetro.config.XBTConfig.BASE_CURRENCY.getBytes();	// 16 - currency
			sop.dt10 = "1".getBytes();	// 22 - additional services
			sop.dt12 = "4.6.6".getBytes();	// 56
			sop.dt13 = "4".getBytes();	// 65 - composition of the data elements set
			sop.dt14 = "1".getBytes();	// 66 - questions set
			sop.dt15 = "CF".getBytes();	// 71 - device info
			sop.dt16 = "UI".getBytes();	// 72 - user info
			sop.dt31 = lorbetro.config.XBTConfig.APP_VER.getBytes();
			
		return sop.getBytes();
	}
	
	public static byte[] operationConfirmation(String strConfirm) {
		Log.d(TAG, "operation confirmation");
		Packet8 packet = new Packet8();
			packet.df1 = strConfirm.getBytes();	// Confirmation
			
		return packet.getBytes();
	}
	
	public static byte[] connectionStatus(String error, String resultCode) {
		Log.d(TAG, "connection status");
		ConnectionStatus cs = new ConnectionStatus();
			cs.df1 = error.getBytes();		// Error
			cs.df2 = resultCode.getBytes();	// Result code
			
		return cs.getBytes();
	}
	
	/**
	 * error is passed as raw bytes, unlike the String fields, so the caller chooses its encoding.
	 */
	public static byte[] sendDataResponse(byte[] error, String trPrintResult) {
		Log.d(TAG, "send data response");
		SendDataResponse dr = new SendDataResponse();
			dr.df1 = error;
			dr.df2 = trPrintResult.getBytes();
			
		return dr.getBytes();
	}
	
	public static byte[] receiveDataResponse(byte[] error, String sdDataCode, String strLCardNum) {
		Log.d(TAG, "receive data response");
		PacketYA packet = new PacketYA();
			packet.df1 = error;
			packet.df2 = sdDataCode.getBytes();
			packet.df3 = strLCardNum.getBytes();
			
		return packet.getBytes();
	}
	
	/**
	 * Built by hand like getState, but with "IR" as the request code, a fixed "2" field, the card
	 * number and "4.6.6". The frame is 15 bytes plus the card number, so at most 185 card bytes
	 * fit the 200-byte buffer.
	 */
	public static byte[] getLoyaltyCardData(byte[] cardNumBytes) {
		Log.d(TAG, "get loyalty card data");
		int i=0;
		byte[] arrToSend = new byte[200];
		arrToSend[i++] = CharacterSet.ERC_CMD_STX;
		arrToSend[i++] = 'I';
		arrToSend[i++] = 'R';
		arrToSend[i++] = CharacterSet.ERC_CMD_FS;
		arrToSend[i++] = '2';
		arrToSend[i++] = CharacterSet.ERC_CMD_FS;
		for (byte b : cardNumBytes) {
			arrToSend[i++] = b;
		}
		arrToSend[i++] = CharacterSet.ERC_CMD_FS;
		byte[] arrData = "4.6.6".getBytes();
		for (byte b : arrData) {
			arrToSend[i++] = b;
		}
		arrToSend[i++] = CharacterSet.ERC_CMD_ETX;
		
		byte[] crc = calcCrc(arrToSend, i);
		for (byte b : crc) {
			arrToSend[i++] = b;
		}
		
		byte[] result = new byte[i];
		System.arraycopy(arrToSend, 0, result, 0, i);
		
		return result;
		
	}
	
	public static byte[] ACK() {
		return new byte[] {CharacterSet.ERC_CMD_ACK};
	}
	
	public static byte[] NAK() {
		return new byte[] {CharacterSet.ERC_CMD_NAK};
	}
	
	/**
	 * Returns two check bytes over arrPacket[1] to arrPacket[iLen-1], so iLen must include ETX and
	 * no check bytes. Example: an XOR of 0x5A inverts to 0xA5 and yields 0x3A, 0x35, since nibbles
	 * 10 to 15 map to 0x3A–0x3F rather than to letters.
	 */
	public static byte[] calcCrc(byte[] arrPacket, int iLen) {
		byte[] arrResPcks = new byte[2];
		byte bt15 = 0x00;

		// XOR of all bytes after the leading STX
		int i = 1;
		while (i<iLen) {
			bt15 = (byte) (bt15 ^ arrPacket[i]);
			i++;
		}

		// bitwise inversion of the XOR, then each nibble encoded as 0x30 + nibble
		byte bt1f = 0x0;
		byte bt16 = 0x00;
		byte btMask = 0x1;
		for (i=0;i<8;i++) {   

			// On the last pass the compound multiply narrows 0x40*2 to byte -128, which is still
			// bit 7, so bt1f ends as the exact bitwise complement of bt15.
			if (i==0) btMask = 0x1;
			else btMask *= 2;

			byte b = btMask;

			b = (byte) (b & bt15);
			if (b!= 0x00)
				continue;

			bt1f += btMask;
		}  

		// The shift sign-extends a negative byte, and the 0x0F mask removes those copied bits so
		// only the high nibble remains.
		bt16 = (byte) (bt1f >> 4);
		bt16 = (byte) (bt16 & 0x0F);
		
		arrResPcks[0] = (byte) (bt16 | 0x30);

		bt16 = (byte) (bt1f & 0x0F);
		arrResPcks[1] = (byte) (bt16 | 0x30);
		
		return arrResPcks;
	}
}
