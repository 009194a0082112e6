/*
 * Keeps a single TCP connection to a server, plus a listener thread that reads length-framed
 * messages from it. sendData connects on demand through connectToServer, which also starts the
 * listener. The listener then loops over a 2-byte header, a 4-byte length and a body, and hands
 * each body to MtisCommandHandler.parseData. The socket, streams and flags are static, so every
 * instance shares one connection.
 */
package belmeria.mtis;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import lorbetro.utils.Utils;

public class MtisServerConnection extends Thread {
	private static final String TAG = "MTIS_SOCKET";
	
	private String ipAddress = "";
	private int port = 0;
	private static InputStream inStream;
	private static OutputStream outStream;
	private static Socket socket;
	private static boolean connected;
	private static boolean alive;
	
	public MtisServerConnection(String ipAddress, int port) {
		this.ipAddress = ipAddress;
		this.port = port;
	}
	
	private boolean connectToServer() {
		try {
			// An open connection is reused; otherwise any stale socket is closed before a new one
			// is created.
			if(connected) return true;
			if(socket != null) {
				try {
					socket.close();
				} catch(IOException e) {
					Log.e(TAG, "Error closing previous socket", e);
				}
			}
			socket = new Socket(ipAddress, port);
			socket.setSoTimeout(60000); // 1 min read timeout
			inStream = socket.getInputStream();
			outStream = socket.getOutputStream();
			connected = true;
			Log.d(TAG, "Connection established, start to listen...");
			// A Thread cannot be restarted, so a finished listener is replaced by a fresh
			// instance; a running one simply reads from the new static streams.
			if (Thread.State.NEW.equals(getState())) this.start();
			else if (Thread.State.TERMINATED.equals(getState())) new MtisServerConnection(ipAddress, port).start();
			return true;
		} catch (UnknownHostException e1) {
			Log.e(TAG, "Unknown Host Error connecting", e1);
			connected = false;
			return false;
		} catch (IOException e1) {
			Log.e(TAG, "IO Error connecting", e1);
			connected = false;
			return false;
		}
	}
	
	@Override public void run() {
		alive = true;
		connected = true;
		
		int bytes_read = -1;
		int l = -1;
		int offs = 0;
		byte[] header = new byte[2];
		byte[] length = new byte[4];
		String lenString = "";
		
		while(alive) {
			try {
				offs = 0;
				bytes_read = readFully(inStream, header); // read 2 bytes of header
				if(bytes_read != -1 && bytes_read == 2) {
					Log.d(TAG, "RCV HEADER = " + Arrays.toString(header));
					
					bytes_read = readFully(inStream, length); // read 4 bytes of length
					Log.w(TAG, "received " + bytes_read + " bytes for length");
					if(bytes_read != -1 && bytes_read == 4) {
						Log.d(TAG, "RCV L BYTES = " + Arrays.toString(length));
						
						lenString = "";
						// Walking from the last byte to the first makes the last byte the most
						// significant, and adding 256 maps negative bytes to 0..255; bytes 0A 00
						// 00 00 give 0000000a, which is 10.
						for(int i = length.length-1; i >= 0; i--) {
							String toCon = "";
							if(length[i] < 0) {
								toCon = Integer.toHexString(length[i]+256);
							}
							else toCon = Integer.toHexString(length[i]);
							Log.d(TAG, "formatting string: " + toCon);
							lenString += Utils.zeroPad2(toCon);
						}
						Log.d(TAG, "String HEX: " + lenString);
						long parsedLength = Long.parseLong(lenString, 16);
						// The length counts the 6 header and length bytes, so anything shorter is
						// invalid; values above int range cannot be cast.
						if (parsedLength < 6 || parsedLength > Integer.MAX_VALUE) {
							throw new IOException("Invalid message length: " + parsedLength);
						}
						l = (int) parsedLength;
						
						Log.d(TAG, "RCV LENGTH = " + l);
						// With a length of 10, the body is 4 bytes.
						int len = l - 6;
						ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(len, 4096));
						byte[] chunk = new byte[4096];
						offs = 0;
						// Reads are capped at the bytes still owed, so the next frame's header is
						// never consumed.
						while (offs != len) {
							bytes_read = inStream.read(chunk, 0, Math.min(chunk.length, len - offs));
							if (bytes_read == -1) {
								throw new IOException("Connection closed while reading message");
							}
							received.write(chunk, 0, bytes_read);
							offs += bytes_read;
						}
						byte[] cmd = received.toByteArray();
						Log.d(TAG, "RCV LENGTH (CMD) = " + offs);
						MtisCommandHandler.parseData(cmd);
					}
				}
			} catch (IOException e1) {
				Log.e(TAG, "Error listening socket", e1);
				// Any IOException ends the listener, including the 60-second read timeout and a
				// closed socket.
				MtisCommandHandler.socketTimeout();
				connected = false;
				break;
			}
		}
	}
	
	/**
	 * read may return fewer bytes than asked, so this loops; end of stream becomes an IOException,
	 * which ends run.
	 */
	private static int readFully(InputStream in, byte[] buf) throws IOException {
		int offs = 0;
		while (offs < buf.length) {
			int n = in.read(buf, offs, buf.length - offs);
			if (n == -1) throw new IOException("Connection closed by server");
			offs += n;
		}
		return offs;
	}
	
	public boolean sendData(byte[] data) {
		if(connectToServer()) {
			return sendDataInSeparateThread(data);
		}
		return false;
	}
	
	/**
	 * The write runs on the caller's thread; a failure marks the link as down so the next sendData
	 * reconnects.
	 */
	private boolean sendDataInSeparateThread(byte[] data) {
		Log.d(TAG, "sending data...");
		try {
			outStream.write(data);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Error sending data", e);
			connected = false;
			return false;
		}
	}
	
	public void disconnectFromServer() {
		Log.d(TAG, "disconnecting from server...");
		// Closing the socket unblocks a pending read, which makes run report socketTimeout and
		// exit.
		alive = false;
		connected = false;
		try {
			if(socket != null) {
				socket.close();
				socket = null;
			}
		} catch(IOException e) {
			Log.e(TAG, "Error disconnecting from host", e);
		}
	}
}
