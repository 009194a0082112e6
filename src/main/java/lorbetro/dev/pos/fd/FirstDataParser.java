/*
 * Reassembles framed messages that arrive as Bluetooth chunks, checks each frame's LRC and routes
 * it by its start byte. 0xE7 frames carry HEMS system requests (connect, disconnect, status), and
 * 0xE3 frames carry socket data for either the ECR socket or the bank socket. Chunks pass through
 * add, which keeps partial or joined frames in a shared static buffer, then through parse and then
 * the per-kind handlers. Bank payloads go on to ServerConnection, while ECR payloads are split
 * into an ID, a type and 0x1C-separated fields. ECR handlers variously send replies over
 * XbtService, notify the registered transaction and batch listeners, drive a shared response timer
 * and clear HemsConfig flags; all of this state is static and shared by every caller.
 */
package lorbetro.dev.pos.fd;

import java.util.Arrays;

import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultResponse;
import lorbetro.dev.pos.fd.ecr.EcrBrakeRequest;
import lorbetro.dev.pos.fd.ecr.EcrBrakeResponse;
import lorbetro.dev.pos.fd.ecr.EcrDialogRequest;
import lorbetro.dev.pos.fd.ecr.EcrDialogResponse;
import lorbetro.dev.pos.fd.ecr.EcrExtendedAuthorizationResultRequest;
import lorbetro.dev.pos.fd.ecr.EcrIndicationRequest;
import lorbetro.dev.pos.fd.ecr.EcrIndicationResponse;
import lorbetro.dev.pos.fd.ecr.EcrMessage;
import lorbetro.dev.pos.fd.ecr.EcrRegistration02Request;
import lorbetro.dev.pos.fd.ecr.EcrRegistration02Response;
import lorbetro.dev.pos.fd.ecr.EcrResultCommandRequest;
import lorbetro.dev.pos.fd.ecr.EcrResultCommandResponse;
import lorbetro.dev.pos.fd.hems.HemsConfig;
import lorbetro.dev.pos.fd.hems.HemsConnectResult;
import lorbetro.dev.pos.fd.hems.HemsDisconnectResult;
import lorbetro.dev.pos.fd.hems.HemsSocketMessage;
import lorbetro.dev.pos.fd.hems.HemsStatusResult;
import lorbetro.dev.pos.fd.interfaces.FirstDataBatchInterface;
import lorbetro.dev.pos.fd.interfaces.FirstDataTransactionInterface;
import lorbetro.dev.pos.fd.network.ServerConnection;
import lorbetro.log.Log;
import lorbetro.utils.Utils;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;

public class FirstDataParser {

	public static final String TAG = "FIRSTDATA";
	
	/**
	 * Listener for transaction events; it may be null, in which case each handler logs a warning
	 * and skips it.
	 */
	private static FirstDataTransactionInterface transactionInterface;
	/**
	 * Listener for batch events; like the transaction listener it may be null and is then skipped
	 * with a warning.
	 */
	private static FirstDataBatchInterface batchInterface;
	
	public static void setTransactionInterface(FirstDataTransactionInterface transactionInterface) {
		FirstDataParser.transactionInterface = transactionInterface;
	}

	public static void removeTransationInterface() {
		FirstDataParser.transactionInterface = null;
	}
	
	public static void setBatchInterface(FirstDataBatchInterface batchInterface) {
		FirstDataParser.batchInterface = batchInterface;
	}

	public static void removeBatchInterface() {
		FirstDataParser.batchInterface = null;
	}
	
	/**
	 * Holds the bytes of a frame that arrived split across chunks, plus any bytes after it; only
	 * the first offset bytes are valid.
	 */
	private static byte[] buffer = new byte[3000];
	private static int offset = 0;
	
	/**
	 * Null whenever no timer runs; stopResponseTimer nulls it, so the next prolong creates and
	 * starts a fresh timer.
	 */
	private static TerminalResponseTimer responseTimer = null;
	
	/**
	 * Each call makes a new timer object, starts its thread and then arms it.
	 */
	public static void startResponseTimer(int timeout) {
		// Starting timer for ECR response
		responseTimer = new TerminalResponseTimer();
		responseTimer.start();
		responseTimer.startTimer();
	}
	/**
	 * Used by ECR handlers that expect further messages: it lazily creates and starts a timer if
	 * none exists, then extends it by timeout (the handlers pass 100000).
	 */
	public static void prolongResponseTimer(int timeout) {
		if (responseTimer == null) {
			responseTimer = new TerminalResponseTimer();
			responseTimer.start();
		}
		responseTimer.prolong(timeout);
	}
	public static void stopResponseTimer() {
		// Stopping timer
		if (responseTimer != null) {
			responseTimer.stopTimer();			
		}
		responseTimer = null;
	}
	
	/**
	 * Passes a lost link on to whichever of the two listeners are set; either may be null.
	 */
	public static void connectionLost() {
		Log.e(TAG, "connection lost");
		if (transactionInterface != null) {
			transactionInterface.connectionLost();
		}
		if (batchInterface != null) {
			batchInterface.connectionLost();
		}
	}
	
	/**
	 * Entry point for raw Bluetooth chunks. With an empty buffer, a chunk must begin with 0xE3 or
	 * 0xE7 or it is dropped; once bytes are buffered, every chunk is appended unchecked, since it
	 * may continue a frame.
	 */
	public static void add(BluetoothCommand command) {
		// Filtering not first-data things
		Log.w(TAG, "Command added to queue [" + command.data.length + "]; offset = " + offset);
		if (FirstDataParser.offset == 0) {
			if (command.data.length == 0 || (command.data[0] != (byte)0xE3 && command.data[0] != (byte)0xE7)) {
				Log.e(TAG, "Some shit filtered out!");
			} else {
				// Total frame size is the 16-bit length field plus 5. Example: length bytes 00 29
				// give 41 + 5 = 46 bytes. Chunks shorter than 3 bytes get -1, which never matches,
				// so they are buffered until the length can be read.
				int needLength = command.data.length >= 3
						? Utils.bytesToShort(command.data[1], command.data[2]) + 1 + 2 + 2
						: -1;
				// A chunk that is exactly one whole frame is parsed straight away without touching
				// the buffer. Anything shorter or longer is buffered, and any whole frames at its
				// start are parsed at once.
				if (needLength == command.data.length) {
					parse(command.data);
				} else if (appendToBuffer(command.data)) {
					drainBuffer();
				}
			}
		} else {
			// A chunk that does not fit drops all buffered data along with itself, and drainBuffer
			// is skipped.
			if (appendToBuffer(command.data)) {
				drainBuffer();
			}
		}
		Log.w(TAG, "Command queue offset = " + FirstDataParser.offset);
	}

	/**
	 * Parses every whole frame at the start of the buffer and keeps the bytes that follow.
	 * Frames are only assembled once at least 3 bytes are buffered and the buffer starts
	 * with 0xE3 or 0xE7. If the start byte is anything else, the buffer keeps growing
	 * until it overflows and resets.
	 */
	private static void drainBuffer() {
		while (FirstDataParser.offset >= 3
				&& (FirstDataParser.buffer[0] == (byte)0xE3 || FirstDataParser.buffer[0] == (byte)0xE7)) {
			// Same size rule as in add; a frame is taken only once all needLength bytes are
			// buffered, otherwise the loop returns and waits for the next chunk.
			int needLength = Utils.bytesToShort(FirstDataParser.buffer[1], FirstDataParser.buffer[2]) + 1 + 2 + 2;
			// The needLength > 0 check rejects length fields that read as negative.
			if (needLength <= 0 || needLength > FirstDataParser.offset) {
				return;
			}
			byte data[] = new byte[needLength];
			System.arraycopy(FirstDataParser.buffer, 0, data, 0, needLength);
			// Bytes past the frame move to the front, and offset is updated before parse runs.
			int rest = FirstDataParser.offset - needLength;
			System.arraycopy(FirstDataParser.buffer, needLength, FirstDataParser.buffer, 0, rest);
			FirstDataParser.offset = rest;
			// Leftover bytes that do not open a new frame are discarded, so the buffer always
			// either starts at a frame boundary or is empty.
			if (rest > 0 && FirstDataParser.buffer[0] != (byte)0xE3 && FirstDataParser.buffer[0] != (byte)0xE7) {
				Log.e(TAG, "Some shit filtered out!");
				FirstDataParser.offset = 0;
			}
			parse(data);
		}
	}

	/**
	 * Copies the chunk after the valid bytes. Example: offset 2990 leaves 10 free bytes, so a
	 * 20-byte chunk clears the buffer and returns false, losing both the buffered bytes and the
	 * chunk.
	 */
	private static boolean appendToBuffer(byte[] chunk) {
		if (chunk.length > FirstDataParser.buffer.length - FirstDataParser.offset) {
			Log.e(TAG, "Command queue overflow, dropping buffered data");
			FirstDataParser.offset = 0;
			return false;
		}
		System.arraycopy(chunk, 0, FirstDataParser.buffer, FirstDataParser.offset, chunk.length);
		FirstDataParser.offset += chunk.length;
		return true;
	}
	/**
	 * Checks a whole frame and routes it by its first byte. Frames of 0 or 1 bytes are ignored,
	 * and a frame with another start byte that passes the LRC check is ignored as well.
	 */
	public static void parse(byte[] data) {
		Log.d(TAG, "FIRSTDATA command detected");
		Log.d(TAG, "RCV: [" + data.length + "] " + Utils.binToPrintable(data));
		if (data.length > 1) {
			byte crc;
			try {
				// The LRC over the bytes from offset 3 is compared with the frame's last byte. If
				// that range does not fit the array, the ArrayIndexOutOfBoundsException is caught
				// and the frame is dropped.
				crc = Utils.calculateLRC(data, 3, data.length - 5);
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.e(TAG, "Cannot calculate CRC, filtering out this message", e);
				return;
			}
			if (crc != data[data.length - 1]) {
				Log.e(TAG, "WRONG CRC!!! " + crc);
				return;
			}
			Log.d(TAG, "CRC OK");
			switch (data[0]) {
			case (byte)0xE3:
				parseSocketMessage(data);
				break;
			case (byte)0xE7:
				parseSystemMessage(data);
				break;
			}
		}
	}
	
	/**
	 * Handles 0xE7 frames: checks protocol bytes 3 and 4, then takes length - 2 bytes from offset
	 * 5 as the request. Its first byte selects connect (0x21), disconnect (0x23) or status (0x25);
	 * other codes are ignored.
	 */
	private static void parseSystemMessage(byte[] data) {
		Log.d(TAG, "HEMS system mesage detected!");
		if (data.length < 5) {
			Log.e(TAG, "Message too short!");
			return;
		}
		short length = (short)((data[1] << 8 & 0xFF00) + (data[2] << 0) & 0x00FF);
		Log.d(TAG, "Length = " + length);
		// 01 06 - Lan - TCP,UDP,IPC - HEMS order
		// 01 02 - WLan - TCP - full mode (means that the whole communication is done via one socket <-> ECR)
		// 02 03 - USB - Independent - full mode (means that the whole communication is done via driver <-> ECR)
 		if (data[3] != 0x01 || data[4] != 0x06) {
			Log.e(TAG, "Unsupported protocol!");
			return;
		}
		// length must be at least 3 so that the request has its code byte, and the request must
		// fit inside the frame after its 5-byte header.
		if (length < 3 || length - 2 > data.length - 5) {
			Log.e(TAG, "Invalid message length!");
			return;
		}
		
		byte msg[] = new byte[length - 2];
		System.arraycopy(data, 5, msg, 0, msg.length);
		Log.d(TAG, "MSG = " + Arrays.toString(msg));
		switch (msg[0]) {
		case (byte)0x21:
			parseHemsConnectRequest(msg);
			break;
		case (byte)0x23:
			parseHemsDisconnectRequest(msg);
			break;
		case (byte)0x25:
			parseHemsStatusRequest(msg);
		}
	}
	
	/**
	 * Request layout: byte 1 must be 0x54, byte 3 is the destination index, bytes 4 to 7 an IPv4
	 * address and bytes 8 and 9 a port. An all-zero address is treated as the ECR side, and any
	 * other address as the bank host.
	 */
	private static void parseHemsConnectRequest(byte[] data) {
		Log.d(TAG, "HEMS CONNECT_REQUEST 0x21");
		if (data.length < 10 || data[1] != (byte)0x54) {
			return;
		}
		byte length = data[2];
		byte destIndex = data[3];
		byte[] ip = new byte[4];
		System.arraycopy(data, 4, ip, 0, 4);
		int port = Utils.bytes2ToInt(data[8], data[9]);
		
		Log.d(TAG, "Length = " + length);
		Log.d(TAG, "destIndex = " + destIndex);
		Log.d(TAG, "IP = " + Arrays.toString(ip));
		Log.d(TAG, "Port = " + port);
		Log.d(TAG, "Current connection: " + HemsConfig.getConnectionDescription());
		
		if (Arrays.equals(ip, new byte[]{ 0x00, 0x00, 0x00, 0x00 })) {
			Log.d(TAG, "Connect to ECR");
			HemsConfig.ECR_DEST_IND = destIndex;
			HemsConnectResult result = new HemsConnectResult(HemsConfig.ECR_DEST_IND, (byte)0, (byte)1);
			XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, result.getBytes()));
			// The ECR ping starts only after the result has been sent and a 300 ms pause. An
			// interrupted sleep is printed and the ping still starts.
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//TODO check ECR Connection
			//TODO pause connection
			FirstDataCommandManager.startEcrPing();
		} else {
			Log.d(TAG, "Connect to BANK HOST");
			HemsConfig.BANK_DEST_IND = destIndex;
			// This branch stores the index and opens the server connection but sends no
			// HemsConnectResult itself.
			ServerConnection.connectToServer(ip,port);
		}
	}

	/**
	 * Replies with a HemsDisconnectResult for the index first, then tears down the side that the
	 * index names.
	 */
	private static void parseHemsDisconnectRequest(byte[] data) {
		Log.d(TAG, "HEMS DISCONNECT_REQUEST 0x23");
		 
		// 54 	93 	- Socket
		if (data.length < 4 || data[1] != (byte)0x54) {
			return;
		}
		byte length = data[2];
		byte destIndex = data[3];
		Log.d(TAG, "Length = " + length);
		Log.d(TAG, "destIndex = " + destIndex);
		HemsDisconnectResult result = new HemsDisconnectResult(destIndex);
		XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, result.getBytes()));
		
		// ECR is checked first, so an index equal to both stored indexes only stops the ping. An
		// index matching neither closes both sides and clears both indexes.
		if (destIndex == HemsConfig.ECR_DEST_IND) {
			Log.d(TAG, "Disconnecting from ECR");
			FirstDataCommandManager.stopEcrPing();
			HemsConfig.ECR_DEST_IND = 0;
		} else
		if (destIndex == HemsConfig.BANK_DEST_IND) {
			Log.d(TAG, "Disconnecting from BANK");
			ServerConnection.disconnectFromServer();
			HemsConfig.BANK_DEST_IND = 0;
		} else {
			Log.d(TAG, "Disconnecting from UNKNOWN");
			FirstDataCommandManager.stopEcrPing();
			ServerConnection.disconnectFromServer();
			HemsConfig.ECR_DEST_IND = 0;
			HemsConfig.BANK_DEST_IND = 0;
		}
	}
	
	/**
	 * Replies with a HemsStatusResult built without reading the request bytes.
	 */
	private static void parseHemsStatusRequest(byte[] data) {
		Log.d(TAG, "HEMS STATUS_REQUEST 0x25");
		Log.d(TAG, "Current connection: " + HemsConfig.getConnectionDescription());
		HemsStatusResult result = new HemsStatusResult();
		XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, result.getBytes()));
	}

	/**
	 * Handles 0xE3 frames: bytes 3 and 4 give the socket number, which is compared with the ECR
	 * and bank sockets from HemsConfig.
	 */
	private static void parseSocketMessage(byte[] data) {
		Log.d(TAG, "HEMS socket mesage detected!");
		// E3		80  29 		01 		54 		0C 	
		// LAN		LEN	LEN		ID	ID 		CMD	
		if (data.length < 5) {
			Log.e(TAG, "Message too short!");
			return;
		}
		short length = Utils.bytesToShort(data[1], data[2]);
		Log.d(TAG, "Length = " + length);
		short socketNum = Utils.bytesToShort(data[3], data[4]);
		Log.d(TAG, "SocketNum = " + socketNum);
		if (socketNum == HemsConfig.getEcrSocketNum()) {
			// The ECR payload is length - 4 bytes from offset 7, skipping two more header bytes.
			// Example: length 41 gives 37 bytes at 7..43, so the frame needs at least 44 bytes,
			// and a 46-byte frame leaves two bytes after it.
			if (length < 4 || length - 4 > data.length - 7) {
				Log.e(TAG, "Invalid message length!");
				return;
			}
			byte msg[] = new byte[length - 4];
			System.arraycopy(data, 7, msg, 0, msg.length);
			Log.d(TAG, "MSG = [" + msg.length + "] " + Utils.binToPrintable(msg));
			parseEcrMessage(msg);
		} else if (socketNum == HemsConfig.getBankSocketNum()) {
			// The bank payload is length - 2 bytes from offset 5; with length 41 that is 39 bytes
			// at 5..43.
			if (length < 2 || length - 2 > data.length - 5) {
				Log.e(TAG, "Invalid message length!");
				return;
			}
			byte msg[] = new byte[length - 2];
			System.arraycopy(data, 5, msg, 0, msg.length);
			Log.d(TAG, "MSG = [" + msg.length + "] " + Arrays.toString(msg));
			parseBankMessage(msg);
		} else {
			Log.e(TAG, "Unknown socket!");
		}
	}
	
	/**
	 * Bank-socket payloads are passed to the server connection unchanged.
	 */
	private static void parseBankMessage(byte[] data) {
		ServerConnection.sendData(data);
	}
	
	/**
	 * ECR payload: three bytes of ID, two bytes of type, then byte 5, which must be 0x2E, then the
	 * parameters. Types not listed below are ignored without a reply.
	 */
	private static void parseEcrMessage(byte[] data) {
		// 50 52 31 		31 31 		1C
		// ID					TYPE
		// 
		// MSG
		if (data.length < 6) {
			Log.e(TAG, "ECR message too short!");
			return;
		}
		// Decoded with the platform default charset; the IDs compared later, such as PUR, are
		// plain ASCII.
		String id = new String(data, 0, 3);
		Log.d(TAG, "MSG ID = " + id);
		String type = new String(data, 3, 2);
		Log.d(TAG, "MSG TYPE = " + type);
		
		// Payloads whose sixth byte is not 0x2E are dropped silently.
		if (data[5] != 0x2e) {
			return;
		}
		
		byte msg[] = new byte[data.length - 6];
		System.arraycopy(data, 6, msg, 0, msg.length);
		Log.d(TAG, "MSG PARAMS = [" + msg.length + "] " + Utils.binToPrintable(msg));
		
		if (type.equals("01")) {
			parseRegistration01(id, type, msg);
		} else
		if (type.equals("02")) {
			parseRegistration02(id, type, msg);
		} else
		if (type.equals("11")) {
			parseInitiateTransaction(id, type, msg);
		} else
		if (type.equals("12")) {
			parseAuthorizationResultRequest(id, type, msg);
		} else
		if (type.equals("14")) {
			parseIndicationRequest(id, type, msg);
		} else 
		if (type.equals("16")) {
			parseBrakeRequest(id, type, msg);
		} else
		if (type.equals("19")) {
			parseInitiateCommandResponse(id, type, msg);
		} else
		if (type.equals("20")) {
			parseResultCommandRequest(id, type, msg);
		} else
		if (type.equals("22")) {
			parseDialogRequest(id, type, msg);
		} else
		if (type.equals("25")) {
			parseDialogResultResponse(id, type, msg);
		}
	}
	
	private static void parseRegistration01(String id, String type, byte[] data) {
		Log.d(TAG, "REGISTRATION [" + id + "]");
		// TODO parse Registration 01 request
	}
	
	/**
	 * Registration 02 replies on the ECR socket and then clears REGISTRATION_IN_PROGRESS; the
	 * parsed request is only logged.
	 */
	private static void parseRegistration02(String id, String type, byte[] data) {
		Log.d(TAG, "REGISTRATION [" + id + "]");
		
		EcrRegistration02Request request = new EcrRegistration02Request(id, type);
		parseDataFields(request, data);
		Log.d(TAG, request.toString());

		EcrRegistration02Response response = new EcrRegistration02Response(id);
		HemsSocketMessage sendMsg = new HemsSocketMessage(HemsConfig.getEcrSocketNum(), response.getBytes());
		// Sending response
		XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, sendMsg.getBytes()));
		// Handling registration
		HemsConfig.REGISTRATION_IN_PROGRESS = false;
		Log.d(TAG, String.format("HEMS, registration = %b, operation = %b",
				HemsConfig.REGISTRATION_IN_PROGRESS,
				HemsConfig.OPERATION_IN_PROGRESS));
	}
	
	/**
	 * Type 11 only extends the response timer and sends no reply.
	 */
	private static void parseInitiateTransaction(String id, String type, byte[] data) {
		Log.d(TAG, "INITIATE TRANSACTION [" + id + "]");
		// Prolong response timer
		prolongResponseTimer(100000);
	}

	/**
	 * An extended result keeps the timer running and OPERATION_IN_PROGRESS set. Otherwise the
	 * timer stops, and the flag is cleared after the reply.
	 */
	private static void parseAuthorizationResultRequest(String id, String type, byte[] data) {
		Log.d(TAG, "AUTHORIZATION RESULT [" + id + "]");
		
		EcrAuthorizationResultRequest request = new EcrAuthorizationResultRequest(id, type);
		parseDataFields(request, data);
		Log.d(TAG, request.toString());

		if (request.hasExtendedAuthorizationResult()) {
			// Prolong response timer
			prolongResponseTimer(100000);
		} else {
			// Stop timer
			stopResponseTimer();
		}
		
		// The listener sees the request before the acknowledgement is sent.
		if (transactionInterface != null) {
			transactionInterface.authorizationResult(request);
		} else {
			Log.w(TAG, "transactionInterface = null");
		}

		EcrAuthorizationResultResponse response = new EcrAuthorizationResultResponse(id);
		HemsSocketMessage sendMsg = new HemsSocketMessage(HemsConfig.getEcrSocketNum(), response.getBytes());
		// Sending response
		XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, sendMsg.getBytes()));
		// Resetting operation flag
		if (!request.hasExtendedAuthorizationResult()) {
			HemsConfig.OPERATION_IN_PROGRESS = false;
			Log.d(TAG, String.format("HEMS, registration = %b, operation = %b",
					HemsConfig.REGISTRATION_IN_PROGRESS,
					HemsConfig.OPERATION_IN_PROGRESS));
		}
	}

	/**
	 * An indication keeps the timer alive, forwards the request to the listener, then acknowledges
	 * it.
	 */
	private static void parseIndicationRequest(String id, String type, byte[] data) {
		Log.d(TAG, "INDICATION REQUEST [" + id + "]");
		// Prolong response timer
		prolongResponseTimer(100000);
		
		EcrIndicationRequest request = new EcrIndicationRequest(id, type);
		parseDataFields(request, data);
		Log.d(TAG, request.toString());

		if (transactionInterface != null) {
			transactionInterface.indicationRequest(request);
		} else {
			Log.w(TAG, "transactionInterface = null");
		}
		
		EcrIndicationResponse response = new EcrIndicationResponse(id);
		HemsSocketMessage sendMsg = new HemsSocketMessage(HemsConfig.getEcrSocketNum(), response.getBytes());
		// Sending response
		XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, sendMsg.getBytes()));
	}

	/**
	 * The acknowledgement goes out before the request is parsed, so an exception in field parsing
	 * or in a listener does not hold it back.
	 */
	private static void parseBrakeRequest(String id, String type, byte[] data) {
		Log.d(TAG, "BRAKE REQUEST [" + id + "]");
		// Stopping timer
		stopResponseTimer();
		
		// Sending response
		EcrBrakeResponse response = new EcrBrakeResponse(id);
		HemsSocketMessage sendMsg = new HemsSocketMessage(HemsConfig.getEcrSocketNum(), response.getBytes());
		XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, sendMsg.getBytes()));

		// Parsing Brake Request
		EcrBrakeRequest request = new EcrBrakeRequest(id, type);
		parseDataFields(request, data);
		Log.d(TAG, request.toString());

		if (transactionInterface != null) {
			transactionInterface.brakeRequest(request);
		} else {
			Log.w(TAG, "transactionInterface = null");
		}

		// Both listeners receive the same request object, the transaction listener first.
		if (batchInterface != null) {
			batchInterface.brakeRequest(request);
		} else {
			Log.w(TAG, "batchInterface = null");
		}
		
		// Resetting operation flag
		if (!request.isFallbackRequired()) {
			HemsConfig.OPERATION_IN_PROGRESS = false;
			Log.d(TAG, String.format("HEMS, registration = %b, operation = %b",
					HemsConfig.REGISTRATION_IN_PROGRESS,
					HemsConfig.OPERATION_IN_PROGRESS));
		} else {
			Log.w(TAG, "do not reset operation flag if fallback required!");
		}
		//TODO send reset command to US-100
	}
	
	/**
	 * Type 19 only extends the response timer and sends no reply.
	 */
	private static void parseInitiateCommandResponse(String id, String type, byte[] data) {
		Log.d(TAG, "INITIATE COMMAND [" + id + "]");
		// Prolong response timer
		prolongResponseTimer(100000);
	}

	/**
	 * Stops the timer and acknowledges, then notifies the listeners and always clears
	 * OPERATION_IN_PROGRESS.
	 */
	private static void parseResultCommandRequest(String id, String type, byte[] data) {
		Log.d(TAG, "RESULT COMMAND REQUEST [" + id + "]");
		// Stopping timer
		stopResponseTimer();
		
		EcrResultCommandRequest request = new EcrResultCommandRequest(id, type);
		parseDataFields(request, data);
		Log.d(TAG, request.toString());

		EcrResultCommandResponse response = new EcrResultCommandResponse(id);
		HemsSocketMessage sendMsg = new HemsSocketMessage(HemsConfig.getEcrSocketNum(), response.getBytes());
		XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, sendMsg.getBytes()));

		// The dispatcher routes only type 20 here, so only the ID decides. PUR, VOI and REV
		// results are parsed a second time into the extended request for the transaction listener,
		// while the batch listener gets the plain one.
		if ((id.equals("PUR") || id.equals("VOI") || id.equals("REV")) && type.equals("20")) {
			EcrExtendedAuthorizationResultRequest rslt = new EcrExtendedAuthorizationResultRequest(id, type);
			parseDataFields(rslt, data);
			if (transactionInterface != null) {
				transactionInterface.resultCommand(rslt);
			} else {
				Log.w(TAG, "transactionInterface = null");
			}
		}
		
		if (batchInterface != null) {
			batchInterface.resultCommand(request);
		} else {
			Log.w(TAG, "batchInterface = null");
		}
		
		// Resetting operation flag
		HemsConfig.OPERATION_IN_PROGRESS = false;
		Log.d(TAG, String.format("HEMS, registration = %b, operation = %b",
				HemsConfig.REGISTRATION_IN_PROGRESS,
				HemsConfig.OPERATION_IN_PROGRESS));
	}
	
	/**
	 * A dialog stops the timer before the listener runs, and the acknowledgement is sent
	 * afterwards.
	 */
	private static void parseDialogRequest(String id, String type, byte[] data) {
		Log.d(TAG, "DIALOG REQUEST [" + id + "]");
		// Stopping timer
		stopResponseTimer();
		
		EcrDialogRequest request = new EcrDialogRequest(id, type);
		parseDataFields(request, data);
		Log.d(TAG, request.toString());

		if (transactionInterface != null) {
			transactionInterface.dialogRequest(request);
		} else {
			Log.w(TAG, "transactionInterface = null");
		}

		EcrDialogResponse response = new EcrDialogResponse(id);
		HemsSocketMessage sendMsg = new HemsSocketMessage(HemsConfig.getEcrSocketNum(), response.getBytes());
		// Sending response
		XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, sendMsg.getBytes()));
	}
	
	/**
	 * Type 25 only extends the response timer and sends no reply.
	 */
	private static void parseDialogResultResponse(String id, String type, byte[] data) {
		Log.d(TAG, "DIALOG RESULT RESPONSE [" + id + "]");
		// Prolong response timer
		prolongResponseTimer(100000);
	}
	
	/**
	 * Splits the parameters at each 0x1C and stores field n as parameter n, counting from 0.
	 * Example: 41 42 1C 43 gives field 0 = 41 42 and field 1 = 43. Two separators in a row give an
	 * empty field, and empty data sets nothing.
	 */
	private static void parseDataFields(EcrMessage message, byte[] data) {
		// Parsing DATA: fields are separated by 0x1C
		int i = 0;
		int o = 0;
		// One scratch buffer as long as the data is enough, since no field can be longer than the
		// data.
		byte buf[] = new byte[data.length];
		for (int p = 0; p < data.length; p++) {
			int k = p + 1;
			if (k == data.length) {
				Log.d(TAG, String.valueOf(1));
			}
			// The last byte always ends the current field and is stored in it first.
			if (data[p] == (byte)0x1c || k == data.length){
				if (k == data.length) {
					buf[o] = data[p];
					o++;
				}
				byte model[] = new byte[o];
				System.arraycopy(buf, 0, model, 0, o);				
				message.setParameter(i, model);
				// Resetting buffer
				i++;
				o = 0;
			} else {
				buf[o] = data[p];
				o++;
			}
		}
	}
	
}
