package lv.welronor.ecremv.lib.base.messages;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import lv.welronor.ecremv.lib.base.Utils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Wrapper class for the to be parsed message.
 * This class reads input stream by itself.
 * 
 */
public class RawReceivedMessage {

	/**
	 * Used only by read(). It is null when the byte-array constructor is used.
	 */
	public DataInputStream dis;

	/**
	 * Message length that is saved for further use in toString and getFullMessageData methods. 
	 */
	private byte[] messageLengthData;

	private byte[] messageData;

	/**
	 * IdString field contains 3-bytes of messageId as an ASCII string. It corresponds to
	 * Message ID field in specification. Concrete View Message ID or Request Command Message ID or Result Command Message ID.
	 */
	private String idInMessage;
	
	/**
	 * NameString field contains 5-bytes of messageId as an ASCII string. 
	 * It consists of IdString + typeString, such as "PURCG".
	 */
	private String nameInMessage;
	
	/**
	 * 2-bytes of messageId as an ASCII string. It corresponds to type field in specification.
	 */
	private String typeInMessage;

	/**
	 * There are two overloaded constructers. Sometimes we receive only
	 * messageLength and messageData; sometimes we have to read the stream till
	 * full message number of bytes.
	 * 
	 * @param dis
	 */
	public RawReceivedMessage(DataInputStream dis){
		this.dis = dis;
	}
	
	/**
	 * 
	 * @param messageLengthData
	 * @param messageData
	 */
	public RawReceivedMessage(byte[] messageLengthData, byte[] messageData){
		this.messageLengthData = messageLengthData;
		this.messageData = messageData;
		// Parses the header at once, so messageData must hold at least 5 bytes or substring and
		// copyOfRange fail.
		readMandatoryParts();
	}
	
	/**
	 * Reads full length of the message before parsing it.
	 * 
	 * @throws IOException
	 */
	public void read() throws IOException{
		// The length prefix is two big-endian bytes that count only the data that follows.
		messageLengthData = new byte[2];
		dis.readFully(messageLengthData);
		// Masking with 0xff keeps the bytes unsigned, for example {0x01, 0x2C} gives 1*256+44 =
		// 300 bytes. The maximum is 65535.
		messageData = new byte[(messageLengthData[0] & 0xff) * 256 + (messageLengthData[1] & 0xff)];
		// Blocks until every byte arrives, and throws EOFException if the stream ends early.
		dis.readFully(messageData);
		readMandatoryParts();
	}
	
	private void readMandatoryParts(){
		// Decodes the whole array with the platform charset just to take the first 5 characters.
		this.nameInMessage = new String(this.messageData).substring(0, 5);
		// The first three bytes form the id, such as "PUR".
		this.idInMessage = new String(Arrays.copyOfRange(messageData, 0, 3));
		// Bytes 3 and 4 form the two-character type code.
		this.typeInMessage = new String(Arrays.copyOfRange(messageData, 3, 5));		
	}
	
	public byte[] getMessageData(){
		return messageData;
	}

	public String getName(){
		return this.nameInMessage;
	}

	public String getIdString(){
		return this.idInMessage;
	}

	public String getTypeString(){
		return this.typeInMessage;
	}
	
	@Override
	public String toString(){
		return Utils.toHexString(messageLengthData) + Utils.toHexString(messageData);
	}

	/**
	 * 
	 * @return full message data, including 2 bytes of messageLength.
	 */
	public byte[] getFullMessageData() {
		// Restores the exact bytes as received, length prefix first.
		byte[] fullMessageData = ArrayUtils.addAll(messageLengthData, messageData);
		return fullMessageData;
	}
	
	/**
	 * Every message data starts with a fixed header of 6 bytes:
	 * 5 bytes of NameString + 1 byte of HeaderSeparator.
	 * 
	 * @return Header length.
	 */
	public int getHeaderLength(){
		// Fixed at 6. It assumes the separator follows the 5-byte name, which is not checked here.
		return 6;
	}
}
