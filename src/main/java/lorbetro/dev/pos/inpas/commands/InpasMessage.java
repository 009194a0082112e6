/*
 * Holds one terminal message as raw byte values keyed by numeric field id, and turns it into a
 * framed packet. Typed setters store each value as text bytes, and the matching getters decode it
 * back. getBytes writes the fields in ascending id order, each as id, length and value. It wraps
 * them with a start byte, a body length and a CRC-16 that crc16msb computes. Fields 19 and 90 are
 * decoded as CP1251, and getReceiptData also parses field 90 from '^'/'~'-delimited records into
 * printable lines.
 */
package lorbetro.dev.pos.inpas.commands;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import lorbetro.log.Log;
import lorbetro.utils.Utils;

public class InpasMessage {
	private final String TAG = InpasMessage.class.getSimpleName();
	
	/**
	 * Field id to raw value; setting an id again replaces its earlier bytes.
	 */
	private HashMap<Integer, byte[]> fields = new HashMap<>();

	// Запись данных
	public void setField(int fieldId, byte[] value){
		// A null value may be stored here; getBytes skips such entries when building the packet.
		fields.put(fieldId, value);
	}
	// Чтение данных
	public byte[] getField(int fieldId){
		// An absent id gives null, so callers must check before decoding.
		if(fields.containsKey(fieldId)){
			return fields.get(fieldId);
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		List<Integer> keys = new ArrayList<>(fields.keySet());
		// Sorting by id makes the dump order stable, matching the order getBytes writes.
		Collections.sort(keys);

		for(Integer key : keys){
			// receipt data и additional response data в CP1251
			if(key == 19 || key == 90){
				buffer.append(String.format("[%d] - %s\r\n", key, Utils.bytesToString(fields.get(key), "CP1251")));
			}else {
				buffer.append(String.format("[%d] - %s\r\n", key, new String(fields.get(key))));
			}
		}
		
	    return buffer.toString();
	}
	
	public byte[] getBytes() {
		// Staging area for the body; all encoded fields (3 header bytes plus value per field) must
		// fit in 300 bytes.
		byte[] buffer = new byte[300];
		int offset = 0;
		
		List<Integer> keys = new ArrayList<>(fields.keySet());
		Collections.sort(keys);
		
		for(Integer key : keys){
			byte[] value = fields.get(key);
			if(value == null){
				continue;
			}
			
			// The id goes out as one byte, so ids are meant to lie in 0..255.
			buffer[offset++] = key.byteValue();
			int size = value.length;
			// Value length is two bytes, low byte first; e.g. a length of 300 (0x012C) is written
			// as 0x2C, 0x01.
			buffer[offset++] = (byte) (size & 0x00FF);
			buffer[offset++] = (byte) ((size & 0xFF00) >> 8);

			System.arraycopy(fields.get(key), 0, buffer, offset, size);
			offset+= size;
		}
		
		// Frame is 1 start byte, 2 length bytes, the body, then 2 CRC bytes; e.g. field 0 = "100"
		// gives a 6-byte body (00 03 00 '1' '0' '0') and an 11-byte packet 02 06 00 ... CRC.
		byte[] result = new byte[5+offset];
		result[0] = 0x02;
		result[1] = (byte) (offset & 0x00FF);
		result[2] = (byte) ((offset & 0xFF00) >> 8);
		
		System.arraycopy(buffer, 0, result, 3, offset);
		// The CRC covers the start byte and length as well as the body, that is, everything before
		// the two CRC bytes.
		short sum = crc16msb(result, 0+3+offset);
		// The CRC is written high byte first, unlike the little-endian length fields.
		result[0+3+offset] = (byte) ((sum & 0xFF00) >> 8);
		result[0+4+offset] = (byte) (sum & 0x00FF);

		return  result;
	}
	
    /**
     * Runs a shift register bit by bit: arg1 is the input bit XOR crc bit 15, and it feeds bit 0.
     * arg2 and arg3 set bits 15 and 2, which are the taps of polynomial 0x8005. The result
     * combines crc<<8 and crc>>8.
     */
    public static short crc16msb3(byte[] cbytes, long size) {
        short ix;
        short arg1, arg2, arg3;
        short b, crc = 0;
        long pos = 0;

        while (size > 0) {
            b = (short) cbytes[(int) (pos++)];

            for (ix = 0; ix < 8; ix++) {
                arg1 = (short) (((b & 0x80) != 0 && (crc & 0x8000) != 0) || ((b & 0x80) == 0 && (crc & 0x8000) == 0) ? 0 : 1);
                arg2 = (short) ((arg1 != 0 && (crc & 0x4000) != 0) || (arg1 == 0 && (crc & 0x4000) == 0) ? 0 : 1);
                arg3 = (short) ((arg1 != 0 && (crc & 2) != 0) || (arg1 == 0 && (crc & 2) == 0) ? 0 : 1);

                b <<= 1;
                crc <<= 1;

                crc = (short) ((crc | arg1) & ~4);

                crc = (short) (arg3 != 0 ? (crc | 4) : (crc & 0xfffb));
                crc = (short) (arg2 != 0 ? (crc | 0x8000) : (crc & 0x7fff));
            }
            size--;
        }

        return (short) ((crc << 8) + (crc >> 8));
    }
    
    /**
     * Same bit-by-bit register update as crc16msb3, but held in int variables instead of short.
     */
    public static short crc16msb2(byte[] cbytes, long size) {
        int ix;
        int arg1, arg2, arg3;
        int b, crc = 0;
        long pos = 0;

        while (size > 0) {
            b = (short) cbytes[(int) (pos++)];

            for (ix = 0; ix < 8; ix++) {
                arg1 = (((b & 0x80) != 0 && (crc & 0x8000) != 0) || ((b & 0x80) == 0 && (crc & 0x8000) == 0) ? 0 : 1);
                arg2 = ((arg1 != 0 && (crc & 0x4000) != 0) || (arg1 == 0 && (crc & 0x4000) == 0) ? 0 : 1);
                arg3 = ((arg1 != 0 && (crc & 2) != 0) || (arg1 == 0 && (crc & 2) == 0) ? 0 : 1);

                b <<= 1;
                crc <<= 1;

                crc = ((crc | arg1) & ~4);

                crc = (arg3 != 0 ? (crc | 4) : (crc & 0xfffb));
                crc = (arg2 != 0 ? (crc | 0x8000) : (crc & 0x7fff));
            }
            size--;
        }

        return (short) ((crc << 8) + (crc >> 8));
    }
    
    /**
     * Plain CRC-16 with polynomial 0x8005 and initial value 0, fed most significant bit first with
     * no final XOR; only the first size bytes of cbytes are used.
     */
    public static short crc16msb(byte[] cbytes, long size) {
    	byte[] buffer = Arrays.copyOfRange(cbytes, 0, (int) size);
        final int polynomial = 0x8005;
       
        int crc = 0x0000; // начальное значение

        for(byte b : buffer) {
        	
            for(int i = 0; i < 8; i++) {
                // Takes bits from the most significant end, i = 0 being bit 7.
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                
                crc <<= 1;
                // If the outgoing top bit differs from the input bit, the polynomial is folded in;
                // e.g. from crc 0 with input bit 1 the register becomes 0x8005.
                if(c15 ^ bit){
                	crc ^= polynomial;
                }
            }
        }
        
        // The int register collects bits above 16 as it shifts; masking leaves only the 16-bit
        // CRC.
        crc &= 0xffff;
        return (short) crc;
    }

	// 0
	public void setTransactionAmount(String sum){
		// Stored with the platform default charset, as are the other string setters.
		fields.put(0, sum.getBytes());
	}
		
	// 1
	public void setAdditionalTransactionAmount(String sum){
		fields.put(1, sum.getBytes());
	}
		
	// 4
	public void setCurrencyCode(String currencyCode){
		fields.put(4, currencyCode.getBytes());
	}
		
	// 6
	public void setDateTimeHost(String dateTimeHost){
		fields.put(6, dateTimeHost.getBytes());
	}
		
	// 8
	public void setCardInputType(int cardInputType){
		// Numbers are stored as decimal text, e.g. 5 becomes the single byte '5'.
		fields.put(8, String.valueOf(cardInputType).getBytes());
	}

	// 13
	public void setAuthorizationCode(String authorizationCode){
		fields.put(13, authorizationCode.getBytes());
	}
		
	// 14
	public void setReferenceNumber(int referenceNumber){
		fields.put(14, String.valueOf(referenceNumber).getBytes());
	}
		
	// 15
	public void setHostResponseCode(String hostResponseCode){
		fields.put(15, hostResponseCode.getBytes());
	}

	// 19
	public void setAdditionalResponseData(String additionalResponseData){
		fields.put(19, additionalResponseData.getBytes());
	}

	// 21
	public void setDateTimeTablet(String dateTimeTablet){
		fields.put(21, dateTimeTablet.getBytes());
	}

	// 23
	public void setTransactionId(int transactionId){
		fields.put(23, String.valueOf(transactionId).getBytes());
	}

	// 25
	public void setOperationCode(int operationCode){
		fields.put(25, String.valueOf(operationCode).getBytes());
	}

	// 26
	public void setTransactionNumber(long transactionNumber){
		fields.put(26, String.valueOf(transactionNumber).getBytes());
	}

	// 27
	public void setDeviceId(String deviceId){
		fields.put(27, deviceId.getBytes());
	}

	// 34
	public void setOriginalOperationCode(int originalOperationCode){
		fields.put(34, String.valueOf(originalOperationCode).getBytes());
	}
	// 39
	public void setTransactionStatus(int transactionStatus){
		fields.put(39, String.valueOf(transactionStatus).getBytes());
	}
		
	// 47
	public void setCVV2(int cvv2){

		fields.put(47, String.valueOf(cvv2).getBytes());
	}
		
	// 54
	public void setHostTransactionId(int hostTransactionId){
		fields.put(54, String.valueOf(hostTransactionId).getBytes());
	}

	// 70
	public void setData(String data){
		fields.put(70, data.getBytes());
	}

	// 90печать чека
	public void setReceiptData(String receiptData){
		// Stored with the default charset, while getReceiptData and toString decode field 90 as
		// CP1251.
		fields.put(90, receiptData.getBytes());
	}

	// === Геттеры с полей ====================================================
	// 0
	public String getTransactionAmount() {
		if(fields.containsKey(0)){
			return new String(fields.get(0));
		}
		return null;
	}
	// 1
	public String getAdditionalTransactionAmount() {
		if(fields.containsKey(1)){
			return new String(fields.get(1));
		}
		return null;
	}
	// 4
	public String getCurrencyCode() {
		if(fields.containsKey(4)){
			return new String(fields.get(4));
		}
		return null;
	}
	// 6
	public String getDateTimeHost() {
		if(fields.containsKey(6)){
			return new String(fields.get(6));
		}
		return null;
	}
	// 8
	public String getCardInputType() {
		if(fields.containsKey(8)){
			return new String(fields.get(8));
		}
		return null;
	}
	// 13
	public String getAuthorizationCode() {
		if(fields.containsKey(13)){
			return new String(fields.get(13));
		}
		return null;
	}
	// 14
	public String getReferenceNumber() {
		if(fields.containsKey(14)){
			return new String(fields.get(14));
		}
		return null;
	}
	// 15
	public String getHostResponseCode() {
		if(fields.containsKey(15)){
			return new String(fields.get(15));
		}
		return null;
	}
	// 19
	public String getAdditionalResponseData() {
		if(fields.containsKey(19)){
			// Decoded as CP1251, matching how toString prints field 19.
			return new String(fields.get(19), Charset.forName("CP1251"));
		}
		return null;
	}
	// 21
	public String getDateTimeTablet() {
		if(fields.containsKey(21)){
			return new String(fields.get(21));
		}
		return null;
	}
	// 23
	public String getTransactionId() {
		if(fields.containsKey(23)){
			return new String(fields.get(23));
		}
		return null;
	}
	
	// 25
	public int getOperationCode() {
		if(fields.containsKey(25)){
			// Absent field gives 0; present text that is not a decimal integer makes parseInt
			// throw NumberFormatException.
			return Integer.parseInt(new String(fields.get(25)));
		}
		return 0;
	}
	
	// 26
	public String getTransactionNumber() {
		if(fields.containsKey(26)){
			return new String(fields.get(26));
		}
		return null;
	}
	// 27
	public String getDeviceId() {
		if(fields.containsKey(27)){
			return new String(fields.get(27));
		}
		return null;
	}
	// 34
	public String getOriginalOperationCode() {
		if(fields.containsKey(34)){
			return new String(fields.get(34));
		}
		return null;
	}
	// 39
	public String getTransactionStatus() {
		if(fields.containsKey(39)){
			return new String(fields.get(39));
		}
		return null;
	}
	// 47
	public String getCVV2() {
		if(fields.containsKey(47)){
			return new String(fields.get(47));
		}
		return null;
	}
	
	// 54
	public String getHostTransactionId() {
		if(fields.containsKey(54)){
			return new String(fields.get(54));
		}
		return null;
	}
	
	// 70
	public String getData() {
		if(fields.containsKey(70)){
			return new String(fields.get(70));
		}
		return null;
	}

	// 90
	public String getReceiptData(){
		if(fields.containsKey(90)){
			String data = "";
			try {
				// If CP1251 is not available, the catch below logs the error and falls back to the
				// default charset.
				data = new String(fields.get(90), "CP1251");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Cannot decode receipt data", e);
				data = new String(fields.get(90));
			}

			StringBuffer sb = new StringBuffer();

			String command = "";
			int pos = 0;

			// Each record has three parts: two ending in '^' and one ending in '~'. Only the last
			// part is kept; e.g. "a^b^line1~" appends "line1". The loop runs until the whole
			// string is used up.
			while (data.length() > 0){
				pos = data.indexOf('^');
				command = data.substring(0, pos);
				data = data.substring(pos+1);

				pos = data.indexOf('^');
				command = data.substring(0, pos);
				data = data.substring(pos+1);

				pos = data.indexOf('~');
				command = data.substring(0, pos);
				data = data.substring(pos+1);

				sb.append(command);
			}

			// Three carriage returns go after the last record.
			sb.append("\r\r\r");

			return sb.toString();
		}
		// Unlike the other getters, an absent receipt yields an empty string rather than null.
		return "";
	}
}
